package layout.organic;

import static org.junit.jupiter.api.Assertions.*;

import app.core.DataMap;
import app.core.Edge;
import app.core.Node;
import app.labellayout.LabelList;
import geom.Point;
import geom.Rectangle2;
import org.junit.jupiter.api.Test;

class OrganicLayouterTest
{
  @Test
  void startingFromTheCurrentPositionsANodeThatDoesNotMoveKeepsItsBox()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode();
    g.setSize( a, 40, 20 );
    g.setSize( b, 40, 20 );
    g.setLocation( a, 100, 100 );
    g.setLocation( b, 300, 100 );
    OrganicLayouter organic = new OrganicLayouter();
    organic.setDeterministic( true );
    organic.setInitMode( OrganicLayouter.INIT_ORIGINAL );
    // a threshold this large stops the simulation before its first step
    organic.setConvergenceThreshold( 1e9 );
    organic.doLayout( g );
    assertEquals( 100, g.getX( a ), 1e-9 );
    assertEquals( 100, g.getY( a ), 1e-9 );
    assertEquals( 300, g.getX( b ), 1e-9 );
  }

  private static double length( LabelList g, Edge e )
  {
    return Point.distance( g.getCenter( e.source() ), g.getCenter( e.target() ) );
  }

  @Test
  void aPathGetsEdgesNearTheIdealLengthAndALongerEdgeLengthStretchesItsEdge()
  {
    LabelList g = new LabelList();
    Node[] n = new Node[3];
    for( int i = 0; i < n.length; i++ )
    {
      n[i] = g.createNode();
      g.setSize( n[i], 30, 30 );
      g.setLocation( n[i], 10 * i, 5 * i );
    }
    Edge e0 = g.createEdge( n[0], n[1] ), e1 = g.createEdge( n[1], n[2] );
    OrganicLayouter organic = new OrganicLayouter();
    organic.setDeterministic( true );
    organic.doLayout( g );
    for( Edge e : new Edge[] { e0, e1 } )
    {
      // node sizes count by default: the ideal length is measured between the node radii of 15
      assertEquals( 80, length( g, e ) - 30, 24, "edge length" );
    }
    for( int i = 0; i < n.length; i++ )
    {
      for( int j = i + 1; j < n.length; j++ )
      {
        assertFalse( Rectangle2.intersects( g.getNodeBox( n[i] ), g.getNodeBox( n[j] ) ), i + " overlaps " + j );
      }
    }

    DataMap lengths = g.createEdgeMap();
    lengths.setDouble( e1, 200 );
    g.addDataProvider( OrganicLayouter.EDGE_LENGTH_KEY, lengths );
    organic.doLayout( g );
    assertTrue( length( g, e1 ) > 1.5 * length( g, e0 ), length( g, e1 ) + " vs " + length( g, e0 ) );
  }
}
