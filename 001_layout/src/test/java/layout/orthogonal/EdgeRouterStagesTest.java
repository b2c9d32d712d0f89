package layout.orthogonal;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import app.core.DataMap;
import app.core.Edge;
import app.core.Node;
import app.labellayout.LabelList;
import app.labellayout.LayoutListener;
import app.layout.grouping.LayoutKeys;
import app.util.MapBase;
import geom.Point;
import org.junit.jupiter.api.Test;

class EdgeRouterStagesTest
{
  private static Node node( LabelList g, double cx, double cy, double w, double h )
  {
    Node n = g.createNode();
    g.setSize( n, w, h );
    g.setCenter( n, cx, cy );
    return n;
  }

  /** The path runs from the source centre to the target centre in axis-parallel segments and enters none of the given nodes. */
  private static void assertRouted( LabelList g, Edge e, Node... avoided )
  {
    assertRouted( g, e, g.getCenter( e.getTarget() ), avoided );
  }

  /** As above, but the path ends at the given point. */
  private static void assertRouted( LabelList g, Edge e, Point end, Node... avoided )
  {
    Point[] p = g.getBendPath( e ).toArray();
    String path = g.getPathPoints( e ).toString();
    assertEquals( g.getCenter( e.getSource() ), p[0], path );
    assertEquals( end, p[p.length - 1], path );
    for( int i = 0; i + 1 < p.length; i++ )
    {
      assertTrue( p[i].x == p[i + 1].x || p[i].y == p[i + 1].y, path );
      for( Node n : avoided )
      {
        Rectangle2D box = new Rectangle2D.Double( g.getX( n ), g.getY( n ), g.getWidth( n ), g.getHeight( n ) );
        assertFalse( box.intersectsLine( p[i].x, p[i].y, p[i + 1].x, p[i + 1].y ), path );
      }
    }
  }

  /** The x of the vertical segment of the path that crosses the line y. */
  private static double xAcross( LabelList g, Edge e, double y )
  {
    Point[] p = g.getBendPath( e ).toArray();
    for( int i = 0; i + 1 < p.length; i++ )
    {
      if( p[i].x == p[i + 1].x && Math.min( p[i].y, p[i + 1].y ) < y && Math.max( p[i].y, p[i + 1].y ) > y ) return p[i].x;
    }
    return Double.NaN;
  }

  @Test
  void channelRouterSpreadsSegmentsSharingAGapAndRejectsZeroSizeNodes()
  {
    // a above b and c above d; a wall at y 90..110 leaves one gap, x 60..100, that both routes run down
    LabelList g = new LabelList();
    Node a = node( g, 0, 0, 20, 20 ), b = node( g, 0, 200, 20, 20 ), c = node( g, 40, 0, 20, 20 ), d = node( g, 40, 200, 20, 20 );
    Node left = node( g, -70, 100, 260, 20 ), right = node( g, 250, 100, 300, 20 );
    Edge e1 = g.createEdge( a, b ), e2 = g.createEdge( c, d );

    new ChannelEdgeRouterStage().doLayout( g );

    assertRouted( g, e1, left, right, c, d );
    assertRouted( g, e2, left, right, a, b );
    double x1 = xAcross( g, e1, 100 ), x2 = xAcross( g, e2, 100 );
    assertTrue( x1 > 60 && x1 < 100 && x2 > 60 && x2 < 100, x1 + " " + x2 );
    assertEquals( 10, Math.abs( x1 - x2 ), 1e-9 );

    g.setSize( a, 0, 20 );
    assertFalse( new ChannelEdgeRouterStage().canLayout( g ) );
    assertThrows( IllegalArgumentException.class, () -> new ChannelEdgeRouterStage().doLayout( g ) );
  }

