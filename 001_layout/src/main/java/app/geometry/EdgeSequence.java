package app.geometry;

import app.core.DoublyLinkedList;
import app.core.Edge;

/**
 * The run of edges around a node between two neighbouring edges, followed by the quarter turns
 * and the gap of the sector between them (see CircularLayouter).
 */
public class EdgeSequence extends DoublyLinkedList
{
  public void add( Edge e )
  {
    super.add( e );
  }

  public void add( int value )
  {
    super.add( Integer.valueOf( value ) );
  }
}
