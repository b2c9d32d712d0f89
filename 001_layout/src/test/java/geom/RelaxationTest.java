package geom;

import static org.junit.jupiter.api.Assertions.*;

import app.core.DoublyLinkedList;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class RelaxationTest
{
  @Test
  void reportsExactlyTheOverlappingPairs()
  {
    Rectangle2 a = new Rectangle2( 0, 0, 10, 10 );
    Rectangle2 b = new Rectangle2( 5, 5, 10, 10 );
    Rectangle2 c = new Rectangle2( 30, 30, 5, 5 );
    Rectangle2 d = new Rectangle2( 15, 15, 5, 5 ); // meets b in its corner only
    Rectangle2 e = new Rectangle2( 0, 0, -1, 5 ); // negative width: ignored
    Segment s = new Segment( new Point( 31, 40 ), new Point( 34, 31 ) ); // its box meets c
    DoublyLinkedList boxes = new DoublyLinkedList( new Object[] { a, b, c, d, e, s } );
    List<Object[]> pairs = new ArrayList<>();

    Relaxation.reportOverlaps( boxes, ( p, q ) -> pairs.add( new Object[] { p, q } ) );

    // each pair once, the box that starts later in x first; touching boxes count
    assertEquals( 3, pairs.size() );
    assertArrayEquals( new Object[] { b, a }, pairs.get( 0 ) );
    assertArrayEquals( new Object[] { d, b }, pairs.get( 1 ) );
    assertArrayEquals( new Object[] { s, c }, pairs.get( 2 ) );
  }
}