  @Test
  void channelRouterPutsEdgesAlongOneRowOnTracksOfTheirOwn()
  {
    // a row a, b, c, d: a->c, b->d and a->d all pass below b and c along one line
    LabelList g = new LabelList();
    Node a = node( g, 0, 0, 30, 30 ), b = node( g, 100, 0, 30, 30 ), c = node( g, 200, 0, 30, 30 ), d = node( g, 300, 0, 30, 30 );
    Edge[] edges = { g.createEdge( a, c ), g.createEdge( b, d ), g.createEdge( a, d ) };

    new ChannelEdgeRouterStage().doLayout( g );

    for( int i = 0; i < edges.length; i++ )
    {
      Point[] p = g.getBendPath( edges[i] ).toArray();
      // the ports may have moved along their nodes' sides, so each path is checked to start and end on its nodes
      assertTrue( Math.abs( p[0].x - g.getCenter( edges[i].getSource() ).x ) <= 15 && p[0].y == 0, g.getPathPoints( edges[i] ).toString() );
      assertTrue( Math.abs( p[p.length - 1].x - g.getCenter( edges[i].getTarget() ).x ) <= 15 && p[p.length - 1].y == 0, g.getPathPoints( edges[i] ).toString() );
      for( int k = 0; k + 1 < p.length; k++ ) assertTrue( p[k].x == p[k + 1].x || p[k].y == p[k + 1].y, g.getPathPoints( edges[i] ).toString() );
      for( int j = 0; j < i; j++ )
      {
        Point[] q = g.getBendPath( edges[j] ).toArray();
        for( int k = 0; k + 1 < p.length; k++ )
        {
          for( int l = 0; l + 1 < q.length; l++ )
          {
            boolean horizontal = p[k].y == p[k + 1].y && q[l].y == q[l + 1].y && p[k].y == q[l].y;
            boolean vertical = p[k].x == p[k + 1].x && q[l].x == q[l + 1].x && p[k].x == q[l].x;
            double[] s = horizontal ? new double[] { p[k].x, p[k + 1].x, q[l].x, q[l + 1].x } : new double[] { p[k].y, p[k + 1].y, q[l].y, q[l + 1].y };
            boolean overlap = Math.min( Math.max( s[0], s[1] ), Math.max( s[2], s[3] ) ) > Math.max( Math.min( s[0], s[1] ), Math.min( s[2], s[3] ) );
            assertFalse( ( horizontal || vertical ) && overlap, g.getPathPoints( edges[i] ) + " " + g.getPathPoints( edges[j] ) );
          }
        }
      }
    }
  }

  @Test
  void channelRouterKeepsTracksOfSegmentsWithoutCommonRoomOffTheNodes()
  {
    // 0->3 and 0->6 pass below m, 1->4 above it, 5->6 beside it joins them: their tracks were
    // spread over one band through m
    LabelList g = new LabelList();
    double[][] at = { { 15, 315 }, { 315, 315 }, { 115, 315 }, { 215, 115 }, { 15, 115 }, { 215, 315 }, { 115, 115 } };
    Node[] n = new Node[at.length];
    for( int i = 0; i < n.length; i++ ) n[i] = node( g, at[i][0], at[i][1], 30, 30 );
    Node m = node( g, 15, 215, 30, 30 );
    Edge[] edges = { g.createEdge( n[0], n[3] ), g.createEdge( n[5], n[6] ), g.createEdge( n[1], n[4] ), g.createEdge( n[0], n[6] ) };
    new ChannelEdgeRouterStage().doLayout( g );
    for( Edge e : edges )
    {
      Point[] p = g.getBendPath( e ).toArray();
      for( int i = 0; i + 1 < p.length; i++ )
        assertFalse( new Rectangle2D.Double( g.getX( m ), g.getY( m ), 30, 30 ).intersectsLine( p[i].x, p[i].y, p[i + 1].x, p[i + 1].y ), g.getPathPoints( e ).toString() );
    }
  }

