package layout.hierarchic.sequencing;

import static org.junit.jupiter.api.Assertions.*;

import app.core.DataMap;
import app.core.Edge;
import app.core.Node;
import app.labellayout.EdgePath;
import app.labellayout.LayerPosition;
import app.labellayout.LabelList;
import geom.Point;
import org.junit.jupiter.api.Test;

class SelfloopLayouterTest
{
  @Test
  void selfLoopBendsLieOutsideTheNodeAndLoopsOnOneSideGetDistinctOffsets()
  {
    LabelList g = new LabelList();
    Node n = g.createNode();
    g.setSize( n, 30, 30 );
    g.setLocation( n, 100, 100 );
    Edge first = g.createEdge( n, n );
    Edge second = g.createEdge( n, n );
    DataMap sides = g.createEdgeMap();
    new SelfloopLayouter( 10, 10 ).collectSelfloops( g, n, sides, sides );

    double[] firstCorner = null;
    for( Edge e : new Edge[]{ first, second } )
    {
      EdgePath path = g.getEdgePath( e );
      assertTrue( path.getPointCount() >= 2 );
      for( int i = 0; i < path.getPointCount(); i++ )
      {
        Point p = path.getPoint( i );
        boolean inside = p.x > 100 && p.x < 130 && p.y > 100 && p.y < 130;
        assertFalse( inside, "bend " + p + " inside the node" );
      }
      // without port sides a loop leaves on the left and comes back on the top, both ports at the
      // node's center lines, with one corner bend
      assertEquals( 115, path.getPoint( 0 ).y, 1e-9 );
      assertEquals( 115, path.getPoint( path.getPointCount() - 1 ).x, 1e-9 );
      Point corner = path.getPoint( 1 );
      assertTrue( corner.x < 100 && corner.y < 100, "corner " + corner );
      if( firstCorner == null ) firstCorner = new double[]{ corner.x, corner.y };
      else assertNotEquals( firstCorner[0], corner.x );
    }

    // both ends constrained to the east side: the loop leaves and returns right of the node
    g = new LabelList();
    n = g.createNode();
    g.setSize( n, 30, 30 );
    g.setLocation( n, 100, 100 );
    Edge east = g.createEdge( n, n );
    sides = g.createEdgeMap();
    sides.set( east, LayerPosition.of( LayerPosition.EAST ) );
    new SelfloopLayouter( 10, 10 ).collectSelfloops( g, n, sides, sides );
    EdgePath path = g.getEdgePath( east );
    assertEquals( 2, path.getPointCount() );
    for( int i = 0; i < 2; i++ ) assertTrue( path.getPoint( i ).x > 130, "point " + path.getPoint( i ) );
  }
}
