package orthogonal.cluster;

import y.c.b.a.tree.g;
import y.c.b.a.tree.n;
import app.graph.flow.m;
import app.geometry.j;
import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Node;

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
    DataMap map = M.g().createEdgeMap();
    EdgeCursor nc = M.g().edges();
    while (nc.ok()) {
      map.setInt(nc.edge(), 1);
      nc.next();
    }
    nc = collectNeighbors().cursor();
    while (nc.ok()) {
      Edge edge = nc.edge();
      map.setInt(M.a(edge), 50000);
      nc.next();
    }
    if__3(map);
    super.if_();
    M.g().disposeEdgeMap(map);
  }
  
  private EdgeList collectNeighbors() {
    NeighborCollector nc = new NeighborCollector();
    y.c.b.a.a.c.a(nc, orderer);
    return nc.neighbors;
  }
  
  private class NeighborCollector implements g {
    EdgeList neighbors = new EdgeList();
    /**
     * Elements for which for_() or a() holds are skipped.
     */
    public void a(y.c.b.a.a.j elem) {
      if (elem.for_())
        return;
      else if (elem.a())
        return;
      Node node = ((n) elem).else_();
      EdgeCursor ec = graph.case__2(node).cursor();
      while (ec.ok()) {
        Edge edge = ec.edge();
        neighbors.add(edge);
        ec.next();
      }
    }
  }

}
