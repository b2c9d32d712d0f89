package app.dominators;

import app.core.DataMap;
import app.core.DataMap2;
import app.core.Graph;
import app.core.Node;

/**
 * Maximum flow between two nodes, computed by PushRelabelMaxFlow.
 */
public final class MaxFlow {
  private MaxFlow() {}

  /**
   * Returns the maximum flow value from source to sink and writes each edge's flow into flowMap.
   * A capacity of Integer.MAX_VALUE counts as infinite; source == sink throws a GraphException.
   */
  public static int computeMaxFlow(Graph graph, Node source, Node sink, DataMap2 capacities, DataMap flowMap) {
    return new PushRelabelMaxFlow().maxFlow(graph, source, sink, capacities, flowMap);
  }
}
