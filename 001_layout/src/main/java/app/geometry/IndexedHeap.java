package app.geometry;

import app.util.Accessors;
import graph.sorting.IntKeyQueue;

/**
 * The queue of MinCostFlowRouter: queue entries by int keys, with lowering of keys and removal of
 * single entries.
 */
class IndexedHeap
{
  private final IntKeyQueue queue;

  IndexedHeap( int capacity )
  {
    Accessors.ElementMap handles = Accessors.newAccessor();
    queue = new IntKeyQueue( capacity, handles, handles );
  }

  void clear()
  {
    queue.clear();
  }

  boolean isEmpty()
  {
    return queue.isEmpty();
  }

  void insert( int key, QueueEntry entry )
  {
    queue.insert( entry, key );
  }

  /**
   * The entry with the smallest key; it stays in the queue.
   */
  QueueEntry poll()
  {
    return (QueueEntry) queue.peek();
  }

  void decreaseKey( QueueEntry entry, int key )
  {
    queue.decreaseKey( entry, key );
  }

  void remove( QueueEntry entry )
  {
    queue.remove( entry );
  }
}
