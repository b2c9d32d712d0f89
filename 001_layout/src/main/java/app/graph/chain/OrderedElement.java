package app.graph.chain;

/**
 * An element of the embedder's chain structure: a {@link SequenceNode} (a node of the graph) or a
 * {@link Segment} (the copy of a DFS parent that roots the part below one tree connection). Each
 * element has two side connections, the first (side 0) and the last (side 1), along which a path
 * walk leaves it, and the chains: its connections in cyclic order.
 */
abstract class OrderedElement {

  /**
   * The connection that holds this element (see {@link Connection#release}).
   */
  Connection owner;

  /**
   * The connection by which a walk reached this element last.
   */
  Connection arrival;

  /**
   * The connections at this element in cyclic order; the first and the last are its side
   * connections.
   */
  private ConnectionList chains = new ConnectionList();

  abstract int getIndex();

  /**
   * The node this element belongs to: a node itself, the DFS parent for a segment.
   */
  abstract SequenceNode getStart();

  abstract boolean isDetached();

  /**
   * The first (0) or the last (1) connection of the chains, null without any.
   */
  Connection getSideConnection( int s ){
    return ( s == 0 ) ? chains.getFirst() : chains.getLast();
  }

  /**
   * Puts the connection first in the chains.
   */
  void setFirstConnection( Connection c ){
    chains.addFirst( c );
  }

  /**
   * Puts the connection last in the chains.
   */
  void setLastConnection( Connection c ){
    chains.addLast( c );
  }

  /**
   * The side on which the given connection leaves this element, or dflt where it leaves on both
   * sides or on none.
   */
  int getSide( Connection c, int dflt ){
    if ( getSideConnection( 0 ) == c && getSideConnection( 1 ) != c )
      return 0;
    if ( getSideConnection( 1 ) == c && getSideConnection( 0 ) != c )
      return 1;
    return dflt;
  }

  /**
   * The connection a walk arrived at this element by (see {@link Connection#getOther}).
   */
  Connection getActiveConnection(){
    return arrival;
  }

  ConnectionList getChains(){
    return chains;
  }
}
