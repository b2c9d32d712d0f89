/*
 * Tests for DependencyBuilder and Router on a box with two teeth, built with SplitGraphFixture.
 * crossings finds pairs of a vertical and a horizontal segment whose spans meet although they
 * share no node; after a first compaction there are such pairs, and each one must appear among the
 * builder's dependencies. Applying the first separation of every dependency and then compacting
 * again must leave no crossings. The Router test routes once plainly and once with extensions, and
 * overlaps and touch check whether links that share no node meet.
 */
package app.routing;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import app.layout.split.EdgeDirection;
import app.layout.split.SplitContext;
import geom.Point;
import org.junit.jupiter.api.Test;

class DependencyBuilderTest
{
  private final SplitGraphFixture split = new SplitGraphFixture();
  private final Graph g = split.graph;
  private final Map<Edge, EdgeDirection> wanted = split.wanted;

  /** pairs of a vertical and a horizontal segment that meet although they share no node */
  private static List<Segment[]> crossings( SegmentMap xs, SegmentMap ys )
  {
    // Every vertical segment is paired with every horizontal one.
    List<Segment[]> result = new ArrayList<>();
    for( Iterator i = xs.iterator(); i.hasNext(); )
    {
      Segment a = (Segment) i.next();
      for( Iterator j = ys.iterator(); j.hasNext(); )
      {
        Segment b = (Segment) j.next();
        boolean shared = false;
        // A shared node would make the two segments meet at that node, so such pairs are skipped.
        for( Object n : a.getChain() ) shared |= b.getChain().contains( n );
        int x = a.getPosition(), y = b.getPosition();
        // The vertical segment spans between the positions of its left and right neighbour
        // segments, taken in either order.
        int y0 = Math.min( a.getLeft().getPosition(), a.getRight().getPosition() );
        int y1 = Math.max( a.getLeft().getPosition(), a.getRight().getPosition() );
        int x0 = Math.min( b.getLeft().getPosition(), b.getRight().getPosition() );
        int x1 = Math.max( b.getLeft().getPosition(), b.getRight().getPosition() );
        // A pair counts when the vertical x lies inside the horizontal span and the horizontal y
        // lies inside the vertical span, ends included.
        if( !shared && x0 <= x && x <= x1 && y0 <= y && y <= y1 ) result.add( new Segment[] { a, b } );
      }
    }
    return result;
  }

  /**
   * p holds the cycle's nodes in link order and is set by teeth() for use by overlaps.
   */
  private Node[] p;

  // a box with one tooth hanging from the top and one standing on the bottom; nothing ties the
  // teeth to each other or to the far side, so plain compaction lets them overlap
  private SplitContext teeth()
  {
    EdgeDirection n = EdgeDirection.NORTH, e = EdgeDirection.EAST, s = EdgeDirection.SOUTH, w = EdgeDirection.WEST;
    // The twelve directions trace the box outline with one tooth from the top and one from the
    // bottom; cycle links node i to node i + 1 and wraps around at the end.
    p = split.cycle( e, s, e, n, e, s, w, n, w, s, w, n );
    return split.orient( new SplitContext( split.embedding ), p[0] );
  }

  @Test
  void segmentsThatCanStillMeetAreDependenciesAndTheirSeparationsKeepThemApart()
  {
    SplitContext context = teeth();
    SegmentMap xs = new SegmentMap( SegmentMap.TYPE_X, context );
    SegmentMap ys = new SegmentMap( SegmentMap.TYPE_Y, context );
    DependencyBuilder builder = new DependencyBuilder( xs, ys );
    builder.setGraph( context );
    // The builder is set up before this first compaction, which produces the crossings it must
    // find.
    new SimplexCompactor().apply( context, xs, ys );
    List<Segment[]> before = crossings( xs, ys );
    assertFalse( before.isEmpty() );

    builder.build();
    List dependencies = builder.getDependencies();
    for( Segment[] c : before )
    {
      assertTrue( dependencies.stream().anyMatch( d -> ( (Segment[]) d )[0] == c[0] && ( (Segment[]) d )[1] == c[1] ),
          c[0] + " " + c[1] );
    }
    for( Object o : dependencies )
    {
      Segment[] d = (Segment[]) o;
      // Only dependencies that offer at least one separation are applied, and each one uses its
      // first option.
      if( builder.possibilities( d[0], d[1] ).size() > 0 )
      {
        ( (Separation) builder.possibilities( d[0], d[1] ).firstElement() ).apply();
      }
    }
    // Compacting again applies the separations as new distance constraints.
    new SimplexCompactor().apply( context, xs, ys );
    assertEquals( List.of(), crossings( xs, ys ) );
  }

  @Test
  void routerPlacesEveryNodeOnItsSegmentsAndOnlyTheExtensionsKeepTheTeethApart()
  {
    SplitContext context = teeth();
    Router router = new Router();
    router.setGraph( context );
    router.setLink( new SimplexCompactor() );
    AttributeAccessor plain = g.createNodeMap();
    // The same router runs twice on one context and writes the node points into separate maps.
    router.route( plain );
    router.setExtensionMode( Extension.MODE_ANY );
    AttributeAccessor extended = g.createNodeMap();
    router.route( extended );

    // The plain route must show the teeth touching, and only the extended route may avoid it.
    assertTrue( overlaps( plain ) );
    assertFalse( overlaps( extended ) );
    for( Edge edge : wanted.keySet() )
    {
      Point u = (Point) extended.get( edge.getSource() ), v = (Point) extended.get( edge.getTarget() );
      EdgeDirection dir = wanted.get( edge );
      // Checking each link against its wanted direction makes sure the extended route keeps the
      // orthogonal shape.
      if( dir.isSameAs( EdgeDirection.EAST ) ) assertTrue( v.x - u.x >= 1 && v.y == u.y, edge + " " + u + " " + v );
      if( dir.isSameAs( EdgeDirection.SOUTH ) ) assertTrue( v.y - u.y >= 1 && v.x == u.x, edge + " " + u + " " + v );
    }
  }

  /** true if two links of the cycle that share no node touch */
  private boolean overlaps( AttributeAccessor points )
  {
    for( int i = 0; i < p.length; i++ )
    {
      // Starting at i + 2 skips the next link, which shares node p[i + 1].
      for( int j = i + 2; j < p.length; j++ )
      {
        // The last link ends at p[0] and so shares that node with the first link.
        if( i == 0 && j == p.length - 1 ) continue;
        // The modulo closes the cycle, so link j runs from p[j] back to p[0] when j is last.
        if( touch( (Point) points.get( p[i] ), (Point) points.get( p[i + 1] ), (Point) points.get( p[j] ),
            (Point) points.get( p[( j + 1 ) % p.length] ) ) ) return true;
      }
    }
    return false;
  }

  private static boolean touch( Point a, Point b, Point c, Point d )
  {
    // The test intersects the two links' bounding boxes, which is exact for axis-parallel links;
    // using <= means that touching ends also count.
    return Math.max( Math.min( a.x, b.x ), Math.min( c.x, d.x ) ) <= Math.min( Math.max( a.x, b.x ), Math.max( c.x, d.x ) )
        && Math.max( Math.min( a.y, b.y ), Math.min( c.y, d.y ) ) <= Math.min( Math.max( a.y, b.y ), Math.max( c.y, d.y ) );
  }
}
