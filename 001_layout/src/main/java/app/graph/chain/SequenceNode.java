package app.graph.chain;

import java.util.Iterator;
import java.util.LinkedList;

import app.core.Edge;
import app.core.Node;

/**
 * The embedder's record of one graph node: its DFS index, its tree connection (to the segment of its
 * DFS parent), the back connections it holds, the segments of its DFS children and its loops.
 */
class SequenceNode extends OrderedElement {

  private Node node;

  /**
   * DFS index, -1 before the DFS reaches the node.
   */
  private int index;

  /**
   * Index of the ancestor of the last back connection, -1 without one.
   */
  private int low = -1;

  private int component;

  /**
   * The lowest index of an ancestor with a back connection to this node.
   */
  private int least = Integer.MAX_VALUE;

  /**
   * The connection to the segment of the DFS parent, null for a root.
   */
  private Connection connection;

  /**
   * Loops at this node, null without any.
   */
  private LinkedList edges;

  /**
   * Back connections held by this node (to its descendants).
   */
  private LinkedList connections = new LinkedList();

  /**
   * Back connections from ancestors to this node, not yet embedded.
   */
  private LinkedList incoming = new LinkedList();

  /**
   * The incoming connections in the order the walks take them: higher ancestor index first.
   */
  private LinkedList pendingBack = new LinkedList();

  /**
   * Segments of the DFS children.
   */
  private LinkedList segments = new LinkedList();

  /**
   * Segments put aside by replaceSegment and moveFace, null without any.
   */
  private LinkedList deferred;

  SequenceNode( Node node, int index, Connection connection ){
    this.node = node;
    this.index = index;
    this.connection = connection;
    this.component = index;
  }

  Node getNode(){
    return node;
  }

  int getIndex(){
    return index;
  }

  SequenceNode getStart(){
    return this;
  }

  /**
   * A node has no segment of its own to be attached to.
   */
  boolean isDetached(){
    return true;
  }

  /**
   * Sets the DFS index and the tree connection.
   */
  void setConnection( int index, Connection c ){
    this.index = index;
    this.component = index;
    connection = c;
  }

  Connection getConnection(){
    return connection;
  }

  int getLow(){
    return low;
  }

  void setLow( int low ){
    this.low = low;
  }

  int getComponent(){
    return component;
  }

  void setComponent( int component ){
    this.component = component;
  }

  /**
   * The lowest index reached from this node and its DFS descendants by back connections.
   */
  int getTargetIndex(){
    int min = Math.min( index, least );
    for ( Iterator it = segments.iterator(); it.hasNext(); )
      min = Math.min( min, ( (Segment) it.next() ).getEnd().getTargetIndex() );
    if ( deferred != null ) {
      for ( Iterator it = deferred.iterator(); it.hasNext(); )
        min = Math.min( min, ( (Segment) it.next() ).getEnd().getTargetIndex() );
    }
    return min;
  }

  /**
   * The segment of the tree connection.
   */
  Segment getSource(){
    return (Segment) connection.getTo();
  }

  void addEdge( Edge e ){
    if ( edges == null )
      edges = new LinkedList();
    edges.add( e );
  }

  LinkedList getEdges(){
    return edges;
  }

  void setEdges( LinkedList edges ){
    this.edges = edges;
  }

  /**
   * Adds a back connection held by this node; its other end hears of it as incoming.
   */
  void addConnection( Connection c ){
    connections.add( c );
    SequenceNode to = (SequenceNode) c.getTo();
    to.incoming.add( c );
    to.least = Math.min( to.least, index );
  }

  void removeConnection( Connection c ){
    connections.remove( c );
  }

  LinkedList getConnections(){
    return connections;
  }

  /**
   * The back connection added last, or null.
   */
  Connection getParentConnection(){
    return connections.isEmpty() ? null : (Connection) connections.getLast();
  }

  LinkedList getIncoming(){
    return incoming;
  }

  /**
   * Queues an incoming back connection for the walks, higher ancestor first.
   */
  void insertSegment( Connection c ){
    int i = 0;
    while ( i < pendingBack.size()
            && ( (Connection) pendingBack.get( i ) ).getFrom().getIndex() > c.getFrom().getIndex() )
      i++;
    pendingBack.add( i, c );
  }

  /**
   * Takes the next incoming back connection.
   */
  Connection newConnection(){
    if ( pendingBack.isEmpty() )
      return null;
    Connection c = (Connection) pendingBack.removeFirst();
    incoming.remove( c );
    return c;
  }

  void addSegment( Segment s ){
    segments.addLast( s );
  }

  LinkedList getSegments(){
    return segments;
  }

  LinkedList getDeferred(){
    return deferred;
  }

  /**
   * Puts a segment aside in a chain element of its own.
   */
  ChainNode replaceSegment( Segment s ){
    if ( deferred == null )
      deferred = new LinkedList();
    deferred.add( s );
    ChainNode c = new ChainNode( s, null, null );
    c.setBefore( c );
    c.setAfter( c );
    return c;
  }

  /**
   * True if the first child segment ends at the given index.
   */
  boolean hasFaceEdge( int vIndex ){
    return !segments.isEmpty() && ( (Segment) segments.getFirst() ).endsAt( vIndex );
  }

  /**
   * Puts a child segment taken off the segment list aside.
   */
  void moveFace( Object s, int from, int to ){
    if ( deferred == null )
      deferred = new LinkedList();
    if ( to == 0 )
      deferred.addFirst( s );
    else
      deferred.addLast( s );
  }

  /**
   * True if a back connection or a child segment reaches below the given index.
   */
  boolean isOnPath( int vIndex ){
    if ( least < vIndex )
      return true;
    for ( Iterator it = segments.iterator(); it.hasNext(); )
      if ( ( (Segment) it.next() ).endsBefore( vIndex ) )
        return true;
    if ( deferred != null ) {
      for ( Iterator it = deferred.iterator(); it.hasNext(); )
        if ( ( (Segment) it.next() ).endsBefore( vIndex ) )
          return true;
    }
    return false;
  }

  /**
   * True if a back connection from the given index waits here, or a child segment ends there.
   */
  boolean isVisited( int vIndex ){
    for ( Iterator it = pendingBack.iterator(); it.hasNext(); )
      if ( ( (Connection) it.next() ).getFrom().getIndex() == vIndex )
        return true;
    return hasFaceEdge( vIndex );
  }

  /**
   * The connection a walk that arrived by c leaves by.
   */
  Connection getConnectionFor( Connection c ){
    return ( c == getSideConnection( 0 ) ) ? getSideConnection( 1 ) : getSideConnection( 0 );
  }

  /**
   * Takes the given side connection of a merged segment as side s.
   */
  void setSide( Segment prev, int prevSign, int s ){
    if ( s == 0 )
      setFirstConnection( prev.getSideConnection( prevSign ) );
    else
      setLastConnection( prev.getSideConnection( prevSign ) );
  }

  /**
   * Once the paths are embedded, takes the chains of the segments that stayed apart into this
   * node's chains.
   */
  void reset(){
    for ( Iterator it = segments.iterator(); it.hasNext(); ) {
      Segment s = (Segment) it.next();
      if ( !s.isDetached() ) {
        getChains().addAll( s.getChains() );
        s.cancel();
      }
    }
    if ( deferred != null ) {
      for ( Iterator it = deferred.iterator(); it.hasNext(); ) {
        Segment s = (Segment) it.next();
        if ( !s.isDetached() ) {
          getChains().addAll( s.getChains() );
          s.cancel();
        }
      }
    }
  }
}
