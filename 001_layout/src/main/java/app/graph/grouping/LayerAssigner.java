package app.graph.grouping;

import graph.sorting.LayerOrder;
import app.util.GraphPruner;
import app.util.MapBase;
import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import app.dominators.Connectivity;
import app.dominators.CycleFinder;
import app.dominators.NodeOrdering;

/** Computes a node order for a graph.
 *  <p>
 *  Nodes of lowest degree are taken one after another; their
 *  neighbours are connected by temporary edges. The order is then
 *  read along a cycle of the augmented graph, and nodes missing from
 *  it are inserted next to neighbours already placed.
 */
class LayerAssigner implements NodeOrdering {

    /**
     * Set by computeOrder; buildLayers and rebalance read it, so they rely on computeOrder having
     * run first.
     */
    Graph graph;

    /** If set, no connecting edges are added before ordering. */
    boolean restricted = false;

    boolean enabled=false;

    public LayerAssigner() {}

    /** Computes a node order for the given graph. */
    public Segment computeOrder(Graph graph) {

        this.graph = graph;
        // Self-loops take no part in the order (a node would be its own neighbour): they are
        // taken out while it is computed.
        GraphPruner loops = new GraphPruner(graph);
        loops.removeMarkedEdges();
        EdgeList connections = new EdgeList();

        // isRestricted and isRestrictedOrdered both return restricted, so the two kinds of
        // connecting edges are either both added or both skipped. When restricted, the list stays
        // empty.
        if (!isRestricted())
            connections = Connectivity.connectComponentChain(graph);

        if (!isRestrictedOrdered())
            connections.append(Connectivity.findConnectingEdges(graph));

        EdgePath maximumPath = buildLayers();

        // The connecting edges are removed only after ordering, so the graph gets back its
        // original edge set.
        while (!connections.isEmpty())
            graph.removeEdge(connections.popFirst());
        loops.flushAll();

        return maximumPath.nodes();
    }

    /** Sets the enabled flag; disabling also clears the restricted flag. */
    public void setEnabled(boolean enabled) {
	// The two flags are coupled: disabling clears restricted, and setting restricted enables.
	this.enabled=enabled;
	if (!this.enabled)
	    restricted=false;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
        if (this.restricted)
            enabled=true;
    }

    public boolean isRestrictedOrdered() {
        return restricted;
    }

