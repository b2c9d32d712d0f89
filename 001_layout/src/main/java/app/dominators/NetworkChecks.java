/*
 * Answers yes/no structural questions about a graph, mostly by handing the graph to helper
 * checkers or testers and returning their verdict unchanged. The loop-check and the two
 * parallel-arc checks work directly on the graph's edge and node cursors. The parallel-arc checks
 * share one idea: a mark array indexed by node index that is stamped with the visiting node's own
 * index. A repeated neighbour is then detected in one pass without clearing the array between
 * nodes.
 */
package app.dominators;

import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;

public final class NetworkChecks {
    private NetworkChecks() {
    }

    public static boolean isAcyclic(Graph g) {
        // A fresh scratch array sized to the node count is handed to the acyclicity checker for
        // each call.
        final int[] iter = new int[g.nodeCount()];
        return Acyclic.isAcyclic(g, iter);
    }

    public static boolean hasCycle(Graph g) {
        return !isAcyclic(g);
    }

    public static boolean isPlanar(Graph g) {
        final PlanarityTester tester = new PlanarityTester();
        return tester.isPlanar(g);
    }

    public static boolean isConnected(Graph g) {
        return Connectivity.isConnected(g);
    }

    public static boolean isStronglyConnected(Graph g) {
        return Connectivity.isStronglyConnected(g);
    }

    public static boolean isEdgeConnected(Graph g) {
        return Connectivity.isEdgeConnected(g);
    }

    public static boolean isBipartite(Graph g) {
        return BipartiteChecker.isBipartite(g);
    }

    public static boolean isTreeLimited(Graph g, int length) {
        return GraphUtils.isTreeLimited(g, length);
    }

    public static boolean isRootedTree(Graph g) {
        return GraphUtils.isRootedTree(g);
    }

    public static boolean isDirectedTree(Graph g) {
        return GraphUtils.isDirectedTree(g);
    }

    public static boolean isRootedForest(Graph g) {
        return GraphUtils.isRootedForest(g);
    }

    /**
     * Walks every edge once and stops at the first self-loop; an edge-free graph counts as
     * loop-free.
     */
    public static boolean isLoopFree(Graph g) {
        final EdgeCursor edges = g.edges();
        while (edges.ok()) {
            if (edges.currentNode().isLoop()) {
                return false;
            }
            edges.next();
        }
        return true;
    }

    public static boolean hasNoParallelOutArcs(Graph g) {
        // marks hold the current node's index + 1, so a neighbor seen twice for one node repeats the mark
        final int[] marks = new int[g.nodeSlotCount()];

        final Segment nodes = g.nodes();
        while (nodes.ok()) {
            final Node node = nodes.getHead();
            // The +1 keeps node index 0 from matching the zero-filled array. A node with index 3
            // stamps 4, and a second arc to the same successor then finds 4 and fails.
            final int nodeMark = node.getIndex() + 1;

            final Segment successors = node.successors();
            while (successors.ok()) {
                final int index = successors.getHead().getIndex();
                if (marks[index] == nodeMark) {
                    return false;
                }

                marks[index] = nodeMark;
                successors.next();
            }
            nodes.next();
        }

        return true;
    }

    /**
     * Mirrors hasNoParallelOutArcs over predecessors, so it reports two arcs entering one node
     * from the same source node.
     */
    public static boolean hasNoParallelInArcs(Graph g) {
        final int[] marks = new int[g.nodeSlotCount()];

        final Segment nodes = g.nodes();
        while (nodes.ok()) {
            final Node node = nodes.getHead();
            final int nodeMark = node.getIndex() + 1;

            final Segment predecessors = node.predecessors();
            while (predecessors.ok()) {
                final int index = predecessors.getHead().getIndex();
                if (marks[index] == nodeMark) {
                    return false;
                }

                marks[index] = nodeMark;
                predecessors.next();
            }
            nodes.next();
        }

        return true;
    }
}
