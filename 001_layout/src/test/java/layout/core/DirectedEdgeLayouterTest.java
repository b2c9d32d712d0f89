package layout.core;

import static app.layout.orthogonal.split.SplitLayouterTest.assertOrthogonalPlaneAndApart;
import static org.junit.jupiter.api.Assertions.*;

import app.core.DataMap;
import app.core.Edge;
import app.core.Node;
import app.labellayout.LabelList;
import geom.Point;
import org.junit.jupiter.api.Test;

class DirectedEdgeLayouterTest
{
  private final LabelList g = new LabelList();

  private Node node( double x, double y )
  {
    Node n = g.createNode();
    g.setSize( n, 30, 30 );
    g.setCenter( n, x, y );
    return n;
  }

  /** the sign of the x and y steps from the source to the target */
  private int[] way( Edge e )
  {
    Point s = g.getCenter( e.getSource() ), t = g.getCenter( e.getTarget() );
    return new int[] { (int) Math.signum( t.x - s.x ), (int) Math.signum( t.y - s.y ) };
  }

  @Test
  void directedChainIsOrthogonalAndRunsOneWay()
  {
    // a zigzag: the directed edges are drawn running two ways
    Node a = node( 0, 0 ), b = node( 80, 40 ), c = node( 160, 0 );
    Edge ab = g.createEdge( a, b ), bc = g.createEdge( b, c );
    DataMap directed = g.createEdgeMap();
    directed.setBoolean( ab, true );
    directed.setBoolean( bc, true );
    g.setDataProvider( DirectedEdgeLayouter.DIRECTED_EDGE_KEY, directed );
    new DirectedEdgeLayouter().doLayout( g );
    assertOrthogonalPlaneAndApart( g, new Node[] { a, b, c } );
    // in the default orientation the target lies below its source
    assertArrayEquals( new int[] { 0, 1 }, way( ab ) );
    assertArrayEquals( new int[] { 0, 1 }, way( bc ) );
  }

  @Test
  void directedCycleWithAChordEndsOrthogonalAndPlane()
  {
    // two edges leave one node by the same side: the shape keeps no angles there
    Node[] n = new Node[4];
    for( int i = 0; i < 4; i++ ) n[i] = node( 100 * Math.cos( i ), 100 * Math.sin( i ) );
    DataMap directed = g.createEdgeMap();
    for( int i = 0; i < 4; i++ ) directed.setBoolean( g.createEdge( n[i], n[( i + 1 ) % 4] ), true );
    directed.setBoolean( g.createEdge( n[0], n[2] ), true );
    g.setDataProvider( DirectedEdgeLayouter.DIRECTED_EDGE_KEY, directed );
    new DirectedEdgeLayouter().doLayout( g );
    assertOrthogonalPlaneAndApart( g, n );
  }

  @Test
  void parallelDirectedEdgesLeaveNoNodeMapBehind()
  {
    // the embedder routes the second of two parallel directed edges through the faces, and the
    // router it made for that kept a node map of the graph
    Node a = node( 0, 0 ), b = node( 0, 100 );
    DataMap directed = g.createEdgeMap();
    directed.setBoolean( g.createEdge( a, b ), true );
    directed.setBoolean( g.createEdge( a, b ), true );
    g.setDataProvider( DirectedEdgeLayouter.DIRECTED_EDGE_KEY, directed );
    int nodeMaps = g.getRegisteredNodeMaps().length;
    new DirectedEdgeLayouter().doLayout( g );
    assertEquals( nodeMaps, g.getRegisteredNodeMaps().length );
  }

