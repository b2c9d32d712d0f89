package app.graph.flow;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.ListCell;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeBase;
import y.c.b.a.tree.TreeUtils;

public class FlowPathExtractor {
    private PlanarEmbedder context;
    private Graph view;
    private TreeBase dataAccess;

    public FlowPathExtractor(PlanarEmbedder context) {
        this.context = context;
        view = this.context.getGraph();
        dataAccess = this.context.getTypeMap();
    }

    public static EdgeList buildFor(PlanarEmbedder planarizer) {
        return new FlowPathExtractor(planarizer).collectPaths();
    }

    /**
     * Replaces every marked edge whose endpoints lie under different tree parents with a chain of
     * path edges, and returns the edges that were replaced.
     */
    public EdgeList collectPaths() {
        EdgeList paths = new EdgeList();
        context.partitionAllEdges();
        // A snapshot, since tracePath creates and removes edges while the loop runs.
        Edge[] edges = view.getEdges();

        for (int i = 0; i < edges.length; i++) {
            if (tracePath(edges[i]) != null)
                paths.add(edges[i]);
        }
        context.sortAllEdges();
        return paths;
    }

    /**
     * Returns null and changes nothing for unmarked edges and for edges whose endpoints share a
     * tree parent.
     */
    public EdgeList tracePath(Edge edge) {
        if (!view.isMarked(edge))
            return null;
        if (context.isReplaced(edge)) {
            edge = context.getReplacement(edge);
        }
        Edge replacement = context.getReplacement(edge);

        GraphTreeNode sourceTreeNode = dataAccess.getNode(edge.getSource());
        GraphTreeNode targetTreeNode = dataAccess.getNode(edge.getTarget());
        if (TreeUtils.sameParent(sourceTreeNode, targetTreeNode))
            return null;
        DoublyLinkedList pendingNodes = new DoublyLinkedList();
        EdgeList path = new EdgeList();
        context.setEdgeList(edge, path);

        // align
        while (targetTreeNode.getDepth() > sourceTreeNode.getDepth()) {
            pendingNodes.addFirstNode(targetTreeNode);
            targetTreeNode = (GraphTreeNode) targetTreeNode.getParent();
        }
        Edge previousEdge = null;
        Edge tailEdge = null;

        // Climbs from the source one level per edge; the target climbs too once depths match, so a
        // deeper source first climbs alone. Stops when both have the same parent.
        while (!TreeUtils.sameParent(sourceTreeNode, targetTreeNode)) {
            GraphTreeNode parent = (GraphTreeNode) sourceTreeNode.getParent();
            Edge pathEdge = view.createEdge(sourceTreeNode.getNodeData(), parent.getNodeData());
            context.subdivide(pathEdge);
            ListCell cell = path.addLast(pathEdge);
            context.setNeighborList(pathEdge, cell);
            context.setNext(pathEdge, edge);
            if (previousEdge != null)
                context.setPrevious(previousEdge, pathEdge);
            if (sourceTreeNode.getDepth() == targetTreeNode.getDepth()) {
                pendingNodes.addFirstNode(targetTreeNode);
                targetTreeNode = (GraphTreeNode) targetTreeNode.getParent();
            }
            previousEdge = pathEdge;
            sourceTreeNode = parent;
        }
        pendingNodes.addFirstNode(targetTreeNode);
        // traverse
        while (!pendingNodes.isEmpty()) {
            GraphTreeNode next = (GraphTreeNode) pendingNodes.removeFirst();
            Edge pathEdge = view.createEdge(sourceTreeNode.getNodeData(), next.getNodeData());
            context.subdivide(pathEdge);
            ListCell cell = path.addLast(pathEdge);
            context.setNeighborList(pathEdge, cell);
            context.setNext(pathEdge, edge);
            context.setPrevious(pathEdge, tailEdge);
            if (previousEdge != null && tailEdge == null)
                context.setPrevious(previousEdge, pathEdge);
            tailEdge = pathEdge;
            previousEdge = pathEdge;
            sourceTreeNode = next;
        }

        // The endpoints now refer to the path ends instead of the edge and its replacement, which
        // are then removed.
        context.replaceOuterEdge(edge.getSource(), edge, path.first());
        context.replaceOuterEdge(edge.getTarget(), replacement, context.getReplacement(path.last()));
        view.removeEdge(edge);
        view.removeEdge(replacement);
        return path;
    }
}
