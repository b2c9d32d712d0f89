package orthogonal.cluster;

import geom.l;
import geom.w;
import y.c.b.a.tree.g;
import y.c.b.a.tree.j;
import y.c.b.a.tree.n;
import app.graph.flow.m;
import app.core.ab;
import app.core.h;
import app.core.y_2;
import app.core.z;

/**
 * Sets each tree node's bounds from the points of its graph.case__2 edges, then rebuilds the point
 * lists of the given edges.
 */
public class NodeBoundsUpdater {

  private m graph;
  private y.c.m layoutGraph;
  private y.c.b.a.a.a ordering;
  private y.d.a edges;

  public NodeBoundsUpdater(m graph, y.d.a edges) {
    this.graph = graph;
    layoutGraph = (y.c.m) this.graph.long_();
    ordering = this.graph.a();
    this.edges = edges;
  }

  public static void apply(m graph, y.d.a edges) {
    new NodeBoundsUpdater(graph, edges).run();
  }

  public void run() {
    computeBounds();
    assignEdgeBends();
  }

  private void assignEdgeBends() {
    y.d.a clusterList = null;
    z nc = edges.c();
    while (nc.do_()) {
      y.d.a list = new y.d.a();
      clusterList = null;
      // get the next edge
      h e = nc.c();
      // e is passed to layoutGraph.a first when do__4 reports false, so the reads below find it.
      if (!layoutGraph.do__4(e))
        layoutGraph.a(e);

      clusterList = graph.r(e);
      ab cbends = null;
      // A split edge joins the shapes of its first and last replacement edges; an unsplit edge
      // uses its own.
      if (clusterList != null) {
        cbends = computeNodeShape(clusterList.b());
        cbends.addAll(computeNodeShape(clusterList.void_()));
      } else {
        cbends = computeNodeShape(e);
      }
      // The list begins and ends with end points; those set the edge ends before the rest is
      // stored.
      layoutGraph.if__13(e, (l) cbends.new_());
      layoutGraph.for__6(e, (l) cbends.byte__2());
      cbends.a(cbends.else_());
      cbends.a(cbends.try_());
      layoutGraph.a(e, cbends);
      nc.if_();
    }
  }

  /**
   * Builds a point list: f of the first edge, the c points of every edge in order, then b of the
   * last edge.
   */
  private ab computeNodeShape(h e) {

    ab bends = new ab();
    y.d.a list = null;
    h temp = graph.try_(e);
    if (temp != null) {
      list = graph.e(temp);
      z lc = list.c();
      while (lc.do_()) {
        h ie = lc.c();
        if (graph.new__2(ie))
          list.remove(ie);
        lc.if_();
      }
    } else {
      list = graph.e(e);
    }

    // With no list, the edge alone forms the path.
    if (list == null)
      list = new y.d.a(e);

    z ec = list.c();
    ec.int_();
    bends.add(layoutGraph.f(ec.c()));
    while (ec.do_()) {
      h ie = ec.c();
      bends.addAll(layoutGraph.c(ie));
      ec.if_();
    }
    ec.a();
    bends.int_(layoutGraph.b(ec.c()));
    return bends;
  }

  private void computeBounds() {
    y.c.b.a.a.c.a(new BoundsVisitor(), ordering);
  }

  private class BoundsVisitor implements g {

    /**
     * Elements for which for_() or a() holds are skipped; only the rest are cast to n.
     */
    public void a(j elem) {
      if (elem.for_())
        return;
      else if (elem.a())
        return;
      y_2 node = ((n) elem).else_();
      layoutGraph.try__4(node);
      double minx = Double.MAX_VALUE;
      double maxx = -Double.MAX_VALUE;
      double miny = Double.MAX_VALUE;
      double maxy = -Double.MAX_VALUE;
      z ec = graph.case__2(node).c();
      while (ec.do_()) {
        h in = ec.c();
        w pc = layoutGraph.e(in).case_();
        while (pc.do_()) {
          double x = pc.case_().a();
          double y = pc.case_().if_();
          if (x < minx)
            minx = x;
          if (x > maxx)
            maxx = x;
          if (y < miny)
            miny = y;
          if (y > maxy)
            maxy = y;
          pc.if_();
        }
        ec.if_();
      }
      // Size is the point extent and location its minimum corner, e.g. x from 10 to 40 gives width
      // 30 at x 10.
      layoutGraph.a(node, maxx - minx, maxy - miny);
      layoutGraph.if__10(node, minx, miny);
    }

  }
}
