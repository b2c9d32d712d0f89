package bcc;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.routing2.EdgeRef;
import app.routing2.EdgeRouter;
import app.routing2.Planarizer;
import app.util.MapBase;

/**
 * This class implements a specialized version of the routing technique used in the context of
 * BCC. It assigns an upward orientation to the edges, can insert block edges between consecutive
 * nodes of the initial path and checks the resulting sources and sinks.
 */
public class DefaultRerouteStrategy extends Planarizer
        implements BccContext {
    /**
     * Augmentation and reversal are both switched on by the constructor.
     */
    private boolean augmentEnabled = false;
    private EdgeOrientation edgeDirections = null;
    /**
     * Block edges inserted by connectOuterFaceNodes. This list is replaced at the start of each
     * setGraph call, so it holds only the blocks of that call.
     */
    private EdgeList insertedEdges;
    /**
     * Stays null until collectFlowEdges runs, so newEdgeCursor returns null before then or when
     * reversal is off.
     */
    private EdgeList flowEdges;
    /**
     * Reads directions live from edgeDirections, which must therefore be set through setChooser
     * before setGraph runs on a non-empty graph.
     */
    private DataMap2 edgeSide;

    private boolean reverseEnabled = false;
    private boolean checkSourceSink = true;
    // elements accepted by this filter get high routing costs
    protected DataMap2 nodeFilter = null;

    public DefaultRerouteStrategy() {
        super();
        insertedEdges = new EdgeList();
        setAugmentEnabled(true);
        setReverseEnabled(true);
        // by default nothing is filtered, so all nodes have unit costs
        nodeFilter = new MapBase() {
            // The default filter accepts nothing, so every node costs 1.
            public boolean getBoolean(Object key) {
                return false;
            }
        };
        // Nodes accepted by the filter cost 1000, which steers routes around them. The field is
        // read on each call, so a filter set later also takes effect.
        unitCosts = new MapBase() {
            public int getInt(Object n) {
                return (nodeFilter.accept(n)) ? 1000 : 1;
            }
        };

        // The sorter is handed the filter again in setGraph, so a filter replaced through
        // setNodeFilter reaches it as well.
        sorter = new UpwardSorter();
        ((UpwardSorter) sorter).setEdgeFilter(nodeFilter);
    }

    public void setAugmentEnabled(boolean enabled) {
        augmentEnabled = enabled;
    }

    public boolean isAugmentEnabled() {
        return augmentEnabled;
    }

    public void setReverseEnabled(boolean enabled) {
        reverseEnabled = enabled;
    }

    public boolean isReverseEnabled() {
        return reverseEnabled;
    }

    /**
     * Returns the set of edges that have been inserted in this step. These edges
     * should be taken into account when using the output of this planarizer
     */
    public EdgeList getBlocks() {
        if (planarized) {
            return insertedEdges;
        } else {
            throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
        }
    }

    public Node chooseTarget() {
        if (planarized) {
            return firstNode;
        } else {
            throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
        }
    }

    public Node chooseSource() {
        if (planarized) {
            return lastNode;
        } else {
            throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
        }
    }

    /**
     * supplies the set of edges whose orientation was assigned from the node order,
     * or null if there are none
     */
    public EdgeCursor newEdgeCursor() {
        if (flowEdges != null) {
            return flowEdges.cursor();
        } else {
            return null;
        }
    }


    /**
     * Defines the data object that will be used to read the direction
     * attribute of a given edge.
     */
    public void setChooser(EdgeOrientation edgeDirections) {
        this.edgeDirections = edgeDirections;
    }

    public void setNodeFilter(DataMap nfilter) {
        nodeFilter = nfilter;
    }

    public void setBoundaryEdges(DataMap nfilter) { setNodeFilter(nfilter); }

    /**
     * Performs the actual routing step on the given graph and rebuilds its embedding.
     */
    public void setGraph(EdgeRef p_graph) {
        inputGraph = p_graph;
        workGraph = p_graph.getGraph();
        insertedEdges = new EdgeList();

        // check for empty graphs
        if (workGraph.nodeCount() == 0 || workGraph.edgeCount() == 0) {
            // A graph with no nodes or no edges is accepted unrouted. It is marked planarized so
            // the getters work, and no blocks or flow edges are produced.
            hiddenEdges = new EdgeList();
            planarized = true;
            return;
        }


        // Reports the kind stored by edgeDirections: 0 none, 1 up, 2 down.
        edgeSide = new MapBase() {
            public int getInt(Object key) {
                return edgeDirections.attachTo((Edge) key);
            }
        };


        sorter.setGraph(workGraph);
        ((UpwardSorter) sorter).setEdgeClassifier(edgeSide);
        sorter.setRandomized(isRandomized());
        ((UpwardSorter) sorter).setEdgeFilter(nodeFilter);

        // RUN 1: Find internal topological sortings for the nodes of 'g'
        int[] is = new int[workGraph.nodeIndexCount()];
        // Indexed by node index, hence sized by nodeIndexCount. orderNodes fills it with the node
        // order used by every later step.
        EdgeRouter router = new EdgeRouter(workGraph, unitCosts);
        EdgePath initialPath = orderNodes(is, router);

        // RUN 2: route the edges along the initial path
        AttributeAccessor leftOfPath, rightOfPath;


        // Routing must precede partitioning, which works on the path the router has laid out.
        router.routeEdges(initialPath, is);
        hiddenEdges = router.getVisited();
        leftOfPath = workGraph.createNodeMap();
        rightOfPath = workGraph.createNodeMap();
        // now partition the remaining edges to the right or to the left of the path.

        partitionEdges(leftOfPath, rightOfPath, initialPath);

        // This must run before rebuildEdges. Edges of kind 0 would otherwise never qualify as the
        // first incoming or outgoing edge.
        if (reverseEnabled) {
            collectFlowEdges(is);
        }


        // Blocks are inserted before rebuildEdges so they are placed through the left and right
        // maps like any other edge.
        if (augmentEnabled) {
            connectOuterFaceNodes(leftOfPath, rightOfPath, initialPath, is);
        }


        rebuildEdges(new EdgeList(router.getPrimaryPath().iterator()),
                new EdgeList(router.getSecondaryPath().iterator()),
                leftOfPath, rightOfPath, is);
        workGraph.disposeNodeMap(leftOfPath);
        workGraph.disposeNodeMap(rightOfPath);

        // update the inputGraph
        inputGraph.rebuildFaces();
        // Relies on rebuildEdges having set pivotEdge.
        inputGraph.markOuterEdge(inputGraph.getSideEdge(pivotEdge));

        // The source/sink check runs only when blocks may have been inserted.
        if (augmentEnabled) {
            checkSourcesAndSinks(is);
        }

        // Set before postLayout, so the hook can use the getters.
        planarized = true;

        postLayout();
    }

    protected void clearEdgeFlags() {
        // Iterates over a copy of the edge list.
        EdgeCursor edges = (new EdgeList(workGraph.getEdges())).cursor();
        while (edges.valid()) {
            Edge forward = (Edge) edges.edge();
            Edge orgForward = inputGraph.getCopy(forward);
            // Copies each kind onto the input copy with 1 and 2 swapped and 0 kept. Any other
            // value leaves the copy untouched.
            switch (edgeDirections.attachTo(forward)) {
                case 0:
                    edgeDirections.setKind(orgForward, 0);
                    break;
                case 1:
                    edgeDirections.setKind(orgForward, 2);
                    break;
                case 2:
                    edgeDirections.setKind(orgForward, 1);
                    break;
            }
            edges.next();
        }
    }

    /**
     * This method re-assembles the 'edges' lists of all nodes in the current graph from the given
     * paths and the edges to the left and right of the initial path. It also sets the first
     * incoming and outgoing edge of each node.
     */
    protected void rebuildEdges(EdgeList path, EdgeList dualPath, AttributeAccessor lefts, AttributeAccessor rights,
                                int[] is) {
        AttributeAccessor nodePaths, nodeDualPaths;

        // pick matching sub-paths from both path and dualPath
        nodePaths = workGraph.createNodeMap();
        // Each node gets its own sub-lists of the path and dual-path edges.
        nodeDualPaths = workGraph.createNodeMap();

        indexEdgesByNode(path, nodePaths);
        indexEdgesByNode(dualPath, nodeDualPaths);

        // transfer the swapped directions to the copies
        clearEdgeFlags();

        // initialize the comparators with the node order
        leftComparator.initOrder(is);
        // Both comparators need the node order before nodes are added.
        rightComparator.initOrder(is);

        // rebuild the adjacency lists
        Segment segments = workGraph.getSegments();
        // The incident order per node is: left face edge, path edges, right face edge, dual-path
        // edges. Every edge is stored as seen from the node, reversed when the node is not its
        // source.
        while (segments.valid()) {
            Node node = (Node) segments.getHead();
            EdgeList incident = new EdgeList();
            Edge leftCand = null;
            Edge rightCand = null;
            boolean leftReplaced = false;
            EdgeList nodePath, nodeDualPath;

            nodePath = (EdgeList) nodePaths.get(node);
            if (nodePath != null) {
                leftComparator.addNode(node);
                nodePath.sort(leftComparator);
            }
            nodeDualPath = (EdgeList) nodeDualPaths.get(node);
            if (nodeDualPath != null) {
                rightComparator.addNode(node);
                nodeDualPath.sort(rightComparator);
            }

            // append the edge to the left of the path
            Edge faceLeft = (Edge) lefts.get(node);
            // The left face edge is never the pivot edge; only path, right face and dual-path
            // edges can become it.
            if (faceLeft != null) {
                if (faceLeft.getSource() == node) {
                    incident.add(faceLeft);
                } else {
                    incident.add(inputGraph.reverseOf(faceLeft));
                }
                if (edgeSide.getInt(faceLeft) == 1) {
                    leftCand = faceLeft;
                } else if (edgeSide.getInt(faceLeft) == 2) {
                    leftCand = inputGraph.reverseOf(faceLeft);
                }
            }
            // append 'left' edges including those still to be inverted
            if (nodePath != null) {
                EdgeCursor edges = nodePath.cursor();
                while (edges.valid()) {
                    Edge edge = (Edge) edges.edge();
                    if (edge.getSource() == node) {
                        incident.add(edge);
                    } else {
                        incident.add(inputGraph.reverseOf(edge));
                    }
                    // The pivot edge is set only while null, so a value from an earlier call is
                    // kept.
                    if (node == pivotNode && pivotEdge == null) {
                        pivotEdge = incident.getLast();
                    }
                    if (edgeSide.getInt(edge) == 1) {
                        if (node == edge.getTarget() && leftCand == null) {
                            leftCand = edge;
                        }
                        if (node == edge.getSource() && rightCand == null) {
                            rightCand = edge;
                        }
                    } else if (edgeSide.getInt(edge) == 2) {
                        if (node == edge.getSource() && leftCand == null) {
                            leftCand = inputGraph.reverseOf(edge);
                        }
                        if (node == edge.getTarget() && rightCand == null) {
                            rightCand = inputGraph.reverseOf(edge);
                        }
                    }
                    edges.next();
                }
            }

            // append the edge to the right of the path
            Edge faceRight = (Edge) rights.get(node);
            if (faceRight != null) {
                if (faceRight.getSource() == node) {
                    incident.add(faceRight);
                    if (edgeSide.getInt(faceRight) == 1 && rightCand == null) {
                        rightCand = faceRight;
                    }
                } else {
                    incident.add(inputGraph.reverseOf(faceRight));
                    if (edgeSide.getInt(faceRight) == 2 && rightCand == null) {
                        rightCand = inputGraph.reverseOf(faceRight);
                    }
                }
                if (node == pivotNode && pivotEdge == null) {
                    pivotEdge = incident.getLast();
                }

            }

            // append remaining 'right' edges
            if (nodeDualPath != null) {
                EdgeCursor edges = nodeDualPath.cursor();
                while (edges.valid()) {
                    Edge edge = (Edge) edges.edge();
                    if (edge.getSource() == node) {
                        incident.add(edge);
                    } else {
                        incident.add(inputGraph.reverseOf(edge));
                    }
                    if (node == pivotNode && pivotEdge == null) {
                        pivotEdge = incident.getLast();
                    }
                    if (edgeSide.getInt(edge) == 1) {
                        if (rightCand == null && node == edge.getSource()) {
                            rightCand = edge;
                        }
                        // The first qualifying dual-path edge overrides any earlier left
                        // candidate, and it does so only once per node.
                        if (node == edge.getTarget() && !leftReplaced) {
                            leftCand = edge;
                            leftReplaced = true;
                        }
                    } else if (edgeSide.getInt(edge) == 2) {
                        if (rightCand == null && node == edge.getTarget()) {
                            rightCand = inputGraph.reverseOf(edge);
                        }
                        if (node == edge.getSource() && !leftReplaced) {
                            leftCand = inputGraph.reverseOf(edge);
                            leftReplaced = true;
                        }
                    }
                    edges.next();
                }
            }
            // The first incoming edge is stored as the reverse of the left candidate; null stays
            // null.
            edgeDirections.setFirstIncoming(node, (leftCand == null) ? null : inputGraph.reverseOf(leftCand));
            edgeDirections.setFirstOutgoing(node, rightCand);
            // The collected order is sorted and then becomes the node's adjacency list.
            edgeComparator.sort(incident);
            // re-insert all adjacent edges back into this node.
            node.setEdges(edgeComparator);


            segments.next();

        }

        // no longer needed
        workGraph.disposeNodeMap(nodePaths);
        workGraph.disposeNodeMap(nodeDualPaths);
    }

    private void connectOuterFaceNodes(AttributeAccessor lefts, AttributeAccessor rights, EdgePath initialPath,
                                       int[] is) {
        // connect consecutive nodes of the path by a block edge where the earlier node
        // has no successor or the later node has no predecessor.
        boolean[] noSources = new boolean[workGraph.nodeIndexCount()];
        // true means no successor (noSinks) or no predecessor (noSources) in the node order. When
        // checkSourceSink is off, all entries stay true.
        boolean[] noSinks = new boolean[workGraph.nodeIndexCount()];

        for (int i = 0; i < workGraph.nodeIndexCount(); i++) {
            noSources[i] = true;
            noSinks[i] = true;
        }


        // mark the nodes that have a predecessor or a successor in the node order
        if (checkSourceSink) {
            EdgeCursor edges = workGraph.edges();
            while (edges.valid()) {
                Edge currentEdge = (Edge) edges.edge();
                // An edge marks its earlier endpoint as having a successor and its later one as
                // having a predecessor. Equal indices count as backward.
                if (is[currentEdge.getSource().getIndex()]
                        < is[currentEdge.getTarget().getIndex()]) {
                    //forward
                    noSources[currentEdge.getTarget().getIndex()] = false;
                    noSinks[currentEdge.getSource().getIndex()] = false;
                } else {
                    noSources[currentEdge.getSource().getIndex()] = false;
                    noSinks[currentEdge.getTarget().getIndex()] = false;
                }
                edges.next();
            }
        }

        // Walks consecutive path pairs (last, current), starting from the second node.
        Segment segments = initialPath.getSegments();
        Node last;
        Node current = (Node) segments.getHead();
        segments.next();
        while (segments.valid()) {
            last = current;
            current = (Node) segments.getHead();
            // A node that already has a left edge never gets a block.
            if (lefts.get(current) == null) {
                //not yet inserted at all
                if (noSinks[last.getIndex()] || noSources[current.getIndex()]) {
                    // The block runs from the earlier to the later node, is kind 1 (upward), and
                    // is placed as current's left and last's right edge.
                    Edge block = workGraph.createEdge(last, current);
                    inputGraph.registerEdge(block);
                    lefts.set(current, block);
                    rights.set(last, block);
                    edgeDirections.setKind(block, 1);
                    insertedEdges.add(block);
                }
            }
            segments.next();
        }
    }

    /**
     * @param is the order indices of all nodes
     */
    public void checkSourcesAndSinks(int[] is) {
        Node currentNode;
        int maxIs = workGraph.nodeCount();
        Segment nodes = workGraph.getSegments();
        // A single-node graph is accepted without checks.
        if (nodes.size() == 1) {
            // a single node is accepted
            return;
        }

        while (nodes.valid()) {
            currentNode = (Node) nodes.getHead();
            // Only the node with order index 1 may lack incoming edges, and only the one with
            // index nodeCount may lack outgoing edges. With 4 nodes, for example, the only valid
            // sink has index 4.
            if (!(is[currentNode.getIndex()] == 1) && currentNode.inDegree() == 0) {
                throw new RuntimeException("Node " + currentNode + " is an invalid source!");
            }
            if (!(is[currentNode.getIndex()] == maxIs) && currentNode.outDegree() == 0) {
                throw new RuntimeException("Node " + currentNode + " is an invalid sink!");
            }
            nodes.next();
        }
    }

    private void collectFlowEdges(int[] is) {
        // collect the edges without direction and orient them according to the node order
        flowEdges = new EdgeList();
        EdgeCursor edges = workGraph.edges();
        while (edges.valid()) {
            Edge e = (Edge) edges.edge();
            // Only edges of kind 0 are changed, and each is recorded in flowEdges.
            if (edgeDirections.attachTo(e) == 0) {
                flowEdges.add(e);
                // Kind 1 when the source comes first in the order, otherwise kind 2, equal indices
                // included.
                if (is[e.getSource().getIndex()] < is[e.getTarget().getIndex()]) {
                    edgeDirections.setKind(e, 1);
                } else {
                    edgeDirections.setKind(e, 2);
                }
            }
            edges.next();
        }
    }

    /**
     * Hook run last in setGraph, after planarized is set. It does nothing here.
     */
    public void postLayout() {
    }
}
