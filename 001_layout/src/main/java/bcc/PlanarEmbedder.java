/*
 * A layout stage configured through setters, run by embed and closed by finish; setGraph and
 * process must come before embed. embed prepares the graph, merges parallel edges, builds a
 * reroute strategy and sorts its edges by kind into kept edges and edges to route. It marks the
 * strategy's block edges in a temporary edge map, which it shares with a FlagPropagator installed
 * as split listener. It then routes each pending edge between the chosen source and sink,
 * recomputes each node's first incoming and outgoing edge and restores the graph. Finally it can
 * reroute the undirected edges, weighted by that map.
 */
package bcc;

import app.core.DataMap;
import app.core.DataMap2;
import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.routing2.EdgeRef;
import app.routing2.EdgeSelector;
import app.routing2.FaceCursor;
import app.routing2.GraphPreparer;
import app.util.Log;
import app.util.MapBase;
import app.util.Stopwatch;

public class PlanarEmbedder implements Stage {

    private EdgeRef graph;
    private EdgeOrientation edgeDirections = null;

    private DataMap nodeSides = null;
    private DataMap boundaryEdges = null;
    private DataMap sourceSinkEdges = null;
    private DataMap fixedNodes = null;
    private AttributeAccessor faces = null;

    private DataMap reverseMarks = null;

    private boolean randomize = false;
    private boolean rerouteEdges = false;
    /**
     * -1 means no bound; logSettings reports it that way, and the value is passed unchanged to
     * EdgeSelector.reroute.
     */
    private int rerouteIterations = -1;
    /**
     * Number of samples handed to the reroute strategy; 50 unless set.
     */
    private int sampleCount = 50;

    private Stopwatch timer = new Stopwatch();
    /**
     * Set by embed. runTime covers building the reroute strategy, phaseTime the span from routing
     * through the swaps, and totalTime only the optional rerouting, each in the timer's units.
     */
    private int runTime = 0;
    private int phaseTime = 0;
    private int totalTime = 0;
    private int reroutedEdgeCount = 0;
    private int addedEdgeCount = 0;

    private boolean checksEnabled = false;

    private boolean markDummies = false;
    private int bendPenalty = 0;

    public void setGraph(EdgeRef graph) {
        this.graph = graph;
    }

    public void setRerouteEdges(boolean rerouteEdges) {
        this.rerouteEdges = rerouteEdges;
    }

    public void setRerouteIterations(int rerouteIterations) {
        this.rerouteIterations = rerouteIterations;
    }

    public int getRerouteIterations() {
        return rerouteIterations;
    }

    public void setRandomize(boolean randomize) {
        this.randomize = randomize;
    }

