/*
 * Builds a tree of GroupNode objects that mirrors the graph's grouping data, then uses it to
 * decide which group each node of the sequencing graph belongs to. The constructor reads node ids,
 * parent ids and group flags. It wraps each group that has children in a GroupNode, keeps them in
 * nodes with this builder as the root at index 0, and hangs every node under its parent. Later
 * passes (assignNodes, mergeChains, routeEdges, resolveSources, collectEdges) use nodeOf and
 * chainOf to climb from a node through its enclosing groups and to re-home helper nodes by their
 * mode and layer. valid turns false when the grouping maps are missing or no group besides the
 * root exists.
 */
package layout.hierarchic.sequencing;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgePath;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import app.labellayout.LayoutGraph;
import app.layout.grouping.GroupHierarchy;
import app.util.Accessors;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class ChainBuilder extends GroupNode {

    LayoutGraph graph;
    LayoutDataProvider edgeInfo;
    AttributeAccessor nodeMap;
    /**
     * Every GroupNode of the tree, with the root (this) first; assignNodes and collectEdges reset
     * each one.
     */
    ArrayList nodes;
    Graph spare;
    /**
     * Cleared when grouping maps are missing or only the root group exists; callers read it
     * through isValid.
     */
    boolean valid = true;

    ChainBuilder(OrthogonalRouter router, LayoutGraph graph,
                 LayoutDataProvider edgeInfo) {

        // The root has no graph node, so its node stays null; nodeOf relies on that null to stop
        // climbing at the root.
        super(router, null);

        this.graph = graph;
        this.edgeInfo = edgeInfo;

        nodes = new ArrayList();

        DataMap2 groupMap = graph.getDataMap(app.layout.grouping.LayoutKeys.GROUP_KEY);
        DataMap2 nodeIds = graph.getDataMap(app.layout.grouping.LayoutKeys.NODE_ID_KEY);
        DataMap2 parentIds = graph.getDataMap(app.layout.grouping.LayoutKeys.PARENT_NODE_ID_KEY);

        // Without all three grouping maps no hierarchy can be built, so the builder stays empty
        // and valid is false.
        if (groupMap == null || nodeIds == null || parentIds == null) {
            valid = false;
            return;
        }

        nodeMap = Accessors.newAccessor();

        GroupHierarchy groups = new GroupHierarchy(graph);

        // Maps each node id either to the node's GroupNode, when the node is a group with
        // children, or to the Node itself.
        HashMap temp = new HashMap();

        // this is the 0th chain in the array, representing the root
        nodes.add(this);
        // The null key stands for the root and maps to this builder.
        nodeMap.setObject(null, this);

        for (Segment n = graph.nodes(); n.hasNext(); n.advance()) {

            Node node = n.getHead();

            Object id = nodeIds.get(node);
            // A group without children is handled like a plain node, so no GroupNode is made for
            // it.
            if (groups.isGroup(node) && !groups.getChildren(node).isEmpty()) {
                GroupNode newChain = new GroupNode(router, node);
                temp.put(id, newChain);
                nodes.add(newChain);
                nodeMap.setObject(node, newChain);
            } else {
                temp.put(id, node);
            }
        }

        // Takes the parent id of the first node whose parent id is not the id of any node in the
        // graph.
        Object root = null;

        for (Segment fn = graph.nodes(); fn.hasNext(); fn.advance()) {
            Node node = fn.getHead();
            Object parentId = parentIds.get(node);
            if (temp.containsKey(parentId)) {
                continue;
            }
            root = parentId;
            break;
        }

        for (Segment fn = graph.nodes(); fn.hasNext(); fn.advance()) {
            Node node = fn.getHead();
            Object id = nodeIds.get(node);
            Object parentId = parentIds.get(node);

            // parent is the node's own entry in temp, not its parent's entry; other is the entry
            // for its parent id, and when that is null the node hangs under the root.
            Object parent = temp.get(id);
            Object other = temp.get(parentId);

            GroupNode ch = (GroupNode) (other == null ? (GroupNode) this
                    : (GroupNode) other);

            // Records the chosen group's node in the node's layout info; for the root that node is
            // null.
            linkEdgeTo(node, ch);

            // Adds the node's own entry as a child, so a child group is linked as its GroupNode
            // and a plain node as itself.
            attach(parent, ch);
        }

        // Only the root in nodes means the graph has no group with children.
        if (nodes.size() <= 1) {
            valid = false;
        }

        groups.dispose();
    }

    /**
     * Runs expandGroupEdges on each layer from its first node, with this root as the starting
     * group.
     */
    void assignChains(EntrySet layers, SequenceGraphOps ops) {
        for (int i = 0; i < layers.getSize(); i++) {
            Group level = layers.getEntry(i);
            expandGroupEdges(level, level.getNodes().firstNode(), ops, this);
        }
    }

    /**
     * Records for each group the first and last layer holding one of its nodes, plus the first and
     * last such layer whose kind is neither 2 nor 3; layers are visited by ascending index.
     */
    void assignNodes(EntrySet layers, AttributeAccessor phantom) {

        // initialize group nodes

        for (GroupNode n : (ArrayList<GroupNode>) nodes) {
            // Clears values from an earlier pass so the null checks below catch the first layer
            // seen.
            n.firstLayer = null;
            n.lastLayer = null;
            n.minLayerTarget = null;
            n.maxLayerTarget = null;
        }

        for (int i = 0; i < layers.getSize(); i++) {
            Group level = layers.getEntry(i);

            //   assign first/last/minLayerTarget/max layerTarget layers to groupnode

            for (ListCell curr = level.getNodes().firstNode(); curr != null; curr = curr
                    .next()) {
                Node tgt = (Node) curr.getValue();
                // Nodes flagged in phantom count toward no group's layer range.
                if (phantom != null && phantom.getBoolean(tgt))
                    continue;

                GroupNode ch = nodeOf(tgt);

                if (ch == null) {
                    LayoutContext info = edgeInfo.getEdgeStyle(tgt);
                    ch = layoutContext.getNodeData(info.getGraph());
                }

                if (ch.firstLayer == null)
                    ch.firstLayer = level;

                // minLayerTarget is set once, by the first layer whose kind is neither 2 nor 3,
                // while maxLayerTarget is overwritten by each such layer. Example: member layers
                // of kind 1, 2, 1 at indices 0, 1, 2 give min index 0 and max index 2.
                if (ch.minLayerTarget == null && level.getKind() != 2) {
                    if (level.getKind() != 3) {
                        ch.minLayerTarget = level;
                    }
                }

                if (level.getKind() != 2) {
                    if (level.getKind() != 3) {
                        ch.maxLayerTarget = level;
                    }
                }

                // Overwritten on each hit, so it ends at the highest-index layer holding a member.
                ch.lastLayer = level;
            }
        }

        updateLayerRange();

    }

    /**
     * Handles unmarked mode-1 nodes whose first in-edge starts at the source of their info edge.
     * From each one it walks along first out-edges while the mode stays 1, choosing a group for
     * each info from the chains of that edge's endpoints. A second pass adds every mode-1 node to
     * its group and clamps its key when the context has a labeler.
     */
    void mergeChains(LayoutDataProvider edgeInfo) {
        // merge chains with same incoming node

        AttributeAccessor marks = Accessors.booleanAccessor(new boolean[graph
                .nodeCount()]);

        for (Segment n = graph.nodes(); n.hasNext(); n.advance()) {
            Node node = n.getHead();
            LayoutKeys.Info info = (LayoutKeys.Info) edgeInfo.getEdgeStyle(node);
            if (info.getMode() != 1)
                continue;

            Edge h = info.getEdge();

            if (marks.getBoolean(node))
                continue;

            if (node.firstInEdge().getSource() != h.getSource())
                continue;

            marks.setBoolean(node, true);

            for (; info.getMode() == 1; info = (LayoutKeys.Info) edgeInfo.getEdgeStyle(node)) {
                Node src = h.getSource();
                Node tgt = h.getTarget();

                EdgePath path = new EdgePath();
                path.add(src);
                path.add(tgt);

                DoublyLinkedList pathList = chainOf(src);

                DoublyLinkedList pathList2 = chainOf(tgt);

                GroupNode lastNode = this;

                // Strips the outer groups that both chains share, since both end at the root.
                // Example: source chain [A, B, root] and target chain [C, B, root] leave [A] and
                // [C], with lastNode B.
                while (!pathList.isEmpty() && !pathList2.isEmpty() &&
                        pathList.getLast() == pathList2.getLast()) {
                    lastNode = (GroupNode) pathList.removeLast();
                    pathList2.removeLast();
                }

                // Default choice: the innermost group enclosing both endpoints.
                info.setNode(lastNode.node);

                int layerIndex = info.getLayer();

                // A source-side group is taken if its last layer reaches the info layer; the
                // target-side loop below overrides it when one of its groups starts at or before
                // that layer.
                for (ListCell eip = pathList.firstNode(); eip != null; eip = eip
                        .next()) {
                    GroupNode ch = (GroupNode) eip.getValue();
                    if (ch.lastLayer.getLayerIndex() >= layerIndex) {
                        info.setNode(ch.node);
                        break;
                    }
                }

                for (ListCell eip = pathList2.firstNode(); eip != null; eip = eip
                        .next()) {
                    GroupNode ch = (GroupNode) eip.getValue();
                    if (ch.firstLayer.getLayerIndex() <= layerIndex) {
                        info.setNode(ch.node);
                        break;
                    }
                }

                // Each node in the run must have an out-edge; the loop ends once the next node's
                // mode is not 1.
                node = node.firstOutEdge().getTarget();
            }
        }

        // Keys are clamped only when the layout context has a labeler.
        boolean hasRelLengths = layoutContext.hasLabeler();

        for (Segment n = graph.nodes(); n.hasNext(); n.advance()) {
            Node node = n.getHead();
            LayoutContext info = edgeInfo.getEdgeStyle(node);

            if (info.getMode() != 1)
                continue;

            nodeOf(node).addChild(node);

            if (hasRelLengths) {
                clampToBounds(info.getGraph(), (LayoutKeys.Info) info);
            }
        }
    }

    /**
     * Keeps the node's key index within the extents the context gives for tgt: an index below the
     * lower bound's is replaced by the lower bound, one above the upper bound's by the upper
     * bound. Example: index 5 with bounds of index 7 and 9 becomes the key of index 7. A node
     * without a key is left alone.
     */
    void clampToBounds(Node tgt, LayoutKeys.Info info) {
        SortableKey rank = info.getPathContext();
        SortableKey lbound = layoutContext.minExtent(tgt);
        SortableKey ubound = layoutContext.maxExtent(tgt);
        if (rank != null) {
            int irank = rank.getIndex();
            if (lbound != null && lbound.getIndex() > irank) info
                    .setKey(lbound);
            if (ubound != null && ubound.getIndex() < irank) info
                    .setKey(ubound);
        }
    }

    /**
     * Lists the groups enclosing src from the innermost outward and ends with the root, because
     * nodeOf returns null for the root's null node.
     */
    DoublyLinkedList chainOf(Node src) {
        DoublyLinkedList pathList = new DoublyLinkedList();

        GroupNode ch = nodeOf(src);

        while (ch != null) {
            pathList.add(ch);
            ch = nodeOf(ch);
        }

        return pathList;
    }

    void linkEdgeTo(Node src, GroupNode lastNode) {
        LayoutKeys.Info info = (LayoutKeys.Info) edgeInfo.getEdgeStyle(src);
        info.setNode(lastNode.node);
    }

    /**
     * For a GroupNode, returns the group enclosing its graph node, or null for the root. For a
     * Node, returns the group that the layout context maps the node's info graph to. Throws
     * IllegalStateException when no group is found or obj is neither type.
     */
    GroupNode nodeOf(Object obj) {
        if (obj instanceof GroupNode) {
            obj = ((GroupNode) obj).node;
            if (obj == null) return null;
        }

        if (obj instanceof Node) {
            Node node = (Node) obj;
            Node owner = edgeInfo.getEdgeStyle(node).getGraph();
            GroupNode group = layoutContext.getNodeData(owner);
            if (group != null)
                return (GroupNode) group;
        }
        throw new IllegalStateException("Item has no parent");
    }

    void attach(Object parent, GroupNode other) {
        other.addChild(parent);
    }

    /**
     * Drops from every group's children the plain nodes that are no longer in a graph.
     */
    void flushNodeStack() {
        for (int i = 0; i < nodes.size(); i++) {
            GroupNode group = (GroupNode) nodes.get(i);
            for (Iterator it = group.getChildren().iterator(); it.hasNext();) {
                Object child = it.next();
                // Removes through the iterator so the walk over children stays valid, and drops
                // the node from members too so both collections agree.
                if (child instanceof Node && ((Node) child).getGraph() == null) {
                    it.remove();
                    group.members.remove(child);
                }
            }
        }
    }

    /**
     * The builder holds no other stack than its node stack.
     */
    void flushAll() {
        flushNodeStack();
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Method tries to merge two chains
     *
     */
    boolean tryMerge(Edge e, LayoutDataProvider edgeInfo) {
        // Looks for one group to hold both endpoints, first when the target has mode 9 and its
        // source graph has mode 15, otherwise when the source has mode 8 and its source graph has
        // mode 15. The anchor is the other endpoint, or its source graph when it has the matching
        // mode. When isAncestor holds for the anchor and that node's group, the group around that
        // group is chosen.
        Node n1 = e.getSource();
        Node n2 = e.getTarget();

        LayoutContext sourceInfo = edgeInfo.getEdgeStyle(n1);
        LayoutContext targetInfo = edgeInfo.getEdgeStyle(n2);

        GroupNode group = null;

        if (targetInfo.getMode() == 9) {
            Node n = targetInfo.getSourceGraph();
            if (edgeInfo.getEdgeStyle(n).getMode() == 15) {
                GroupNode parent = nodeOf(n);
                Node anchor = n1;
                if (sourceInfo.getMode() == 8)
                    anchor = sourceInfo.getSourceGraph();
                if (layoutContext.isAncestor(anchor, parent.node))
                    group = nodeOf(parent);
            }
        }

        if (group == null && sourceInfo.getMode() == 8) {
            Node n = sourceInfo.getSourceGraph();
            if (edgeInfo.getEdgeStyle(n).getMode() == 15) {
                GroupNode parent = nodeOf(n);
                Node anchor = n2;
                if (targetInfo.getMode() == 9)
                    anchor = targetInfo.getSourceGraph();
                if (layoutContext.isAncestor(anchor, parent.node))
                    group = nodeOf(parent);
            }
        }

        // Both endpoints are linked to and added under the group; returning true makes routeEdges
        // skip its own placement for this edge.
        if (group != null) {
            linkEdgeTo(n2, group);
            linkEdgeTo(n1, group);
            group.addChild(n2);
            group.addChild(n1);
            return true;
        }
        return false;
    }

    /**
     * Places the endpoints of each edge that tryMerge leaves alone, by mode: a mode-9 target or
     * mode-8 source next to a mode-15 node moves both endpoints up one group from that node's
     * group, and otherwise the helper endpoint climbs until its group spans the other endpoint's
     * layer.
     */
    public void routeEdges(EntrySet layers, LayoutDataProvider edgeInfo) {

        EdgeCursor edges = graph.edgeCursor();

        while (edges.hasNext()) {
            Edge e = edges.edge();

            if (!tryMerge(e, edgeInfo)) {

                Node n1 = e.getSource();
                Node n2 = e.getTarget();

                LayoutContext sourceInfo = edgeInfo.getEdgeStyle(n1);
                LayoutContext targetInfo = edgeInfo.getEdgeStyle(n2);

                if (targetInfo.getMode() == 9) {
                    Node n = targetInfo.getSourceGraph();
                    if (edgeInfo.getEdgeStyle(n).getMode() == 15) {
                        GroupNode parent = nodeOf(nodeOf(n));
                        linkEdgeTo(n2, parent);
                        linkEdgeTo(n1, parent);
                        parent.addChild(n2);
                        parent.addChild(n1);
                    } else {
                        GroupNode parent;

                        // A mode-8 source goes to its source graph's group; any other source only
                        // provides the group where the climb starts.
                        if (sourceInfo.getMode() == 8) {
                            parent = nodeOf(sourceInfo.getSourceGraph());
                            linkEdgeTo(n1, parent);
                            parent.addChild(n1);
                        } else {
                            parent = nodeOf(n1);
                        }

                        int d = targetInfo.getLayer();

                        // climb to the first group whose last layer reaches the target layer
                        GroupNode x = parent;
                        // Climbs outward until a group's last layer reaches the target layer or
                        // the root is reached. Example: target layer 6, source group ending at
                        // layer 4, its parent ending at layer 7: the parent is chosen.
                        while (x != this && x.lastLayer.getLayerIndex() < d)
                            x = nodeOf(x);
                        linkEdgeTo(n2, x);

                        x.addChild(n2);
                    }
                } else if (sourceInfo.getMode() == 8) {
                    Node n = sourceInfo.getSourceGraph();

                    if (edgeInfo.getEdgeStyle(n).getMode() == 15) {
                        GroupNode parent = nodeOf(nodeOf(n));
                        linkEdgeTo(n2, parent);
                        linkEdgeTo(n1, parent);
                        parent.addChild(n2);
                        parent.addChild(n1);
                    } else {
                        GroupNode parent = nodeOf(n2);

                        int d = sourceInfo.getLayer();

                        // climb to the first group whose first layer reaches the source layer
                        GroupNode x = parent;
                        // Mirrors the climb above from the target side, stopping at the first
                        // group whose first layer is at or before the source layer.
                        while (x != this && x.firstLayer.getLayerIndex() > d)
                            x = nodeOf(x);
                        linkEdgeTo(n1, x);

                        x.addChild(n1);
                    }
                }
            }
            // Advances only after the edge is handled, so each edge is processed once.
            edges.advance();
        }

    }

    /**
     * Puts each mode-10 node, which needs an in-edge and an out-edge, into a group chosen from its
     * predecessor and successor; by default it takes the predecessor's group.
     */
    public void resolveSources(EntrySet layers, LayoutDataProvider edgeInfo) {
        for (Segment n = graph.nodes(); n.hasNext(); n.advance()) {
            Node node = n.getHead();
            LayoutContext info = edgeInfo.getEdgeStyle(node);

            if (info.getMode() != 10)
                continue;

            Node up = node.firstInEdge().getSource();

            LayoutContext ui = edgeInfo.getEdgeStyle(up);
            LayoutContext li = edgeInfo.getEdgeStyle(node.firstOutEdge().getTarget());

            GroupNode ch = nodeOf(up);

            // When both neighbours have mode 15, isAncestor decides which neighbour graph's group
            // is taken, and equal graphs give their shared group; if no test holds, the
            // predecessor's group stays. When only one neighbour has mode 15, its graph's group is
            // taken.
            if (ui.getMode() == 15 && li.getMode() == 15) {
                if (layoutContext.isAncestor(ui.getGraph(), li.getGraph()))
                    ch = nodeOf(li.getGraph());
                else if (layoutContext.isAncestor(li.getGraph(), ui.getGraph()))
                    ch = nodeOf(ui.getGraph());
                else if (li.getGraph() == ui.getGraph())
                    ch = nodeOf(ui.getGraph());
            } else if (ui.getMode() == 15)
                ch = nodeOf(ui.getGraph());
            else if (li.getMode() == 15)
                ch = nodeOf(li.getGraph());

            linkEdgeTo(node, ch);
            ch.addChild(node);
        }
    }

    /**
     * For each layer index, asks every GroupNode in this root's list for that layer to sort the
     * layer by weight.
     */
    public void propagateLayers(EntrySet layers, LayoutDataProvider edgeInfo) {
        for (int i = 0; i < layers.getSize(); i++) {

            DoublyLinkedList list = getLayer(i);
            for (ListCell curr = list.firstNode(); curr != null; curr = curr
                    .next()) {
                if (curr.getValue() instanceof GroupNode) {
                    GroupNode ch = (GroupNode) curr.getValue();

                    ch.sortLayerByWeight(layers, i, edgeInfo);
                }
            }
        }
    }

    /**
     * Rebuilds each group's per-layer lists: every node goes into its group's list for its layer,
     * and a mode-12 node also adds its group to the enclosing group's list for that layer.
     */
    public void collectEdges(EntrySet layers, LayoutDataProvider edgeInfo) {

        // Lists from an earlier pass are cleared first so no stale entries remain.
        for (int i = 0; i < nodes.size(); i++) {
            GroupNode chain = (GroupNode) nodes.get(i);
            chain.resetLayers();
        }

        for (int i = 0; i < layers.getSize(); i++) {
            Group level = layers.getEntry(i);

            for (ListCell curr = level.getNodes().firstNode(); curr != null; curr = curr
                    .next()) {

                Node curNode = (Node) curr.getValue();

                GroupNode parent = nodeOf(curNode);

                parent.getLayer(i).add(curNode);

                if (edgeInfo.getEdgeStyle(curNode).getMode() == 12) {
                    nodeOf(parent).getLayer(i).add(parent);
                }
            }
        }
    }

    /**
     * Counts n1 and the graph node of each group in n1's chain, then returns n2 if counted, else
     * the first counted node in n2's chain, or null. Example: n1 in group A inside B, n2 in group
     * C inside B: n1, A and B are counted, n2 and C are not, so B is returned.
     */
    public Node findCommonAncestor(Node n1, Node n2) {
        if (n1 == n2) {
            return n1;
        }
        if (n1 == null || n2 == null) {
            return null;
        }

        // Sized by n1's graph, so every node met in either chain must have an index within that
        // graph.
        int[] counts = new int[n1.getGraph().nodeCount()];

        DoublyLinkedList obj1List = chainOf(n1);
        DoublyLinkedList obj2List = chainOf(n2);

        counts[n1.getIndex()]++;

        for (Cursor n = obj1List.cursor(); n.hasNext(); n.advance()) {
            Object item = n.current();

            Node itemNode = null;

            if (item instanceof Node)
                itemNode = (Node) item;
            // The root's GroupNode has a null node and adds no count.
            if (item instanceof GroupNode)
                itemNode = ((GroupNode) item).node;

            if (itemNode != null) counts[itemNode.getIndex()]++;
        }

        if (counts[n2.getIndex()] > 0)
            return n2;

        for (Cursor c = obj2List.cursor(); c.hasNext(); c.advance()) {
            Object item = c.current();

            Node itemNode = null;

            if (item instanceof Node)
                itemNode = (Node) item;
            if (item instanceof GroupNode)
                itemNode = ((GroupNode) item).node;

            if (itemNode != null && counts[itemNode.getIndex()] > 0) {
                return itemNode;
            }
        }

        return null;
    }

}
