/*
 * Turns a connected, upward-oriented planar embedding into one with a single source and a single
 * sink by inserting edges into its faces. augment runs the phases in a fixed order: it rejects
 * disconnected graphs, checks every face's angle sum, saturates faces from a work queue, then
 * repeatedly bridges switch nodes on the outer face, and finally picks the global source and sink
 * and verifies the result. Every phase reads and writes the shared EdgeOrientation, which holds
 * edge kinds and each node's first incoming and first outgoing edges. Each inserted edge is
 * registered with the EdgeRef, split into its face and recorded in addedEdges. The getters only
 * answer after augment has run.
 */
package bcc;

import java.util.Vector;

import app.core.AttributeAccessor;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.dominators.Connectivity;
import app.routing2.EdgeRef;
import app.routing2.FaceCursor;
import app.routing2.NodeRef;
import app.util.Log;

/**
 * This class provides the st-augmentation phase of the bcc-procedure.
 * <p>
 * Sources and sinks of a connected, upward oriented planar embedding are joined by inserting
 * edges into its faces until there is just one source and one sink. Afterwards the result
 * is checked to be an st-graph :
 * <p>
 * <i>1. The graph has exactly one source and one sink </i><br>
 * <i>2. The graph can be embedded on a plane</i><br>
 */

public class StAugmenter {
    /**
     * Planar representation whose faces are walked, split and marked; embedding below is its
     * underlying graph, where edges are created and node maps allocated.
     */
    private EdgeRef graph;
    private Graph embedding;
    /**
     * Every edge created by saturateFace and augmentOuterFace, in insertion order; only the
     * forward edge is stored, not its reverse.
     */
    private EdgeList addedEdges;

    /**
     * Set by augment just before checkPreconditions runs; the three getters throw while it is
     * false.
     */
    private boolean augmented;
    private EdgeOrientation orientation;

    /**
     * Assigned by augmentOuterFace when it bridges outer-face nodes, then reassigned by
     * findGlobalSourceAndSink whenever it finds a qualifying node.
     */
    private Node globalSource = null;
    private Node globalSink = null;


    //constants for node classification
    public static final int SOURCE = 0;
    /**
     * Node classification values, stored in the nodeType map of augmentOuterFace and in the
     * per-face type arrays.
     */
    public static final int INTERNAL = 1;
    public static final int SINK = 2;

    /**
     * Compared with orientation.attachTo results; inserted edges get kind 1 (up) and their
     * reverses kind 2 (down), while kind 0 edges count toward neither degree in the counting
     * loops.
     */
    public static final int DIR_UP = 1;
    public static final int DIR_NONE = 0;
    public static final int DIR_DOWN = 2;

    /**
     * Creates a new StAugmenter instance
     */
    public StAugmenter(EdgeRef p_graph, EdgeOrientation p_orientation) {
        // Only stores references; no graph work happens until augment is called.
        orientation = p_orientation;
        graph = p_graph;
        embedding = p_graph.getGraph();
        addedEdges = new EdgeList();
        augmented = false;
    }

    /**
     * use after 'augment'
     */
    public EdgeList getAddedEdges() {
        if (augmented) {
            // Returns the field itself, which augment fills as it inserts edges.
            return addedEdges;
        } else {
            throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
        }

    }

    /**
     * use after 'augment'
     */
    public Node getGlobalSource() {
        if (augmented) {
            return globalSource;
        } else {
            throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
        }
    }

    /**
     * use after 'augment'
     */
    public Node getGlobalSink() {
        if (augmented) {
            return globalSink;
        } else {
            throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
        }
    }

