/*
 * Checks that SplitLayouter, set up with an EdgeShapeAssigner placement stage, an optimizing
 * RouteSettings drawing stage and a RouteFinisher, draws small planar graphs orthogonally with no
 * node overlaps and no edge crossings. layout() runs that pipeline on the shared graph field. It
 * also asserts that the layout leaves behind no registered node or edge maps. The static checker
 * splits each edge into port-to-port segments and tests every pair of segments with a bounding-box
 * overlap.
 */
package app.layout.orthogonal.split;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import app.core.Edge;
import app.core.Node;
import app.labellayout.LabelList;
import app.layout.orthogonal.geometry.RouteFinisher;
import app.layout.orthogonal.geometry.RouteSettings;
import bcc.EdgeOrientation;
import geom.Point;
import layout.orthogonal.route.EdgeShapeAssigner;
import org.junit.jupiter.api.Test;

public class SplitLayouterTest
{
  /**
   * JUnit's default lifecycle builds a new instance per test method, so each test starts with an
   * empty graph.
   */
  private final LabelList g = new LabelList();

  private Node node( double x, double y )
  {
    Node n = g.createNode();
    g.setSize( n, 30, 30 );
    // The given coordinates are centers: node(100, 0) spans x 85..115 and y -15..15.
    g.setCenter( n, x, y );
    return n;
  }

  private void layout()
  {
    EdgeShapeAssigner shapes = new EdgeShapeAssigner();
    shapes.setNodeKinds( new EdgeOrientation( g ) );
    // These maps are registered on g before the counts are taken, so only maps the layout itself
    // leaves registered fail the checks below.
    shapes.setUpperNodes( g.createEdgeMap() );
    shapes.setLowerNodes( g.createEdgeMap() );
    shapes.setSideNodes( g.createEdgeMap() );
    shapes.setBendTest( g.createEdgeMap() );
    shapes.setOrientation( g.createNodeMap() );
    RouteSettings drawing = new RouteSettings();
    drawing.setOptimize( true );
    SplitLayouter layouter = new SplitLayouter();
    layouter.setPlacementStage( shapes );
    layouter.setDrawingStage( drawing );
    layouter.setFinishingStage( new RouteFinisher() );
    layouter.reset();
    int nodeMaps = g.getRegisteredNodeMaps().length, edgeMaps = g.getRegisteredEdgeMaps().length;
    layouter.doLayout( g );
    assertEquals( nodeMaps, g.getRegisteredNodeMaps().length, "node maps left behind" );
    assertEquals( edgeMaps, g.getRegisteredEdgeMaps().length, "edge maps left behind" );
  }

  /** the segments of every edge from port to port, each as {x1, y1, x2, y2} */
  private static List<double[]> segments( LabelList g, Edge e )
  {
    List<Point> points = new ArrayList<>();
    // Absolute source point, then the bends, then the absolute target point; n points give n - 1
    // segments, so an edge with no bends yields one segment.
    points.add( g.getSourcePointAbs( e ) );
    for( Object p : g.getBends( e ) ) points.add( (Point) p );
    points.add( g.getTargetPointAbs( e ) );
    List<double[]> result = new ArrayList<>();
    for( int i = 1; i < points.size(); i++ )
    {
      Point p = points.get( i - 1 ), q = points.get( i );
      result.add( new double[] { p.x, p.y, q.x, q.y } );
    }
    return result;
  }

  private static boolean cross( double[] s, double[] t )
  {
    // Closed intervals, so touching counts: (0,0,10,0) and (10,-5,10,5) share x 10 and cross. An
    // axis-parallel segment equals its own bounding box, which makes the test exact once
    // orthogonality holds.
    double sx1 = Math.min( s[0], s[2] ), sx2 = Math.max( s[0], s[2] ), sy1 = Math.min( s[1], s[3] ), sy2 = Math.max( s[1], s[3] );
    double tx1 = Math.min( t[0], t[2] ), tx2 = Math.max( t[0], t[2] ), ty1 = Math.min( t[1], t[3] ), ty2 = Math.max( t[1], t[3] );
    return sx1 <= tx2 && tx1 <= sx2 && sy1 <= ty2 && ty1 <= sy2;
  }

