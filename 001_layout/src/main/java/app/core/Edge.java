/*
 * Directed edge between two nodes that carries previous and next links for an out-list and an
 * in-list. The owning graph fills in its endpoints and links, and refreshes every index on demand
 * when the graph's dirty flag is set; most getters also have short alias forms.
 */
package app.core;

public class Edge extends ListNode
{

  protected Edge( Graph graph, Node source, Edge inList, Node target, Edge outList, int index,
    int unused 
  )
  {
    // the graph initializes the new edge and links it into its edge lists
    graph.initEdge( this, source, inList, target, outList, index, unused );
  }

  public Edge create( Graph graph, Node source, Node target )
  {
    // Both list neighbours are passed as null and the index and last argument as 0, so placement
    // is left to the graph.
    Edge result = new Edge( graph, source, null, target, null, 0, 0 );
    return result;
  }

  public Graph getGraph()
  {
    return graph;
  }

  public int getIndex()
  {
    // indices are recomputed lazily by the graph
    if( graph.indicesDirty )
    {
      graph.updateIndices();
    }
    return index;
  }

  public int index() { return getIndex(); }

  public Node getSource()
  {
    return source;
  }

  public Node source() { return getSource(); }

  public Node getTarget()
  {
    return target;
  }

  public Node target() { return getTarget(); }

  public Node getOpposite( Node node )
  {
    // Any node other than the source yields the source, so a node not on this edge also returns
    // the source; for a loop both branches give the same node.
    return source == node ? target : source;
  }

  public Node opposite( Node node ) { return getOpposite( node ); }

  public boolean isLoop()
  {
    return target == source;
  }

  @Override
  public String toString()
  {
    return new StringBuffer().append( getSource() ).append( " -> " ).append( getTarget() )
      .toString();
  }

  protected void unlink()
  {
    // Only the four list links are cleared; source, target, graph and index keep their values.
    nextIn = null;
    prevIn = null;
    nextOut = null;
    prevOut = null;
  }

  public Edge getPrevOut()
  {
    return prevOut;
  }

  public Edge prevOutEdge() { return getPrevOut(); }

  public Edge getNextOut()
  {
    return nextOut;
  }

  public Edge nextOutEdge() { return getNextOut(); }
  public Edge getNextOutEdge() { return getNextOut(); }

  public Edge getPrevIn()
  {
    return prevIn;
  }

  public Edge prevInEdge() { return getPrevIn(); }

  public Edge getNextIn()
  {
    return nextIn;
  }

  public Edge nextInEdge() { return getNextIn(); }

  void init( Graph graph, Node source, Node target, int id )
  {
    // The id goes to the inherited list index, not to the index field that getIndex reads.
    setListIndex( id );
    this.graph = graph;
    this.source = source;
    this.target = target;
  }

  void setGraph( Graph graph )
  {
    this.graph = graph;
  }

  boolean isSource( Node node )
  {
    return source == node;
  }

  boolean isTarget( Node node )
  {
    return target == node;
  }

  Edge prevOut;

  Edge nextOut;

  Edge prevIn;

  Edge nextIn;

  Node source;

  Node target;

  int index;

  Graph graph;
}
