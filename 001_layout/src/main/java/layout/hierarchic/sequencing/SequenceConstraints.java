package layout.hierarchic.sequencing;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgePath;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.dominators.Acyclic;
import app.dominators.Connectivity;
import app.dominators.EdgeWeightSolver;
import app.dominators.PathSearch;
import app.dominators.RankingFacade;
import layout.hierarchic.sequencing.LayoutKeys;
import app.util.ComponentFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 *  Maintains a directed constraint graph for sequence constraints and checks them for consistency.
 *  The constraints are given by head and tail nodes as well as by the edges between constrained
 *  nodes. The graph is used to derive layers and spans for the nodes and to order the nodes
 *  of sequences according to a topological numbering.
 */
class SequenceConstraints extends SequenceKeys implements SequenceStrategy {

    /** If set, constraint edges are not lifted to the topmost differing groups. */
    private final boolean directed;

    /** Shared implementation that contains most of the algorithm. */
    private ConstraintGraph cur;

    /** Previous constraint graph, merged with the current one once the current one is released. */
    private ConstraintGraph save;


    /** Creates a new instance with the given flag. */
    SequenceConstraints(boolean directed) {
        this.directed = directed;
    }

    /**
     * A saved graph means applyRouting was not yet paired with applyRoutingReverse. Disposing then
     * would lose the constraints that are still to be merged.
     */
    public void dispose() {
        if (save != null) {
            throw new IllegalStateException("Internal sequence constraints not disposed.");
        }
        cur = null;
    }

    /** Returns whether src and tgt may be adjacent with respect to the constraints. */
    public boolean areAdjacent(Graph graph, Node src, Node tgt) {
        // ensure valid graph
        if (cur == null) {
            return false;
        }
        // source nodes are never adjacent
        if (!cur.isSourceNode(src) && !cur.isSourceNode(tgt)) {
            // fetch mappings and parameters
            Node s = cur.getMappedNode(src);
            Node t = cur.getMappedNode(tgt);
            NodeState sps = null;
            NodeState tps = null;
            // fetch parameters
            if (s != null) {
                sps = cur.getInfo(s);
            }
            if (t != null) {
                tps = cur.getInfo(t);
            }
            if (s != null) {
                if (t != null) {
                    // use reachability where both are indexed
                    if (sps.index > -1) {
                        // Index is -1 for constraint nodes created after the matrix was built, so
                        // only two indexed nodes can use it. If only the first is indexed, the
                        // pair counts as adjacent exactly when that node is a source.
                        return (tps.index > -1) ? cur.reachability[sps.index][tps.index] : sps.isSourceNode();
                    } else {
                        // If neither node is indexed, the pair counts as adjacent when their
                        // constraint types differ.
                        return (tps.index > -1) ? tps.isSinkNode() : sps.type != tps.type;
                    }
                }
                // only the first node is mapped
                return sps.isSourceNode();
            } else if (t != null) {
                // only the second node is mapped
                return tps.isSinkNode();
            }
        }
        // Also reached when either node's layout context has mode 1: such nodes never count as
        // adjacent.
        return false;
    }

    /**
     * Computes layer assignments for the constraint nodes and assigns them to the specified nodes'
     * layers and spans respectively.
     */
    @SuppressWarnings({"InnerClassFieldHidesOuterClassField"})
    public void computeOffsets(Graph graph, int[] layers, int[] spans) {
        // ensure valid graph
        if (cur == null) {
            throw new IllegalStateException("SequenceConstraintSupport has not been initialized.");
        }
        ConstraintGraph cr = cur;

        Graph cg = cr.graph;
        Node rn = cr.rootNode;

        int[] layer = new int[cg.nodeCount()];
        int[] span = new int[cg.nodeCount()];
        int min = Integer.MIN_VALUE;
        int max = Integer.MAX_VALUE;
        int mxl = Integer.MIN_VALUE;
        // assign node layers per connected component
        {
            AttributeAccessor comp = cg.createNodeMap();
            // Components are labelled from 0 to ncc - 1. Each one is selected and ranked on its
            // own, and the ranks are read back only after end().
            int ncc = Connectivity.labelComponents(cg, comp);

            ComponentFilter cm = new ComponentFilter(cg, comp);
            AttributeAccessor rank = cg.createNodeMap();
            cm.begin();

            for (int i = 0; i < ncc; i++) {
                Integer c = new Integer(i);
                cm.select(c);

                RankingFacade.rank(cg, rank, null, null);

                cm.deselect(c);
            }

            cm.end();

            // store the layer of each node and determine the largest layer
            for (Segment sq = cg.nodes(); sq.hasNext();) {
                int l = rank.getInt(sq.getHead());
                layer[sq.getHead().index()] = l;
                if (mxl < l) {
                    mxl = l;
                }
                sq.advance();
            }
            cg.disposeNodeMap(rank);
        }
        // assign each node the appropriate span
        {
            for (Segment sq = cg.nodes(); sq.hasNext();) {
                Node n = sq.getHead();
                // Starting at mxl + 1 lets a node without successors span to one past the last
                // layer. With mxl = 4 and a node on layer 2, no out-edges give span 3, and an
                // out-edge to layer 3 gives span 1.
                int m = mxl + 1;
                for (EdgeCursor nc = n.outEdges(); nc.hasNext();) {
                    int x = nc.currentNode().getTarget().index();
                    if (m > layer[x]) {
                        m = layer[x];
                    }
                    nc.advance();
                }
                span[n.index()] = m - layer[n.index()];

                final NodeState info = cr.getInfo(n);
                // min ends as the largest layer of any source node, max as the smallest layer of
                // any sink node.
                if (info.isSourceNode()) {
                    if (min < layer[n.index()]) {
                        min = layer[n.index()];
                    }
                } else if (info.isSinkNode()) {
                    if (max > layer[n.index()]) {
                        max = layer[n.index()];
                    }
                }

                sq.advance();
            }
            // make sure root node is placed in correct layers
            if (rn.inDegree() == 0) {
                // A root without predecessors sets min to -1, so unmapped nodes start on layer 0.
                // A root without successors lets them extend to one past the last layer.
                min = -1;
            }
            if (rn.outDegree() == 0) {
                max = mxl + 1;
            }
        }

        // make layer assignments
        {
            // Unmapped nodes and mode 1 nodes all share layer min + 1 and reach up to max. With
            // min = 1 and max = 5 they get layer 2 and span 3.
            int l = min + 1;
            int s = max - l;
            for (Segment gs = graph.nodes(); gs.hasNext();) {
                Node n = gs.getHead();

                final Node cm = cr.getMappedNode(n);
                // Nodes with mode 1 always get the shared default, even when they have a
                // constraint node.
                final int index = (cm == null || cr.isSourceNode(n)) ? -1 : cm.index();
                if (index > -1) {
                    layers[n.index()] = layer[index];
                    spans[n.index()] = span[index];
                } else {
                    layers[n.index()] = l;
                    spans[n.index()] = s;
                }

                gs.advance();
            }
        }
    }

