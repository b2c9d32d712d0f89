package app.graph.flow;

import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.EdgeCursor;
import app.dominators.Connectivity;
import y.c.b.a.tree.TreeBase;
import app.routing2.EdgeRef;
import app.routing2.RoutingStage;

public class EdgeRoutingLayouter implements RoutingStage {
  private PlanarEmbedder context;
  private Graph graph;
  private TreeBase ordering;
  private EdgeList routes;
  
	private EdgeRef monitor;
	private int algorithm = EDGE_ROUTER;
	private boolean reuseHelper = true;
	private boolean postProcess = false;
	
	public static final int EDGE_ROUTER = 0;
	public static final int GRAPH_SPLITTER = 1;
	
	public EdgeRoutingLayouter(PlanarEmbedder context) {
		initialize(context);
	}
	
	public void reset() {
    
  }
	
  public void initialize(PlanarEmbedder context) {
    this.context = context;
    this.graph = this.context.getGraph();
    this.ordering = this.context.getTypeMap();
  }
  
  public void setMonitor(EdgeRef monitor) {
		this.monitor = monitor;
	}
  
	public PlanarEmbedder getContext() {
    return context;
  }
  
	public void setAlgorithm(int algorithm) {
	  this.algorithm = algorithm;
	}
	
	public int getAlgorithm() {
	  return algorithm;
	}
	
  public void setReuseHelper(boolean reuseHelper) {
    this.reuseHelper = reuseHelper;
  }
  
  public boolean isReuseHelper() {
    return reuseHelper;
  }
  
  public void setPostProcess(boolean postProcess) {
    this.postProcess = postProcess;
  }
  
  public boolean isPostProcess() {
    return postProcess;
  }
  
	/**
	 * Collects the edges of all component groups with more than one edge.
	 */
  private EdgeList collectMultiEdgeGroups() {
    EdgeList result = new EdgeList();
    EdgeList[] groups = Connectivity.getComponentEdges(graph);
    for (int i = 0; i < groups.length; i++) {
      EdgeList group = groups[i];
      if (group.size() > 1) result.appendList(group); 
    }
    return result;
  }
  
  public void routeEdges() {
    context.setMonitor(monitor);

    // Collected before any routing changes the graph, so bend removal works on the groups as they
    // were.
    EdgeList groups = collectMultiEdgeGroups();
    Router router = createAlgorithm();
    router.route(context);
    
    routes = router.getEdges(); 
    // Only the splitter's result is rerouted, and the plain router's edges are used as they are.
    if (this.algorithm == GRAPH_SPLITTER)  {
      rerouteSubgraph(this.routes);
    }
    
    FlowPathExtractor.buildFor(context);
    EdgeNormalizer.process(context);
    
    context.partitionAllEdges();
    // The edge router works on the faces of the embedding, walked along the inner and outer lists.
    context.registerMapper();
    context.getPlanarizer().computeFaces();
    EdgeRouter2 edgeRouter = new EdgeRouter2(context);
    edgeRouter.setReuseHelper(reuseHelper);
    edgeRouter.routeEdges(this.routes);
    // With reused helpers, the last solver is still held and must be restored here.
    edgeRouter.cleanup();
    
    /* here goes post processing */
    if (this.postProcess) {
      BendRemover bendRemover = new BendRemover(context);
      bendRemover.processEdges(groups);
    }
    
    context.sortAllEdges();
  }
  
  private Router createAlgorithm() {
    Router router;
    switch(this.algorithm) {
    case EDGE_ROUTER:
      router = new EdgeRouter();
      break;
    case GRAPH_SPLITTER:
      router = new GraphSplitter();
      break;  
    default:
      throw new RuntimeException("Bad subgraph algorithm!");
    }
    return router;
  }
	
	/**
	 * Drops the replaced edges, puts the routed edges back into the graph
	 * and routes them again with the default algorithm.
	 */
	private void rerouteSubgraph(EdgeList routingEdges) {
		context.partitionAllEdges();
	  
		// check if we can do anything at all
	  if (ConnectionRouter.isBalanced(graph, ordering)) {
	  	context.sortAllEdges();
      return;
    }
	  
	  // Iterates over an array taken beforehand, so removing edges does not disturb the loop.
	  Edge[] tempEdges = graph.getEdgeArray();
    // remove all possible virtual edges
    for (int i = 0; i < tempEdges.length; i++) {
      Edge temp = tempEdges[i];
      // when a edge has been replaced, we simply drop it
      if (context.isReplaced(temp)) {
        graph.removeEdge(temp);
      }
    }
    
    // Reads the routes field; the only caller passes that same field as the parameter.
    EdgeCursor cur = routes.edgeCursor();
    // add all formerly replaced edges back to the graph to perform the new routing
    while(cur.valid()) {
      Edge tempEdge = cur.currentNode();
      graph.addEdge(tempEdge);
      cur.next();
    }
    
    routes = null;
    // The default algorithm is used here; the stored algorithm setting stays as it is.
    Router router = new EdgeRouter();
    router.route(context);
    routes = router.getEdges();
	}
}
