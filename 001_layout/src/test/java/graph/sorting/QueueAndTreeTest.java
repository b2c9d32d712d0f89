/*
 * Checks several PriorityQueue types over one graph's nodes, and that they poll in key order after
 * inserts and key changes, then checks that AvlTree stays ordered and balanced through shuffled
 * inserts and removals. drain empties a queue and records the polled node indices.
 */
package graph.sorting;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Graph;
import app.core.Node;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;

class QueueAndTreeTest
{
  /** Keys 5, 3, 8, 1, 6 for nodes 0..4; node 2 is decreased to 0, so the order is 2, 3, 1, 0, 4. */
  private static final int[] KEYS = { 5, 3, 8, 1, 6 };
  /**
   * Traced: after the decrease the keys are n2=0, n3=1, n1=3, n0=5, n4=6.
   */
  private static final int[] ORDER = { 2, 3, 1, 0, 4 };

  private static List<Integer> drain( PriorityQueue q )
  {
    List<Integer> out = new ArrayList<>();
    while( !q.isEmpty() ) out.add( q.poll().index() );
    return out;
  }

  @Test
  void queuesPollInKeyOrderAfterKeyUpdates()
  {
    Graph g = new Graph();
    Node[] n = new Node[5];
    for( int i = 0; i < 5; i++ ) n[i] = g.createNode();
    List<Integer> expected = new ArrayList<>();
    for( int i : ORDER ) expected.add( i );

    PriorityQueue[] queues = { new IndexedIntQueue( g ), new BucketPriorityQueue( g, 10 ), new OrderedMap( g ), new LayerOrder( g ) };
    for( PriorityQueue q : queues )
    {
      for( int i = 0; i < 5; i++ ) q.insert( n[i], KEYS[i] );
      // Each queue gets the same five inserts and then one update that lowers n2 from 8 to 0.
      q.updateKey( n[2], 0 );
      assertTrue( q.contains( n[2] ) );
      assertEquals( expected, drain( q ), q.getClass().getSimpleName() );
      // A polled node must no longer count as contained.
      assertFalse( q.contains( n[2] ) );
    }

    // A raised key moves the node back: node 3 from 1 to 7 comes after nodes 1, 0 and 4.
    for( PriorityQueue q : new PriorityQueue[]{ new IndexedIntQueue( g ), new BucketPriorityQueue( g, 10 ), new OrderedMap( g ) } )
    {
      for( int i = 0; i < 5; i++ ) q.insert( n[i], KEYS[i] );
      q.updateKey( n[3], 7 );
      // Traced: the keys become n1=3, n0=5, n4=6, n3=7, n2=8, which gives 1, 0, 4, 3, 2.
      assertEquals( List.of( 1, 0, 4, 3, 2 ), drain( q ), q.getClass().getSimpleName() );
    }

    IndexedDoubleQueue d = new IndexedDoubleQueue( g );
    ComparatorNodeQueue c = new ComparatorNodeQueue( g, Comparator.naturalOrder() );
    for( int i = 0; i < 5; i++ )
    {
      // Adding 0.5 to every key keeps their order, and 0.25 lies below all of them, so the
      // expected order stays the same.
      d.insert( n[i], KEYS[i] + 0.5 );
      c.insert( n[i], Integer.valueOf( KEYS[i] ) );
    }
    d.decreaseKey( n[2], 0.25 );
    c.decreaseKey( n[2], Integer.valueOf( 0 ) );
    assertEquals( 0.25, d.minKey() );
    assertEquals( 0, c.peekValue() );
    List<Integer> fromD = new ArrayList<>(), fromC = new ArrayList<>();
    while( !d.isEmpty() ) fromD.add( d.poll().index() );
    while( !c.isEmpty() ) fromC.add( c.poll().index() );
    assertEquals( expected, fromD );
    assertEquals( expected, fromC );
  }

  @Test
  void avlTreeStaysBalancedAndOrdered()
  {
    AvlTree tree = new AvlTree( Comparator.naturalOrder() );
    List<Integer> values = new ArrayList<>();
    for( int i = 0; i < 300; i++ ) values.add( i );
    // The fixed seed makes the shuffle, and so the removals below, the same on every run.
    Collections.shuffle( values, new Random( 7 ) );
    for( Integer v : values )
    {
      tree.insert( v );
      tree.validate();
    }
    // Inserting 42 a second time leaves the size at 300, so a repeated value is not added again.
    tree.insert( 42 );
    assertEquals( 300, tree.size() );
    // Height of an AVL tree with 300 nodes is at most 1.44 log2(302), i.e. 11.
    assertTrue( tree.checkHeight( tree.getRoot() ) <= 11 );

    // Removes the values at the even positions of the shuffled list, 150 values spread at random
    // over 0..299.
    for( int i = 0; i < 300; i += 2 )
    {
      tree.remove( values.get( i ) );
      tree.validate();
    }
    assertEquals( 150, tree.size() );
    List<Object> left = new ArrayList<>( tree.toList() );
    List<Object> expected = new ArrayList<>();
    for( int i = 1; i < 300; i += 2 ) expected.add( values.get( i ) );
    // A null comparator sorts in natural order, matching the ascending order that toList is
    // expected to return.
    expected.sort( null );
    assertEquals( expected, left );
    assertEquals( expected.get( 0 ), tree.removeMin() );
    assertFalse( tree.contains( expected.get( 0 ) ) );
    tree.validate();
  }
}