  /**
   * Lays out the nodes with the given edges directed, and checks that those run downwards: no
   * segment of the path from the source port to the target port runs up and the target lies
   * below its source.
   */
  private void assertDirectedDownwards( Node[] nodes, Edge... directedEdges )
  {
    DataMap directed = g.createEdgeMap();
    for( Edge e : directedEdges ) directed.setBoolean( e, true );
    g.setDataProvider( DirectedEdgeLayouter.DIRECTED_EDGE_KEY, directed );
    new DirectedEdgeLayouter().doLayout( g );
    assertOrthogonalPlaneAndApart( g, nodes );
    for( Edge e : directedEdges )
    {
      assertEquals( 1, way( e )[1], e.toString() );
      double y = g.getSourcePointAbs( e ).y;
      for( Object p : g.getPathPoints( e ) )
      {
        assertTrue( ( (Point) p ).y >= y, e + " " + g.getPathPoints( e ) );
        y = ( (Point) p ).y;
      }
    }
  }

  @Test
  void directedForkRunsDownwards()
  {
    // the sink c took a->c, an edge into it, as its first out-edge in the embedder's walks
    Node a = node( 0, 0 ), b = node( -60, 80 ), c = node( 60, 80 );
    assertDirectedDownwards( new Node[] { a, b, c }, g.createEdge( a, b ), g.createEdge( a, c ) );
  }

  @Test
  void directedDiamondRunsDownwards()
  {
    Node a = node( 0, 0 ), b = node( -60, 80 ), c = node( 60, 80 ), d = node( 0, 160 );
    assertDirectedDownwards( new Node[] { a, b, c, d }, g.createEdge( a, b ), g.createEdge( a, c ), g.createEdge( b, d ), g.createEdge( c, d ) );
  }

  @Test
  void directedJoinRunsDownwards()
  {
    Node a = node( 0, 80 ), b = node( -60, 0 ), c = node( 60, 0 );
    assertDirectedDownwards( new Node[] { a, b, c }, g.createEdge( b, a ), g.createEdge( c, a ) );
  }

  @Test
  void aTriangleWithOneDirectedEdgeRunsItDownwards()
  {
    Node a = node( 0, 0 ), b = node( -60, 80 ), c = node( 60, 80 );
    Edge ab = g.createEdge( a, b );
    g.createEdge( b, c );
    g.createEdge( c, a );
    assertDirectedDownwards( new Node[] { a, b, c }, ab );
  }

  @Test
  void aDirectedEdgeSharingASideAtBothEndsRunsDownwards()
  {
    // b->c shares b's lower side with b->d and c's upper side with a->c: cut at both ends, it ran
    // sideways into c
    Node a = node( 0, 0 ), b = node( 0, 100 ), c = node( -100, 200 ), d = node( 100, 200 );
    assertDirectedDownwards( new Node[] { a, b, c, d }, g.createEdge( a, b ), g.createEdge( a, c ), g.createEdge( b, d ), g.createEdge( b, c ) );
  }

  @Test
  void undirectedEdgesLeaveTheirFreeEndsToTheShape()
  {
    // the shapes of a-b and a-e end in '+', the part the other end decides, which was read as a
    // turn: the compaction threw NullPointerException
    Node a = node( 286, 251 ), b = node( 49, 179 ), c = node( 199, 274 ), d = node( 207, 22 ), e = node( 324, 258 );
    g.createEdge( a, b );
    Edge bc = g.createEdge( b, c );
    g.createEdge( a, e );
    assertDirectedDownwards( new Node[] { a, b, c, d, e }, bc, g.createEdge( b, e ), g.createEdge( c, d ) );
  }

  @Test
  void aDirectedChainWithAnUndirectedBranchRunsDownwards()
  {
    // b-d has no preset side at b, so b's angles were left free and b->c came out sideways
    Node a = node( 0, 0 ), b = node( 0, 100 ), c = node( 0, 200 ), d = node( 100, 100 );
    Edge ab = g.createEdge( a, b ), bc = g.createEdge( b, c );
    g.createEdge( b, d );
    assertDirectedDownwards( new Node[] { a, b, c, d }, ab, bc );
  }

