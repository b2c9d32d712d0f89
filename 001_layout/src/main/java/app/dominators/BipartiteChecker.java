/*
 * Decides whether a graph can be two-coloured: a depth-first search assigns RED or BLUE to nodes
 * in an attribute map and clears a flag when an edge joins two equally coloured nodes.
 */
package app.dominators;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;

public class BipartiteChecker {

    public static final Object RED = "RED";
    public static final Object BLUE = "BLUE";

    public static boolean isBipartite(Graph graph) {
        // The colour map is temporary and released after the search; the other overload takes a
        // caller's map so the colours stay readable afterwards.
        AttributeAccessor colors = graph.createNodeMap();
        boolean bipartite = isBipartite(graph, colors);
        graph.disposeNodeMap(colors);
        return bipartite;
    }

    public static boolean isBipartite(Graph graph, AttributeAccessor colors) {
        ColoringVisitor visitor = new ColoringVisitor(colors);
        visitor.search(graph);
        return visitor.bipartite;
    }

    static class ColoringVisitor extends DepthFirstSearch {
        AttributeAccessor colors;
        boolean bipartite;

        ColoringVisitor(AttributeAccessor colors) {
            this.colors = colors;
            bipartite = true;
        }

        public void onNodeDiscovered(Node n, int time) {
            if (colors.getObject(n) == null) {
                colors.setObject(n, RED);
            }
        }

        public void onEdgeTraversed(Edge e, Node from, boolean treeEdge) {
            Node n = e.getOpposite(from);
            if (colors.getObject(from) == null) {
                colors.setObject(from, colors.getObject(n) == RED ? BLUE : RED);
            } else if (colors.getObject(from) == colors.getObject(n)) {
                bipartite = false;
            }
        }
    }
}
