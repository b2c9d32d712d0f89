package layout.organic2;

import java.awt.Insets;
import java.util.ArrayList;
import app.util.Accessors;
import app.labellayout.m;
import app.layout.grouping.c;
import app.layout.grouping.j;
import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.EdgeCursor;
import app.core.Node;
import app.core.Segment;

/**
 * Sets up the boundary forces that keep the nodes of fixed group nodes inside
 * their groups.
 */
class FixedGroupingInitializer implements GroupingStepHandler {

  private final w layoutContext;

  private AttributeAccessor nodeGroups;

  private FixedNodeProvider boundaryProvider;

  /**
   * Creates a new initializer for the given layouter.
   * 
   * @param layoutContext
   */
  FixedGroupingInitializer(w layoutContext) {
    this.layoutContext = layoutContext;
  }

  private DataMap2 createNodeFilter(m graph) {
    DataMap2 filter = graph
        .getDataProvider(FixedGroupingFeature.FIXED_GROUP_NODE_DP_KEY);
    if (filter == null) {
      // Returns a non-null filter even without a registered provider, so handleStep never has to
      // check for null.
      return Accessors.constant(Boolean.TRUE);
    }
    return filter;
  }

  /**
   * Works in three passes. The first builds an inner and an outer GroupBoundary for each filtered
   * group. The second links each group's outer boundary to its nearest filtered ancestor. The
   * third maps every other node to a list of boundaries and sets lengths for edges that cross
   * group borders.
   */
  public void handleStep(ba context, g layout) {
    m graph = layout.case_();
    if (j.a(graph)) {
      return;
    }
    int groupedItems = 0;
    DataMap2 nodeInsets = graph.getDataProvider(c.do_);

    // nodeGroups is a field because FixedNodeProvider reads it during the layout. cleanup returns
    // it later, while the two local maps are returned at the end of this method.
    nodeGroups = graph.createNodeMap();
    j hierarchy = new j(graph);
    AttributeAccessor groupToSliders = graph.createNodeMap();
    AttributeAccessor nodeToSliders = graph.createNodeMap();
    ArrayList rootSliders = new ArrayList();
    Insets defaultInsets = new Insets(5, 5, 5, 5);
    DataMap2 nodeFilter = createNodeFilter(graph);
    for (Segment nodes = graph.nodes(); nodes.ok(); nodes.next()) {
      Node n = nodes.node();
      if (hierarchy.a(n) && nodeFilter.getBoolean(n)) {
        ++groupedItems;
        Insets nodeInsets2 = defaultInsets;
        if (nodeInsets != null) {
          nodeInsets2 = (Insets) nodeInsets.get(n);
          if (nodeInsets2 == null) {
            nodeInsets2 = defaultInsets;
          }
        }
        double ix = (graph.h(n) + nodeInsets2.left);
        double iy = (graph.void__2(n) + nodeInsets2.top);
        double iw = (graph.d(n) - nodeInsets2.left - nodeInsets2.right);
        double ih = (graph.k(n) - nodeInsets2.top - nodeInsets2.bottom);

        // One tenth of the smaller inner side. For example, inner sides of 90 and 70 give 7.
        double cornerRadius = Math.min(iw, ih) / 10d;

        GroupBoundary gb = new GroupBoundary(ix, iy, iw, ih, cornerRadius);
        ag ss = new ag(gb, ag.G, 0d, 1d);
        ss.void_(10d);
        ArrayList l = new ArrayList(1);
        l.add(ss);
        groupToSliders.set(n, l);

        // The outer boundary moves both origin values back by cornerRadius and grows both extents
        // by twice that radius.
        GroupBoundary gb2 = new FixedGroupingInitializer.GroupBoundary(graph
            .h(n)
            - cornerRadius,
            graph.void__2(n) - cornerRadius, graph.d(n) + 2d * cornerRadius,
            graph.k(n) + 2d * cornerRadius, cornerRadius);

        ag ss2 = new ag(gb2,
            ag.w,
            0d, 1d);
        ss2.a(ag.v);
        ss2.void_(10d);
        // Only groups whose parent is hierarchy.a() go into rootSliders. Nested groups are
        // attached to their ancestor's list in the next pass.
        if (hierarchy.if_(n) == hierarchy.a()) {
          rootSliders.add(ss2);
        }
        nodeToSliders.set(n, ss2);
        layout.do__3(n).if__5(1.0);

        layout.do__3(n).if__2(true);
      }
    }
    // This must be a separate pass: a parent may be visited after its child, and its list has to
    // exist before the child's boundary is added.
    if (groupedItems > 0) {
      // add the boundary of each fixed group to the list of its nearest fixed ancestor group
      for (Segment nodes = graph.nodes(); nodes.ok(); nodes.next()) {
        Node n = nodes.node();
        if (hierarchy.a(n) && nodeFilter.getBoolean(n)) {
          Node p = hierarchy.if_(n);
          while (p != hierarchy.a() && !nodeFilter.getBoolean(p)) {
            p = hierarchy.if_(p);
          }
          if (p != hierarchy.a()) {
            ArrayList l = (ArrayList) groupToSliders.get(p);
            l.add(nodeToSliders.get(n));
          }
        }
      }
    }
    if (groupedItems > 0) {

      for (Segment nodes = graph.nodes(); nodes.ok(); nodes.next()) {
        Node n = nodes.node();
        if (!layout.do__3(n).void_() || !nodeFilter.getBoolean(n)) {
          Node p = hierarchy.if_(n);
          while (p != hierarchy.a() && !nodeFilter.getBoolean(p)) {
            p = hierarchy.if_(p);
          }
          if (p != hierarchy.a()) {
            // Nodes share the list objects themselves. A node therefore feels its group's inner
            // boundary plus the outer boundaries of the groups nested in that group.
            nodeGroups.set(n, groupToSliders.get(p));
          } else {
            nodeGroups.set(n, rootSliders);
          }
        }
      }

      EdgeCursor nc = graph.edges();
      while (nc.ok()) {
        var e = nc.edge();
        if (!hierarchy.a(e)) {
          Node src = e.getSource();
          Node tgt = e.getTarget();

          Node srcG = hierarchy.if_(src);
          Node tgtG = hierarchy.if_(tgt);

          boolean srcF = srcG != hierarchy.a()
              && nodeFilter.getBoolean(srcG);
          boolean tgtF = tgtG != hierarchy.a()
              && nodeFilter.getBoolean(tgtG);

          // The length is the Euclidean distance between the (f, b) values of the two groups.
          // Offsets of 30 and 40 give 50.
          if (srcF && tgtF && tgtG != srcG) {
            double sx = graph.f(srcG);
            double sy = graph.b(srcG);
            double tx = graph.f(tgtG);
            double ty = graph.b(tgtG);
            double len = Math.sqrt((tx - sx) * (tx - sx) + (ty - sy)
                * (ty - sy));
            layout.if__5(e).a(len);
          } else {
            // With d = 60 and k = 80 the half diagonal is 50, so the length becomes 15.
            if (tgtF && srcG == hierarchy.a()) {
              double w2 = graph.d(tgtG) / 2d;
              double h2 = graph.k(tgtG) / 2d;
              double len = Math.sqrt(w2 * w2 + h2 * h2);
              layout.if__5(e).a(len * 0.3);
            } else {
              if (tgtG == hierarchy.a() && srcF) {
                double w2 = graph.d(srcG) / 2d;
                double h2 = graph.k(srcG) / 2d;
                double len = Math.sqrt(w2 * w2 + h2 * h2);
                layout.if__5(e).a(len * 0.3);
              }
            }
          }
        }
        nc.next();
      }

      // Registered only when at least one group was found. This is why cleanup checks for null.
      boundaryProvider = new FixedNodeProvider(nodeGroups);
      layoutContext.a(boundaryProvider);
    }
    graph.disposeNodeMap(groupToSliders);
    graph.disposeNodeMap(nodeToSliders);
    hierarchy.if__2();
  }