    /** Returns the node pairs connected by marked constraint edges whose nodes belong to a group. */
    public Collection/* <Node[]> */ getSequenceEdgePairs(Graph graph) {
        if (cur == null) {
            // Shared immutable empty list; callers must not add to it.
            return Collections.EMPTY_LIST;
        }

        Graph cg = cur.graph;
        List/* <Node[]> */ l = new ArrayList/* <Node[]> */(cg.edgeCount());
        for (EdgeCursor nc = cg.edges(); nc.hasNext();) {
            if (cur.isMarkedEdge(nc.currentNode())) {
                Node a0 = cur.getInfo(nc.currentNode().getSource()).node;
                Node a1 = cur.getInfo(nc.currentNode().getTarget()).node;
                // Only pairs where both constraint nodes have an associated node, and both of
                // those nodes are still in a graph, are reported.
                if (a0 != null && a0.getGraph() != null && a1 != null && a1.getGraph() != null) {
                    l.add(new Node[]{a0, a1});
                }
            }
            nc.advance();
        }

        return l;
    }

    @SuppressWarnings({"InnerClassFieldHidesOuterClassField"})
    public void prepareLayout(Graph graph, EntrySet pl, LayoutDataProvider table) {
        // ensure valid graph
        if (cur == null) {
            return;
        }

        // add implied sequence constraints; nothing to do unless cycles had to be removed
        if (!buildSequenceConstraints(new ChainIterator(pl), null)) {
            // Without removed cycles the implied constraints hold as given, and the entries keep
            // their order.
            return;
        }

        // sort chains according to current topological numbering
        final Comparator/* <Node> */ nc = new Comparator/* <Node> */() {
            public int compare(Object o0, Object o1) {
                return cur.getPosition((Node) o0) - cur.getPosition((Node) o1);
            }
        };

        // sort entries in sequence
        Node[] l = new Node[0];
        // The buffer is reused across chains and grows only when needed, so only its first j slots
        // belong to the current chain.
        for (int i = 0, s = pl.getSize(); i < s; i++) {
            DoublyLinkedList chain = pl.getEntry(i).getSequence();

            // collect nodes of the chain
            if (l.length < chain.size()) {
                l = new Node[chain.size()];
            }
            int j = 0;
            for (ListCell lc = chain.firstNode(); lc != null; lc = lc.next()) {
                l[j++] = (Node) lc.getValue();
            }

            // sort according to current numbering
            Arrays.sort(l, 0, j, nc);

            j = 0;
            // Values are written back into the existing cells, so the list structure and its size
            // stay unchanged.
            for (ListCell lc = chain.firstNode(); lc != null; lc = lc.next()) {
                lc.setValue(l[j++]);
            }

            // store the sorted chain
            pl.getEntry(i).setSequence(chain);
        }
    }

    /** Adds the constraints implied by the given sequences and returns a comparator for the current numbering. */
    @SuppressWarnings({"InnerClassFieldHidesOuterClassField"})
    public Comparator/* <Node> */ createComparator(Graph graph, DoublyLinkedList[] seq, final int[] index) {
        // ensure valid graph
        if (cur == null) {
            throw new IllegalStateException("SequenceConstraintSupport has not been initialized.");
        }
        // add implied sequence constraints
        buildSequenceConstraints(new ArrayIterator(seq), index);

        // sort using current constraints
        return new Comparator/* */ () {
            public int compare(Object n0, Object n1) {
                return cur.getPosition((Node) n0) - cur.getPosition((Node) n1);
            }
        };
    }

