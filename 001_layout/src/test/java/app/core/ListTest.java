/*
 * Checks the linked-list types of the core package by building small lists and comparing them
 * element by element against List.of values. Each step works on the list the step before left
 * behind, so the expected contents carry over through the method. The last test builds EdgeList
 * and EdgePath views from a Graph's edge and node cursors.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class ListTest
{
  @Test
  void spliceSortAndUnlink()
  {
    DoublyLinkedList list = new DoublyLinkedList( new Object[] { 3, 1 } );
    DoublyLinkedList other = new DoublyLinkedList( new Object[] { 2, 5 } );
    // Splice moves the other list's cells onto the end of this one, so the other list is left
    // empty.
    list.splice( other );
    assertEquals( List.of( 3, 1, 2, 5 ), list );
    assertTrue( other.isEmpty() );

    // With a null comparator the integers come out in ascending order.
    list.sort( null );
    assertEquals( List.of( 1, 2, 3, 5 ), list );
    // After sorting, the second cell holds 2, and unlink hands back that value.
    ListCell two = list.firstNode().next();
    assertEquals( 2, list.unlink( two ) );
    assertEquals( List.of( 1, 3, 5 ), list );
    // Inserting before the last cell places 4 ahead of 5.
    list.insertBefore( 4, list.lastNode() );
    assertEquals( List.of( 1, 3, 4, 5 ), list );
    list.reverse();
    assertEquals( List.of( 5, 4, 3, 1 ), list );
    assertEquals( 5, list.removeFirst() );
    assertEquals( 1, list.removeLast() );
    assertEquals( 2, list.size() );
  }

  @Test
  void cyclicWalkAndCursorRemoval()
  {
    DoublyLinkedList list = new DoublyLinkedList( new Object[] { "a", "b", "c" } );
    ListCell last = list.lastNode();
    // The wrapping steps treat the list as a ring: after the last cell comes the first, and before
    // the first comes the last.
    assertSame( list.firstNode(), list.nextWrap( last ) );
    assertSame( last, list.prevWrap( list.firstNode() ) );

    Cursor c = list.cursor();
    // The cursor now stands on "b"; removing it moves the cursor on to "c".
    c.next();
    c.remove();
    assertEquals( "c", c.current() );
    assertEquals( List.of( "a", "c" ), list );
  }

  @Test
  void nodeAndEdgeListsHoldTheirElements()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode();
    Edge e = g.createEdge( a, b ), f = g.createEdge( b, a );
    // Edges are listed in creation order, so e comes first and f second.
    EdgeList edges = new EdgeList( g.edges() );
    assertSame( e, edges.first() );
    assertEquals( 2, edges.size() );
    EdgeCursor ec = edges.cursor();
    ec.next();
    assertSame( f, ec.edge() );

    EdgePath nodes = new EdgePath( g.nodes() );
    // After reversing, the node path starts at b, and pop removes it, leaving only a.
    nodes.reverse();
    Segment s = nodes.nodes();
    assertSame( b, s.node() );
    assertSame( b, nodes.pop() );
    assertArrayEquals( new Node[] { a }, nodes.toNodeArray() );
  }
}
