package graph.sorting;

import app.core.Node;

/**
 * A priority queue of the nodes of a graph with int keys; the node with the smallest key comes
 * first. Each node is queued at most once.
 */
public interface PriorityQueue
{
  void insert( Node node, int key );

  /** Removes and returns the node with the smallest key. */
  Node poll();

  /** Gives a queued node a new key. */
  void updateKey( Node node, int key );

  boolean contains( Node node );

  boolean isEmpty();

  void clear();

  /** Releases what the queue holds on the graph; the queue is not used afterwards. */
  void dispose();

  default void put( Node node, int key ) { insert( node, key ); }
  default void update( Node node, int key ) { updateKey( node, key ); }
  default Node pop() { return poll(); }
}
