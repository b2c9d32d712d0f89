package geom;

import static org.junit.jupiter.api.Assertions.*;

import app.core.DoublyLinkedList;
import org.junit.jupiter.api.Test;

class ConvexHullTest
{
  private static DoublyLinkedList points( double[][] xy )
  {
    DoublyLinkedList l = new DoublyLinkedList();
    for( double[] p : xy ) l.add( new Point( p[0], p[1] ) );
    return l;
  }

  @Test
  void squareWithCentreGivesItsFourCornersClockwise()
  {
    DoublyLinkedList in = points( new double[][] { { 10, 10 }, { 5, 5 }, { 0, 0 }, { 10, 0 }, { 0, 10 } } );

    DoublyLinkedList hull = Geometry.convexHull( in );

    // from the smallest point, clockwise with y pointing up
    assertArrayEquals( new Object[] { new Point( 0, 0 ), new Point( 0, 10 ), new Point( 10, 10 ), new Point( 10, 0 ) },
      hull.toArray() );
    assertEquals( new Point( 10, 10 ), in.getFirst(), "the input keeps its order" );
  }

  @Test
  void duplicatesAndCollinearPointsCollapse()
  {
    // repeated first point, a point on an edge and a repeated later point
    DoublyLinkedList hull = Geometry.convexHull(
      points( new double[][] { { 0, 0 }, { 0, 0 }, { 5, 0 }, { 10, 0 }, { 0, 10 }, { 10, 0 } } ) );
    assertArrayEquals( new Object[] { new Point( 0, 0 ), new Point( 0, 10 ), new Point( 10, 0 ) }, hull.toArray() );

    // all points equal, or all on one line: the ends remain
    assertArrayEquals( new Object[] { new Point( 3, 3 ) },
      Geometry.convexHull( points( new double[][] { { 3, 3 }, { 3, 3 } } ) ).toArray() );
    assertArrayEquals( new Object[] { new Point( 0, 0 ), new Point( 3, 3 ) },
      Geometry.convexHull( points( new double[][] { { 2, 2 }, { 0, 0 }, { 3, 3 }, { 1, 1 } } ) ).toArray() );
    assertTrue( Geometry.convexHull( new DoublyLinkedList() ).isEmpty() );
  }
}