  /**
   * Both fields are nulled, so a second call does nothing. FixedGroupingFeature runs this from its
   * step handler.
   */
  void cleanup(g layout) {
    if (nodeGroups != null) {
      layout.case_().disposeNodeMap(nodeGroups);
      nodeGroups = null;
    }
    if (boundaryProvider != null) {
      layoutContext.if__4(boundaryProvider);
      boundaryProvider = null;
    }
  }

  static class GroupBoundary implements af {

    private double cornerRadius = 50d;

    private double width;

    private double height;

    private double x;

    private double y;

    /**
     * These initial values use fields that are still zero. The setters keep the centres in step,
     * so change the bounds only through the setters.
     */
    private double centerX = x + width / 2d;

    private double centerY = y + height / 2d;

    public void setBounds(double x, double y, double w, double h) {
      this.x = x;
      this.y = y;
      width = w;
      height = h;
      centerX = this.x + width / 2d;
      centerY = this.y + height / 2d;
    }

    public double getCornerRadius() {
      return cornerRadius;
    }

    public void setCornerRadius(double cornerRadius) {
      this.cornerRadius = cornerRadius;
    }

    public double getHeight() {
      return height;
    }

    public void setHeight(double height) {
      this.height = height;
      centerY = y + height / 2d;
    }

