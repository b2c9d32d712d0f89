package layout.core;

import static app.layout.orthogonal.split.SplitLayouterTest.assertOrthogonalPlaneAndApart;
import static org.junit.jupiter.api.Assertions.*;

import java.util.TreeSet;

import app.core.Edge;
import app.core.Node;
import app.labellayout.EdgePath;
import app.labellayout.LabelList;
import geom.Point;
import org.junit.jupiter.api.Test;

class ScaledLayouterTest
{
  private final LabelList g = new LabelList();

  private Node node( double x, double y )
  {
    Node n = g.createNode();
    g.setSize( n, 30, 30 );
    g.setCenter( n, x, y );
    return n;
  }

  @Test
  void coreDrawingIsSpacedByNodeSizeAndScale()
  {
    Node a = node( 100, 0 ), b = node( 200, 200 ), c = node( 0, 200 ), d = node( 100, 120 );
    g.createEdge( a, b ); g.createEdge( b, c ); g.createEdge( c, a );
    g.createEdge( a, d ); g.createEdge( b, d ); g.createEdge( c, d );
    ScaledLayouter layouter = new ScaledLayouter();
    layouter.setScale( 3 );
    layouter.doLayout( g );
    assertOrthogonalPlaneAndApart( g, new Node[] { a, b, c, d } );
    // 30 wide nodes in columns 20 * 3 apart and in rows 2 * 20 apart
    TreeSet<Double> xs = new TreeSet<>(), ys = new TreeSet<>();
    for( Node n : g.getNodeArray() )
    {
      xs.add( g.getCenterX( n ) );
      ys.add( g.getCenterY( n ) );
    }
    assertTrue( xs.size() > 1 && ys.size() > 1, xs + " " + ys );
    for( Double x : xs.tailSet( xs.first(), false ) ) assertEquals( 90, x - xs.lower( x ), 1e-9, "" + xs );
    for( Double y : ys.tailSet( ys.first(), false ) ) assertEquals( 70, y - ys.lower( y ), 1e-9, "" + ys );
  }

  @Test
  void keepsTheTurnOfTheDrawing()
  {
    // the compact core kept the quarter turn that matched the drawing worst: half a turn off
    Node a = node( 0, 0 ), b = node( 0, 100 );
    g.createEdge( a, b );
    new ScaledLayouter().doLayout( g );
    assertEquals( g.getCenterX( a ), g.getCenterX( b ) );
    assertTrue( g.getCenterY( a ) < g.getCenterY( b ), g.getCenter( a ) + " " + g.getCenter( b ) );
  }

  @Test
  void keepsTheTopNodeOfK4OnTop()
  {
    Node a = node( 100, 0 ), b = node( 200, 200 ), c = node( 0, 200 ), d = node( 100, 120 );
    g.createEdge( a, b ); g.createEdge( b, c ); g.createEdge( c, a );
    g.createEdge( a, d ); g.createEdge( b, d ); g.createEdge( c, d );
    new ScaledLayouter().doLayout( g );
    for( Node n : new Node[] { b, c, d } ) assertTrue( g.getCenterY( a ) < g.getCenterY( n ), g.getCenter( a ) + " " + g.getCenter( n ) );
  }

  @Test
  void keepsTwoComponentsDrawnLeftToRight()
  {
    Node a = node( 0, 0 ), b = node( 100, 0 ), c = node( 300, 0 ), d = node( 400, 0 );
    g.createEdge( a, b ); g.createEdge( c, d );
    new ScaledLayouter().doLayout( g );
    assertTrue( g.getCenterX( a ) < g.getCenterX( b ), g.getCenter( a ) + " " + g.getCenter( b ) );
    assertTrue( g.getCenterX( c ) < g.getCenterX( d ), g.getCenter( c ) + " " + g.getCenter( d ) );
  }

  @Test
  void aDrawingWithCrossingsIsLaidOut()
  {
    // K4 drawn as a square with both diagonals: the compact core took the drawing's embedding as
    // it stands, crossing and all; the crossing becomes a node, the diagonals cross there
    Node[] n = { node( 0, 0 ), node( 100, 0 ), node( 100, 100 ), node( 0, 100 ) };
    for( int i = 0; i < 4; i++ ) for( int j = i + 1; j < 4; j++ ) g.createEdge( n[i], n[j] );
    new ScaledLayouter().doLayout( g );
    assertEquals( 6, g.edgeCount() );
    assertEquals( 4, g.nodeCount() );
    for( Edge e : g.getEdgeArray() )
    {
      Point p = g.getCenter( e.getSource() );
      for( Object o : g.getBends( e ) )
      {
        assertTrue( p.x == ( (Point) o ).x || p.y == ( (Point) o ).y, e + " " + g.getBends( e ) );
        p = (Point) o;
      }
      assertTrue( p.x == g.getCenterX( e.getTarget() ) || p.y == g.getCenterY( e.getTarget() ), e + " " + g.getBends( e ) );
    }
    for( int i = 0; i < 4; i++ ) for( int j = i + 1; j < 4; j++ )
      assertTrue( Math.abs( g.getCenterX( n[i] ) - g.getCenterX( n[j] ) ) >= 30 || Math.abs( g.getCenterY( n[i] ) - g.getCenterY( n[j] ) ) >= 30 );
  }