  private void assertOrthogonalPlaneAndApart( Node[] nodes )
  {
    assertOrthogonalPlaneAndApart( g, nodes );
  }

  /**
   * Every segment is horizontal or vertical, no two 30x30 node boxes overlap, and edges meet only
   * at common ends.
   */
  public static void assertOrthogonalPlaneAndApart( LabelList g, Node[] nodes )
  {
    Edge[] edges = g.getEdgeArray();
    for( Edge e : edges )
    {
      for( double[] s : segments( g, e ) ) assertTrue( s[0] == s[2] || s[1] == s[3], e + " " + java.util.Arrays.toString( s ) );
    }
    for( int i = 0; i < nodes.length; i++ )
    {
      for( int j = i + 1; j < nodes.length; j++ )
      {
        Point p = g.getCenter( nodes[i] ), q = g.getCenter( nodes[j] );
        // Centers at least 30 apart on one axis keep the 30x30 boxes from overlapping, though they
        // may touch.
        assertTrue( Math.abs( p.x - q.x ) >= 30 || Math.abs( p.y - q.y ) >= 30, nodes[i] + " " + nodes[j] );
      }
    }
    // two edges meet only at a common end: segments touching the shared node are left out
    for( int i = 0; i < edges.length; i++ )
    {
      for( int j = i + 1; j < edges.length; j++ )
      {
        List<double[]> a = segments( g, edges[i] ), b = segments( g, edges[j] );
        for( int k = 0; k < a.size(); k++ )
        {
          for( int l = 0; l < b.size(); l++ )
          {
            // For an edge with a single segment, k == 0 is also the last index, so its only
            // segment is exempt against any end segment of an edge it shares a node with.
            boolean sharedEnd = ( k == 0 || k == a.size() - 1 ) && ( l == 0 || l == b.size() - 1 )
                && ( edges[i].getSource() == edges[j].getSource() || edges[i].getSource() == edges[j].getTarget()
                  || edges[i].getTarget() == edges[j].getSource() || edges[i].getTarget() == edges[j].getTarget() );
            if( !sharedEnd ) assertFalse( cross( a.get( k ), b.get( l ) ), edges[i] + " crosses " + edges[j] );
          }
        }
      }
    }
  }

  @Test
  void k4EndsOrthogonalWithoutOverlapsOrCrossings()
  {
    // d sits inside the triangle a, b, c, so K4 has a planar embedding.
    Node a = node( 100, 0 ), b = node( 200, 200 ), c = node( 0, 200 ), d = node( 100, 120 );
    g.createEdge( a, b ); g.createEdge( b, c ); g.createEdge( c, a );
    g.createEdge( a, d ); g.createEdge( b, d ); g.createEdge( c, d );
    layout();
    // The layout must neither add nor remove nodes or edges.
    assertEquals( 4, g.nodeCount() );
    assertEquals( 6, g.edgeCount() );
    assertOrthogonalPlaneAndApart( new Node[] { a, b, c, d } );
  }

  @Test
  void gridOfThreeByThreeHasNoCrossing()
  {
    Node[] n = new Node[9];
    // n[i] lies in column i % 3 and row i / 3, 100 apart.
    for( int i = 0; i < 9; i++ ) n[i] = node( 100 * ( i % 3 ), 100 * ( i / 3 ) );
    for( int i = 0; i < 9; i++ )
    {
      // Each row links its left two nodes to their right neighbours (6 edges), and the first two
      // rows link down (6 more), for 12 in total.
      if( i % 3 < 2 ) g.createEdge( n[i], n[i + 1] );
      if( i < 6 ) g.createEdge( n[i], n[i + 3] );
    }
    layout();
    assertEquals( 12, g.edgeCount() );
    assertOrthogonalPlaneAndApart( n );
  }
}