    public double getWidth() {
      return width;
    }

    public void setWidth(double width) {
      this.width = width;
      centerX = x + width / 2d;
    }

    public double getX() {
      return x;
    }

    public void setX(double x) {
      this.x = x;
      centerX = x + width / 2d;
    }

    public double getY() {
      return y;
    }

    public void setY(double y) {
      this.y = y;
      centerY = y + height / 2d;
    }

    public GroupBoundary() {
    }

    public GroupBoundary(double x, double y, double width, double height,
        double cornerRadius) {
      setBounds(x, y, width, height);
      this.cornerRadius = cornerRadius;
    }

    public a3 a(a2 node,
        ba context,
        ad force) {
      a3 nodePos = node.char_();

      // A box with zero or negative size leaves the force untouched.
      if (width <= 0d || height <= 0d) {
        return force;
      }
      // Example: width 100, height 80 and radius 8 give 84 and 64, so the straight region is |dx|
      // ≤ 42 and |dy| ≤ 32. dx = 46 with dy = 0 gives cx = 4 and an x component of 0.5.
      double radiusX = width - 2 * cornerRadius;
      double radiusY = height - 2 * cornerRadius;
      double dx = nodePos.int_() - centerX - node.long_();
      double dy = nodePos.a() - centerY - node.long_();
      if (Math.abs(dx) > width / 2d || Math.abs(dy) > height / 2d) {
        force.try_();
        return force;
      }

      if (Math.abs(dx) <= radiusX / 2d && Math.abs(dy) <= radiusY / 2d) {
        force.a(dx, dy, 0d);
        force.new_();
        return force;
      }

      double cx = 0;
      double cy = 0;

      if (dx > radiusX / 2d) {
        cx = width / 2d - dx;
        if (Math.abs(dy) <= radiusY / 2d) {
          force.a(cx / cornerRadius, 0d, 0d);
          return force;
        }
      } else {
        if (dx < -radiusX / 2d) {
          cx = -width / 2d - dx;
          if (Math.abs(dy) <= radiusY / 2d) {
            force.a(cx / cornerRadius, 0d, 0d);
            return force;
          }
        }
      }

      if (dy > radiusY / 2) {
        cy = height / 2d - dy;
        if (Math.abs(dx) <= radiusX / 2d) {
          force.a(0d, cy / cornerRadius, 0d);
          return force;
        }
      } else {
        if (dy < -radiusY / 2) {
          cy = -height / 2d - dy;
          if (Math.abs(dx) <= radiusX / 2d) {
            force.a(0d, cy / cornerRadius, 0d);
            return force;
          }
        }
      }

      // corner
      double dcx = cornerRadius - Math.abs(cx);
      // cx and cy are distances to the sides. dcx and dcy are the offsets from the centre of the
      // corner arc, and beyond the arc the point counts as outside.
      double dcy = cornerRadius - Math.abs(cy);
      double dcorner = Math.sqrt(dcx * dcx + dcy * dcy);
      if (dcorner > cornerRadius) {
        force.try_();
        return force;
      }
      double dc = 1 - dcorner / cornerRadius;
      force.a(cx, cy, 0d);
      force.new_();
      force.do__3(dc);
      return force;
    }
  }

  static class FixedNodeProvider extends AbstractNodeListProvider {
    private DataMap2 boundsSet;

    FixedNodeProvider(DataMap2 boundsSet) {
      this.boundsSet = boundsSet;
    }

    /**
     * Returns the same map whatever graph is passed.
     */
    protected DataMap2 getNodeSetFor(m graph) {
      return boundsSet;
    }
  }

}
