/*
 * Lays out a graph radially in three stages. A RadialContext groups the nodes. First, each context
 * node's members are laid out locally by the circular strategy and their bounds are recorded.
 * Next, the RadialSpacer spreads the groups around their parents using degree angles measured from
 * the local layouts. Finally, rotations are cascaded down from the root and each group's offset is
 * added to its members' centers. doLayoutCore stores the graph in a field that the helper methods
 * read, so they only work inside a layout call.
 */
package app.graph.grouping;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import app.core.EdgePath;
import geom.Geometry;
import geom.Point;
import app.labellayout.EdgeDistributor;
import app.labellayout.GraphLayoutUtils;
import app.graph.LabelLayouter;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutStage;
import app.layout.AbstractLayouter;
import app.layout.ports.RadialTreeLayouter;
import app.graph.transform.LayoutTransformer;
import app.util.Log;

/**
 * The strategy and spacer are created once per instance and reused for every layout.
 * setStrategyType replaces the strategy object, so settings made on the old strategy are not
 * carried over.
 */
public class RadialLayouter extends AbstractLayouter {

  public static final byte STRATEGY_DEFAULT         = 0; //uses CircularLayouter2
  public static final byte STRATEGY_BALLOON         = 1; // uses CircularLayouter
  public static final byte STRATEGY_BALLOON_ROTATED = 2; // uses CircularLayouter
  public static final byte LAYOUT_DELEGATE          = 3; //let the strategy decide

  public static final java.lang.Object CONTEXT_KEY = RadialContext.KEY;

  /**
   * These modes are handed to the RadialContext in performLayout. LAYOUT_DELEGATE uses a separate
   * value, and doLayoutCore checks for it first to bypass the radial pipeline entirely.
   */
  public static final byte MODE_AUTO         = 0;
  public static final byte MODE_ANGLE_SORTED = 1;
  public static final byte MODE_FIXED_ROOT   = 2;

  private byte layoutMode = MODE_AUTO;

  /**
   * Assigned at the start of each doLayoutCore call on a graph of at least two nodes.
   * rotateChildPositions, computeCentroid and the angle helpers read it, so they rely on that
   * assignment having happened.
   */
  private LayoutGraph graph;
  private CircularLayouter2 strategy;
  private RadialSpacer spacer;
  private byte strategyType = STRATEGY_DEFAULT;
  /**
   * Pushed into the strategy and spacer on each doLayoutCore call. It is also read by
   * AngleComparator and alignSubtree for the secondary angles, and by doLayout to change the
   * labeling mode.
   */
  private boolean useAngles = false;

  /**
   * if angle based edge placement is enabled
   *
   * @return boolean
   */
  public boolean isUseAngles() {
    return useAngles;
  }

  /**
   * if angle based edge placement is enabled
   *
   * @param useangles boolean
   */
  public void setUseAngles(boolean useangles) {
    useAngles = useangles;
  }

  /**
   * initializes the strategy for the current strategy type,
   * the spacer and the mirrored edge distribution.
   */
  public RadialLayouter() {
    // The field initializer has already set strategyType to STRATEGY_DEFAULT when this runs, so
    // the first branch is the one taken here. The balloon strategies are reached through
    // setStrategyType.
    if (strategyType == STRATEGY_DEFAULT) {
      strategy = new CircularLayouter2();
    }
    else if (strategyType == STRATEGY_BALLOON) {
      strategy = new CircularLayouter();
      ((CircularLayouter) strategy).setCompact(false);
    }
    else if (strategyType == STRATEGY_BALLOON_ROTATED) {
      strategy = new CircularLayouter();
      ((CircularLayouter) strategy).setCompact(true);
    }

    spacer = new RadialSpacer();

    // The inherited edge distributor stage is switched to mirrored distribution once here, and the
    // switch applies to every layout of this instance.
    EdgeDistributor distributor = (EdgeDistributor) getEdgeDistributorStage();
    distributor.setMirrored(true);
  } // RadialLayouter

  /**
   * maximal deviation in degrees between the wanted and the placed
   * edge angles that the spacer accepts.
   *
   * @param angle int degrees
   */
  public void setSpacerAngle(int angle) {
    spacer.setSpacerAngle(angle);
  }