    /**
     * Converts a non-single-source-and-sink graph to a graph with exactly one source and one sink ( an st-graph )
     * by inserting edges.
     */
    public void augment() {
        // Holds faces still to be saturated; saturateFace removes one per call and appends both
        // halves of any face it splits.
        DoublyLinkedList queue = new DoublyLinkedList();

        // check connectivity
        Log.log(this, 0, "STARTING ST-AUGMENTATION");
        // A disconnected embedding is rejected before any face is examined or any edge inserted.
        if (!Connectivity.isConnected(embedding)) {
            throw new RuntimeException("graph is not connected: cannot handle this yet!");
        }


        // classify the faces (internal or external)
        classifyFaces();


        // Seeds the queue with every current face, including the outer one, which saturateFace
        // checks less strictly.
        FaceCursor faces = graph.getFaces();
        while (faces.valid()) {
            queue.add(faces.getFace());
            faces.next();
        }

        // A face leaves the queue without being split when it has exactly one switch of each type
        // or no LSS run; split faces add two new entries.
        while (!queue.isEmpty()) {
            saturateFace(queue, graph.getOuterFace());
        }

        // Switches still left on the outer face after saturation are bridged here by repeated LSL
        // searches.
        augmentOuterFace();

        // find 'globalSource' and 'globalSink'
        findGlobalSourceAndSink();

        augmented = true;
        // Relies on globalSource and globalSink found just above; the first failed condition
        // throws.
        checkPreconditions();
    }

