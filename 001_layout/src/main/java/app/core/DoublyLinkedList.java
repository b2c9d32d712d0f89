package app.core;

import java.util.AbstractSequentialList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list of cells (ListCell), each holding one value. Besides the java.util.List
 * view it hands out its cells, so callers can keep a cell and later remove it, insert next to it
 * or move it to another list in constant time. The size is kept, so size() is constant time too.
 * <p>
 * Unlinking a cell leaves the cell's own links as they were: a walk that unlinks the cell it
 * stands on can still step on from it. A cursor from cursor() is live: it walks the cells of the
 * list as they are when it steps.
 */
public class DoublyLinkedList extends AbstractSequentialList
{
  ListCell head;

  ListCell tail;

  int size;

  public DoublyLinkedList()
  {
  }

  /** A list of the elements of the collection, in its iteration order. */
  public DoublyLinkedList( Collection c )
  {
    addAll( c );
  }

  /** A list of the elements of the array. */
  public DoublyLinkedList( Object[] values )
  {
    for( int i = 0; i < values.length; i++ )
    {
      addLast( values[i] );
    }
  }

  /** A list of the elements of the cursor from its current position on; the cursor is walked to its end. */
  public DoublyLinkedList( Cursor c )
  {
    addAll( c );
  }

  /** A list of the elements of the iterator that are left; the iterator is used up. */
  public DoublyLinkedList( Iterator it )
  {
    while( it.hasNext() )
    {
      addLast( it.next() );
    }
  }

  // ---- size

  @Override
  public int size()
  {
    return size;
  }

  @Override
  public boolean isEmpty()
  {
    return size == 0;
  }

  /** Empties the list. The former cells keep their links. */
  @Override
  public void clear()
  {
    head = null;
    tail = null;
    size = 0;
  }

  // ---- adding values

  /** Appends the value in a new cell and returns the cell. */
  public ListCell addLast( Object value )
  {
    return linkLast( new ListCell( value ) );
  }

  /** Appends the value; always true (java.util.List). Use addLast for the new cell. */
  @Override
  public boolean add( Object value )
  {
    addLast( value );
    return true;
  }

  /** Puts the value in a new cell at the front and returns the cell. */
  public ListCell addFirst( Object value )
  {
    return linkFirst( new ListCell( value ) );
  }

  public ListCell addFirstNode( Object value ) { return addFirst( value ); }

  /** Inserts the value in a new cell before the given cell; a null cell appends it. */
  public ListCell insertBefore( Object value, ListCell ref )
  {
    return linkBefore( new ListCell( value ), ref );
  }

  /** Inserts the value in a new cell after the given cell; a null cell puts it at the front. */
  public ListCell insertAfter( Object value, ListCell ref )
  {
    return linkAfter( new ListCell( value ), ref );
  }

  /**
   * Appends the elements of the cursor from its current position on; the cursor is walked to its
   * end. True if an element was added.
   */
  public boolean addAll( Cursor c )
  {
    int before = size;
    for( ; c.ok(); c.next() )
    {
      addLast( c.current() );
    }
    return size != before;
  }

  public void addFromCursor( Cursor c ) { addAll( c ); }

  /** Moves the cells of the other list to the end of this one, as splice does. */
  public void appendList( DoublyLinkedList other )
  {
    splice( other );
  }

  public void append( DoublyLinkedList other ) { appendList( other ); }
  public void appendAll( DoublyLinkedList other ) { appendList( other ); }

  /** Moves all cells of the other list to the end of this one; the other list is left empty. */
  public void splice( DoublyLinkedList other )
  {
    if( other == this || other.head == null )
    {
      return;
    }
    if( tail == null )
    {
      head = other.head;
    }
    else
    {
      tail.next = other.head;
      other.head.prev = tail;
    }
    tail = other.tail;
    size += other.size;
    other.clear();
  }

  // ---- linking cells that belong to no list

  /** Links a cell that belongs to no list at the end and returns it. */
  public ListCell linkLast( ListCell cell )
  {
    cell.next = null;
    cell.prev = tail;
    if( tail == null )
    {
      head = cell;
    }
    else
    {
      tail.next = cell;
    }
    tail = cell;
    size++;
    return cell;
  }

  /** Links a cell that belongs to no list at the front and returns it. */
  public ListCell linkFirst( ListCell cell )
  {
    cell.prev = null;
    cell.next = head;
    if( head == null )
    {
      tail = cell;
    }
    else
    {
      head.prev = cell;
    }
    head = cell;
    size++;
    return cell;
  }

  /** Links a cell that belongs to no list before ref; a null ref links it at the end. */
  public ListCell linkBefore( ListCell cell, ListCell ref )
  {
    if( ref == null )
    {
      return linkLast( cell );
    }
    if( ref == head )
    {
      return linkFirst( cell );
    }
    cell.prev = ref.prev;
    cell.next = ref;
    ref.prev.next = cell;
    ref.prev = cell;
    size++;
    return cell;
  }

