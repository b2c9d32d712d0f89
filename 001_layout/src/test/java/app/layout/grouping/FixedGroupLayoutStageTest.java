package app.layout.grouping;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import app.core.Edge;
import app.core.Node;
import app.labellayout.LabelList;
import app.util.MapBase;
import geom.Point;
import org.junit.jupiter.api.Test;

class FixedGroupLayoutStageTest
{
  private final LabelList g = new LabelList();

  private Node node( double x, double y, double size )
  {
    Node n = g.createNode();
    g.setSize( n, size, size );
    g.setCenter( n, x, y );
    return n;
  }

  @Test
  void fixedGroupKeepsItsContentWhileTheRestIsLaidOutOrthogonally()
  {
    // group G holds a and b (fixed, no provider: every group is fixed); c, d, e lie outside; the
    // default core runs in compact mode, which keeps the embedding of the plane drawing it is given
    Node grp = node( 60, 60, 120 ), a = node( 20, 20, 20 ), b = node( 90, 70, 20 );
    Node c = node( 300, 60, 30 ), d = node( 60, 300, 30 ), e = node( 300, 300, 30 );
    Map<Object, Object> parent = new HashMap<>();
    parent.put( a, grp );
    parent.put( b, grp );
    g.addDataProvider( LayoutKeys.GROUP_KEY, new MapBase()
    {
      public boolean getBoolean( Object o ) { return o == grp; }
    } );
    g.addDataProvider( LayoutKeys.ID_KEY, new MapBase()
    {
      public Object get( Object o ) { return o; }
    } );
    g.addDataProvider( LayoutKeys.PARENT_KEY, new MapBase()
    {
      public Object get( Object o ) { return parent.get( o ); }
    } );
    Edge inside = g.createEdge( a, b );
    Edge entering = g.createEdge( c, a );
    g.createEdge( b, d );
    g.createEdge( e, b );
    g.createEdge( c, e );
    g.createEdge( d, e );
    double dx = g.getX( b ) - g.getX( a ), dy = g.getY( b ) - g.getY( a ), ax = g.getX( a ) - g.getX( grp ), ay = g.getY( a ) - g.getY( grp );
    Point[] before = { g.getCenter( c ), g.getCenter( d ), g.getCenter( e ) };

    new FixedGroupLayoutStage().doLayout( g );

    assertEquals( 6, g.nodeCount() );
    assertEquals( 6, g.edgeCount() );
    assertSame( a, inside.getSource() );
    assertSame( b, inside.getTarget() );
    // the edge laid out to the group gets its end back, its port reset to the node center
    assertSame( a, entering.getTarget() );
    assertEquals( Point.ORIGIN, g.getTargetPoint( entering ) );
    // the contents moved together: their relative position is kept
    assertEquals( dx, g.getX( b ) - g.getX( a ), 1e-6 );
    assertEquals( dy, g.getY( b ) - g.getY( a ), 1e-6 );
    // and follow the group node to its new place
    assertEquals( ax, g.getX( a ) - g.getX( grp ), 1e-6 );
    assertEquals( ay, g.getY( a ) - g.getY( grp ), 1e-6 );
    // the outer nodes were laid out
    assertFalse( before[0].equals( g.getCenter( c ) ) && before[1].equals( g.getCenter( d ) ) && before[2].equals( g.getCenter( e ) ) );
    // the edges between outer nodes run orthogonally
    for( Edge edge : g.getEdgeArray() )
    {
      if( parent.containsKey( edge.getSource() ) || parent.containsKey( edge.getTarget() ) ) continue;
      Point p = g.getCenter( edge.getSource() );
      for( Object o : g.getBends( edge ) )
      {
        Point q = (Point) o;
        assertTrue( p.x == q.x || p.y == q.y, "segment not orthogonal" );
        p = q;
      }
      Point q = g.getCenter( edge.getTarget() );
      assertTrue( p.x == q.x || p.y == q.y, "segment not orthogonal" );
    }
  }
}
