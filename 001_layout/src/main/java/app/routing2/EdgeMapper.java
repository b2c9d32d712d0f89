/*
 * Declares a single operation that maps a given edge to an edge.
 */
package app.routing2;

import app.core.Edge;

public interface EdgeMapper {
  public Edge mapEdge(Edge edge);
}
