/*
 * Tests for orthogonal compaction on a small split graph from SplitGraphFixture. context() links
 * eight node pairs in fixed compass directions and orients the split context from a. The first
 * test builds x and y segment maps, compacts them with SimplexCompactor and checks both the
 * directions and the resulting grid distances. The second test works on the x segment graph alone,
 * through computing longest paths, transitive reduction and separating two segments.
 */
package app.routing;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import app.layout.split.EdgeDirection;
import app.layout.split.SplitContext;
import org.junit.jupiter.api.Test;

class CompactionTest
{
  /**
   * The fixture supplies the graph, the embedding and the map of wanted directions that are shared
   * by every test.
   */
  private final SplitGraphFixture split = new SplitGraphFixture();
  private final Graph g = split.graph;
  private final Map<Edge, EdgeDirection> wanted = split.wanted;

  //   a - b - c
  //   |       |
  //   d - e - f - h
  //               |
  //               k
  private final Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
  private final Node e = g.createNode(), f = g.createNode(), h = g.createNode(), k = g.createNode();

  private SplitContext context()
  {
    split.link( a, b, EdgeDirection.EAST );
    split.link( b, c, EdgeDirection.EAST );
    split.link( a, d, EdgeDirection.SOUTH );
    split.link( c, f, EdgeDirection.SOUTH );
    split.link( d, e, EdgeDirection.EAST );
    split.link( e, f, EdgeDirection.EAST );
    split.link( f, h, EdgeDirection.EAST );
    // The link from k to h points NORTH, so h sits above k, as in the drawing.
    split.link( k, h, EdgeDirection.NORTH );
    return split.orient( new SplitContext( split.embedding ), a );
  }

  @Test
  void segmentsAreAlignedAndEveryLinkKeepsItsMinimumDistanceAtLeastSize()
  {
    SplitContext context = context();
    for( Edge edge : wanted.keySet() )
    {
      // Orienting must give every edge, and its reverse as well, the direction that the fixture
      // asked for.
      assertTrue( wanted.get( edge ).isSameAs( context.getDirection( edge ) ), edge.toString() );
    }

    SegmentMap xs = new SegmentMap( SegmentMap.TYPE_X, context );
    SegmentMap ys = new SegmentMap( SegmentMap.TYPE_Y, context );
    // There are five vertical segments (a-d, b, e, c-f, h-k) and three horizontal ones (a-b-c,
    // d-e-f-h, k).
    assertEquals( 5, xs.getSegmentCount() );
    assertEquals( 3, ys.getSegmentCount() );
    new SimplexCompactor().apply( context, xs, ys );

    for( Edge edge : wanted.keySet() )
    {
      int dx = xs.segmentOfNode( edge.getTarget() ).getPosition() - xs.segmentOfNode( edge.getSource() ).getPosition();
      int dy = ys.segmentOfNode( edge.getTarget() ).getPosition() - ys.segmentOfNode( edge.getSource() ).getPosition();
      EdgeDirection dir = wanted.get( edge );
      // An east link needs a step of at least one to the right and no vertical offset.
      if( dir.isSameAs( EdgeDirection.EAST ) ) assertTrue( dx >= 1 && dy == 0, edge + " " + dx + "," + dy );
      // A south link needs a step of at least one downward and no horizontal offset.
      if( dir.isSameAs( EdgeDirection.SOUTH ) ) assertTrue( dy >= 1 && dx == 0, edge + " " + dx + "," + dy );
    }
    // compact: three columns for a, b, c and one more for h; two rows and k below
    int x0 = xs.segmentOfNode( a ).getPosition();
    int y0 = ys.segmentOfNode( a ).getPosition();
    assertEquals( 3, xs.segmentOfNode( h ).getPosition() - x0 );
    assertEquals( 2, ys.segmentOfNode( k ).getPosition() - y0 );
    assertEquals( 1, xs.segmentOfNode( e ).getPosition() - x0 );
  }

  @Test
  void longestPathsReductionAndSeparationKeepTheDistancesBetweenSegments()
  {
    SegmentMap xs = new SegmentMap( SegmentMap.TYPE_X, context() );
    Segment ad = xs.segmentOfNode( a ), sb = xs.segmentOfNode( b ), se = xs.segmentOfNode( e );
    Segment cf = xs.segmentOfNode( c ), hk = xs.segmentOfNode( h );
    // The five edges match the five east links: ad to b, b to cf, ad to e, e to cf, and cf to hk.
    assertEquals( 5, xs.getGraph().edgeCount() );
    // Minimum distances exist only after computeLongestPaths, so asking for one earlier throws.
    assertThrows( RuntimeException.class, () -> xs.getMinDist( ad, cf ) );

    xs.computeLongestPaths();
    // From ad to cf the distance is 2, passing through either b or e.
    assertEquals( 2, xs.getMinDist( ad, cf ) );
    assertEquals( 3, xs.getMinDist( ad, hk ) );
    // b and e both lie between ad and cf, but neither one is ordered before the other.
    assertFalse( xs.areSeparated( sb, se ) );
    assertFalse( xs.areSeparated( hk, ad ) );
    // the closure edges come with the longest paths and go again in the reduction
    assertEquals( 9, xs.getGraph().edgeCount() );
    xs.reduceTransitive();
    assertEquals( 5, xs.getGraph().edgeCount() );

    // b before e: b's predecessor is now one further from e's successor
    xs.separate( sb, se );
    assertTrue( xs.areSeparated( sb, se ) );
    assertFalse( xs.areSeparated( se, sb ) );
    // With b now before e, the chain ad, b, e, cf needs three steps instead of two.
    assertEquals( 3, xs.getMinDist( ad, cf ) );
  }
}
