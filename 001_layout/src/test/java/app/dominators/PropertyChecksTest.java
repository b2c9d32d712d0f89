/*
 * Checks graph properties (bipartite, rooted forest), the discovery and finish hooks of a
 * depth-first search, and node sorting by key or by index. A small helper builds directed cycles,
 * and anonymous MapBase and DepthFirstSearch subclasses supply keys and record events.
 */
package app.dominators;

import static org.junit.jupiter.api.Assertions.*;

import app.core.DataMap2;
import app.core.Graph;
import app.core.Node;
import app.util.MapBase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class PropertyChecksTest
{
  /**
   * Builds v0 -> v1 -> ... -> v(n-1) -> v0; with n = 2 this gives two edges pointing opposite
   * ways.
   */
  private static Graph cycle( int n )
  {
    Graph g = new Graph();
    Node[] v = new Node[n];
    for( int i = 0; i < n; i++ ) v[i] = g.createNode();
    for( int i = 0; i < n; i++ ) g.createEdge( v[i], v[( i + 1 ) % n] );
    return g;
  }

  @Test
  void evenCycleIsBipartiteTriangleIsNot()
  {
    // A 4-cycle can alternate between two colours; a 3-cycle is odd and cannot.
    assertTrue( NetworkChecks.isBipartite( cycle( 4 ) ) );
    assertFalse( NetworkChecks.isBipartite( cycle( 3 ) ) );
  }

  @Test
  void aRootBesideACycleIsNoRootedForest()
  {
    // The added node is a root, but the two-cycle beside it has no root.
    Graph g = cycle( 2 );
    g.createNode();
    assertFalse( NetworkChecks.isRootedForest( g ) );
  }

  @Test
  void depthFirstSearchDiscoversAndFinishesEveryNodeOnce()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge( a, b );
    g.createEdge( c, b );
    List<String> events = new ArrayList<>();
    // Both preorder and postorder numbers start at 1. Here a is discovered first, then b, then c;
    // c finishes first, so the finish order is c, b, a.
    new DepthFirstSearch()
    {
      protected void onNodeDiscovered( Node n, int preorder )
      {
        events.add( "discover " + n.index() + " " + preorder );
      }

      protected void onNodeFinished( Node n, int preorder, int postorder )
      {
        events.add( "finish " + n.index() + " " + postorder );
      }
    }.search( g );
    // c is reached from b over its in-edge, since edges are followed both ways
    assertEquals( List.of( "discover 0 1", "discover 1 2", "discover 2 3", "finish 2 1", "finish 1 2", "finish 0 3" ),
      events );
  }

  @Test
  void nodesAreSortedByTheirKeys()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    int[] keys = { 3, 1, 2 };
    // Keys are looked up by node index, giving a = 3, b = 1 and c = 2, so sorting yields b, c, a.
    DataMap2 keyMap = new MapBase()
    {
      public int getInt( Object node )
      {
        return keys[( (Node) node ).index()];
      }
    };
    assertEquals( Arrays.asList( b, c, a ), Arrays.asList( NodeSorter.sortNodesByKey( g, keyMap ) ) );
  }

  @Test
  void nodesSortedByIndexKeepTheirIndexOrder()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge( a, b );
    g.createEdge( a, c );
    // a has degree 2, b and c degree 1, which must not move a behind them
    assertEquals( Arrays.asList( a, b, c ), Arrays.asList( NodeSorter.sortNodesByIndex( g ) ) );
  }
}
