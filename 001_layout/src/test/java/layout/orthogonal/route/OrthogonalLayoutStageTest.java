package layout.orthogonal.route;

import static app.layout.orthogonal.split.SplitLayouterTest.assertOrthogonalPlaneAndApart;
import static org.junit.jupiter.api.Assertions.*;

import app.core.DataMap;
import app.core.Edge;
import app.core.Node;
import app.labellayout.LabelLayoutKeys;
import app.labellayout.LabelList;
import app.labellayout.LabelPlacement;
import geom.Point;
import org.junit.jupiter.api.Test;

class OrthogonalLayoutStageTest
{
  private final LabelList g = new LabelList();

  private Node node( double x, double y )
  {
    Node n = g.createNode();
    g.setSize( n, 30, 30 );
    g.setCenter( n, x, y );
    return n;
  }

  private void layout( boolean compact )
  {
    OrthogonalLayoutStage stage = new OrthogonalLayoutStage();
    stage.setCompact( compact );
    int nodeMaps = g.getRegisteredNodeMaps().length, edgeMaps = g.getRegisteredEdgeMaps().length;
    stage.doLayout( g );
    assertEquals( nodeMaps, g.getRegisteredNodeMaps().length, "node maps left behind" );
    assertEquals( edgeMaps, g.getRegisteredEdgeMaps().length, "edge maps left behind" );
  }

  @Test
  void k4EndsOrthogonalWithoutOverlapsOrCrossings()
  {
    // a square with both diagonals: the diagonals cross in the drawing
    Node[] n = { node( 0, 0 ), node( 100, 0 ), node( 100, 100 ), node( 0, 100 ) };
    for( int i = 0; i < 4; i++ )
    {
      for( int j = i + 1; j < 4; j++ ) g.createEdge( n[i], n[j] );
    }
    layout( false );
    assertEquals( 4, g.nodeCount() );
    assertEquals( 6, g.edgeCount() );
    assertOrthogonalPlaneAndApart( g, n );
  }

  @Test
  void leavesAndAPlainCycleAreCompacted()
  {
    // a cycle of six, and hanging off it a node with two leaves (nodes with one link)
    Node[] n = new Node[6];
    for( int i = 0; i < 6; i++ ) n[i] = node( 100 * Math.cos( i ), 100 * Math.sin( i ) );
    for( int i = 0; i < 6; i++ ) g.createEdge( n[i], n[( i + 1 ) % 6] );
    Node b = node( 300, 0 );
    g.createEdge( n[0], b ); g.createEdge( b, node( 400, -50 ) ); g.createEdge( b, node( 400, 50 ) );
    layout( false );
    assertEquals( 9, g.nodeCount() );
    assertEquals( 9, g.edgeCount() );
    assertOrthogonalPlaneAndApart( g, g.getNodeArray() );
  }

  @Test
  void aPathHangingIntoAFaceIsCompacted()
  {
    // a square with a path of two edges hanging from a corner into it: its end is a leaf inside a
    // face (compact mode keeps the embedding of the drawing)
    Node a = node( 0, 0 ), b = node( 200, 0 ), c = node( 200, 200 ), d = node( 0, 200 ), e = node( 100, 100 ), f = node( 100, 150 );
    g.createEdge( a, b ); g.createEdge( b, c ); g.createEdge( c, d ); g.createEdge( d, a );
    g.createEdge( a, e ); g.createEdge( e, f );
    layout( true );
    assertOrthogonalPlaneAndApart( g, g.getNodeArray() );
  }

  @Test
  void anEdgeDrawnThroughANodeIsCompacted()
  {
    // the edge 7-8 runs through the centre of node 1: its embedding was not plane, and the
    // compaction walked a cycle of vertical segments until it ran out of memory
    double[][] p = { { 207, 11 }, { 249, 168 }, { 394, 263 }, { 13, 174 }, { 317, 109 }, { 32, 279 }, { 210, 249 }, { 147, 304 }, { 366, 12 }, { 309, 250 } };
    Node[] n = new Node[p.length];
    for( int i = 0; i < p.length; i++ ) n[i] = node( p[i][0], p[i][1] );
    int[][] es = { { 0, 1 }, { 2, 3 }, { 1, 4 }, { 7, 8 }, { 5, 9 }, { 8, 4 }, { 5, 6 }, { 8, 0 }, { 9, 8 } };
    for( int[] e : es ) g.createEdge( n[e[0]], n[e[1]] );
    assertTimeoutPreemptively( java.time.Duration.ofSeconds( 10 ), () -> layout( true ) );
    assertEquals( 9, g.edgeCount() );
    for( Edge e : g.getEdgeArray() ) assertOrthogonal( e );
  }

