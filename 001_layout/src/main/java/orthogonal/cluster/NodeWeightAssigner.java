package orthogonal.cluster;

import java.util.HashSet;

import y.c.b.a.tree.TreeVisitorCallback;
import y.c.b.a.tree.GraphTreeNode;
import app.graph.flow.PlanarEmbedder;
import app.geometry.BendCostStage;
import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Node;
import flow.mincost.RingNodeSplitter;

public class NodeWeightAssigner extends BendCostStage {
  private PlanarEmbedder graph;
  private y.c.b.a.tree.TreeBase orderer;
  private RingNodeSplitter ring;
  
  /**
   * Sets the graph to use
   */
  public void setGraph(PlanarEmbedder graph) {
    this.graph = graph;
  }

  /**
   * The ring splitter whose split graph the costs are given to, when it split the graph.
   */
  public void setRingSplitter(RingNodeSplitter ring) {
    this.ring = ring;
  }

  public void setOrderer(y.c.b.a.tree.TreeBase base) {
    this.orderer = base;
  }

  /**
   * Every edge gets weight 1 and the edges of tree nodes get 50000; the map stays set until
   * super.applyLayout() returns, then is released.
   */
  public void applyLayout() {
    DataMap map = context.getGraph().createEdgeMap();
    EdgeCursor nc = context.getGraph().edges();
    while (nc.ok()) {
      map.setInt(nc.edge(), 1);
      nc.next();
    }
    boolean ringed = ring != null && ring.getLayouter() == context.getEdgeRef();
    if (ringed) {
      // the edges of the rings around split nodes (no mirror of an edge of the graph) bend as
      // little as the borders, so that the face of a ring stays the box of its node
      HashSet mirrors = new HashSet();
      for (EdgeCursor ec = graph.getGraph().edges(); ec.ok(); ec.next())
        mirrors.add(ring.getMirror(ec.edge()));
      for (EdgeCursor ec = context.getGraph().edges(); ec.ok(); ec.next())
        if (!mirrors.contains(ec.edge()))
          map.setInt(ec.edge(), 50000);
    }
    nc = collectNeighbors().cursor();
    while (nc.ok()) {
      Edge edge = nc.edge();
      if (ringed)
        edge = (Edge) ring.getMirror(edge);
      map.setInt(context.getReverse(edge), 50000);
      nc.next();
    }
    setEdgeCosts(map);
    super.applyLayout();
    context.getGraph().disposeEdgeMap(map);
  }
  
  private EdgeList collectNeighbors() {
    NeighborCollector nc = new NeighborCollector();
    y.c.b.a.tree.TreeVisitor.visitPostOrder(nc, orderer);
    return nc.neighbors;
  }
  
  private class NeighborCollector implements TreeVisitorCallback {
    EdgeList neighbors = new EdgeList();
    /**
     * Elements for which isVisited() or isLeaf() holds are skipped.
     */
    public void visit(y.c.b.a.tree.TreeElement elem) {
      if (elem.isVisited())
        return;
      else if (elem.isLeaf())
        return;
      Node node = ((GraphTreeNode) elem).getNodeData();
      EdgeCursor ec = graph.getTryEdge(node).cursor();
      while (ec.ok()) {
        Edge edge = ec.edge();
        neighbors.add(edge);
        ec.next();
      }
    }
  }

}
