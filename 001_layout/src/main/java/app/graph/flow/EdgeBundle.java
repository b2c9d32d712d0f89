/*
 * Holds the edges of one tree node and moves them, together with the graph nodes of the elements
 * that node's cursor yields, out of a graph and back into it.
 */
package app.graph.flow;

import app.core.Cursor;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.EdgeCursor;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeNodeBase;

public class EdgeBundle extends TreeNodeBase {
    protected EdgeList edges;

    public EdgeBundle() {
        super();
        edges = new EdgeList();
    }

    /**
     * Only forgets the listed edges; it does not put them back into any graph.
     */
    public void clearEdges() {
        edges.clear();
    }

    public void addEdge(Edge edge) {
        edges.add(edge);
    }

    public void removeEdge(Edge edge) {
        edges.remove(edge);
    }

    /**
     * Edges are removed before the nodes are deleted; transferTo does the reverse, adding the
     * nodes back before the edges.
     */
    public void applyTo(Graph graph) {
        // hide in graph
        for (EdgeCursor cursor = edges.cursor(); cursor.hasNext(); ) {
            graph.removeEdge(cursor.currentNode());
            cursor.next();
        }
        for (Cursor cursor = node.nodeCursor(); cursor.hasNext(); ) {
            graph.deleteNode(((GraphTreeNode) cursor.current()).getNodeData());
            cursor.next();
        }
    }

    public void transferTo(Graph graph) {
        // restore in graph
        for (Cursor cursor = node.nodeCursor(); cursor.hasNext(); ) {
            graph.addNode(((GraphTreeNode) cursor.current()).getNodeData());
            cursor.next();
        }
        for (EdgeCursor cursor = edges.cursor(); cursor.hasNext(); ) {
            graph.addEdge(cursor.currentNode());
            cursor.next();
        }
    }

    public String toString() {
        return edges.toString();
    }
}
