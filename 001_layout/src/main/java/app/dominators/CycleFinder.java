package app.dominators;

import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;

/**
 * Finds one cycle of a graph by depth-first search. The cycle is returned as its edges in cycle
 * order, so consecutive edges share a node; a graph without a cycle gives an empty list.
 */
public final class CycleFinder {
  private CycleFinder() {}

  /** An undirected cycle. */
  public static EdgeList findCycle(Graph graph) { return findCycle(graph, false); }

  /**
   * With directed set the cycle follows edge directions. Otherwise directions are ignored and
   * every edge is used once, so two parallel edges form a cycle; a self-loop is a cycle of one
   * edge in both modes.
   */
  public static EdgeList findCycle(Graph graph, boolean directed) {
    // the edge over which each node was discovered
    final Edge[] treeEdge = new Edge[graph.nodeCount()];
    final EdgeList cycle = new EdgeList();
    DepthFirstSearch dfs = new DepthFirstSearch() {
      protected void onEdgeTraversed(Edge e, Node target, boolean newTarget) {
        if (newTarget) {
          treeEdge[target.index()] = e;
        } else if (cycle.isEmpty() && nodeStates.get(target) == VISITED) {
          // target is on the search path: its tree path down to the node e leaves plus e closes
          // the cycle
          cycle.add(e);
          for (Node cur = e.getOpposite(target); cur != target; ) {
            Edge t = treeEdge[cur.index()];
            cycle.addFirst(t);
            cur = t.getOpposite(cur);
          }
        }
      }
    };
    dfs.setReuseEdges(directed);
    dfs.search(graph);
    return cycle;
  }
}