  /** Links a cell that belongs to no list after ref; a null ref links it at the front. */
  public ListCell linkAfter( ListCell cell, ListCell ref )
  {
    if( ref == null )
    {
      return linkFirst( cell );
    }
    if( ref == tail )
    {
      return linkLast( cell );
    }
    cell.next = ref.next;
    cell.prev = ref;
    ref.next.prev = cell;
    ref.next = cell;
    size++;
    return cell;
  }

  // ---- removing

  /**
   * Takes the cell out of this list and returns its value. The cell keeps its links, so a walk
   * can step on from it, and it can be linked again.
   */
  public Object unlink( ListCell cell )
  {
    if( cell.prev == null )
    {
      head = cell.next;
    }
    else
    {
      cell.prev.next = cell.next;
    }
    if( cell.next == null )
    {
      tail = cell.prev;
    }
    else
    {
      cell.next.prev = cell.prev;
    }
    size--;
    return cell.value;
  }

  public Object removeCell( ListCell cell ) { return unlink( cell ); }
  public Object remove( ListCell cell ) { return unlink( cell ); }

  /**
   * Removes the element the cursor stands on and returns it. A cursor of this list stays on the
   * removed cell, so its next() steps to the element that followed it. For any other cursor
   * the first element equal to its current one is removed.
   */
  public Object removeAtCursor( Cursor c )
  {
    if( c instanceof CellCursor && ( (CellCursor) c ).list == this )
    {
      return unlink( ( (CellCursor) c ).cell );
    }
    Object value = c.current();
    remove( value );
    return value;
  }

  /** Removes the first element and returns it. */
  public Object removeFirst()
  {
    return unlink( checkedCell( head ) );
  }

  public Object popFirst() { return removeFirst(); }
  public Object pop() { return removeFirst(); }

  /** Removes the last element and returns it. */
  public Object removeLast()
  {
    return unlink( checkedCell( tail ) );
  }

  public Object popLast() { return removeLast(); }

  // ---- reading values

  /** The first element; the list must not be empty. */
  public Object getFirst()
  {
    return checkedCell( head ).value;
  }

  public Object first() { return getFirst(); }

  /** The last element; the list must not be empty. */
  public Object getLast()
  {
    return checkedCell( tail ).value;
  }

  public Object last() { return getLast(); }

  @Override
  public Object get( int index )
  {
    return cellAt( index ).value;
  }

  /** The value at the index, or null outside the list, where get throws. */
  public Object valueAt( int index ) { return index >= 0 && index < size ? get( index ) : null; }

  // ---- cells

  /** The first cell, or null for an empty list. */
  public ListCell firstNode()
  {
    return head;
  }

  public ListCell firstCell() { return firstNode(); }

  /** The last cell, or null for an empty list. */
  public ListCell lastNode()
  {
    return tail;
  }

  public ListCell lastCell() { return lastNode(); }

  /** The cell after the given one, or null at the end. */
  public ListCell nextNode( ListCell cell )
  {
    return cell.next;
  }

  /** The cell after the given one; after the last cell comes the first. */
  public ListCell nextWrap( ListCell cell )
  {
    return cell.next != null ? cell.next : head;
  }

  public ListCell cyclicNext( ListCell cell ) { return nextWrap( cell ); }
  public ListCell cyclicSucc( ListCell cell ) { return nextWrap( cell ); }

  /** The cell before the given one; before the first cell comes the last. */
  public ListCell prevWrap( ListCell cell )
  {
    return cell.prev != null ? cell.prev : tail;
  }

  public Object nodeValue( ListCell cell )
  {
    return cell.value;
  }

  public void setNodeValue( ListCell cell, Object value )
  {
    cell.value = value;
  }

  /** The first cell whose value equals the given one, or null. */
  public ListCell findCell( Object value )
  {
    for( ListCell cell = head; cell != null; cell = cell.next )
    {
      if( value == null ? cell.value == null : value.equals( cell.value ) )
      {
        return cell;
      }
    }
    return null;
  }

  public ListCell cellOf( Object value ) { return findCell( value ); }

  /** The cell at the index, counted from 0. */
  public ListCell cellAt( int index )
  {
    if( index < 0 || index >= size )
    {
      throw new IndexOutOfBoundsException( "index " + index + ", size " + size );
    }
    ListCell cell;
    if( index < size / 2 )
    {
      for( cell = head; index > 0; index-- )
      {
        cell = cell.next;
      }
    }
    else
    {
      for( cell = tail, index = size - 1 - index; index > 0; index-- )
      {
        cell = cell.prev;
      }
    }
    return cell;
  }

  public ListCell nodeAt( int index ) { return cellAt( index ); }

  // ---- order

  /**
   * Sorts the list stably by the comparator; a null comparator sorts by natural order. The cells
   * are relinked, so each cell keeps its value.
   */
  @Override
  public void sort( Comparator comparator )
  {
    if( size < 2 )
    {
      return;
    }
    ListCell[] cells = new ListCell[size];
    int i = 0;
    for( ListCell cell = head; cell != null; cell = cell.next )
    {
      cells[i++] = cell;
    }
    Comparator byValue = comparator;
    Arrays.sort( cells, ( a, b ) -> byValue != null ? byValue.compare( a.value, b.value )
      : ( (Comparable) a.value ).compareTo( b.value ) );
    head = null;
    tail = null;
    size = 0;
    for( i = 0; i < cells.length; i++ )
    {
      linkLast( cells[i] );
    }
  }

