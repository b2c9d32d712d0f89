package app.graph.grouping;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Node;
import app.labellayout.LabelList;
import geom.Point;
import org.junit.jupiter.api.Test;

class CircularLayouterTest
{
  @Test
  void twelveNodeCycleEndsOnARingWithoutOverlaps()
  {
    assertOnRing( 12, false, 0 );
    // compact: organic pre-layout, then the outer nodes taken onto a ring
    assertOnRing( 12, true, 0 );
  }

  @Test
  void compactRingWithAutomaticRadiusTakesEveryNodeOfALongCycle()
  {
    // the ring took only the nodes within one node size of the outermost: most stayed inside
    assertEquals( 30 * 60 / ( 2 * Math.PI ), assertOnRing( 30, true, 0 ), 1e-6 );
  }

  @Test
  void compactRingWithAutomaticRadiusKeepsATwentyCycleInCycleOrder()
  {
    // the pre-layout, started from one point, folded the cycle, so the ring order by angle crossed
    assertEquals( 20 * 60 / ( 2 * Math.PI ), assertOnRing( 20, true, 0 ), 1e-6 );
  }

  @Test
  void compactRingWithFixedRadiusTakesEveryNodeAtThatRadius()
  {
    // the node sizes were measured only for the automatic radius, so the ring took one node
    assertEquals( 200, assertOnRing( 6, true, 200 ), 1e-6 );
  }

  @Test
  void compactRingWithFixedRadiusKeepsATwentyEightCycleInCycleOrder()
  {
    // the refinement moved the ring nodes, which have weight 1: the engine held only mass 1
    assertEquals( 200, assertOnRing( 28, true, 200 ), 1e-6 );
  }

  @Test
  void nodeOrderJoinsTheLowestDegreeNeighbourOnlyToNeighboursNotAdjacentToIt()
  {
    // the order added 3->4 beside 4->3; the doubled neighbour was later joined to itself and its
    // self-loop made it its own neighbour (NullPointerException in LayerOrder.shiftBack)
    int[] edges = { 1, 5, 2, 7, 7, 0, 8, 3, 6, 4, 2, 8, 2, 5, 9, 1, 2, 4, 9, 2, 8, 4, 3, 1, 7, 5, 4, 1, 7, 1, 6, 2, 6, 9, 0, 8, 6,
        0, 9, 7, 8, 5, 9, 5, 3, 9, 0, 3 };
    LabelList g = new LabelList();
    Node[] nodes = new Node[10];
    for( int i = 0; i < nodes.length; i++ )
    {
      nodes[i] = g.createNode();
      g.setSize( nodes[i], 30, 30 );
    }
    for( int i = 0; i < edges.length; i += 2 )
    {
      g.createEdge( nodes[edges[i]], nodes[edges[i + 1]] );
    }
    new CircularLayouter().doLayout( g );

    assertEquals( 24, g.edgeCount() );
    for( int i = 0; i < nodes.length; i++ )
    {
      for( int j = 0; j < i; j++ )
      {
        assertFalse( geom.Rectangle2.intersects( g.getNodeBox( nodes[i] ), g.getNodeBox( nodes[j] ) ), i + " " + j );
      }
    }
  }

  @Test
  void selfLoopsStayOutOfTheNodeOrder()
  {
    // a square with a self-loop at each node: the node order took each node as its own neighbour
    // (NullPointerException in LayerOrder.shiftBack)
    LabelList g = new LabelList();
    Node[] nodes = new Node[4];
    for( int i = 0; i < nodes.length; i++ )
    {
      nodes[i] = g.createNode();
      g.setSize( nodes[i], 30, 30 );
      g.createEdge( nodes[i], nodes[i] );
    }
    for( int i = 0; i < nodes.length; i++ )
    {
      g.createEdge( nodes[i], nodes[( i + 1 ) % nodes.length] );
    }
    new CircularLayouter().doLayout( g );

    assertEquals( 8, g.edgeCount() );
    Point c = RadialLayouterTest.centroid( g, nodes );
    double r = c.distanceTo( g.getCenter( nodes[0] ) );
    for( int i = 0; i < nodes.length; i++ )
    {
      assertEquals( r, c.distanceTo( g.getCenter( nodes[i] ) ), 1e-6 );
      assertEquals( r * Math.sqrt( 2 ), g.getCenter( nodes[i] ).distanceTo( g.getCenter( nodes[( i + 1 ) % 4] ) ), 1e-6 );
    }
    assertTrue( r > 0 );
  }

  /**
   * Lays out an n-cycle, checks all nodes on one ring in cycle order without overlaps and returns
   * its radius.
   */
  static double assertOnRing( int n, boolean compact, double fixedRadius )
  {
    LabelList g = new LabelList();
    Node[] nodes = new Node[n];
    for( int i = 0; i < nodes.length; i++ )
    {
      nodes[i] = g.createNode();
      g.setSize( nodes[i], 30, 30 );
    }
    for( int i = 0; i < nodes.length; i++ )
    {
      g.createEdge( nodes[i], nodes[( i + 1 ) % nodes.length] );
    }
    CircularLayouter layouter = new CircularLayouter();
    layouter.setCompact( compact );
    if( fixedRadius > 0 )
    {
      layouter.setAutoRadius( false );
      layouter.setRadius( fixedRadius );
    }
    layouter.doLayout( g );

    Point c = RadialLayouterTest.centroid( g, nodes );
    double r = c.distanceTo( g.getCenter( nodes[0] ) );
    for( int i = 0; i < nodes.length; i++ )
    {
      assertEquals( r, c.distanceTo( g.getCenter( nodes[i] ) ), 1e-6 );
      // neighbours in the cycle are neighbours on the evenly spaced ring
      assertEquals( 2 * r * Math.sin( Math.PI / n ), g.getCenter( nodes[i] ).distanceTo( g.getCenter( nodes[( i + 1 ) % n] ) ), 1e-6 );
      for( int j = 0; j < i; j++ )
      {
        assertFalse( geom.Rectangle2.intersects( g.getNodeBox( nodes[i] ), g.getNodeBox( nodes[j] ) ), i + " " + j );
      }
    }
    return r;
  }
}
