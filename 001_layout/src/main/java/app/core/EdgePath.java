package app.core;

import java.util.Collection;

/**
 * A DoublyLinkedList of nodes (despite its name, it holds nodes, not edges). Its cursors are
 * live node cursors over the cells. push and pop both work at the front, so the list also
 * serves as a stack.
 */
public class EdgePath extends DoublyLinkedList
{
  public EdgePath()
  {
  }

  /** A list holding the one node. */
  public EdgePath( Node node )
  {
    addLast( node );
  }

  /** A list of the elements of the array. */
  public EdgePath( Object[] values )
  {
    super( values );
  }

  public EdgePath( Collection nodes )
  {
    super( nodes );
  }

  /** A list of the elements of the cursor from its current position on; the cursor is walked to its end. */
  public EdgePath( Cursor c )
  {
    super( c );
  }

  /**
   * A list of the nodes of the cursor, from its current position on, for which the filter's
   * getBool is true; the cursor is walked to its end.
   */
  public EdgePath( Segment nodes, DataMap2 filter )
  {
    for( ; nodes.ok(); nodes.next() )
    {
      Node n = nodes.getHead();
      if( filter.getBool( n ) )
      {
        addLast( n );
      }
    }
  }

  // ---- adding

  /** Appends the node and returns its new cell. */
  public ListCell add( Node node )
  {
    return addLast( node );
  }

  public ListCell append( Node node ) { return add( node ); }
  public ListCell addNode( Node node ) { return add( node ); }

  public ListCell prepend( Node node ) { return addFirst( node ); }

  /** Puts the node at the front, the end pop takes from: push and pop make a stack. */
  public ListCell push( Node node ) { return addFirst( node ); }

  public ListCell pushNode( Node node ) { return push( node ); }

  /** Inserts the node before the cell; a null cell appends it. */
  public ListCell insert( Node node, ListCell ref ) { return insertBefore( node, ref ); }

  public ListCell addAfter( Object value, ListCell ref ) { return insertAfter( value, ref ); }

  // ---- reading

  /** The first node; the list must not be empty. */
  public Node getFirst()
  {
    return (Node) super.getFirst();
  }

  public Node first() { return getFirst(); }
  public Node getNode() { return getFirst(); }
  public Node getStartNode() { return getFirst(); }
  public Node getFirstNode() { return getFirst(); }
  public Node peek() { return getFirst(); }

  /** The last node; the list must not be empty. */
  public Node getLast()
  {
    return (Node) super.getLast();
  }

  public Node last() { return getLast(); }
  public Node getLastNode() { return getLast(); }

  public ListCell getFirstCell() { return firstNode(); }
  public ListCell getLastCell() { return lastNode(); }
  public ListCell head() { return firstNode(); }
  public ListCell getCells() { return firstNode(); }

  /** The cell after the given one, the first after the last: the list read as a ring. */
  public ListCell nextCell( ListCell cell ) { return nextWrap( cell ); }

  public ListCell findNode( Node node ) { return findCell( node ); }

  /** The nodes in list order. */
  public Node[] toNodeArray()
  {
    Node[] nodes = new Node[size()];
    int i = 0;
    for( ListCell cell = head; cell != null; cell = cell.next )
    {
      nodes[i++] = (Node) cell.value;
    }
    return nodes;
  }

  public Node[] toNodes() { return toNodeArray(); }

  // ---- removing

  /** Removes the first node and returns it. */
  public Node removeFirst()
  {
    return (Node) super.removeFirst();
  }

  public Node pop() { return removeFirst(); }
  public Node popNode() { return removeFirst(); }
  public Node poll() { return removeFirst(); }
  public Node pollFirst() { return removeFirst(); }

  // ---- cursors

  /** A live node cursor that starts at the first node. */
  public Segment cursor()
  {
    return new NodeCellCursor( this );
  }

  public Segment nodes() { return cursor(); }
  public Segment segments() { return cursor(); }
  public Segment getSegments() { return cursor(); }
  public Segment segment() { return cursor(); }
  public Segment getSegment() { return cursor(); }
  public Segment getCursor() { return cursor(); }
  public Segment nodeCursor() { return cursor(); }
  public Segment nodeSegment() { return cursor(); }
  public Segment nodeIterator() { return cursor(); }
  public Segment toSegment() { return cursor(); }
  public Segment getIterator() { return cursor(); }

  /** A live node cursor over the cells of a list. */
  static class NodeCellCursor extends CellCursor implements Segment
  {
    NodeCellCursor( DoublyLinkedList list )
    {
      super( list );
    }

    public Node getHead()
    {
      return (Node) value();
    }

    public void reset()
    {
      toFirst();
    }

    /** Moves to the last node. */
    public void getTail()
    {
      toLast();
    }
  }
}