    EdgePath buildLayers() {

        // With fewer than 3 nodes there is no cycle to read, so the plain node order is returned.
        if (graph.nodeCount()<3)
            return new EdgePath(graph.nodes());

        AttributeAccessor availableNodes = graph.createNodeMap();
        AttributeAccessor layered        = graph.createNodeMap();
        DataMap contracted   = graph.createEdgeMap();

        LayerOrder layerOrder = new LayerOrder(graph, new DegreeKey(),
                                                          0, maxDegree(graph));

        // The loop below handles max-3 nodes, e.g. 10 nodes gives steps 10 down to 4, which is 7
        // nodes taken and 3 left.
        int max = graph.nodeCount();
        EdgeList layerEdges = new EdgeList();
        EdgeList cycleProblemEdges = new EdgeList();
        GraphPruner pruner = new GraphPruner(graph);

        for (int curLayer=max; curLayer>3; curLayer--) {

            // Take the next node from the order
            Node currentNode = layerOrder.removeFirst();
            // Each step's number is unique, so marks left in availableNodes from earlier steps
            // never match the current one.
            Integer layerKey = new Integer(curLayer);

            // Mark all neighbours with the current step
            Segment it = currentNode.neighbors();
            while (it.ok()) {
                availableNodes.set(it.node(), layerKey);
                layered.setBool(it.node(), false);
                it.next();
            }

            // Collect the edges between marked neighbours
            it = currentNode.neighbors();
            while (it.ok()) {
                EdgeCursor edges = it.node().outEdges();

                while (edges.ok()) {
                    Edge edge = (Edge)edges.edge();
                    // Only edges whose target is marked in this step count, so these are edges
                    // between two neighbours of the current node.
                    if (availableNodes.getInt(edge.getTarget())==curLayer) {
                        layerEdges.add(edge);
                        layered.setBool(edge.getSource(), true);
                        layered.setBool(edge.getTarget(), true);
                    }

                    edges.next();
                }
                it.next();
            }

            // The target is one edge fewer than the degree, e.g. 3 for a node with 4 neighbours.
            if (layerEdges.size()<currentNode.degree()-1) {

                // Neighbour waiting for a partner
                Node refNode=null;

                // Connect not yet connected neighbours pairwise
                it = currentNode.neighbors();
                while (it.ok()) {
                    Node n = (Node)it.node();
                    // Neighbours without an edge to another neighbour are paired up. refNode holds
                    // the one still waiting, e.g. 5 such neighbours give 2 new edges and one left
                    // over.
                    if (availableNodes.getInt(n)==curLayer && !layered.getBool(n)) {
                        if (null==refNode)
                            refNode=n;
                        else {
                            // Create new edge
                            Edge e1 = graph.createEdge(refNode, n);
                            contracted.setBool(e1, true);
                            layerEdges.add(e1);
                            refNode=null;
                        }
                    }
                    it.next();
                }

                // The leftover neighbour gets at most one edge, to the first other neighbour not
                // already linked to it.
                if (null!=refNode) {
                    // Connect the remaining single neighbour
                    it = currentNode.neighbors();
                    while (it.ok()) {
                        Node n = (Node)it.node();
                        if (n!=refNode && null==n.getEdgeTo(refNode)) {
                            Edge e1 = graph.createEdge(refNode, n);
                            contracted.setBool(e1, true);
                            layerEdges.add(e1);
                            break;
                        }
                        it.next();
                    }
                }

                if (layerEdges.size()<currentNode.degree()-1) {
                    // Find the neighbour of lowest degree
                    int depth = Integer.MAX_VALUE;
                    Node upperMost = null;

                    it = currentNode.neighbors();
                    while (it.ok()) {
                        Node n = (Node)it.node();
                        // The strict comparison keeps the first neighbour found among equal
                        // degrees.
                        if (n.degree()<depth) {
                            upperMost = n;
                            depth = n.degree();
                        }
                        it.next();
                    }

                    // Connect it to the other neighbours
                    it = currentNode.neighbors();
                    while (it.ok()) {
                        Node n = (Node)it.node();
                        // upperMost is set whenever this loop runs, because both loops walk the
                        // same neighbours.
                        if (null==upperMost.getEdgeTo(n) && null==n.getEdgeTo(upperMost)
                            && upperMost!=n) {
                            Edge e2 = graph.createEdge(upperMost, n);
                            contracted.setBool(e2, true);
                            layerEdges.add(e2);
                            if (layerEdges.size()>=currentNode.degree()-1)
                                break;
                        }
                        it.next();
                    }
                }
            }

            it = currentNode.neighbors();
            while (it.ok()) {
                layerOrder.shiftBack((Node)it.node());
                it.next();
            }


            EdgeCursor edges = layerEdges.edges();
            while (edges.ok()) {
                Edge layerEdge = (Edge)edges.edge();

                if (contracted.getBool(layerEdge)) {
                    layerOrder.shiftForward(layerEdge.getSource());
                    layerOrder.shiftForward(layerEdge.getTarget());
                }

                edges.next();
            }

            cycleProblemEdges.append(layerEdges);
            // Hidden so that later steps no longer see the node; every hidden node is restored
            // before the cycle search.
            pruner.hide(currentNode);
        }

        pruner.unhideAll();

        layerOrder.dispose();

        // Remove the added edges and hide the original ones
        EdgeCursor edges = cycleProblemEdges.edges();
        while (edges.ok()) {
            Edge e = (Edge)edges.edge();
            // Edges no longer in the graph are skipped, e.g. an edge listed twice. Added edges are
            // removed and original ones hidden, so the cycle is searched without them.
            if (graph.contains(e)) {
                if (contracted.getBool(e))
                    graph.removeEdge(e);
                else
                    graph.hideEdge(e);
            }
            edges.next();
        }

        // find a cycle
        EdgeList cycle = CycleFinder.findCycle(graph);

        // read the nodes along the cycle
        EdgePath retval = new EdgePath();

        Node nextSource;

        // The cycle must have at least two edges. The start is the end of e1 not shared with e2,
        // e.g. e1=(a,b) and e2=(b,c) start at a. Where no cycle is left (a clique leaves a star),
        // the path holds the first node alone, and rebalance inserts the others.
        Edge e1 = (Edge)cycle.valueAt(0);
        Edge e2 = (Edge)cycle.valueAt(1);

        // first node:
        if (null==e1)
            nextSource = graph.firstNode();
        else if (e1.getSource()==e2.getSource()
            || e1.getSource()==e2.getTarget())
            nextSource = e1.getTarget();
        else
            nextSource = e1.getSource();

        retval.add(nextSource);

        // Each edge adds its far end, except the last one, whose far end is the start node again:
        // a closed cycle a-b-c-a gives a, b, c.
        edges = cycle.edges();
        while (edges.ok()) {
            Edge e = (Edge)edges.edge();

            // increment to next node
            nextSource = e.getOpposite(nextSource);
            if (nextSource != retval.getFirst())
                retval.add(nextSource);

            edges.next();
        }

        // Re-insert edges
        edges = cycleProblemEdges.edges();
        while (edges.ok()) {
            Edge e = (Edge)edges.edge();
            // Only original edges that are still hidden are restored; the added edges were already
            // removed.
            if (!contracted.getBool(e) && !graph.contains(e))
                graph.reinsertEdge(e);
            edges.next();
        }

        // release data
        graph.disposeNodeMap(layered);
        graph.disposeEdgeMap(contracted);
        graph.disposeNodeMap(availableNodes);

        // insert the nodes missing from the cycle
        rebalance(retval);

        return retval;
    }