    /**
     * Temporarily adds the constraints implied by the given sequences and updates the topological
     * numbering. Cyclic constraints are resolved by removing implied edges; returns whether this
     * was necessary.
     */
    @SuppressWarnings({"InnerClassFieldHidesOuterClassField"})
    private boolean buildSequenceConstraints(Iterator nodes, final int[] index) {
        Graph cg = cur.graph;

        // add implied sequence constraints
        boolean cyc = false;
        Set/* <Edge> */ hs = new HashSet/* <Edge> */();
        List/* <Edge> */ l = new LinkedList/* <Edge> */();
        // create missing edges
        while (nodes.hasNext()) {
            DoublyLinkedList chain = (DoublyLinkedList) nodes.next();
            // one or fewer nodes cannot violate sequential constraints
            if (chain.size() < 2) {
                continue;
            }

            // order according to given positions if present
            Iterator/* <Node> */ it;
            if (index != null) {
                Node[] sq = new Node[chain.size()];
                chain.toArray(sq);
                Arrays.sort(sq, new Comparator/* <Node> */() {
                    public int compare(Object o0, Object o1) {
                        return (index[((Node) o0).index()] - index[((Node) o1).index()]);
                    }
                });
                it = new ArrayIterator(sq);
            } else {
                it = chain.iterator();
            }

            // connect every predecessor with each following node
            EdgePath p = new EdgePath();
            // Every earlier node is connected to each later one, so a chain of k nodes adds
            // k(k-1)/2 edges; 4 nodes add 6. Edges are created even when an equal edge already
            // exists.
            p.add(it.next());
            while (it.hasNext()) {
                Node nn = (Node) it.next();
                for (Segment sq = p.nodes(); sq.hasNext();) {
                    Node n = sq.getHead();

                    // Constraint nodes created here have no associated node and keep index -1,
                    // because the reachability matrix was built before they existed.
                    Node s = cur.getMappedNode(n);
                    if (s == null) {
                        s = cur.createMappedNode(n);
                    }
                    Node t = cur.getMappedNode(nn);
                    if (t == null) {
                        t = cur.createMappedNode(nn);
                    }

                    Edge e = cg.createEdge(s, t);
                    hs.add(e);
                    l.add(e);

                    sq.advance();
                }
                p.add(nn);
            }
        }

        // check for cycles among sequence constraints
        {
            // New constraint nodes may have been added above, so the position array grows to the
            // current node count before the numbering is computed.
            int[] po = cur.positions;
            if (po.length < cg.nodeCount()) {
                po = new int[cg.nodeCount()];
            }
            if (!Acyclic.isAcyclic(cg, po)) {
                cyc = true;

                // remove removable edges from set of edges
                DataMap rv = cg.createEdgeMap();
                DataMap cv = cg.createEdgeMap();

                // implied edges are cheap, all other edges expensive
                final double mx = 2 * hs.size();

                // assign edge costs
                for (EdgeCursor ec = cg.edges(); ec.hasNext();) {
                    if (hs.contains(ec.currentNode())) {
                        cv.setDouble(ec.currentNode(), 1.0);
                    } else {
                        cv.setDouble(ec.currentNode(), mx);
                    }
                    ec.advance();
                }

                // determine edges to remove
                EdgeWeightSolver.solve(cg, rv, cv);

                // remove marked implied edges
                for (Iterator/* <Edge> */ el = l.iterator(); el.hasNext();) {
                    Edge ce = (Edge) el.next();
                    if (rv.getBool(ce)) {
                        cg.removeEdge(ce);
                        el.remove();
                    }
                }

                // verify that no cycles remain
                if (!Acyclic.isAcyclic(cg, po)) {
                    // Reached when the remaining cycle runs only through edges that were not
                    // implied by the given sequences.
                    throw new IllegalArgumentException("Cyclic sequence constraints!");
                }
            }
            // keep the current numbering
            cur.positions = po;
        }

        // remove temporary sequence constraints
        for (Iterator/* <Edge> */ el = l.iterator(); el.hasNext();) {
            // Every implied edge still present is removed, so the edge set returns to its prior
            // state. Constraint nodes created for the chains stay in the graph and keep their
            // mapping.
            cg.removeEdge((Edge) el.next());
        }

        return cyc;
    }

    @SuppressWarnings({"InnerClassFieldHidesOuterClassField"})
    public void applyRoutingReverse(Graph graph, LayoutDataProvider table, boolean reverse) {
        // restore previous graph and merge new constraints
        if (save != null) {
            // The graph built by applyRouting is merged into the saved one, and the saved graph
            // becomes current again.
            cur = save.merge(cur);
            save = null;
        }

        // ensure that old reachability matrix is disposed of
        cur.clearReachability();
    }

    @SuppressWarnings({"InnerClassFieldHidesOuterClassField"})
    public void applyRouting(Graph graph, LayoutDataProvider table, boolean reverse) {
        // initialize new constraint graph and backup old one if present
        save = cur;
        cur = new ConstraintGraph(graph, table, reverse, directed);
        cur.build();
    }

    /** Directed graph of sequence constraints. */
    private static final class ConstraintGraph {

        /** Types of constraint nodes. */
        private static final byte SOURCE_TYPE = 1;
        /**
         * The types are distinct bits, so regionFlags can OR them: 1 for source, 2 for sink, 3 for
         * both.
         */
        private static final byte SINK_TYPE = 2;

        /** Constraint graph used to this end. */
        private final Graph graph;

        /** States of the constraint nodes. */
        private final AttributeAccessor nodeInfos;

        /** Marks of the constraint edges. */
        private final DataMap edgeCosts;

        /** Mapping from nodes to constraint nodes. */
        private final Map/* <Node,Node> */ nodeMap;

        /** Graph underlying this constraint graph. */
        private final Graph parentGraph;

        /** Layout data of the underlying graph's nodes. */
        private final LayoutDataProvider context;

        /** Whether constraints are restricted to fixed nodes if such are given. */
        private final boolean forward;

        /** If set, constraint edges are not lifted to the topmost differing groups. */
        private final boolean root;


        /** Current topological numbering of nodes as map from node index to number. */
        private int[] positions;

        /** Reachability matrix of the constraint nodes by their indices. */
        private boolean[][] reachability;

        /** Auxiliary node used to connect nodes when constraint graphs are merged. */
        private Node rootNode;


        /** Creates a new, empty constraint graph for the given graph. */
        ConstraintGraph(Graph parentGraph, LayoutDataProvider context, boolean forward, boolean root) {
            this.parentGraph = parentGraph;
            this.context = context;
            this.forward = forward;
            this.root = root;

            graph = new Graph();
            nodeInfos = graph.createNodeMap();
            edgeCosts = graph.createEdgeMap();
            nodeMap = new HashMap();
            rootNode = null;
        }


