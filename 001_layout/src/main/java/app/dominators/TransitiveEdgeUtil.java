package app.dominators;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.GraphException;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.util.Accessors;
import app.util.Comparators;

/**
 * This class contains static methods for maintaining and reducing the
 * transitive edges of a DAG.
 */
public class TransitiveEdgeUtil {

    /**
     * Removes the cross edges of an acyclic graph and collects
     * them in resurrectedEdges.
     */
    private static void collectCrossEdges(Graph g, EdgeList resurrectedEdges) {

        // Without a caller list, the selected edges are still hidden but gathered in a local list
        // that is dropped on return.
        EdgeList crossEdges = (resurrectedEdges != null) ? resurrectedEdges : new EdgeList();

        // Number each node in a DFS order, save component numbers
        final int[] dfsNumbers = new int[g.nodeCount()];
        final int[] compNumbers = new int[g.nodeCount()];
        // Both numbers are recorded when a node finishes. The preorder is its discovery number, so
        // one hook fills both arrays.
        DepthFirstSearch dfs = new DepthFirstSearch() {
            protected void onNodeFinished(Node node, int preorder, int postorder) {
                dfsNumbers[node.id()] = preorder;
                compNumbers[node.id()] = postorder;
            }
        };
        // With reuse on, the search follows only outgoing edges, so the numbering follows edge
        // direction.
        dfs.setReuseEdges(true);
        dfs.search(g);

        // mark all cross edges
        EdgeCursor edges = g.edgeCursor();
        while (edges.hasNext()) {
            Edge e = edges.currentNode();

            int v = e.getSource().id();
            int w = e.getTarget().id();

            // An edge is selected when its source was discovered after its target and finished
            // after it.
            if (dfsNumbers[v] > dfsNumbers[w] && compNumbers[v] > compNumbers[w]) {
                crossEdges.add(e);
                // The edge is hidden only after both ids have been read, so the test for it is
                // complete.
                g.hideEdge(e);
            }

            edges.next();
        }

    }

    /**
     * Replaces the edges of a DAG by the edges of paths that partition its nodes.
     * <p>
     * The nodes are grouped into disjoint paths along the topological order,
     * all edges are removed and each path is reencoded as a chain of new edges.
     * Returns false if the graph has no nodes.
     */
    private static boolean removeCrossEdges(Graph g) {

        // create a topological ordering

        int[] sorted = topologicalOrder(g);
        // An empty graph returns before any edge is touched.
        if (sorted.length == 0) {
            return false;
        }
        EdgePath base = Acyclic.nodesByIndex(g, sorted);

        // group all nodes that are connected by edges into paths
        DoublyLinkedList list = new DoublyLinkedList();
        // This empties base: every node is moved into exactly one path.
        groupConnectedNodes(base, list);
        EdgePath[] lists = new EdgePath[list.size()];
        list.toArray(lists);

        // remove all edges
        EdgeCursor edges = g.edgeCursor();
        // Every edge is dropped. The paths hold nodes, not edges, so they survive this.
        while (edges.hasNext()) {
            Edge e = edges.currentNode();
            g.removeEdge(e);
            edges.next();
        }

        // reencode the paths
        for (int i = 0; i < lists.length; i++) {
            // Each consecutive pair on a path becomes one new edge. A one-node path adds none, so
            // a,b,c yields (a,b) and (b,c).
            Segment s = lists[i].nodeIterator();
            Node u = s.getHead();
            s.next();
            while (s.hasNext()) {
                Node v = u;
                u = s.getHead();
                g.createEdge(v, u);
                s.next();
            }
        }

        return true;
    }

    /**
     * Adds missing transitive edges to a DAG.
     * <p>
     * Determines the contracted graph induced by all nodes connected by
     * the transitive edges, completes it within this component
     * and reencodes it back into the graph.
     */
    public static void addMissingTransitiveEdges(Graph g) {
        addTransitiveEdges(g, null);
    }