  @Test
  void aPathDrawnOnAGridIsCompacted()
  {
    // c-f runs through e, and e-d and f-a cross at b's centre: planarize moved e and b 0.01 off,
    // and missed the crossing of the steep b-e with f's piece of f-a (Impossible Angle, then a
    // NullPointerException in the compaction)
    Node a = node( 300, 300 ), c = node( 300, 0 ), b = node( 100, 100 ), d = node( 100, 300 ), e = node( 100, 0 ), f = node( 0, 0 );
    for( Node[] st : new Node[][] { { c, b }, { b, e }, { c, f }, { e, d }, { f, a } } ) g.createEdge( st[0], st[1] );
    assertTimeoutPreemptively( java.time.Duration.ofSeconds( 10 ), () -> layout( true ) );
    for( Edge x : g.getEdgeArray() ) assertOrthogonal( x );
  }

  @Test
  void compactModeKeepsTheOrderOfEdgesAtANodeOnTwoEdges()
  {
    // a lies on c-d and on e-f: planarize moved it 0.01 off c-d away from its own edges, so h-a
    // crossed c-d and e-f where a had been, and that crossing, moved off c-d, landed on a: h-a ran
    // round a and crossed a-b
    Node a = node( 100, 200 ), b = node( 100, 300 ), c = node( 200, 100 ), d = node( 0, 300 ), e = node( 0, 200 ), f = node( 300, 200 ), h = node( 200, 300 );
    Edge ab = g.createEdge( a, b ), af, ha;
    g.createEdge( c, d ); af = g.createEdge( a, f ); g.createEdge( c, h ); ha = g.createEdge( h, a ); g.createEdge( e, f );
    assertTimeoutPreemptively( java.time.Duration.ofSeconds( 10 ), () -> layout( true ) );
    // the directions in which a-f, h-a and a-b leave a keep their order round a
    Edge[] order = { af, ha, ab };
    double[] turn = new double[3];
    for( int i = 0; i < 3; i++ )
    {
      Object[] p = g.getPathPoints( order[i] ).toArray();
      int k = order[i].getSource() == a ? 0 : p.length - 1, l = k == 0 ? 1 : k - 1;
      turn[i] = Math.atan2( ( (Point) p[l] ).y - ( (Point) p[k] ).y, ( (Point) p[l] ).x - ( (Point) p[k] ).x );
    }
    assertTrue( ( turn[1] - turn[0] + 4 * Math.PI ) % ( 2 * Math.PI ) < ( turn[2] - turn[0] + 4 * Math.PI ) % ( 2 * Math.PI ), java.util.Arrays.toString( turn ) );
  }

  @Test
  void aSelfLoopIsDrawnAroundItsNode()
  {
    // a triangle with a loop at one corner: the loop is taken out of the embedding and drawn after
    Node x = node( 0, 0 ), y = node( 100, 0 ), z = node( 0, 100 );
    g.createEdge( x, y ); g.createEdge( y, z ); g.createEdge( z, x );
    Edge loop = g.createEdge( x, x );
    layout( false );
    assertEquals( 4, g.edgeCount() );
    // the loop runs from a port inside its node out through the border and back, orthogonally
    java.util.List<Object> points = new java.util.ArrayList<>( g.getBends( loop ) );
    points.add( 0, g.getSourcePointAbs( loop ) );
    points.add( g.getTargetPointAbs( loop ) );
    Point c = g.getCenter( x );
    for( int i = 1; i < points.size(); i++ )
    {
      Point p = (Point) points.get( i - 1 ), q = (Point) points.get( i );
      assertTrue( p.x == q.x || p.y == q.y, p + " " + q );
      assertEquals( i == 1 || i == points.size() - 1, inside( p, c ) != inside( q, c ), p + " " + q );
    }
    g.removeEdge( loop );
    assertOrthogonalPlaneAndApart( g, new Node[] { x, y, z } );
  }

