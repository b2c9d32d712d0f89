/*
 * Checks OrthogonalRouter with a fixed maximum width. A chain wider than that width must come out
 * in several rows, no wider than the maximum plus the spacing. Every edge must still start and end
 * inside its nodes' boxes and run only in horizontal and vertical segments. A second test checks
 * that two nodes placed far apart do not overlap once wrapped.
 */
package app.labellayout;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.util.List;
import java.util.TreeSet;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import app.core.Segment;
import geom.Point;
import org.junit.jupiter.api.Test;

class OrthogonalRouterTest
{
  @Test
  void aWideChainIsWrappedIntoRowsOfAtMostTheMaximumWidth()
  {
    LabelList g = new LabelList();
    Node[] n = new Node[10];
    for( int i = 0; i < n.length; i++ )
    {
      n[i] = g.createNode();
      g.setSize( n[i], 50, 30 );
      // The corners lie at x 0, 100, …, 900 and each node is 50 wide, so the drawing spans 0 to
      // 950.
      g.setLocation( n[i], 100 * i, 0 );
      if( i > 0 ) g.createEdge( n[i - 1], n[i] );
    }
    // a second edge into the last node, both ports 10 above the centers: a horizontal line
    Edge top = g.createEdge( n[7], n[9] );
    g.setSourcePoint( top, new Point( 0, -10 ) );
    g.setTargetPoint( top, new Point( 10, -10 ) );
    // 950 is the last corner at 900 plus the node width of 50, well over the maximum width of 500
    // set below.
    assertEquals( 950, g.getBoundingBox().width );

    OrthogonalRouter router = new OrthogonalRouter();
    router.setFixedWidth( true );
    router.setMaxWidth( 500 );
    router.doLayout( g );

    Rectangle box = g.getBoundingBox();
    // The router's spacing is allowed as slack beyond the maximum width.
    assertTrue( box.width <= 500 + router.getSpacing(), "width " + box.width );
    TreeSet<Double> rows = new TreeSet<>();
    // Upper-left y values are collected in a TreeSet, so duplicates merge and its size counts the
    // distinct rows.
    for( Segment nc = g.nodes(); nc.ok(); nc.next() ) rows.add( g.getY( nc.node() ) );
    assertTrue( rows.size() >= 2, "rows " + rows );
    // every edge still joins its nodes in horizontal and vertical segments; in a row that is
    // turned round, the ports turn with their nodes
    for( EdgeCursor ec = g.edges(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      assertTrue( g.getNodeBox( e.getSource() ).containsPoint( g.getSourcePointAbs( e ) ), "source of " + e );
      assertTrue( g.getNodeBox( e.getTarget() ).containsPoint( g.getTargetPointAbs( e ) ), "target of " + e );
      // Each consecutive pair of path points must share x or y, which keeps every segment
      // axis-parallel.
      List<?> path = g.getPathPoints( e );
      for( int i = 1; i < path.size(); i++ )
      {
        Point p = (Point) path.get( i - 1 ), q = (Point) path.get( i );
        assertTrue( p.x == q.x || p.y == q.y, e + " " + path );
      }
    }
  }

  @Test
  void nodesWiderApartThanTheWidthAreWrappedWithoutOverlapping()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode();
    g.setSize( a, 40, 40 );
    g.setSize( b, 40, 40 );
    // With b's corner at x 200 and a maximum width of 100, the router has to wrap the pair.
    g.setLocation( b, 200, 0 );
    OrthogonalRouter router = new OrthogonalRouter();
    router.setFixedWidth( true );
    router.setMaxWidth( 100 );
    router.doLayout( g );
    // After wrapping, the two node boxes must not intersect.
    assertFalse( geom.Rectangle2.intersects( g.getNodeBox( a ), g.getNodeBox( b ) ), g.getNodeBox( a ) + " " + g.getNodeBox( b ) );
  }
}
