package app.labellayout;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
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
    Node last = null;
    for( int i = 0; i < 10; i++ )
    {
      Node n = g.createNode();
      g.setSize( n, 50, 30 );
      g.setLocation( n, 100 * i, 0 );
      if( last != null ) g.createEdge( last, n );
      last = n;
    }
    assertEquals( 950, g.getBoundingBox().width );

    OrthogonalRouter router = new OrthogonalRouter();
    router.setFixedWidth( true );
    router.setMaxWidth( 500 );
    router.doLayout( g );

    Rectangle box = g.getBoundingBox();
    assertTrue( box.width <= 500 + router.getSpacing(), "width " + box.width );
    TreeSet<Double> rows = new TreeSet<>();
    for( Segment nc = g.nodes(); nc.ok(); nc.next() ) rows.add( g.getY( nc.node() ) );
    assertTrue( rows.size() >= 2, "rows " + rows );
    for( EdgeCursor ec = g.edges(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      assertTrue( g.getNodeBox( e.getSource() ).containsPoint( g.getSourcePointAbs( e ) ), "source of " + e );
      assertTrue( g.getNodeBox( e.getTarget() ).containsPoint( g.getTargetPointAbs( e ) ), "target of " + e );
    }
  }
}