  public int getSpacerAngle() {
    // The cast truncates the spacer's double value toward zero, so for example 92.7 would be
    // reported as 92.
    return (int) (spacer.getSpacerAngle());
  }

  /**
   * layout mode, one of the MODE_ constants or LAYOUT_DELEGATE
   *
   * @param m byte
   */
  public void setLayoutMode(byte m) {
    layoutMode = m;
  }

  public byte getLayoutMode() {
    return layoutMode;
  }

  /**
   * inner layout strategy
   *
   * @return CircularLayouter2
   */
  public CircularLayouter2 getStrategy() {
    return strategy;
  }

  /**
   * radial spacer
   *
   * @return RadialTreeLayouter
   */
  public RadialTreeLayouter getSpacer() {
    return spacer;
  }

  public byte getStrategyType() {
    return strategyType;
  }

  /**
   * set the inner layout strategy
   *
   * @param strategyType byte can be one of the following:
   *        STRATEGY_BALLOON,STRATEGY_BALLOON_ROTATED,STRATEGY_DEFAULT
   */
  public void setStrategyType(byte strategyType) {
    this.strategyType = strategyType;
    // A value matching none of the three constants is still stored as the type but leaves the
    // previous strategy object in place.
    if (strategyType == STRATEGY_DEFAULT) {
      strategy = new CircularLayouter2();
    }
    else if (strategyType == STRATEGY_BALLOON) {
      strategy = new CircularLayouter();
      ((CircularLayouter) strategy).setCompact(false);
    }
    else if (strategyType == STRATEGY_BALLOON_ROTATED) {
      strategy = new CircularLayouter();
      ((CircularLayouter) strategy).setCompact(true);
    }
  }

  /**
   * any graph can be laid out
   *
   * @param graph LayoutGraph
   * @return boolean
   */
  public boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  /**
   * lays out graphs with at least two nodes, either by the strategy
   * alone or by the radial placement
   *
   * @param graph LayoutGraph
   */
  public void doLayoutCore(LayoutGraph graph) {

    // Graphs with zero or one node are left untouched, and the graph field keeps whatever it held
    // before.
    if (graph.nodeCount() < 2) {
      return;
    }

    this.graph = graph;
    strategy.setUseAngles(useAngles);
    spacer.setSortByAngle(useAngles);

    // In delegate mode the strategy lays out the whole graph directly. No context, spacer or
    // rotation step is involved.
    if (getLayoutMode() == LAYOUT_DELEGATE) {
      strategy.doLayoutCore(graph);
    }
    else {
      performLayout();
    }
  } // doLayoutCore

