/*
 * Lays out a grouped graph bottom-up, walking the group hierarchy from the deepest groups to the
 * root. For each group, the optional inner layouter runs over the whole graph, and then the
 * NodePlacer sizes and places the group. While the inner layouter runs, adjustPorts reattaches the
 * edges of group members to the group, and shiftPorts puts them back once the group is sized.
 * After the last pass, moveSubtree shifts members and their edge bends by how far each group moved
 * since it was sized, and the saved end points of flagged edges are written back. The three
 * grouping data maps are removed from the graph for the whole run and restored at the end.
 */
package app.layout.grouping;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import geom.Point;
import app.labellayout.AbstractLayoutStage;
import app.labellayout.EdgePath;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.labellayout.NodeLayout;
import app.util.ComponentFilter;

/**
 * Lays out grouped graphs group by group, from the descendants of the root
 * upwards. The bounds of each group are computed by a {@link NodePlacer}.
 * If an inner {@link LayoutListener} is set, it lays out the graph before
 * each group is sized, with edges to group members temporarily connected
 * to the group; afterwards the contents of moved groups are shifted along.
 * For graphs without grouping data the inner layouter is simply called.
 */
public class NodeLayouter extends AbstractLayoutStage {
  /**
   * Holds the location each group got when it was sized; it is the baseline that nodeOffset and
   * moveSubtree measure movement against. It exists only while an inner layouter is set, and
   * otherwise stays null.
   */
  private AttributeAccessor nodeLocations;
  private NodePlacer nodePlacer;
  /**
   * These three fields hold the NODE_KEY, EDGE_KEY and LABEL_KEY maps that saveEdgeStyles takes
   * off the graph and restoreEdgeStyles puts back.
   */
  private DataMap2 savedFirstKey;
  private DataMap2 savedSecondKey;
  private DataMap2 savedThirdKey;
  /**
   * Marks edges whose bends moveSubtree has already shifted, so that an edge reached from both of
   * its end nodes is moved only once.
   */
  private DataMap visitedEdges;
  private Map savedPoints;
  private Map savedLabelPositions;
  /**
   * These two maps pair each edge reconnected by adjustPorts with the source (portSourceEdges) or
   * target (portTargetEdges) node it had before, so that shiftPorts can undo the change.
   */
  private Map portSourceEdges;
  private Map portTargetEdges;
  /**
   * These hold the edge flag maps found under POINTS_KEY and LABELS_KEY; either may be null, and
   * then captureEdgeData skips it.
   */
  private DataMap2 pointsKey;
  private DataMap2 labelsKey;

  public NodeLayouter() {
    // Has no inner layouter, so doLayout only sizes and places the groups.
    this(null, new AlignedNodeLayout());
  }

  public NodeLayouter(LayoutListener layouter) {
    this(layouter, new AlignedNodeLayout());
  }

  public NodeLayouter(LayoutListener layouter, NodePlacer nodePlacer) {
    setLayouter(layouter);
    this.nodePlacer = nodePlacer;
  }

  /**
   * Accepts any non-null graph without consulting the inner layouter.
   */
  public boolean canLayout(LayoutGraph graph) {
    return graph != null;
  }

