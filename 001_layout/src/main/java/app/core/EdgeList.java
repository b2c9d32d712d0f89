package app.core;

import java.util.Collection;
import java.util.Iterator;

/**
 * A DoublyLinkedList of edges. Its cursors are live edge cursors over the cells. push and pop
 * both work at the front, so the list also serves as a stack.
 */
public class EdgeList extends DoublyLinkedList
{
  public EdgeList()
  {
  }

  /** A list holding the one edge. */
  public EdgeList( Edge edge )
  {
    addLast( edge );
  }

  public EdgeList( Edge[] edges )
  {
    super( edges );
  }

  public EdgeList( Collection edges )
  {
    super( edges );
  }

  /** A list of the edges of the cursor from its current position on; the cursor is walked to its end. */
  public EdgeList( EdgeCursor edges )
  {
    super( edges );
  }

  /** A list of the edges the iterator has left; the iterator is used up. */
  public EdgeList( Iterator edges )
  {
    super( edges );
  }

  /**
   * A list of the out-edges of the nodes of the cursor, from its current position on, node by
   * node. Over all nodes of a graph this is every edge of the graph once.
   */
  public EdgeList( Segment nodes )
  {
    for( ; nodes.ok(); nodes.next() )
    {
      for( Edge e = nodes.getHead().firstOutEdge(); e != null; e = e.getNextOut() )
      {
        addLast( e );
      }
    }
  }

  // ---- adding

  /** Appends the edge and returns its new cell. */
  public ListCell add( Edge edge )
  {
    return addLast( edge );
  }

  public ListCell addEdge( Edge edge ) { return add( edge ); }
  public ListCell appendEdge( Edge edge ) { return add( edge ); }
  public ListCell appendCell( Edge edge ) { return add( edge ); }
  public ListCell track( Edge edge ) { return add( edge ); }
  public ListCell addReversedEdge( Edge edge ) { return add( edge ); }

  public ListCell prepend( Edge edge ) { return addFirst( edge ); }

  /** Puts the edge at the front, the end pop takes from: push and pop make a stack. */
  public ListCell push( Edge edge ) { return addFirst( edge ); }

  public boolean addEdges( EdgeCursor edges ) { return addAll( edges ); }

  // ---- reading

  public Edge getFirst()
  {
    return (Edge) super.getFirst();
  }

  public Edge first() { return getFirst(); }
  public Edge firstEdge() { return getFirst(); }

  public Edge getLast()
  {
    return (Edge) super.getLast();
  }

  public Edge last() { return getLast(); }

  public Edge get( int index )
  {
    return (Edge) super.get( index );
  }

  public Edge elementAt( int index ) { return get( index ); }

  /** The edges in list order. */
  public Edge[] toEdgeArray()
  {
    Edge[] edges = new Edge[size()];
    int i = 0;
    for( ListCell cell = head; cell != null; cell = cell.next )
    {
      edges[i++] = (Edge) cell.value;
    }
    return edges;
  }

  // ---- removing

  /** Removes the first edge and returns it. */
  public Edge removeFirst()
  {
    return (Edge) super.removeFirst();
  }

  public Edge pop() { return removeFirst(); }
  public Edge popFirst() { return removeFirst(); }
  public Edge popEdge() { return removeFirst(); }
  public Edge removeFirstEdge() { return removeFirst(); }
  public Edge pollFirst() { return removeFirst(); }

  /** Removes the last edge and returns it. */
  public Edge removeLast()
  {
    return (Edge) super.removeLast();
  }

  public Edge popLast() { return removeLast(); }
  public Edge pollLast() { return removeLast(); }

  // ---- cursors

  /** A live edge cursor that starts at the first edge. */
  public EdgeCursor cursor()
  {
    return new EdgeCellCursor( this );
  }

  public EdgeCursor edges() { return cursor(); }
  public EdgeCursor edgeCursor() { return cursor(); }
  public EdgeCursor nodeCursor() { return cursor(); }
  public EdgeCursor getCursor() { return cursor(); }

  /** A live edge cursor over the cells of a list; the wrapping steps treat the list as a ring. */
  static class EdgeCellCursor extends CellCursor implements EdgeCursor
  {
    EdgeCellCursor( DoublyLinkedList list )
    {
      super( list );
    }

    public Edge asEdge()
    {
      return (Edge) value();
    }

    public void advanceWrap()
    {
      wrap( 1 );
    }

    public void retreatWrap()
    {
      wrap( -1 );
    }
  }
}