  /**
   * perform the layout based on the selected mode
   */
  void performLayout() {

    GraphLayoutUtils.resetAllEdgeLayouts(graph);
    GraphLayoutUtils.resetEdgePorts(graph);
    // From here until restoreGraph, iteration runs over context nodes, and getMembers maps each
    // context node back to its original nodes.
    RadialContext ctx = new RadialContext(graph);
    ctx.setLayoutMode(layoutMode);

    Node root = ctx.getRoot();

    // This map is created even when angles are off, in which case no values are written into it
    // here. It is still passed to the sort and alignment steps as secondary keys.
    DataMap edgeAngles = ctx.createEdgeAngleMap();
    if (useAngles) {
      assignNodeAngles(ctx, edgeAngles);
    }
    ctx.beginSubgraphLayout();

    // (1) layout subtrees locally
    Segment segment = ctx.nodes();
    while (segment.ok()) {
      Node node = segment.node();

      ctx.activate(node);

      // graph.numberOfNodes() is read after activate, so it counts what is visible for this
      // context node. Several members get a strategy layout, a single member is centered at the
      // origin with its own size, and none gets 1 by 1 bounds.
      if (graph.numberOfNodes() > 1) {
        if (strategy instanceof CircularLayouter) {
          ( (CircularLayouter) strategy).setFixedNodes(ctx.getFixedNodes(node));
        }

        if (useAngles) {
          double alpha = 0;
          if (node == root) {
            strategy.setRotationAngle(0);
          } else {
            // The in-edge angle is normalized to [0, 2π) and then mirrored. For example, π/4
            // becomes 3π/4, while exactly 0 falls to the else branch and becomes -π.
            alpha = normalizeAngle(edgeAngles.getDouble(node.getFirstInEdge()));
            if (alpha > 0) {
              alpha = Math.PI - alpha;
            }
            else {
              alpha = -Math.PI - alpha;
            }
            strategy.setRotationAngle(alpha);
          }
        }

        // The start angle shrinks as members are added; for example, 4 visible nodes give π/4.
        double startAngle = Math.PI / graph.numberOfNodes();
        strategy.setStartAngle(startAngle);

        strategy.doLayoutCore(graph);
        java.awt.Rectangle r = graph.getBoundingBox();
        ctx.setSubtreeBounds(node, r.width, r.height);
      }
      else if (graph.numberOfNodes() == 1) {
        Node a = graph.firstNode();
        ctx.setSubtreeSize(node, graph.getSize(a));
        graph.setCenter(a, 0, 0);
      }
      else {
        ctx.setSubtreeBounds(node, 1, 1);
      }
      ctx.deactivate(node);

      segment.next();
    } // do while

    ctx.endSubgraphLayout();

    // (2) spread children on a circle
    AttributeAccessor nodeAngles = ctx.getNodeAngles();

    // This second map receives degree angles derived from the local layouts. edgeAngles keeps the
    // radian angles from the preliminary pass, and from here on they only serve as tie-break keys.
    DataMap layoutAngles = ctx.createEdgeAngleMap();
    assignAllAngles(ctx, layoutAngles, nodeAngles);

    // Every node's out edges are sorted by the new angles before alignSubtree scans the root's
    // edges for gaps in that order.
    sortEdgesByAngle(ctx, layoutAngles, edgeAngles, root);
    double rootangle = alignSubtree(ctx, root, layoutAngles, edgeAngles);

    spacer.initialize(layoutAngles, nodeAngles);
    if (useAngles) {
      spacer.setSortKeys(edgeAngles);
    }
    spacer.doLayoutCore(ctx);

    // (3) cascade direction from root to leafs
    propagateDirections(ctx, root, nodeAngles);

    // Offsets are added only after propagateDirections, so the member coordinates being translated
    // are already rotated into their final direction.
    segment = ctx.nodes();
    while (segment.ok()) {
      Node node = segment.node();
      Point p0 = ctx.getOffset(node);

      Segment members = ctx.getMembers(node).nodes();
      while (members.ok()) {
        Node a = members.node();
        graph.setCenter(a, p0.getX() + graph.getCenterX(a),
                        p0.getY() + graph.getCenterY(a));
        members.next();
      }
      segment.next();
    }

    // The finished layout is turned back by the root alignment around the center of the root's
    // members: it is shifted to the origin, rotated by the negated angle, and shifted back.
    if (useAngles && rootangle != 0) {
      Rectangle2D rect = GraphLayoutUtils.getNodesBounds(graph,
          ctx.getMembers(root).nodes());
      double centerx = rect.getCenterX();
      double centery = rect.getCenterY();

      LayoutTransformer tr = new LayoutTransformer();
      LayoutTransformer.translate(graph, -centerx, -centery);
      tr.setOperation(2);
      tr.setRotationAngle(-rootangle);
      tr.doLayoutCore(graph);
      LayoutTransformer.translate(graph, centerx, centery);
    }
    ctx.restoreGraph();
  }

