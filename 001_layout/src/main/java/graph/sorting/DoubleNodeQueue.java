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

  /** Removes and returns the node with the smallest key. */
  Node poll();

  boolean contains( Node node );

  boolean isEmpty();
}