  private static boolean inside( Point p, Point c )
  {
    return Math.abs( p.x - c.x ) <= 15 && Math.abs( p.y - c.y ) <= 15;
  }

  @Test
  void edgeLabelsEndOnTheirEdge()
  {
    // a triangle; the edge a-b carries two 20x10 labels, each placed as a node on the edge
    Node a = node( 0, 0 ), b = node( 100, 0 ), c = node( 50, 100 );
    Edge ab = g.createEdge( a, b );
    g.createEdge( b, c ); g.createEdge( c, a );
    LabelPlacement first = new LabelPlacement( 20, 10 ), second = new LabelPlacement( 20, 10 );
    DataMap labels = g.createEdgeMap();
    labels.set( ab, new LabelPlacement[] { first, second } );
    g.addDataProvider( LabelLayoutKeys.edgeLabelKey, labels );
    layout( false );
    g.removeDataProvider( LabelLayoutKeys.edgeLabelKey );
    g.disposeEdgeMap( labels );
    assertEquals( 3, g.nodeCount() );
    assertEquals( 3, g.edgeCount() );
    assertOrthogonalPlaneAndApart( g, new Node[] { a, b, c } );
    // the center of each label box lies on a segment of the edge, the two apart
    assertOrthogonal( ab, first, second );
    assertTrue( first.getX() != second.getX() || first.getY() != second.getY() );
    // a star with five leaves, a label on an edge at its centre, which the ring split replaces
    for( boolean compact : new boolean[] { false, true } )
    {
      g.clear();
      Node centre = node( 0, 0 );
      for( int i = 0; i < 5; i++ ) g.createEdge( centre, node( 100 * Math.cos( i ), 100 * Math.sin( i ) ) );
      labels = g.createEdgeMap();
      Edge labelled = g.firstEdge();
      LabelPlacement label = new LabelPlacement( 20, 10 );
      labels.set( labelled, new LabelPlacement[] { label } );
      g.addDataProvider( LabelLayoutKeys.edgeLabelKey, labels );
      layout( compact );
      g.removeDataProvider( LabelLayoutKeys.edgeLabelKey );
      g.disposeEdgeMap( labels );
      assertEquals( 6, g.nodeCount() );
      for( Edge e : g.getEdgeArray() ) assertOrthogonal( e );
      assertOrthogonal( labelled, label );
    }
  }

  /**
   * The path of e runs orthogonally and the center of each 20x10 label box lies on a segment of it.
   */
  private void assertOrthogonal( Edge e, LabelPlacement... labels )
  {
    java.util.List<Point> path = new java.util.ArrayList<>();
    for( Object p : g.getPathPoints( e ) ) path.add( (Point) p );
    for( int i = 1; i < path.size(); i++ ) assertTrue( path.get( i - 1 ).x == path.get( i ).x || path.get( i - 1 ).y == path.get( i ).y, e + " " + path );
    for( LabelPlacement label : labels )
    {
      Point center = new Point( label.getX() + 10, label.getY() + 5 );
      boolean onEdge = false;
      for( int i = 1; i < path.size(); i++ )
      {
        Point p = path.get( i - 1 ), q = path.get( i );
        onEdge |= Math.min( p.x, q.x ) <= center.x && center.x <= Math.max( p.x, q.x )
            && Math.min( p.y, q.y ) <= center.y && center.y <= Math.max( p.y, q.y );
      }
      assertTrue( onEdge, center + " off " + path );
    }
  }

  @Test
  void compactModeKeepsAPlaneDrawingPlaneAndOrthogonal()
  {
    Node a = node( 100, 0 ), b = node( 200, 200 ), c = node( 0, 200 ), d = node( 100, 120 );
    g.createEdge( a, b ); g.createEdge( b, c ); g.createEdge( c, a );
    g.createEdge( a, d ); g.createEdge( b, d ); g.createEdge( c, d );
    layout( true );
    assertEquals( 6, g.edgeCount() );
    assertOrthogonalPlaneAndApart( g, new Node[] { a, b, c, d } );
  }

  // compact mode keeps the quarter turn that matches the drawing best: the edge angles were
  // measured from south, the flow's directions from north, so the worst turn was kept
  @Test
  void compactModeKeepsAnEdgeDrawnDownwards()
  {
    Node a = node( 0, 0 ), b = node( 0, 100 );
    g.createEdge( a, b );
    layout( true );
    assertRuns( a, b, 0, 1 );
  }