  @Test
  void directedEdgesJoinedByAnUndirectedBridgeRunDownwards()
  {
    // a-b lies in one face on both sides, so the flow gave it no bends, and b->c ran up
    Node a = node( 0, 0 ), b = node( 100, 0 ), c = node( 100, 100 ), d = node( 0, 100 );
    g.createEdge( a, b );
    Edge bc = g.createEdge( b, c );
    assertDirectedDownwards( new Node[] { a, b, c, d }, bc, g.createEdge( a, d ) );
  }

  @Test
  void parallelDirectedEdgesRunDownwards()
  {
    // a's three edges and c's two shared a side in the preset shapes, and the flow gave every
    // angle a quarter turn: "no feasible flow"
    Node a = node( 0, 0 ), b = node( -60, 100 ), c = node( 60, 100 ), d = node( -60, 200 );
    assertDirectedDownwards( new Node[] { a, b, c, d }, g.createEdge( a, b ), g.createEdge( a, c ), g.createEdge( b, d ), g.createEdge( a, c ) );
  }

  @Test
  void directedStarRunsDownwards()
  {
    // four edges leave a by one side: the shape gives a node one edge a side, and a->c ran up
    Node a = node( 0, 0 ), b = node( 0, 100 ), c = node( 50, 100 ), d = node( 100, 100 ), e = node( 150, 100 );
    assertDirectedDownwards( new Node[] { a, b, c, d, e }, g.createEdge( a, b ), g.createEdge( a, c ), g.createEdge( a, d ), g.createEdge( a, e ) );
  }

  @Test
  void directedEdgesAtANodeDrawnAsARingRunDownwards()
  {
    // a has six edges and is drawn as a ring of small nodes, whose edges left by any side
    Node a = node( 0, 0 ), t = node( 0, -100 );
    Node[] n = { a, t, node( 0, 100 ), node( 50, 100 ), node( 100, 100 ), node( 150, 100 ), node( 200, 100 ) };
    Edge[] directed = new Edge[6];
    directed[0] = g.createEdge( t, a );
    for( int i = 2; i < 7; i++ ) directed[i - 1] = g.createEdge( a, n[i] );
    assertDirectedDownwards( n, directed );
  }

  @Test
  void directedEdgesWithUndirectedOnesBetweenRunDownwards()
  {
    // no directed edge leaves a straight down, and the drawing was turned by the first edge, which
    // was taken to run north: a->b and a->d ran up
    Node a = node( 0, 0 ), b = node( 50, 100 ), c = node( 0, 100 ), d = node( -50, 100 ), e = node( 0, -100 );
    Edge ab = g.createEdge( a, b );
    g.createEdge( a, c );
    Edge ad = g.createEdge( a, d );
    g.createEdge( a, e );
    assertDirectedDownwards( new Node[] { a, b, c, d, e }, ab, ad );
  }

  @Test
  void directedEdgesBesideAnUndirectedPathRunDownwards()
  {
    // b->c ran up: the drawing was turned as in the star above
    Node a = node( 0, -100 ), b = node( 0, 0 ), c = node( -50, 100 ), d = node( 0, 100 ), e = node( 50, 100 );
    g.createEdge( a, b );
    Edge bc = g.createEdge( b, c );
    g.createEdge( b, d );
    assertDirectedDownwards( new Node[] { a, b, c, d, e }, bc, g.createEdge( b, e ) );
  }

  @Test
  void directedEdgesInDifferentPlacesOfAFaceRunDownwards()
  {
    // a->b and c->d lie on one face with free edges between them: the flow turned them freely
    // against each other, and a->b ran level
    Node a = node( 0, 0 ), b = node( -50, 100 ), c = node( 100, 0 ), d = node( 100, 100 ), e = node( 200, 0 );
    Edge ab = g.createEdge( a, b );
    g.createEdge( a, c );
    g.createEdge( a, d );
    g.createEdge( c, e );
    assertDirectedDownwards( new Node[] { a, b, c, d, e }, ab, g.createEdge( c, d ) );
  }