  @Test
  void channelRouterSpreadsSegmentsThroughAnEndNodeAndInANarrowRoom()
  {
    // 3->4 and 4->3 run along one line inside 3's box: 3 was taken as a node between the lines
    LabelList g = new LabelList();
    Node[] n = { node( g, 280, 270, 30, 30 ), node( g, 180, 370, 30, 30 ), node( g, 380, 350, 30, 30 ), node( g, 280, 390, 30, 30 ), node( g, 100, 60, 30, 30 ) };
    g.createEdge( n[1], n[2] );
    Edge[] edges = { g.createEdge( n[3], n[4] ), g.createEdge( n[4], n[3] ) };
    new ChannelEdgeRouterStage().doLayout( g );
    assertInnerSegmentsApart( g, edges );

    // two parallel edges 2->1 pass between 0 and 2, 20 apart: the gaps to the nodes left the two
    // tracks no room, so both took one line
    LabelList h = new LabelList();
    n = new Node[] { node( h, 0, 250, 30, 30 ), node( h, 350, 250, 30, 30 ), node( h, 0, 300, 30, 30 ), node( h, 200, 50, 30, 30 ), node( h, 300, 300, 30, 30 ) };
    edges = new Edge[] { h.createEdge( n[2], n[1] ), h.createEdge( n[2], n[1] ) };
    new ChannelEdgeRouterStage().doLayout( h );
    assertInnerSegmentsApart( h, edges );
  }

  /** No two horizontal segments between bends of the edges share a stretch of one line. */
  private static void assertInnerSegmentsApart( LabelList g, Edge[] edges )
  {
    Point[] p = g.getBendPath( edges[0] ).toArray(), q = g.getBendPath( edges[1] ).toArray();
    String paths = g.getPathPoints( edges[0] ) + " " + g.getPathPoints( edges[1] );
    assertTrue( p.length > 3 && q.length > 3, paths );
    for( int k = 1; k + 2 < p.length; k++ )
    {
      for( int l = 1; l + 2 < q.length; l++ )
      {
        boolean sameLine = p[k].y == p[k + 1].y && q[l].y == q[l + 1].y && p[k].y == q[l].y;
        double from = Math.max( Math.min( p[k].x, p[k + 1].x ), Math.min( q[l].x, q[l + 1].x ) );
        assertFalse( sameLine && Math.min( Math.max( p[k].x, p[k + 1].x ), Math.max( q[l].x, q[l + 1].x ) ) > from, paths );
      }
    }
  }

  @Test
  void routerInModeFourRoutesTheEdgesAtMarkedNodesAndPutsTheSelectionBack()
  {
    LabelList g = new LabelList();
    Node a = node( g, 0, 0, 20, 20 ), o = node( g, 100, 0, 40, 40 ), b = node( g, 200, 0, 20, 20 ), c = node( g, 0, 200, 20, 20 );
    Edge ab = g.createEdge( a, b ), cb = g.createEdge( c, b );
    g.getEdgeBends( cb ).addPoint( 0, 300 );
    String unmarked = g.getPathPoints( cb ).toString();
    g.addDataProvider( LayoutListener.SELECTED_NODES, new MapBase()
    {
      public boolean getBoolean( Object n ) { return n == a; }
    } );
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setMode( (byte) 4 );

    router.doLayout( g );

    assertRouted( g, ab, o );
    assertEquals( unmarked, g.getPathPoints( cb ).toString() );
    assertEquals( 4, router.getMode() );
    assertNull( g.getDataProvider( LayoutListener.SELECTED_EDGES ) );
  }