        /** Returns whether node n has source mode. */
        boolean isSourceNode(Node n) {
            final LayoutContext node = context.getEdgeStyle(n);
            return node != null && 1 == node.getMode();
        }

        /** Returns whether the node associated with info has source mode. */
        private boolean isSourceInfo(NodeState info) {
            // Constraint nodes without an associated node never count as mode 1.
            if (info.node != null) {
                final LayoutContext node = context.getEdgeStyle(info.node);
                return node != null && 1 == node.getMode();
            } else {
                return false;
            }
        }

        /** Returns whether e has been marked as a constraint edge. */
        boolean isMarkedEdge(Edge e) {
            return edgeCosts.getBool(e);
        }

        /** Returns the topological number of the constraint node mapped to n. */
        int getPosition(Node n) {
            // n must be mapped, and positions must cover the index of its constraint node.
            final Node c = getMappedNode(n);
            return positions[c.index()];
        }

        /** Returns the state of constraint node n. */
        private NodeState getInfo(Node n) {
            return (NodeState) nodeInfos.getObject(n);
        }

        /** Returns the constraint node mapped to n or null if there is none. */
        Node getMappedNode(Node n) {
            return (Node) nodeMap.get(n);
        }

        /**
         * Creates a constraint node mapping to n and enters it into the map.
         */
        Node createMappedNode(Node n) {
            // Any earlier mapping of n is replaced. The new state has no associated node, so
            // callers that need one must set it.
            Node m = graph.createNode();
            nodeMap.put(n, m);
            nodeInfos.setObject(m, new NodeState());
            return m;
        }

        /** Outdates the current reachability matrix if present. */
        void clearReachability() {
            reachability = null;
        }


        /**
         * Returns whether the node of n1 is a mode 12 node whose group is an ancestor of the node
         * of n0.
         */
        private boolean isForwardPair(OrthogonalRouter rd, LayoutDataProvider lc, Node n0, Node n1) {
            final Node nd0 = getInfo(n0).node;
            final Node nd1 = getInfo(n1).node; // may be null

            if (nd0 != null && nd1 != null) {
                final LayoutContext node = lc.getEdgeStyle(nd1);
                return node != null && node.getMode() == 12 && rd.isAncestor(nd0, node.getGraph());
            } else {
                return false;
            }
        }

        /**
         * Returns whether the node of n1 is a mode 13 node whose group is an ancestor of the node
         * of n0.
         */
        private boolean isBackwardPair(OrthogonalRouter rd, LayoutDataProvider lc, Node n0, Node n1) {
            final Node nd0 = getInfo(n0).node;
            final Node nd1 = getInfo(n1).node; // may be null

            if (nd0 != null && nd1 != null) {
                final LayoutContext node = lc.getEdgeStyle(nd1);
                return node != null && node.getMode() == 13 && rd.isAncestor(nd0, node.getGraph());
            } else {
                return false;
            }
        }


        /** Adds the nodes and constraints of that to this graph and returns this. */
        ConstraintGraph merge(ConstraintGraph that) {
            // Nodes of that whose associated node is already mapped here are skipped. The others
            // take over that's state object itself, including its index.
            List/* <Node> */ sources = new ArrayList/* <Node> */();
            List/* <Node> */ sinks = new ArrayList/* <Node> */();

            // map nodes not yet known to this graph
            Graph rg = that.graph;
            for (Segment rs = rg.nodes(); rs.hasNext();) {
                final NodeState info = that.getInfo(rs.getHead());
                if (info.node != null && getMappedNode(info.node) == null) {
                    Node n = graph.createNode();
                    nodeMap.put(info.node, n);
                    nodeInfos.setObject(n, info);
                    if (info.type == SOURCE_TYPE) {
                        sources.add(n);
                    } else if (info.type == SINK_TYPE) {
                        sinks.add(n);
                    }
                }

                rs.advance();
            }

            // connect new sources to all non-source nodes
            int cnt = sources.size();
            // Each new source gets a marked edge to every non-source node here, the root included.
            // Existing edges are not duplicated.
            for (int i = 0; i < cnt; i++) {
                Node u = (Node) sources.get(i);

                for (Segment es = graph.nodes(); es.hasNext();) {
                    Node v = es.getHead();
                    if (getInfo(v).type != SOURCE_TYPE && u.getEdgeTo(v) == null) {
                        edgeCosts.setBool(graph.createEdge(u, v), true);
                    }
                    es.advance();
                }
            }
            // connect all non-sink nodes to new sinks
            cnt = sinks.size();
            for (int i = 0; i < cnt; i++) {
                Node u = (Node) sinks.get(i);

                for (Segment es = graph.nodes(); es.hasNext();) {
                    Node v = es.getHead();
                    if (getInfo(v).type != SINK_TYPE && v.getEdgeTo(u) == null) {
                        edgeCosts.setBool(graph.createEdge(v, u), true);
                    }
                    es.advance();
                }
            }

            // add edges between real nodes
            for (EdgeCursor nc = rg.edges(); nc.hasNext();) {
                final Edge e = nc.currentNode();
                final NodeState i0 = that.getInfo(e.getSource());
                final NodeState i1 = that.getInfo(e.getTarget());

                // either use direct edge or connecting one
                if (i0.node != null) {
                    final Node a0 = getMappedNode(i0.node);
                    if (i1.node != null) {
                        final Node a1 = getMappedNode(i1.node);
                        if (a0.getEdgeTo(a1) == null) {
                            edgeCosts.setBool(graph.createEdge(a0, a1), that.isMarkedEdge(e));
                        }
                    } else if (a0.getEdgeTo(rootNode) == null) {
                        edgeCosts.setBool(graph.createEdge(a0, rootNode), that.isMarkedEdge(e));
                    }
                } else if (i1.node != null) {
                    final Node a1 = getMappedNode(i1.node);
                    if (rootNode.getEdgeTo(a1) == null) {
                        edgeCosts.setBool(graph.createEdge(rootNode, a1), that.isMarkedEdge(e));
                    }
                }

                nc.advance();
            }

            // recompute numbering
            if (positions.length < graph.nodeCount()) {
                positions = new int[graph.nodeCount()];
            }
            if (!Acyclic.isAcyclic(graph, positions)) {
                throw new IllegalArgumentException("Cyclic sequence constraints!");
            }
            return this;
        }

