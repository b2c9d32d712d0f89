/*
 * Bounded history held in a doubly linked list whose first cell, end, is a sentinel, with current
 * marking the position. takeNext returns current's item and steps back toward end, moveNext steps
 * forward again, and push drops every cell after current before appending. Capacity counts the
 * cells after the sentinel.
 */
package app.core;

public class History
{

  public History()
  {
    list = new DoublyLinkedList();
    // This is Integer.MAX_VALUE, so trimming never removes anything until setCapacity lowers it.
    capacity = 0x7fffffff;
    reset();
  }

  public void setCapacity( int capacity )
  {
    this.capacity = capacity;
    trim( capacity );
  }

  public int getCapacity()
  {
    return capacity;
  }

  public void push( Item entry )
  {
    // Unlinks newest first, so a push made after stepping back discards the stepped-over entries.
    for( ListCell cell = list.lastNode(); cell != current; cell = cell.prev() )
    {
      list.unlink( cell );
    }

    list.insertAfter( entry, current );
    current = current.next();
    trim( capacity );
  }

  public boolean hasEntries()
  {
    return current != end;
  }

  public void removeEntry( Item entry )
  {
    // Stops at the cell holding entry, which is kept, or at the sentinel; removing current resets
    // the list and ends the walk.
    for( ListCell cell = list.lastNode(); cell != end && cell.getValue() != entry; cell = cell.prev() )
    {
      list.unlink( cell );
      if( cell == current )
      {
        reset();
        break;
      }
    }

  }

  public void reset()
  {
    list.clear();
    // The new sentinel takes the value read from the old current cell.
    Object entry = current != null ? current.getValue() : null;
    end = list.addFirst( entry );
    current = end;
  }

  public Item takeNext()
  {
    if( !hasEntries() )
    {
      return null;
    }
    else
    {
      Item entry = (Item) current.getValue();
      current = current.prev();
      return entry;
    }
  }

  public boolean hasNext()
  {
    return current.next() != null;
  }

  public Item moveNext()
  {
    if( !hasNext() )
    {
      return null;
    }
    else
    {
      current = current.next();
      return (Item) current.getValue();
    }
  }

  public Object peek()
  {
    return current.getValue();
  }

  public boolean isCurrent( Object entry )
  {
    return current.getValue() == entry;
  }

  // drops the oldest entries, keeping their value in the end cell, and then the newest ones
  private void trim( int newCapacity )
  {
    if( newCapacity <= 0 )
    {
      reset();
    }
    else
    {
      // With capacity 2, entries A, B, C and current at C, size minus one is 3 and A is not
      // current, so A is unlinked into end, leaving 2.
      for( ; list.size() - 1 > newCapacity && list.firstNode().next() != current; end.setValue( list
        .unlink( list.firstNode().next() ) ) )
      {
      }

      // If the oldest entry is current, it is dropped as well and current falls back to the
      // sentinel.
      if( list.size() - 1 > newCapacity && list.firstNode().next() == current )
      {
        end.setValue( list.unlink( list.firstNode().next() ) );
        current = end;
      }
      for( ; list.size() - 1 > newCapacity; list.unlink( list.lastNode() ) )
      {
        if( list.lastNode() == current )
        {
          reset();
          break;
        }
      }

    }
  }

  private DoublyLinkedList list;

  private ListCell current;

  private ListCell end;

  private int capacity;
}
