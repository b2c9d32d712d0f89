package app.graph.flow;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import java.util.HashMap;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeBase;
import y.c.b.a.tree.TreeUtils;

public class FlowPathExtractor {
    private PlanarEmbedder context;
    private Graph view;
    private TreeBase dataAccess;
    // for each edge to trace, the corners of the face beside it (see leavingEdges)
    private HashMap corners = new HashMap();
    // for each piece put at a corner, that corner
    private HashMap cornerOf = new HashMap();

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
        // walked before any path changes the embedding
        for (int i = 0; i < edges.length; i++) {
            if (!TreeUtils.sameParent(dataAccess.getNode(edges[i].getSource()), dataAccess.getNode(edges[i].getTarget())))
                corners.put(edges[i], leavingEdges(edges[i]));
        }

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

        // A group it passes the path leaves by its outer side at the corner of the face it crosses.
        HashMap leaving = (HashMap) corners.get(edge);
        for (ListCell c = path.firstCell(); leaving != null && c != null; c = c.next()) {
            placeAtCorner((Edge) c.getInfo(), edge, leaving);
            placeAtCorner(context.getReplacement((Edge) c.getInfo()), edge, leaving);
        }

        // The endpoints now refer to the path ends instead of the edge and its replacement, which
        // are then removed.
        context.replaceOuterEdge(edge.getSource(), edge, path.first());
        context.replaceOuterEdge(edge.getTarget(), replacement, context.getReplacement(path.last()));
        view.removeEdge(edge);
        view.removeEdge(replacement);
        return path;
    }

    /**
     * For an edge with one face on both sides, the corners of that face: for each node on it, the
     * edge by which the face leaves the node and how many steps it then takes to the edge. Null for
     * an edge with two faces, where which side a path takes is not known here.
     */
    private HashMap leavingEdges(Edge edge) {
        HashMap steps = new HashMap();
        Edge f = edge;
        do {
            steps.put(f, Integer.valueOf(steps.size()));
            f = context.mirrorEdge(f);
        } while (f != edge);
        if (!steps.containsKey(context.getReplacement(edge)))
            return null;
        HashMap leaving = new HashMap();
        do {
            int toEdge = (steps.size() - ((Integer) steps.get(f)).intValue()) % steps.size();
            leaving.putIfAbsent(f.getSource(), new Object[] { f, Integer.valueOf(toEdge) });
            f = context.mirrorEdge(f);
        } while (f != edge);
        return leaving;
    }

    /**
     * Puts a piece that leaves a group the path passes for the group's parent into the group's
     * outer edges at the corner of the face: before the edge the face leaves the group by (or the
     * piece of a path that took its place), and before the pieces put there that reach the face
     * nearer that edge, so the paths do not cross. The hop between two sibling groups is left to
     * the normalizer (put at the corner, it crossed other paths between the two).
     */
    private void placeAtCorner(Edge piece, Edge traced, HashMap leaving) {
        Node n = piece.getSource();
        Object[] corner = (Object[]) leaving.get(n);
        if (corner == null || n == traced.getSource() || n == traced.getTarget()
                || dataAccess.getNode(n).getParent() != dataAccess.getNode(piece.getTarget()))
            return;
        EdgeList outer = context.getOuterEdges(n);
        ListCell at = outer.findCell(corner[0]);
        EdgeList took = at == null ? context.getEdgeList((Edge) corner[0]) : null;
        for (ListCell c = took != null ? took.firstCell() : null; at == null && c != null; c = c.next()) {
            Edge p = (Edge) c.getInfo();
            at = outer.findCell(p.getSource() == n ? p : context.getReplacement(p));
        }
        int steps = ((Integer) corner[1]).intValue();
        // the list is read round: before its first cell comes its last
        for (Object[] before; at != null
                && (before = (Object[]) cornerOf.get(previous(outer, at).getInfo())) != null
                && before[0] == corner[0] && ((Integer) before[1]).intValue() < steps; )
            at = previous(outer, at);
        if (at != null) {
            // at the front, not the end: the pieces not listed yet are sorted in before the first cell
            if (at.previous() == null)
                outer.addFirst(piece);
            else
                outer.insertBefore(piece, at);
            cornerOf.put(piece, corner);
        }
    }

    private static ListCell previous(EdgeList list, ListCell cell) {
        return cell.previous() != null ? cell.previous() : list.lastCell();
    }
}
