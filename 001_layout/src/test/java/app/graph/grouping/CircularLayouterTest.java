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
    assertOnRing( false );
    // compact: organic pre-layout, then the outer nodes taken onto a ring
    assertOnRing( true );
  }

  static void assertOnRing( boolean compact )
  {
    LabelList g = new LabelList();
    Node[] nodes = new Node[12];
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
    layouter.doLayout( g );

    Point c = RadialLayouterTest.centroid( g, nodes );
    double r = c.distanceTo( g.getCenter( nodes[0] ) );
    for( int i = 0; i < nodes.length; i++ )
    {
      assertEquals( r, c.distanceTo( g.getCenter( nodes[i] ) ), 1e-6 );
      for( int j = 0; j < i; j++ )
      {
        assertFalse( geom.Rectangle2.intersects( g.getNodeBox( nodes[i] ), g.getNodeBox( nodes[j] ) ), i + " " + j );
      }
    }
  }
}
