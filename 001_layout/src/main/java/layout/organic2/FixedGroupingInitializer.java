/*
 * Builds boundary forces that keep the content of fixed group nodes inside those groups during a
 * force layout. handleStep gives each fixed group an inner bound parameter and an outer group
 * slider. It then hangs each outer slider on its nearest fixed ancestor's list and maps every
 * other node to such a list or to the top-level sliders. It also reweights edges that leave a
 * group. The resulting map feeds a step listener that cleanup must later remove.
 */
package layout.organic2;

import java.awt.Insets;
import java.util.ArrayList;
import app.util.Accessors;
import app.labellayout.LayoutGraph;
import app.layout.grouping.GroupHierarchy;
import app.layout.grouping.LayoutKeys;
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

  /**
   * Layouter that receives the boundary provider as a step listener in handleStep and gives it up
   * in cleanup.
   */
  private final OrganicLayouter layoutContext;

  /**
   * Per-node list of ForceParameter objects, created in handleStep and disposed only in cleanup,
   * because the registered FixedNodeProvider reads it between the two.
   */
  private AttributeAccessor nodeGroups;

  private FixedNodeProvider boundaryProvider;

  /**
   * Creates a new initializer for the given layouter.
   * 
   * @param layoutContext
   */
  FixedGroupingInitializer(OrganicLayouter layoutContext) {
    this.layoutContext = layoutContext;
  }

  /**
   * Without a provider under the fixed-group key, a constant TRUE accessor is used, so every group
   * node is treated as fixed.
   */
  private DataMap2 createNodeFilter(LayoutGraph graph) {
    DataMap2 filter = graph
        .getDataProvider(FixedGroupingFeature.FIXED_GROUP_NODE_DP_KEY);
    if (filter == null) {
      return Accessors.constant(Boolean.TRUE);
    }
    return filter;
  }

  public void handleStep(LayoutContext context, ForceLayoutModel layout) {
    LayoutGraph graph = layout.getGraph();
    if (GroupHierarchy.isFlat(graph)) {
      return;
    }
    int groupedItems = 0;
    DataMap2 nodeInsets = graph.getDataProvider(LayoutKeys.INSETS_KEY);

    nodeGroups = graph.createNodeMap();
    GroupHierarchy hierarchy = new GroupHierarchy(graph);
    AttributeAccessor groupToSliders = graph.createNodeMap();
    AttributeAccessor nodeToSliders = graph.createNodeMap();
    ArrayList rootSliders = new ArrayList();
    Insets defaultInsets = new Insets(5, 5, 5, 5);
    DataMap2 nodeFilter = createNodeFilter(graph);
    for (Segment nodes = graph.nodes(); nodes.ok(); nodes.next()) {
      Node n = nodes.node();
      if (hierarchy.isGroup(n) && nodeFilter.getBoolean(n)) {
        ++groupedItems;
        Insets nodeInsets2 = defaultInsets;
        if (nodeInsets != null) {
          nodeInsets2 = (Insets) nodeInsets.get(n);
          if (nodeInsets2 == null) {
            nodeInsets2 = defaultInsets;
          }
        }
        // The inner rectangle is the group bounds minus its insets, default 5 on each side.
        // Example: a 100 by 60 group gives 90 by 50 and a corner radius of 5.
        double ix = (graph.getX(n) + nodeInsets2.left);
        double iy = (graph.getY(n) + nodeInsets2.top);
        double iw = (graph.getWidth(n) - nodeInsets2.left - nodeInsets2.right);
        double ih = (graph.getHeight(n) - nodeInsets2.top - nodeInsets2.bottom);

        double cornerRadius = Math.min(iw, ih) / 10d;

        GroupBoundary gb = new GroupBoundary(ix, iy, iw, ih, cornerRadius);
        // The inner boundary becomes a BOUND parameter with value 10; it starts the group's list,
        // which nested groups' outer sliders join later.
        ForceParameter ss = new ForceParameter(gb, ForceParameter.BOUND, 0d, 1d);
        ss.setValue(10d);
        ArrayList l = new ArrayList(1);
        l.add(ss);
        groupToSliders.set(n, l);

        // The outer boundary is the full group grown by the corner radius on each side, so with
        // radius 5 a 100 by 60 group becomes 110 by 70.
        GroupBoundary gb2 = new FixedGroupingInitializer.GroupBoundary(graph.getX(n)
            - cornerRadius,
            graph.getY(n) - cornerRadius, graph.getWidth(n) + 2d * cornerRadius,
            graph.getHeight(n) + 2d * cornerRadius, cornerRadius);

        ForceParameter ss2 = new ForceParameter(gb2,
            ForceParameter.SLIDER,
            0d, 1d);
        ss2.setSlider(ForceParameter.GROUP);
        ss2.setValue(10d);
        // Only groups whose parent is hierarchy.getRoot() go into rootSliders. Nested groups are
        // attached to their ancestor's list in the next pass.
        if (hierarchy.getParent(n) == hierarchy.getRoot()) {
          rootSliders.add(ss2);
        }
        nodeToSliders.set(n, ss2);
        layout.getNodeRecord(n).setMass(1.0);

        layout.getNodeRecord(n).setGroup(true);
      }
    }
    if (groupedItems > 0) {
      // add the boundary of each fixed group to the list of its nearest fixed ancestor group
      for (Segment nodes = graph.nodes(); nodes.ok(); nodes.next()) {
        Node n = nodes.node();
        if (hierarchy.isGroup(n) && nodeFilter.getBoolean(n)) {
          Node p = hierarchy.getParent(n);
          while (p != hierarchy.getRoot() && !nodeFilter.getBoolean(p)) {
            p = hierarchy.getParent(p);
          }
          // A fixed group whose nearest fixed ancestor is the root is attached to no list here; it
          // sits in rootSliders only when its direct parent is the root.
          if (p != hierarchy.getRoot()) {
            ArrayList l = (ArrayList) groupToSliders.get(p);
            l.add(nodeToSliders.get(n));
          }
        }
      }
    }
    if (groupedItems > 0) {

      for (Segment nodes = graph.nodes(); nodes.ok(); nodes.next()) {
        Node n = nodes.node();
        // Nodes flagged as fixed groups in the first pass are skipped; every other node gets the
        // list of its nearest fixed ancestor, or rootSliders if there is none.
        if (!layout.getNodeRecord(n).isGroup() || !nodeFilter.getBoolean(n)) {
          Node p = hierarchy.getParent(n);
          while (p != hierarchy.getRoot() && !nodeFilter.getBoolean(p)) {
            p = hierarchy.getParent(p);
          }
          if (p != hierarchy.getRoot()) {
            // The list object itself is stored, so all nodes under one fixed group share it.
            nodeGroups.set(n, groupToSliders.get(p));
          } else {
            nodeGroups.set(n, rootSliders);
          }
        }
      }

      EdgeCursor nc = graph.edges();
      while (nc.ok()) {
        var e = nc.edge();
        // Only edges between different groups are reweighted; each case below looks at the
        // endpoints' direct parents, not their nearest fixed ancestors.
        if (!hierarchy.isInSameGroup(e)) {
          Node src = e.getSource();
          Node tgt = e.getTarget();

          Node srcG = hierarchy.getParent(src);
          Node tgtG = hierarchy.getParent(tgt);

          boolean srcF = srcG != hierarchy.getRoot()
              && nodeFilter.getBoolean(srcG);
          boolean tgtF = tgtG != hierarchy.getRoot()
              && nodeFilter.getBoolean(tgtG);

          // Both direct parents fixed and distinct: the weight is the distance between their
          // centres. Example: centres (0,0) and (30,40) give 50.
          if (srcF && tgtF && tgtG != srcG) {
            double sx = graph.getCenterX(srcG);
            double sy = graph.getCenterY(srcG);
            double tx = graph.getCenterX(tgtG);
            double ty = graph.getCenterY(tgtG);
            double len = Math.sqrt((tx - sx) * (tx - sx) + (ty - sy)
                * (ty - sy));
            layout.getEdgeRecord(e).setWeight(len);
          } else {
            // One end directly under the root, the other in a fixed group: the weight is 0.3 of
            // that group's half diagonal. Example: a 60 by 80 group gives half diagonal 50 and
            // weight 15.
            if (tgtF && srcG == hierarchy.getRoot()) {
              double w2 = graph.getWidth(tgtG) / 2d;
              double h2 = graph.getHeight(tgtG) / 2d;
              double len = Math.sqrt(w2 * w2 + h2 * h2);
              layout.getEdgeRecord(e).setWeight(len * 0.3);
            } else {
              if (tgtG == hierarchy.getRoot() && srcF) {
                double w2 = graph.getWidth(srcG) / 2d;
                double h2 = graph.getHeight(srcG) / 2d;
                double len = Math.sqrt(w2 * w2 + h2 * h2);
                layout.getEdgeRecord(e).setWeight(len * 0.3);
              }
            }
          }
        }
        nc.next();
      }

      // The provider reads nodeGroups until cleanup, so that map is not disposed here.
      boundaryProvider = new FixedNodeProvider(nodeGroups);
      layoutContext.addStepListener(boundaryProvider);
    }
    graph.disposeNodeMap(groupToSliders);
    graph.disposeNodeMap(nodeToSliders);
    hierarchy.dispose();
  }

  /**
   * Releases the map and listener that handleStep left behind, including a map created when no
   * group was fixed, and resets both fields so a second call does nothing.
   */
  void cleanup(ForceLayoutModel layout) {
    if (nodeGroups != null) {
      layout.getGraph().disposeNodeMap(nodeGroups);
      nodeGroups = null;
    }
    if (boundaryProvider != null) {
      layoutContext.removeStepListener(boundaryProvider);
      boundaryProvider = null;
    }
  }

  /**
   * Rounded-rectangle force: a unit vector along the offset in the inner core, an axis-aligned
   * force in the side bands, a fading force near the corners, and zero outside.
   */
  static class GroupBoundary implements ForceModel {

    private double cornerRadius = 50d;

    private double width;

    private double height;

    private double x;

    private double y;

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

    public Vector2 computeForce(LayoutNode node,
        LayoutContext context,
        MutableVector2 force) {
      Vector2 nodePos = node.getPosition();

      if (width <= 0d || height <= 0d) {
        return force;
      }
      double radiusX = width - 2 * cornerRadius;
      double radiusY = height - 2 * cornerRadius;
      double dx = nodePos.getX() - centerX - node.getRadius();
      double dy = nodePos.getY() - centerY - node.getRadius();
      if (Math.abs(dx) > width / 2d || Math.abs(dy) > height / 2d) {
        force.reset();
        return force;
      }

      // Inside the core, the rectangle shrunk by cornerRadius on each side, the result is a unit
      // vector along the offset from the centre.
      if (Math.abs(dx) <= radiusX / 2d && Math.abs(dy) <= radiusY / 2d) {
        force.set(dx, dy, 0d);
        force.normalize();
        return force;
      }

      double cx = 0;
      double cy = 0;

      if (dx > radiusX / 2d) {
        // In a side band the force is the remaining distance to that side over cornerRadius.
        // Example: width 100, radius 10 and dx 45 give cx 5 and a force of 0.5.
        cx = width / 2d - dx;
        if (Math.abs(dy) <= radiusY / 2d) {
          force.set(cx / cornerRadius, 0d, 0d);
          return force;
        }
      } else {
        if (dx < -radiusX / 2d) {
          cx = -width / 2d - dx;
          if (Math.abs(dy) <= radiusY / 2d) {
            force.set(cx / cornerRadius, 0d, 0d);
            return force;
          }
        }
      }

      if (dy > radiusY / 2) {
        cy = height / 2d - dy;
        if (Math.abs(dx) <= radiusX / 2d) {
          force.set(0d, cy / cornerRadius, 0d);
          return force;
        }
      } else {
        if (dy < -radiusY / 2) {
          cy = -height / 2d - dy;
          if (Math.abs(dx) <= radiusX / 2d) {
            force.set(0d, cy / cornerRadius, 0d);
            return force;
          }
        }
      }

      // corner
      double dcx = cornerRadius - Math.abs(cx);
      // Reached only when both offsets lie in bands, so cx and cy both hold distances to the
      // sides; dcx and dcy measure from the corner arc's centre.
      double dcy = cornerRadius - Math.abs(cy);
      double dcorner = Math.sqrt(dcx * dcx + dcy * dcy);
      if (dcorner > cornerRadius) {
        force.reset();
        return force;
      }
      // Example: radius 10 with cx and cy at 4 gives dcx and dcy 6, dcorner about 8.49 and a scale
      // of about 0.15.
      double dc = 1 - dcorner / cornerRadius;
      force.set(cx, cy, 0d);
      force.normalize();
      force.scaleBy(dc);
      return force;
    }
  }

  /**
   * Hands out the same node-to-list map for any graph, so the base class returns each node's
   * parameter list.
   */
  static class FixedNodeProvider extends AbstractNodeListProvider {
    private DataMap2 boundsSet;

    FixedNodeProvider(DataMap2 boundsSet) {
      this.boundsSet = boundsSet;
    }

    protected DataMap2 getNodeSetFor(LayoutGraph graph) {
      return boundsSet;
    }
  }

}