    /** Inserts the nodes missing from the given path next to
     *  neighbours that are already placed on it.
     */
    void rebalance(EdgePath path) {

        // Runs only when the path holds fewer entries than the graph has nodes.
        if (path.size()<graph.nodeCount()) {

            AttributeAccessor layers = graph.createNodeMap();

            ListCell cell = path.firstCell();
            while (null!=cell) {
                // Holds the list cell of each placed node, so it answers both "is it placed?" and
                // "where do we insert?".
                layers.set((Node)cell.getInfo(), cell);
                cell = cell.succ();
            }

            LayerOrder order = new LayerOrder(graph,
                                                          new PlacedNeighborCount(layers),
                                                          0, path.size(),
                                                          new PlacedNeighborCount(layers));

            while (!order.isEmpty()) {
                Node minimum = order.removeLast();

                Segment excluded = minimum.neighbors();

                while (excluded.ok()) {
                    Node p = (Node)excluded.node();
                    // Unplaced neighbours are skipped, and the first placed neighbour decides the
                    // position. A node with no placed neighbour at this point is dropped from the
                    // order without being inserted.
                    if (layers.get(p)==null) {
                        excluded.next();
                        continue;
                    }

                    // Place the node next to its placed neighbour
                    ListCell source = (ListCell)layers.get(p);
                    Node successor = (Node)path.cyclicSucc(source).getInfo();

                    ListCell position = null;

                    // Goes after the neighbour when it is also adjacent to the neighbour's cyclic
                    // successor, so it lands between two of its neighbours; otherwise it goes
                    // before.
                    if (null!=minimum.getEdgeTo(successor) || null!=successor.getEdgeTo(minimum)) {
                        position = path.insertAfter(minimum, source);
                    } else {
                        position = path.insertBefore(minimum, source);
                    }

                    layers.set(minimum, position);

                    break;
                }

                excluded = minimum.neighbors();

                while (excluded.ok()) {
                    Node p = (Node)excluded.node();
                    // The unplaced neighbours are moved forward, since their placed-neighbour
                    // counts may have risen.
                    if (layers.get(p)==null)
                        order.shiftForward(p);
                    excluded.next();
                }
            }

            graph.disposeNodeMap(layers);

            order.dispose();
        }
    }

    int maxDegree(Graph graph) {
        // Returns 0 for a graph without nodes; the result bounds the degree key of the layer
        // order.
        int retval=0;

        Segment it = graph.nodes();

        while (it.ok()) {
            retval=Math.max(retval,
            ((Node)it.node()).degree());
            it.next();
        }
        return retval;
    }

    static class DegreeKey extends MapBase {
        public int getInt(Object o) {
            // Reads the current degree, which rises as connecting edges are added.
            return ((Node)o).degree();
        }
    }

    class PlacedNeighborCount extends MapBase {

        AttributeAccessor levels;

        PlacedNeighborCount(AttributeAccessor levels) {
            this.levels = levels;
        }

        /**
         * Counts neighbours that already have a cell in the path.
         */
        public int getInt(Object o) {
            int retval=0;

            Segment it = ((Node)o).neighbors();
            while (it.ok()) {
                if (levels.get(it.node())!=null)
                    retval++;
                it.next();
            }

            return retval;
        }

        public boolean getBoolean(Object o) {
            // True only for nodes that are not yet placed.
            return levels.get((Node)o)==null;
        }
    }
}