  @Test
  void directedEdgesOnFacesOfTheirOwnRunDownwards()
  {
    // a->b and c->d share no face: no chain tied them, and c->d ran level
    Node a = node( 0, 0 ), b = node( 0, 100 ), c = node( 0, 200 ), d = node( 0, 300 );
    Edge ab = g.createEdge( a, b );
    g.createEdge( b, c );
    Edge cd = g.createEdge( c, d );
    g.createEdge( b, c );
    assertDirectedDownwards( new Node[] { a, b, c, d }, ab, cd );
  }

  @Test
  void directedEdgesAtARingWithUndirectedOnesBetweenRunDownwards()
  {
    // b is a ring with b-d and d-b between its out-edges: the ring was left unshaped, and b->c ran up
    Node a = node( 0, 0 ), b = node( 0, 100 ), c = node( -50, 200 ), d = node( 0, 200 ), e = node( 50, 200 );
    Edge ab = g.createEdge( a, b ), bc = g.createEdge( b, c );
    g.createEdge( b, d );
    Edge be = g.createEdge( b, e );
    g.createEdge( d, b );
    assertDirectedDownwards( new Node[] { a, b, c, d, e }, ab, bc, be );
  }

  @Test
  void directedEdgesWithUndirectedOnesOnTheirSideRunDownwards()
  {
    // b's four edges all leave by the lower side, b-a and a-b between b->c and b->d: the side run
    // was spread in the order of the turns only, and b->c left by the upper side
    Node a = node( 0, 0 ), b = node( 100, 0 ), c = node( 50, 100 ), d = node( 150, 100 );
    g.createEdge( b, a );
    Edge ac = g.createEdge( a, c ), bd = g.createEdge( b, d ), bc = g.createEdge( b, c );
    g.createEdge( a, b );
    assertDirectedDownwards( new Node[] { a, b, c, d }, ac, bd, bc );
  }

  @Test
  void directedEdgesIntoANodeTurningAlikeRunDownwards()
  {
    // a->c and b->c reach c by one side, turning alike: the side run had no order, c kept no preset
    // and b->c ran level
    Node a = node( 0, 0 ), b = node( -100, 100 ), c = node( 0, 200 ), d = node( -100, 200 ), e = node( 100, 100 );
    g.createEdge( a, b );
    Edge ac = g.createEdge( a, c ), bd = g.createEdge( b, d );
    g.createEdge( d, e );
    assertDirectedDownwards( new Node[] { a, b, c, d, e }, ac, bd, g.createEdge( a, e ), g.createEdge( b, c ) );
  }

  @Test
  void aDirectedEdgeTiedThroughOneOfTwoUndirectedEdgesRunsDownwards()
  {
    // c->d shares its face with no other directed edge: tying a-b, f-b and c-f together to the
    // sides they were written with left no shape, and c->d ran up
    Node a = node( 0, 0 ), b = node( 100, 0 ), c = node( -100, 0 ), d = node( -100, 100 ), e = node( 0, 100 ), f = node( 0, 200 );
    g.createEdge( a, b );
    g.createEdge( c, a );
    Edge cd = g.createEdge( c, d ), ae = g.createEdge( a, e ), ef = g.createEdge( e, f );
    g.createEdge( f, b );
    g.createEdge( c, f );
    assertDirectedDownwards( new Node[] { a, b, c, d, e, f }, cd, ae, ef, g.createEdge( b, e ) );
  }

  @Test
  void directedEdgesWhoseChainsTakeOtherCountsOfTurnsRunDownwards()
  {
    // the counts of turns nearest to those of the whole faces left the chains no flow: the faces
    // stayed whole and f->h ran up
    Node a = node( 0, 0 ), b = node( 100, 0 ), c = node( 200, 0 ), d = node( 0, 100 ), e = node( 100, 100 ), f = node( 200, 100 ), h = node( 0, 200 );
    Edge ab = g.createEdge( a, b ), ac = g.createEdge( a, c );
    g.createEdge( b, d );
    g.createEdge( b, e );
    g.createEdge( f, c );
    Edge fh = g.createEdge( f, h );
    assertDirectedDownwards( new Node[] { a, b, c, d, e, f, h }, ab, ac, fh, g.createEdge( e, f ) );
  }

