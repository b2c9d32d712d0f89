package app.core;

/**
 * The iterator of the graph's internal chain (NodeList): it stands on a node or an edge and
 * steps in both directions, wrapping where asked.
 */
interface NodeIterator
{
  boolean hasNext();

  void advance();

  void retreat();

  void resetToLast();

  void resetToFirst();

  int getSize();

  Object getCurrent();

  Node asNode();

  Edge asEdge();

  void advanceWrap();

  void retreatWrap();
}
