/*
 * Builds a tree of group nodes from the graph's id, parent and group data providers and answers
 * parent, children, descendant and ancestor queries over it, with the virtual root represented by
 * null. Initialization fills a per-node GroupInfo held in a node index accessor, then computes for
 * each group the edges that cross its boundary. dispose releases the accessor. Static helpers test
 * whether a graph has grouping data and whether its ids and parent ids are consistent.
 */
package app.layout.grouping;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import app.labellayout.LayoutGraph;
import app.util.Accessors;
import app.util.MapBase;

public class GroupHierarchy implements LayoutKeys {
    private LayoutGraph graph;
    private AttributeAccessor groupMap;
    private GroupInfo rootInfo;

    /**
     * Construct a new dynamic tree representing hierarchical groups
     */
    public GroupHierarchy(final LayoutGraph graph) {
        this.graph = graph;
        initialize();
    }

    /**
     * Without providers, each node is its own id, has no parent and is not a group, so a graph
     * without grouping data yields a flat tree under the root.
     */
    protected void initialize() {
        DataMap2 ids = graph.getDataProvider(ID_KEY);
        if (ids == null) {
            ids = new MapBase() {
                public Object get(Object node) {
                    return node;
                }
            };
        }

        DataMap2 parents = graph.getDataProvider(PARENT_KEY);
        if (parents == null) {
            parents = Accessors.constant((Object) null);
        }

        DataMap2 groups = graph.getDataProvider(GROUP_KEY);
        if (groups == null) {
            groups = Accessors.constant(Boolean.FALSE);
        }

        groupMap = createNodeMap(graph);
        rootInfo = new GroupInfo(null, new EdgePath());

        // If two nodes share an id, the later one wins here, whereas isValidGrouping rejects
        // duplicates.
        Map id2node = new HashMap();

        for (Segment segment = graph.nodes(); segment.valid(); segment.next()) {
            Node node = segment.getHead();
            Object id = ids.get(node);
            if (id == null) {
                throw new IllegalArgumentException("no id defined for node " + node);
            }

            id2node.put(id, node);
        }

        for (Segment segment = graph.nodes(); segment.valid(); segment.next()) {
            Node node = segment.getHead();
            // A null or unknown parent id finds no node, so the node goes directly under the
            // virtual root.
            Node parent = (Node) id2node.get(parents.get(node));
            GroupInfo i_node = getInfo(node);
            GroupInfo i_parent = getInfo(parent);

            // addToGroup creates the parent's children list on demand, so any node named as a
            // parent counts as a group even if the group provider says otherwise. getInfo may
            // create the parent's record before the loop reaches the parent itself.
            addToGroup(i_parent, node);

            i_node.parent = parent;

            if (groups.getBoolean(node)) {
                if (i_node.children == null) {
                    i_node.children = new EdgePath();
                }
            }
        }

        computeInterEdges(getRoot(), rootInfo);
    }

