/*
 * Lays out a graph group by group and then moves the groups apart. Nodes are split into groups by
 * user-given ids, by connected components, or by components joined through group-hierarchy keys.
 * Each group is shown alone while the core layouter runs on it, and all other elements stay
 * hidden. The groups are then placed in one of two ways. Rectangle modes (packing, row, column,
 * keep positions) set a frame per group and translate the group onto it. Grid modes rasterize each
 * group into an occupancy bit grid and search outward for a free offset. doLayout fills nodeInfos
 * and the node index, and arrangeComponents reads them; its finally block shows every hidden
 * element again and releases both.
 */
package app.labellayout;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.dominators.Connectivity;
import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Node;
import app.core.Segment;
import app.core.EdgePath;
import geom.Dimension2D;
import geom.EdgeIterator;
import geom.Point;
import geom.PointCursor;
import geom.PointPath;
import geom.Rectangle2;
import app.layout.grouping.GroupHierarchy;
import app.layout.grouping.LayoutKeys;
import layout.organic.OrganicStage;
import app.util.Log;

/**
 * canLayout and doLayout split the graph into groups with the same rules from assignGroupIndices,
 * so the check and the real layout see the same groups.
 */
public class ComponentLayouter extends AbstractLayoutStage {
    /**
     * Only the ratio width / height is read, as the target aspect for packRectangles and
     * routeFrom; the default 400 by 400 gives ratio 1.
     */
    private double width;
    private double height;
    /**
     * Zero or less turns off snapping and frame rounding. A positive value rounds frame sizes up
     * to whole spacings, moves groups only by multiples of it, and sets the cell size in grid
     * modes.
     */
    private double gridSpacing;
    /**
     * Added to each frame's width and height. In grid modes half of it pads every node and label
     * box on each side, and with no grid spacing it also sets the cell size, at least 25.
     */
    private double margin;
    /**
     * When true, assignGroupsFromMapping puts group nodes in the same component as their children,
     * using the group hierarchy keys.
     */
    private boolean useKeys;
    /**
     * When false, doLayout still runs the core layout per group but leaves every group where the
     * core put it, even if groups overlap.
     */
    private boolean applyAlignment;
    /**
     * The low five bits of the alignment (MODE_FLAG_MASK) pick a mode. Masked values of 4 and
     * above go to arrangeWithFlags, where unknown ones act like MODE_GRID_FILLED; below 4 the
     * packing branch is the default.
     */
    public static final byte MODE_KEEP_POSITIONS = 0;
    public static final byte MODE_PACKED_RECTANGLES = 1;
    public static final byte MODE_SINGLE_ROW = 2;
    public static final byte MODE_SINGLE_COLUMN = 3;
    public static final byte MODE_GRID_FILLED = 4;
    public static final byte MODE_GRID = 5;
    public static final byte MODE_SPIRAL_FILLED = 6;
    public static final byte MODE_SPIRAL = 7;
    public static final byte MODE_FLAG_MASK = 31;
    /**
     * Flags are combined with a mode by bitwise or. For example MODE_SINGLE_ROW | MODE_FLAG_SORTED
     * is 34, a row ordered by each group's centroid x before layout. In grid modes the same flag
     * makes each group start its search at its own former center.
     */
    public static final byte MODE_FLAG_SORTED = 32;
    /**
     * Read only in MODE_KEEP_POSITIONS, where it runs an organic overlap removal over the frames.
     */
    public static final byte MODE_FLAG_REMOVE_OVERLAPS = 64;
    /**
     * The default 1 selects MODE_PACKED_RECTANGLES.
     */
    private byte alignment;
    private boolean useExactBounds;
    /**
     * Per-group state indexed by group index. It is non-null only during doLayout, and the row,
     * column and keep-positions branches of arrangeComponents depend on that.
     */
    private ComponentLayouter.NodeInfo[] nodeInfos;
    /**
     * Data map key holding a boolean per node. A group gets the core layout only if one of its
     * nodes is true, and when the map is absent every group does.
     */
    public static final Object LAYOUT_NODE_KEY;
    /**
     * Data map key holding a user id per node. Nodes with equal ids share a group; the rules are
     * in assignGroupIndices.
     */
    public static final Object GIVEN_COMPONENT_ID_KEY;

    /**
     * Takes the defaults from the no-argument constructor first, then sets the core layouter.
     */
    public ComponentLayouter(LayoutListener layouter) {
        this();
        this.setCoreLayouter(layouter);
    }

    /**
     * Grid spacing keeps its field default of 0, so a new instance neither snaps nor rounds
     * frames.
     */
    public ComponentLayouter() {
        this.margin = 45.0D;
        this.useKeys = true;
        this.applyAlignment = true;
        this.alignment = 1;
        this.setSize(400.0D, 400.0D);
    }

    public void setSize(double w, double h) {
        this.width = w;
        this.height = h;
    }

    public Dimension2D getSize() {
        return new Dimension2D(this.width, this.height);
    }

    /**
     * Checks whether the core can lay out each group on its own. Returns true at once for an empty
     * graph or when there is no core layouter.
     */
    public boolean canLayout(LayoutGraph graph) {
        if (graph.isEmpty()) {
            return true;
        } else if (this.getCoreLayouter() != null) {
            boolean successfullyLayout = true;
            // assignGroupIndices overwrites this index with group indices, and it is handed back
            // through disposeNodeIndex before returning.
            AttributeAccessor indexer = graph.getNodeIndex();
            int count = this.assignGroupIndices(graph, indexer);
            ArrayList[] nodesOfGroup = new ArrayList[count];
            ArrayList[] edgesOfGroup = new ArrayList[count];
            boolean[] groupHasNodeSelected = new boolean[count];
            // Initial list capacities use the average group size with a floor of 15; for example
            // 100 nodes in 4 groups give 25.
            int nodesCapacity = Math.max(15, graph.nodeCount() / count);
            int edgesCapacity = Math.max(15, graph.edgeCount() / count);
            DataMap2 nodeSelectionKey = graph.getDataMap(LAYOUT_NODE_KEY);

            int k;
            for (k = 0; k < count; ++k) {
                nodesOfGroup[k] = new ArrayList(nodesCapacity);
                edgesOfGroup[k] = new ArrayList(edgesCapacity);
                // Without the selection map every group is checked. With it, a group is checked
                // only once the node loop below finds one of its nodes marked.
                groupHasNodeSelected[k] = nodeSelectionKey == null;
            }

            EdgeCursor ec;

            // Each edge is filed under its source node's group and hidden, so after this loop no
            // edge is visible.
            for (ec = graph.getEdgeCursor(); ec.hasNext(); ec.advance()) {
                Edge e = ec.edge();
                edgesOfGroup[indexer.indexOf(e.getSource())].add(e);
                graph.hideEdge(e);
            }

            // All nodes are hidden too, so that each group can be shown alone below.
            Segment ns = graph.getNodeCursor();

            while (ns.hasNext()) {
                Node n = ns.node();
                nodesOfGroup[indexer.indexOf(n)].add(n);
                graph.hideNode(ns.node());
                if (nodeSelectionKey != null && nodeSelectionKey.getBoolean(n)) {
                    groupHasNodeSelected[indexer.indexOf(n)] = true;
                }

                ns.advance();
            }

            // Shows one group, asks canLayoutCore about that group alone, then hides it again in
            // reverse order of showing before moving on.
            for (k = 0; k < count; ++k) {
                if (groupHasNodeSelected[k]) {
                    int j;
                    for (j = 0; j < nodesOfGroup[k].size(); ++j) {
                        graph.showNode((Node) nodesOfGroup[k].get(j));
                    }

                    for (j = 0; j < edgesOfGroup[k].size(); ++j) {
                        graph.showEdge((Edge) edgesOfGroup[k].get(j));
                    }

                    successfullyLayout = this.canLayoutCore(graph);

                    for (j = edgesOfGroup[k].size() - 1; j >= 0; --j) {
                        graph.hideEdge((Edge) edgesOfGroup[k].get(j));
                    }

                    for (j = nodesOfGroup[k].size() - 1; j >= 0; --j) {
                        graph.hideNode((Node) nodesOfGroup[k].get(j));
                    }

                    // The first group the core rejects ends the checks, and false is returned.
                    if (!successfullyLayout) {
                        break;
                    }
                }
            }

            // Shows every node and edge again, whether or not its group was checked, so the graph
            // ends with all its elements visible.
            for (k = 0; k < count; ++k) {
                int j;
                for (j = 0; j < nodesOfGroup[k].size(); ++j) {
                    graph.showNode((Node) nodesOfGroup[k].get(j));
                }

                for (j = 0; j < edgesOfGroup[k].size(); ++j) {
                    graph.showEdge((Edge) edgesOfGroup[k].get(j));
                }
            }

            graph.disposeNodeIndex(indexer);
            return successfullyLayout;
        } else {
            return true;
        }
    }

