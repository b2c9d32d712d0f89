package app.dominators;

import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;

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
    int n = graph.nodeCount();
    // 0 = unseen, 1 = on the search path, 2 = finished
    byte[] state = new byte[n];
    // the edge over which each node on the path was reached
    Edge[] treeEdge = new Edge[n];
    boolean[] used = new boolean[graph.edgeCount()];
    Node[] pathNodes = new Node[n];
    // Each path entry walks its out-edges, then (undirected) its in-edges.
    Edge[] pathEdges = new Edge[n];
    boolean[] inPhase = new boolean[n];
    for (Segment roots = graph.nodes(); roots.ok(); roots.next()) {
      Node root = roots.getHead();
      if (state[root.index()] != 0) continue;
      int top = 0;
      pathNodes[0] = root;
      pathEdges[0] = root.firstOutEdge();
      inPhase[0] = false;
      state[root.index()] = 1;
      while (top >= 0) {
        Node node = pathNodes[top];
        Edge e = pathEdges[top];
        if (e == null && !directed && !inPhase[top]) {
          inPhase[top] = true;
          e = pathEdges[top] = node.firstInEdge();
        }
        if (e == null) {
          state[node.index()] = 2;
          top--;
          continue;
        }
        pathEdges[top] = inPhase[top] ? e.getNextIn() : e.getNextOut();
        if (!directed) {
          if (used[e.getIndex()]) continue;
          used[e.getIndex()] = true;
        }
        Node next = e.getOpposite(node);
        int s = state[next.index()];
        if (s == 0) {
          state[next.index()] = 1;
          treeEdge[next.index()] = e;
          pathNodes[++top] = next;
          pathEdges[top] = next.firstOutEdge();
          inPhase[top] = false;
        } else if (s == 1) {
          // next is on the path: its tree path down to node plus e closes the cycle
          EdgeList cycle = new EdgeList();
          cycle.add(e);
          for (Node cur = node; cur != next; ) {
            Edge t = treeEdge[cur.index()];
            cycle.addFirst(t);
            cur = t.getOpposite(cur);
          }
          return cycle;
        }
      }
    }
    return new EdgeList();
  }
}
