/*
 * Builds a path by expanding the ordering tree from its root: a leaf tree node adds its graph node
 * to the path, while an inner one is routed by the inherited path router and the heads of that
 * route are put in the buffer for expansion in turn. The builder is prepared and swept forward
 * before the loop, then swept backward, finalized and committed after it.
 */
package app.graph.flow;

import app.core.DoublyLinkedList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Segment;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeBase;
import app.routing2.PathRouter;
import app.util.GraphPruner;

public class IterativeEdgeRouter extends PathRouter {
	private Graph graph;
  private TreeBase ordering;
  private FlowNetworkBuilder helper;
  
  public IterativeEdgeRouter(Graph graph, TreeBase ordering) {
    this.graph = graph;
    this.ordering = ordering;
  }
  
  public void routePath(EdgePath path) {
    FlowNetworkBuilder builder = new FlowNetworkBuilder(graph, ordering);
    builder.replaceParallel();
    builder.groupByBundle();
    
    DoublyLinkedList buffer = new DoublyLinkedList();
    EdgePath cache = new EdgePath();
    
    // this facility can be used to reconnect splitted edges
    GraphPruner pruner = new GraphPruner(graph);
    
    builder.forEachForward();
    
    buffer.addFirstNode(this.ordering.getRootNode());
    
    while (!buffer.isEmpty()) {
      GraphTreeNode segment = (GraphTreeNode)buffer.removeFirst();
      if (segment.isLeaf()) {
        path.addNode(segment.getNodeData());
      }
      else {
        builder.addTo(segment);
        
        // reconnect all edges
        pruner.reconnectEdges();
        // The cache is shared by every inner node, so it is cleared before the inherited router
        // fills it.
        cache.clear();
        
        setGraph(this.graph);
        super.routePath(cache);
        Segment route = cache.segment();
        route.rewind();
        while(route.hasNext()) {
          buffer.addFirstNode(this.ordering.getNode(route.getHead()));
          route.next();
        }
        
        pruner.flushEdgeStack();
        
        // The builder's additions for this segment are undone before the next buffer entry is
        // taken.
        builder.removeFrom(segment);
      }
    }
    
    builder.forEachBackward();
    
    builder.finalizeEdges();
    builder.commit();
  }
}