    /**
     * Each pass rebuilds the switch sequence of the current outer face, bridges the first LSL
     * triple with one new edge and starts over, because the split changes the outer face; it
     * returns once no LSL remains.
     */
    private void augmentOuterFace() {
        String symbolSequence;

        Edge firstEdge;
        Edge inEdge;
        Edge outEdge;
        Node currentNode;

        EdgeList lLeftEdges = new EdgeList();
        EdgeList lRightEdges = new EdgeList();
        EdgeList reverseEdges = new EdgeList();

        int fromDir, toDir;
        Log.log(this, 0, "AUGMENTING OUTER FACE");

        // Maps each switch node to SOURCE, INTERNAL or SINK; refilled on every pass and released
        // in the finally block.
        AttributeAccessor nodeType = embedding.createNodeMap();
        try {
        do {

            Vector leftOuterNodes = new Vector();
            Vector leftOuterEdges = new Vector();
            EdgeCursor face;
            symbolSequence = "";
            face = graph.getOuterFace().getEdges();
            firstEdge = face.edge();
            // advanceWrap wraps to the start of the face, so the loop stops when outEdge comes
            // back to firstEdge, visiting each corner once.
            while (face.valid()) {
                inEdge = face.edge();
                currentNode = inEdge.getTarget();
                fromDir = orientation.attachTo(inEdge);
                face.advanceWrap();
                outEdge = face.edge();
                toDir = orientation.attachTo(outEdge);
                Log.log(this, 1, "currentNode: " + currentNode);
                Log.log(this, 1, "  inedge: " + inEdge + " direction: " + fromDir);
                Log.log(this, 1, "  outedge: " + outEdge + "  direction: " + toDir);
                // Only corners where the direction changes are switches and get a symbol; a corner
                // with equal directions gets none.
                if (fromDir != toDir) {
                    if (fromDir == DIR_UP) {
                        if (outEdge == orientation.getFirstIncoming(outEdge.getSource())) {
                            symbolSequence = symbolSequence.concat("L");
                            Log.log(this, 2, "  1.1 angle is large");
                        } else {
                            symbolSequence = symbolSequence.concat("S");
                            Log.log(this, 2, "  1.2 angle is small");
                        }
                    } else {
                        // For any incoming direction other than up, the large-angle test uses the
                        // node's first outgoing edge instead of its first incoming edge.
                        if (outEdge == orientation.getFirstOutgoing(outEdge.getSource())) {
                            symbolSequence = symbolSequence.concat("L");
                            Log.log(this, 2, "  2.1 angle is large");
                        } else {
                            symbolSequence = symbolSequence.concat("S");
                            Log.log(this, 2, "  2.2 angle is small");
                        }
                    }

                    // The type comes from counting up and down edges among all outEdges of the
                    // node, not just the two on this face; a node with neither kind, or with both,
                    // is INTERNAL.
                    int outDegree, inDegree;
                    outDegree = 0;
                    inDegree = 0;
                    EdgeCursor edges = currentNode.outEdges();
                    while (edges.valid()) {
                        int dir = orientation.attachTo(edges.edge());
                        if (dir == DIR_UP) {
                            outDegree++;
                        } else if (dir == DIR_DOWN) {
                            inDegree++;
                        }
                        edges.next();
                    }
                    if (outDegree == 0&&inDegree>0) {
                        Log.log(this, 0,currentNode+" is SINK");
                        nodeType.set(currentNode, SINK);
                    } else if (outDegree>0&&inDegree == 0) {
                        Log.log(this, 0,currentNode+" is SOURCE");
                        nodeType.set(currentNode, SOURCE);
                    } else {
                        Log.log(this, 0,currentNode+" is INTERNAL NODE");
                        nodeType.set(currentNode, INTERNAL);
                    }

                    // The node and its incoming face edge get the same index as the symbol just
                    // appended, so one symbol position selects both.
                    leftOuterNodes.addElement(currentNode);
                    leftOuterEdges.addElement(inEdge);
                }else{
                    Log.log(this, 0,currentNode+" is an INTERNAL NODE");
                }
                if (outEdge == firstEdge) {
                    break;
                }
            }


            // Closing of the list to search 'LSL' in a circulative way
            leftOuterNodes.addElement(leftOuterNodes.elementAt(0));
            // Copies of entries 0 and 1 let a triple that wraps past the end be read by index;
            // with fewer than two switches, elementAt(1) or substring(0, 2) throws.
            leftOuterEdges.addElement(leftOuterEdges.elementAt(0));
            leftOuterNodes.addElement(leftOuterNodes.elementAt(1));
            leftOuterEdges.addElement(leftOuterEdges.elementAt(1));

            // Example: "LSSSLS" becomes "LSSSLSLS", the first LSL starts at 4, and endindex 6
            // selects the copy of entry 0.
            symbolSequence = symbolSequence.concat(symbolSequence.substring(0, 2));
            Log.log(this, 0, "*** lSymbolSequence: " + symbolSequence);
            // find first 'LSL'
            int startindex = symbolSequence.indexOf("LSL");
            int endindex = startindex + 2;

            // No LSL is left: the collected edges get their final kinds, forward edges 1 and
            // reverses 2, and the faces are refreshed once before returning.
            if (startindex == -1) {
                //that's the end
                EdgeCursor edges = lLeftEdges.cursor();
                while (edges.valid()) {
                    orientation.setKind((Edge) edges.edge(), 1);
                    edges.next();
                }
                edges = lRightEdges.cursor();
                while (edges.valid()) {
                    orientation.setKind((Edge) edges.edge(), 1);
                    edges.next();
                }
                edges = reverseEdges.cursor();
                while (edges.valid()) {
                    orientation.setKind((Edge) edges.edge(), 2);
                    edges.next();
                }
                graph.updateFaces();
                return;
            } else {
                Log.log(this, 0, "startindex: " + startindex);
                Node start = (Node) leftOuterNodes.elementAt(startindex);
                Node end = (Node) leftOuterNodes.elementAt(endindex);
                Edge startInEdge = (Edge) leftOuterEdges.elementAt(startindex);
                Edge endInEdge = (Edge) leftOuterEdges.elementAt(endindex);

                // A SOURCE at the start gets an edge up to the node two switches later and becomes
                // globalSource; otherwise the edge runs from end to start and start becomes
                // globalSink.
                if (nodeType.getInt(start) == SOURCE) {
                    Edge newe = embedding.createEdge(start, end);
                    graph.registerEdge(newe);
                    graph.splitFace(graph.getOuterFace(), newe, startInEdge, endInEdge);
                    orientation.setKind(newe, 1);
                    orientation.setKind(graph.reverseOf(newe), 2);
                    // The side edge of the new edge is marked as outer here; the other branch
                    // marks the side edge of the reverse instead.
                    graph.markOuterEdge(graph.getSideEdge(newe));
                    // Updated so the next pass's L/S tests see the new edge as the first outgoing
                    // edge at start and its reverse as the first incoming edge at end.
                    orientation.setFirstOutgoing(start, newe);
                    orientation.setFirstIncoming(end, graph.reverseOf(newe));
                    reverseEdges.add(graph.reverseOf(newe));
                    addedEdges.add(newe); // for further backsubstitution
                    lLeftEdges.add(newe);
                    globalSource = start;
                    Log.log(this, 0, "connected " + start + " with " + end);
                    nodeType.set(end, INTERNAL);
                } else {
                    Edge newe = embedding.createEdge(end, start);
                    graph.registerEdge(newe);
                    graph.splitFace(graph.getOuterFace(), newe, startInEdge, endInEdge);
                    orientation.setKind(newe, 1);
                    orientation.setKind(graph.reverseOf(newe), 2);
                    graph.markOuterEdge(graph.getSideEdge(graph.reverseOf(newe)));
                    orientation.setFirstOutgoing(end, newe);
                    orientation.setFirstIncoming(start, graph.reverseOf(newe));
                    reverseEdges.add(graph.reverseOf(newe));
                    addedEdges.add(newe); // for backsubstitution
                    lRightEdges.add(newe);
                    globalSink = start;
                    Log.log(this, 0, "connected " + end + " with " + start);
                    nodeType.set(start, INTERNAL);
                }
            }
        } while (true);
        } finally {
            // Runs on every exit, including the return and any exception, so the node map is
            // always released.
            embedding.disposeNodeMap(nodeType);
        }

    }