  /**
   * assign to each out edge the angle from the node's center
   * to the center of the edge's target
   *
   * @param ctx RadialContext
   * @param edgeAngles DataMap
   */
  private void assignNodeAngles(RadialContext ctx, DataMap edgeAngles) {
    // pras holds one centroid per context node index and is filled lazily. Nodes with members use
    // the centroid of those members; empty ones use the mean of their neighbours' centroids.
    Point[] pras = new Point[ctx.numberOfNodes()];

    Segment segment;

    segment = ctx.nodes();
    while (segment.ok()) {
      Node node = segment.node();
      EdgePath neighbors = ctx.getMembers(node);
      if (pras[node.getIndex()] == null) {
        if (neighbors.size() > 0) {
          pras[node.getIndex()] = computeCentroid(neighbors);
        }
        else {
          int count = 0;
          double x = 0;
          double y = 0;

          EdgeCursor atts = node.getEdges();
          while (atts.ok()) {
            Node t = atts.edge().getOpposite(node);
            // A neighbour's centroid is computed on demand, so the average does not depend on the
            // order in which context nodes are visited.
            if (pras[t.getIndex()] == null) {
              pras[t.getIndex()] = computeCentroid(ctx.getMembers(t));
            }
            x += pras[t.getIndex()].getX();
            y += pras[t.getIndex()].getY();

            atts.next();
            count += 1;
          }

          pras[node.getIndex()] = new Point(x / count, y / count);
        }
      }
      segment.next();
    }

    segment = ctx.nodes();
    while (segment.ok()) {
      Node node = segment.node();

      double ax = pras[node.getIndex()].getX();
      double ay = pras[node.getIndex()].getY();
      Edge edge = node.getFirstOutEdge();
      while (edge != null) {
        EdgeList children = ctx.getOriginalEdges(edge);
        EdgePath circle = new EdgePath();
        EdgeCursor atts = children.edges();
        while (atts.ok()) {
          Edge e = atts.edge();
          Node from = e.getSource();
          Node to = e.getTarget();
          if (ctx.getRepresentative(from) == node) {
            circle.add(from);
          }
          else {
            circle.add(to);
          }
          atts.next();
        }
        Point parent = null;
        if (node.getInDegree() > 0) {
          parent = pras[node.getFirstInEdge().getSource().getIndex()];
        }
        // The reference direction points toward the parent's centroid, with x mirrored. The root
        // has no in edge and uses π instead.
        double referenceAngle = parent == null ? Math.PI :
            Math.atan2(parent.getY() - ay, -(parent.getX() - ax));

        double ex = pras[edge.getTarget().getIndex()].getX();
        // The child direction is measured the same way and lifted by 2π when it falls below the
        // reference, so it lands in [reference, reference+2π). For example, reference π/2 and
        // angle 0 give 2π.
        double angle = Math.atan2(pras[edge.getTarget().getIndex()].getY() -
                                  ay, -(ex - ax));
        if (angle< referenceAngle)
          angle += 2 * Math.PI;
        edgeAngles.setDouble(edge, angle);
        edge = edge.getNextOutEdge();
      }
      segment.next();
    }
  }

  /**
   * sort the out edges of all nodes by angle.
   *
   * @param graph Graph
   * @param comparator DataMap primary angles
   * @param keys DataMap secondary angles
   * @param default_ Node
   */
  void sortEdgesByAngle(Graph graph, DataMap comparator, DataMap keys, Node default_) {
    // One comparator serves all nodes. default_ is the only node whose out edges get the
    // wrap-around tie-break in AngleComparator.
    Comparator angleSort = new AngleComparator(comparator, keys, default_);
    Segment segment = graph.nodes();
    while (segment.ok()) {
      Node a = segment.node();
      a.sortOutEdges(angleSort);
      segment.next();
    }
  }

  /**
   * rotate the layout so that the largest gap between the out edges
   * of the node is centered at zero degrees
   *
   * @param ctx RadialContext
   * @param node Node
   * @param edgeAngles DataMap
   * @param keys DataMap
   * @return double rotateAngle
   */
  double alignSubtree(RadialContext ctx, Node node, DataMap edgeAngles,
                      DataMap keys) {
    // The out edges are scanned in their current order for the largest gap between consecutive
    // degree angles, starting at 0 and closing with the wrap to 360. The result is the midpoint of
    // that gap. For angles 10, 100, 200 the gaps are 10, 90, 100, 160, giving 280.
    double rotateAngle = 0;
    int numChilds = ctx.getMembers(node).size();

    // With zero or one member nothing is rotated and 0 is returned.
    if (numChilds > 1) {
      double lastAngle = 0;
      double a2 = 0;
      double bestAngle = 0;
      EdgeCursor atts = node.getOutEdges();
      while (atts.ok()) {
        Edge a = atts.edge();
        double angle = edgeAngles.getDouble(a);
        a2 = (angle - lastAngle);
        if (a2 > bestAngle) {
          bestAngle = a2;
          rotateAngle = (lastAngle + angle) / 2;
        }
        lastAngle = angle;
        atts.next();
      }
      a2 = 360 - lastAngle;
      if (a2 > bestAngle) {
        bestAngle = a2;
        rotateAngle = (360 + lastAngle) / 2;
      }

      rotateChildPositions(ctx, node, rotateAngle);

      atts = node.getOutEdges();
      while (atts.ok()) {
        Edge a = atts.edge();
        double angle = edgeAngles.getDouble(a);
        // Each angle is shifted by the rotation and raised by whole turns until it is
        // non-negative; for example, 10 - 280 = -270 becomes 90.
        angle -= rotateAngle;
        while (angle < 0) {
          angle += 360;
        }
        edgeAngles.setDouble(a, angle);
        if (useAngles) {
          angle = keys.getDouble(a);
          // The secondary keys are in radians, so the degree rotation is converted before it is
          // subtracted.
          angle -= Geometry.toRadians(rotateAngle);
          keys.setDouble(a, angle);
        }
        atts.next();
      }

      // Re-sorted because subtracting the rotation and wrapping below zero can change the order of
      // the angles.
      node.sortOutEdges(new AngleComparator(edgeAngles, keys, node));
    }

    return rotateAngle;
  }