  @Test
  void compactModeKeepsAnEdgeDrawnToTheRight()
  {
    Node a = node( 0, 0 ), b = node( 100, 0 );
    g.createEdge( a, b );
    layout( true );
    assertRuns( a, b, 1, 0 );
  }

  @Test
  void compactModeKeepsTheTurnsOfAnL()
  {
    Node a = node( 0, 0 ), b = node( 100, 0 ), c = node( 100, 100 );
    g.createEdge( a, b ); g.createEdge( b, c );
    layout( true );
    assertRuns( a, b, 1, 0 );
    assertRuns( b, c, 0, 1 );
  }

  @Test
  void compactModeKeepsTheSidesOfAStar()
  {
    Node o = node( 0, 0 ), r = node( 100, 0 ), d = node( 0, 100 ), l = node( -100, 0 );
    g.createEdge( o, r ); g.createEdge( o, d ); g.createEdge( o, l );
    layout( true );
    assertRuns( o, r, 1, 0 );
    assertRuns( o, d, 0, 1 );
    assertRuns( o, l, -1, 0 );
  }

  @Test
  void compactModeKeepsTheTurnOfARing()
  {
    // a centre of five edges becomes a ring: its split graph had no drawing, all angles were
    // unknown and the first quarter turn was kept, here a quarter turn off
    Node o = node( 0, 0 ), u = node( 0, -100 ), r = node( 100, 0 ), d = node( 0, 100 );
    g.createEdge( o, node( -100, 0 ) ); g.createEdge( o, u ); g.createEdge( o, r ); g.createEdge( o, d ); g.createEdge( o, node( -100, 100 ) );
    layout( true );
    Point p = g.getCenter( o );
    assertTrue( g.getCenterY( u ) < p.y && g.getCenterX( r ) > p.x && g.getCenterY( d ) > p.y, p + " " + g.getCenter( u ) + g.getCenter( r ) + g.getCenter( d ) );
  }

  /** t lies from s in the direction (dx, dy), one of them 0 and the other 1 or -1. */
  private void assertRuns( Node s, Node t, int dx, int dy )
  {
    Point p = g.getCenter( s ), q = g.getCenter( t );
    String at = s + " at " + p + ", " + t + " at " + q;
    assertEquals( dx, (int) Math.signum( q.x - p.x ), at );
    assertEquals( dy, (int) Math.signum( q.y - p.y ), at );
  }

  @Test
  void compactModeKeepsParallelEdgesApart()
  {
    // a triangle with a second edge a->b: the two edges had the same order around a and around b,
    // which no plane drawing has, and the three nodes ended on one point
    Node a = node( 0, 0 ), b = node( 0, 150 ), c = node( 150, 0 );
    g.createEdge( a, b ); g.createEdge( a, b ); g.createEdge( a, c ); g.createEdge( b, c );
    layout( true );
    assertOrthogonalPlaneAndApart( g, new Node[] { a, b, c } );
  }

  @Test
  void compactModeLetsAnEdgeCrossParallelEdges()
  {
    // c->d crosses a->b and b->a, which lie on one line in the drawing: one crossing node was made
    // for the first of them and the second ran through it (NullPointerException in SegmentMap)
    Node a = node( 0, 0 ), b = node( 200, 0 ), c = node( 100, -100 ), d = node( 100, 100 );
    g.createEdge( a, b ); g.createEdge( b, a ); g.createEdge( c, d ); g.createEdge( a, c );
    layout( true );
    assertEquals( 4, g.edgeCount() );
    for( Edge e : g.getEdgeArray() ) assertOrthogonal( e );
    Node[] n = { a, b, c, d };
    for( int i = 0; i < 4; i++ ) for( int j = i + 1; j < 4; j++ )
      assertTrue( Math.abs( g.getCenterX( n[i] ) - g.getCenterX( n[j] ) ) >= 30 || Math.abs( g.getCenterY( n[i] ) - g.getCenterY( n[j] ) ) >= 30 );
  }