    /**
     * Counts up and down edges among each node's outEdges: only down edges makes a sink, only up
     * edges a source. If several qualify, the last one visited wins; if none does, the value set
     * by augmentOuterFace stays.
     */
    private void findGlobalSourceAndSink() {
        Segment segment = embedding.getSegments();
        while (segment.valid()) {
            int out, in;
            out = 0;
            in = 0;
            Node n = segment.getHead();
            EdgeCursor circum = n.outEdges();
            while (circum.valid()) {
                int dir = orientation.attachTo(circum.edge());
                if (dir == DIR_UP) {
                    out++;
                } else if (dir == DIR_DOWN) {
                    in++;
                }
                circum.next();
            }
            if (out == 0&&in>0) {
                globalSink = n;
            } else if (out>0&&in == 0) {
                globalSource = n;
            }
            segment.next();
        }
    }

    /**
     * Walks each face once and labels every switch corner L or S. Here outEdge is the edge
     * reaching currentNode and inEdge is the one after it. Example: L,S,S,S gives -2 and the face
     * is internal; L,L,L,S gives 2 and it becomes the external face; any other balance throws.
     */
    private void classifyFaces() {
        // check the angle sums of the faces and classify them into internal and external faces
        FaceCursor faces = graph.getFaces();
        while (faces.valid()) {
            int left = 0;
            int right = 0;
            int totalDelta;
            EdgeCursor face = faces.getFace().getEdges();
            Edge outEdge;
            Edge inEdge;
            Edge firstEdge = face.edge();

            // make space for the arrays with two additional elements
            Node[] nodes = new Node[face.size() + 2];
            Edge[] edges = new Edge[face.size() + 2];
            int[] type = new int[face.size() + 2];

            int index = 0;
            String sequence = "";
            while (face.valid()) {
                outEdge = face.edge();
                Node currentNode = outEdge.getTarget();
                int inDir = orientation.attachTo(outEdge);
                face.advanceWrap();
                inEdge = face.edge();
                int outDir = orientation.attachTo(inEdge);

                // A change from up to another direction marks the corner as SINK, any other change
                // as SOURCE; the L/S test matches the one in saturateFace.
                if (inDir != outDir) {
                    if (inDir == DIR_UP) {
                        if (inEdge == orientation.getFirstIncoming(inEdge.getSource())) {
                            sequence = sequence.concat("L");
                            left++;
                        } else {
                            sequence = sequence.concat("S");
                            right++;
                        }
                        type[index] = SINK;
                    } else {
                        if (inEdge == orientation.getFirstOutgoing(inEdge.getSource())) {
                            sequence = sequence.concat("L");
                            left++;
                        } else {
                            sequence = sequence.concat("S");
                            right++;
                        }
                        type[index] = SOURCE;
                    }
                    nodes[index] = currentNode;
                    edges[index] = outEdge;
                    index++ ;
                }
                if (inEdge == firstEdge) {
                    break;
                }
            }
            totalDelta = left - right;


            if (totalDelta == -2) {
                //internal face
                Log.log(this, 0, "Face " + faces.getFace() + " is internal !");
            } else if (totalDelta == 2) {
                //external face
                Log.log(this, 0, "Face " + faces.getFace() + " is external !");
                graph.setExternalFace(faces.getFace());
            } else {
                throw new RuntimeException("sum of angles (" + totalDelta + ") " + "(L: " + left + " S: " + right + ") " +
                        "wrong in face: " + faces.getFace());
            }

            faces.next();
        }
    }

