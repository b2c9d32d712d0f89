/*
 * Builds shortest flow paths on a working copy of the embedding by attaching two extra terminals,
 * sourceNode and targetNode, to split nodes of chosen edges. Each query first drops the edges the
 * previous query added, wires sourceNode to the split nodes of the source's outer edges and the
 * target's split nodes to targetNode, and adds crossing edges for the tree ancestors between each
 * end and their lowest common ancestor. PathSearch then runs from sourceNode to targetNode. The
 * per-edge mark and target kept in states record what each added edge stands for.
 */
package app.graph.flow;

import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Node;
import app.core.EdgeCursor;
import app.dominators.PathSearch;
import app.routing2.NodeRef;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeElement;
import y.c.b.a.tree.TreeUtils;

public class CutFlowSolver extends GraphSnapshot {
    public static final int SIDE_NONE = 0;
    public static final int SIDE_SOURCE = 1;
    public static final int SIDE_TARGET = 2;
    public static final int SIDE_SOURCE_EDGE = 3;
    public static final int SIDE_TARGET_EDGE = 4;

    /**
     * Edges added for the current query; clearPending removes them at the start of the next query
     * so added edges do not pile up.
     */
    private EdgeList pending;
    private Node sourceNode;
    private Node targetNode;
    /**
     * This initializer runs right after the superclass constructor and before copyGraph(), so copy
     * must already be set by then.
     */
    private DataMap states = copy.createDataMap();

    public CutFlowSolver(PlanarEmbedder planarizer) {
        super(planarizer);
        copyGraph();
        sourceNode = copy.createNode();
        targetNode = copy.createNode();
        pending = new EdgeList();
    }

    public void restore() {
        clearPending();
        copy.removeNode(sourceNode);
        copy.removeNode(targetNode);
        copy.removeDataMap(states);
        super.restore();
    }

    public EdgeList computeFlowEdges(Node source, Node target) {
        clearPending();
        splitNodeEdges(source, target);

        // PathSearch lists the path from the target back; the router walks it from the source.
        EdgeList path = PathSearch.shortestPath(copy, sourceNode, targetNode, true, PathSearch.unitCosts(copy));
        path.reverse();
        return path;
    }

    public double solveFlowCost(Node source, Node target, EdgeList zeroEdges, EdgeList result) {
        clearPending();
        splitNodeEdges(source, target);

        double[] costs = PathSearch.unitCosts(copy);

        EdgeCursor cursor;
        for (cursor = zeroEdges.cursor(); cursor.hasNext(); ) {
            // Each edge in zeroEdges, looked up through mapEdgeReverse, costs 0 while the rest
            // keep their unitCosts value; if that is 1 per edge, a path of five edges with two in
            // zeroEdges has length 3.
            costs[mapEdgeReverse(cursor.currentNode()).getIndex()] = 0.;
            cursor.next();
        }
        // edges is indexed by copy edge index and filled by shortestPathLength; edgePathFromEdges
        // reads the path between the two terminals back out of it.
        Edge[] edges = new Edge[copy.edgeCount()];
        double cost = PathSearch.shortestPathLength(copy, sourceNode, targetNode, true, costs, edges);
        result.addAll(PathSearch.edgePathFromEdges(sourceNode, targetNode, edges));
        return cost;
    }

    public double solveEdgeFlow(Edge edge, EdgeList result) {
        // Same search as solveFlowCost, with zeroEdges taken from the layout's list for this edge
        // and the terminals placed at the edge's two ends.
        EdgeList zeroEdges = layout.getEdgeList(edge);
        clearPending();
        splitNodeEdges(edge.getSource(), edge.getTarget());

        double[] costs = PathSearch.unitCosts(copy);

        EdgeCursor cursor;
        for (cursor = zeroEdges.cursor(); cursor.hasNext(); ) {
            costs[mapEdgeReverse(cursor.currentNode()).getIndex()] = 0.;
            cursor.next();
        }
        Edge[] edges = new Edge[copy.edgeCount()];
        double cost = PathSearch.shortestPathLength(copy, sourceNode, targetNode, true, costs, edges);
        result.addAll(PathSearch.edgePathFromEdges(sourceNode, targetNode, edges));
        return cost;
    }

    private void splitNodeEdges(Node source, Node target) {
        // Source side gets one edge from sourceNode to the split node of each outer edge of
        // source; target side gets one edge from each split node of target's outer edges into
        // targetNode.
        EdgeCursor cursor = layout.getOuterEdges(source).cursor();
        while (cursor.hasNext()) {
            Edge edge = cursor.currentNode();
            Node mid = mapNode(layout.createNode(edge));
            Edge split = copy.createEdge(sourceNode, mid);
            setEdgeMark(split, SIDE_NONE);
            addPending(split);
            cursor.next();
        }
        cursor = layout.getOuterEdges(target).cursor();
        while (cursor.hasNext()) {
            Edge edge = cursor.currentNode();
            Node mid = mapNode(layout.createNode(edge));
            Edge split = copy.createEdge(mid, targetNode);
            setEdgeMark(split, SIDE_SOURCE);
            addPending(split);
            cursor.next();
        }

        TreeElement sourceElement = tree.getNode(source);
        TreeElement targetElement = tree.getNode(target);
        // Only ancestors strictly between each end and this common ancestor get their inner edges
        // split: each loop stops on reaching it, so neither the ancestor nor the two ends are
        // split here.
        TreeElement ancestor = TreeUtils.lowestCommonAncestor(sourceElement, targetElement);

        for (TreeElement element = sourceElement.getParent(); element != ancestor; element = element.getParent()) {
            splitIncidentEdges(((GraphTreeNode) element).getNodeData(), SIDE_SOURCE_EDGE);
        }
        for (TreeElement element = targetElement.getParent(); element != ancestor; element = element.getParent()) {
            splitIncidentEdges(((GraphTreeNode) element).getNodeData(), SIDE_TARGET_EDGE);
        }
    }