  @Test
  void compactModeKeepsTheCrossingsOfTheDrawing()
  {
    // 0 becomes a ring, which the flow bent round node 2: 0->5 left 0 by the wrong side and ran
    // along 5->3; the parallel 0->4 crossed each other, the crossings with 1->3 and 3->1 put off
    // their lines
    double[][][] at = { { { 180, 4 }, { 393, 354 }, { 208, 131 }, { 354, 227 }, { 44, 276 }, { 153, 121 } }, { { 60, 210 }, { 181, 328 }, { 2, 149 }, { 164, 259 }, { 361, 385 } } };
    int[][][] edges = { { { 0, 1 }, { 0, 2 }, { 0, 3 }, { 0, 4 }, { 0, 5 }, { 5, 1 }, { 2, 5 }, { 5, 3 }, { 4, 2 } }, { { 0, 1 }, { 1, 2 }, { 1, 3 }, { 0, 4 }, { 0, 4 }, { 3, 1 } } };
    for( int k = 0; k < 2; k++ )
    {
      g.clear();
      Node[] n = new Node[at[k].length];
      for( int i = 0; i < n.length; i++ ) n[i] = node( at[k][i][0], at[k][i][1] );
      for( int[] e : edges[k] ) g.createEdge( n[e[0]], n[e[1]] );
      layout( true );
      // the points off common ends where two paths meet
      java.util.Set<Point> meets = new java.util.HashSet<>();
      for( Edge a : g.getEdgeArray() ) for( Edge b : g.getEdgeArray() )
      {
        Object[] p = g.getPathPoints( a ).toArray(), q = g.getPathPoints( b ).toArray();
        for( int i = 1; a.index() < b.index() && i < p.length; i++ ) for( int j = 1; j < q.length; j++ )
        {
          Point p1 = (Point) p[i - 1], p2 = (Point) p[i], q1 = (Point) q[j - 1], q2 = (Point) q[j];
          Point m = new Point( Math.max( Math.min( p1.x, p2.x ), Math.min( q1.x, q2.x ) ), Math.max( Math.min( p1.y, p2.y ), Math.min( q1.y, q2.y ) ) );
          boolean common = false;
          for( Node x : new Node[] { a.getSource(), a.getTarget() } ) common |= ( x == b.getSource() || x == b.getTarget() ) && inside( m, g.getCenter( x ) );
          if( !common && m.x <= Math.min( Math.max( p1.x, p2.x ), Math.max( q1.x, q2.x ) ) && m.y <= Math.min( Math.max( p1.y, p2.y ), Math.max( q1.y, q2.y ) ) ) meets.add( m );
        }
      }
      assertEquals( k == 0 ? 3 : 6, meets.size(), "" + meets );
    }
  }

  @Test
  void aNodeWithMoreThanFourEdgesBecomesARing()
  {
    // stars whose centre has five or six leaves, in both modes: the centre is split into a ring
    // and put back inside it (a ring of six is larger than the node: edges turn at its corners)
    assertStarRing( 5, true, false );
    assertStarRing( 5, false, false );
    assertStarRing( 6, true, false );
    assertStarRing( 6, false, false );
    // wheels: the six or eight leaves joined in a cycle around the centre, in compact mode
    assertStarRing( 6, true, true );
    assertStarRing( 8, true, true );
  }