  @Test
  void stretchesBetweenNodeBlocksAreSpacedAndTheirBendsSpentByRatioAndBudget()
  {
    // a and c overlap along x and form one block; c and b overlap along y
    Node a = node( 0, 0 ), b = node( 300, 300 ), c = node( 20, 300 );
    Edge ab = g.createEdge( a, b );
    g.createEdge( a, c );
    double[][] route = { { 100, 0 }, { 100, 100 }, { 200, 100 }, { 200, 200 }, { 300, 200 } };
    for( double[] p : route ) g.getEdgePath( ab ).addPoint( p[0], p[1] );
    ScaledLayouter layouter = new ScaledLayouter();
    layouter.setCoreLayouter( null );
    // column gap 100, row gap 200; at most min( 20, 100 / 2 ) apart, and 1/8 of the gap
    layouter.setNodeSize( 100 );
    layouter.doLayout( g );
    Point o = g.getCenter( a );
    assertEquals( new Point( 20, 230 ), rel( g.getCenter( c ), o ) );
    assertEquals( new Point( 150, 230 ), rel( g.getCenter( b ), o ) );
    // the two columns of bends: 12.5 apart (the ratio); the two rows: 20 apart (the budget)
    double[][] expected = { { 78.75, 0 }, { 78.75, 105 }, { 91.25, 105 }, { 91.25, 125 }, { 150, 125 } };
    EdgePath path = g.getEdgePath( ab );
    assertEquals( expected.length, path.getPointCount() );
    for( int i = 0; i < expected.length; i++ )
    {
      assertEquals( new Point( expected[i][0], expected[i][1] ), rel( path.getPoint( i ), o ) );
    }
  }

  @Test
  void edgesOfANodeDrawnAsARingEndOnItsBox()
  {
    // a star of five: the centre is drawn as a ring of small nodes, its edges spread on its sides
    Node c = node( 100, 100 );
    for( int i = 0; i < 5; i++ ) g.createEdge( c, node( 100 + 80 * Math.cos( 2 * Math.PI * i / 5 ), 100 + 80 * Math.sin( 2 * Math.PI * i / 5 ) ) );
    new ScaledLayouter().doLayout( g );
    for( Edge e : g.getEdgeArray() )
    {
      assertTrue( onBox( e.getSource(), g.getSourcePointAbs( e ) ) && onBox( e.getTarget(), g.getTargetPointAbs( e ) ), e + " " + g.getPathPoints( e ) );
    }
    assertPathsOrthogonal();
  }

  @Test
  void parallelEdgesEndWithinTheirNodesBoxes()
  {
    // spread 10 apart beside a-c, whose ends lie at the centres, the outermost of four ended 20
    // off a's centre, beyond its 30 wide box, on a-b
    Node a = node( 170, 157 ), b = node( 297, 9 ), c = node( 120, 284 );
    g.createEdge( a, b );
    for( int i = 0; i < 5; i++ ) g.createEdge( a, c );
    new ScaledLayouter().doLayout( g );
    for( Edge e : g.getEdgeArray() )
    {
      assertTrue( onBox( e.getSource(), g.getSourcePointAbs( e ) ) && onBox( e.getTarget(), g.getTargetPointAbs( e ) ), e + " " + g.getPathPoints( e ) );
    }
    assertPathsOrthogonal();
  }

  @Test
  void portsAndBendsInLineKeepOneCoordinate()
  {
    // the ports of a ring node are kept relative to its center; the spread along its sides once
    // gave a port and the bend in line with it a rounding apart (8.333333333333336, 8.333333333333334
    // on the 30 wide nodes grown to 50, then on nodes of 50)
    double[][] at = { { 220, 94 }, { 316, 92 }, { 293, 4 }, { 315, 62 }, { 208, 63 }, { 95, 50 }, { 121, 48 }, { 258, 307 } };
    int[][] edges = { { 0, 1 }, { 0, 2 }, { 2, 3 }, { 1, 4 }, { 2, 5 }, { 3, 6 }, { 3, 7 }, { 5, 6 }, { 0, 6 }, { 2, 6 }, { 3, 5 }, { 1, 7 }, { 7, 2 } };
    for( int size : new int[] { 30, 50 } )
    {
      g.clear();
      Node[] n = new Node[at.length];
      for( int i = 0; i < at.length; i++ )
      {
        n[i] = node( at[i][0], at[i][1] );
        g.setSize( n[i], size, size );
      }
      for( int[] e : edges ) g.createEdge( n[e[0]], n[e[1]] );
      new ScaledLayouter().doLayout( g );
      assertPathsOrthogonal();
    }
  }

  @Test
  void aBendInLineWithAPortMovesLikeIt()
  {
    // a and b form one block along x, 37 wide: a bend moved by the stretch of the block came
    // 19.499999999999996 for b's port off its center at 19.5
    Node a = node( 15, 0 ), b = node( 22, 100 ), c = node( 300, 200 );
    g.getEdgePath( g.createEdge( a, c ) ).addPoint( 15, 200 );
    Edge e = g.createEdge( b, c );
    g.setSourcePoint( e, new Point( -2.5, 15 ) );
    g.getEdgePath( e ).addPoint( 19.5, 200 );
    ScaledLayouter layouter = new ScaledLayouter();
    layouter.setCoreLayouter( null );
    layouter.doLayout( g );
    assertPathsOrthogonal();
  }

  private void assertPathsOrthogonal()
  {
    for( Edge e : g.getEdgeArray() )
    {
      Point p = null;
      for( Object o : g.getPathPoints( e ) )
      {
        Point q = (Point) o;
        assertTrue( p == null || p.x == q.x || p.y == q.y, e + " " + g.getPathPoints( e ) );
        p = q;
      }
    }
  }

  private boolean onBox( Node n, Point p )
  {
    return p.x >= g.getX( n ) && p.x <= g.getX( n ) + g.getWidth( n ) && p.y >= g.getY( n ) && p.y <= g.getY( n ) + g.getHeight( n );
  }

  private static Point rel( Point p, Point o )
  {
    return new Point( p.x - o.x, p.y - o.y );
  }
}