  public void doLayout(LayoutGraph graph) {
    LayoutListener layouter = getLayouter();
    if (GroupHierarchy.hasGroupKeys(graph)) {
      GroupHierarchy hierarchy = new GroupHierarchy(graph);
      // Fresh maps are created for each run, so nothing saved in an earlier run carries over.
      initMaps(graph);
      DataMap2 groupToLabel = graph.getDataMap(LayoutKeys.LABEL_KEY);
      ComponentFilter labeller = new ComponentFilter(graph, groupToLabel);
      DataMap2 edgeToChild = graph.getDataMap(LayoutKeys.EDGE_KEY);
      if (layouter != null) {
        nodeLocations = graph.createNodeMap();
      }

      // The grouping maps are removed only after edgeToChild and groupToLabel are held in locals,
      // so the loop below can still read them while the inner layouter sees a graph without them.
      saveEdgeStyles(graph);
      captureEdgeData(graph);
      // getDescendants is pre-order, so it is walked from the end: every group after its members.
      ListCell cell = hierarchy.getDescendants(hierarchy.getRoot()).getLastCell();
      for (; cell != null; cell = cell.getPrev()) {
        Node group = (Node) cell.getInfo();
        if (hierarchy.isGroup(group)) {
          labeller.addLabel(edgeToChild.get(group));
          if (layouter != null) {
            adjustPorts(graph, hierarchy);
            // The inner layouter runs once per group, over the whole graph, with member edges
            // attached to the groups.
            layouter.layout(graph);
          }
          Rectangle2D bounds = nodePlacer.nodeBounds(graph, group, hierarchy.getChildren(group));
          // The node layout is reset before the size and location from the placer are applied, so
          // the group takes exactly the bounds the placer returned.
          graph.resetNodeLayout(group);
          graph.setSize(group, bounds.getWidth(), bounds.getHeight());
          graph.setLocation(group, bounds.getX(), bounds.getY());
          if (layouter != null) {
            NodeLayout layout = graph.getNodeLayout(group);
            // Records the location the group has just been given; any later move of the group is
            // measured as the difference from this point.
            nodeLocations.set(group, new Point2D.Double(layout.getX(), layout.getY()));
            shiftPorts(graph, hierarchy);
          }
        }
      }
      app.core.EdgePath topChildren = hierarchy.getChildren(hierarchy.getRoot());
      Object label = null;
      // The top-level label is taken from the first child of the root, and stays null when the
      // root has no children.
      if ((topChildren != null) && (topChildren.size() > 0)) {
        label = groupToLabel.get(topChildren.getFirst());
      }
      labeller.addLabel(label);
      if (layouter != null) {
        adjustPorts(graph, hierarchy);
        layouter.layout(graph);
        shiftPorts(graph, hierarchy);
      }
      labeller.finish();
      if (layouter != null) {
        visitedEdges = graph.createEdgeMap();
        // Starts with a zero delta, so top-level nodes keep their final positions, and each
        // group's contents follow that group's movement.
        moveSubtree(graph, hierarchy, hierarchy.getRoot(), 0, 0);
        graph.disposeEdgeMap(visitedEdges);
        visitedEdges = null;
      }
      restoreEdgeData(graph);
      restoreEdgeStyles(graph);
      graph.disposeNodeMap(nodeLocations);
      nodeLocations = null;
      hierarchy.dispose();
    } else {
      if (layouter != null) {
        layouter.layout(graph);
      }
    }
  }

  /**
   * Shifts every child of the group, and the bends of edges within the group's subtree, by the
   * given delta, then recurses into each child group. Example: a group recorded at (100,50) when
   * sized and now at (170,50) hands its members a delta of (70,0); because the group has already
   * been shifted here, this delta includes its parent's movement.
   */
  private void moveSubtree(LayoutGraph graph, GroupHierarchy hierarchy, Node group, double deltaX, double deltaY) {
    ListCell cell = hierarchy.getChildren(group).getLastCell();
    for (; cell != null; cell = cell.getPrev()) {
      Node n = (Node) cell.getInfo();
      NodeLayout layout = graph.getNodeLayout(n);
      layout.setCoordinates(layout.getX() + deltaX, layout.getY() + deltaY);
      for (EdgeCursor ec = n.getEdgeCursor(); ec.hasNext(); ec.next()) {
        Edge e = ec.edge();
        if (!visitedEdges.getBool(e)) {
          Node opposite = e.getOpposite(n);
          Node oppositeParent = hierarchy.getParent(opposite);
          // An edge whose far end is another child of the same group lies wholly inside the moving
          // subtree, so its bends move by the same delta.
          if (oppositeParent == group) {
            moveBends(graph, e, deltaX, deltaY);
            visitedEdges.setBool(e, true);
          } else {
            Node oppositeAncestor = hierarchy.findAncestorBelow(opposite, hierarchy.getParent(n));
            if (oppositeAncestor != null) {
              moveBends(graph, e, deltaX, deltaY);
              visitedEdges.setBool(e, true);
            }
          }
        }
      }
      // A group's own hierarchy in-edges and out-edges are moved only when neither end lies under
      // the other end's parent.
      if (hierarchy.isGroup(n)) {
        for (EdgeCursor ec = hierarchy.getInEdges(n).getCursor(); ec.hasNext(); ec.next()) {
          Edge e = ec.edge();
          if (!visitedEdges.getBool(e)) {
            Node source = e.getSource();
            Node target = e.getTarget();
            Node sourceAncestor = hierarchy.findAncestorBelow(source, hierarchy.getParent(target));
            Node targetAncestor = hierarchy.findAncestorBelow(target, hierarchy.getParent(source));
            if ((sourceAncestor == null) && (targetAncestor == null)) {
              moveBends(graph, e, deltaX, deltaY);
              visitedEdges.setBool(e, true);
            }
          }
        }
        for (EdgeCursor ec = hierarchy.getOutEdges(n).getCursor(); ec.hasNext(); ec.next()) {
          Edge e = ec.edge();
          if (!visitedEdges.getBool(e)) {
            Node source = e.getSource();
            Node target = e.getTarget();
            Node sourceAncestor = hierarchy.findAncestorBelow(source, hierarchy.getParent(target));
            Node targetAncestor = hierarchy.findAncestorBelow(target, hierarchy.getParent(source));
            if ((sourceAncestor == null) && (targetAncestor == null)) {
              moveBends(graph, e, deltaX, deltaY);
              visitedEdges.setBool(e, true);
            }
          }
        }
        Point2D.Double oldLocation = (Point2D.Double) nodeLocations.get(n);
        // The delta passed down is the child group's total movement since it was sized, measured
        // after this call has already applied the parent's delta.
        moveSubtree(graph, hierarchy, n, layout.getX() - oldLocation.x, layout.getY() - oldLocation.y);
      }
    }
  }

