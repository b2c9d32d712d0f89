package app.routing2;

import app.core.Edge;

/**
 * Steps through a cyclic order of edges and hands out each edge with the one after it.
 */
public interface EdgeOrderer
{
  boolean isValid();

  void next();

  void previous();

  void rewind();

  void release();

  /**
   * Returns the current edge and the one after it as an array of two edges.
   */
  Object getPair();

  int size();

  /**
   * Writes the current edge and the one after it into the first two slots of the array.
   */
  void applyEdgeOrder( Edge[] array );
}
