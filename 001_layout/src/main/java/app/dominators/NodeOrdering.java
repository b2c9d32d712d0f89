package app.dominators;

import app.core.Graph;
import app.core.Segment;

/**
 * Computes an ordering of the given graph nodes.
 *
 */
public interface NodeOrdering {

  /**
   * Implementations define the order; callers walk the returned segment with hasNext, getHead and
   * next.
   */
  Segment computeOrder(Graph g);

}
