package app.dominators;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;

/**
 * Depth-first numberings, topological order and the acyclicity test of a directed graph. The
 * search follows out-edges and starts a new tree at every unvisited node in graph order.
 * Arrays are indexed by node index.
 */
public final class Acyclic {
  private Acyclic() {}

  /**
   * Writes the completion (post-order) number of every node, 0 to nodeCount - 1. On an acyclic
   * graph every edge runs from a higher to a lower number; an edge running upwards is a back edge
   * of a cycle.
   */
  public static void dfsNumbering(Graph graph, int[] numbers) {
    Node[] finished = new Node[graph.nodeCount()];
    search(graph, finished);
    for (int i = 0; i < finished.length; i++) {
      numbers[finished[i].index()] = i;
    }
  }

  /** The nodes in the order the depth-first search finishes them. */
  public static EdgePath dfsOrder(Graph graph) {
    Node[] finished = new Node[graph.nodeCount()];
    search(graph, finished);
    return new EdgePath(finished);
  }

  /**
   * The nodes in reverse completion order: a topological order when the graph is acyclic, so
   * every edge leads from an earlier to a later node.
   */
  public static EdgePath topologicalSort(Graph graph) {
    EdgePath order = dfsOrder(graph);
    order.reverse();
    return order;
  }

  /**
   * Writes each node's position in topologicalSort order and returns whether the graph has no
   * directed cycle. The positions are written in either case.
   */
  public static boolean isAcyclic(Graph graph, int[] positions) {
    Node[] finished = new Node[graph.nodeCount()];
    boolean acyclic = search(graph, finished);
    int last = finished.length - 1;
    for (int i = 0; i <= last; i++) {
      positions[finished[i].index()] = last - i;
    }
    return acyclic;
  }

  /** The nodes ordered by the position each has in positions (a permutation of 0..n-1). */
  public static EdgePath nodesByIndex(Graph graph, int[] positions) {
    Node[] ordered = new Node[graph.nodeCount()];
    for (Segment nodes = graph.nodes(); nodes.ok(); nodes.next()) {
      Node node = nodes.getHead();
      ordered[positions[node.index()]] = node;
    }
    return new EdgePath(ordered);
  }

  /** Stores for every node of the list its position in the list, counted from 0. */
  public static void mapPositions(EdgePath nodes, AttributeAccessor positions) {
    int i = 0;
    for (Segment cursor = nodes.nodes(); cursor.ok(); cursor.next()) {
      positions.setInt(cursor.getHead(), i++);
    }
  }

  /**
   * Depth-first search over out-edges. Fills finished with the nodes in completion order and
   * returns false when an edge leads to a node still on the search path.
   */
  private static boolean search(Graph graph, final Node[] finished) {
    final boolean[] acyclic = {true};
    DepthFirstSearch dfs = new DepthFirstSearch() {
      protected void onEdgeTraversed(Edge e, Node target, boolean newTarget) {
        if (!newTarget && nodeStates.get(target) == VISITED) acyclic[0] = false;
      }

      protected void onNodeFinished(Node n, int preorder, int postorder) {
        finished[postorder - 1] = n;
      }
    };
    dfs.setReuseEdges(true);
    dfs.search(graph);
    return acyclic[0];
  }
}
