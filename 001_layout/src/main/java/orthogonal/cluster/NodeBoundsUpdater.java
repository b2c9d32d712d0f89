package orthogonal.cluster;

import geom.Point;
import geom.PointCursor;
import y.c.b.a.tree.TreeVisitorCallback;
import y.c.b.a.tree.TreeElement;
import y.c.b.a.tree.GraphTreeNode;
import app.graph.flow.PlanarEmbedder;
import app.labellayout.LayoutGraph;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Node;

/**
 * Sets each tree node's bounds from the points of its graph.getTryEdge edges, then rebuilds the point
 * lists of the given edges.
 */
public class NodeBoundsUpdater {

  private PlanarEmbedder graph;
  private LayoutGraph layoutGraph;
  private y.c.b.a.tree.TreeBase ordering;
  private EdgeList edges;

  public NodeBoundsUpdater(PlanarEmbedder graph, EdgeList edges) {
    this.graph = graph;
    layoutGraph = (LayoutGraph) this.graph.getGraph();
    ordering = this.graph.getTypeMap();
    this.edges = edges;
  }

  public static void apply(PlanarEmbedder graph, EdgeList edges) {
    new NodeBoundsUpdater(graph, edges).run();
  }

  public void run() {
    computeBounds();
    assignEdgeBends();
  }

  private void assignEdgeBends() {
    EdgeList clusterList = null;
    EdgeCursor nc = edges.cursor();
    while (nc.ok()) {
      EdgeList list = new EdgeList();
      clusterList = null;
      // get the next edge
      Edge e = nc.edge();
      // e is added back first when the graph no longer contains it, so the reads below find it.
      if (!layoutGraph.contains(e))
        layoutGraph.addEdge(e);

      clusterList = graph.getEdgeListIfPresent(e);
      DoublyLinkedList cbends = null;
      // A split edge joins the shapes of its first and last replacement edges; an unsplit edge
      // uses its own.
      if (clusterList != null) {
        cbends = computeNodeShape(clusterList.getFirst());
        cbends.addAll(computeNodeShape(clusterList.getLast()));
      } else {
        cbends = computeNodeShape(e);
      }
      // The list begins and ends with end points; those set the edge ends before the rest is
      // stored.
      layoutGraph.setSourcePointAbs(e, (Point) cbends.getFirst());
      layoutGraph.setTargetPointAbs(e, (Point) cbends.getLast());
      cbends.unlink(cbends.firstNode());
      cbends.unlink(cbends.lastNode());
      layoutGraph.setBends(e, cbends);
      nc.next();
    }
  }

  /**
   * Builds a point list: the source point of the first edge, the bends of every edge in order,
   * then the target point of the last edge.
   */
  private DoublyLinkedList computeNodeShape(Edge e) {

    DoublyLinkedList bends = new DoublyLinkedList();
    EdgeList list = null;
    Edge temp = graph.getNextLink(e);
    if (temp != null) {
      list = graph.getEdgeList(temp);
      EdgeCursor lc = list.cursor();
      while (lc.ok()) {
        Edge ie = lc.edge();
        if (graph.isInvalid(ie))
          list.remove(ie);
        lc.next();
      }
    } else {
      list = graph.getEdgeList(e);
    }

    // With no list, the edge alone forms the path.
    if (list == null)
      list = new EdgeList(e);

    EdgeCursor ec = list.cursor();
    ec.toFirst();
    bends.add(layoutGraph.getSourcePointAbs(ec.edge()));
    while (ec.ok()) {
      Edge ie = ec.edge();
      bends.addAll(layoutGraph.getBends(ie));
      ec.next();
    }
    ec.toLast();
    bends.addLast(layoutGraph.getTargetPointAbs(ec.edge()));
    return bends;
  }

  private void computeBounds() {
    y.c.b.a.tree.TreeVisitor.visitPostOrder(new BoundsVisitor(), ordering);
  }

  private class BoundsVisitor implements TreeVisitorCallback {

    /**
     * Elements for which isVisited() or isLeaf() holds are skipped; only the rest are cast to GraphTreeNode.
     */
    public void visit(TreeElement elem) {
      if (elem.isVisited())
        return;
      else if (elem.isLeaf())
        return;
      Node node = ((GraphTreeNode) elem).getNodeData();
      layoutGraph.addNode(node);
      double minx = Double.MAX_VALUE;
      double maxx = -Double.MAX_VALUE;
      double miny = Double.MAX_VALUE;
      double maxy = -Double.MAX_VALUE;
      EdgeCursor ec = graph.getTryEdge(node).cursor();
      while (ec.ok()) {
        Edge in = ec.edge();
        PointCursor pc = layoutGraph.getBendPath(in).pointCursor();
        while (pc.ok()) {
          double x = pc.currentPoint().getX();
          double y = pc.currentPoint().getY();
          if (x < minx)
            minx = x;
          if (x > maxx)
            maxx = x;
          if (y < miny)
            miny = y;
          if (y > maxy)
            maxy = y;
          pc.next();
        }
        ec.next();
      }
      // Size is the point extent and location its minimum corner, e.g. x from 10 to 40 gives width
      // 30 at x 10.
      layoutGraph.setSize(node, maxx - minx, maxy - miny);
      layoutGraph.setLocation(node, minx, miny);
    }

  }
}
