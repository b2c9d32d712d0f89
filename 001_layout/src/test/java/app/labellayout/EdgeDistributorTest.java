/*
 * Checks that EdgeDistributor gives its core layouter one edge for each group of parallel edges or
 * self-loops, then puts every edge back. The parallel edges end up as straight horizontal paths 10
 * apart, with the kept edge in the middle.
 */
package app.labellayout;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import app.core.Edge;
import app.core.Node;
import org.junit.jupiter.api.Test;

class EdgeDistributorTest
{
  @Test
  void threeParallelEdgesEndAsThreeDistinctPaths()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode();
    g.setSize( a, 30, 30 );
    g.setSize( b, 30, 30 );
    g.setCenter( a, 0, 0 );
    g.setCenter( b, 200, 0 );
    Edge[] edges = { g.createEdge( a, b ), g.createEdge( a, b ), g.createEdge( a, b ) };
    // A one-element array lets the anonymous listener write the count the core sees.
    final int[] seenEdges = new int[1];
    EdgeDistributor distributor = new EdgeDistributor( new LayoutListener()
    {
      public boolean canLayout( LayoutGraph graph ) { return true; }
      public void doLayout( LayoutGraph graph ) { seenEdges[0] = graph.edgeCount(); }
    } );
    distributor.doLayout( g );

    // the core sees one edge per node pair, and all three are back afterwards
    assertEquals( 1, seenEdges[0] );
    assertEquals( 3, g.edgeCount() );
    // straight paths 10 apart (the default spacing), the kept edge in the middle
    Set<Double> heights = new HashSet<>();
    for( Edge e : edges )
    {
      // Equal source and target y means each path is horizontal.
      assertEquals( g.getSourcePointAbs( e ).y, g.getTargetPointAbs( e ).y );
      heights.add( g.getSourcePointAbs( e ).y );
    }
    // Three distinct heights 10 apart around 0, and the edge kept for the core is the one at 0.
    assertEquals( Set.of( -10.0, 0.0, 10.0 ), heights );
    assertEquals( 0.0, g.getSourcePointAbs( edges[0] ).y );
  }

  @Test
  void twoSelfLoopsAreGroupedOnceAndBothComeBack()
  {
    LabelList g = new LabelList();
    Node a = g.createNode();
    g.setSize( a, 30, 30 );
    Edge first = g.createEdge( a, a ), second = g.createEdge( a, a );
    final int[] seenEdges = new int[1];
    new EdgeDistributor( new LayoutListener()
    {
      public boolean canLayout( LayoutGraph graph ) { return true; }
      public void doLayout( LayoutGraph graph ) { seenEdges[0] = graph.edgeCount(); }
    } ).doLayout( g );
    // Two self-loops at one node form one group, so the core sees a single edge.
    assertEquals( 1, seenEdges[0] );
    assertTrue( g.contains( first ) && g.contains( second ) );
    assertEquals( 2, g.edgeCount() );
  }
}
