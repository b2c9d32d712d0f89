package app.dominators;

import app.core.Graph;
import app.core.Node;

/**
 * Disjoint sets over the nodes of a graph, each node starting in a set of its own. Sets are kept
 * as trees by node index, joined by size and flattened on every lookup.
 */
class NodeUnionFind {
  private final int[] parent;
  private final int[] size;

  NodeUnionFind(Graph graph) {
    int n = graph.nodeCount();
    parent = new int[n];
    size = new int[n];
    for (int i = 0; i < n; i++) {
      parent[i] = i;
      size[i] = 1;
    }
  }

  private int find(int i) {
    int root = i;
    while (parent[root] != root) root = parent[root];
    while (parent[i] != root) {
      int next = parent[i];
      parent[i] = root;
      i = next;
    }
    return root;
  }

  boolean sameSet(Node a, Node b) {
    return find(a.index()) == find(b.index());
  }

  /** Joins the sets of the two nodes; the smaller set goes under the larger. */
  void union(Node a, Node b) {
    int ra = find(a.index());
    int rb = find(b.index());
    if (ra == rb) return;
    if (size[ra] < size[rb]) {
      int t = ra;
      ra = rb;
      rb = t;
    }
    parent[rb] = ra;
    size[ra] += size[rb];
  }
}