  private void assertStarRing( int leaves, boolean compact, boolean wheel )
  {
    g.clear();
    Node c = node( 0, 0 );
    // leaves one radian apart, closer when more than six would wrap past a full turn (a wheel's
    // cycle would then cross its spokes, and compact mode needs a drawing without crossings)
    double step = Math.min( 1, 6.0 / leaves );
    for( int i = 0; i < leaves; i++ ) g.createEdge( c, node( 100 * Math.cos( i * step ), 100 * Math.sin( i * step ) ) );
    Node[] rim = g.getNodeArray();
    for( int i = 1; wheel && i <= leaves; i++ ) g.createEdge( rim[i], rim[i % leaves + 1] );
    layout( compact );
    assertEquals( leaves + 1, g.nodeCount() );
    assertEquals( wheel ? 2 * leaves : leaves, g.edgeCount() );
    java.util.List<Point[]> segments = new java.util.ArrayList<>();
    for( Edge e : g.getEdgeArray() )
    {
      Object[] path = g.getPathPoints( e ).toArray();
      Point start = (Point) path[0];
      double dx = Math.abs( start.x - g.getCenterX( c ) ), dy = Math.abs( start.y - g.getCenterY( c ) );
      if( e.getSource() == c ) assertTrue( dx <= 15 && dy <= 15 && ( dx == 15 || dy == 15 ), e + " starts off the centre's border at " + start );
      assertEquals( g.getCenter( e.getTarget() ), path[path.length - 1] );
      for( int i = 1; i < path.length; i++ ) segments.add( new Point[] { (Point) path[i - 1], (Point) path[i], new Point( e.index(), 0 ), g.getCenter( e.getSource() ), g.getCenter( e.getTarget() ) } );
    }
    // orthogonal, and no two edges meet (they start at different places on the centre's border),
    // but for the wheel's edges at the centre of a common rim node
    for( int i = 0; i < segments.size(); i++ )
    {
      Point[] s = segments.get( i );
      assertTrue( s[0].x == s[1].x || s[0].y == s[1].y, java.util.Arrays.toString( s ) );
      for( int j = i + 1; j < segments.size(); j++ )
      {
        Point[] t = segments.get( j );
        boolean meet = s[2].x != t[2].x && Math.min( s[0].x, s[1].x ) <= Math.max( t[0].x, t[1].x ) && Math.min( t[0].x, t[1].x ) <= Math.max( s[0].x, s[1].x )
            && Math.min( s[0].y, s[1].y ) <= Math.max( t[0].y, t[1].y ) && Math.min( t[0].y, t[1].y ) <= Math.max( s[0].y, s[1].y );
        Point at = new Point( Math.max( Math.min( s[0].x, s[1].x ), Math.min( t[0].x, t[1].x ) ), Math.max( Math.min( s[0].y, s[1].y ), Math.min( t[0].y, t[1].y ) ) );
        meet &= !( at.x == Math.min( Math.max( s[0].x, s[1].x ), Math.max( t[0].x, t[1].x ) ) && at.y == Math.min( Math.max( s[0].y, s[1].y ), Math.max( t[0].y, t[1].y ) )
            && ( at.equals( s[3] ) || at.equals( s[4] ) ) && ( at.equals( t[3] ) || at.equals( t[4] ) ) );
        assertFalse( meet, java.util.Arrays.toString( s ) + " meets " + java.util.Arrays.toString( t ) );
      }
    }
    Node[] n = g.getNodeArray();
    for( int i = 0; i < n.length; i++ )
    {
      for( int j = i + 1; j < n.length; j++ )
      {
        Point p = g.getCenter( n[i] ), q = g.getCenter( n[j] );
        assertTrue( Math.abs( p.x - q.x ) >= 30 || Math.abs( p.y - q.y ) >= 30, n[i] + " " + n[j] );
      }
    }
  }

  @Test
  void aParallelEdgeAtARingNodeStays()
  {
    // the centre of a star of four with a second edge to one leaf has five edges and becomes a
    // ring; the embedder puts a piece in the place of the parallel edge, and the ring split left
    // the graph without the edge
    Node c = node( 0, 0 ), leaf = node( 0, -100 );
    java.util.Set<Edge> edges = new java.util.HashSet<>( java.util.List.of( g.createEdge( c, leaf ), g.createEdge( c, leaf ) ) );
    for( int i = 0; i < 3; i++ ) edges.add( g.createEdge( c, node( 100 * Math.cos( i ), 100 * Math.sin( i ) ) ) );
    layout( false );
    assertEquals( edges, java.util.Set.of( g.getEdgeArray() ) );
    for( Edge e : edges ) assertOrthogonal( e );
  }

  @Test
  void aFailedRunLeavesTheCallersEdges()
  {
    // two components: the stage takes one connected graph and fails; the reverse edges it added
    // stayed in the graph, and the self-loop it took out stayed out
    Edge ab = g.createEdge( node( 0, 0 ), node( 100, 0 ) ), cd = g.createEdge( node( 0, 100 ), node( 100, 100 ) );
    Edge loop = g.createEdge( ab.getSource(), ab.getSource() );
    assertThrows( RuntimeException.class, () -> new OrthogonalLayoutStage().doLayout( g ) );
    assertEquals( java.util.Set.of( ab, cd, loop ), java.util.Set.of( g.getEdgeArray() ) );
    assertEquals( 4, g.nodeCount() );
  }
}