    /**
     * Records, for root's info and recursively for each subgroup, the edges with one end inside
     * the group at any depth and the other outside it; leaf infos keep null lists. For example,
     * group G holds leaf A and group H, which holds B. Edge B to A first enters G's in-list
     * because B's parent is H, H's recursion puts it in H's out-list, and the cleanup cancels it.
     */
    private void computeInterEdges(Node root, GroupInfo info) {
        if (info.children == null)
            return;

        Map outEdgeCells = new HashMap();
        Map inEdgeCells = new HashMap();

        EdgeList outEdges = new EdgeList();
        EdgeList inEdges = new EdgeList();

        for (ListCell cell = info.children.firstCell(); cell != null; cell = cell.next()) {
            Node child = (Node) cell.element();
            for (Edge edge = child.firstInEdge(); edge != null; edge = edge.getNextIn()) {
                // Edges from a sibling directly under this group are internal and skipped. Edges
                // from deeper inside a child group are taken here and removed again in the
                // cleanup.
                if (getParent(edge.getSource()) != root) {
                    inEdgeCells.put(edge, inEdges.appendCell(edge));
                }
            }
            for (Edge edge = child.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
                if (getParent(edge.getTarget()) != root) {
                    outEdgeCells.put(edge, outEdges.appendCell(edge));
                }
            }
            computeInterEdges(child, (GroupInfo) groupMap.get(child));
        }

        // cleanup "local" edges
        for (ListCell cell = info.children.firstCell(); cell != null; cell = cell.next()) {
            Node child = (Node) cell.element();
            GroupInfo i_child = (GroupInfo) groupMap.get(child);
            // In and out lists are set together and only for groups, so testing outEdges covers
            // both.
            if (i_child.outEdges == null) {
                continue;
            }

            for (ListCell c = i_child.outEdges.firstCell(); c != null; c = c.next()) {
                Edge edge = (Edge) c.element();

                // An edge leaving one child group and entering another is appended from the first
                // and cancelled by the second, whichever order the two are processed in.
                ListCell edgeCell = (ListCell) inEdgeCells.get(edge);
                if (edgeCell != null) {
                    inEdges.removeCell(edgeCell);
                    inEdgeCells.remove(edge);
                } else {
                    outEdgeCells.put(edge, outEdges.appendCell(edge));
                }
            }

            for (ListCell c = i_child.inEdges.firstCell(); c != null; c = c.next()) {
                Edge edge = (Edge) c.element();

                ListCell edgeCell = (ListCell) outEdgeCells.get(edge);
                if (edgeCell != null) {
                    outEdges.removeCell(edgeCell);
                    outEdgeCells.remove(edge);
                } else {
                    inEdgeCells.put(edge, inEdges.appendCell(edge));
                }
            }
        }

        info.inEdges = inEdges;
        info.outEdges = outEdges;
    }

    public LayoutGraph getGraph() {
        return graph;
    }

    /**
     * Adds a child node to the list of subgroups
     */
    private void addToGroup(
            GroupInfo info, Node node) {
        if (info.children == null) {
            info.children = new EdgePath();
        }
        info.children.add(node);
    }

    /**
     * Null stands for the virtual root; any other node gets an empty record on first access.
     */
    private GroupInfo getInfo(Node n) {
        if (n == null) {
            return rootInfo;
        }

        GroupInfo info = (GroupInfo) groupMap.get(n);
        if (info == null) {
            info = new GroupInfo(null, null);
            groupMap.set(n, info);
        }

        return info;
    }

    /**
     * Create an AttributeAccessor instance for node pointers.
     *
     * @param graph is the LayoutGraph for which a node map should be created
     */
    protected AttributeAccessor createNodeMap(LayoutGraph graph) {
        return graph.createIndexAccessor();
    }

    /**
     * Dispose the map that was created with <code>createNodeMap()</code>.
     * The default implementation just disposes the node map by calling
     * <code>{@link LayoutGraph#disposeNodeIndex(AttributeAccessor)}</code>.
     *
     * @param graph is the LayoutGraph for which the node map has been created
     * @param nodeMap is the AttributeAccessor instance that was created for the given LayoutGraph
     */
    protected void setNodeMap(LayoutGraph graph, AttributeAccessor nodeMap) {
        if ((graph != null) && (nodeMap != null)) {
            graph.disposeNodeIndex(nodeMap);
        }
    }

    public Node getParent(Node node) {
        if (node == null)
            throw new IllegalArgumentException("node is root!");

        return ((GroupInfo) groupMap.get(node)).parent;
    }

    /**
     * The virtual root has no node, so null represents it in every query and as the parent of
     * top-level nodes.
     */
    public Node getRoot() {
        return null;
    }

    public EdgePath getChildren(Node node) {
        return node == null ? rootInfo.children : ((GroupInfo) groupMap.get(node)).children;
    }

    public EdgePath getDescendants(Node node) {
        EdgePath rv = new EdgePath();
        collectDescendants(node, rv);
        return rv;
    }