        /**
         * Builds the constraint graph from the constraints of the underlying graph and computes
         * the topological numbering and the reachability matrix.
         */
        @SuppressWarnings({"InnerClassFieldHidesOuterClassField"})
        void build() {
            // obtain relevant information
            Graph sub = (Graph) parentGraph.getDataProvider(SequenceConstraintFactory.mementoKey).get(parentGraph);
            Map/* <Object,Node> */ mnodes = (Map) sub.getDataProvider(idToNodeKey).get(null);
            DataMap2 headsAndTailsMap = sub.getDataProvider(headTailKey);

            AttributeAccessor/* <Object> */ MAPPED_MAP = (AttributeAccessor) sub.createNodeMap();

            // add relevant nodes
            {
                Set/* <Node> */ S = new HashSet/* <Node> */();
                DataMap2 map = parentGraph.getDataProvider(LayoutKeys.ORIGINAL_NODE_KEY);

                for (Segment ns = parentGraph.nodes(); ns.hasNext();) {
                    final LayoutContext node = context.getEdgeStyle(ns.getHead());

                    // nodes with mode 12 or 13 are represented by their group
                    Node n;
                    // Mode 12 and 13 nodes are replaced by their group, so all members of a group
                    // share one constraint node.
                    if (node != null && (12 == node.getMode() || 13 == node.getMode())) {
                        n = node.getGraph();
                    } else {
                        n = ns.getHead();
                    }

                    // S keeps a group with several such members from being mapped more than once.
                    if (!S.contains(n)) {
                        // add constrained nodes
                        Object o = (map != null) ? map.get(n) : n;
                        if ((o = mnodes.get(o)) != null) {
                            Node nn = createMappedNode(n);
                            NodeState info = getInfo(nn);
                            info.node = n;

                            // whether head or tail
                            final Object b = headsAndTailsMap.get(o);
                            // TRUE marks a source, FALSE a sink, and any other value leaves the
                            // type at 0.
                            if (Boolean.TRUE.equals(b)) {
                                info.type = SOURCE_TYPE;
                            } else if (Boolean.FALSE.equals(b)) {
                                info.type = SINK_TYPE;
                            }

                            // create mapping
                            MAPPED_MAP.setObject(o, nn);
                            S.add(n);
                        }
                    }
                    ns.advance();
                }
            }

            // add edges based on mapped endpoints
            for (EdgeCursor nc = sub.edges(); nc.hasNext();) {
                // Only edges whose two ends were both mapped above become constraint edges.
                Node u = (Node) MAPPED_MAP.getObject(nc.currentNode().getSource());
                Node v = (Node) MAPPED_MAP.getObject(nc.currentNode().getTarget());

                if (u != null && v != null) {
                    edgeCosts.setBool(graph.createEdge(u, v), true);
                }

                nc.advance();
            }
            sub.disposeNodeMap(MAPPED_MAP);

            // dummy root node
            rootNode = graph.createNode();
            nodeInfos.setObject(rootNode, new NodeState());

            OrthogonalRouter rd = (OrthogonalRouter) parentGraph.getDataProvider(LayoutKeys.ROUTER_KEY).get(parentGraph);

            if (!root && rd.isActive()) {
                // lift edges between nodes of different groups to the topmost differing groups
                for (EdgeCursor ec = graph.edges(); ec.hasNext();) {
                    // get parents of the endpoints
                    final Edge e = ec.currentNode();
                    final Node ns = getInfo(e.getSource()).node;
                    final Node nt = getInfo(e.getTarget()).node;
                    Node s = rd.parentOf(ns);
                    Node t = rd.parentOf(nt);

                    // check whether parents are identical
                    if (s != t) {
                        // source has no parent, move target to its topmost ancestor
                        if (s == null) {
                            // Climbs to the last non-null ancestor: for parents t, g1, g0 and then
                            // null, v ends as g0.
                            Node v = t;
                            while (t != null) {
                                v = t;
                                t = rd.parentOf(t);
                            }

                            // create missing nodes on demand and update edge
                            Node vi = getMappedNode(v);
                            if (vi == null) {
                                vi = createMappedNode(v);
                                getInfo(vi).node = v;
                            }
                            graph.reconnectEdge(ec.currentNode(), ec.currentNode().getSource(), vi);
                        }
                        // target has no parent, move source to its topmost ancestor
                        else if (t == null) {
                            Node u = s;
                            Node v = null;
                            while (s != null) {
                                u = s;
                                s = rd.parentOf(s);
                            }

                            // create missing nodes on demand and update edge
                            v = getMappedNode(u);
                            if (v == null) {
                                v = createMappedNode(u);
                                getInfo(v).node = u;
                            }
                            graph.reconnectEdge(ec.currentNode(), v, ec.currentNode().getTarget());
                        }
                        // otherwise, both endpoints have parents
                        else {
                            // l holds the source's ancestors from its parent upwards, and h holds
                            // the same nodes for fast lookup.
                            List/* <Node> */ l = new ArrayList/* <Node> */();
                            Set/* <Node> */ h = new HashSet/* <Node> */();
                            while (s != null) {
                                l.add(s);
                                h.add(s);
                                s = rd.parentOf(s);
                            }

                            // find the ancestor of the target just below a common ancestor
                            Node v = nt;
                            // Stops at the first target ancestor shared with the source. v is the
                            // ancestor just below it (the target itself if its parent is shared),
                            // or the topmost target ancestor if none is shared.
                            for (; t != null && !h.contains(t); t = rd.parentOf(t)) {
                                v = t;
                            }

                            Node w = getMappedNode(v);
                            if (w == null) {
                                // create missing nodes on demand and update edge
                                w = createMappedNode(v);
                                getInfo(w).node = v;
                            }

                            // find the ancestor of the source just below the common ancestor
                            Node u;
                            // u is the source ancestor just below the shared ancestor: with l =
                            // [a, b, c] and shared ancestor c, u is b, and with shared ancestor a
                            // the source itself. Without a shared ancestor, u is the topmost
                            // source ancestor.
                            if (t == null) {
                                u = (Node) l.get(l.size() - 1);
                            } else {
                                u = l.indexOf(t) > 0 ? (Node) l.get(l.indexOf(t) - 1) : ns;
                            }

                            // if missing, create corresponding node
                            Node x = getMappedNode(u);
                            if (x == null) {
                                x = createMappedNode(u);
                                getInfo(x).node = u;
                            }

                            graph.reconnectEdge(ec.currentNode(), x, w);
                        }
                    }

                    ec.advance();
                }
            }

            // restrict constraints to fixed nodes if such are given
            if (forward) {

                DataMap2 fixedMap = parentGraph.getDataProvider(LayoutKeys.FIXED_KEY);
                if (fixedMap != null) {
                    // find edges between non-fixed nodes
                    List/* <Node> */ rl = new ArrayList/* <Node> */(graph.edgeCount());
                    for (EdgeCursor ec = graph.edges(); ec.hasNext();) {
                        final Edge e = ec.currentNode();
                        // Edges with at least one fixed end are kept. They are collected first and
                        // removed afterwards, so the cursor is not disturbed.
                        if (!fixedMap.getBool(getInfo(e.getSource()).node)
                                && !fixedMap.getBool(getInfo(e.getTarget()).node)) {
                            rl.add(e);
                        }
                        ec.advance();
                    }
                    // remove these edges
                    for (int i = 0, s = rl.size(); i < s; i++) {
                        graph.removeEdge((Edge) rl.get(i));
                    }

                    // remove types from non-fixed nodes
                    for (Segment mn = graph.nodes(); mn.hasNext();) {
                        NodeState ts = getInfo(mn.getHead());
                        if (ts.type != 0 && !fixedMap.getBool(ts.node)) {
                            ts.type = 0;
                        }
                        mn.advance();
                    }
                }
            }

            // collect mode 12 and mode 13 nodes per group
            Map/* <Node,List<Node>> */ map0 = new HashMap/* <Node,List<Node>> */();
            Map/* <Node,List<Node>> */ map1 = new HashMap/* <Node,List<Node>> */();
            List/* <Node> */ rw = new ArrayList/* <Node> */();
            Set/* <Node> */ rs = new HashSet/* <Node> */();
            for (Segment es = parentGraph.nodes(); es.hasNext();) {
                final Node n = es.getHead();

                final LayoutContext node = context.getEdgeStyle(n);
                // Byte.MIN_VALUE is not a mode, so nodes without a layout context fall into the
                // default branch.
                final byte mod = node != null ? node.getMode() : Byte.MIN_VALUE;
                boolean f = true;

                Node s;
                switch (mod) {
                    case 12:
                        s = node.getGraph();
                        List/* <Node> */ l = (List) map0.get(s);
                        if (l == null) {
                            l = new ArrayList/* <Node> */();
                            map0.put(s, l);
                        }
                        l.add(n);
                        break;
                    case 13:
                        s = node.getGraph();
                        l = (List) map1.get(s);
                        if (l == null) {
                            l = new ArrayList/* <Node> */();
                            map1.put(s, l);
                        }
                        l.add(n);
                        break;
                    default:
                        f = false;
                        s = n;
                        break;
                }

                // remember the group
                if (f && !rs.contains(s)) {
                    rw.add(s);
                    rs.add(s);
                }

                // map node
                Node v = getMappedNode(s);
                if (v == null) {
                    v = createMappedNode(s);
                }
                getInfo(v).node = s;

                es.advance();
            }

            // create representatives for the groups
            Map/* <Node,Node> */ map2 = new HashMap/* <Node,Node> */();
            Map/* <Node,Node> */ map3 = new HashMap/* <Node,Node> */();
            for (int i = 0, s = rw.size(); i < s; i++) {
                Node n = (Node) rw.get(i);
                Node nm = getMappedNode(n);

                NodeState info = getInfo(nm);
                // A type on the group is handed to its members that have none yet.
                if (info.type != 0) {
                    // propagate the type to the group's members
                    propagateType(rd, rd.getChildren(n), info.type);
                }

                // create new nodes
                {
                    // n0 inherits the group's predecessors, and n1 below inherits its successors.
                    Node n0 = graph.createNode();
                    nodeInfos.setObject(n0, new NodeState());
                    map2.put(n, n0); // representative of the mode 12 nodes
                    for (EdgeCursor nc = nm.inEdges(); nc.hasNext();) {
                        Node nz = nc.currentNode().getSource();
                        if (nz.getEdgeTo(n0) == null) {
                            graph.createEdge(nz, n0);
                        }
                        nc.advance();
                    }

                    // map the members to the representative
                    int b = Integer.MAX_VALUE;
                    List/* <Node> */ l = (List) map0.get(n);
                    Node[] ml = (l == null) ? new Node[0] : (Node[]) l.toArray(new Node[l.size()]);
                    for (int j = 0; j < ml.length; j++) {
                        Node m0 = getMappedNode(ml[j]);
                        nodeMap.put(ml[j], n0);
                        if (m0 != null && n0 != m0) {
                            graph.removeNode(m0);
                        }

                        // associate the member with the smallest count
                        int a = context.getEdgeStyle(ml[j]).getEdgeCount();
                        if (b > a) {
                            b = a;
                            getInfo(n0).node = ml[j];
                        }
                    }

                    Node n1 = graph.createNode();
                    nodeInfos.setObject(n1, new NodeState());
                    map3.put(n, n1); // representative of the mode 13 nodes
                    for (EdgeCursor nc = nm.outEdges(); nc.hasNext();) {
                        Node nz = nc.currentNode().getTarget();
                        if (nz.getEdgeFrom(n1) == null) {
                            graph.createEdge(n1, nz);
                        }
                        nc.advance();
                    }

                    // map the members to the representative
                    b = Integer.MAX_VALUE;
                    l = (List) map1.get(n);
                    ml = (l == null) ? new Node[0] : (Node[]) l.toArray(new Node[l.size()]);
                    for (int j = 0; j < ml.length; j++) {
                        Node m1 = getMappedNode(ml[j]);
                        nodeMap.put(ml[j], n1);
                        if (m1 != null && n1 != m1) {
                            graph.removeNode(m1);
                        }

                        // associate the member with the smallest count
                        int a = context.getEdgeStyle(ml[j]).getEdgeCount();
                        if (b > a) {
                            b = a;
                            getInfo(n1).node = ml[j];
                        }
                    }

                    // add edge
                    if (n0 != n1 && n0.getEdgeTo(n1) == null) {
                        graph.createEdge(n0, n1);
                    }
                }
            }

            // remove the groups themselves
            for (int i = 0, s = rw.size(); i < s; i++) {
                Node nn = (Node) rw.get(i);
                Node nm = getMappedNode(nn);
                graph.removeNode(nm);
                nodeMap.remove(nn);
            }

            // assign the types found in the groups' parents to the representatives
            HashMap/* <Node,Integer> */ hm = new HashMap/* <Node,Integer> */();

            for (int i = 0, s = rw.size(); i < s; i++) {
                final Node nd = (Node) rw.get(i);

                // regionFlags caches its result per group, so the second call reads the cache.
                if ((regionFlags(nd, hm, rd) & SOURCE_TYPE) != 0) {
                    getInfo((Node) map2.get(nd)).type = SOURCE_TYPE;
                }
                if ((regionFlags(nd, hm, rd) & SINK_TYPE) != 0) {
                    getInfo((Node) map3.get(nd)).type = SINK_TYPE;
                }

            }

            // add constraint edges for sources, sinks and group members
            for (Segment s = graph.nodes(); s.hasNext();) {
                final Node n = s.getHead();

                if (n != rootNode) {
                    final byte nt = getInfo(n).type;
                    // A source gets a marked edge to every non-source node, the root included.
                    // Forward pairs and nodes with mode 1 are left out, and an existing edge is
                    // reused and marked.
                    if (SOURCE_TYPE == nt) {
                        for (Segment os = graph.nodes(); os.hasNext();) {
                            Node on = os.getHead();
                            NodeState ot = getInfo(on);
                            if (ot.type != SOURCE_TYPE && !isForwardPair(rd, context, n, on) && !isSourceInfo(ot)) {
                                // reuse an existing edge
                                Edge e = n.getEdgeTo(on);
                                if (e == null) {
                                    e = graph.createEdge(n, on);
                                }
                                edgeCosts.setBool(e, true);
                            }

                            os.advance();
                        }
                    }
                    else if (SINK_TYPE == nt) {
                        for (Segment os = graph.nodes(); os.hasNext();) {
                            Node on = os.getHead();
                            NodeState ot = getInfo(on);
                            if (ot.type != SINK_TYPE && !isBackwardPair(rd, context, n, on) && !isSourceInfo(ot)) {
                                // reuse an existing edge
                                Edge e = n.getEdgeFrom(on);
                                if (e == null) {
                                    e = graph.createEdge(on, n);
                                }
                                edgeCosts.setBool(e, true);
                            }

                            os.advance();
                        }
                    }

                    // connect the representatives with the members of their groups
                    final LayoutContext style = context.getEdgeStyle(getInfo(n).node);
                    if (style != null) {
                        Node r = style.getGraph();
                        switch (style.getMode()) {
                            default:
                                break;

                            // A mode 12 representative precedes each child: nested segment nodes
                            // through their mode 12 representative, other children unless they are
                            // mode 12 or 13. The mode 13 case mirrors this with reversed edges.
                            case 12:
                                for (Segment ns = rd.getChildren(r).nodes(); ns.hasNext();) {
                                    if (rd.isSegmentNode(ns.getHead())) {
                                        Node nm1 = (Node) map2.get(ns.getHead());
                                        if (n != nm1 && nm1 != null && n.getEdgeTo(nm1) == null) {
                                            graph.createEdge(n, nm1);
                                        }
                                    } else {
                                        final LayoutContext node = context.getEdgeStyle(ns.getHead());
                                        if (node == null
                                                || (12 != node.getMode() && 13 != node.getMode())) {
                                            Node nm1 = getMappedNode(ns.getHead());
                                            if (n != nm1 && nm1 != null && n.getEdgeTo(nm1) == null) {
                                                graph.createEdge(n, nm1);
                                            }
                                        }
                                    }
                                    ns.advance();
                                }
                                break;

                            case 13:
                                for (Segment ns = rd.getChildren(r).nodes(); ns.hasNext();) {
                                    if (rd.isSegmentNode(ns.getHead())) {
                                        Node nm2 = (Node) map3.get(ns.getHead());
                                        if (n != nm2 && nm2 != null && n.getEdgeFrom(nm2) == null) {
                                            graph.createEdge(nm2, n);
                                        }
                                    } else {
                                        final LayoutContext node = context.getEdgeStyle(ns.getHead());
                                        if (node == null
                                                || (12 != node.getMode() && 13 != node.getMode())) {
                                            Node nm2 = getMappedNode(ns.getHead());
                                            if (n != nm2 && nm2 != null && n.getEdgeFrom(nm2) == null) {
                                                graph.createEdge(nm2, n);
                                            }
                                        }
                                    }
                                    ns.advance();
                                }
                                break;
                        }
                    }
                }

                s.advance();
            }

            // check for cycles among sequence constraints
            positions = new int[graph.nodeCount()];
            if (!Acyclic.isAcyclic(graph, positions)) {
                throw new IllegalArgumentException("Cyclic sequence constraints!");
            }

            // store the indices of the constraint nodes
            for (final Segment sec = graph.nodes(); sec.hasNext();) {
                // Node indices serve as matrix rows, so they are recorded only after all nodes
                // have been removed or added.
                getInfo(sec.getHead()).index = sec.getHead().index();
                sec.advance();
            }

            // compute reachability matrix
            {
                // create cost vector
                double[] wts = new double[graph.edgeCount()];
                // All edges weigh 1. Only finiteness matters: j is reachable from i iff the
                // distance is finite, and each node reaches itself at distance 0.
                double[][] mat = new double[graph.nodeCount()][graph.nodeCount()];
                Arrays.fill(wts, 1.0);

                // compute shortest paths
                PathSearch.allPairsDistances(graph, true, wts, mat);

                reachability = new boolean[mat.length][mat.length];
                for (int i = 0; i < reachability.length; i++) {
                    for (int j = 0; j < reachability[i].length; j++) {
                        reachability[i][j] = !Double.isInfinite(mat[i][j]);
                    }
                }
            }
        }

