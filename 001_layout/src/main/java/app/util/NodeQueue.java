package app.util;

import java.util.NoSuchElementException;

/**
 * A first-in first-out queue of objects (nodes, and also markers or null), kept in a ring buffer
 * that grows when it is full.
 */
public class NodeQueue
{
  private Object[] elements;
  /** Slot of the first element. */
  private int head;
  private int count;

  /** Creates an empty queue with room for capacity elements before it grows. */
  public NodeQueue( int capacity )
  {
    elements = new Object[Math.max( capacity, 1 )];
  }

  /** Appends the element at the end of the queue. */
  public void enqueue( Object element )
  {
    if( count == elements.length )
    {
      Object[] grown = new Object[2 * elements.length];
      for( int i = 0; i < count; i++ ) grown[i] = elements[( head + i ) % elements.length];
      elements = grown;
      head = 0;
    }
    elements[( head + count ) % elements.length] = element;
    count++;
  }

  public void append( Object element ) { enqueue( element ); }
  public void offer( Object element ) { enqueue( element ); }
  public void push( Object element ) { enqueue( element ); }

  /** Removes and returns the first element; throws NoSuchElementException when empty. */
  public Object dequeue()
  {
    if( count == 0 ) throw new NoSuchElementException();
    Object first = elements[head];
    elements[head] = null;
    head = ( head + 1 ) % elements.length;
    count--;
    return first;
  }

  public Object poll() { return dequeue(); }
  public Object pop() { return dequeue(); }

  /** The first element, left in the queue; throws NoSuchElementException when empty. */
  public Object peek()
  {
    if( count == 0 ) throw new NoSuchElementException();
    return elements[head];
  }

  public boolean isEmpty()
  {
    return count == 0;
  }

  public int size()
  {
    return count;
  }

  public void clear()
  {
    while( count > 0 ) dequeue();
    head = 0;
  }
}