  private void moveBends(LayoutGraph graph, Edge e, double deltaX, double deltaY) {
    EdgePath path = graph.getEdgePath(e);
    // Shifts every bend point of the edge; end anchors are left as they are.
    for (int i = 0; i < path.getPointCount(); i++) {
      Point p = path.getPoint(i);
      path.setPoint(i, p.x + deltaX, p.y + deltaY);
    }
  }

  public NodePlacer getNodePlacer() {
    return nodePlacer;
  }

  public void setNodePlacer(NodePlacer nodePlacer) {
    this.nodePlacer = nodePlacer;
  }

  // stores the end points of edges flagged in the points and labels maps, used in restoreEdgeData
  private void captureEdgeData(LayoutGraph graph) {
    EdgeCursor edgeCursor = graph.getEdgeCursor();
    while (edgeCursor.hasNext()) {
      Edge e = edgeCursor.edge();
      if (pointsKey != null) if (hasFlag(e, pointsKey)) {
        // The source point is saved for an edge flagged under pointsKey, and the target point for
        // one flagged under labelsKey; an edge flagged in both keeps both.
        savedPoints.put(e, graph.getSourcePoint(e));
      }
      if (labelsKey != null) if (hasFlag(e, labelsKey)) {
        savedLabelPositions.put(e, graph.getTargetPoint(e));
      }
      edgeCursor.next();
    }
  }

  // puts back the end points stored by captureEdgeData where they have changed
  private void restoreEdgeData(LayoutGraph graph) {
    EdgeCursor edgeCursor = graph.getEdgeCursor();
    while (edgeCursor.hasNext()) {
      Edge e = edgeCursor.edge();
      Point savedPoint = (Point) savedPoints.get(e);
      // A point is written back only when compareTo reports that it differs from the saved one.
      if (savedPoint != null) if (graph.getSourcePoint(e).compareTo(savedPoint) != 0) {
        graph.setSourcePoint(e, savedPoint);
      }
      Point labelPoint = (Point) savedLabelPositions.get(e);
      if (labelPoint != null) if (graph.getTargetPoint(e).compareTo(labelPoint) != 0) {
        graph.setTargetPoint(e, labelPoint);
      }
      edgeCursor.next();
    }
  }

