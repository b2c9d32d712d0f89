package y.c.b.a.tree;

import app.core.Cursor;

/**
 * An element of a rooted tree: a tree node, or the data element kept for a tree node by a
 * TreeWrapper.
 */
public interface TreeElement
{
  /** The parent element; null for the root. */
  TreeElement getParent();

  /** The child elements, in the order they were added. */
  Cursor nodeCursor();

  boolean isLeaf();

  /**
   * True for an element the visitors pass over because there is nothing to do for it: the tree
   * root, which stands for no graph node, and the data element of a leaf.
   */
  boolean isVisited();
}