    /**
     * This is a pre-order walk, so each child is added before its own descendants. Callers pass
     * the root or a group, since only those have a children list.
     */
    private void collectDescendants(Node node, EdgePath nodeList) {
        GroupInfo info = node == null ? rootInfo : (GroupInfo) groupMap.get(node);
        for (ListCell cell = info.children.firstCell(); cell != null; cell = cell.next()) {
            Node child = (Node) cell.element();
            nodeList.add(child);
            if (isGroup(child))
                collectDescendants(child, nodeList);
        }
    }

    public boolean isGroup(Node node) {
        // True for the root and for any node holding a children list, including empty groups and
        // nodes named as another node's parent.
        return node == null || ((GroupInfo) groupMap.get(node)).children != null;
    }

    public boolean isInSameGroup(Edge e) {
        return getParent(e.getSource()) == getParent(e.getTarget());
    }

    public EdgeList getInEdges(Node n) {
        return getInfo(n).inEdges;
    }

    public EdgeList getOutEdges(Node n) {
        return getInfo(n).outEdges;
    }

    /**
     * Walks up from descendant and returns the node on the path whose parent is ancestor. For X in
     * H in G, ancestor G gives H, and ancestor null gives X's top-level ancestor. Reaching the
     * root without meeting a non-null ancestor returns null.
     */
    public Node findAncestorBelow(Node descendant, Node ancestor) {
        if (descendant == null) {
            throw new IllegalArgumentException("no representative for virtual root!");
        }

        Node group;

        while (true) {
            group = getParent(descendant);

            if (group == ancestor)
                break;
            if (group == null)
                break;

            descendant = group;
        }

        if (group == null && ancestor != null)
            return null;

        return descendant;
    }

    /**
     * Disposes any resources associated with this object.
     */
    public void dispose() {
        setNodeMap(graph, groupMap);
        this.graph = null;
        this.groupMap = null;
        this.rootInfo = null;
    }

    /** True when there is no group provider or it marks no node as a group. */
    public static boolean isFlat(Graph graph) {
        DataMap2 groups = graph.getDataProvider(GROUP_KEY);
        for (Segment segment = graph.nodes(); groups != null && segment.valid(); segment.next()) {
            if (groups.getBool(segment.getHead()))
                return false;
        }
        return true;
    }

    public static boolean hasGroupKeys(Graph graph) {
        return (
                graph.getDataProvider(GROUP_KEY) != null
                        && graph.getDataProvider(ID_KEY) != null
                        && graph.getDataProvider(PARENT_KEY) != null);
    }

    public static boolean isValidGrouping(Graph graph) {
        if (!hasGroupKeys(graph)) {
            return true;
        }

        DataMap2 ids = graph.getDataProvider(ID_KEY);
        DataMap2 parents = graph.getDataProvider(PARENT_KEY);

        Set idSet = new HashSet();
        for (Segment segment = graph.nodes(); segment.valid(); segment.next()) {
            // Set.add returns false for an id already seen, so a repeated id, including a second
            // null, fails the check.
            if (!idSet.add(ids.get(segment.getHead()))) {
                return false;
            }
        }
        // every non-null parent id must be a node id
        for (Segment segment = graph.nodes(); segment.valid(); segment.next()) {
            Object parentId = parents.get(segment.getHead());
            if (parentId != null && !idSet.contains(parentId)) {
                return false;
            }
        }
        return true;
    }


    /**
     * There is one record per node in the accessor, plus rootInfo for the virtual root. The
     * inter-edge lists are filled only for the root and for groups.
     */
    static final class GroupInfo {
        // hierarchy nodes
        Node parent;
        // not null for group nodes
        EdgePath children;

        // inter edges
        EdgeList inEdges;
        EdgeList outEdges;

        GroupInfo(Node parent, EdgePath children) {
            this.parent = parent;
            this.children = children;
        }
    }
}