  @Test
  void obstacleRouterRoutesTheMarkedEdgeInAFramedRegionAndRestoresTheRest()
  {
    LabelList g = new LabelList();
    Node a = node( g, 0, 0, 20, 20 ), o = node( g, 100, 0, 40, 40 ), b = node( g, 200, 0, 20, 20 );
    Node f1 = node( g, 1000, 1000, 20, 20 ), f2 = node( g, 1000, 1200, 20, 20 );
    Edge ab = g.createEdge( a, b ), far = g.createEdge( f1, f2 );
    g.getEdgeBends( far ).addPoint( 900, 1000 );
    g.getEdgeBends( far ).addPoint( 900, 1200 );
    String farPath = g.getPathPoints( far ).toString();
    DataMap marked = g.createEdgeMap();
    marked.set( ab, true );
    g.addDataProvider( LayoutListener.SELECTED_EDGES, marked );
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setSphereOfAction( (byte) 2 );
    ObstacleRouter stage = new ObstacleRouter( router );
    // reduce the graph even though it is small
    stage.setThreshold( 0 );

    stage.doLayout( g );

    assertRouted( g, ab, o );
    assertEquals( farPath, g.getPathPoints( far ).toString() );
    assertEquals( 5, g.nodeCount() );
    assertEquals( 2, g.edgeCount() );
    assertEquals( new Point( 1000, 1200 ), g.getCenter( f2 ) );
  }

  @Test
  void tiledRouterRoutesEveryEdgeAroundTheNodesAndRestoresTheGraph()
  {
    LabelList g = new LabelList();
    Node a = node( g, 0, 0, 20, 20 ), o = node( g, 100, 0, 40, 40 ), b = node( g, 200, 0, 20, 20 );
    Node f1 = node( g, 0, 300, 20, 20 ), f2 = node( g, 200, 300, 20, 20 );
    Edge ab = g.createEdge( a, b ), f1f2 = g.createEdge( f1, f2 ), af2 = g.createEdge( a, f2 );
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    TiledLongEdgeRouter stage = new TiledLongEdgeRouter( router );
    // tile even this small graph (5 nodes + 3 edges)
    stage.setThreshold( 8 );

    stage.doLayout( g );

    assertRouted( g, ab, o, f1, f2 );
    assertRouted( g, f1f2, a, o, b );
    assertRouted( g, af2, o, b, f1 );
    assertEquals( 5, g.nodeCount() );
    assertEquals( 3, g.edgeCount() );
    assertEquals( new Point( 100, 0 ), g.getCenter( o ) );
    assertEquals( 0, router.getMode() );
    assertNull( g.getDataProvider( LayoutListener.SELECTED_EDGES ) );
  }

  @Test
  void tiledRouterRoutesK22WhoseNodesAllEndEdgesBetweenTiles()
  {
    // a, b left and c, d right: each column is a tile and every node ends an edge to the other,
    // so the tiling has no tile
    LabelList g = new LabelList();
    Node a = node( g, 0, 0, 20, 20 ), b = node( g, 0, 100, 20, 20 ), c = node( g, 200, 0, 20, 20 ), d = node( g, 200, 100, 20, 20 );
    Edge ac = g.createEdge( a, c ), ad = g.createEdge( a, d ), bc = g.createEdge( b, c ), bd = g.createEdge( b, d );
    TiledLongEdgeRouter stage = new TiledLongEdgeRouter( new OrthogonalEdgeRouter() );
    stage.setThreshold( 8 );

    stage.doLayout( g );

    assertRouted( g, ac, b, d );
    assertRouted( g, ad, b, c );
    assertRouted( g, bc, a, d );
    assertRouted( g, bd, a, c );
    assertEquals( 4, g.nodeCount() );
    assertEquals( 4, g.edgeCount() );
  }

