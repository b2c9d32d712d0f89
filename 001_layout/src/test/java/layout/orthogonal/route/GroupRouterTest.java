/*
 * Drives GroupRouter over small graphs whose edge ends carry EdgeSide groups in the sources and
 * targets maps. route replaces a group by traces through an added dummy node marked in dummies,
 * and removeDummies later restores the original edges with a bend where the dummy stood. Each test
 * checks one aspect on its own graph: listener calls, rerouting by the most common bend point,
 * removal of edges joining overlapping ends, and the kinds and layers set by assignLayers.
 */
package layout.orthogonal.route;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.Node;
import app.labellayout.EdgePath;
import app.labellayout.LabelList;
import bcc.EdgeOrientation;
import geom.Point;
import org.junit.jupiter.api.Test;

class GroupRouterTest
{
  private final LabelList g = new LabelList();
  /**
   * JUnit makes a new instance for each test, so each test starts with an empty graph and empty
   * maps.
   */
  private final AttributeAccessor dummies = g.createNodeMap(), corners = g.createNodeMap();
  /**
   * EdgeSide values for an edge's source end and target end; an edge with no entry in either map
   * is not grouped.
   */
  private final DataMap sources = g.createEdgeMap(), targets = g.createEdgeMap();

  private Node node( double x, double y )
  {
    Node n = g.createNode();
    g.setSize( n, 30, 30 );
    g.setLocation( n, x, y );
    return n;
  }

  @Test
  void edgesOfOneGroupRunThroughOneDummyAndGetTheirTracesBack()
  {
    Node n = node( 0, 0 ), a = node( -100, 100 ), b = node( 0, 100 ), c = node( 100, 100 ), d = node( 0, -100 );
    EdgeSide group = new EdgeSide( true, false, false, false );
    Edge[] out = { g.createEdge( n, a ), g.createEdge( n, b ), g.createEdge( n, c ) };
    for( Edge e : out ) sources.set( e, group );
    // an inactive group and a special group with one edge per way bundle nothing
    Edge alone = g.createEdge( d, n );
    sources.set( alone, new EdgeSide( false, false, false, false ) );
    targets.set( alone, new EdgeSide( true, true, false, false ) );

    GroupRouter router = new GroupRouter();
    List<Edge[]> heard = new ArrayList<>();
    List<Edge> restored = new ArrayList<>();
    router.addListener( new RouteListener()
    {
      public void beforeRoute( Edge edge, Edge[] traces ) { heard.add( traces ); }
      public void afterRoute( Edge[] traces, Edge edge ) { restored.add( edge ); }
    } );
    router.route( g, dummies, sources, targets, corners );

    // Five original nodes plus one dummy; the three grouped edges became one shared trace between
    // dummy and n plus one trace per edge, which together with alone makes five edges.
    assertEquals( 6, g.nodeCount() );
    assertEquals( 5, g.edgeCount() );
    assertTrue( g.contains( alone ) );
    assertEquals( 3, heard.size() );
    Node dummy = heard.get( 0 )[0].getSource();
    assertEquals( n, heard.get( 0 )[0].getTarget() );
    assertTrue( dummies.getBool( dummy ) );
    for( Edge[] traces : heard )
    {
      assertEquals( 2, traces.length );
      // The second trace of every pair leaves the same dummy.
      assertSame( dummy, traces[1].getSource() );
    }

    // Moving the dummy gives removeDummies a known point, which the restored paths must carry as
    // their bend.
    g.setLocation( dummy, 15, 60 );
    router.removeDummies( g, dummies );
    assertEquals( 5, g.nodeCount() );
    assertEquals( 4, g.edgeCount() );
    // afterRoute runs once per grouped edge, in the order of out.
    assertEquals( List.of( out ), restored );
    for( Edge e : out )
    {
      assertTrue( g.contains( e ) );
      EdgePath path = g.getPath( e );
      assertEquals( 1, path.getPointCount(), e.toString() );
      assertEquals( new Point( 15, 60 ), path.getPoint( 0 ) );
    }
  }

  @Test
  void aReroutedGroupBundlesOnlyTheEdgesEndingAtItsMostCommonPoint()
  {
    Node n = node( 0, 0 ), a = node( -100, 100 ), b = node( 0, 100 ), c = node( 100, 100 );
    EdgeSide group = new EdgeSide( true, true, false, false );
    Edge lone = g.createEdge( a, n ), e1 = g.createEdge( b, n ), e2 = g.createEdge( c, n );
    for( Edge e : new Edge[] { lone, e1, e2 } ) targets.set( e, group );
    // Two edges bend at (15, 60) and one at (-15, 60), so (15, 60) is the most common point.
    g.getEdgeBends( lone ).addPoint( -15, 60 );
    g.getEdgeBends( e1 ).addPoint( 15, 60 );
    g.getEdgeBends( e2 ).addPoint( 15, 60 );
    GroupRouter router = new GroupRouter();
    router.setReroute( true );
    router.route( g, dummies, sources, targets, corners );

    // the edge ending elsewhere keeps its path and is not replaced by traces through the dummy
    assertTrue( g.contains( lone ) );
    assertFalse( g.contains( e1 ) || g.contains( e2 ) );
  }

  @Test
  void theEdgesJoiningOverlappingSourcesOfAReroutedGroupAreGoneAfterwards()
  {
    // a and b lie side by side, so the rerouted marked group joins them by an edge of its own
    Node n = node( 0, 0 ), a = node( -100, 100 ), b = node( -40, 100 );
    EdgeSide group = new EdgeSide( true, true, true, false );
    Edge[] in = { g.createEdge( a, n ), g.createEdge( b, n ) };
    for( Edge e : in )
    {
      targets.set( e, group );
      g.getEdgeBends( e ).addPoint( 15, 60 );
    }
    GroupRouter router = new GroupRouter();
    router.setReroute( true );
    router.route( g, dummies, sources, targets, corners );
    assertNotNull( a.edgeTo( b ) );

    // route added a direct edge from a to b; removeDummies deletes it along with the dummy,
    // leaving three nodes and the two original edges.
    router.removeDummies( g, dummies );
    assertEquals( 3, g.nodeCount() );
    assertEquals( 2, g.edgeCount() );
    assertNull( a.edgeTo( b ) );
  }

  @Test
  void aFlaggedGroupDirectsItsTracesAndAMarkedTargetGroupMarksTheirLayer()
  {
    Node n = node( 0, 0 ), a = node( -50, 100 ), b = node( 50, 100 ), u = node( 200, 0 ), w = node( 200, 100 );
    EdgeSide group = new EdgeSide( true, true, true, true );
    targets.set( g.createEdge( a, n ), group );
    targets.set( g.createEdge( b, n ), group );
    // free carries no EdgeSide, so it keeps kind 0 and no layer mark.
    Edge free = g.createEdge( u, w );
    GroupRouter router = new GroupRouter();
    router.route( g, dummies, sources, targets, corners );

    EdgeOrientation kinds = new EdgeOrientation( g );
    DataMap layers = g.createEdgeMap(), labelLayers = g.createEdgeMap();
    router.assignLayers( g, kinds, layers, dummies, labelLayers );
    // Two traces from a and b, the shared trace to n, and free make four edges.
    assertEquals( 4, g.edgeCount() );
    for( Edge e : g.getEdgeArray() )
    {
      boolean grouped = e != free;
      assertEquals( grouped ? 1 : 0, kinds.getKind( e ), e.toString() );
      assertEquals( grouped, layers.getBool( e ), e.toString() );
    }
  }
}