        /**
         * Assigns the given type to the mapped nodes of the path that have no type yet and
         * recurses into nested groups.
         */
        private void propagateType(OrthogonalRouter rd, EdgePath path, byte type) {
            // Existing types are kept. Each node passes its own type, not the given one, into its
            // nested groups.
            for (Segment segs = path.nodes(); segs.hasNext();) {
                // assign type if undetermined
                Node h = getMappedNode(segs.getHead());

                if (h != null && getInfo(h).type == 0) {
                    getInfo(h).type = type;
                }

                // check for associated constraint type
                byte ct = (h != null) ? getInfo(h).type : 0;

                // recurse into nested groups if type nonzero
                if (ct != 0 && rd.isSegmentNode(segs.getHead())) {
                    propagateType(rd, rd.getChildren(segs.getHead()), ct);
                }

                segs.advance();
            }

        }

        /**
         * Returns the combined types of the mapped parents of n. Results are cached in hm.
         */
        private int regionFlags(Node n, Map/* <Node,Integer> */ hm, OrthogonalRouter rd) {
            // ORs the types of the mapped parents of n, giving 0 to 3, and caches the result per
            // node in hm.
            Integer r;
            if ((r = (Integer) hm.get(n)) == null) {
                int b = 0;
                for (Segment ps = rd.collectParents(n).nodes(); ps.hasNext();) {
                    // accumulate constraint types
                    final Node to = getMappedNode(ps.getHead());
                    if (to != null) {
                        b |= getInfo(to).type;
                    }
                    ps.advance();
                }
                r = new Integer(b);
                hm.put(n, r);
            }
            return r.intValue();
        }
    }

