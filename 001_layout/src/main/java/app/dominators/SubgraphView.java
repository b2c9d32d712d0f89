package app.dominators;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.EdgePath;
import app.core.Segment;

/**
 * A lightweight record of a set of nodes and edges taken from a graph.
 *
 * <p>The view records a set of nodes ({@code nodes}), a set of edges
 * ({@code edges}), and a designated node ({@code node}).</p>
 *
 * <p>The stored sequences can later be applied to a target graph via {@link #exportTo(Graph)}
 * or {@link #appendTo(Graph)}, or scanned through {@link #forEachMatching}.</p>
 *
 */
class SubgraphView {
    /** Nodes belonging to this view. */
    EdgePath nodes = new EdgePath();
    /** Edges belonging to this view. */
    EdgeList edges = new EdgeList();
    /** The designated node of this view. */
    Node node;

    /**
     * Sets the designated node.
     *
     * @param node the designated node.
     */
    void setNode(Node node) {
        this.node = node;
    }

    /**
     * Returns the designated node.
     *
     * @return the designated node, or {@code null} if not yet set.
     */
    Node getNode() {
        return node;
    }

    /**
     * Records a node as part of this view.
     *
     * @param node the node to add.
     */
    void addNode(Node node) {
        // No duplicate check: a node added twice is recorded twice and later handed to the target
        // graph twice.
        nodes.addLast(node);
    }

    /**
     * Records an edge as part of this view.
     *
     * @param edge the edge to add.
     */
    void addEdge(Edge edge) {
        edges.addLast(edge);
    }

    /**
     * Takes this view's edges and then its nodes out of the target graph.
     *
     * <p>Iterates over recorded edges and calls {@link Graph#hideEdge} for each,
     * then iterates over recorded nodes and calls {@link Graph#hideNode}.</p>
     *
     * @param g the target graph to export into.
     */
    void exportTo(Graph g) {
        // Edges are taken out before nodes here; appendTo puts nodes back before edges, so every
        // edge finds its ends.
        EdgeCursor ecur = edges.cursor();

        while(ecur.hasNext()) {
            g.hideEdge(ecur.currentNode());
            ecur.next();
        }

        Segment nseg = nodes.segment();

        while(nseg.hasNext()) {
            g.hideNode(nseg.getHead());
            nseg.next();
        }
    }

    /**
     * Puts this view's nodes and then its edges back into the target graph.
     *
     * <p>It undoes {@link #exportTo(Graph)} with {@code addNode} and
     * {@code addEdge}, and processes the nodes first.</p>
     *
     * @param g the target graph to append into.
     */
    void appendTo(Graph g) {
        // Nodes go first, so every recorded node has reached g.addNode before any recorded edge
        // reaches g.addEdge.
        Segment nseg = nodes.segment();

        while(nseg.hasNext()) {
            g.addNode(nseg.getHead());
            nseg.next();
        }

        EdgeCursor ecur = edges.cursor();

        while(ecur.hasNext()) {
            g.addEdge(ecur.currentNode());
            ecur.next();
        }
    }

    /**
     * Returns whether the view holds exactly one more edge than nodes.
     *
     * @return true if {@code edges.size()} equals {@code nodes.size() + 1}.
     */
    boolean isTree() {
        // A pure count test with no structure checked: 2 nodes and 3 edges return true, 3 nodes
        // and 2 edges return false.
        return nodes.size() + 1 == edges.size();
    }

    /**
     * Iterates over recorded edges and applies the mapping function for each edge
     * that connects to at least one node selected by {@code accessor}.
     *
     * @param accessor selects endpoints of interest.
     * @param dm the mapping to apply to matching edges.
     */
    void forEachMatching(AttributeAccessor accessor, DataMap dm) {
        EdgeCursor ecur = edges.cursor();

        while(ecur.hasNext()) {
            Edge e = ecur.currentNode();

            // An edge qualifies if either end is selected; dm then maps it to this view.
            if(accessor.isSelected(e.getSource()) || accessor.isSelected(e.getTarget())) {
                dm.set(e, this);
            }
            ecur.next();
        }
    }

    /**
     * Returns a cursor over the recorded edges of this view.
     *
     * @return edge iterator positioned at the start.
     */
    EdgeCursor edgeIterator() {
        return edges.cursor();
    }
}