    /**
     * Writes a group index from 0 to count−1 into indexer for each node and returns count. User
     * ids under GIVEN_COMPONENT_ID_KEY decide first; without that map, or when no node has an id,
     * the grouping comes from assignGroupsFromMapping.
     */
    protected int assignGroupIndices(LayoutGraph graph, AttributeAccessor indexer) {
        DataMap2 groupDataMap = graph.getDataMap(GIVEN_COMPONENT_ID_KEY);
        if (groupDataMap != null) {
            Map userGroupedNodes = new HashMap();
            // The null key collects nodes that have no user id, so the loop below needs no special
            // case for them.
            userGroupedNodes.put(null, new ArrayList());
            Segment nodes = graph.getNodeCursor();

            while (nodes.hasNext()) {
                Node node = nodes.node();
                Object id = groupDataMap.get(node);
                List group = (List) userGroupedNodes.get(id);
                if (group == null) {
                    group = new ArrayList();
                    userGroupedNodes.put(id, group);
                }

                group.add(node);
                nodes.advance();
            }

            // Takes the id-less nodes out of the map, leaving only real user groups.
            List nullUserGroup = (List) userGroupedNodes.get(null);
            userGroupedNodes.remove(null);
            int k;
            // Every node has an id, and fewer than two distinct ids mean a single group 0.
            if (nullUserGroup.size() == 0) {
                if (userGroupedNodes.size() < 2) {
                    Segment nc = graph.getNodeCursor();

                    while (nc.hasNext()) {
                        indexer.setIndex(nc.node(), 0);
                        nc.advance();
                    }

                    return 1;
                } else {
                    // Ids are sorted so group indices follow id order; ids "b", "a", "c" give a→0,
                    // b→1, c→2. Arrays.sort needs mutually Comparable ids and throws
                    // ClassCastException otherwise.
                    Object[] groupIds = userGroupedNodes.keySet().toArray(new Object[userGroupedNodes.size()]);
                    Arrays.sort(groupIds);

                    for (k = 0; k < groupIds.length; ++k) {
                        Iterator it = ((List) userGroupedNodes.get(groupIds[k])).iterator();

                        while (it.hasNext()) {
                            Node n = (Node) it.next();
                            indexer.setIndex(n, k);
                        }
                    }

                    return groupIds.length;
                }
            } else if (!userGroupedNodes.isEmpty()) {
                // Mixed case. assignGroupsFromMapping writes component labels into indexer, and
                // this array maps each component label to its final group, holding −1 until set.
                int[] defaultGrouping = new int[this.assignGroupsFromMapping(graph, indexer)];

                for (k = 0; k < defaultGrouping.length; ++k) {
                    defaultGrouping[k] = -1;
                }

                Object[] userGrouping = userGroupedNodes.keySet().toArray(new Object[userGroupedNodes.size()]);

                // A component containing a node of user group k maps to k. If it contains nodes of
                // several user groups, the one handled last wins. User groups come in HashMap
                // iteration order here, not sorted.
                for (k = 0; k < userGrouping.length; ++k) {
                    Iterator it = ((List) userGroupedNodes.get(userGrouping[k])).iterator();

                    while (it.hasNext()) {
                        Node n = (Node) it.next();
                        defaultGrouping[indexer.indexOf(n)] = k;
                    }
                }

                // components without any user-given node get indices after the user groups
                int groupCount = userGrouping.length;

                for (k = 0; k < defaultGrouping.length; ++k) {
                    if (defaultGrouping[k] < 0) {
                        defaultGrouping[k] = groupCount++;
                    }
                }

                // Reads each id-less node's component label before overwriting it. Example: user
                // group A (k=0) lies in component 0, B (k=1) in component 2, and plain component 1
                // gets 2. The mapping is [0, 2, 1] and 3 is returned.
                Iterator it = nullUserGroup.iterator();

                Node node;
                while (it.hasNext()) {
                    node = (Node) it.next();
                    indexer.setIndex(node, defaultGrouping[indexer.indexOf(node)]);
                }

                // User-grouped nodes get their own group index last, even when their component was
                // mapped to another user group.
                for (k = 0; k < userGrouping.length; ++k) {
                    it = ((List) userGroupedNodes.get(userGrouping[k])).iterator();

                    while (it.hasNext()) {
                        node = (Node) it.next();
                        indexer.setIndex(node, k);
                    }
                }

                return groupCount;
            } else {
                // The id map exists but no node has an id, so plain components are used.
                return this.assignGroupsFromMapping(graph, indexer);
            }
        } else {
            return this.assignGroupsFromMapping(graph, indexer);
        }
    }

    /**
     * Labels connected components into indexer through Connectivity.labelComponents and returns
     * their count. With useKeys set and group keys present, temporary edges join group nodes and
     * their children into one component.
     */
    private int assignGroupsFromMapping(LayoutGraph graph, AttributeAccessor indexer) {
        if (this.getUseKeys() && GroupHierarchy.hasGroupKeys(graph)) {
            DataMap2 nodeIdMap = graph.getDataMap(LayoutKeys.nodeIdKey);
            DataMap2 parentIdMap = graph.getDataMap(LayoutKeys.parentNodeIdKey);
            Map map = new HashMap();
            Segment ns = graph.getNodeCursor();

            Node node;
            while (ns.hasNext()) {
                node = ns.node();
                // Maps node id to node; if two nodes share an id, the later one wins.
                map.put(nodeIdMap.get(node), node);
                ns.advance();
            }

            // temporary edges keep each group together with its parent while labeling components
            EdgeList dummies = new EdgeList();

            Edge dummyEdge;
            for (ns = graph.getNodeCursor(); ns.hasNext(); ns.advance()) {
                Node child = ns.node();
                Object parentId = parentIdMap.get(child);
                // No edge is made for a node without a parent id, or whose parent id names no node
                // in this graph.
                if (parentId != null) {
                    Node parent = (Node) map.get(parentId);
                    if (parent != null) {
                        dummyEdge = graph.createEdge(child, parent);
                        dummies.addLast(dummyEdge);
                    }
                }
            }

            int componentCount = Connectivity.labelComponents(graph, indexer);

            // The temporary edges are removed right after labeling, so the caller sees the graph's
            // edges unchanged while the labels written into indexer stay.
            while (dummies.size() > 0) {
                dummyEdge = dummies.popFirst();
                graph.removeEdge(dummyEdge);
            }

            return componentCount;
        } else {
            return Connectivity.labelComponents(graph, indexer);
        }
    }

