package app.dominators;

import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.EdgeCursor;
import java.util.HashMap;
import java.util.Map;

/**
 * Chooses a set of edges of small total cost whose removal leaves a directed graph acyclic (a
 * feedback edge set). Every cycle found pays the cheapest remaining cost of its edges from all of
 * them; edges paid off are taken out. Afterwards each taken edge that closes no cycle again is put
 * back, the latest first. The graph keeps its edges; those taken out come back at the end of its
 * edge lists.
 */
public final class EdgeWeightSolver {
  private EdgeWeightSolver() {}

  /**
   * Sets result true for the edges to remove and false for all others. Costs are read as doubles
   * and should be positive.
   */
  public static void solve(Graph graph, DataMap result, DataMap2 costs) {
    Map remaining = new HashMap();
    for (EdgeCursor edges = graph.edges(); edges.ok(); edges.next()) {
      Edge e = edges.edge();
      remaining.put(e, Double.valueOf(costs.getDouble(e)));
      result.setBoolean(e, false);
    }

    EdgeList taken = new EdgeList();
    EdgeList cycle;
    while (!(cycle = CycleFinder.findCycle(graph, true)).isEmpty()) {
      double min = Double.POSITIVE_INFINITY;
      for (EdgeCursor c = cycle.edges(); c.ok(); c.next()) {
        min = Math.min(min, ((Double) remaining.get(c.edge())).doubleValue());
      }
      for (EdgeCursor c = cycle.edges(); c.ok(); c.next()) {
        Edge e = c.edge();
        double left = ((Double) remaining.get(e)).doubleValue() - min;
        remaining.put(e, Double.valueOf(left));
        if (left <= 0) {
          graph.hideEdge(e);
          taken.push(e);
        }
      }
    }

    // Put back what is not needed: an edge closes a cycle when its source is reachable from its
    // target.
    EdgeList removed = new EdgeList();
    boolean[] reached = new boolean[graph.nodeCount()];
    while (!taken.isEmpty()) {
      Edge e = taken.pop();
      Connectivity.markReachable(graph, e.getTarget(), true, reached);
      if (reached[e.getSource().index()]) {
        removed.add(e);
        result.setBoolean(e, true);
      } else {
        graph.reinsertEdge(e);
      }
    }
    while (!removed.isEmpty()) {
      graph.reinsertEdge(removed.pop());
    }
  }
}
