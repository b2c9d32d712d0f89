package geom;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GeometryPrimitivesTest
{
  private static final double EPS = 1e-9;

  private static void assertPoint( double x, double y, Point p )
  {
    assertEquals( x, p.x, EPS );
    assertEquals( y, p.y, EPS );
  }

  @Test
  void circleThroughThreePointsAndThroughTwoWithRadius()
  {
    Circle c = new Circle( new Point( 0, 0 ), new Point( 2, 0 ), new Point( 0, 2 ) );
    assertPoint( 1, 1, c.getCenter() );
    assertEquals( Math.sqrt( 2 ), c.getRadius(), EPS );
    assertThrows( IllegalArgumentException.class,
      () -> new Circle( new Point( 0, 0 ), new Point( 1, 1 ), new Point( 2, 2 ) ) );

    // two points and a radius: the centre lies left of P->Q
    Circle d = new Circle( new Point( 0, 0 ), new Point( 2, 0 ), Math.sqrt( 2 ) );
    assertPoint( 1, 1, d.getCenter() );

    // the circle leaves the box [1,3]x[1,3] through its top and its left side; the two points
    // are ordered by their angles, turned so that the box centre lies at angle 0
    Point[] hits = c.intersectWithBox( new Point( 1, 1 ), new Dimension2D( 2, 2 ) );
    assertEquals( 2, hits.length );
    assertPoint( 1, 1 + Math.sqrt( 2 ), hits[0] );
    assertPoint( 1 + Math.sqrt( 2 ), 1, hits[1] );
    // a horizontal line through the centre gives the two points ordered by x
    Point[] line = c.intersectWithLine( new LineSegment( new Point( -5, 1 ), new Point( 5, 1 ) ) );
    assertPoint( 1 - Math.sqrt( 2 ), 1, line[0] );
    assertPoint( 1 + Math.sqrt( 2 ), 1, line[1] );
    assertNull( c.intersectWithVertical( 10 ) );
  }

  @Test
  void segmentIntersection()
  {
    Segment s1 = new Segment( new Point( 0, 0 ), new Point( 2, 2 ) );
    Segment s2 = new Segment( new Point( 0, 2 ), new Point( 2, 0 ) );
    assertPoint( 1, 1, Segment.intersection( s1, s2 ) );
    assertTrue( Geometry.segmentsIntersect( 0, 0, 2, 2, 0, 2, 2, 0 ) );

    // a vertical segment against a sloped one, in either order
    Segment v = new Segment( new Point( 1, -1 ), new Point( 1, 3 ) );
    assertPoint( 1, 1, Segment.intersection( v, s1 ) );
    assertPoint( 1, 1, Segment.intersection( s1, v ) );

    // parallel segments and segments that would meet beyond an end do not intersect
    assertNull( Segment.intersection( s1, new Segment( new Point( 0, 1 ), new Point( 2, 3 ) ) ) );
    assertNull( Segment.intersection( s1, new Segment( new Point( 3, 0 ), new Point( 4, -1 ) ) ) );
    assertFalse( Geometry.segmentsIntersect( 0, 0, 2, 0, 3, 0, 4, 0 ) );

    // the infinite lines of two segments still meet
    assertPoint( 3.5, 3.5, LineSegment.intersect( s1.toLineEquation(),
      new LineSegment( new Point( 3, 4 ), new Point( 4, 3 ) ) ) );

    // a box corner on the segment counts as contained; a crossing box is hit
    assertTrue( s1.containsPoint( new Point( 0.5, 0.5 ) ) );
    assertFalse( s1.containsPoint( new Point( 0.5, 0.6 ) ) );
    assertFalse( s1.intersects( new Rectangle2( 1.5, 0, 0.4, 1 ) ) );
    assertTrue( s1.intersects( new Rectangle2( 0.5, 0, 1, 1 ) ) );
  }

  @Test
  void parallelSlopedLinesDoNotMeet()
  {
    assertNull( LineSegment.intersect( new LineSegment( new Point( 0, 0 ), new Point( 2, 2 ) ),
      new LineSegment( new Point( 0, 1 ), new Point( 2, 3 ) ) ) );
  }

  @Test
  void orientationAndInCircle()
  {
    Point a = new Point( 0, 0 ), b = new Point( 1, 0 ), c = new Point( 0, 1 );
    assertEquals( 1, Geometry.orientation( a, b, c ) );
    assertTrue( Geometry.isLeftTurn( a, b, c ) );
    assertTrue( Geometry.isRightTurn( a, c, b ) );
    assertTrue( Geometry.isCollinear( a, b, new Point( 5, 0 ) ) );
    assertEquals( 1, Geometry.inCircle( a, b, c, new Point( 0.5, 0.5 ) ) );
    assertEquals( -1, Geometry.inCircle( a, b, c, new Point( 2, 2 ) ) );
    assertEquals( 0, Geometry.inCircle( a, b, c, new Point( 1, 1 ) ) );
  }

  @Test
  void pathSegmentsByIndexEndWithNull()
  {
    PointPath path = new PointPath( new Point[] { new Point( 0, 0 ), new Point( 3, 4 ), new Point( 3, 10 ) } );
    assertEquals( new Point( 3, 4 ), path.segmentAt( 1 ).getStart() );
    assertEquals( new Point( 3, 10 ), path.segmentAt( 1 ).getEnd() );
    assertNull( path.segmentAt( 2 ) );
  }
}
