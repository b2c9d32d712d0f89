package app.geometry;

/**
 * A binary min-heap of queue entries with int keys. Each entry knows its slot in the heap, so its
 * key can be lowered and it can be removed without a search.
 */
class IndexedHeap
{
  private QueueEntry[] heap;
  private int size;

  IndexedHeap( int capacity )
  {
    heap = new QueueEntry[Math.max( 1, capacity )];
  }

  void clear()
  {
    for ( int i = 0; i < size; i++ )
    {
      heap[i] = null;
    }
    size = 0;
  }

  boolean isEmpty()
  {
    return size == 0;
  }

  void insert( int key, QueueEntry entry )
  {
    if ( size == heap.length )
    {
      QueueEntry[] larger = new QueueEntry[2 * heap.length];
      System.arraycopy( heap, 0, larger, 0, size );
      heap = larger;
    }
    entry.priority = key;
    entry.heapIndex = size;
    heap[size++] = entry;
    up( entry.heapIndex );
  }

  /**
   * The entry with the smallest key; it stays in the heap.
   */
  QueueEntry poll()
  {
    return size == 0 ? null : heap[0];
  }

  void decreaseKey( QueueEntry entry, int key )
  {
    entry.priority = key;
    up( entry.heapIndex );
  }

  void remove( QueueEntry entry )
  {
    int i = entry.heapIndex;
    size--;
    if ( i != size )
    {
      heap[i] = heap[size];
      heap[i].heapIndex = i;
      heap[size] = null;
      down( i );
      up( heap[i].heapIndex );
    }
    else
    {
      heap[size] = null;
    }
    entry.heapIndex = -1;
  }

  private void up( int i )
  {
    while ( i > 0 )
    {
      int parent = ( i - 1 ) / 2;
      if ( heap[parent].priority <= heap[i].priority )
      {
        break;
      }
      swap( i, parent );
      i = parent;
    }
  }

  private void down( int i )
  {
    while ( true )
    {
      int least = i;
      int left = 2 * i + 1;
      int right = left + 1;
      if ( left < size && heap[left].priority < heap[least].priority )
      {
        least = left;
      }
      if ( right < size && heap[right].priority < heap[least].priority )
      {
        least = right;
      }
      if ( least == i )
      {
        return;
      }
      swap( i, least );
      i = least;
    }
  }

  private void swap( int i, int j )
  {
    QueueEntry t = heap[i];
    heap[i] = heap[j];
    heap[j] = t;
    heap[i].heapIndex = i;
    heap[j].heapIndex = j;
  }
}
