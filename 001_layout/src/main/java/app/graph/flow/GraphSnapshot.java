package app.graph.flow;

import java.util.HashMap;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import app.routing2.FaceCursor;
import app.routing2.NodeRef;
import y.c.b.a.tree.TreeBase;

/**
 * The dual of the planarizer's embedding as a graph of its own: copyGraph makes one node per
 * face and, for each edge, one edge from the face of the edge to the face of its replacement
 * (the reverse edge), so a path in the copy crosses edges of the embedding.
 */
public abstract class GraphSnapshot {
    protected PlanarEmbedder layout;
    protected Graph graph;
    protected TreeBase tree;
    protected Graph copy;

    private HashMap faceToNode = new HashMap();
    private HashMap nodeToFace = new HashMap();
    private HashMap edgeToCopy = new HashMap();
    private HashMap copyToEdge = new HashMap();

    public GraphSnapshot(PlanarEmbedder planarizer) {
        layout = planarizer;
        graph = planarizer.getGraph();
        tree = planarizer.getTypeMap();
        copy = new Graph();
    }

    /**
     * Adds the faces and the edges of the planarizer's embedding to the copy.
     */
    public void copyGraph() {
        for (FaceCursor fc = layout.getFaces(); fc.ok(); fc.next()) {
            recordNode(fc.getFace(), copy.createNode());
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Node from = mapNode(layout.createNode(e));
            Node to = mapNode(layout.createNode(layout.getReplacement(e)));
            recordEdge(e, copy.createEdge(from, to));
        }
    }

    /**
     * Forgets the correspondence between the embedding and the copy.
     */
    public void restore() {
        faceToNode.clear();
        nodeToFace.clear();
        edgeToCopy.clear();
        copyToEdge.clear();
    }

    public void recordNode(NodeRef face, Node node) {
        faceToNode.put(face, node);
        nodeToFace.put(node, face);
    }

    public void recordEdge(Edge edge, Edge copyEdge) {
        edgeToCopy.put(edge, copyEdge);
        copyToEdge.put(copyEdge, edge);
    }

    /** The node of the copy that stands for the face. */
    public Node mapNode(NodeRef face) {
        return (Node) faceToNode.get(face);
    }

    /** The face a node of the copy stands for. */
    public NodeRef nodeRefOf(Node node) {
        return (NodeRef) nodeToFace.get(node);
    }

    /** The edge of the embedding an edge of the copy crosses, or null for an edge of the copy's own. */
    public Edge mapEdge(Edge copyEdge) {
        return (Edge) copyToEdge.get(copyEdge);
    }

    /** The edge of the copy that crosses the edge of the embedding. */
    public Edge mapEdgeReverse(Edge edge) {
        return (Edge) edgeToCopy.get(edge);
    }
}