    /**
     * Adds missing transitive edges to a DAG.
     * <p>
     * Determines the contracted graph induced by all nodes connected by
     * the transitive edges, completes it within this component,
     * reencodes it back into the graph and collects added edges in
     * resurrected parameter (if not null).
     */
    public static void addTransitiveEdges(Graph g, EdgeList resurrectedEdges) {
        // 1. Create a toplogical numbering of all nodes, and create a path of nodes, which contains all nodes

        int[] sorted = topologicalOrder(g);
        EdgePath base = Acyclic.nodesByIndex(g, sorted);

        // 2. Partition them into disjoint 'longest path' lists.
        // 3. Make edges

        DoublyLinkedList list = new DoublyLinkedList();
        groupConnectedNodes(base, list);
        EdgePath[] lists = new EdgePath[list.size()];
        list.toArray(lists);

        // A fresh node path is built here because groupConnectedNodes has already emptied base.
        int[][] ml = computeMinIndexMatrix(lists, Acyclic.nodesByIndex(g, sorted), sorted);

        Segment nodes = g.nodes();
        while (nodes.hasNext()) {
            Node v = nodes.getHead();
            // sorted is indexed by node id and holds that node's topological index.
            int index = sorted[v.id()];
            for (int li = 0; li < lists.length; li++) {
                Segment lnodes = lists[li].nodeIterator();
                while (lnodes.hasNext()) {
                    Node w = lnodes.getHead();
                    // ml gives the smallest index on path li that v reaches. Every node of that
                    // path at or above it gets an edge from v. The loop is quadratic in the node
                    // count.
                    if (ml[li][index] <= sorted[w.id()]) {
                        // Self loops and existing pairs are skipped, so only edges created here
                        // are reported.
                        if (v != w && !g.hasEdge(v, w)) {
                            Edge e = g.createEdge(v, w);
                            if (resurrectedEdges != null) {
                                resurrectedEdges.add(e);
                            }
                        }
                    }
                    lnodes.next();
                }
            }
            nodes.next();
        }
    }

    /**
     * Reduces an edge set transitively such that no edges <code>(u,w)</code>
     * exist where there are edges <code>(u,v)</code> and <code>(v,w)</code>
     */
    public static void reduceTransitively(Graph g) {
        transitiveReduction(g, null);
    }

    /**
     * Reduces an edge set transitively such that no edges <code>(u,w)</code>
     * exist where there are edges <code>(u,v)</code> and <code>(v,w)</code>.
     * If resurrectedEdges is not null, the transitive edges are collected
     * there instead of being removed.
     */
    public static void transitiveReduction(Graph g, EdgeList resurrectedEdges) {

        // create a topological order

        int[] sorted = topologicalOrder(g);
        EdgePath epath = Acyclic.nodesByIndex(g, sorted);

        Node[] nodes = epath.toNodeArray();

        // Reachability matrix
        int n = sorted.length;

        // rm[i][k] is true when the node with topological index k is reachable from the node with
        // index i. This needs n*n booleans.
        boolean[][] rm = new boolean[n][n];
        boolean[] reached = new boolean[n];
        // cr is indexed by edge index and stops one edge from being collected twice.
        boolean[] cr = null;
        if (resurrectedEdges != null) {
            cr = new boolean[g.edgeCount()];
        }

        // from highest to lowest
        for (int i = n - 1; i > -1; i--) {

            // clear old info
            for (int k = 0; k < n; k++) {
                rm[i][k] = false;
            }
            rm[i][i] = true;
            // reached marks indices already merged into row i, so each successor row is merged at
            // most once.
            reached[i] = true;

            Node u = nodes[i];
            Edge e = u.firstOut();
            while (e != null) {
                // read before e may be removed below, which unlinks it from u's list
                Edge next = e.getNextOut();

                Node v = e.getTarget();
                int j = sorted[v.id()];

                // do not delete anything on old ancestor information
                if (!reached[j]) {
                    // A node only reaches indices at or above its own, so the scan starts at j.
                    for (int k = j; k < n; k++) {
                        if (rm[j][k] && !reached[k]) {
                            reached[k] = true;
                            rm[i][k] = true;
                        }
                    }
                }

                // The edge (u,v) counts as transitive if some node strictly between them in the
                // order is reached from u and reaches v.
                for (int k = i + 1; k < j; k++) {
                    if (rm[i][k] && rm[k][j]) {
                        // remove or collect all edges (u,v)
                        if (resurrectedEdges == null) {
                            if (v.inDegree() < u.outDegree()) {
                                Edge f = v.firstIn();
                                while (f != null) {
                                    if (f.getSource() == u) {
                                        g.removeEdge(f);
                                    }
                                    f = f.getNextIn();
                                }
                            } else {
                                Edge f = u.firstOut();
                                while (f != null) {
                                    if (f.getTarget() == v) {
                                        g.removeEdge(f);
                                    }
                                    f = f.getNextOut();
                                }
                            }
                            // A removed edge is unlinked, so each walk above stops after taking
                            // out the first (u,v), which is e; a parallel edge has its own turn.
                            break;
                        } else {
                            if (v.inDegree() < u.outDegree()) {
                                Edge f = v.firstIn();
                                while (f != null) {
                                    // The same pair can match for several k, so the flag keeps the
                                    // list free of duplicates.
                                    if (f.getSource() == u && !cr[f.getIndex()]) {
                                        cr[f.getIndex()] = true;
                                        resurrectedEdges.add(f);
                                    }
                                    f = f.getNextIn();
                                }
                            } else {
                                Edge f = u.firstOut();
                                while (f != null) {
                                    if (f.getTarget() == v && !cr[f.getIndex()]) {
                                        cr[f.getIndex()] = true;
                                        resurrectedEdges.add(f);
                                    }
                                    f = f.getNextOut();
                                }
                            }
                        }
                    }
                }
                e = next;
            }
            // Row i only has entries at indices from i upward. Clearing those resets reached for
            // the next, lower row.
            for (int s = i; s < n; s++) {
                if (rm[i][s]) {
                    reached[s] = false;
                }
            }
        }
    }

