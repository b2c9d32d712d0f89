package app.layout.ports;

import app.core.DataMap;
import app.core.DataMap2;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.dominators.Connectivity;
import app.dominators.SpanningTrees;
import app.labellayout.AbstractLayoutStage;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;

/**
 * A layout stage that hides all non-tree edges of the graph before the
 * core layouter runs. Afterwards the edges are reinserted and handed to
 * the next stage, which may route them.
 */
public class TreeReductionStage extends AbstractLayoutStage {  
  /**
   * Key of the data provider that marks edges which are to be treated
   * as non-tree edges.
   */
  public static final Object NON_TREE_EDGES_KEY =
    "TreeReductionStage#NON_TREE_EDGES_DPKEY";

  private LayoutListener nextStage;
  private Object edgesKey;
  
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * Marked edges are hidden first so the spanning tree ignores them. Components are chained before
   * the spanning tree is taken so that one tree can span the whole graph.
   */
  public void doLayout(LayoutGraph graph) {
    //search for all edges that are marked as non-tree edges
    //and temporarily hide them.
    DataMap2 nonTreeEdgeMap = graph.getDataMap(NON_TREE_EDGES_KEY);
    EdgeList extraNonTreeEdges = new EdgeList();
    if (nonTreeEdgeMap != null) {
      for (EdgeCursor c = graph.getEdgeCursor(); c.valid(); c.advance()) {
        if (nonTreeEdgeMap.contains(c.currentNode())) {
          graph.hideEdge(c.currentNode());
          extraNonTreeEdges.add(c.currentNode());    
        }
      }    
    }
    
    EdgeList treeConnectors = Connectivity.connectComponentChain(graph);

    //get a spanning tree and create an edge list of all non-tree edges.
    EdgeList spanningTree = SpanningTrees.getSpanningTree(graph);
    // These are the visible edges outside the spanning tree. They stay hidden during the core
    // layout so the core layouter sees only tree edges.
    EdgeList otherEdges = new EdgeList(graph.getEdgeCursor());
    otherEdges.removeAll(spanningTree);
    
    for (EdgeCursor c = treeConnectors.edges();c.valid(); c.advance()) {
      graph.removeEdge(c.currentNode());
    }

    for (EdgeCursor c = otherEdges.edges(); c.valid(); c.advance()) {
      graph.hideEdge(c.currentNode());
    }
   
    //perform the core layout and reinsert all non-tree edges
    getCoreLayouter().doLayout(graph);
    
    // Both groups are reinserted only after the core layout has finished.
    for (EdgeCursor c = otherEdges.edges(); c.valid(); c.advance()) {
      graph.reinsertEdge(c.currentNode());
    }
        
    for (EdgeCursor c = extraNonTreeEdges.edges(); c.valid(); c.advance()) {
      graph.reinsertEdge(c.currentNode());
    }

    // The marked edges join the computed non-tree edges, so the next stage treats both groups
    // alike.
    otherEdges.splice(extraNonTreeEdges);
    
    // This map exists only for the next stage and is disposed right after it runs.
    DataMap nonTreeEdges = graph.createDataMap();
    for (EdgeCursor c = otherEdges.edges(); c.valid(); c.advance()) {
      nonTreeEdges.put(c.currentNode(), true);
    }
    
    runStage(graph, nonTreeEdges);
    graph.disposeMap(nonTreeEdges);      
  }
  
  /**
   * Without a next stage nothing happens. With an edges key, the map is registered under that key
   * during the next stage and any earlier map under the key is put back afterwards.
   */
  protected void runStage(LayoutGraph graph, DataMap nonTreeEdges) {
    if (nextStage == null) {
      return;
    }
    DataMap2 edgelist = null;
    if (edgesKey != null) {
      edgelist = graph.getDataMap(edgesKey);
      graph.setDataMap(edgesKey, nonTreeEdges);
    }
    
    // The router gets the map directly, so it works without an edges key.
    if (nextStage instanceof NonTreeEdgeRouter) {
      ((NonTreeEdgeRouter)nextStage).nonTreeEdges = nonTreeEdges;
    }
    
    nextStage.doLayout(graph);
    graph.removeDataMap(edgesKey);
          
    if (edgelist != null) {
      graph.setDataMap(edgesKey, edgelist);
    }
  }
  
  public LayoutListener getNextStage() {
    return nextStage;
  }

  public void setNextStage(LayoutListener nextStage) {
    this.nextStage = nextStage;
  }

  public Object getEdgesKey() {
    return edgesKey;
  }
    
  public void setEdgesKey(Object edgesKey) {
    this.edgesKey = edgesKey;
  }
  
  public LayoutListener createRouter() {
    return new NonTreeEdgeRouter();
  }
  
  /**
   * Resets the layout of the edges in the assigned map only. It does nothing when no map has been
   * assigned.
   */
  class NonTreeEdgeRouter implements LayoutListener {
    DataMap2 nonTreeEdges ;
    public boolean canLayout(LayoutGraph graph) {
      return true;
    }
    
    public void doLayout(LayoutGraph graph) {
      if (nonTreeEdges!=null) {
        //reset the layout of all non-tree edges
        for (EdgeCursor c = graph.getEdgeCursor(); c.valid(); c.advance()) {
          if (nonTreeEdges.contains(c.currentNode())) {
            GraphLayoutUtils.resetEdgeLayout(graph, c.currentNode());
          }
        }      
      }
    }
    
  }
}
