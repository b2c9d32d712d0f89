package app.graph.flow;

import app.core.EdgeList;

/**
 * Finds, on the graph of a planarization context, the edges that are left for the edge router to
 * insert: route runs it, getEdges returns them.
 */
public interface Router {
    void route(PlanarEmbedder context);

    EdgeList getEdges();
}
