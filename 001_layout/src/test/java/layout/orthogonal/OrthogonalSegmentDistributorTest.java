package layout.orthogonal;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Edge;
import app.core.Node;
import app.labellayout.LabelList;
import geom.Point;
import org.junit.jupiter.api.Test;

class OrthogonalSegmentDistributorTest
{
  @Test
  void overlappingVerticalSegmentsAreSpreadApart()
  {
    // two edges whose middle segments lie on the same vertical line x = 100
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    for( Node n : new Node[] { a, b, c, d } ) g.setSize( n, 20, 20 );
    g.setCenter( a, 0, 0 );
    g.setCenter( b, 200, 200 );
    g.setCenter( c, 0, 20 );
    g.setCenter( d, 200, 180 );
    Edge e1 = g.createEdge( a, b ), e2 = g.createEdge( c, d );
    g.getEdgeBends( e1 ).addPoint( 100, 0 );
    g.getEdgeBends( e1 ).addPoint( 100, 200 );
    g.getEdgeBends( e2 ).addPoint( 100, 20 );
    g.getEdgeBends( e2 ).addPoint( 100, 180 );

    new OrthogonalSegmentDistributor().doLayout( g );

    Point[] p1 = g.getBendPath( e1 ).toArray(), p2 = g.getBendPath( e2 ).toArray();
    // the middle segments stay vertical and end up one spacing (10) apart
    assertEquals( p1[1].x, p1[2].x );
    assertEquals( p2[1].x, p2[2].x );
    assertEquals( 10, Math.abs( p1[1].x - p2[1].x ), 1e-9 );
    // the ends of the paths do not move
    assertEquals( new Point( 0, 0 ), p1[0] );
    assertEquals( new Point( 200, 200 ), p1[3] );
    assertEquals( new Point( 0, 20 ), p2[0] );
    assertEquals( new Point( 200, 180 ), p2[3] );
  }
}
