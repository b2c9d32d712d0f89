package layout.organic2;

import app.core.Edge;
import app.core.Node;
import app.labellayout.GraphCopier2;

/**
 * Handles delegation to original graph instance of elements during layout computation.
 *
 */
public class GraphElementLookup extends PendingGraphChanges {

   /**
    * Handles delegation to original graph instance of elements during layout computation.
    **/
    public GraphElementLookup(final OrganicLayouter layout) {
        // layout is inherited from PendingGraphChanges; every lookup below goes through it.
        this.layout = layout;
    }

    /**
     * Get the host graph that currently serves as base graph for the layout
     * @return graph that is laid out
     */
    public GraphCopier2 getHostGraph() {
        // No graph access yet means no host graph; callers then get null mappings.
        LayoutGraph graphAccess = layout.getGraphAccess();
        if (graphAccess == null) return null;
        Object o = graphAccess.getGraph();
        // Throws ClassCastException if the laid-out graph is not a GraphCopier2.
        GraphCopier2 graph = (GraphCopier2)o;
        return graph;
    }

    /**
     * Map an item from the laid out graph to the original host graph.
     * @param node node from layout copy
     * @return corresponding node from original host graph
     */
    public Node toNode(final Object node) {
        // Null is rejected even when no host graph exists.
        if (node == null) throw new NullPointerException("Node must not be null");
        GraphCopier2 graph = getHostGraph();
        return graph == null ? null : graph.getCopiedNode(node);
    }

    /**
     * Map an item from the laid out graph to the original host graph.
     * @param edge edge from layout copy
     * @return corresponding edge from original host graph
     */
    public Edge toEdge(final Object edge) {
        if (edge == null) throw new NullPointerException("Edge must not be null");        
        GraphCopier2 graph = getHostGraph();
        return graph == null ? null : graph.getCopiedEdge(edge);
    }

    /**
     *  Return the node record for a node of the layout graph. 
     **/
    public LayoutNode getNodeLayout(final Node node) {
        final Node n = toNode(node);
        // Unmapped nodes and nodes no longer in a graph yield null instead of a lookup.
        if (n == null || n.getGraph() == null) return null;
        final LayoutGraph graph = layout.getGraphAccess();
        try {
            // A NullPointerException from the lookup is reported as null, like a missing record.
            return graph.getNodeInfo(n);
        } catch(NullPointerException npe) {
            return null;
        }
    }

    /**
     *  Return the edge record for an edge of the layout graph. 
     **/
    public EdgeConstraint getEdgeLayout(final Edge edge) {
        final Edge e = toEdge(edge);
        if (e == null || e.getGraph() == null) return null;
        final LayoutGraph graph = layout.getGraphAccess();
        try {
            return graph.getEdgeInfo(e);
        } catch(NullPointerException npe) {
            return null;
        }
    }

    public ForceLayoutModel.EdgeRecord getEdgeData(final ForceLayoutModel graph, final Object edge) {
        // Edges already in the host graph are used as they are; anything else is mapped through
        // the copier.
        Edge lookup = edge instanceof Edge && ((Edge) edge).getGraph() == getHostGraph() ? (Edge) edge : toEdge(edge);
        return graph.getEdgeRecord(lookup);
    }

    public ForceLayoutModel.NodeRecord getNodeData(final ForceLayoutModel graph, final Object node) {
        Node lookup = node instanceof Node && ((Node) node).getGraph() == getHostGraph() ? (Node) node : toNode(node);
        // Nodes already in the host graph are used directly; a node that maps to nothing yields a
        // null record.
        return lookup == null ? null : graph.getNodeInfo2(lookup);
    }
}
