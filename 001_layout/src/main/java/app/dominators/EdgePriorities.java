package app.dominators;

import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import graph.sorting.DoubleNodeQueue;
import graph.sorting.IndexedDoubleQueue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Edge priorities for EmbeddingSearch: the betweenness of an edge, i.e. the number of shortest
 * paths between pairs of the given nodes that run over it, where a pair with several shortest
 * paths counts each of them by its share. Edges that join otherwise separate groups score high.
 */
final class EdgePriorities {
  private EdgePriorities() {}

  /**
   * Stores in priorities the betweenness of each edge of the list, counting paths of fewest edges
   * between the given nodes. With directed set paths follow edge directions.
   */
  static void compute(Graph graph, List nodes, ArrayList edges, DataMap priorities, boolean directed) {
    betweenness(graph, nodes, edges, priorities, directed, null);
  }

  /** As compute, with path lengths summed from the given edge weights, which must not be negative. */
  static void computeWeighted(Graph graph, List nodes, ArrayList edges, DataMap priorities,
    boolean directed, DataMap2 weights)
  {
    betweenness(graph, nodes, edges, priorities, directed, weights);
  }

  /** Shortest path search from every node with the back-propagation of path shares. */
  private static void betweenness(Graph graph, List nodes, ArrayList edges, DataMap priorities,
    boolean directed, DataMap2 weights)
  {
    int n = graph.nodeCount();
    boolean[] member = new boolean[n];
    for (Iterator it = nodes.iterator(); it.hasNext();) member[((Node) it.next()).index()] = true;

    double[] score = new double[graph.edgeCount()];
    double[] dist = new double[n];
    double[] paths = new double[n];
    double[] share = new double[n];
    ArrayList[] preds = new ArrayList[n];
    Node[] settled = new Node[n];
    boolean[] done = new boolean[n];
    DoubleNodeQueue queue = new IndexedDoubleQueue(graph);
    for (int i = 0; i < n; i++) {
      dist[i] = Double.POSITIVE_INFINITY;
      preds[i] = new ArrayList();
    }

    for (Iterator it = nodes.iterator(); it.hasNext();) {
      Node source = (Node) it.next();
      int count = 0;
      dist[source.index()] = 0;
      paths[source.index()] = 1;
      queue.insert(source, 0);
      while (!queue.isEmpty()) {
        Node u = queue.poll();
        int ui = u.index();
        done[ui] = true;
        settled[count++] = u;
        for (int phase = 0; phase < (directed ? 1 : 2); phase++) {
          for (Edge e = phase == 0 ? u.firstOutEdge() : u.firstInEdge(); e != null;
            e = phase == 0 ? e.getNextOut() : e.getNextIn())
          {
            Node v = e.getOpposite(u);
            int vi = v.index();
            if (!member[vi] || v == u) continue;
            double d = dist[ui] + (weights == null ? 1 : weights.getDouble(e));
            if (d < dist[vi]) {
              if (dist[vi] == Double.POSITIVE_INFINITY) queue.insert(v, d);
              else queue.decreaseKey(v, d);
              dist[vi] = d;
              paths[vi] = paths[ui];
              preds[vi].clear();
              preds[vi].add(e);
            } else if (d == dist[vi] && !done[vi]) {
              paths[vi] += paths[ui];
              preds[vi].add(e);
            }
          }
        }
      }
      // Nodes are handed back furthest first, so each node's share is complete when it is passed on.
      for (int i = count - 1; i >= 0; i--) {
        Node w = settled[i];
        int wi = w.index();
        for (Iterator pi = preds[wi].iterator(); pi.hasNext();) {
          Edge e = (Edge) pi.next();
          int vi = e.getOpposite(w).index();
          double c = paths[vi] / paths[wi] * (1 + share[wi]);
          score[e.getIndex()] += c;
          share[vi] += c;
        }
      }
      for (int i = 0; i < count; i++) {
        int wi = settled[i].index();
        dist[wi] = Double.POSITIVE_INFINITY;
        paths[wi] = 0;
        share[wi] = 0;
        done[wi] = false;
        preds[wi].clear();
      }
    }

    for (Iterator it = edges.iterator(); it.hasNext();) {
      Edge e = (Edge) it.next();
      priorities.setDouble(e, score[e.getIndex()]);
    }
  }
}
