package geometry.hull;

import static org.junit.jupiter.api.Assertions.*;

import app.core.DoublyLinkedList;
import geom.Point;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import y.geom.OrientationPredicate;

class ConvexHullTest
{
  @Test
  void exactKernelHullOfSquareWithCentre()
  {
    // model points go into the exact kernel through the mapper and come back out of it
    ProjectiveMapper mapper = new ProjectiveMapper( new OrientationPredicate() );
    List projected = new ArrayList();
    for( double[] p : new double[][] { { 10, 10 }, { 5, 5 }, { 0, 0 }, { 10, 0 }, { 0, 10 }, { 0, 0 } } )
    {
      projected.add( mapper.projectPoint( new Point( p[0], p[1] ) ) );
    }

    DoublyLinkedList hull = ConvexHull.convexHull( mapper.getProjection(), projected );

    List back = new ArrayList();
    for( Object h : hull ) back.add( mapper.toProjective( h ) );
    // from the largest point, counter-clockwise
    assertEquals( List.of( new Point( 10, 10 ), new Point( 0, 10 ), new Point( 0, 0 ), new Point( 10, 0 ) ), back );
    assertTrue( ConvexHull.isValidHull( mapper.getProjection(), projected, hull ) );

    // reversed, the hull has every point on its right: not valid
    List reversed = new ArrayList( hull );
    java.util.Collections.reverse( reversed );
    assertFalse( ConvexHull.isValidHull( mapper.getProjection(), projected, reversed ) );
  }
}