    /**
     * The steps run in a fixed order: assign groups, then hide everything. Each group is then
     * shown, laid out, measured and hidden again. Finally everything is shown and the groups are
     * arranged.
     */
    public void doLayout(LayoutGraph graph) {
        if (graph.isEmpty()) {
            return;
        }

        AttributeAccessor indexer = graph.getNodeIndex();

        try {
            int count = this.assignGroupIndices(graph, indexer);
            // Shared with arrangeComponents through the field, and cleared in the finally block.
            this.nodeInfos = new ComponentLayouter.NodeInfo[count];
            DataMap2 layoutNodeMap = graph.getDataMap(LAYOUT_NODE_KEY);

            int i;
            for (i = 0; i < count; ++i) {
                this.nodeInfos[i] = new ComponentLayouter.NodeInfo();
                // Uses the same selection rule as canLayout: all groups without the map, otherwise
                // only groups with a marked node.
                this.nodeInfos[i].needsLayout = layoutNodeMap == null;
            }

            EdgeCursor cursor;

            // Edges go to their source node's group, as in canLayout.
            for (cursor = graph.getEdgeCursor(); cursor.hasNext(); cursor.advance()) {
                Edge edge = cursor.edge();
                this.nodeInfos[indexer.indexOf(edge.getSource())].edges.add(edge);
                graph.hideEdge(edge);
            }

            Segment nc = graph.getNodeCursor();

            while (nc.hasNext()) {
                Node node = nc.node();
                if (layoutNodeMap != null && layoutNodeMap.getBoolean(node)) {
                    this.nodeInfos[indexer.indexOf(node)].needsLayout = true;
                }

                this.nodeInfos[indexer.indexOf(node)].nodes.add(node);
                graph.hideNode(nc.node());
                nc.advance();
            }

            // For each group: take the centroid before layout, show only this group, run the core
            // layout if needed, record bounds and frame, then hide it and take the centroid after
            // layout.
            for (i = 0; i < count; ++i) {
                ComponentLayouter.NodeInfo info = this.nodeInfos[i];
                info.centroid.x = 0.0D;
                info.centroid.y = 0.0D;

                Segment ns = info.nodes.nodeCursor();
                while (ns.hasNext()) {
                    // The centroid is the mean of getNodeX and getNodeY over the group; nodes at x
                    // 0 and 100 give 50. It drives row and column sorting and keep-positions.
                    info.centroid.x += graph.getNodeX(ns.node());
                    info.centroid.y += graph.getNodeY(ns.node());
                    graph.showNode(ns.node());
                    ns.advance();
                }

                info.centroid.x /= (double) info.nodes.size();
                info.centroid.y /= (double) info.nodes.size();
                cursor = info.edges.edgeCursor();

                while (cursor.hasNext()) {
                    graph.showEdge(cursor.edge());
                    cursor.advance();
                }

                // computeBounds covers only visible elements, and at this point those are this
                // group's nodes and edges alone.
                Rectangle2D before = this.computeBounds(graph);
                info.boundsBefore = new Rectangle2D.Double(before.getX(), before.getY(), before.getWidth(), before.getHeight());
                if (info.needsLayout) {
                    this.applyCoreLayout(graph);
                }

                Rectangle2D after = this.computeBounds(graph);
                // layoutBounds is the rectangle translateComponent measures its move from, and the
                // frame starts at its origin.
                info.layoutBounds = new Rectangle2(after.getX(), after.getY(), after.getWidth(), after.getHeight());
                info.boundsAfter = new Rectangle2D.Double(after.getX(), after.getY(), after.getWidth(), after.getHeight());
                double frameWidth;
                double frameHeight;
                // With grid spacing the frame size rounds up to whole spacings plus one spare.
                // Width 100, spacing 20 and margin 45 give 45 + (ceil(101/20) + 1)·20 = 45 + 7·20
                // = 185.
                if (this.gridSpacing > 0.0D) {
                    frameWidth = this.margin + (Math.ceil((after.getWidth() + 1.0D) / this.gridSpacing) + 1.0D) * this.gridSpacing;
                    frameHeight = this.margin + (Math.ceil((after.getHeight() + 1.0D) / this.gridSpacing) + 1.0D) * this.gridSpacing;
                    info.frame.setFrame(after.getX(), after.getY(), frameWidth, frameHeight);
                } else {
                    // Without spacing, a group 100 wide with margin 45 gets a frame 145 wide.
                    info.frame.setFrame(after.getX(), after.getY(), after.getWidth() + this.margin, after.getHeight() + this.margin);
                }

                for (cursor = info.edges.edgeCursor(); cursor.hasNext(); cursor.advance()) {
                    graph.hideEdge(cursor.edge());
                }

                // newCentroid starts at (0,0) in a new NodeInfo and becomes the mean node position
                // after the core layout.
                for (Segment hidden = info.nodes.nodeCursor(); hidden.hasNext(); hidden.advance()) {
                    info.newCentroid.x += graph.getNodeX(hidden.node());
                    info.newCentroid.y += graph.getNodeY(hidden.node());
                    graph.hideNode(hidden.node());
                }

                info.newCentroid.x /= (double) info.nodes.size();
                info.newCentroid.y /= (double) info.nodes.size();
            }

            // Every group is shown again before arranging, because the arrangement moves elements
            // in the full graph.
            for (i = 0; i < count; ++i) {
                Segment shown = this.nodeInfos[i].nodes.nodeCursor();

                for (; shown.hasNext(); shown.advance()) {
                    graph.showNode(shown.node());
                }

                EdgeCursor shownEdges = this.nodeInfos[i].edges.edgeCursor();

                while (shownEdges.hasNext()) {
                    graph.showEdge(shownEdges.edge());
                    shownEdges.advance();
                }
            }

            if (this.applyAlignment) {
                // The arrays follow group index order, so index k in each of them is the same
                // group. The frames are the NodeInfo objects themselves, so arrangeComponents
                // changes nodeInfos as well.
                EdgePath[] componentNodes = new EdgePath[count];
                EdgeList[] componentEdges = new EdgeList[count];
                Rectangle2[] componentBounds = new Rectangle2[count];
                Rectangle2D.Double[] componentFrames = new Rectangle2D.Double[count];

                for (int j = 0; j < count; ++j) {
                    componentNodes[j] = this.nodeInfos[j].nodes;
                    componentEdges[j] = this.nodeInfos[j].edges;
                    componentBounds[j] = this.nodeInfos[j].layoutBounds;
                    componentFrames[j] = this.nodeInfos[j].frame;
                }

                this.arrangeComponents(graph, componentNodes, componentEdges, componentBounds, componentFrames);
            }

            Log.info(this, "done !");
        } finally {
            // after a failed core layout the components still hidden come back too
            for (int i = 0; this.nodeInfos != null && i < this.nodeInfos.length; ++i) {
                // Showing only elements the graph doesn't contain skips those already visible
                // after a normal run.
                for (Segment ns = this.nodeInfos[i].nodes.nodeCursor(); ns.hasNext(); ns.advance())
                    if (!graph.contains(ns.node())) graph.showNode(ns.node());
                for (EdgeCursor ec = this.nodeInfos[i].edges.edgeCursor(); ec.hasNext(); ec.advance())
                    if (!graph.contains(ec.edge())) graph.showEdge(ec.edge());
            }
            // After this the infos are gone, so arrangeComponents can't rely on them outside
            // doLayout.
            this.nodeInfos = null;
            graph.disposeNodeIndex(indexer);
        }

    }

    /**
     * Bounds of all visible nodes and edges with their labels, exact or not as useExactBounds
     * says.
     */
    protected Rectangle2D computeBounds(LayoutGraph g) {
        return GraphLayoutUtils.getBoundsWithLabels(g, g.getNodeCursor(), g.getEdgeCursor(), this.getUseExactBounds());
    }

    public void setUseExactBounds(boolean b) {
        this.useExactBounds = b;
    }

    public boolean getUseExactBounds() {
        return this.useExactBounds;
    }

