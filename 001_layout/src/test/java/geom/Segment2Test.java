package geom;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class Segment2Test
{
  private static final double MAX = Double.MAX_VALUE;

  /** The entries as x, y, value triples. */
  private static List<List<Double>> entries( Segment2 s )
  {
    List<List<Double>> l = new ArrayList<>();
    for( Segment2.Entry e = s.firstEntry(); e != null; e = s.nextEntry( e ) )
    {
      l.add( List.of( s.getX( e ), s.getY( e ), s.getValue( e ) ) );
    }
    return l;
  }

  @Test
  void mergesKeepTheLargerOrTheSmallerValue()
  {
    // a profile open below, raised by two obstacles that overlap in [4, 6)
    Segment2 top = new Segment2( -MAX );
    top.add( 0, 6, 10 );
    top.add( 4, 8, 20 );
    top.add( 1, 3, 5 ); // lower than what is there: no change
    assertEquals( List.of( List.of( -MAX, 0.0, -MAX ), List.of( 0.0, 4.0, 10.0 ), List.of( 4.0, 8.0, 20.0 ),
      List.of( 8.0, MAX, -MAX ) ), entries( top ) );
    assertSame( top.lastEntry(), top.firstEntry().next().next().next() );

    // min merge over a bounded line; a merge beyond the line extends it, with open space in a gap
    Segment2 left = new Segment2( 0, 10, 0 );
    left.insert( 2, 4, -5 );
    left.insert( 12, 14, -1 );
    assertEquals( List.of( List.of( 0.0, 2.0, 0.0 ), List.of( 2.0, 4.0, -5.0 ), List.of( 4.0, 10.0, 0.0 ),
      List.of( 10.0, 12.0, MAX ), List.of( 12.0, 14.0, -1.0 ) ), entries( left ) );
    assertEquals( -5, left.getTop() );
    assertEquals( MAX, left.getMax() );

    // whole lines merge entry by entry; copyFrom replaces
    Segment2 a = new Segment2( 0, 10, 1 );
    Segment2 b = new Segment2( 5, 15, 3 );
    b.insert( 5, 7, -2 );
    a.add( b );
    assertEquals( List.of( List.of( 0.0, 7.0, 1.0 ), List.of( 7.0, 15.0, 3.0 ) ), entries( a ) );
    a.subtract( new Segment2( -2, 2, -4 ) );
    assertEquals( List.of( List.of( -2.0, 2.0, -4.0 ), List.of( 2.0, 7.0, 1.0 ), List.of( 7.0, 15.0, 3.0 ) ), entries( a ) );
    Segment2 copy = new Segment2( 0 );
    copy.copyFrom( a );
    assertEquals( entries( a ), entries( copy ) );
  }

  @Test
  void distanceIsTheSmallestGapWhereBothLinesLie()
  {
    // the right contour of a placed subtree and the left contour of the next one
    Segment2 right = new Segment2( 0, 10, 30 );
    right.add( 10, 20, 50 );
    Segment2 next = new Segment2( 0, 5, 100 );
    next.add( 5, 30, 60 );
    assertEquals( 10, right.distanceTo( next ) ); // at [10, 20): 60 - 50
    assertEquals( 10, right.gapTo( next ) );

    // no common positions, or open space on one side: no gap
    assertEquals( MAX, right.distanceTo( new Segment2( 20, 40, 0 ) ) );
    assertEquals( MAX, new Segment2( -MAX ).distanceTo( new Segment2( 5 ) ) );

    // shift moves the values, setOffsetY the positions
    right.shift( 5 );
    assertEquals( 5, right.distanceTo( next ) );
    right.setOffsetY( 10 ); // now [10, 20) at 35 and [20, 30) at 55
    assertEquals( 5, right.distanceTo( next ) );
    assertEquals( 25, right.distanceTo( new Segment2( 0, 20, 60 ) ) );
    assertEquals( 55, right.getMax() );
    assertEquals( 35, right.getTop() );
  }
}
