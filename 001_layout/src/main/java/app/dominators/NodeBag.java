package app.dominators;

import app.core.Node;

/**
 * A bag of nodes filed under integer levels, from which the node of the highest filled level is
 * taken first.
 */
interface NodeBag {
  /** Removes and returns a node of the highest filled level, or null when the bag is empty. */
  Node poll();

  /** Files the node under the level, which then counts as filled. */
  void pushNode(Node node, int level);

  /** Files the node under the level without raising the highest filled level. */
  void pushNodeAt(Node node, int level);

  boolean isEmpty();

  void clear();
}
