package app.graph.chain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
   * getTargetIndex, once asked (the DFS is complete by then), -1 before.
   */
  private int target = -1;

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
    if ( target < 0 )
      target = computeTargetIndex();
    return target;
  }

  private int computeTargetIndex(){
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

  /**
   * Drops a back connection held by this node that a walk left out; it leaves the chains of its
   * other end as well, where the walk put it.
   */
  void removeConnection( Connection c ){
    connections.remove( c );
    c.getTo().getChains().remove( c );
  }

  /**
   * The back connections held by this node, in the order the walks must take them: the order in
   * which the outer face, walked down from each child segment of this node, meets their other ends.
   * A segment's face is walked both ways, first towards a node that needs this node and none
   * lower. At a node that needs this node the walk takes the node itself, then each child segment
   * that reaches no lower than this node, then one that does (that one only one way), and stops;
   * it stops as well at a node that reaches lower. A segment taken one way is taken the other way
   * when a walk meets it again. Connections the walks miss follow in the order they were added.
   */
  LinkedList getConnections(){
    FaceOrder walk = new FaceOrder( this );
    for ( Iterator it = getChildSegments().iterator(); it.hasNext(); ) {
      Segment s = (Segment) it.next();
      if ( walk.reach.contains( s.getEnd() ) )
        walk.visit( s, true );
    }
    LinkedList l = new LinkedList();
    for ( Iterator it = walk.order.iterator(); it.hasNext(); ) {
      Object end = it.next();
      for ( Iterator cit = connections.iterator(); cit.hasNext(); ) {
        Connection c = (Connection) cit.next();
        if ( c.getTo() == end && !l.contains( c ) )
          l.add( c );
      }
    }
    for ( Iterator it = connections.iterator(); it.hasNext(); ) {
      Object c = it.next();
      if ( !l.contains( c ) )
        l.add( c );
    }
    return l;
  }

  /**
   * The walks of {@link #getConnections} for one node.
   */
  private static class FaceOrder {

    private int v;

    /**
     * Nodes with a back connection of node v not embedded yet.
     */
    private HashSet ends = new HashSet();

    /**
     * Nodes with such a node among their DFS descendants or themselves.
     */
    private HashSet reach = new HashSet();

    /**
     * Segment to the side it was first walked from, for segments walked one way.
     */
    private HashMap taken = new HashMap();

    /**
     * Segments walked all the way and nodes already in order.
     */
    private HashSet done = new HashSet();

    private ArrayList order = new ArrayList();

    FaceOrder( SequenceNode node ){
      v = node.getIndex();
      for ( Iterator it = node.connections.iterator(); it.hasNext(); ) {
        Connection c = (Connection) it.next();
        if ( !c.isLast() )
          ends.add( c.getTo() );
      }
      for ( Iterator it = ends.iterator(); it.hasNext(); ) {
        SequenceNode x = (SequenceNode) it.next();
        while ( x != node && reach.add( x ) )
          x = x.getConnection().getTo().getStart();
      }
    }

    private boolean needs( SequenceNode w ){
      if ( ends.contains( w ) )
        return true;
      for ( Iterator it = w.getChildSegments().iterator(); it.hasNext(); )
        if ( reach.contains( ( (Segment) it.next() ).getEnd() ) )
          return true;
      return false;
    }

    private boolean reachesLower( SequenceNode w ){
      if ( w.least < v )
        return true;
      for ( Iterator it = w.getChildSegments().iterator(); it.hasNext(); )
        if ( ( (Segment) it.next() ).endsBefore( v ) )
          return true;
      return false;
    }

    /**
     * What the first node on the given side of the segment that needs v or reaches lower does: 2 if
     * it needs v and reaches no lower, 1 if it needs v and reaches lower, 0 if it only reaches
     * lower or there is none.
     */
    private int firstNeed( Segment root, int side ){
      Connection c = root.getSideConnection( side );
      OrderedElement x = ( c == null ) ? null : c.getOther( root );
      HashSet passed = new HashSet();
      while ( x instanceof SequenceNode && passed.add( x ) ) {
        SequenceNode w = (SequenceNode) x;
        boolean lower = reachesLower( w );
        if ( needs( w ) )
          return lower ? 1 : 2;
        if ( lower )
          return 0;
        c = w.getConnectionFor( c );
        x = c.getOther( w );
      }
      return 0;
    }

    void visit( Segment root, boolean both ){
      int need0 = firstNeed( root, 0 );
      int need1 = firstNeed( root, 1 );
      int first = ( need0 == 2 || need0 == 1 && need1 < 2 ) ? 0 : 1;
      if ( taken.containsKey( root ) )
        first = 1 - ( (Integer) taken.get( root ) ).intValue();
      else
        taken.put( root, Integer.valueOf( first ) );
      for ( int k = 0; k < ( both ? 2 : 1 ); k++ ) {
        Connection c = root.getSideConnection( first ^ k );
        OrderedElement x = ( c == null ) ? null : c.getOther( root );
        HashSet passed = new HashSet();
        while ( x instanceof SequenceNode && passed.add( x ) ) {
          SequenceNode w = (SequenceNode) x;
          boolean stop = reachesLower( w );
          if ( needs( w ) ) {
            if ( ends.contains( w ) && done.add( w ) )
              order.add( w );
            LinkedList children = w.getChildSegments();
            for ( Iterator it = children.iterator(); it.hasNext(); ) {
              Segment s = (Segment) it.next();
              if ( !s.endsBefore( v ) && reach.contains( s.getEnd() ) && done.add( s ) )
                visit( s, true );
            }
            Segment next = null;
            for ( int pass = 0; pass < 2 && next == null; pass++ ) {
              for ( Iterator it = children.iterator(); it.hasNext() && next == null; ) {
                Segment s = (Segment) it.next();
                if ( s.endsBefore( v ) && reach.contains( s.getEnd() ) && !done.contains( s )
                     && ( pass == 1 || !taken.containsKey( s ) ) )
                  next = s;
              }
            }
            if ( next != null ) {
              if ( taken.containsKey( next ) )
                done.add( next );
              visit( next, false );
              stop = true;
            }
          }
          if ( stop )
            break;
          c = w.getConnectionFor( c );
          x = c.getOther( w );
        }
      }
    }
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
   * Gives back an incoming back connection taken by {@link #newConnection} and put in the chains,
   * as the next one to take.
   */
  void returnConnection( Connection c ){
    getChains().remove( c );
    pendingBack.addFirst( c );
    incoming.add( c );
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

  /**
   * Adds a child segment; one that is a child already (cancelled by a walk that failed) is restored.
   */
  void addSegment( Segment s ){
    if ( segments.contains( s ) || deferred != null && deferred.contains( s ) )
      s.restore();
    else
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
   * True if a walk for the given index must not close this node in: a back connection of its own
   * reaches below the index, or a child segment not yet merged into it reaches the index or below
   * (its part must stay on the outer face until its own walks are done).
   */
  boolean isOnPath( int vIndex ){
    if ( least < vIndex )
      return true;
    for ( Iterator it = getChildSegments().iterator(); it.hasNext(); )
      if ( ( (Segment) it.next() ).endsBefore( vIndex + 1 ) )
        return true;
    return false;
  }

  /**
   * The child segments not merged into this node yet: neither detached nor restored with their
   * chains taken by {@link #setSide}.
   */
  private LinkedList getChildSegments(){
    LinkedList l = new LinkedList();
    for ( Iterator it = segments.iterator(); it.hasNext(); ) {
      Segment s = (Segment) it.next();
      if ( !s.isDetached() && s.getSideConnection( 0 ) != null )
        l.add( s );
    }
    if ( deferred != null ) {
      for ( Iterator it = deferred.iterator(); it.hasNext(); ) {
        Segment s = (Segment) it.next();
        if ( !s.isDetached() && s.getSideConnection( 0 ) != null )
          l.add( s );
      }
    }
    return l;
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
   * Merges a segment the walk left on side prevSign into side s of this node, as embedPath merges
   * it: turned round when both sides are the same, its chains put first (s 0) or last. The segment
   * keeps none, so reset does not take them a second time.
   */
  void setSide( Segment prev, int prevSign, int s ){
    if ( prevSign == s )
      prev.detach();
    if ( s == 0 )
      getChains().addAllFirst( prev.getChains() );
    else
      getChains().addAll( prev.getChains() );
    prev.getChains().clear();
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