    public void splitIncidentEdges(Node node, int side) {
        EdgeCursor cursor = layout.getInnerEdges(node).cursor();
        while (cursor.hasNext()) {
            Edge edge = cursor.currentNode();
            Node mid1 = mapNode(layout.createNode(edge));
            // When the previous edge starts at node, its replacement is used instead, and mid2 is
            // the split node of that replacement.
            Edge prev = layout.getPrevious(edge);
            if (prev.getSource() == node) {
                prev = layout.getReplacement(prev);
            }
            Node mid2 = mapNode(layout.createNode(prev));
            // Source-side crossings run from mid1 to mid2 and target-side ones the other way; both
            // record node through setEdgeTarget.
            if (side == SIDE_SOURCE_EDGE) {
                Edge split = copy.createEdge(mid1, mid2);
                setEdgeTarget(split, node);
                setEdgeMark(split, SIDE_SOURCE_EDGE);
                addPending(split);
            } else {
                Edge split = copy.createEdge(mid2, mid1);
                setEdgeTarget(split, node);
                setEdgeMark(split, SIDE_TARGET_EDGE);
                addPending(split);
            }
            cursor.next();
        }
    }

    private void clearPending() {
        for (EdgeCursor cursor = pending.cursor(); cursor.hasNext(); ) {
            // Only pending edges for which copy.isMarked holds are dropped; the list is emptied
            // either way.
            if (copy.isMarked(cursor.currentNode()))
                copy.dropEdge(cursor.currentNode());
            cursor.next();
        }
        pending.clear();
    }

    private void addPending(Edge edge) {
        pending.add(edge);
    }

    public void splitCluster(NodeRef center, NodeRef[] members) {
        Edge edge;
        Edge replacement;
        Edge source;
        Edge target;
        Node centerNode = mapNode(center);

        for (EdgeCursor cursor = center.incidentEdges(); cursor.hasNext(); ) {
            edge = cursor.currentNode();
            replacement = layout.getReplacement(edge);
            source = mapEdgeReverse(edge);
            target = mapEdgeReverse(replacement);
            if (copy.isMarked(source))
                copy.dropEdge(source);
            if (copy.isMarked(target))
                copy.dropEdge(target);
            cursor.next();
        }
        copy.removeNode(centerNode);

        // a new copy node for each member
        for (int i = 0; i < members.length; i++) {
            recordNode(members[i], copy.createNode());
        }
        // add new edges
        boolean[] visited = new boolean[graph.edgeCount()];
        for (int i = 0; i < members.length; i++) {
            NodeRef member = members[i];
            Node memberNode = mapNode(member);
            for (EdgeCursor cursor = member.incidentEdges(); cursor.hasNext(); ) {
                edge = cursor.currentNode();
                replacement = layout.getReplacement(edge);

                Node node = mapNode(layout.createNode(replacement));
                if (visited[edge.getIndex()] == false) {
                    recordEdge(edge, copy.createEdge(memberNode, node));
                    visited[edge.getIndex()] = true;
                    recordEdge(replacement, copy.createEdge(node, memberNode));
                    visited[replacement.getIndex()] = true;
                }
                cursor.next();
            }
        }
    }

    public void setEdgeMark(Edge edge, int mark) {
        stateOf(edge).mark = mark;
    }

    public int getEdgeMark(Edge edge) {
        // Any edge that mapEdge resolves reports 2, the value of SIDE_TARGET, whatever mark is
        // stored; only other edges read states.
        if (mapEdge(edge) != null)
            return 2;
        return stateOf(edge).mark;
    }

    public void setEdgeTarget(Edge edge, Node target) {
        stateOf(edge).target = target;
    }

    public Node getEdgeTarget(Edge edge) {
        return stateOf(edge).target;
    }

    public Edge mapEdge2(Edge edge) {
        return mapEdge(edge);
    }

    private NodeState stateOf(Edge edge) {
        // States are made on first access, so an edge never set reads mark 0 (SIDE_NONE) and a
        // null target.
        NodeState state = (NodeState) states.get(edge);
        if (state == null) {
            state = newState();
            states.put(edge, state);
        }
        return state;
    }

    private NodeState newState() {
        return new NodeState();
    }

    private static class NodeState {
        int mark;
        Node target;
    }
}
