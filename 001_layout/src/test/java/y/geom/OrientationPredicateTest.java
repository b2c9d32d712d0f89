package y.geom;

import static org.junit.jupiter.api.Assertions.*;

import geom.Geometry;
import geom.Point;
import org.junit.jupiter.api.Test;

class OrientationPredicateTest
{
  private final OrientationPredicate kernel = new OrientationPredicate();

  private int orientation( double[] a, double[] b, double[] c )
  {
    return kernel.compareOrientation( kernel.createPoint( a[0], a[1] ), kernel.createPoint( b[0], b[1] ),
      kernel.createPoint( c[0], c[1] ) );
  }

  @Test
  void filterDecidesClearCasesAndExactArithmeticTheRest()
  {
    // small coordinates: the double filter decides
    assertEquals( 1, orientation( new double[] { 0, 0 }, new double[] { 1, 0 }, new double[] { 0, 1 } ) );
    assertEquals( -1, orientation( new double[] { 0, 0 }, new double[] { 0, 1 }, new double[] { 1, 0 } ) );
    assertEquals( 0, orientation( new double[] { 0, 0 }, new double[] { 1, 1 }, new double[] { 3, 3 } ) );
    assertEquals( 3, kernel.filteredCount );

    // nearly collinear with large coordinates: the cross product is -1, which doubles round to 0
    double[] p0 = { 0, 0 }, p1 = { 1e8, 1e8 + 1 }, p2 = { 1e8 + 1, 1e8 + 2 };
    assertEquals( 0, Geometry.orientation( new Point( p0[0], p0[1] ), new Point( p1[0], p1[1] ), new Point( p2[0], p2[1] ) ) );
    assertEquals( -1, orientation( p0, p1, p2 ) );
    assertEquals( 0, orientation( p0, p1, new double[] { 2e8, 2e8 + 2 } ) );
    assertEquals( 3, kernel.filteredCount, "the exact cases are not counted as filtered" );

    // nearly collinear with small coordinates that are not whole numbers: the cross product is
    // one ulp of 2, inside the filter's bound, so the exact test decides that the point is left
    assertEquals( 1, orientation( new double[] { 0, 0 }, new double[] { 1, 1 }, new double[] { 2, 2 + Math.ulp( 2.0 ) } ) );

    // homogeneous points compare by their ratios: (1,1,3) is (1/3,1/3), on the diagonal
    HomogeneousPoint third = new HomogeneousPoint( new RealNumber( 1 ), new RealNumber( 1 ), new RealNumber( 3 ), kernel );
    assertEquals( 0, kernel.compareOrientation( kernel.createPoint( 0, 0 ), kernel.createPoint( 1, 1 ), third ) );
    HomogeneousPoint scaled = new HomogeneousPoint( new RealNumber( -2 ), new RealNumber( -2 ), new RealNumber( -6 ), kernel );
    assertEquals( third, scaled );
    scaled.normalize();
    assertEquals( "X: 1 Y: 1 W: 3", scaled.toString() );
  }
}
