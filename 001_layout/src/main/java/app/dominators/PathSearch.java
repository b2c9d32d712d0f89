/*
 * Computes shortest distances and predecessor edges from one source. It offers breadth-first
 * search for unit costs, relaxation in topological order for acyclic graphs, Dijkstra with an
 * indexed priority queue, and a queue-driven Bellman-Ford that detects negative cycles;
 * shortestDistancesInto picks among these. Every algorithm fills caller-supplied arrays indexed by
 * node.index() and edge.getIndex(). Each ...ToMaps variant copies attribute costs into such
 * arrays, runs the array version, then writes distances and predecessors back through accessors.
 * Single-pair queries use a bidirectional Dijkstra, and the reconstruction helpers turn a
 * predecessor array into a path by walking back from the target.
 */
package app.dominators;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.util.Accessors;
import app.util.NodeQueue;
import graph.sorting.DoubleNodeQueue;
import graph.sorting.IndexedDoubleQueue;

public class PathSearch {
  private PathSearch() {}

  public static void bfsDistances(Graph graph, Node source, boolean directed, double[] costs) {
    bfsDistancesInto(graph, source, directed, costs, new Edge[graph.nodeCount()]);
  }

  /**
   * Each edge counts as 1. A non-null pred doubles as the visited mark, so every node is offered
   * at most once, which is why the queue needs only n+1 slots. On return, unreached nodes keep
   * +infinity and a null pred. The source also ends with a null pred, because its sentinel is
   * cleared at the end. Example: with s->a->b, node a gets cost 1 via edge s->a, and b gets cost 2
   * via edge a->b.
   */
  public static void
  bfsDistancesInto(Graph graph, Node source, boolean directed, double[] costs, Edge[] preds) {
    int n = graph.nodeCount();
    NodeQueue queue = new NodeQueue(n+1);
    for (int i=0; i<n; ++i) {preds[i] = null; costs[i] = Double.POSITIVE_INFINITY;}
    costs[source.index()] = 0;
    // The sentinel makes the source look already discovered, so an edge leading back to it cannot
    // overwrite its cost of 0.
    preds[source.index()] = graph.sentinelEdge();
    queue.offer(source);
    while (!queue.isEmpty()) {
      Node node = (Node)queue.dequeue();
      double d = costs[node.index()] + 1;
      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
        int idx = edge.getTarget().index();
        if (preds[idx] == null) {preds[idx] = edge; costs[idx] = d; queue.offer(edge.getTarget());}
      }
      // In undirected mode, in-edges are also followed backwards, so an edge u->v lets v reach u.
      if (!directed) {
        for (Edge edge = node.firstInEdge(); edge != null; edge = edge.getNextIn()) {
          int idx = edge.getSource().index();
          if (preds[idx] == null) {preds[idx] = edge; costs[idx] = d; queue.offer(edge.getSource());}
        }
      }
    }
    preds[source.index()] = null;
  }

  public static void bfsDistancesToMaps
    (Graph graph, Node source, boolean directed, AttributeAccessor distMap, AttributeAccessor predMap)
  {
    double[] costs = nodeDoubleArray(graph);
    Edge[] preds = nodeEdgeArray(graph);
    bfsDistancesInto(graph, source, directed, costs, preds);
    writeNodeCosts(graph, costs, distMap);
    writeNodeEdges(graph, preds, predMap);
  }

  public static boolean topologicalDistances(Graph graph, Node source, double[] edgeCosts, double[] dist) {
    return topologicalDistancesInto(graph, source, edgeCosts, dist, new Edge[graph.nodeCount()]);
  }

  /**
   * Returns false if Acyclic.isAcyclic finds a cycle, and then leaves dist and preds untouched.
   * Otherwise order[i] is read as the topological rank of the node with index i. Each node is
   * relaxed only after all its predecessors, so its distance is final when it is expanded, and
   * negative costs are handled. Example: with s->a cost 2, s->b cost 5 and a->b cost -1, b first
   * gets 5 from s, then improves to 1 once a is processed.
   */
  public static boolean topologicalDistancesInto
    (Graph graph, Node source, double[] edgeCosts, double[] dist, Edge[] preds)
  {
    int n = graph.nodeCount();
    int[] order = new int[n];
    if (!Acyclic.isAcyclic(graph, order)) return false;

    Node[] sorted = new Node[n];
    Segment nodes = graph.nodes();
    while (nodes.valid()) {
      Node node = nodes.getHead();
      sorted[order[node.index()]] = node;
      nodes.next();
    }
    for (int i=0; i<n; ++i) {dist[i] = Double.POSITIVE_INFINITY; preds[i] = null;}
    dist[source.index()] = 0;
    // A null pred means unreached, and unreached nodes are skipped in the loop below. When the
    // graph has no edges, leaving the source null changes nothing, because no node has any edge to
    // relax.
    preds[source.index()] = graph.edgeCount() == 0 ? null : graph.sentinelEdge();
    for (int i=0; i<n; ++i) {
      Node node = sorted[i];
      int idx = node.index();
      if (preds[idx] == null) continue;
      double d = dist[idx];
      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
        int edgeIndex = edge.getIndex();
        int targetIndex = edge.getTarget().index();
        // The first edge to reach a target is always taken, even against an infinite distance;
        // after that, only strictly shorter routes replace it.
        if (preds[targetIndex] == null || d + edgeCosts[edgeIndex] < dist[targetIndex]) {
          preds[targetIndex] = edge;
          dist[targetIndex] = d + edgeCosts[edgeIndex];
        }
      }
    }
    preds[source.index()] = null;
    return true;
  }

  /**
   * The maps are written even when a cycle makes this return false. In that case they receive the
   * freshly allocated arrays, which hold 0.0 and null.
   */
  public static boolean topologicalDistancesToMaps
    (Graph graph, Node source, DataMap2 costMap, AttributeAccessor distMap, AttributeAccessor predMap)
  {
    double[] edgeCosts = edgeCostArray(graph, costMap);
    double[] dist = nodeDoubleArray(graph);
    Edge[] preds = nodeEdgeArray(graph);
    boolean ok = topologicalDistancesInto(graph, source, edgeCosts, dist, preds);
    writeNodeCosts(graph, dist, distMap);
    writeNodeEdges(graph, preds, predMap);
    return ok;
  }

  public static void dijkstraDistances
    (Graph graph, Node source, boolean directed, double[] costs, double[] dist)
  {
    dijkstraDistancesInto(graph, source, directed, costs, dist, new Edge[graph.nodeCount()]);
  }

  /**
   * Assumes non-negative costs; shortestDistancesInto calls this only after checking that. A null
   * pred means the target has not yet been inserted into the queue, and the source is excluded by
   * identity because its pred stays null. A first discovery inserts the node, and a strictly
   * shorter distance calls decreaseKey. Otherwise continue skips the pred update, so preds always
   * names the edge that produced the stored distance.
   */
  public static void dijkstraDistancesInto
    (Graph graph, Node source, boolean directed, double[] costs, double[] dist, Edge[] preds)
  {
    DoubleNodeQueue queue = new IndexedDoubleQueue(graph);
    int n = graph.nodeCount();
    for (int i=0; i<n; ++i) {preds[i] = null; dist[i] = Double.POSITIVE_INFINITY;}
    dist[source.index()] = 0.0;
    queue.insert(source, 0.0);
    while (!queue.isEmpty()) {
      Node node = queue.poll();
      double d = dist[node.index()];
      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
        Node target = edge.getTarget();
        int targetIndex = target.index();
        double nd = d + costs[edge.getIndex()];
        if (preds[targetIndex] == null && target != source) {
          dist[targetIndex] = nd;
           queue.insert(target, nd);
        } else if (nd < dist[targetIndex]) {
          dist[targetIndex] = nd;
          queue.decreaseKey(target, nd);
        } else continue;
        preds[targetIndex] = edge;
      }
      if (!directed) {
        for (Edge edge = node.firstInEdge(); edge != null; edge = edge.getNextIn()) {
          Node target = edge.getSource();
          int targetIndex = target.index();
          double nd = d + costs[edge.getIndex()];
          if (preds[targetIndex] == null && target != source) {
            dist[targetIndex] = nd;
             queue.insert(target, nd);
          } else if (nd < dist[targetIndex]) {
            dist[targetIndex] = nd;
            queue.decreaseKey(target, nd);
          } else continue;
          preds[targetIndex] = edge;
        }
      }
    }
  }

  public static void dijkstraDistancesToMaps
    (Graph graph, Node source, boolean directed, DataMap2 costMap, AttributeAccessor distMap, AttributeAccessor predMap)
  {
    double[] costs = edgeCostArray(graph, costMap);
    double[] dist = nodeDoubleArray(graph);
    Edge[] preds = nodeEdgeArray(graph);
    dijkstraDistancesInto(graph, source, directed, costs, dist, preds);
    writeNodeCosts(graph, dist, distMap);
    writeNodeEdges(graph, preds, predMap);
  }

  /**
   * Fills preds only along the path found, with a null entry at the target when none exists.
   * Returns +infinity when the target cannot be reached.
   */
  public static double shortestPathLength
    (Graph graph, Node source, Node target, boolean directed, double[] costs, Edge[] preds)
  {
    return bidirectionalPathLength(graph, source, target, directed, costs, preds);
  }

  /**
   * Returns an empty list when the target is unreachable. Otherwise the edges run from the target
   * back to the source, because reconstruction walks predecessors starting at the target.
   */
  public static EdgeList shortestPath(Graph graph, Node source, Node target, boolean directed, double[] costs) {
    Edge[] preds = new Edge[graph.nodeCount()];
    return shortestPathLength(graph, source, target, directed, costs, preds) != Double.POSITIVE_INFINITY ?
      edgePathFromEdges(source, target, preds) : new EdgeList();
  }

  public static EdgeList shortestPathWithCosts
    (Graph graph, Node source, Node target, boolean directed, DataMap2 costMap)
  {
    return shortestPath(graph, source, target, directed, edgeCostArray(graph, costMap));
  }

  /**
   * The accessor passed as distMap receives predecessor edges through setEdge, not distances.
   */
  public static double shortestPathLengthToMap
    (Graph graph, Node source, Node target, boolean directed, DataMap2 costMap, AttributeAccessor distMap)
  {
    double[] costs = edgeCostArray(graph, costMap);
    Edge[] preds = nodeEdgeArray(graph);
    double result = bidirectionalPathLength(graph, source, target, directed, costs, preds);
    writeNodeEdges(graph, preds, distMap);
    return result;
  }

  /**
   * Side 0 searches from the source along out-edges, and side 1 searches from the target along
   * in-edges; in undirected mode both sides use both. The loop polls one node per side in turn.
   * best tracks the smallest dists[0]+dists[1] over nodes labeled by both sides. firstEstimate
   * lets the first meeting replace the initial 0. When source equals target, firstEstimate starts
   * false, so best stays 0.
   */
  private static double bidirectionalPathLength
    (Graph graph, Node source, Node target, boolean directed, double[] costs, Edge[] preds)
  {
    Node[] ends = new Node[]{source, target};
    int n = graph.nodeCount();
    double[][] dists = new double[2][n];
    Edge[][] predsBy = new Edge[2][n];
    DoubleNodeQueue[] queues = new DoubleNodeQueue[]{new IndexedDoubleQueue(graph), new IndexedDoubleQueue(graph)};
    queues[0].insert(ends[0], 0);
    queues[1].insert(ends[1], 0);

    boolean firstEstimate = source != target;
    double best = 0;
    while (!queues[0].isEmpty() || !queues[1].isEmpty()) {
      for (int side=0; side<2; ++side) {
        if (queues[side].isEmpty()) continue;

        Node node = queues[side].poll();
        int idx = node.index();
        // Stops when the polled node was reached by the other side, is no longer in that side's
        // queue, and its summed distance equals best. The source half of preds is then copied from
        // predsBy[0]. The target half is walked forward through predsBy[1], storing each edge at
        // the node that lies farther toward the target. This makes preds one chain that points
        // back to the source.
        if ((node == ends[1-side] || predsBy[1-side][idx] != null) && !queues[1-side].contains(node) &&
          dists[0][idx] + dists[1][idx] == best)
        {
          for (Node cur = node; cur != source; ) {
            int ci = cur.index();
            preds[ci] = predsBy[0][ci];
            cur = preds[ci].getOpposite(cur);
          }
          for (Node cur = node; predsBy[1][cur.index()] != null; ) {
            Edge pe = predsBy[1][cur.index()];
            cur = pe.getOpposite(cur);
            preds[cur.index()] = pe;
          }
          return best;
        }

        boolean inPhase = false;
        Edge edge;
        // Undirected nodes start with their out-edges and switch to in-edges (inPhase) once those
        // run out. When a node has no out-edges, it starts directly in the in-edge phase.
        if (!directed) {edge = node.firstOutEdge(); if (edge == null) {edge = node.firstInEdge(); inPhase = true;}}
        else if (side == 0) {edge = node.firstOutEdge();}
        else {edge = node.firstInEdge(); inPhase = true;}

        while (edge != null) {
          int edgeIndex = edge.getIndex();
          Node opposite = edge.getOpposite(node);
          int oppositeIndex = opposite.index();
          double oppositeDist = dists[side][idx] + costs[edgeIndex];
          // A first discovery on this side inserts the node into the queue. The side's own start
          // node is excluded, so its pred stays null and the stitching loops stop there.
          if (predsBy[side][oppositeIndex] == null && opposite != ends[side]) {
            dists[side][oppositeIndex] = oppositeDist;
            queues[side].insert(opposite, oppositeDist);
          } else if (oppositeDist < dists[side][oppositeIndex]) {
            queues[side].decreaseKey(opposite, oppositeDist);
            dists[side][oppositeIndex] = oppositeDist;
          } else {
            edge = inPhase ? edge.getNextIn() : edge.getNextOut();
            if (edge == null && !directed && !inPhase) {inPhase = true; edge = node.firstInEdge();}
            continue;
          }
          predsBy[side][oppositeIndex] = edge;
          // Any node labeled by both searches gives a candidate for the path length, and best
          // keeps the smallest one seen.
          if ((opposite == ends[1-side] || predsBy[1-side][oppositeIndex] != null) &&
            (firstEstimate || dists[0][oppositeIndex] + dists[1][oppositeIndex] < best))
          {
            firstEstimate = false; best = dists[0][oppositeIndex] + dists[1][oppositeIndex];
          }
          edge = inPhase ? edge.getNextIn() : edge.getNextOut();
          if (edge == null && !directed && !inPhase) {inPhase = true; edge = node.firstInEdge();}
        }
      }
    }
    // Both queues ran empty before the stop test passed, so no path was confirmed.
    preds[target.index()] = null;
    return Double.POSITIVE_INFINITY;
  }

  public static boolean spfaDistances
    (Graph graph, Node source, boolean directed, double[] edgeCosts, double[] dist)
  {
    return spfaDistancesInto(graph, source, directed, edgeCosts, dist, new Edge[graph.nodeCount()]);
  }

  /**
   * A queue-based Bellman-Ford. A null entry separates passes, and a pass that ends with an empty
   * queue means the distances have converged, so the method returns true. If n passes complete
   * without converging, some negative cycle keeps improving distances, and the method returns
   * false. The queued flags keep any node from sitting in the queue twice. Example: with a->b cost
   * 1 and b->a cost -3, each round lowers both distances by 2, so the loop stops only when passes
   * reaches n.
   */
  public static boolean spfaDistancesInto
    (Graph graph, Node source, boolean directed, double[] edgeCosts, double[] dist, Edge[] preds)
  {
    double d, nd;
    Node node, opposite;
    Edge edge;
    int passes = 0, n = graph.nodeCount(), oppositeIndex;
    NodeQueue queue = new NodeQueue(n+1);
    boolean[] queued = new boolean[n];
    for (int i=0; i<n; ++i) {preds[i] = null; dist[i] = Double.POSITIVE_INFINITY;}
    dist[source.index()] = 0;
    queue.offer(source);
    queued[source.index()] = true;
    // a null entry marks the end of one pass over the queue
    queue.offer(null);
    while (passes < n) {
      node = (Node)queue.dequeue();
      if (node == null) {
        ++passes;
        if (queue.isEmpty()) return true;
        queue.offer(null);
        continue;
      }
      int idx = node.index();
      queued[idx] = false;
      d = dist[idx];
      for (edge = node.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
        opposite = edge.getTarget();
        oppositeIndex = opposite.index();
        nd = d + edgeCosts[edge.getIndex()];
        // A first discovery of any node other than the source is always taken. After that, only
        // strictly smaller distances are accepted, which is how a negative cycle through the
        // source can give the source a pred.
        if (preds[oppositeIndex] == null && opposite != source || nd < dist[oppositeIndex]) {
          dist[oppositeIndex] = nd;
          preds[oppositeIndex] = edge;
          if (!queued[oppositeIndex]) {queue.offer(opposite); queued[oppositeIndex] = true;}
        }
      }
      if (directed) continue;
      for (edge = node.firstInEdge(); edge != null; edge = edge.getNextIn()) {
        opposite = edge.getSource();
        oppositeIndex = opposite.index();
        nd = d + edgeCosts[edge.getIndex()];
        if (preds[oppositeIndex] == null && opposite != source || nd < dist[oppositeIndex]) {
          dist[oppositeIndex] = nd;
          preds[oppositeIndex] = edge;
          if (!queued[oppositeIndex]) {queue.offer(opposite); queued[oppositeIndex] = true;}
        }
      }
    }
    // The remaining steps run only when no pred points into the source. Edges that are not a
    // node's current pred are flagged in reachableEdge. That array, together with reachableNode,
    // goes to Connectivity.markReachableWithVisited. Then every node still flagged queued starts a
    // depth-first rewrite of preds. In every case the method returns false.
    if (preds[source.index()] != null) return false;
    boolean[] reachableNode = new boolean[graph.nodeCount()];
    boolean[] reachableEdge = new boolean[graph.edgeCount()];
    EdgeCursor cursor = graph.edgeCursor();
    while (cursor.valid()) {
      edge = cursor.currentNode();
      if (edge != preds[edge.getTarget().index()]) reachableEdge[edge.getIndex()] = true;
      cursor.next();
    }
    if (!directed) {
      cursor = graph.edgeCursor();
      while (cursor.valid()) {
        edge = cursor.currentNode();
        if (edge != preds[edge.getSource().index()]) reachableEdge[edge.getIndex()] = true;
        cursor.next();
      }
    }
    Connectivity.markReachableWithVisited(graph, source, directed, reachableEdge, reachableNode);
    boolean[] done = new boolean[graph.nodeCount()];
    Segment nodes = graph.nodes();
    while (nodes.valid()) {
      node = nodes.getHead();
      int idx = node.index();
      if (queued[idx] && !done[idx]) markReachableEdges(graph, node, directed, reachableNode, done, preds);
      nodes.next();
    }
    return false;
  }

  /**
   * Runs the queue-based Bellman-Ford, so costs may be negative. The maps are written whether or
   * not a negative cycle was found.
   */
  public static boolean bellmanFordToMaps
    (Graph graph, Node source, boolean directed, DataMap2 costMap, AttributeAccessor distMap, AttributeAccessor predMap)
  {
    double[] costs = edgeCostArray(graph, costMap);
    double[] dist = nodeDoubleArray(graph);
    Edge[] preds = nodeEdgeArray(graph);
    boolean ok = spfaDistancesInto(graph, source, directed, costs, dist, preds);
    writeNodeCosts(graph, dist, distMap);
    writeNodeEdges(graph, preds, predMap);
    return ok;
  }

  /**
   * A recursive depth-first walk from node. For each unvisited neighbor, it sets the neighbor's
   * pred to the connecting edge only if the neighbor's flag in the array passed as queued is set;
   * the neighbor is visited either way. Recursion depth can reach the node count.
   */
  private static void markReachableEdges
    (Graph graph, Node node, boolean directed, boolean[] queued, boolean[] visited, Edge[] preds)
  {
    visited[node.index()] = true;
    Node opposite;
    for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
      int oppositeIndex = (opposite = edge.getTarget()).index();
      if (!visited[oppositeIndex]) {
        if (queued[oppositeIndex]) preds[oppositeIndex] = edge;
        markReachableEdges(graph, opposite, directed, queued, visited, preds);
      }
    }
    if (!directed) {
      for (Edge edge = node.firstInEdge(); edge != null; edge = edge.getNextIn()) {
        int oppositeIndex = (opposite = edge.getSource()).index();
        if (!visited[oppositeIndex]) {
          if (queued[oppositeIndex]) preds[oppositeIndex] = edge;
          markReachableEdges(graph, opposite, directed, queued, visited, preds);
        }
      }
    }
  }

  public static boolean shortestDistances(Graph graph, Node source, boolean directed, double[] edgeCosts, double[] dist) {
    return shortestDistancesInto(graph, source, directed, edgeCosts, dist, new Edge[graph.nodeCount()]);
  }

  /**
   * For directed graphs, the acyclic method is tried first, since it accepts negative costs and
   * leaves the arrays untouched when it finds a cycle. Otherwise, a single negative cost sends the
   * search to the queue-based Bellman-Ford, and all non-negative costs go to Dijkstra. Only the
   * Bellman-Ford path can return false. In undirected mode, any reachable negative edge can be
   * walked back and forth, so that case returns false.
   */
  public static boolean shortestDistancesInto
    (Graph graph, Node source, boolean directed, double[] edgeCosts, double[] dist, Edge[] preds)
  {
    if (directed && topologicalDistancesInto(graph, source, edgeCosts, dist, preds)) return true;
    boolean nonNegative = true;
    EdgeCursor cursor = graph.edgeCursor();
    while (cursor.valid()) {
      if (edgeCosts[cursor.currentNode().getIndex()] < 0) {nonNegative = false; break;}
      cursor.next();
    }
    if (nonNegative) {
      dijkstraDistancesInto(graph, source, directed, edgeCosts, dist, preds);
      return true;
    }
    return spfaDistancesInto(graph, source, directed, edgeCosts, dist, preds);
  }

  public static boolean shortestDistancesToMaps
    (Graph graph, Node source, boolean directed, DataMap2 costMap, AttributeAccessor distMap, AttributeAccessor predMap)
  {
    double[] costs = edgeCostArray(graph, costMap);
    double[] dist = nodeDoubleArray(graph);
    Edge[] preds = nodeEdgeArray(graph);
    boolean result = shortestDistancesInto(graph, source, directed, costs, dist, preds);
    writeNodeCosts(graph, dist, distMap);
    writeNodeEdges(graph, preds, predMap);
    return result;
  }

  /**
   * Computes all-pairs distances the way Johnson's method does. An auxiliary root gets an edge to
   * every node, and Bellman-Ford from the root yields a potential h for each node. The root and
   * its edges are removed again before anything else happens, including when a negative cycle
   * makes this return false. The reweighted costs are then non-negative, so one Dijkstra per node
   * fills dists[from.index()], reusing preds2 as scratch.
   */
  public static boolean allPairsDistances
    (Graph graph, boolean directed, double[] costs, double[][] dists)
  {
    int originalEdgeCount = graph.edgeCount();
    Node root = graph.createNode();
    EdgeList added = new EdgeList();
    Segment nodes = graph.nodes();
    while (nodes.valid()) {
      Node node = nodes.getHead();
      if (node != root) added.addEdge(graph.createEdge(root, node));
      nodes.next();
    }

    double[] costs2 = new double[graph.edgeCount()];
    double[] dist2 = new double[graph.nodeCount()];
    Edge[] preds2 = new Edge[graph.nodeCount()];
    // Only the first originalEdgeCount costs are copied; entries at or past that index stay 0.0.
    System.arraycopy(costs, 0, costs2, 0, originalEdgeCount);
    boolean hasNegativeCycle = !spfaDistancesInto(graph, root, directed, costs2, dist2, preds2);

    while (!added.isEmpty()) graph.removeEdge(added.pop());
    graph.removeNode(root);
    if (hasNegativeCycle) return false;

    // reweight the edges with the distances from the auxiliary root so that no cost is negative
    for (EdgeCursor cursor = graph.edgeCursor(); cursor.valid(); cursor.next()) {
      Edge edge = cursor.currentNode();
      int o = edge.getIndex();
      // The new cost is h(u)+c-h(v), which is never negative because h holds shortest distances
      // from the root. Example: h(u)=0, h(v)=-3 and c=-3 give 0-3+3=0.
      costs2[o] = dist2[edge.getSource().index()] + costs[o] - dist2[edge.getTarget().index()];
    }

    nodes = graph.nodes();
    while (nodes.valid()) {
      Node from = nodes.getHead();
      dijkstraDistancesInto(graph, from, directed, costs2, dists[from.index()], preds2);
      nodes.next();
    }
    // Undoes the reweighting: the real distance equals d'(i,j)-h(i)+h(j). Entries that are
    // +infinity stay +infinity.
    int m1 = Math.min(graph.nodeCount(), dists.length);
    for (int i=0; i<m1; ++i) {
      double base = dist2[i];
      int m2 = Math.min(graph.nodeCount(), dist2.length);
      for (int j=0; j<m2; ++j) dists[i][j] += dist2[j] - base;
    }
    return true;
  }

  /**
   * Marks every edge that lies on some fewest-edges path from source to target. The search runs
   * backwards from the target, marking each edge whose source is exactly one BFS level lower and
   * flagging that source. Then layers[l] is scanned from targetLevel-1 down to 1, and the step is
   * repeated only for flagged nodes. Marks are only ever set to true.
   */
  public static void markShortestPathEdges
    (Graph graph, Node source, Node target, boolean directed, DataMap marks)
  {
    AttributeAccessor level = Accessors.ofInts(new int[graph.nodeCount()]);
    AttributeAccessor flags = Accessors.ofBooleans(new boolean[graph.nodeCount()]);
    EdgePath[] layers = BfsLayering.bfsLayersDirected(graph, new EdgePath(source), directed, level);
    int targetLevel = level.getInt(target);
    for (Edge edge = target.firstInEdge(); edge != null; edge = edge.getNextIn()) {
      if (level.getInt(edge.getSource()) + 1 == level.getInt(edge.getTarget())) {
        marks.setBoolean(edge, true); flags.setBoolean(edge.getSource(), true);
      }
    }
    // In undirected mode, an out-edge counts when its target lies one level below its source.
    if (!directed) {
      for (Edge edge = target.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
        if (level.getInt(edge.getTarget()) + 1 == level.getInt(edge.getSource())) {
          marks.setBoolean(edge, true); flags.setBoolean(edge.getTarget(), true);
        }
      }
    }
    for (int l=targetLevel-1; l>0; --l) {
      Segment nodes = layers[l].nodes();
      while (nodes.valid()) {
        Node node = nodes.getHead();
        if (flags.getBoolean(node)) {
          for (Edge edge = node.firstInEdge(); edge != null; edge = edge.getNextIn()) {
            if (level.getInt(edge.getSource()) + 1 == level.getInt(edge.getTarget())) {
              marks.setBoolean(edge, true); flags.setBoolean(edge.getSource(), true);
            }
          }
          if (!directed) {
            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
              if (level.getInt(edge.getTarget()) + 1 == level.getInt(edge.getSource())) {
                marks.setBoolean(edge, true); flags.setBoolean(edge.getTarget(), true);
              }
            }
          }
        }
        nodes.next();
      }
    }
  }

  //==========================================================================
  // Sidetrack path finder delegates.

  public static DoublyLinkedList restrictedPathBetween
    (Graph graph, DataMap2 costMap, Node source, Node target, int maxLevels)
  {
    return new SidetrackPathFinder().kShortestPaths(graph, costMap, source, target, maxLevels);
  }

  public static Cursor restrictedPath
    (Graph graph, DataMap2 costMap, Node source, Node target, int maxLevels)
  {
    return new SidetrackPathFinder().pathIterator(graph, costMap, source, target, maxLevels);
  }

  /**
   * Produces all-ones edge costs, letting the weighted searches count edges.
   */
  public static double[] unitCosts(Graph graph) {
    double[] costs = new double[graph.edgeCount()];
    for (int i=0; i<graph.edgeCount(); ++i) costs[i] = 1.0;
    return costs;
  }

  //==========================================================================
  // Path reconstruction helpers.

  public static EdgePath pathFromEdges(Node source, Node target, Edge[] preds) {
    return pathFromPredecessors(source, target, Accessors.fromNodeObjects(preds));
  }

  /**
   * The source parameter is not read; the walk stops at the first node whose predecessor is null,
   * and the arrays filled above leave that null at the source. Nodes are added target first. The
   * result is empty when node itself has no predecessor, for example when it is unreachable or is
   * the source.
   */
  public static EdgePath pathFromPredecessors(Node source, Node node, DataMap2 preds) {
    EdgePath path = new EdgePath();
    Edge edge = (Edge)preds.getObject(node);
    if (edge != null) path.addNode(node);
    while (edge != null) {
      node = edge.getOpposite(node);
      path.addNode(node);
      edge = (Edge)preds.getObject(node);
    }
    return path;
  }

  public static EdgeList edgePathFromEdges(Node source, Node target, Edge[] preds) {
    return edgePathFromPredecessors(source, target, Accessors.fromNodeObjects(preds));
  }

  /**
   * Walks the same way as pathFromPredecessors, but collects edges, starting with the edge that
   * enters node.
   */
  public static EdgeList edgePathFromPredecessors(Node source, Node node, DataMap2 preds) {
    EdgeList path = new EdgeList();
    for (Edge edge = (Edge)preds.getObject(node); edge != null; edge = (Edge)preds.getObject(node)) {
      path.addEdge(edge);
      node = edge.getOpposite(node);
    }
    return path;
  }

  /**
   * Produces a dense array indexed by edge.getIndex(), sized to the current edge count.
   */
  private static double[] edgeCostArray(Graph graph, DataMap2 costMap) {
    double[] costs = new double[graph.edgeCount()];
    EdgeCursor cursor = graph.edgeCursor();
    while (cursor.valid()) {
      Edge edge = cursor.currentNode();
      costs[edge.getIndex()] = costMap.getDouble(edge);
      cursor.next();
    }
    return costs;
  }

  private static double[] nodeDoubleArray(Graph graph) {
    return new double[graph.nodeCount()];
  }

  private static double[] nodeCostArray(Graph graph, DataMap2 costMap) {
    double[] costs = new double[graph.nodeCount()];
    Segment nodes = graph.nodes();
    while (nodes.valid()) {
      Node node = nodes.getHead();
      costs[node.index()] = costMap.getDouble(node);
      nodes.next();
    }
    return costs;
  }

  private static Edge[] nodeEdgeArray(Graph graph) {
    return new Edge[graph.nodeCount()];
  }

  /**
   * Copies each node's entry, looked up by node.index(), into the accessor; nodes never reached
   * receive the array's initial values.
   */
  private static void writeNodeCosts(Graph graph, double[] costs, AttributeAccessor accessor) {
    Segment nodes = graph.nodes();
    while (nodes.valid()) {Node node = nodes.getHead(); accessor.setDouble(node, costs[node.index()]); nodes.next();}
  }

  private static void writeNodeEdges(Graph graph, Edge[] preds, AttributeAccessor accessor) {
    Segment nodes = graph.nodes();
    while (nodes.valid()) {Node node = nodes.getHead(); accessor.setEdge(node, preds[node.index()]); nodes.next();}
  }

  /**
   * Runs a breadth-first search whose levels start at 1, so a level of 0 means unseen. A marker
   * object separates levels in the queue; whenever it reaches the front, it is moved to the back
   * and depth grows. The marker always stays queued, which is why the loop runs while size() > 1.
   * edges collects tree edges plus edges into nodes already labeled at the current depth. Example:
   * with maxLevel 2, the check passes once at depth 2, so nodes up to level 3 are labeled before
   * the break.
   */
  public static void boundedBfsLevels
    (Graph graph, Node source, DataMap2 filter, boolean directed, int maxLevel, EdgeList edges, EdgePath path)
  {
    AttributeAccessor level = Accessors.ofInts(new int[graph.nodeCount()]);
    NodeQueue queue = new NodeQueue(graph.nodeCount()+1);
    Object marker = new Object();
    queue.enqueue(source);
    queue.enqueue(marker);
    level.setInt(source, 1);
    path.add(source);
    int depth = 2;
    while (queue.size() > 1) {
      if (queue.peek() == marker) {
        queue.enqueue(queue.poll());
        if (depth > maxLevel) break;
        ++depth;
      }
      Node node = (Node)queue.poll();
      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
        Node opposite = edge.getTarget();
        int seen = level.getInt(opposite);
        if (seen == 0) {
          queue.enqueue(opposite);
          level.setInt(opposite, depth);
          if (edges != null) edges.add(edge);
          if (path != null) path.add(opposite);
        } else if (seen == depth) {
          if (edges != null) edges.add(edge);
        }
      }
      if (directed) continue;
      for (Edge edge = node.firstInEdge(); edge != null; edge = edge.getNextIn()) {
        Node opposite = edge.getSource();
        int seen = level.getInt(opposite);
        if (seen == 0) {
          queue.enqueue(opposite);
          level.setInt(opposite, depth);
          if (edges != null) edges.add(edge);
          if (path != null) path.add(opposite);
        } else if (seen == depth) {
          if (edges != null) edges.add(edge);
        }
      }
    }
    // With a filter, the result is rebuilt backwards from accepted nodes. An accepted node's level
    // is negated to mark it queued, and set to Integer.MAX_VALUE once it has been processed. An
    // in-edge is kept when it comes from a positive-level node exactly one level lower, and that
    // node is then queued in turn. Edges that connect to already processed nodes are also kept.
    // This pass clears and refills both path and edges.
    if (filter == null) return;
    queue.clear();
    for (Segment nodes = path.nodes(); nodes.valid(); nodes.next()) {
      Node node = nodes.getHead();
      if (filter.accepts(node)) {level.setInt(node, -level.getInt(node)); queue.enqueue(node);}
    }
    path.clear();
    edges.clear();
    while (!queue.isEmpty()) {
      Node node = (Node)queue.poll();
      int negLevel = -level.getInt(node);
      level.setInt(node, Integer.MAX_VALUE);
      path.add(node);
      for (Edge edge = node.firstInEdge(); edge != null; edge = edge.getNextIn()) {
        Node opposite = edge.getSource();
        int seen;
        if ((seen = level.getInt(opposite)) > 0 && seen + 1 == negLevel) {
          edges.add(edge);
          queue.enqueue(opposite);
          level.setInt(opposite, -seen);
        } else if (seen == Integer.MAX_VALUE) edges.add(edge);
      }
      if (directed) continue;
      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
        Node opposite = edge.getTarget();
        int seen;
        if ((seen = level.getInt(opposite)) + 1 == negLevel) {
          edges.add(edge);
          queue.enqueue(opposite);
          level.setInt(opposite, -seen);
        } else if (seen == Integer.MAX_VALUE) edges.add(edge);
      }
    }
  }

}