    /**
     * Reads this.nodeInfos in the row, column and keep-positions modes, so it needs the state that
     * doLayout builds.
     */
    protected void arrangeComponents(LayoutGraph g, EdgePath[] nodes, EdgeList[] edges, Rectangle2[] bounds, Rectangle2D[] frames) {
        // The mode byte may carry flags; only its low five bits pick the branch.
        byte mode = this.getAlignment();
        ComponentLayouter.NodeInfo nodeInfo;
        int k;
        boolean keepCenters;
        // Grid and spiral modes place and translate the groups inside arrangeWithFlags. The
        // translation block at the end of this method runs only for the other modes.
        if ((mode & MODE_FLAG_MASK) >= MODE_GRID_FILLED) {
            keepCenters = (mode & MODE_FLAG_SORTED) == MODE_FLAG_SORTED;
            switch (mode & MODE_FLAG_MASK) {
                // MODE_GRID searches growing rectangles and the spiral modes growing rings. The
                // FILLED variants first fill a group's enclosed free cells, so no other group can
                // be placed inside it.
                case MODE_GRID:
                    this.arrangeWithFlags(g, nodes, edges, bounds, frames, false, false, keepCenters);
                    break;
                case MODE_SPIRAL_FILLED:
                    this.arrangeWithFlags(g, nodes, edges, bounds, frames, true, true, keepCenters);
                    break;
                case MODE_SPIRAL:
                    this.arrangeWithFlags(g, nodes, edges, bounds, frames, true, false, keepCenters);
                    break;
                case MODE_GRID_FILLED:
                default:
                    this.arrangeWithFlags(g, nodes, edges, bounds, frames, false, true, keepCenters);
            }
        } else {
            Integer[] order;
            double maxExtent;
            double offset;
            int j;
            switch (mode & MODE_FLAG_MASK) {
                case MODE_SINGLE_ROW:
                    order = new Integer[nodes.length];
                    // maxExtent is the tallest boundsAfter height, which excludes the margin.
                    maxExtent = -Double.MAX_VALUE;

                    for (k = 0; k < order.length; ++k) {
                        order[k] = new Integer(k);
                        maxExtent = Math.max(maxExtent, this.nodeInfos[k].boundsAfter.getHeight());
                    }

                    // The sorted flag orders the row left to right by each group's centroid x
                    // before layout.
                    if ((mode & MODE_FLAG_SORTED) == MODE_FLAG_SORTED) {
                        Arrays.sort(order, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                int i1 = ((Integer) o1).intValue();
                                int i2 = ((Integer) o2).intValue();
                                double delta = ComponentLayouter.this.nodeInfos[i1].centroid.x - ComponentLayouter.this.nodeInfos[i2].centroid.x;
                                return delta > 0.0D ? 1 : (delta < 0.0D ? -1 : 0);
                            }
                        });
                    }

                    // Frames line up left to right, each centered vertically on maxExtent. A frame
                    // 100 high next to a tallest group of 200 gets y = 0.5·(200 − 100) = 50.
                    offset = 0.0D;

                    for (j = 0; j < order.length; ++j) {
                        int index = order[j].intValue();
                        frames[index].setFrame(offset, 0.5D * (maxExtent - frames[index].getHeight()), frames[index].getWidth(), frames[index].getHeight());
                        offset += frames[index].getWidth();
                    }
                    break;
                case MODE_SINGLE_COLUMN:
                    order = new Integer[nodes.length];
                    // maxExtent here is the widest boundsAfter width, used to center each frame
                    // horizontally.
                    maxExtent = -Double.MAX_VALUE;

                    for (k = 0; k < order.length; ++k) {
                        order[k] = new Integer(k);
                        maxExtent = Math.max(maxExtent, this.nodeInfos[k].boundsAfter.getWidth());
                    }

                    // The sorted flag orders the column top to bottom by each group's centroid y
                    // before layout.
                    if ((mode & MODE_FLAG_SORTED) == MODE_FLAG_SORTED) {
                        Arrays.sort(order, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                int i1 = ((Integer) o1).intValue();
                                int i2 = ((Integer) o2).intValue();
                                double delta = ComponentLayouter.this.nodeInfos[i1].centroid.y - ComponentLayouter.this.nodeInfos[i2].centroid.y;
                                return delta > 0.0D ? 1 : (delta < 0.0D ? -1 : 0);
                            }
                        });
                    }

                    offset = 0.0D;

                    for (j = 0; j < order.length; ++j) {
                        int index = order[j].intValue();
                        frames[index].setFrame(0.5D * (maxExtent - frames[index].getWidth()), offset, frames[index].getWidth(), frames[index].getHeight());
                        offset += frames[index].getHeight();
                    }
                    break;
                case MODE_KEEP_POSITIONS:
                    // Shifts each frame by centroid − newCentroid, which puts the group's mean
                    // node position back where it was before the core layout. A centroid of
                    // (50,50) that moved to (10,20) shifts the frame by (40,30).
                    for (k = 0; k < frames.length; ++k) {
                        nodeInfo = this.nodeInfos[k];
                        double dx = nodeInfo.centroid.x - nodeInfo.newCentroid.x;
                        double dy = nodeInfo.centroid.y - nodeInfo.newCentroid.y;
                        frames[k].setRect(frames[k].getX() + dx, frames[k].getY() + dy, frames[k].getWidth(), frames[k].getHeight());
                    }

                    if ((mode & MODE_FLAG_REMOVE_OVERLAPS) == MODE_FLAG_REMOVE_OVERLAPS) {
                        // Builds a scratch graph with one node per frame, at the frame's size and
                        // location, so the organic stage can push the boxes apart; its result
                        // becomes the frames.
                        LayoutGraph overlapGraph = new LabelList();
                        Node[] boxes = new Node[this.nodeInfos.length];

                        NodeLayout boxLayout;
                        for (k = 0; k < this.nodeInfos.length; ++k) {
                            boxes[k] = overlapGraph.createNode();
                            boxLayout = overlapGraph.getNodeLayout(boxes[k]);
                            boxLayout.setSize(frames[k].getWidth(), frames[k].getHeight());
                            boxLayout.setLocation(frames[k].getX(), frames[k].getY());
                        }

                        OrganicStage organic = new OrganicStage();
                        organic.setRemovingOverlaps(true);
                        organic.setPreservingShape(false);
                        organic.setMinimalDistance(0.0D);
                        organic.setMode((byte) 2);
                        organic.applyTo(overlapGraph);

                        for (k = 0; k < this.nodeInfos.length; ++k) {
                            boxLayout = overlapGraph.getNodeLayout(boxes[k]);
                            frames[k].setFrame(boxLayout.getX(), boxLayout.getY(), boxLayout.getWidth(), boxLayout.getHeight());
                        }
                    }
                    break;
                default:
                    // Packs the frames toward the aspect width / height; the default 400 by 400
                    // asks for ratio 1.
                    GraphLayoutUtils.packRectangles(frames, null, this.width / this.height);
            }

            // Moves each group so that its layoutBounds origin lands on its frame origin.
            if (this.gridSpacing <= 0.0D) {
                for (k = 0; k < frames.length; ++k) {
                    this.translateComponent(g, nodes[k], edges[k], new Point(frames[k].getX(), frames[k].getY()), bounds[k]);
                }
            } else {
                for (k = 0; k < frames.length; ++k) {
                    // With spacing, the move is rounded down to whole spacings so nodes on the
                    // grid stay on it. Bounds x 13, frame x 100 and spacing 20 give
                    // floor(87/20)·20 = 80, so the target x is 93.
                    double snappedX = Math.floor((frames[k].getX() - bounds[k].getX()) / this.gridSpacing) * this.gridSpacing;
                    double snappedY = Math.floor((frames[k].getY() - bounds[k].getY()) / this.gridSpacing) * this.gridSpacing;
                    double targetX = bounds[k].getX() + snappedX;
                    double targetY = bounds[k].getY() + snappedY;
                    this.translateComponent(g, nodes[k], edges[k], new Point(targetX, targetY), bounds[k]);
                }
            }

        }
    }

    public void setApplyAlignment(boolean b) {
        this.applyAlignment = b;
    }

    public boolean getApplyAlignment() {
        return this.applyAlignment;
    }

    /**
     * Moves node centers, each point from the bend cursor, and the edge labels by p minus the
     * bounds origin. Bounds at (30,40) with p at (0,0) shift everything by (−30,−40). Each edge
     * path is rebuilt as a new PointPath from the shifted points.
     */
    protected void translateComponent(LayoutGraph g, EdgePath nodes, EdgeList edges, Point p, Rectangle2 bounds) {
        double deltaX = -bounds.getX() + p.getX();
        double deltaY = -bounds.getY() + p.getY();
        Segment nc = nodes.nodeCursor();

        while (nc.hasNext()) {
            Node node = nc.node();
            Point center = g.getNodeCenter(node);
            g.setNodeCenter(node, new Point(center.getX() + deltaX, center.getY() + deltaY));
            nc.advance();
        }

        for (EdgeCursor ec = edges.edgeCursor(); ec.hasNext(); ec.advance()) {
            Edge edge = ec.edge();
            Vector points = new Vector();
            Cursor bends = g.getBendCursor(edge);

            while (bends.hasNext()) {
                Point bend = (Point) bends.current();
                points.addElement(new Point(bend.getX() + deltaX, bend.getY() + deltaY));
                bends.advance();
            }

            g.setEdgePath(edge, new PointPath(points));
        }

        // Edge labels are held in a separate data map, so they need the same move done separately.
        this.moveEdgeLabels(g, nodes, edges, p, bounds);
    }

    /**
     * Does nothing when the graph has no edge label map, and skips edges whose entry is null.
     */
    private void moveEdgeLabels(LayoutGraph g, EdgePath nodes, EdgeList edges, Point p, Rectangle2 bounds) {
        DataMap2 edgeLabels = g.getDataMap(LabelLayoutKeys.edgeLabelKey);
        if (edgeLabels != null) {
            double deltaX = -bounds.getX() + p.getX();
            double deltaY = -bounds.getY() + p.getY();

            for (EdgeCursor cur = edges.edgeCursor(); cur.hasNext(); cur.advance()) {
                LabelPlacement[] labels = (LabelPlacement[]) edgeLabels.get(cur.edge());
                if (labels != null) {
                    for (int i = 0; i < labels.length; ++i) {
                        labels[i].setPosition(labels[i].getX() + deltaX, labels[i].getY() + deltaY);
                    }
                }
            }

        }
    }

    public double getGridSpacing() {
        return this.gridSpacing;
    }

    public void setGridSpacing(double spacing) {
        this.gridSpacing = spacing;
    }

    public double getMargin() {
        return this.margin;
    }

    public void setMargin(double d) {
        this.margin = d;
    }

    public boolean getUseKeys() {
        return this.useKeys;
    }

    public void setUseKeys(boolean b) {
        this.useKeys = b;
    }

    public byte getAlignment() {
        return this.alignment;
    }

    public void setAlignment(byte mode) {
        this.alignment = mode;
    }

    /**
     * Rasterizes one group into a new grid of cellWidth by cellHeight cells. It covers node boxes
     * and edge label boxes, each grown by half the margin on every side, plus each segment of each
     * edge path. A first pass finds the cell range and a second pass fills it; fillGaps then
     * optionally fills enclosed space.
     */
    private ComponentLayouter.OccupancyGrid computeOccupancy(LayoutGraph g, EdgePath nodes, EdgeList edges, double cellWidth, double cellHeight, boolean fillGaps) {
        // Starts at the extreme int values so the first box sets both ends of each range.
        int xMin = 2147483647;
        int xMax = -2147483648;
        int yMin = 2147483647;
        int yMax = -2147483648;
        DataMap2 edgeLabels = g.getDataMap(LabelLayoutKeys.edgeLabelKey);
        Rectangle2D.Double r = new Rectangle2D.Double();
        // With margin 45 and cells of 45, a 30 by 30 node at (0,0) covers (−22.5,−22.5) to
        // (52.5,52.5), which is cells −1 to 1 on both axes.
        double boxDistance = 0.5D * this.getMargin();
        Segment cursor = nodes.nodeCursor();

        while (cursor.hasNext()) {
            NodeLayout nodeLayout = g.getNodeLayout(cursor.node());
            r.setFrame(nodeLayout.getX() - boxDistance, nodeLayout.getY() - boxDistance,
                    nodeLayout.getWidth() + 2.0D * boxDistance, nodeLayout.getHeight() + 2.0D * boxDistance);
            // Math.floor keeps negative coordinates in the right cell; a plain int cast would turn
            // −0.5 into 0 rather than −1.
            xMin = Math.min((int) Math.floor(r.x / cellWidth), xMin);
            yMin = Math.min((int) Math.floor(r.y / cellHeight), yMin);
            xMax = Math.max((int) Math.floor((r.x + r.width) / cellWidth), xMax);
            yMax = Math.max((int) Math.floor((r.y + r.height) / cellHeight), yMax);
            cursor.advance();
        }

        EdgeCursor edgeCursor;
        PointCursor pointCursor;
        for (edgeCursor = edges.edgeCursor(); edgeCursor.hasNext(); edgeCursor.advance()) {
            // Only the path points widen the range, since a straight segment never leaves the box
            // of its two ends.
            pointCursor = GraphLayoutUtils.computePath(g, edgeCursor.edge()).pointCursor();

            while (pointCursor.hasNext()) {
                xMin = Math.min(xMin, (int) Math.floor(pointCursor.currentPoint().x / cellWidth));
                xMax = Math.max(xMax, (int) Math.floor(pointCursor.currentPoint().x / cellWidth));
                yMin = Math.min(yMin, (int) Math.floor(pointCursor.currentPoint().y / cellHeight));
                yMax = Math.max(yMax, (int) Math.floor(pointCursor.currentPoint().y / cellHeight));
                pointCursor.advance();
            }
        }

        LabelPlacement label;
        LabelPlacement[] labels;
        if (edgeLabels != null) {
            for (edgeCursor = edges.edgeCursor(); edgeCursor.hasNext(); edgeCursor.advance()) {
                labels = (LabelPlacement[]) edgeLabels.get(edgeCursor.edge());
                if (labels != null) {
                    for (int j = 0; j < labels.length; ++j) {
                        label = labels[j];
                        // For labels, getOffsetX and getOffsetY serve as width and height, here
                        // and in the fill pass below.
                        r.setFrame(label.getX() - boxDistance, label.getY() - boxDistance, label.getOffsetX() + 2.0D * boxDistance, label.getOffsetY() + 2.0D * boxDistance);
                        xMin = Math.min((int) Math.floor(r.x / cellWidth), xMin);
                        yMin = Math.min((int) Math.floor(r.y / cellHeight), yMin);
                        xMax = Math.max((int) Math.floor((r.x + r.width) / cellWidth), xMax);
                        yMax = Math.max((int) Math.floor((r.y + r.height) / cellHeight), yMax);
                    }
                }
            }
        }

        // leave a border of empty cells around the component
        xMin -= 2;
        yMin -= 2;
        xMax += 2;
        yMax += 2;
        // Origin (xMin, yMin) with xMax − xMin columns. For a box in cells 3 to 5, the range
        // becomes 1 to 7, giving 6 columns for cells 1 to 6. fillRect's exclusive end 6 then stays
        // inside the grid, as setCellRange requires.
        ComponentLayouter.OccupancyGrid grid = new ComponentLayouter.OccupancyGrid(xMin, yMin, xMax - xMin, yMax - yMin);
        cursor = nodes.nodeCursor();

        while (cursor.hasNext()) {
            NodeLayout nodeLayout = g.getNodeLayout(cursor.node());
            r.setFrame(nodeLayout.getX() - boxDistance, nodeLayout.getY() - boxDistance, nodeLayout.getWidth() + 2.0D * boxDistance, nodeLayout.getHeight() + 2.0D * boxDistance);
            // The end arguments are one past the last touched cell, because fillRect treats them
            // as exclusive.
            grid.fillRect((int) Math.floor(r.x / cellWidth), (int) Math.floor(r.y / cellHeight),
                    1 + (int) Math.floor((r.x + r.width) / cellWidth), 1 + (int) Math.floor((r.y + r.height) / cellHeight));
            cursor.advance();
        }

        EdgeIterator segments;
        geom.Segment segment;
        for (edgeCursor = edges.edgeCursor(); edgeCursor.hasNext(); edgeCursor.advance()) {
            segments = GraphLayoutUtils.computePath(g, edgeCursor.edge()).segments();

            while (segments.hasNext()) {
                segment = segments.segment();
                // Each segment sets the cells it passes through; see markSegment.
                markSegment(grid, segment.getStart().x, segment.getStart().y, segment.getEnd().x, segment.getEnd().y, cellWidth, cellHeight);
                segments.advance();
            }
        }

        if (edgeLabels != null) {
            for (edgeCursor = edges.edgeCursor(); edgeCursor.hasNext(); edgeCursor.advance()) {
                labels = (LabelPlacement[]) edgeLabels.get(edgeCursor.edge());
                if (labels != null) {
                    for (int j = 0; j < labels.length; ++j) {
                        label = labels[j];
                        r.setFrame(label.getX() - boxDistance, label.getY() - boxDistance, label.getOffsetX() + 2.0D * boxDistance, label.getOffsetY() + 2.0D * boxDistance);
                        grid.fillRect((int) Math.floor(r.x / cellWidth), (int) Math.floor(r.y / cellHeight),
                                1 + (int) Math.floor((r.x + r.width) / cellWidth), 1 + (int) Math.floor((r.y + r.height) / cellHeight));
                    }
                }
            }
        }

        if (fillGaps) {
            grid.fillGaps();
        }

        return grid;
    }

    /**
     * Sets the cells the segment from start to end passes through. Nearly vertical or horizontal
     * segments fill a single column or row. Other segments are walked one cell at a time along the
     * axis with more cells, marking the cells of the line's coordinate before and after each step.
     */
    static void markSegment(ComponentLayouter.OccupancyGrid g, double startX, double startY, double endX, double endY, double cellWidth, double cellHeight) {
        double deltaX = endX - startX;
        double deltaY = endY - startY;
        // dX shrinks tenfold per decimal digit of 1 + round(cellWidth); width 45 gives 46, two
        // digits, so 0.001. The min below caps the tolerance at 1e-5 in either case.
        double dX = 0.1D;
        int precision;
        if (cellWidth > 1.0D) {
            for (precision = 1 + (int) Math.rint(cellWidth); precision > 0; precision /= 10) {
                dX /= 10.0D;
            }
        }

        double epsilonX = Math.min(dX, 1.0E-5D);
        double dY = 0.1D;
        if (cellHeight > 1.0D) {
            for (precision = 1 + (int) Math.rint(cellHeight); precision > 0; precision /= 10) {
                dY /= 10.0D;
            }
        }

        double epsilonY = Math.min(dY, 1.0E-5D);
        int startCellX = (int) Math.floor(startX / cellWidth);
        int startCellY = (int) Math.floor(startY / cellHeight);
        int endCellX = (int) Math.floor(endX / cellWidth);
        int endCellY = (int) Math.floor(endY / cellHeight);
        int dxCellCount = endCellX - startCellX;
        int dyCellCount = endCellY - startCellY;
        // Same cell column at both ends, or almost no x extent: fill that column from the lower to
        // the higher cell row.
        if (dxCellCount == 0 || Math.abs(deltaX) < epsilonX) {
            // vertical segment
            g.fillRect(startCellX, Math.min(startCellY, endCellY), startCellX + 1, Math.max(startCellY, endCellY) + 1);
        } else if (dyCellCount == 0 || Math.abs(deltaY) < epsilonY) {
            // horizontal segment
            g.fillRect(Math.min(startCellX, endCellX), startCellY, Math.max(startCellX, endCellX) + 1, startCellY + 1);
        } else if (Math.abs(dxCellCount) > Math.abs(dyCellCount)) {
            // flat segment: step through the columns
            double slope;
            double current;
            double next;
            double step;
            int cellX;
            int cellY;
            int nextCellY;
            // The walk starts from the left end, swapping the roles of start and end when the
            // segment runs right to left, so cellX only grows.
            if (startCellX > endCellX) {
                slope = deltaY / deltaX;
                current = endY;
                // current is the y where the walk starts, and next runs ahead by slope·cellWidth
                // per column. Each column marks the rows of both values, so a line crossing a row
                // boundary within a column fills both cells.
                next = (Math.floor(endX / cellWidth) + 1.0D - (double) endCellX) * slope + endY;
                step = slope * cellWidth;

                for (cellX = endCellX; cellX < startCellX; ++cellX) {
                    cellY = (int) Math.floor(current / cellHeight);
                    nextCellY = (int) Math.floor(next / cellHeight);
                    g.setCell(cellX, cellY, true);
                    if (cellY != nextCellY && cellX < startCellX) {
                        g.setCell(cellX, nextCellY, true);
                    }

                    current = next;
                    next += step;
                }

                // The last column gets the row of current and also the start cell itself, so both
                // end cells are set even if the stepped y drifts.
                cellY = (int) Math.floor(current / cellHeight);
                g.setCell(startCellX, cellY, true);
                if (cellY != startCellY) {
                    g.setCell(startCellX, startCellY, true);
                }
            } else {
                slope = deltaY / deltaX;
                current = startY;
                next = (Math.floor(startX / cellWidth) + 1.0D - (double) startCellX) * slope + startY;
                step = slope * cellWidth;

                for (cellX = startCellX; cellX < endCellX; ++cellX) {
                    cellY = (int) Math.floor(current / cellHeight);
                    nextCellY = (int) Math.floor(next / cellHeight);
                    g.setCell(cellX, cellY, true);
                    if (cellY != nextCellY) {
                        g.setCell(cellX, nextCellY, true);
                    }

                    current = next;
                    next += step;
                }

                // Closes the left-to-right walk: the end column gets current's row and the end
                // cell itself.
                cellY = (int) Math.floor(current / cellHeight);
                g.setCell(endCellX, cellY, true);
                if (cellY != endCellY) {
                    g.setCell(endCellX, endCellY, true);
                }
            }
        } else if (startCellY > endCellY) {
            // steep segment: step through the rows
            double slope = deltaX / deltaY;
            // Mirrors the flat case with the axes swapped, walking rows from the upper end with x
            // advancing by slope·cellHeight per row.
            double current = endX;
            double next = (Math.floor(endY / cellHeight) + 1.0D - (double) endCellY) * slope + endX;
            double step = slope * cellHeight;
            int cellX;
            int nextCellX;

            for (int cellY = endCellY; cellY < startCellY; ++cellY) {
                cellX = (int) Math.floor(current / cellWidth);
                nextCellX = (int) Math.floor(next / cellWidth);
                g.setCell(cellX, cellY, true);
                if (cellX != nextCellX) {
                    g.setCell(nextCellX, cellY, true);
                }

                current = next;
                next += step;
            }

            cellX = (int) Math.floor(current / cellWidth);
            g.setCell(cellX, startCellY, true);
            if (cellX != startCellX) {
                g.setCell(startCellX, startCellY, true);
            }
        } else {
            // The same row walk, starting from the start point because it lies in the upper or
            // equal row.
            double slope = deltaX / deltaY;
            double current = startX;
            double next = (Math.floor(startY / cellHeight) + 1.0D - (double) startCellY) * slope + startX;
            double step = slope * cellHeight;
            int cellX;
            int nextCellX;

            for (int cellY = startCellY; cellY < endCellY; ++cellY) {
                cellX = (int) Math.floor(current / cellWidth);
                nextCellX = (int) Math.floor(next / cellWidth);
                g.setCell(cellX, cellY, true);
                if (cellX != nextCellX) {
                    g.setCell(nextCellX, cellY, true);
                }

                current = next;
                next += step;
            }

            cellX = (int) Math.floor(current / cellWidth);
            g.setCell(cellX, endCellY, true);
            if (cellX != endCellX) {
                g.setCell(endCellX, endCellY, true);
            }
        }

    }

    /**
     * Rasterizes each group and leaves the group with the most occupied cells in place. Each other
     * group, in falling cell count, then gets an offset where none of its cells hit a cell of the
     * groups placed so far. It is merged in and moved by the offset times the cell size.
     */
    protected void arrangeWithFlags(LayoutGraph g, EdgePath[] nodes, EdgeList[] edges, Rectangle2[] bounds, Rectangle2D[] frames, boolean spiralSearch, boolean fillGaps, boolean keepCenters) {
        double cellWidth;
        double cellHeight;
        if (this.getGridSpacing() > 0.0D) {
            // A spacing above 10 is used as the cell size. Smaller spacings use the smallest
            // multiple that reaches 10: spacing 3 gives factor ceil(10/3) = 4 and cells of 12, so
            // offsets stay whole spacings.
            if (this.getGridSpacing() > 10.0D) {
                cellWidth = this.getGridSpacing();
                cellHeight = this.getGridSpacing();
            } else {
                int factor = (int) Math.ceil(10.0D / this.getGridSpacing());
                if (factor < 1) {
                    factor = 1;
                }

                cellWidth = cellHeight = this.getGridSpacing() * (double) factor;
            }
        } else {
            // Without spacing the cell size is the margin, at least 25; the default margin 45
            // gives 45.
            cellWidth = cellHeight = Math.max(this.getMargin(), 25.0D);
        }

        ComponentLayouter.Candidate[] candidates = new ComponentLayouter.Candidate[nodes.length];

        for (int i = 0; i < nodes.length; ++i) {
            candidates[i] = new ComponentLayouter.Candidate();
            candidates[i].index = i;
            // cardinality counts the occupied cells, which is the sort key below.
            candidates[i].grid = this.computeOccupancy(g, nodes[i], edges[i], cellWidth, cellHeight, fillGaps);
            candidates[i].cellCount = candidates[i].grid.cells.cardinality();
        }

        // components occupying the most cells are placed first
        Arrays.sort(candidates, new Comparator() {
            public int compare(Object o1, Object o2) {
                ComponentLayouter.Candidate e1 = (ComponentLayouter.Candidate) o1;
                ComponentLayouter.Candidate e2 = (ComponentLayouter.Candidate) o2;
                return e2.cellCount - e1.cellCount;
            }
        });
        // The largest group is never moved. Its grid becomes the union later groups are merged
        // into, and it grows with each placement.
        ComponentLayouter.OccupancyGrid placed = candidates[0].grid;

        for (int i = 1; i < candidates.length; ++i) {
            ComponentLayouter.Candidate candidate = candidates[i];
            int centerX;
            int centerY;
            if (keepCenters) {
                Rectangle2 rect = bounds[candidate.index];
                // Center of the group's layout bounds in cell units: x 100, width 200 and cell 45
                // give round(200/45) = 4.
                centerX = (int) Math.round((rect.getX() + rect.getWidth() * 0.5D) / cellWidth);
                centerY = (int) Math.round((rect.getY() + rect.getHeight() * 0.5D) / cellHeight);
            } else {
                // Otherwise each group starts at the middle of the union so far, using integer
                // halves.
                centerX = placed.x + placed.columns / 2;
                centerY = placed.y + placed.rows / 2;
            }

            // routeFrom leaves the grid's total shift in cells in its offsets and merges the grid
            // into placed.
            candidate.grid.routeFrom(placed, centerX, centerY, this.width / this.height, spiralSearch);
            int idx = candidate.index;
            // The target is the bounds origin plus offset times cell size, so translateComponent
            // moves the group by exactly that offset.
            this.translateComponent(g, nodes[idx], edges[idx], new Point(bounds[idx].x + (double) candidate.grid.getOffsetX() * cellWidth, bounds[idx].y + (double) candidate.grid.getOffsetY() * cellHeight), bounds[idx]);
            // The grid is no longer needed once merged into placed.
            candidate.grid = null;
        }

    }

    static {
        LAYOUT_NODE_KEY = "y.layout.ComponentLayouter.LAYOUT_NODE_DPKEY";
        GIVEN_COMPONENT_ID_KEY = "y.layout.ComponentLayouter.GIVEN_COMPONENT_ID_DPKEY";
    }

    /**
     * State of one component during a single doLayout call.
     */
    static final class NodeInfo {
        /**
         * The group's nodes, filled during doLayout and walked by translateComponent and
         * computeOccupancy.
         */
        EdgePath nodes = new EdgePath();
        EdgeList edges = new EdgeList();
        /**
         * Mean node position after the core layout, summed from zero during doLayout.
         */
        Point2D.Double newCentroid = new Point2D.Double();
        /**
         * Bounds after the core layout; the row and column modes center on its height or width.
         */
        Rectangle2D.Double boundsAfter = new Rectangle2D.Double();
        /**
         * Mean node position before the core layout, used for sorting and by keep-positions.
         */
        Point2D.Double centroid = new Point2D.Double();
        Rectangle2D.Double boundsBefore = new Rectangle2D.Double();
        /**
         * Layout bounds plus margin. The arrangement moves it, and the translation reads its new
         * origin.
         */
        Rectangle2D.Double frame = new Rectangle2D.Double();
        /**
         * The origin translateComponent measures its move from.
         */
        Rectangle2 layoutBounds;
        /**
         * Stays false only when the selection map exists and none of the group's nodes is marked.
         */
        boolean needsLayout = true;

        NodeInfo() {
        }
    }

    /**
     * A row-major bit grid in absolute cell coordinates, where bit (y − this.y)·columns + (x −
     * this.x) stands for cell (x, y). x and y are the grid's origin and change on each move;
     * offsetX and offsetY add up the accepted moves so the caller can move the group the same way.
     */
    static final class OccupancyGrid {
        int columns;
        int rows;
        int x;
        int y;
        int offsetX;
        int offsetY;
        private BitSet cells;

        OccupancyGrid(int x, int y, int columns, int rows) {
            this.columns = columns;
            this.rows = rows;
            this.x = x;
            this.offsetX = 0;
            this.y = y;
            this.offsetY = 0;
            this.cells = new BitSet(columns * rows);
        }

        int getOffsetX() {
            return this.offsetX;
        }

        int getOffsetY() {
            return this.offsetY;
        }

        /**
         * Sets columns x1 to x2−1 in rows y1 to y2−1. setCellRange throws unless x2 is at most the
         * grid's last column.
         */
        void fillRect(int x1, int y1, int x2, int y2) {
            for (int y = y1; y < y2; ++y) {
                this.setCellRange(x1, x2, y, true);
            }

        }

        // marks every cell that lies between occupied cells both in its row and in its column
        void fillGaps() {
            // Holds, per row, the span of occupied columns and, per column, the span of occupied
            // rows. Empty rows keep min = columns and max = −1, so no loop runs for them. A ring
            // of cells gets its inside filled, while an L shape keeps its open corner free.
            int[] minColumn = new int[this.rows];
            int[] maxColumn = new int[this.rows];
            int[] minRow = new int[this.columns];
            int[] maxRow = new int[this.columns];

            int row;
            for (row = 0; row < minColumn.length; ++row) {
                minColumn[row] = this.columns;
                maxColumn[row] = -1;
            }

            for (row = 0; row < minRow.length; ++row) {
                minRow[row] = this.rows;
                maxRow[row] = -1;
            }

            // Bit to cell: column = bit % columns, row = bit / columns.
            for (int bit = this.cells.nextSetBit(0); bit >= 0; bit = this.cells.nextSetBit(bit + 1)) {
                int col = bit % this.columns;
                int bitRow = bit / this.columns;
                minColumn[bitRow] = Math.min(minColumn[bitRow], col);
                minRow[col] = Math.min(minRow[col], bitRow);
                maxColumn[bitRow] = Math.max(maxColumn[bitRow], col);
                maxRow[col] = Math.max(maxRow[col], bitRow);
            }

            int rowStart = 0;

            for (row = 0; row < this.rows; ++row) {
                // Scans from the row's first occupied column up to its last. A run grows while the
                // next columns also span this row and is set in one call.
                for (int col = minColumn[row]; col < maxColumn[row]; ++col) {
                    if (minRow[col] <= row && maxRow[col] >= row) {
                        int endCol;
                        for (endCol = col + 1; endCol <= maxColumn[row] && minRow[endCol] <= row && maxRow[endCol] >= row; ++endCol) {
                        }

                        this.cells.set(rowStart + col, rowStart + endCol);
                    }
                }

                rowStart += this.columns;
            }

        }

        /**
         * Copies other's occupied cells into this grid, first growing this grid to the bounding
         * box of both when other reaches outside it. Cells keep their absolute position; only
         * their bit index changes.
         */
        public void merge(ComponentLayouter.OccupancyGrid other) {
            if (other.x < this.x || other.x >= this.x + this.columns || other.y < this.y || other.y >= this.y + this.rows || other.x + other.columns > this.x + this.columns || other.y + other.rows > this.y + this.rows) {
                this.resize(Math.min(other.x, this.x), Math.min(other.y, this.y), Math.max(other.x + other.columns, this.x + this.columns), Math.max(other.y + other.rows, this.y + this.rows));
            }

            for (int index = other.cells.nextSetBit(0); index >= 0; index = other.cells.nextSetBit(index + 1)) {
                int x = index % other.columns + other.x;
                int y = index / other.columns + other.y;
                int target = x - this.x + (y - this.y) * this.columns;
                this.cells.set(target);
            }

        }

        /**
         * Keeps the move, and adds it to the offsets, only when the moved grid overlaps no
         * occupied cell of other; otherwise it restores x and y.
         */
        private final boolean tryOffset(ComponentLayouter.OccupancyGrid other, int dx, int dy) {
            this.x += dx;
            this.y += dy;
            if (!this.overlaps(other)) {
                this.offsetX += dx;
                this.offsetY += dy;
                return true;
            } else {
                this.x -= dx;
                this.y -= dy;
                return false;
            }
        }

        void routeFrom(ComponentLayouter.OccupancyGrid other, int targetCenterX, int targetCenterY, double proportion, boolean spiral) {
            // Centers this grid on the target cell, with center = x + columns/2 in integer
            // division. For x −3 and 7 columns the center is 0, so a target of 5 shifts it by 5.
            this.translate(targetCenterX - (this.x + this.columns / 2), targetCenterY - (this.y + this.rows / 2));
            if (!spiral) {
                int radiusX = 0;
                int radiusY = 0;

                // If the centered spot is free, the grid is merged there and the search is
                // skipped.
                if (this.tryOffset(other, 0, 0)) {
                    other.merge(this);
                    return;
                }

                // grows the searched rectangle in the direction that keeps its aspect ratio closest to the proportion
                search:
                while (true) {
                    // ratioX and ratioY are the radii aspect after growing x or after growing y,
                    // divided by proportion and flipped to be at least 1. The smaller deviation
                    // grows. While radiusY is 0 both become infinite, the tie goes to y, and the
                    // first tries are (0,−1) and (0,1).
                    double ratioX = (double) (radiusX + 1) / (double) radiusY / proportion;
                    double ratioY = (double) radiusX / (double) (radiusY + 1) / proportion;
                    if (ratioX < 1.0D) {
                        ratioX = 1.0D / ratioX;
                    }

                    if (ratioY < 1.0D) {
                        ratioY = 1.0D / ratioY;
                    }

                    if (ratioX < ratioY) {
                        ++radiusX;
                        // Growing x tests the two columns at ±radiusX, first in the middle row and
                        // then at rows up to ±radiusY.
                        if (this.tryOffset(other, -radiusX, 0) || this.tryOffset(other, radiusX, 0)) {
                            break;
                        }

                        int dy = 1;

                        while (true) {
                            if (dy > radiusY) {
                                // Every row of the new columns was blocked, so the next round
                                // decides again which radius grows.
                                continue search;
                            }

                            if (this.tryOffset(other, -radiusX, -dy) || this.tryOffset(other, -radiusX, dy) || this.tryOffset(other, radiusX, -dy) || this.tryOffset(other, radiusX, dy)) {
                                break search;
                            }

                            ++dy;
                        }
                    }

                    // Growing y tests the two rows at ±radiusY, first in the middle column and
                    // then at columns up to ±radiusX.
                    ++radiusY;
                    if (this.tryOffset(other, 0, -radiusY) || this.tryOffset(other, 0, radiusY)) {
                        break;
                    }

                    for (int dx = 1; dx <= radiusX; ++dx) {
                        if (this.tryOffset(other, dx, -radiusY) || this.tryOffset(other, dx, radiusY) || this.tryOffset(other, -dx, -radiusY) || this.tryOffset(other, -dx, radiusY)) {
                            break search;
                        }
                    }
                }
            } else {
                // Rings of growing radius around the centered spot. Radius 0 tests the spot
                // itself, and the loop has no limit other than finding a free offset.
                int radius = 0;

                while (!this.searchSpiral(other, 0, 0, radius)) {
                    ++radius;
                }
            }

            // The search ends once a shift leaves the two bounding boxes apart, because overlaps
            // then returns false. Each path that reaches here has found its offset through
            // tryOffset.
            other.merge(this);
        }

        // tries the offsets on a discrete circle of the given radius around the center offset
        boolean searchSpiral(ComponentLayouter.OccupancyGrid other, int centerOffsetX, int centerOffsetY, int maxRadius) {
            // Walks one octant of a midpoint circle and tests the eight mirrored offsets at each
            // step. decision always equals diag² + side², and diag shrinks only once decision
            // reaches radius². Radius 2 tests (±2,0), (0,±2) and (±1,±1).
            if (maxRadius == 0) {
                return this.tryOffset(other, centerOffsetX, centerOffsetY);
            } else {
                int diag = maxRadius;
                int side = 0;
                int radiusSquared = maxRadius * maxRadius;
                int decision = radiusSquared;

                while (diag >= side) {
                    if (this.tryOffset(other, centerOffsetX + diag, centerOffsetY + side)) {
                        return true;
                    }

                    if (this.tryOffset(other, centerOffsetX + diag, centerOffsetY - side)) {
                        return true;
                    }

                    if (this.tryOffset(other, centerOffsetX - diag, centerOffsetY + side)) {
                        return true;
                    }

                    if (this.tryOffset(other, centerOffsetX - diag, centerOffsetY - side)) {
                        return true;
                    }

                    if (this.tryOffset(other, centerOffsetX + side, centerOffsetY + diag)) {
                        return true;
                    }

                    if (this.tryOffset(other, centerOffsetX + side, centerOffsetY - diag)) {
                        return true;
                    }

                    if (this.tryOffset(other, centerOffsetX - side, centerOffsetY + diag)) {
                        return true;
                    }

                    if (this.tryOffset(other, centerOffsetX - side, centerOffsetY - diag)) {
                        return true;
                    }

                    if (decision < radiusSquared) {
                        // Only side grows: (side+1)² − side² = 1 + 2·side.
                        decision += 1 + 2 * side;
                        ++side;
                    } else {
                        // Both change: (diag−1)² + (side+1)² − diag² − side² = 2 − 2·diag +
                        // 2·side.
                        decision += 2 - 2 * diag + 2 * side;
                        --diag;
                        ++side;
                    }
                }

                // Every point of this ring was blocked; the caller tries the next radius.
                return false;
            }
        }

        /**
         * Static twin of nextCell that takes the grid as an argument, with the same window rules
         * and the same −1 result.
         */
        static int findNextCell(ComponentLayouter.OccupancyGrid grid, int x, int y, int minX, int minY, int maxX, int maxY) {
            int index = x - grid.x + (y - grid.y) * grid.columns;
            minX -= grid.x;
            maxX -= grid.x;
            minY -= grid.y;
            maxY -= grid.y;
            boolean inside = index >= 0 && index % grid.columns >= minX && index % grid.columns < maxX && index / grid.columns >= minY && index / grid.columns < maxY;

            do {
                if (!inside) {
                    if (index % grid.columns < minX) {
                        index += minX - index % grid.columns;
                    } else {
                        index += grid.columns - index % grid.columns;
                    }
                }

                index = grid.cells.nextSetBit(index);
                if (index < 0) {
                    return -1;
                }

                inside = index % grid.columns >= minX && index % grid.columns < maxX && index / grid.columns >= minY && index / grid.columns < maxY;
            } while (!inside);

            return index;
        }

        // returns the bit index of the next occupied cell at or after (x, y) inside the given window, or -1
        public final int nextCell(int x, int y, int minX, int minY, int maxX, int maxY) {
            // Window bounds become grid-relative, with the max ends exclusive. A start outside the
            // window jumps to the window's left column if it lies left of it, else to the next
            // row's first column. nextSetBit then finds a candidate, and this repeats until one
            // lies inside. With 10 columns and window columns 2 to 5, a start at column 7 of row 3
            // (index 37) jumps to 40, on row 4.
            int index = x - this.x + (y - this.y) * this.columns;
            minX -= this.x;
            maxX -= this.x;
            minY -= this.y;
            maxY -= this.y;
            boolean inside = index >= 0 && index % this.columns >= minX && index % this.columns < maxX && index / this.columns >= minY && index / this.columns < maxY;

            do {
                if (!inside) {
                    if (index % this.columns < minX) {
                        index += minX - index % this.columns;
                    } else {
                        index += this.columns - index % this.columns;
                    }
                }

                index = this.cells.nextSetBit(index);
                if (index < 0) {
                    return -1;
                }

                inside = index % this.columns >= minX && index % this.columns < maxX && index / this.columns >= minY && index / this.columns < maxY;
            } while (!inside);

            return index;
        }

        /**
         * Moves the grid without any overlap test and counts the move in the offsets; routeFrom
         * uses it for the first centering.
         */
        public void translate(int deltaX, int deltaY) {
            this.x += deltaX;
            this.y += deltaY;
            this.offsetX += deltaX;
            this.offsetY += deltaY;
        }

        /**
         * Coordinates are absolute. A cell outside the current grid throws
         * IndexOutOfBoundsException, and the grid is not grown.
         */
        public void setCell(int x, int y, boolean value) {
            if (x >= this.x && x < this.x + this.columns && y >= this.y && y < this.y + this.rows) {
                int index = (y - this.y) * this.columns + x - this.x;
                if (value) {
                    this.cells.set(index);
                } else {
                    this.cells.clear(index);
                }
            } else {
                throw new IndexOutOfBoundsException();
            }
        }

        public void setCellRange(int fromX, int toX, int y, boolean occupied) {
            // toX is exclusive yet must itself lie inside the grid, so a range here can't include
            // the grid's last column. The two-cell border in computeOccupancy keeps its ranges
            // within this limit.
            if (fromX >= this.x && toX < this.x + this.columns && y >= this.y && y < this.y + this.rows) {
                int fromIdx = (y - this.y) * this.columns + fromX - this.x;
                int toIdx = (y - this.y) * this.columns + toX - this.x;
                if (occupied) {
                    this.cells.set(fromIdx, toIdx);
                } else {
                    this.cells.clear(fromIdx, toIdx);
                }
            } else {
                throw new IndexOutOfBoundsException();
            }
        }

        /**
         * Rebuilds the bit set for the new origin and width, moving each set cell to its index in
         * the new layout. merge passes bounds that contain the old grid.
         */
        void resize(int newX, int newY, int maxX, int maxY) {
            int newColumns = maxX - newX;
            BitSet newCells = new BitSet(newColumns * (maxY - newY));

            for (int index = this.cells.nextSetBit(0); index >= 0; index = this.cells.nextSetBit(index + 1)) {
                newCells.set(index % this.columns + this.x - newX + (index / this.columns + this.y - newY) * newColumns);
            }

            this.cells = newCells;
            this.x = newX;
            this.y = newY;
            this.columns = newColumns;
            this.rows = maxY - newY;
        }

        /**
         * Begins with a bounding-box test. Inside the shared window, both grids are then walked in
         * row order with nextCell, the one behind jumping to the other's cell. The walk stops when
         * both land on one cell (overlap) or either runs out.
         */
        public boolean overlaps(ComponentLayouter.OccupancyGrid other) {
            if (other.x < this.x + this.columns && other.y < this.y + this.rows && other.x + other.columns > this.x && other.y + other.rows > this.y) {
                ComponentLayouter.OccupancyGrid first = this;
                ComponentLayouter.OccupancyGrid second = other;
                int left = Math.max(first.x, second.x);
                int right = Math.min(first.x + first.columns, second.x + second.columns);
                int top = Math.max(first.y, second.y);
                int bottom = Math.max(first.y + first.rows, second.y + second.rows);
                if (left < right && top < bottom) {
                    int currFirst = first.nextCell(left, top, left, top, right, bottom);
                    int currSecond = second.nextCell(left, top, left, top, right, bottom);

                    // walks both grids in row order until a shared occupied cell is found
                    while (currFirst >= 0 && currSecond >= 0) {
                        int firstX = currFirst % first.columns + first.x;
                        int secondX = currSecond % second.columns + second.x;
                        int firstY = currFirst / first.columns + first.y;
                        int secondY = currSecond / second.columns + second.y;
                        if (firstY == secondY) {
                            if (firstX == secondX) {
                                return true;
                            }

                            // Same row: the grid with the smaller x jumps to the other's cell,
                            // skipping cells that can't match.
                            if (firstX < secondX) {
                                currFirst = first.nextCell(secondX, secondY, left, top, right, bottom);
                            } else {
                                currSecond = second.nextCell(firstX, firstY, left, top, right, bottom);
                            }
                        } else if (firstY < secondY) {
                            currFirst = first.nextCell(secondX, secondY, left, top, right, bottom);
                        } else {
                            currSecond = second.nextCell(firstX, firstY, left, top, right, bottom);
                        }
                    }

                    return false;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * One text line per row, '#' for occupied and '.' for free, after a header with the origin
         * in cells.
         */
        public String toString() {
            StringBuffer bld = new StringBuffer(this.columns * this.rows + this.rows + 1);
            int k = 0;

            for (int i = 0; i < this.rows; ++i) {
                for (int j = 0; j < this.columns; ++j) {
                    if (this.cells.get(k)) {
                        bld.append('#');
                    } else {
                        bld.append('.');
                    }

                    ++k;
                }

                bld.append('\n');
            }

            return (new StringBuffer()).append("x: ").append(this.x).append(" y: ").append(this.y).append("\n").append(bld.toString()).toString();
        }
    }

    /**
     * Pairs a group index with its grid and that grid's occupied cell count, for the largest-first
     * sort in arrangeWithFlags.
     */
    static final class Candidate {
        int index;
        ComponentLayouter.OccupancyGrid grid;
        int cellCount;

        Candidate() {
        }
    }
}