  /**
   * cascade rotation to children's subtree
   *
   * @param ctx RadialContext
   * @param node Node the rootNode
   * @param nodeAngles AttributeAccessor stores the rotation angle for each node
   */
  void propagateDirections(RadialContext ctx, Node node, AttributeAccessor nodeAngles) {

    // This walks the out edges depth first. Each child's members are rotated by the direction from
    // the parent offset to the child offset, in degrees, plus the child's stored node angle. The
    // recursion depth follows the depth of the out-edge structure.
    Point r1 = ctx.getOffset(node);

    EdgeCursor atts = node.getOutEdges();
    while (atts.ok()) {
      Node b = atts.edge().getTarget();
      Point r2 = ctx.getOffset(b);

      double dx = (r2.getX() - r1.getX());
      double dy = (r2.getY() - r1.getY());
      // For example, dx = 0 and dy = 10 give 90 degrees.
      double angle = Geometry.toDegrees(Math.atan2(dy, dx));
      if (nodeAngles.get(b) != null)
        angle += nodeAngles.getDouble(b);

      rotateChildPositions(ctx, b, angle);
      propagateDirections(ctx, b, nodeAngles);
      atts.next();
    }
  }

  /**
   * rotate node's members about the origin
   *
   * @param ctx RadialContext
   * @param node Node
   * @param angle double degrees
   */
  void rotateChildPositions(RadialContext ctx, Node node, double angle) {
    // The members are rotated about the origin, which is the local frame they occupy before
    // offsets are added. Context nodes with one or no members are skipped.
    double alpha = Geometry.toRadians(angle);
    EdgePath children = ctx.getMembers(node);
    if (children.size() <= 1) {
      return;
    }

    Segment segment = children.nodes();
    while (segment.ok()) {
      Node child = segment.node();
      double x = graph.getCenterX(child);
      double y = graph.getCenterY(child);
      double cosa = Math.cos(alpha);
      double sina = Math.sin(alpha);
      // This is the standard rotation matrix; for example, (1, 0) turned by 90 degrees becomes (0,
      // 1), up to rounding.
      graph.setCenter(child, x * cosa - sina * y, x * sina + cosa * y);
      segment.next();
    }
  }

  /**
   * Logs each node's stored node angle and the angle of each of its out edges.
   */
  private void printAngles(Graph graph, Object msg, DataMap edgeAngles,
                           AttributeAccessor nodeAngles) {
    Log.print(msg);
    Log.print("nodes: " + graph.nodeCount());
    Segment segment = graph.nodes();
    while (segment.ok()) {
      Node n = segment.node();
      Log.print(n + " inAngle: " + nodeAngles.get(n));
      EdgeCursor edges = n.getOutEdges();
      while (edges.ok()) {
        Edge e = edges.edge();
        Node d = e.getTarget();
        Log.print(" >edge to " + d + " outAngle: " + edgeAngles.get(e));
        edges.next();
      }
      segment.next();
    }
  }