  /** Sorts the list by the natural order of its values. */
  public void sortNatural()
  {
    sort( null );
  }

  /** Reverses the order of the cells. */
  public void reverse()
  {
    for( ListCell cell = head; cell != null; cell = cell.prev )
    {
      ListCell next = cell.next;
      cell.next = cell.prev;
      cell.prev = next;
    }
    ListCell first = head;
    head = tail;
    tail = first;
  }

  // ---- cursors and iterators

  /** A live cursor that starts at the first element. */
  public Cursor cursor()
  {
    return new ValueCursor( this );
  }

  @Override
  public ListIterator listIterator( int index )
  {
    if( index < 0 || index > size )
    {
      throw new IndexOutOfBoundsException( "index " + index + ", size " + size );
    }
    return new CellIterator( index == size ? null : cellAt( index ), index );
  }

  private ListCell checkedCell( ListCell cell )
  {
    if( cell == null )
    {
      throw new NoSuchElementException( "the list is empty" );
    }
    return cell;
  }

  /** The java.util view: it steps over the cells and removes, sets and adds through them. */
  private class CellIterator implements ListIterator
  {
    ListCell nextCell;

    ListCell lastReturned;

    int nextIndex;

    CellIterator( ListCell nextCell, int nextIndex )
    {
      this.nextCell = nextCell;
      this.nextIndex = nextIndex;
    }

    public boolean hasNext()
    {
      return nextIndex < size;
    }

    public Object next()
    {
      if( nextCell == null )
      {
        throw new NoSuchElementException();
      }
      lastReturned = nextCell;
      nextCell = nextCell.next;
      nextIndex++;
      return lastReturned.value;
    }

    public boolean hasPrevious()
    {
      return nextIndex > 0;
    }

    public Object previous()
    {
      ListCell cell = nextCell == null ? tail : nextCell.prev;
      if( cell == null )
      {
        throw new NoSuchElementException();
      }
      nextCell = cell;
      lastReturned = cell;
      nextIndex--;
      return cell.value;
    }

    public int nextIndex()
    {
      return nextIndex;
    }

    public int previousIndex()
    {
      return nextIndex - 1;
    }

    public void remove()
    {
      if( lastReturned == null )
      {
        throw new IllegalStateException();
      }
      if( lastReturned == nextCell )
      {
        // removed after previous(): the cursor moves on to the cell that followed
        nextCell = lastReturned.next;
      }
      else
      {
        nextIndex--;
      }
      unlink( lastReturned );
      lastReturned = null;
    }

    public void set( Object value )
    {
      if( lastReturned == null )
      {
        throw new IllegalStateException();
      }
      lastReturned.value = value;
    }

    public void add( Object value )
    {
      insertBefore( value, nextCell );
      nextIndex++;
      lastReturned = null;
    }
  }

  /**
   * A live cursor over the cells of a list. Stepping past either end leaves the cursor not ok;
   * a step back in from there reaches the end it left.
   */
  abstract static class CellCursor implements Cursor
  {
    final DoublyLinkedList list;

    ListCell cell;

    /** Which end the cursor left when it is not ok: -1 the start, 1 the end. */
    int side;

    CellCursor( DoublyLinkedList list )
    {
      this.list = list;
      this.cell = list.head;
      this.side = 1;
    }

    public boolean ok()
    {
      return cell != null;
    }

    public void next()
    {
      if( cell != null )
      {
        cell = cell.next;
        side = 1;
      }
      else if( side < 0 )
      {
        cell = list.head;
      }
    }

    public void prev()
    {
      if( cell != null )
      {
        cell = cell.prev;
        side = -1;
      }
      else if( side > 0 )
      {
        cell = list.tail;
      }
    }

    public void toFirst()
    {
      cell = list.head;
      side = 1;
    }

    public void toLast()
    {
      cell = list.tail;
      side = -1;
    }

    public int size()
    {
      return list.size;
    }

    /** Removes the current cell from the list and moves to the following one. */
    public void remove()
    {
      if( cell == null )
      {
        throw new NoSuchElementException( "the cursor is not on an element" );
      }
      ListCell removed = cell;
      next();
      list.unlink( removed );
    }

    Object value()
    {
      return cell != null ? cell.value : null;
    }

    /** One step in the direction, wrapping from one end to the other. */
    void wrap( int step )
    {
      ListCell to = cell == null ? null : step > 0 ? cell.next : cell.prev;
      cell = to != null ? to : step > 0 ? list.head : list.tail;
    }
  }

  /** The cursor of cursor(): current() is the value of the current cell. */
  static class ValueCursor extends CellCursor
  {
    ValueCursor( DoublyLinkedList list )
    {
      super( list );
    }

    public Object current()
    {
      return value();
    }
  }
}