    /**
     * Partitions an acyclic subgraph (transitive closure) into disjoint paths.
     */
    private static void groupConnectedNodes(EdgePath lnodes, DoublyLinkedList list) {

        // lnodes is consumed. Each pass starts a path at the first remaining node and appends any
        // later node that the current tail has an edge to.
        while (!lnodes.isEmpty()) {
            EdgePath apath = new EdgePath();
            Node o = lnodes.first();
            lnodes.remove(o);
            apath.add(o);
            Segment s = lnodes.nodeIterator();
            while (s.hasNext()) {
                Node cp = s.getHead();
                if (o.edgeTo(cp) != null) {
                    lnodes.remove(cp);
                    apath.add(cp);
                    o = cp;
                }
                s.next();
            }
            list.add(apath);
        }
    }

    /**
     * Result: ml[li][i] is the smallest topological index on path li reachable from the node with
     * index i, including itself, or Integer.MAX_VALUE if none.
     */
    private static int[][] computeMinIndexMatrix(EdgePath[] lists, EdgePath nodes, int[] sorted) {
        int[] x = new int[sorted.length];
        for (int li = 0; li < lists.length; li++) {
            Segment lnodes = lists[li].nodeIterator();
            while (lnodes.hasNext()) {
                // x maps a topological index to the number of the path holding that node.
                x[sorted[lnodes.getHead().id()]] = li;
                lnodes.next();
            }
        }

        int[][] ml = new int[lists.length][x.length];
        for (int li = 0; li < lists.length; li++) {
            for (int i = 0; i < x.length; i++) {
                ml[li][i] = Integer.MAX_VALUE;
            }
        }

        // walk the nodes backwards in topological order
        Segment s = nodes.nodeIterator();
        // Walking backwards guarantees every successor's row is final before it is merged.
        s.toLast();
        while (s.hasNext()) {
            int index = sorted[s.getHead().id()];
            EdgeCursor succ = s.getHead().outEdges();
            while (succ.hasNext()) {
                Node succi = succ.currentNode().getTarget();
                int succi_index = sorted[succi.id()];
                if (succi_index <= ml[x[succi_index]][succi_index]) {
                    for (int li = 0; li < lists.length; li++) {
                        ml[li][index] = Math.min(ml[li][index], ml[li][succi_index]);
                    }
                }
                succ.next();
            }
            // A node reaches itself, so its own path entry is its own index.
            ml[x[index]][index] = index;
            s.previous();
        }
        return ml;
    }

    private static int[] topologicalOrder(Graph g) {
        int numbers[] = new int[g.nodeCount()];
        // isAcyclic fills numbers per node id. Cyclic input throws here, before any caller changes
        // the graph.
        boolean acyclic = Acyclic.isAcyclic(g, numbers);
        if (!acyclic) {
            throw new GraphException("Graph must be acyclic for this operation");
        }
        // The comparator reads numbers, so they must be filled before sorting.
        g.sortEdges(null, Comparators.targetIntComparator(Accessors.intAccessor(numbers)));
        return numbers;
    }

}