    public boolean getRandomize() {
        return randomize;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    /**
     * Only stores the orientation. embed calls attachTo on it before any other use of the graph,
     * so this must be called before embed.
     */
    public void process(EdgeOrientation kinds) {
        this.edgeDirections = kinds;
    }

    public void setBoundaryEdges(DataMap boundaryEdges) {
        this.boundaryEdges = boundaryEdges;
    }

    public void setFaces(AttributeAccessor faces) {
        this.faces = faces;
    }

    public void setNodeSides(DataMap nodeSides) {
        this.nodeSides = nodeSides;
    }

    public void setFixedNodes(DataMap fixedNodes) {
        this.fixedNodes = fixedNodes;
    }

    public void setSourceSinkEdges(DataMap sourceSinkEdges) {
        this.sourceSinkEdges = sourceSinkEdges;
    }

    public void setReverseMarks(DataMap reverseMarks) {
        this.reverseMarks = reverseMarks;
    }

    // The orthogonal layout stage sets the maps under these names.
    public void setBendMap(DataMap bends) { setBoundaryEdges(bends); }
    public void setOrientationMap(AttributeAccessor orientation) { setFaces(orientation); }
    public void setInfoMap(DataMap info) { setReverseMarks(info); }
    public void setNestedMap(DataMap nested) { setFixedNodes(nested); }
    public void setSideNodes(DataMap sideNodes) { setNodeSides(sideNodes); }

    /**
     * Keeping the edge order means drawing no random orders.
     */
    public void setPreserveOrder(boolean preserveOrder) { setRandomize(!preserveOrder); }

    /**
     * Stored only; no phase of this stage reads it yet.
     */
    public void setMarkDummies(boolean markDummies) {
        this.markDummies = markDummies;
    }

    /**
     * Stored only; no phase of this stage reads it yet.
     */
    public void setBendPenalty(int bendPenalty) {
        this.bendPenalty = bendPenalty;
    }

    public int getRunTime() {
        return runTime;
    }

    public int getPhaseTime() {
        return phaseTime;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getReroutedEdgeCount() {
        return reroutedEdgeCount;
    }

    public int getAddedEdgeCount() {
        return addedEdgeCount;
    }

    /**
     * Throws a RuntimeException if no graph was set. Every normal exit restores the preparer and
     * releases embeddedEdges, including the early return for a graph with no edges.
     */
    public void embed() {

        logSettings();

        if (graph == null) {
            throw new RuntimeException("Forgot to set PlanarInformation!");
        }

        edgeDirections.attachTo(graph);

        // Temporary boolean edge map. The strategy's block edges are marked true in it, in both
        // directions. It is also handed to the FlagPropagator as its up map, to fixCircularOrder
        // as sides and to EdgeWeigher.
        DataMap embeddedEdges = graph.getGraph().createEdgeMap();
        DataMap2 kinds = edgeDirections.getKindMapper();

        GraphPreparer prep = new GraphPreparer(graph);
        prep.prepare();

        EdgeList noDirectionEdges = new EdgeList();

        // Edges with no direction are collected after preparation but before merging; only the
        // optional rerouting at the end uses this list.
        EdgeCursor nc = graph.getGraph().edgeCursor();
        while (nc.valid()) {
            Edge e = nc.currentNode();
            if (edgeDirections.getDirection(e) == 0)
                noDirectionEdges.add(e);
            nc.next();
        }

        // With no edges there is nothing to route, so the preparation is undone, the face at the
        // face cursor's start becomes the outer face, and the map is released.
        if (graph.getGraph().edgeCount() == 0) {

            prep.restore();
            graph.setOuterFace(graph.getFaces().getFace());
            graph.getGraph().release(embeddedEdges);
            return;
        }

        BccMerger bccMerger = new BccMerger(graph.getGraph(), kinds, boundaryEdges);
        bccMerger.mergeParallel();

        timer.reset();

        BccContext reroutingStrategy = new DefaultRerouteStrategy();
        ((DefaultRerouteStrategy) reroutingStrategy).setRandomize(randomize);
        ((DefaultRerouteStrategy) reroutingStrategy).setSampleCount(sampleCount);
        reroutingStrategy.setChooser(edgeDirections);
        reroutingStrategy.setBoundaryEdges(boundaryEdges);
        reroutingStrategy.setGraph(graph);

        runTime = (int) timer.getElapsedTime();

        checkPreconditions(true, true);

        // Edges of kind 0 are kept as they are, and every other kind goes to splitEdges to be
        // routed one by one below. Both lists also go to the merger's splitCuts.
        EdgeList embeddedRealEdges = new EdgeList();
        EdgeList splitEdges = new EdgeList();
        nc = reroutingStrategy.getEdges().cursor();
        while (nc.valid()) {
            Edge src = nc.currentNode();
            if (kinds.getInt(src) == 0)
                embeddedRealEdges.add(src);
            else
                splitEdges.add(src);
            nc.next();
        }
        bccMerger.splitCuts(graph, embeddedRealEdges, splitEdges);
        bccMerger.applyGroups();

        BccEdgeFixer fixer = new BccEdgeFixer(faces, edgeDirections, nodeSides);
        fixer.collectSwaps(graph);

        // Each block edge is marked together with its reverse, so the mark does not depend on
        // which direction is looked up.
        EdgeList router = reroutingStrategy.getBlocks();
        nc = router.cursor();
        while (nc.valid()) {
            Edge src = nc.currentNode();
            embeddedEdges.set(src, true);
            embeddedEdges.set(graph.getReverse(src), true);
            nc.next();
        }

        // The constructor's slot order is left, right, up, down, cross, so boundaryEdges,
        // fixedNodes, embeddedEdges, nodeSides and reverseMarks land there in turn. embeddedEdges
        // takes the up slot, which writes one value to both directions, matching the symmetric
        // marks set above.
        FlagPropagator propagator = new FlagPropagator(graph, boundaryEdges, fixedNodes, embeddedEdges, nodeSides, reverseMarks);

        graph.setSplitListener(propagator);

        // Source and sink are passed to EdgeRouter sink first, and in the same order to
        // fixCircularOrder, which skips both nodes.
        Node sourceNode = reroutingStrategy.chooseSource();
        Node sinkNode = reroutingStrategy.chooseTarget();

        timer.reset();
        EdgeRouter router1 = new EdgeRouter(graph, edgeDirections, sinkNode, sourceNode);
        router1.setEdgeMap(boundaryEdges);
        router1.setPortMap(sourceSinkEdges);

        // Counted before the loop, so it is the number of edges waiting when routing starts.
        reroutedEdgeCount = splitEdges.size();

        // splitEdges itself is passed to routeEdge, so the loop runs until the list is empty
        // rather than over a count fixed beforehand.
        while (!splitEdges.isEmpty()) {
            Edge e = (Edge) splitEdges.popFirst();
            router1.routeEdge(e, splitEdges, router);
            checkPreconditions(true, true);
        }

        fixCircularOrder(edgeDirections, embeddedEdges, sinkNode, sourceNode);

        // The preparation is restored after the first-edge repair and before resetFirstEdges and
        // the swaps, which then run on the restored graph.
        prep.restore();

        resetFirstEdges(reroutingStrategy.newEdgeCursor());

        fixer.applySwaps(graph);

        // EdgeSelector gets the kind-0 edges and a weigher built on the marks; it only reroutes
        // when rerouteEdges is set.
        EdgeSelector edgeSelector = new EdgeSelector(graph);
        edgeSelector.setWeigher(new EdgeWeigher(embeddedEdges));
        edgeSelector.setEdges(embeddedRealEdges);

        checkPreconditions(false, false);

        addedEdgeCount = embeddedRealEdges.size();

        phaseTime = (int) timer.getElapsedTime();
        timer.reset();

        if (rerouteEdges)
            edgeSelector.reroute(rerouteIterations, noDirectionEdges);

        totalTime = (int) timer.getElapsedTime();

        graph.refresh();

        // Runs after refresh. The marks of the block edges are cleared again before the map is
        // handed back to the graph.
        restoreEdges(router, embeddedEdges);

        graph.getGraph().release(embeddedEdges);
        graph.removeSplitListener(propagator);
    }

    /**
     * For each node except sink and source, skips the leading undirected edges in circular order
     * and takes the direction t of the first directed one. It then sets the next edge of the
     * opposite direction, and after it the next edge of direction t, as first out or first in.
     * Example: with directions 0, 2, 2, 1, 1 around a node, t is 2, the edge at position 4 becomes
     * first out, and wrapping round, position 2 becomes first in. The first half uses kinds and
     * the rest the field; embed passes the same object.
     */
    public void fixCircularOrder(EdgeOrientation kinds, DataMap sides, Node sinkNode, Node sourceNode) {
        Graph g = graph.getGraph();
        Segment nc = g.nodes();
        while (nc.valid()) {
            Node n = nc.getHead();

            if (!sinkNode.equals(n) && !sourceNode.equals(n)) {
                EdgeCursor sc = n.outEdges();

                while (sc.valid() && kinds.getDirection(sc.currentNode()) == 0)
                    sc.advanceWrap();

                int t = kinds.getDirection(sc.currentNode());
                int sourceType;
                if (t == 2)
                    sourceType = 1;
                else
                    sourceType = 2;

                while (sc.valid() && kinds.getDirection(sc.currentNode()) != sourceType)
                    sc.advanceWrap();

                // direction 2 marks an incoming edge, 1 an outgoing one
                if (kinds.getDirection(sc.currentNode()) == 2)
                    kinds.setFirstIn(nc.getHead(), sc.currentNode());
                else
                    kinds.setFirstOut(nc.getHead(), sc.currentNode());

                while (sc.valid() && kinds.getDirection(sc.currentNode()) != t)
                    sc.advanceWrap();

                if (kinds.getDirection(sc.currentNode()) == 2)
                    kinds.setFirstIn(nc.getHead(), sc.currentNode());
                else
                    kinds.setFirstOut(nc.getHead(), sc.currentNode());
            }

            // For every node, sink and source included: starting at the current first out, walk
            // the run of outgoing edges and pick the first one not marked in sides. If the run
            // ends, a full lap passes or no edge qualifies, first out stays null, because it was
            // cleared beforehand. The same is then done for first in, with incoming edges.
            Edge preferredEdge;
            preferredEdge = edgeDirections.getFirstOut(n);
            if (preferredEdge != null) {
                edgeDirections.setFirstOut(n, null);
                EdgeCursor sc = n.edgesFrom(preferredEdge);
                while (true) {
                    Edge tmp = sc.currentNode();
                    if (edgeDirections.getDirection(tmp) != 1) break;
                    if (!sides.getBool(tmp)) {
                        edgeDirections.setFirstOut(n, tmp);
                        break;
                    }
                    sc.advanceWrap();
                    if (sc.currentNode() == preferredEdge) break;
                }
            }

            preferredEdge = edgeDirections.getFirstIn(n);
            if (preferredEdge != null) {
                edgeDirections.setFirstIn(n, null);
                EdgeCursor sc = n.edgesFrom(preferredEdge);
                while (true) {
                    Edge tmp = sc.currentNode();
                    if (edgeDirections.getDirection(tmp) != 2) break;
                    if (!sides.getBool(tmp)) {
                        edgeDirections.setFirstIn(n, tmp);
                        break;
                    }
                    sc.advanceWrap();
                    if (sc.currentNode() == preferredEdge) break;
                }
            }

            nc.next();
        }

        // Runs only after every node is handled: each marked edge gets kind 0.
        EdgeCursor ec = g.edgeCursor();
        while (ec.valid()) {
            Edge e = ec.currentNode();
            if (sides.getBool(e))
                edgeDirections.setKind(e, 0);
            ec.next();
        }
    }

    /**
     * An empty list leaves the graph and the map untouched. Otherwise the listed edges are taken
     * out of the embedding, the marks of the edges left are set to false, and the graph is
     * refreshed.
     */
    private void restoreEdges(EdgeList requested, DataMap embeddedEdges) {
        if (!requested.isEmpty()) {
            graph.restrictTo(requested);
            EdgeCursor ec = graph.getGraph().edgeCursor();
            while (ec.valid()) {
                embeddedEdges.set(ec.currentNode(), false);
                ec.next();
            }
            graph.refresh();
        }
    }

    /**
     * First sets kind 0 on each edge from the cursor, on every edge graph.edgesOf returns for it,
     * and on their reverses. Then, for each node, a stored first in that is still incoming is
     * kept. Otherwise the next incoming edge in circular order is taken, or null after a full lap
     * finds none. First out is handled the same way with outgoing edges.
     */
    private void resetFirstEdges(EdgeCursor nc) {
        while (nc.valid()) {
            Edge e = nc.currentNode();
            edgeDirections.setKind(e, 0);
            EdgeCursor tmp = graph.edgesOf(e);
            while (tmp.valid()) {
                edgeDirections.setKind(tmp.currentNode(), 0);
                edgeDirections.setKind(graph.getReverse(tmp.currentNode()), 0);
                tmp.next();
            }
            nc.next();
        }

        Segment t = graph.getGraph().nodes();
        while (t.valid()) {
            Node n = t.getHead();
            Edge first = edgeDirections.getFirstIn(n);

            EdgeCursor tmps;
            Edge tmp;
            Edge firstIn = null;
            if (first != null) {
                tmps = n.edgesFrom(first);
                // The do-while tests the starting edge itself first, so a first in that is still
                // incoming is kept unchanged.
                do {
                    tmp = tmps.currentNode();
                    if (edgeDirections.getDirection(tmp) == 2)
                        firstIn = tmp;
                    tmps.advanceWrap();
                } while ((tmps.currentNode() != first) && (firstIn == null));
            }

            edgeDirections.setFirstIn(n, firstIn);

            first = edgeDirections.getFirstOut(n);

            Edge firstOut = null;
            if (first != null) {
                tmps = n.edgesFrom(first);
                do {
                    tmp = tmps.currentNode();
                    if (edgeDirections.getDirection(tmp) == 1)
                        firstOut = tmp;
                    tmps.advanceWrap();
                } while ((tmps.currentNode() != first) && (firstOut == null));
            }

            edgeDirections.setFirstOut(n, firstOut);
            t.next();
        }
    }

    public void finish() {
        graph.cleanUp();
        graph.dispose();
    }

    /**
     * Returns at once while checksEnabled is false, its initial value. Otherwise it throws a
     * RuntimeException if the graph is not planar or has no outer face. It also throws if an edge
     * is undirected (when edgesMustHaveDirection) or if there is no single source and sink (when
     * stGraph).
     */
    protected void checkPreconditions(boolean edgesMustHaveDirection,
                                      boolean stGraph) {
        if (!checksEnabled) return;
        if (!graph.isPlanar())
            throw new RuntimeException("Not Planar!");
        if (!graph.hasOuterFace())
            throw new RuntimeException("Outer Face not set !");

        if (edgesMustHaveDirection)
            checkEdgeDirections();

        if (stGraph)
            if (!edgeDirections.hasSingleSourceAndSink())
                throw new RuntimeException("Not an st graph !");
    }

    /**
     * Throws on the first edge found with direction 0, naming that edge in the message.
     */
    protected void checkEdgeDirections() {
        EdgeCursor nc = graph.getGraph().edgeCursor();
        while (nc.valid()) {
            Edge e = nc.currentNode();
            if (edgeDirections.getDirection(e) == 0)
                throw new RuntimeException("Edge has no direction (" + e + ") !");
            nc.next();
        }
    }

    private void logResult() {
        Log.log(this, 0, "  result is planar? " + graph.isPlanar());
        Log.log(this, 0, "Outer face: " + graph.getOuterFace());
        Log.log(this, 0, "**********************************");
        Log.log(this, 0, "***** PLANAR EMBEDDING DONE! *****");
        Log.log(this, 0, "**********************************\n");
    }

    private void logSettings() {
        Log.log(this, 0, "***************************************");
        Log.log(this, 0, "********   PLANAR EMBEDDING    ********");
        Log.log(this, 0, "***************************************");
        Log.log(this, 3, "\nSETTINGS:");
        Log.log(this, 3, "  edge rerouting enabled    : " + rerouteEdges);
        if (rerouteIterations == -1)
            Log.log(this, 3, "  no reroute iterations bound");
        else
            Log.log(this, 3, "  reroute iterations        : " + rerouteIterations);
        Log.log(this, 3, "  allow randomization       : " + randomize + "\n");
    }

    private void logEdgeDirections() {
        Log.print(0, "*** SHOWING EDGE DIRECTIONS ***");
        EdgeCursor sc = graph.getGraph().edgeCursor();
        while (sc.valid()) {
            Log.print(0, " Edge: " + sc.currentNode() + " " + "direction: " + edgeDirections.getDirection(sc.currentNode()));
            sc.next();
        }
    }

    /**
     * Prints the faces and the outer face, then each node's edges with its first in and first out,
     * then every edge's direction.
     */
    protected void logDebugInfo() {
        Log.print(0, "\n******************* DEBUG INFORMATION *******************");

        Log.print(0, "SHOWING FACES");
        FaceCursor fc = graph.getFaces();
        while (fc.valid()) {
            Log.print(0, "  Face: " + fc.getFace());
            fc.next();
        }
        Log.print(0, "  outer face: " + graph.getOuterFace());

        Segment nc = graph.getGraph().nodes();

        Log.print(0, "\nSHOWING CIRCULAR EDGE ORDER / FIRST IN AND FIRST OUT");
        while (nc.valid()) {
            Node n = nc.getHead();
            Log.print(0, "  currentNode: " + n);
            EdgeCursor sc = n.edges();
            while (sc.valid()) {
                Log.print(0, "    outedge: " + sc.currentNode());
                sc.next();
            }
            Log.print(0, "  first in : " + edgeDirections.getFirstIn(n));
            Log.print(0, "  first out: " + edgeDirections.getFirstOut(n));

            nc.next();
        }

        Log.print(0, "EDGE DIRECTIONS");
        logEdgeDirections();
        Log.print(0, "**********************************************************");
    }

    /**
     * Returns 1 for objects marked true in edgeSet and 10 for all others; embed builds it on
     * embeddedEdges for EdgeSelector.
     */
    class EdgeWeigher extends MapBase {
        private DataMap edgeSet;

        public EdgeWeigher(DataMap edgeSet) {
            this.edgeSet = edgeSet;
        }

        public int getInt(Object o) {
            if (edgeSet.getBool(o))
                return 1;
            else
                return 10;
        }
    }
}