    /** Iterator over the sequences of an {@link EntrySet}. */
    private static final class ChainIterator implements Iterator/* <DoublyLinkedList> */ {

        /** Entries to iterate. */
        private final EntrySet pl;

        /** Index of next entry. */
        private int i;


        /**
         * Creates and initializes iterator with given entries.
         */
        ChainIterator(EntrySet pl) {
            this.pl = pl;
            i = 0;
        }

        public boolean hasNext() {
            // The size is read on each call.
            return i < pl.getSize();
        }

        public Object/* DoublyLinkedList */ next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            return pl.getEntry(i++).getSequence();
        }

        /**
         * Read-only iterator.
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /** Minimal array iterator for Object arrays. */
    private static final class ArrayIterator implements Iterator/* <T> */ {

        /** Array wrapped into iterator. */
        private final Object[] l;

        /** Index of next entry. */
        private int i;


        /** Creates and initializes iterator with given array. */
        ArrayIterator(Object[] l) {
            this.l = l;
            i = 0;
        }

        public boolean hasNext() {
            return i < l.length;
        }

        public Object/* T */ next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return l[i++];
        }

        /**
         * Read-only iterator.
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /** State of a constraint node within the constraint graph. */
    private static final class NodeState {

        /** Associated graph node, if any. */
        private Node node;

        /** Constraint type, zero iff undetermined. */
        private byte type;

        /** Index of the constraint node, -1 if not yet assigned. */
        private int index;


        /** Creates and initializes a new state info for a constraint node. */
        NodeState() {
            this.node = null;
            this.type = 0;
            this.index = -1;
        }


        /** Returns whether this is a source node. */
        boolean isSourceNode() {
            return ConstraintGraph.SOURCE_TYPE == type;
        }

        /** Returns whether this is a sink node. */
        boolean isSinkNode() {
            return ConstraintGraph.SINK_TYPE == type;
        }
    }
}
