/*
 * Checks that LayerAssigner.computeOrder gives a cyclic node order in which the edges, drawn as
 * chords between ring positions, do not cross. The helper order walks the returned Segment and
 * asserts that no node repeats. crossings counts pairs of edges with four distinct ends whose ends
 * alternate around the ring. Both tests also assert that computing the order leaves the edge count
 * unchanged.
 */
package app.graph.grouping;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import org.junit.jupiter.api.Test;

class LayerAssignerTest
{
  @Test
  void scrambledCycleIsReadAlongTheCycleWithoutCrossings()
  {
    Graph g = new Graph();
    Node[] n = nodes( g, 6 );
    // The cycle visits the nodes out of creation order, so the creation order has crossings, as
    // asserted below, while the order along the cycle has none.
    int[] cycle = { 0, 3, 1, 4, 2, 5 };
    for( int i = 0; i < cycle.length; i++ )
    {
      g.createEdge( n[cycle[i]], n[cycle[( i + 1 ) % cycle.length]] );
    }
    List ring = order( g );
    assertTrue( crossings( g, creationOrder( g ) ) > 0 );
    assertEquals( 6, ring.size() );
    assertEquals( 0, crossings( g, ring ) );
    assertEquals( 6, g.edgeCount() );
  }

  @Test
  void nodesOffTheCycleGoNextToTheirPlacedNeighbours()
  {
    // hexagon with the chord 0-3, a leaf at 1 and a node 6 on both 4 and 5
    Graph g = new Graph();
    Node[] n = nodes( g, 8 );
    for( int i = 0; i < 6; i++ )
    {
      g.createEdge( n[i], n[( i + 1 ) % 6] );
    }
    g.createEdge( n[0], n[3] );
    g.createEdge( n[7], n[1] );
    g.createEdge( n[6], n[4] );
    g.createEdge( n[5], n[6] );
    List ring = order( g );
    assertEquals( 8, ring.size() );
    assertEquals( 0, crossings( g, ring ) );
    // On a ring of 8, index gaps of 1 or 7 both mean the leaf sits next to node 1, the second case
    // across the wrap.
    int gap = Math.abs( ring.indexOf( n[7] ) - ring.indexOf( n[1] ) );
    assertTrue( gap == 1 || gap == 7, ring.toString() );
    assertEquals( 10, g.edgeCount() );
  }

  static Node[] nodes( Graph g, int count )
  {
    Node[] n = new Node[count];
    for( int i = 0; i < count; i++ )
    {
      n[i] = g.createNode();
    }
    return n;
  }

  static List order( Graph g )
  {
    List ring = new ArrayList();
    for( Segment s = new LayerAssigner().computeOrder( g ); s.ok(); s.next() )
    {
      assertFalse( ring.contains( s.node() ) );
      ring.add( s.node() );
    }
    return ring;
  }

  static List creationOrder( Graph g )
  {
    List ring = new ArrayList();
    for( Segment s = g.nodes(); s.ok(); s.next() )
    {
      ring.add( s.node() );
    }
    return ring;
  }

  /** Pairs of edges without a common end whose ends alternate around the ring. */
  static int crossings( Graph g, List ring )
  {
    Edge[] edges = g.getEdgeArray();
    int count = 0;
    for( int i = 0; i < edges.length; i++ )
    {
      for( int j = 0; j < i; j++ )
      {
        int a = ring.indexOf( edges[i].source() );
        int b = ring.indexOf( edges[i].target() );
        int c = ring.indexOf( edges[j].source() );
        int d = ring.indexOf( edges[j].target() );
        // Edges sharing an end cannot cross as chords, so they are skipped.
        if( a == c || a == d || b == c || b == d )
        {
          continue;
        }
        int lo = Math.min( a, b );
        int hi = Math.max( a, b );
        // A crossing needs exactly one end of the second edge strictly between the first edge's
        // ends. For example, positions 0-2 against 1-3 count, while 0-3 against 1-2 do not.
        if( ( lo < c && c < hi ) != ( lo < d && d < hi ) )
        {
          count++;
        }
      }
    }
    return count;
  }
}
