package orthogonal.cluster;

import geom.Point;
import geom.PointCursor;
import y.c.b.a.tree.TreeVisitorCallback;
import y.c.b.a.tree.TreeElement;
import y.c.b.a.tree.GraphTreeNode;
import app.graph.flow.m;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Node;

/**
 * Sets each tree node's bounds from the points of its graph.case__2 edges, then rebuilds the point
 * lists of the given edges.
 */
public class NodeBoundsUpdater {

  private m graph;
  private y.c.m layoutGraph;
  private y.c.b.a.tree.TreeBase ordering;
  private EdgeList edges;

  public NodeBoundsUpdater(m graph, EdgeList edges) {
    this.graph = graph;
    layoutGraph = (y.c.m) this.graph.long_();
    ordering = this.graph.a();
    this.edges = edges;
  }

  public static void apply(m graph, EdgeList edges) {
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
      // e is passed to layoutGraph.a first when do__4 reports false, so the reads below find it.
      if (!layoutGraph.do__4(e))
        layoutGraph.a(e);

      clusterList = graph.r(e);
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
      layoutGraph.if__13(e, (Point) cbends.getFirst());
      layoutGraph.for__6(e, (Point) cbends.getLast());
      cbends.unlink(cbends.firstNode());
      cbends.unlink(cbends.lastNode());
      layoutGraph.a(e, cbends);
      nc.next();
    }
  }

  /**
   * Builds a point list: f of the first edge, the c points of every edge in order, then b of the
   * last edge.
   */
  private DoublyLinkedList computeNodeShape(Edge e) {

    DoublyLinkedList bends = new DoublyLinkedList();
    EdgeList list = null;
    Edge temp = graph.try_(e);
    if (temp != null) {
      list = graph.e(temp);
      EdgeCursor lc = list.cursor();
      while (lc.ok()) {
        Edge ie = lc.edge();
        if (graph.new__2(ie))
          list.remove(ie);
        lc.next();
      }
    } else {
      list = graph.e(e);
    }

    // With no list, the edge alone forms the path.
    if (list == null)
      list = new EdgeList(e);

    EdgeCursor ec = list.cursor();
    ec.toFirst();
    bends.add(layoutGraph.f(ec.edge()));
    while (ec.ok()) {
      Edge ie = ec.edge();
      bends.addAll(layoutGraph.c(ie));
      ec.next();
    }
    ec.toLast();
    bends.addLast(layoutGraph.b(ec.edge()));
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
      layoutGraph.try__4(node);
      double minx = Double.MAX_VALUE;
      double maxx = -Double.MAX_VALUE;
      double miny = Double.MAX_VALUE;
      double maxy = -Double.MAX_VALUE;
      EdgeCursor ec = graph.case__2(node).cursor();
      while (ec.ok()) {
        Edge in = ec.edge();
        PointCursor pc = layoutGraph.e(in).case_();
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
      layoutGraph.a(node, maxx - minx, maxy - miny);
      layoutGraph.if__10(node, minx, miny);
    }

  }
}