  /**
   * Logs every node and edge of the given graph after the message.
   */
  private void printGraph(Graph graph, Object msg) {
    Log.print(msg);
    Log.print("nodes: " + graph.nodeCount());
    Segment segment = graph.nodes();
    while (segment.ok()) {
      Log.print(segment.node());
      segment.next();
    }
    Log.print("edges: " + graph.edgeCount());
    EdgeCursor edges = graph.edges();
    while (edges.ok()) {
      Log.print(edges.edge());
      edges.next();
    }
  }

  /**
   * orders edges by their angles; when angles are used, ties are
   * broken by the secondary angles.
   */
  class AngleComparator
      implements Comparator {
    DataMap angles, viceAngles;
    Node targetNode;

    AngleComparator(DataMap angles, DataMap viceAngles, Node targetNode) {
      this.angles = angles;
      this.viceAngles = viceAngles;

      this.targetNode = targetNode;
    }

    /**
     * Edges are ordered by primary angle. Equal primary angles fall through to the secondary keys
     * only when useAngles is set; otherwise they compare as equal.
     */
    public int compare(Object e1, Object e2) {

      Edge ee1 = (Edge) e1;
      Edge ee2 = (Edge) e2;
      double a1 = angles.getDouble(ee1);
      double a2 = angles.getDouble(ee2);
      double diff = a1 - a2;

      if (diff > 0) {
        return 1;
      }
      if (diff < 0) {
        return -1;
      }

      double b1 = 0;
      double b2 = 0;
      if (useAngles) {
        b1 = viceAngles.getDouble(ee1);
        b2 = viceAngles.getDouble(ee2);

        // For out edges of targetNode, the keys are normalized and lifted by 2π when below the
        // reversed primary direction, so they wrap opposite the edge. For example, primary 90
        // gives ref 3π/2, and key π/2 becomes 5π/2. Only ee1's source is checked.
        if (ee1.getSource() == targetNode) {
          double ref = Geometry.toRadians(angles.getDouble(ee1)) + Math.PI;
          ref = normalizeAngle(ref);

          b1 = normalizeAngle(b1);
          b2 = normalizeAngle(b2);

          if (b1 < ref) {
            b1 += 2 * Math.PI;
          }
          if (b2 < ref) {
            b2 += 2 * Math.PI;
          }
        }

        if (b1 > b2) {
          return 1;
        }
        if (b1 < b2) {
          return -1;
        }
      }
      return 0;
    }
  }

  /**
   * assigns to each edge and node the angle derived from
   * the positions of the original end nodes.
   *
   * @param ctx RadialContext
   * @param edgeAngles DataMap with the angle for all visible outEdges
   * @param nodeAngles AttributeAccessor with an angle for each visible node
   */
  void assignAllAngles(RadialContext ctx, DataMap edgeAngles,
                       AttributeAccessor nodeAngles) {

    // index of the context node that holds each original node
    int[] disposedBy = new int[graph.nodeCount()];

    // disposedBy maps each original node index to the index of the context node that contains it,
    // so assignEdgeAngles can tell which end of an original edge lies inside a group.
    Segment segment = ctx.nodes();
    while (segment.ok()) {
      Node b = segment.node();
      Segment atts = ctx.getMembers(b).nodes();
      while (atts.ok()) {
        Node a = atts.node();
        disposedBy[a.getIndex()] = b.getIndex();
        atts.next();
      }
      segment.next();
    }

    assignEdgeAngles(ctx, ctx.getRoot(), disposedBy, edgeAngles, nodeAngles);
  }