  @Test
  void groupStageRoutesEdgesAtGroupsAndReconnectsThemToTheirEnds()
  {
    // group grp (200 x 200 around (300, 0)) holds n1 and n3; n2 lies outside, o between n2 and the
    // group; n4 right below the group centre gets a straight edge without bends
    LabelList g = new LabelList();
    Node grp = node( g, 300, 0, 200, 200 ), n1 = node( g, 260, -40, 20, 20 ), n3 = node( g, 340, 60, 20, 20 );
    Node n2 = node( g, 0, 0, 20, 20 ), o = node( g, 100, 0, 40, 40 ), n4 = node( g, 300, 300, 20, 20 );
    Edge toChild = g.createEdge( n2, n1 ), toGroup = g.createEdge( n2, grp ), fromChild = g.createEdge( n3, n2 );
    Edge straight = g.createEdge( n4, grp );
    Map<Object, Object> parent = new HashMap<>();
    parent.put( n1, grp );
    parent.put( n3, grp );
    g.addDataProvider( LayoutKeys.GROUP_KEY, new MapBase()
    {
      public boolean getBoolean( Object n ) { return n == grp; }
    } );
    g.addDataProvider( LayoutKeys.PARENT_KEY, new MapBase()
    {
      public Object get( Object n ) { return parent.get( n ); }
    } );

    new GroupNodeRouterStage( new OrthogonalEdgeRouter() ).doLayout( g );

    assertRouted( g, toChild, o, n3 );
    // the edges at the group end on its border (left x 200, bottom y 100), not at its centre
    assertRouted( g, toGroup, new Point( 200, 30 ), o );
    assertRouted( g, fromChild, o, n1 );
    assertRouted( g, straight, new Point( 300, 100 ) );
    assertSame( grp, toGroup.getTarget() );
    assertSame( n2, toGroup.getSource() );
    assertEquals( 6, g.nodeCount() );
    assertEquals( 4, g.edgeCount() );
    assertEquals( new Point( 300, 0 ), g.getCenter( grp ) );
    assertNull( g.getDataProvider( LayoutListener.SELECTED_EDGES ) );
  }

  @Test
  void edgesPassingAGroupGoAroundItsBorder()
  {
    // x left of group G, y above it: the path ran through G over its left and top border, which the
    // border node's loop draws slanted from its centre; crossings were counted on axis-parallel
    // segments only, and under the channel stage the router also rerouted the loop itself
    for( int channel = 0; channel < 2; channel++ )
    {
      LabelList g = new LabelList();
      Node grp = node( g, 300, 0, 160, 120 ), member = node( g, 340, 30, 20, 20 );
      Node x = node( g, 100, 0, 30, 30 ), y = node( g, 300, -200, 30, 30 );
      Edge e = g.createEdge( x, y );
      g.addDataProvider( LayoutKeys.GROUP_KEY, new MapBase()
      {
        public boolean getBoolean( Object n ) { return n == grp; }
      } );
      g.addDataProvider( LayoutKeys.PARENT_KEY, new MapBase()
      {
        public Object get( Object n ) { return n == member ? grp : null; }
      } );

      ( channel == 1 ? new ChannelEdgeRouterStage() : new GroupNodeRouterStage( new OrthogonalEdgeRouter() ) ).doLayout( g );

      assertRouted( g, e, grp );
    }
  }

  @Test
  void groupStageCanLayoutAGraphItsRouterCanLayout()
  {
    LabelList g = new LabelList();
    g.createEdge( node( g, 0, 0, 20, 20 ), node( g, 100, 0, 20, 20 ) );
    assertTrue( new GroupNodeRouterStage( new OrthogonalEdgeRouter() ).canLayout( g ) );
  }

  @Test
  void wrappersNeedTheRouterInTheirChainAndModeTwoNeedsASelection()
  {
    LabelList g = new LabelList();
    Node a = node( g, 0, 0, 20, 20 ), b = node( g, 100, 0, 20, 20 );
    g.createEdge( a, b );
    LayoutListener noRouter = new GroupNodeRouterStage();
    assertThrows( IllegalStateException.class, () -> new ObstacleRouter( noRouter ).doLayout( g ) );
    assertThrows( IllegalStateException.class, () -> new TiledLongEdgeRouter( noRouter ).doLayout( g ) );

    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setSphereOfAction( (byte) 2 );
    assertThrows( IllegalStateException.class, () -> router.doLayout( g ) );
  }
}