  private void initMaps(LayoutGraph graph) {
    // Insertion-ordered maps make shiftPorts restore edges in the same order adjustPorts changed
    // them.
    portSourceEdges = new java.util.LinkedHashMap();
    portTargetEdges = new java.util.LinkedHashMap();
    savedPoints = new HashMap();
    savedLabelPositions = new HashMap();
    pointsKey = graph.getDataMap(app.layout.LayoutKeys.POINTS_KEY);
    labelsKey = graph.getDataMap(app.layout.LayoutKeys.LABELS_KEY);
  }

  /**
   * Temporarily reconnects the edges of group members to the group itself,
   * adjusting the anchors by the offset of the moved ancestors.
   * The original end nodes are remembered for {@link #shiftPorts}.
   */
  private void adjustPorts(LayoutGraph graph, GroupHierarchy hierarchy) {
    for (Segment ns = graph.getNodeCursor(); ns.hasNext(); ns.next()) {
      Node n = ns.node();
      if (hierarchy.isGroup(n)) {
        for (EdgeCursor ec = hierarchy.getInEdges(n).getCursor(); ec.hasNext(); ec.next()) {
          Edge e = ec.edge();
          // Edges that already end at the group itself are left alone.
          if (e.getTarget() != n) {
            // The far end is shown at this level: the edge is joined to the group and shown too.
            if (graph.contains(e.getSource())) {
              portTargetEdges.put(e, e.getTarget());
              Point anchor = graph.getSourceAnchor(e);
              // Sums the movement of the target's ancestors up to the group (the group excluded),
              // so the anchor stays at the member's spot once the edge ends at the group.
              Point delta = accumulateOffset(graph, hierarchy, e.getTarget(), n);
              graph.reconnectEdge(e, e.getSource(), n);
              graph.setSourceAnchor(e, new Point(anchor.x + delta.x, anchor.y + delta.y));
              if (!graph.contains(e)) {
                // A hidden edge whose visible source now ends at the group is put back in the
                // graph for the inner layouter.
                graph.reinsertEdge(e);
              }
            } else {
              // When the source is hidden, the edge is attached only if findAncestorBelow returns
              // a visible node for it; the edge is not reinserted in that case.
              Node source = hierarchy.findAncestorBelow(e.getSource(), hierarchy.getParent(n));
              if ((source != null) && (graph.contains(source))) {
                portTargetEdges.put(e, e.getTarget());
                Point anchor = graph.getSourceAnchor(e);
                Point delta = accumulateOffset(graph, hierarchy, e.getTarget(), n);
                graph.reconnectEdge(e, e.getSource(), n);
                graph.setSourceAnchor(e, new Point(anchor.x + delta.x, anchor.y + delta.y));
              }
            }
          }
        }
        for (EdgeCursor ec = hierarchy.getOutEdges(n).getCursor(); ec.hasNext(); ec.next()) {
          Edge e = ec.edge();
          if (e.getSource() != n) {
            if (graph.contains(e.getTarget())) {
              portSourceEdges.put(e, e.getSource());
              Point anchor = graph.getTargetAnchor(e);
              Point delta = accumulateOffset(graph, hierarchy, e.getSource(), n);
              graph.reconnectEdge(e, n, e.getTarget());
              graph.setTargetAnchor(e, new Point(anchor.x + delta.x, anchor.y + delta.y));
              if (!graph.contains(e)) {
                graph.reinsertEdge(e);
              }
            } else {
              Node target = hierarchy.findAncestorBelow(e.getTarget(), hierarchy.getParent(n));
              if ((target != null) && (graph.contains(target))) {
                portSourceEdges.put(e, e.getSource());
                Point anchor = graph.getTargetAnchor(e);
                Point delta = accumulateOffset(graph, hierarchy, e.getSource(), n);
                graph.reconnectEdge(e, n, e.getTarget());
                graph.setTargetAnchor(e, new Point(anchor.x + delta.x, anchor.y + delta.y));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Reconnects the edges changed by {@link #adjustPorts} to their original end nodes.
   */
  private void shiftPorts(LayoutGraph graph, GroupHierarchy hierarchy) {
    // Iterates snapshots of the edges adjustPorts changed, hidden ones included, because
    // reconnectEdge changes the graph's edges during the loop.
    EdgeList copy = new EdgeList(portSourceEdges.keySet());
    // Reverses adjustPorts: each edge goes back to its recorded node, and its anchor takes off an
    // offset that stops at the group's parent, so the group's own movement is included.
    for (EdgeCursor ec = copy.getCursor(); ec.hasNext(); ec.next()) {
      Edge e = ec.edge();
      Node port = (Node) portSourceEdges.get(e);
      if (port != null) {
        Point anchor = graph.getTargetAnchor(e);
        Point delta = accumulateOffset(graph, hierarchy, port, hierarchy.getParent(e.getSource()));
        graph.reconnectEdge(e, port, e.getTarget());
        graph.setTargetAnchor(e, new Point(anchor.x - delta.x, anchor.y - delta.y));
        // The edge layout is cleared only for edges that still belong to a graph.
        if (e.getGraph() != null) {
          graph.clearEdgeLayout(e);
        }
      }
    }
    copy = new EdgeList(portTargetEdges.keySet());
    for (EdgeCursor ec = copy.getCursor(); ec.hasNext(); ec.next()) {
      Edge e = ec.edge();
      Node port = (Node) portTargetEdges.get(e);
      if (port != null) {
        Point anchor = graph.getSourceAnchor(e);
        Point delta = accumulateOffset(graph, hierarchy, port, hierarchy.getParent(e.getTarget()));
        graph.reconnectEdge(e, e.getSource(), port);
        graph.setSourceAnchor(e, new Point(anchor.x - delta.x, anchor.y - delta.y));
        if (e.getGraph() != null) {
          graph.clearEdgeLayout(e);
        }
      }
    }
    // The maps are emptied so that the next adjustPorts records only its own changes.
    portSourceEdges.clear();
    portTargetEdges.clear();
  }

  /**
   * Adds up the offset of each ancestor of n, starting at its parent and stopping before root or
   * at the top. Example: ancestors moved by (5,0) and (0,10) give (5,10). The result is zero when
   * no inner layouter is set.
   */
  private Point accumulateOffset(LayoutGraph graph, GroupHierarchy hierarchy, Node n, Node root) {
    Point delta = new Point();
    if (nodeLocations == null) {
      return delta;
    }
    for (Node ancestor = hierarchy.getParent(n); (ancestor != null) && (ancestor != root); ancestor = hierarchy.getParent(ancestor)) {
      delta = Point.add(delta, nodeOffset(graph, ancestor));
    }
    return delta;
  }

  /**
   * Gives the node's current position minus its recorded location; a node never recorded gives
   * zero.
   */
  private Point nodeOffset(LayoutGraph graph, Node n) {
    Point delta = null;
    NodeLayout layout = graph.getNodeLayout(n);
    if (nodeLocations != null) {
      Point2D.Double old = (Point2D.Double) nodeLocations.get(n);
      if (old != null) {
        delta = new Point((layout.getX() - old.x), (layout.getY() - old.y));
      }
    }
    return (delta != null) ? delta : new Point();
  }

  /**
   * An edge with no entry in the map counts as unflagged; an entry is read as a LayerPosition.
   */
  private boolean hasFlag(Edge edge, DataMap2 flagMap) {
    Object value = flagMap.get(edge);
    if (value != null) {
      return ((LayerPosition) value).isFlagged();
    }
    return false;
  }

  private void saveEdgeStyles(LayoutGraph graph) {
    savedFirstKey = graph.getDataMap(LayoutKeys.NODE_KEY);
    savedSecondKey = graph.getDataMap(LayoutKeys.EDGE_KEY);
    savedThirdKey = graph.getDataMap(LayoutKeys.LABEL_KEY);
    // The maps are removed whether or not they were present; restoreEdgeStyles puts back whatever
    // was held, null included.
    graph.removeDataMap(LayoutKeys.NODE_KEY);
    graph.removeDataMap(LayoutKeys.EDGE_KEY);
    graph.removeDataMap(LayoutKeys.LABEL_KEY);
  }

  private void restoreEdgeStyles(LayoutGraph graph) {
    graph.setDataMap(LayoutKeys.NODE_KEY, savedFirstKey);
    graph.setDataMap(LayoutKeys.EDGE_KEY, savedSecondKey);
    graph.setDataMap(LayoutKeys.LABEL_KEY, savedThirdKey);
  }
}
