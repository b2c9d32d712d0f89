/*
 * Checks PolygonRegion over points made by OrientationPredicate. regionOf sorts a point into
 * IN_REGION, OFF_REGION or ON_REGION. locate gives 1, -1 or 0, with signs that follow the
 * polygon's orientation. The boolean flag chooses between keeping a clockwise point order,
 * reported as CHANGED_ORIENTATION, and turning it, reported as SAME_ORIENTATION. A concave U shape
 * checks the notch and a corner, and pointsOnRegion gives back a boundary point once for each side
 * it lies on.
 */
package y.geom;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PolygonRegionTest
{
  private final OrientationPredicate kernel = new OrientationPredicate();

  private Object[] polygon( double[][] xy )
  {
    // Points are kept as plain Objects because the region takes them in that form.
    Object[] points = new Object[xy.length];
    for( int i = 0; i < xy.length; i++ ) points[i] = kernel.createPoint( xy[i][0], xy[i][1] );
    return points;
  }

  private int region( PolygonRegion r, double x, double y )
  {
    return r.regionOf( kernel.createPoint( x, y ) );
  }

  @Test
  void unitSquareInsideOutsideOn()
  {
    // The unit square in counterclockwise order, kept as given.
    PolygonRegion square = new PolygonRegion( polygon( new double[][] { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } } ), true,
      kernel );

    assertEquals( PolygonRegion.IN_REGION, region( square, 0.5, 0.5 ) );
    assertEquals( PolygonRegion.OFF_REGION, region( square, 2, 2 ) );
    assertEquals( PolygonRegion.OFF_REGION, region( square, 0.5, 1.5 ) );
    // Points on a side and on a corner both count as ON_REGION.
    assertEquals( PolygonRegion.ON_REGION, region( square, 0, 0.5 ) );
    assertEquals( PolygonRegion.ON_REGION, region( square, 1, 0.5 ) );
    assertEquals( PolygonRegion.ON_REGION, region( square, 1, 1 ) );
    assertEquals( PolygonRegion.SAME_ORIENTATION, square.getOrientation() );
    // For this counterclockwise order, an inside point locates as 1.
    assertEquals( 1, square.locate( kernel.createPoint( 0.5, 0.5 ) ) );
  }

  @Test
  void orientationAndConcavePolygon()
  {
    // the square clockwise, starting at another corner
    double[][] clockwise = { { 0, 1 }, { 1, 1 }, { 1, 0 }, { 0, 0 } };
    PolygonRegion kept = new PolygonRegion( polygon( clockwise ), true, kernel );
    assertEquals( PolygonRegion.CHANGED_ORIENTATION, kept.getOrientation() );
    // With the clockwise order kept, the signs flip: inside gives -1 and outside gives 1, while a
    // point on a side still gives 0.
    assertEquals( -1, kept.locate( kernel.createPoint( 0.5, 0.5 ) ) );
    assertEquals( 1, kept.locate( kernel.createPoint( 3, 0.5 ) ) );
    assertEquals( 0, kept.locate( kernel.createPoint( 0.5, 1 ) ) );

    // With false the order is turned, so orientation and signs match the counterclockwise square.
    PolygonRegion turned = new PolygonRegion( polygon( clockwise ), false, kernel );
    assertEquals( PolygonRegion.SAME_ORIENTATION, turned.getOrientation() );
    assertEquals( 1, turned.locate( kernel.createPoint( 0.5, 0.5 ) ) );

    // a U shape: the notch between the arms is outside
    PolygonRegion u = new PolygonRegion(
      polygon( new double[][] { { 0, 0 }, { 3, 0 }, { 3, 3 }, { 2, 3 }, { 2, 1 }, { 1, 1 }, { 1, 3 }, { 0, 3 } } ), true,
      kernel );
    assertEquals( PolygonRegion.OFF_REGION, region( u, 1.5, 2 ) );
    assertEquals( PolygonRegion.IN_REGION, region( u, 0.5, 2 ) );
    assertEquals( PolygonRegion.IN_REGION, region( u, 1.5, 0.5 ) );
    // (1.5, 1) lies on the notch's bottom side from (2, 1) to (1, 1).
    assertEquals( PolygonRegion.ON_REGION, region( u, 1.5, 1 ) );
    // straight below the inner corner (2, 1): the corner counts for one of its two sides only
    assertEquals( PolygonRegion.IN_REGION, region( u, 2, 0.5 ) );

    // a corner lies on its two sides, so it is given back twice; an inner point on none
    Object corner = kernel.createPoint( 2, 1 );
    assertArrayEquals( new Object[] { corner, corner }, u.pointsOnRegion( corner ) );
    // An inside point lies on no side, so the array is empty.
    assertEquals( 0, u.pointsOnRegion( kernel.createPoint( 0.5, 2 ) ).length );
  }
}
