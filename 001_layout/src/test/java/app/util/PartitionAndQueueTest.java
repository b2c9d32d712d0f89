/*
 * Covers two helpers. ComponentFilter hides from the graph every node whose value in a node map
 * differs from the selected id, along with the edges touching them, and end or release brings them
 * back. NodeQueue is a queue that starts with capacity 2 and has to grow.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.*;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class PartitionAndQueueTest
{
  @Test
  void componentFilterShowsOnePartitionAtATimeAndRestoresTheGraph()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    Edge ab = g.createEdge( a, b ), cd = g.createEdge( c, d ), bc = g.createEdge( b, c );
    AttributeAccessor ids = g.createNodeMap();
    ids.setInt( a, 0 );
    ids.setInt( b, 0 );
    ids.setInt( c, 1 );
    ids.setInt( d, 1 );

    // a and b are partition 0 and c and d are partition 1, so bc joins the two partitions and is
    // hidden whichever one is shown.
    ComponentFilter filter = new ComponentFilter( g, ids );
    filter.select( Integer.valueOf( 1 ) );
    assertEquals( Arrays.asList( c, d ), Arrays.asList( g.getNodeArray() ) );
    assertEquals( Arrays.asList( cd ), Arrays.asList( g.getEdgeArray() ) );
    // Selecting another partition shows it alone, without deselecting first.
    filter.select( Integer.valueOf( 0 ) );
    assertEquals( Arrays.asList( ab ), Arrays.asList( g.getEdgeArray() ) );
    // After the only shown partition is deselected, no node is left.
    filter.deselect( Integer.valueOf( 0 ) );
    assertEquals( 0, g.nodeCount() );
    // end restores all four nodes and all three edges, including bc.
    filter.end();
    assertEquals( 4, g.nodeCount() );
    assertTrue( g.contains( ab ) && g.contains( bc ) && g.contains( cd ) );

    // A null id selects the nodes without a value.
    AttributeAccessor parents = g.createNodeMap();
    // Only c gets a value, so select(null) shows a, b and d, and hides c.
    parents.set( c, a );
    filter = new ComponentFilter( g, parents );
    filter.select( null );
    assertEquals( 3, g.nodeCount() );
    assertFalse( g.contains( c ) );
    // After release, all three edges are back.
    filter.release();
    assertEquals( 3, g.edgeCount() );
  }

  @Test
  void nodeQueueIsFirstInFirstOutAcrossGrowthWithMarkers()
  {
    // "a" and the marker fill capacity 2; adding null, "b" and "c" forces growth, and null is
    // taken as an ordinary element.
    NodeQueue q = new NodeQueue( 2 );
    Object marker = new Object();
    q.offer( "a" );
    q.enqueue( marker );
    assertEquals( "a", q.dequeue() );
    q.push( null );
    q.append( "b" );
    q.enqueue( "c" );
    List<Object> out = new ArrayList<>();
    while( !q.isEmpty() ) out.add( q.poll() );
    // push, append, enqueue and offer all add at the tail here, so the order is the order of the
    // calls.
    assertEquals( Arrays.asList( marker, null, "b", "c" ), out );
    // pop on an empty queue throws instead of returning null.
    assertThrows( java.util.NoSuchElementException.class, q::pop );
  }
}