  /**
   *
   * @param ctx RadialContext
   * @param initNode Node
   * @param disposedBy int[] context node index for each original node
   * @param edgeAngles DataMap
   * @param nodeAngles AttributeAccessor
   */
  void assignEdgeAngles(RadialContext ctx, Node initNode, int[] disposedBy,
                        DataMap edgeAngles, AttributeAccessor nodeAngles) {
    // mark is initNode's index, so an original edge end whose disposedBy entry equals mark counts
    // as lying within initNode's group.
    int mark = initNode.getIndex();
    double angle1 = nodeAngles.getDouble(initNode);

    EdgeCursor atts = initNode.getOutEdges();
    while (atts.ok()) {
      Edge o = atts.edge();

      EdgeList list = ctx.getOriginalEdges(o);
      // When the child group has more than five members and exactly as many original edges, the
      // first edge is left out of the sums; for example, 6 members and 6 edges leave 5.
      int s2 = ctx.getMembers(o.getTarget()).size();
      if (s2 > 5 && list.size() == s2) {
        list.remove(0);
      }
      double ingoX = 0;
      double ingoY = 0;
      double withinX = 0;
      double withinY = 0;
      EdgeCursor lc = list.edges();
      while (lc.ok()) {
        Edge e = lc.edge();
        Object xy1 = null, xy2 = null;
        Node within, ingo;
        if (disposedBy[e.getSource().getIndex()] == mark) {
          within = e.getSource();
          ingo = e.getTarget();
        }
        else {
          within = e.getTarget();
          ingo = e.getSource();
        }

        // x sums are negated and y sums are not, mirroring x as in assignNodeAngles. Only the
        // direction of the summed vector is used, so the sums are never divided by the count.
        withinX -= graph.getCenterX(within);
        withinY += graph.getCenterY(within);
        ingoX -= graph.getCenterX(ingo);
        ingoY += graph.getCenterY(ingo);
        lc.next();
      }

      // A zero sum leaves any earlier value in place. The empty loop adds 360 until the value is
      // non-negative after subtracting the parent's node angle; for example, -30 minus 20 gives
      // -50, which becomes 310.
      if (withinX != 0.0 || withinY != 0.0) {
        double angle0;
        for (angle0 = Geometry.toDegrees(Math.atan2(withinY, withinX)) - angle1;
             angle0 < 0; angle0 += 360) {
        }
        edgeAngles.setDouble(o, angle0);
      }
      // The child's node angle comes from the summed outer ends of the same edges, wrapped into
      // [0, 360).
      if (ingoX != 0.0 || ingoY != 0.0) {
        double angle2b = Geometry.toDegrees(Math.atan2(ingoY, ingoX));

        if (angle2b < 0) {
          angle2b += 360;
        }
        nodeAngles.setDouble(o.getTarget(), angle2b);
      }

      // look children:

      assignEdgeAngles(ctx, o.getTarget(), disposedBy, edgeAngles,
                       nodeAngles);

      atts.next();
    }
  }

  public void doLayout(LayoutGraph graph) {
    // With angles on, the label stage's mode is changed here, and that change stays on the stage
    // after the layout.
    if (useAngles && isLabelStageEnabled()) {
      LabelLayouter labeler = (LabelLayouter) getLabelStage();
      labeler.setLabelingMode((byte) 96);
    }

    // In fixed-root mode with labeling, a GroupAugmenter wrapping the current label stage is
    // swapped in, and the strategy's own labeling is disabled. Both settings are put back after
    // super.doLayout returns.
    if (isLabelStageEnabled() && layoutMode == MODE_FIXED_ROOT) {
      // run with an augmenting stage in front of the labeling stage
      LayoutStage next = getLabelStage();

      boolean strategyFlag = strategy.isLabelStageEnabled();

      GroupAugmenter parts = new GroupAugmenter(next);
      parts.setKeepAugmentation(true);
      setLabelStage(parts);

      strategy.setLabelStageEnabled(false);
      super.doLayout(graph);
      strategy.setLabelStageEnabled(strategyFlag);

      setLabelStage(next);
    }
    else {
      super.doLayout(graph);
    }
  }

  /**
   * Returns the mean of the member centers. An empty path yields (0, 0) rather than dividing by
   * zero.
   */
  Point computeCentroid(EdgePath circle) {
    double mx = 0;
    double my = 0;
    if (circle.size() > 0) {
      Segment segment = circle.nodes();
      while (segment.ok()) {
        Node a = segment.node();
        mx += graph.getCenterX(a);
        my += graph.getCenterY(a);
        segment.next();
      }
      mx /= circle.size();
      my /= circle.size();
    }

    return new Point(mx, my);
  }

  /**
   * Brings an angle in radians into [0, 2π) by whole turns; for example, -π/2 becomes 3π/2 and 5π
   * becomes π.
   */
  static double normalizeAngle(double rot) {
    if (rot < 0) {
      while (rot < 0) {
        rot += 2 * Math.PI;
      }
    }
    else if (rot >= 2 * Math.PI) {
      while (rot >= 2 * Math.PI) {
        rot -= 2 * Math.PI;
      }
    }
    return rot;
  }

}
