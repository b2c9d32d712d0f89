package orthogonal.cluster;

import y.c.b.a.tree.g;
import y.c.b.a.tree.n;
import app.graph.flow.m;
import app.geometry.j;
import app.core.h;
import app.core.y_2;
import app.core.z;

public class NodeWeightAssigner extends j {
  private m graph;
  private y.c.b.a.a.a orderer;
  
  /**
   * Sets the graph to use
   */
  public void setGraph(m graph) {
    this.graph = graph;
  }

  public void setOrderer(y.c.b.a.a.a base) {
    this.orderer = base;
  }

  /**
   * Every edge gets weight 1 and the edges of tree nodes get 50000; the map stays set until
   * super.if_() returns, then is released.
   */
  public void if_() {
    y.d.j map = M.g().t();
    z nc = M.g().int__3();
    while (nc.do_()) {
      map.a(nc.c(), 1);
      nc.if_();
    }
    nc = collectNeighbors().c();
    while (nc.do_()) {
      h edge = nc.c();
      map.a(M.a(edge), 50000);
      nc.if_();
    }
    if__3(map);
    super.if_();
    M.g().a(map);
  }
  
  private y.d.a collectNeighbors() {
    NeighborCollector nc = new NeighborCollector();
    y.c.b.a.a.c.a(nc, orderer);
    return nc.neighbors;
  }
  
  private class NeighborCollector implements g {
    y.d.a neighbors = new y.d.a();
    /**
     * Elements for which for_() or a() holds are skipped.
     */
    public void a(y.c.b.a.a.j elem) {
      if (elem.for_())
        return;
      else if (elem.a())
        return;
      y_2 node = ((n) elem).else_();
      z ec = graph.case__2(node).c();
      while (ec.do_()) {
        h edge = ec.c();
        neighbors.add(edge);
        ec.if_();
      }
    }
  }

}
