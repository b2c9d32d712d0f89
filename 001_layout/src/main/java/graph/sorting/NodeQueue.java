package graph.sorting;

import app.core.Node;

/**
 * A priority queue of the nodes of a graph with object keys in the order of a comparator; the
 * node with the smallest key comes first. Each node is queued at most once.
 */
public interface NodeQueue
{
  void insert( Node node, Object key );

  void decreaseKey( Node node, Object key );

  void increaseKey( Node node, Object key );

  void updateKey( Node node, Object key );

  /** Removes and returns the node with the smallest key. */
  Node poll();

  Node peek();

  /** The smallest key. */
  Object peekValue();

  /** The key of a queued node. */
  Object getValue( Node node );

  void remove( Node node );

  boolean contains( Node node );

  boolean isEmpty();

  int size();

  void clear();
}