    /**
     * inserts an edge into the next queued face and queues the two faces it is split into
     */
    private void saturateFace(DoublyLinkedList queue, NodeRef outerFace) {

        // Uses the same corner walk as augmentOuterFace but searches for LSS instead of LSL, and
        // inserts at most one edge per call.
        int rridx;
        int ii;
        int sinks = 0;
        int sources = 0;

        int left = 0;
        int right = 0;
        int totalDelta;
        EdgeCursor circum;
        Edge outEdge;
        Edge inEdge;
        Edge firstEdge;
        // Each call consumes exactly one face from the front of the queue.
        NodeRef face = (NodeRef) queue.removeFirst();

        // make space for the arrays with two additional elements
        // to close the sequence circularly.
        circum = face.getEdges();
        firstEdge = circum.edge();
        // One entry per switch plus two wrap-around copies; a face has no more switches than
        // edges, so the size plus two is enough.
        Node[] nodes = new Node[circum.size() + 2];
        Edge[] edges = new Edge[circum.size() + 2];
        int[] type = new int[circum.size() + 2];

        int index = 0;
        String sequence = "";

        Log.log(this, 0, "\nSATURATE FACE: " + face);
        while (circum.valid()) {
            inEdge = circum.edge();
            Node currentNode = inEdge.getTarget();
            int inDir = orientation.attachTo(inEdge);

            circum.advanceWrap();
            outEdge = circum.edge();
            int outDir = orientation.attachTo(outEdge);

            if (inDir != outDir) {
                if (inDir == DIR_UP) {
                    if (outEdge == orientation.getFirstIncoming(outEdge.getSource())) {
                        sequence = sequence.concat("L");
                        left++;
                    } else {
                        sequence = sequence.concat("S");
                        right++;
                    }
                    // The two counters tally switches of each type; with exactly one of each, the
                    // method returns below without inserting anything.
                    type[index] = SINK;
                    sources++ ;
                } else {
                    if (outEdge == orientation.getFirstOutgoing(outEdge.getSource())) {
                        sequence = sequence.concat("L");
                        left++;
                    } else {
                        sequence = sequence.concat("S");
                        right++;
                    }
                    type[index] = SOURCE;
                    sinks++ ;
                }

                nodes[index] = currentNode;
                edges[index] = inEdge;
                index++ ;
            }
            if (outEdge == firstEdge) {
                break;
            }
        }

        // Taking the absolute value lets a balance of +2 or -2 pass; the outer face skips this
        // check.
        totalDelta = Math.abs(left - right);


            if ((totalDelta != 2)&&(face!=outerFace)) {
                throw new RuntimeException("sum of angles (" + totalDelta + ") " + "(L: " + left + " S: " + right + ") " +
                        "wrong in face: " + face);
            }


        // inhibit the insertion of edges if there's only one sink/source node
        // because it's impossible to build up a LSL/LSS sequence between those.
        if ((sinks == 1) && (sources == 1)) {
            Log.log(this, 0, "only one source and one sink -> face saturation not necessary!");
            return;
        }

        // append two more nodes 'borrowed' from the beginning of the face. this
        // allows capturing of LSL/LSS sequences without special handling at the beginning...
        nodes[index] = nodes[0];
        edges[index] = edges[0];
        type[index] = type[0];
        // Only the first copy advances index; the second stays unindexed, which is enough because
        // for n switches LSS starts at most at n - 1, so no read goes past n + 1.
        index++ ;

        nodes[index] = nodes[1];
        edges[index] = edges[1];
        type[index] = type[1];

        sequence = sequence.concat(sequence.substring(0, 2));
        // Example: "SLSS" becomes "SLSSSL"; LSS starts at 1, so nodes[1] and nodes[3] are joined
        // by the new edge.
        ii = sequence.indexOf("LSS");

        if (ii == -1) {
            // no LSS sequence: only allowed in the outer face
            if (face!=outerFace) {
                 throw new RuntimeException("LSS not found in "+face+" Sequence is "+sequence);
             }
            return;
        }


        // else, we found such an element. we can insert an edge between

        rridx = ii + 2;
        EdgeList rightEdges = new EdgeList();
        EdgeList leftEdges = new EdgeList();

        // ll is the L corner and rr the corner two switches later; their incoming face edges are
        // passed to splitFace with the new edge.
        Node ll = (Node) nodes[ii];
        Node rr = (Node) nodes[rridx];
        Edge newLeftInEdge = (Edge) edges[ii];
        Edge newRightInEdge = (Edge) edges[rridx];


        Edge newie = null;
        if (type[ii] == SOURCE) {
            // add an edge from the right node 'rr' to the left node 'll'
            newie = embedding.createEdge(rr, ll);
        } else {
            // add an edge from the left node 'll' to the right node 'rr'
            newie = embedding.createEdge(ll, rr);
        }

        //construct and register the new edge
        graph.registerEdge(newie);


        // split the face by the new edge
        NodeRef[] split = graph.splitFace(face, newie, newLeftInEdge, newRightInEdge);


        if (type[ii] == SOURCE) {
            // now that we have another embedding (thru discarding old edges and
            // adding new edges) the first ingoing and outgoing edge references may
            // be invalid (points to edges out of the 'face')


            orientation.setFirstIncoming(ll, graph.reverseOf(newie));

            //outer face splitting
            if (face == outerFace) graph.markOuterEdge(graph.getSideEdge(graph.reverseOf(newie)));

        } else {
            // now that we have another embedding (thru discarding old edges and
            // adding new edges) the first ingoing and outgoing edge references may
            // be invalid (points to edges out of the 'face')
            orientation.setFirstOutgoing(ll, newie);

            //outer face splitting
            if (face == outerFace) graph.markOuterEdge(graph.getSideEdge(newie));
        }
        // The forward edge is always up and its reverse down, whichever branch chose its
        // endpoints.
        orientation.setKind(newie, 1);
        orientation.setKind(graph.reverseOf(newie), 2);

        Log.log(this, 0, "  inserted edge "+ newie + " direction "+orientation.attachTo(newie));
        Log.log(this, 0, "  reverse edge  "+ graph.reverseOf(newie) + " direction "+orientation.attachTo(graph.reverseOf(newie)));


        // Both halves return to the queue so each is examined again for further LSS runs.
        queue.add(split[0]);
        queue.add(split[1]);

        addedEdges.add(newie); // for backsubstitution
        leftEdges.add(newie);
        rightEdges.add(graph.reverseOf(newie));

        EdgeCursor edges1 = leftEdges.cursor();
        while (edges1.valid()) {
            orientation.setKind((Edge) edges1.edge(), 1);
            edges1.next();
        }
        edges1 = rightEdges.cursor();
        while (edges1.valid()) {
            orientation.setKind((Edge) edges1.edge(), 2);
            edges1.next();
        }

    }

    /**
     * Checks run in this order and the first failure throws: single source and sink according to
     * the orientation, planarity, then both global ends present.
     */
    private void checkPreconditions() {
        if(!orientation.hasSingleSourceAndSink()){
            throw new RuntimeException("No st-graph !");
        }else if(!graph.isPlanar()){
            throw new RuntimeException("Not planar !");
        }else if(globalSource==null){
            throw new RuntimeException("No global source defined !");
        }else if(globalSink==null){
            throw new RuntimeException("No global sink defined !");
        }
    }
}