  @Test
  void directedEdgesWhoseChainsTakeOtherCountsInTwoFacesRunDownwards()
  {
    // no count of turns moved in one face alone gave the chains a flow, only one in each of two
    // faces that an undirected edge joins: the faces stayed whole, the ring of a turned over and
    // c->d ran level
    Node a = node( 329, 54 ), b = node( 386, 308 ), c = node( 106, 47 ), d = node( 343, 187 ), e = node( 158, 115 ), f = node( 319, 331 ), h = node( 13, 209 ), i = node( 88, 333 ), j = node( 333, 289 );
    g.createEdge( a, b );
    g.createEdge( c, a );
    Edge cd = g.createEdge( c, d );
    g.createEdge( e, d );
    Edge ef = g.createEdge( e, f ), fh = g.createEdge( f, h ), ai = g.createEdge( a, i ), ij = g.createEdge( i, j );
    g.createEdge( a, d );
    g.createEdge( f, i );
    Edge ai2 = g.createEdge( a, i ), ae = g.createEdge( a, e );
    g.createEdge( d, f );
    g.createEdge( j, d );
    assertDirectedDownwards( new Node[] { a, b, c, d, e, f, h, i, j }, cd, ef, fh, ai, ij, ai2, ae, g.createEdge( f, j ), g.createEdge( h, i ) );
  }

  @Test
  void directedEdgesTurningAlikeOutOfOneSideRunDownwards()
  {
    // a->b and a->c leave a by one side turning alike: the side run was broken the one way, which
    // left the faces no shape, then a kept no preset and a->c ran up
    Node a = node( 0, 0 ), b = node( 100, 0 ), c = node( 200, 0 ), d = node( 0, 100 ), e = node( 100, 100 ), f = node( 200, 100 ), h = node( 0, 200 );
    Edge ab = g.createEdge( a, b ), bc = g.createEdge( b, c );
    g.createEdge( b, d );
    g.createEdge( b, e );
    Edge ef = g.createEdge( e, f );
    g.createEdge( h, b );
    g.createEdge( b, c );
    g.createEdge( d, c );
    assertDirectedDownwards( new Node[] { a, b, c, d, e, f, h }, ab, bc, ef, g.createEdge( a, c ) );
  }

  @Test
  void directedEdgesRoundAnOuterFaceWithNoRoomAboveRunDownwards()
  {
    // the embedder took the triangle a->c, c->d, a->d as the outer face, both a-b inside it: a
    // keeps one edge a side, its upward side lay outside and a->c started upwards
    Node a = node( 299, 328 ), b = node( 151, 351 ), c = node( 142, 48 ), d = node( 54, 163 );
    g.createEdge( a, b );
    g.createEdge( a, b );
    Edge bc = g.createEdge( b, c ), ad = g.createEdge( a, d ), cd = g.createEdge( c, d );
    assertDirectedDownwards( new Node[] { a, b, c, d }, bc, ad, cd, g.createEdge( a, c ) );
  }

  @Test
  void aNodeDrawnAsARingWithNoEdgeDirectedKeepsApart()
  {
    // the compaction bent b's ring round other nodes, and b, placed by its small nodes, fell outside
    // the ring onto a: a parallel edge a->b got no length and SplitLayouter.joinPieces threw
    Node a = node( 397, 239 ), b = node( 96, 273 ), c = node( 377, 287 ), d = node( 255, 258 ), e = node( 275, 280 );
    g.createEdge( a, b );
    g.createEdge( b, c );
    g.createEdge( a, d );
    g.createEdge( c, e );
    g.createEdge( a, b );
    g.createEdge( a, b );
    g.createEdge( c, b );
    new DirectedEdgeLayouter().doLayout( g );
    assertOrthogonalPlaneAndApart( g, new Node[] { a, b, c, d, e } );
  }
}
