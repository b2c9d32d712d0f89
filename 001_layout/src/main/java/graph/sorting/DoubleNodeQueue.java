package graph.sorting;

import app.core.Node;

/**
 * A priority queue of the nodes of a graph with double keys; the node with the smallest key comes
 * first. Each node is queued at most once.
 */
public interface DoubleNodeQueue
{
  void insert( Node node, double key );

  /** The new key is not larger than the old one. */
  void decreaseKey( Node node, double key );

  /** The new key is not smaller than the old one. */
  void increaseKey( Node node, double key );

  void updateKey( Node node, double key );

  /** Removes and returns the node with the smallest key. */
  Node poll();

  Node peek();

  double minKey();

  double getKey( Node node );

  void remove( Node node );

  boolean contains( Node node );

  boolean isEmpty();

  int size();

  void clear();

  void release();
}
