package app.graph.chain;

import java.util.LinkedList;

import app.core.Edge;

/**
 * A connection of the embedder between two {@link OrderedElement}s. A tree or back connection
 * carries the graph edges it stands for; a {@link WeightedSegment} made by a path walk carries
 * none. The first element is the node that holds the connection, the second its other end.
 */
public class Connection {

  private OrderedElement from;

  private OrderedElement to;

  /**
   * The graph edges, or null for a connection that stands for no edge.
   */
  private LinkedList segments;

  /**
   * True once the connection is embedded (see {@link #attach}).
   */
  private boolean attached = false;

  /**
   * -1 once the segment this connection holds was flipped (see {@link #release}), else 1.
   */
  private int weight = 1;


  public Connection( OrderedElement left, OrderedElement right ){
    from = left;
    to = right;
  }

  Connection( OrderedElement left, OrderedElement right, Edge e ){
    this( left, right );
    segments = new LinkedList();
    segments.add( e );
    if ( right instanceof Segment )
      right.owner = this;
  }

  SequenceNode getFrom(){
    return from.getStart();
  }

  OrderedElement getTo(){
    return to;
  }

  /**
   * The end that is not the given one; a node stands for the segment of its own that took over
   * an end (see {@link #setSegment}), and a segment merged into its node (detached, or restored
   * with its chains taken by {@link SequenceNode#setSide}) gives that node. A walk
   * steps along this connection, so the end returned records it as the connection it arrived by.
   */
  OrderedElement getOther( OrderedElement e ){
    OrderedElement other;
    if ( e == from )
      other = to;
    else if ( e == to )
      other = from;
    else
      other = ( e.getStart() == from.getStart() ) ? to : from;
    if ( other instanceof Segment && ( other.isDetached() || other.getSideConnection( 0 ) == null ) )
      other = other.getStart();
    other.arrival = this;
    return other;
  }

  /**
   * Adds a parallel edge to this connection.
   */
  void setEdge( Edge e ){
    segments.add( e );
  }

  /**
   * The graph edges of this connection.
   */
  LinkedList getSegment(){
    return segments;
  }

  /**
   * The graph edges of this connection, null for a connection that stands for no edge.
   */
  LinkedList getSegments(){
    return segments;
  }

  /**
   * Takes over the edges of a merged connection.
   */
  void addSegment( LinkedList edges ){
    segments.addAll( edges );
  }

  /**
   * The segment the connection is embedded at takes over the end at the segment's node.
   */
  void setSegment( Segment root ){
    if ( from == root.getStart() )
      from = root;
    else if ( to == root.getStart() )
      to = root;
  }

  void attach(){
    attached = true;
  }

  /**
   * True if the connection is embedded.
   */
  boolean isLast(){
    return attached;
  }

  /**
   * Lets go of the segment this connection holds, which is merged flipped: the part below the
   * connection is turned round (see {@link #getWeight}).
   */
  void release(){
    weight = -weight;
  }

  /**
   * The orientation the connection passes on: 1 keeps it, -1 flips it.
   */
  int getWeight(){
    return weight;
  }
}
