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

  /**
   * Group G holds x and y (x->y inside), c and d lie outside: x->y, c->x, y->d, c->d. The group
   * is fixed (no provider: every group is fixed).
   */
  private Node[] grouped()
  {
    Node grp = node( 60, 60, 120 ), x = node( 20, 20, 20 ), y = node( 90, 70, 20 );
    Node c = node( 300, 60, 30 ), d = node( 60, 300, 30 );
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
      public Object get( Object o ) { return o == x || o == y ? grp : null; }
    } );
    g.createEdge( x, y ); g.createEdge( c, x ); g.createEdge( y, d ); g.createEdge( c, d );
    return new Node[] { grp, x, y, c, d };
  }

  /**
   * Every segment is horizontal or vertical and ends at its node's box, but on the edges at the
   * skipped nodes.
   */
  private void assertOrthogonalAndJoined( Node... skipped )
  {
    for( Edge e : g.getEdgeArray() )
    {
      if( java.util.Arrays.asList( skipped ).contains( e.getSource() ) || java.util.Arrays.asList( skipped ).contains( e.getTarget() ) ) continue;
      java.util.List<Point> p = new java.util.ArrayList<>();
      p.add( g.getSourcePointAbs( e ) );
      for( Object o : g.getBends( e ) ) p.add( (Point) o );
      p.add( g.getTargetPointAbs( e ) );
      for( int i = 1; i < p.size(); i++ )
      {
        assertTrue( p.get( i - 1 ).x == p.get( i ).x || p.get( i - 1 ).y == p.get( i ).y, e + " " + p );
      }
      assertTrue( inBox( e.getSource(), p.get( 0 ) ) && inBox( e.getTarget(), p.get( p.size() - 1 ) ), e + " " + p );
    }
  }

  private boolean inBox( Node n, Point p )
  {
    return p.x >= g.getX( n ) - 1e-6 && p.x <= g.getX( n ) + g.getWidth( n ) + 1e-6 && p.y >= g.getY( n ) - 1e-6 && p.y <= g.getY( n ) + g.getHeight( n ) + 1e-6;
  }

  private void assertApart( Node a, Node b )
  {
    assertTrue( g.getX( a ) + g.getWidth( a ) <= g.getX( b ) || g.getX( b ) + g.getWidth( b ) <= g.getX( a )
        || g.getY( a ) + g.getHeight( a ) <= g.getY( b ) || g.getY( b ) + g.getHeight( b ) <= g.getY( a ), a + " " + b );
  }

  @Test
  void aDisconnectedGraphIsLaidOut()
  {
    // a node joined to nothing: the default core handed the whole graph to the orthogonal stage,
    // which takes one connected graph
    Node[] n = grouped();
    Node w = node( 515, 515, 30 );
    FixedGroupLayoutStage stage = new FixedGroupLayoutStage();
    assertTrue( stage.canLayout( g ) );
    stage.doLayout( g );
    assertEquals( 4, g.edgeCount() );
    // the ports of the edges into the group are reset to the centres of their nodes
    assertOrthogonalAndJoined( n[1], n[2] );
    assertEquals( 70, g.getX( n[2] ) - g.getX( n[1] ), 1e-6 );
    assertEquals( 50, g.getY( n[2] ) - g.getY( n[1] ), 1e-6 );
    Node[] outer = { n[0], n[3], n[4], w };
    for( int i = 0; i < outer.length; i++ ) for( int j = i + 1; j < outer.length; j++ ) assertApart( outer[i], outer[j] );
  }

  @Test
  void aDrawingWithCrossingsIsLaidOut()
  {
    // y->e crosses c->d in the drawing (the graph is planar); the compact core kept the crossing
    Node[] n = grouped();
    Node e = node( 300, 300, 30 );
    g.createEdge( n[2], e );
    g.createEdge( n[3], e );
    new FixedGroupLayoutStage().doLayout( g );
    assertEquals( 6, g.edgeCount() );
    assertEquals( 6, g.nodeCount() );
    assertOrthogonalAndJoined( n[1], n[2] );
    assertEquals( 70, g.getX( n[2] ) - g.getX( n[1] ), 1e-6 );
    Node[] outer = { n[0], n[3], n[4], e };
    for( int i = 0; i < outer.length; i++ ) for( int j = i + 1; j < outer.length; j++ ) assertApart( outer[i], outer[j] );
  }

  /** grp is a group, fixed by default, whose one member is m. */
  private void fixedGroupOf( Node grp, Node m )
  {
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
      public Object get( Object o ) { return o == m ? grp : null; }
    } );
  }

  @Test
  void edgesParallelAtTheGroupEndInsideTheirMember()
  {
    // c->m four times, m (20x20) in the fixed group G: the edge distributor spread the edges 10
    // apart at G, and m kept those ports, 15 from its centre, outside its box
    Node grp = node( 60, 60, 120 ), m = node( 40, 40, 20 ), c = node( 300, 60, 30 );
    fixedGroupOf( grp, m );
    for( int i = 0; i < 4; i++ ) g.createEdge( c, m );
    new FixedGroupLayoutStage().doLayout( g );
    assertEquals( 4, g.edgeCount() );
    for( Edge e : g.getEdgeArray() )
    {
      assertSame( m, e.getTarget() );
      assertTrue( inBox( c, g.getSourcePointAbs( e ) ) && inBox( m, g.getTargetPointAbs( e ) ), e + " " + g.getTargetPoint( e ) );
    }
  }

  @Test
  void subgroupModeEdgesParallelAtTheGroupInsideTheOuterNode()
  {
    // c->m five times, m in the fixed group G: the edge distributor spread the edges 10 apart at c
    // (30x30) in the first run, and the router kept those ports, up to 20 from c's centre
    Node grp = node( 60, 60, 120 ), m = node( 40, 40, 20 ), c = node( 300, 60, 30 );
    fixedGroupOf( grp, m );
    for( int i = 0; i < 5; i++ ) g.createEdge( c, m );
    FixedGroupLayoutStage stage = new FixedGroupLayoutStage();
    stage.setMode( FixedGroupLayoutStage.MODE_SUBGROUP );
    stage.doLayout( g );
    assertOrthogonalAndJoined();
  }

  @Test
  void subgroupModeRoutesOnlyTheReconnectedEdges()
  {
    // the second run, meant for the reconnected edges, laid the fixed content out again
    Node[] n = grouped();
    FixedGroupLayoutStage stage = new FixedGroupLayoutStage();
    stage.setMode( FixedGroupLayoutStage.MODE_SUBGROUP );
    stage.doLayout( g );
    assertEquals( 70, g.getX( n[2] ) - g.getX( n[1] ), 1e-6 );
    assertEquals( 50, g.getY( n[2] ) - g.getY( n[1] ), 1e-6 );
    for( int i = 1; i < 3; i++ )
      assertTrue( g.getX( n[i] ) >= g.getX( n[0] ) && g.getX( n[i] ) + 20 <= g.getX( n[0] ) + g.getWidth( n[0] )
          && g.getY( n[i] ) >= g.getY( n[0] ) && g.getY( n[i] ) + 20 <= g.getY( n[0] ) + g.getHeight( n[0] ) );
    // the reconnected edge y->d is routed (the edges at x are left out: x->y keeps its drawing)
    assertOrthogonalAndJoined( n[1] );
    for( int i = 0; i < 5; i++ ) for( int j = Math.max( i + 1, 3 ); j < 5; j++ ) assertApart( n[i], n[j] );
  }

  @Test
  void aGroupThatIsNotFixedIsLaidOutAsAGroup()
  {
    // the default core hid G, laid out its members and the rest as one flat graph and sized G
    // around its members afterwards: G's box overlapped c and d
    Node[] n = grouped();
    g.addDataProvider( FixedGroupLayoutStage.FIXED_GROUP_NODES_KEY, new MapBase()
    {
      public boolean getBoolean( Object o ) { return false; }
    } );
    new FixedGroupLayoutStage().doLayout( g );
    assertEquals( 4, g.edgeCount() );
    for( int i = 1; i < 3; i++ )
      assertTrue( g.getX( n[i] ) >= g.getX( n[0] ) && g.getX( n[i] ) + 20 <= g.getX( n[0] ) + g.getWidth( n[0] )
          && g.getY( n[i] ) >= g.getY( n[0] ) && g.getY( n[i] ) + 20 <= g.getY( n[0] ) + g.getHeight( n[0] ) );
    assertApart( n[1], n[2] );
    for( int i = 0; i < 5; i++ ) for( int j = Math.max( i + 1, 3 ); j < 5; j++ ) assertApart( n[i], n[j] );
    assertOrthogonalAndJoined();
  }

}
