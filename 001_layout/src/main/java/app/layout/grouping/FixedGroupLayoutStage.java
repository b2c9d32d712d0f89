package app.layout.grouping;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgePath;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.labellayout.AbstractLayoutStage;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.Item;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.labellayout.orthogonal.OrthogonalLayouter;
import app.util.GraphPruner;
import app.util.MapBase;
import geom.Point;

/**
 * Wraps a delegate layouter. Each fixed group is laid out as a single node: its contents are
 * hidden, and edges crossing its boundary are attached to the group node. Afterwards the contents
 * follow the group to its new position, and the edges get their original ends back.
 */
public class FixedGroupLayoutStage extends AbstractLayoutStage {

    /**
     * Specifies the unique identifier of a data provider that provides
     * a boolean value for each group node indicating whether the group is fixed.
     * If no such provider is registered, all groups are treated as fixed.
     */
    public static final Object FIXED_GROUP_NODES_KEY = "y.layout.grouping.FixedGroupLayoutStage.FIXED_GROUP_NODES_DPKEY";

    private byte mode = MODE_DEFAULT;

    /**
     * Per-run state is set by prepareFixedGroups and cleared by restoreFixedGroups, so the two
     * calls must always come in pairs on the same graph.
     */
    private GraphPruner nodeMover;

    /**
     * Maps a reconnected edge to its original source node, which now lies inside a fixed group.
     */
    private Map restoreFlagsCell;
    /**
     * Maps a reconnected edge to its original target node, which now lies inside a fixed group.
     */
    private Map restoreFlagsTarget;
    /**
     * Maps a fixed group to the offset of its content bounds' top-left corner from the group
     * node's position, taken before the layout.
     */
    private Map groupOffsets;

    /**
     * Providers present before preparation; any that are non-null are put back on restore.
     */
    private DataMap2 savedGroupIdProvider;
    private DataMap2 savedParentProvider;
    private DataMap2 savedNodeFilter;

    /**
     * Specifies that the ports of reconnected edges are reset at the end
     * of the layout, unless they are flagged.
     */
    public static final byte MODE_DEFAULT = 0;

    /**
     * Specifies that the reconnected edges are routed by the
     * {@link #getCoreLayouter() core layouter} at the end of the layout.
     */
    public static final byte MODE_SUBGROUP = 3;

    /**
     * Specifies that the layout of all reconnected edges is reset at the end
     * of the layout.
     */
    public static final byte MODE_ARBITRARY = 4;

    private LayoutListener coreLayouter;

    /**
     * Specifies the mode for post-processing the edges that were reconnected
     * to fixed groups.
     * Supported values a <var>mode</var>:
     * <ul>
     *   <li>(default) {@link #MODE_DEFAULT}</li>
     *   <li>{@link #MODE_SUBGROUP}</li>
     *   <li>{@link #MODE_ARBITRARY}</li>
     * </ul>
     *
     * @see #getMode()
     */
    public void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Returns the mode for post-processing the edges that were reconnected
     * to fixed groups.
     * The default mode is {@link #MODE_DEFAULT}.
     *
     * @see #setMode(byte)
     */
    public byte getMode() {
        return mode;
    }

    /**
     * Specifies the delegate object that routes edges and performs
     * other core layout tasks.
     * If <code>null</code> is passed the default core layouter will be used.
     *
     * @see #getCoreLayouter()
     */
    public void setCoreLayouter(LayoutListener coreLayouter) {
        this.coreLayouter = coreLayouter;
    }

    /**
     * Returns the delegate object that routes edges and performs
     * other core layout tasks.
     *
     * @see #setCoreLayouter(LayoutListener)
     */
    public LayoutListener getCoreLayouter() {
        // Created lazily, so passing null to the setter makes the next call build a fresh default.
        if (this.coreLayouter == null) {
            this.coreLayouter = createDefaultCoreLayouter();
        }
        return this.coreLayouter;
    }

    private LayoutListener createDefaultCoreLayouter() {
        final OrthogonalLayouter ol = new OrthogonalLayouter();
        ol.setRoutingStyle((byte) 2);
        ol.setCompactLayout(true);
        ol.setGridSpacing(4);
        ol.setMinimumBends(0);
        ol.setRatio(0.8d);
        ol.setSymmetric(false);
        // The orthogonal layouter configured above lays out the groups that are not fixed as groups.
        return ol;
    }

    /**
     * Asks the delegate layouter with the fixed groups prepared and restores
     * them afterwards.
     *
     * @return the result of the delegate, or true if there is no delegate
     */
    public boolean canLayout(LayoutGraph graph) {
        // Without a delegate the graph is left untouched and true is returned.
        boolean corePerformed = true;
        if (getLayouter() != null) {
            // layout all closed groups
            prepareFixedGroups(graph);
            // No finally here, unlike layout: if the delegate throws, the graph stays in its
            // prepared state.
            corePerformed = getLayouter().canLayout(graph);
            restoreFixedGroups(graph);
        }
        return corePerformed;
    }

    /**
     * Performs the core layout with the fixed groups prepared and restores
     * them afterwards, even if the core layout fails.
     *
     * @see #prepareFixedGroups(LayoutGraph)
     * @param graph the graph instance to be processed
     */
    public void doLayout(LayoutGraph graph) {
        if (getLayouter() != null) {
            prepareFixedGroups(graph);
            try {
                getLayouter().doLayout(graph);
            } finally {
                // Runs even when the core layout fails, so hidden content and the grouping
                // providers always come back.
                restoreFixedGroups(graph);
            }
        }
    }

    /**
     * Prepares the graph instance for performing the layout of the closed groups.
     * <br>
     *
     * @see #restoreFixedGroups(LayoutGraph)
     */
    void prepareFixedGroups(LayoutGraph graph) {
        nodeMover = new GraphPruner(graph);
        restoreFlagsCell = new HashMap();
        restoreFlagsTarget = new HashMap();
        groupOffsets = new HashMap();

        GroupHierarchy grouping = new GroupHierarchy(graph);
        final DataMap2 fixedProvider = graph.getDataProvider(FIXED_GROUP_NODES_KEY);
        // With no provider registered, every group counts as fixed.
        final DataMap2 isFixed = fixedProvider != null ?
                fixedProvider
                :
                new MapBase() {
                    public Object get(Object o) {
                        return Boolean.TRUE;
                    }

                    public boolean getBoolean(Object o) {
                        return true;
                    }
                };
        // Kept in an array so the anonymous visitor can write it.
        final boolean[] hasFixedGroupsOnly = new boolean[]{true};
        final EdgePath fixedGroups = new EdgePath();
        // Fixed groups are visited and their subgroups are not offered. Only non-fixed groups are
        // descended into, so a group nested in a fixed group is never handled on its own.
        traverseGroups(grouping, new GroupVisitor() {

            public boolean accepts(Node node) {
                if (isFixed.getBoolean(node)) {
                    fixedGroups.add(node);
                    return true;
                }
                // Reaching a single non-fixed group means the delegate still needs the grouping
                // providers.
                hasFixedGroupsOnly[0] = false;
                return false;
            }

            public void visit(Node node) {
                // temporarily reconnect edges
                EdgeCursor nc = grouping.getInEdges(node).cursor();
                while (nc.valid()) {
                    Edge e = nc.currentNode();
                    // Edges already ending at the group node itself are neither changed nor
                    // recorded.
                    if (e.getTarget() != node) {
                        restoreFlagsTarget.put(e, e.getTarget());
                        Point portData = graph.getSourcePort(e);
                        graph.reconnectEdge(e, e.getSource(), node);
                        graph.setSourcePort(e, portData);
                    }
                    nc.next();
                }

                nc = grouping.getOutEdges(node).cursor();
                while (nc.valid()) {
                    Edge e = nc.currentNode();
                    if (e.getSource() != node) {
                        restoreFlagsCell.put(e, e.getSource());
                        Point portData = graph.getTargetPort(e);
                        graph.reconnectEdge(e, node, e.getTarget());
                        graph.setTargetPort(e, portData);
                    }
                    nc.next();
                }

                EdgePath nodesDesc = grouping.getDescendants(node);
                Rectangle2D bounds = GraphLayoutUtils.getNodesBounds(graph, nodesDesc.cursor());
                // Example: a group at (100, 50) whose contents span from (110, 80) gets offset
                // (10, 30).
                Point offset = new Point(bounds.getX() - graph.getX(node), bounds.getY() - graph.getY(node));
                groupOffsets.put(node, offset);
            }

        });

        // Collected after the traversal, which only reports the outermost fixed groups.
        EdgePath descendants = new EdgePath();
        Segment cursor = fixedGroups.cursor();
        while (cursor.valid()) {
            descendants.addAll(grouping.getDescendants(cursor.getHead()));
            cursor.next();
        }

        // hide closed group content completely
        cursor = descendants.cursor();
        while (cursor.valid()) {
            // Reconnected edges no longer touch any descendant, so they stay in the graph. Edges
            // inside the groups are hidden together with their ends.
            nodeMover.removeNodeWithEdges(cursor.getHead());
            cursor.next();
        }
        grouping.dispose();

        // save the grouping providers; if all groups are fixed, remove them,
        // otherwise hide the fixed groups from the group provider
        savedNodeFilter = graph.getDataProvider(LayoutKeys.GROUP_KEY);
        savedGroupIdProvider = graph.getDataProvider(LayoutKeys.ID_KEY);
        savedParentProvider = graph.getDataProvider(LayoutKeys.PARENT_KEY);
        // With only fixed groups left, the remaining graph is handed to the delegate as ungrouped.
        if (hasFixedGroupsOnly[0]) {
            graph.removeDataProvider(LayoutKeys.GROUP_KEY);
            graph.removeDataProvider(LayoutKeys.ID_KEY);
            graph.removeDataProvider(LayoutKeys.PARENT_KEY);
        } else {
            // Fixed groups report false here, so the delegate treats them as plain nodes. The ID
            // and parent providers stay as they were.
            if (savedNodeFilter != null) {
                graph.setDataProvider(LayoutKeys.GROUP_KEY, new MapBase() {
                    // Captured because the field is cleared during restore.
                    private final DataMap2 nodeFilter = savedNodeFilter;

                    public Object get(Object o) {
                        return getBoolean(o) ? Boolean.TRUE : Boolean.FALSE;
                    }

                    public boolean getBoolean(Object o) {
                        return nodeFilter.getBoolean(o) && !isFixed.getBoolean(o);
                    }
                });
            }
        }
    }

    /**
     * Restores the graph instance as it was before this stage started
     * with its preparation.
     * <br>
     *
     * @see #prepareFixedGroups(LayoutGraph)
     */
    void restoreFixedGroups(LayoutGraph graph) {
        // The original providers must be back before the hierarchy below is built, or it would not
        // see the groups.
        if (savedNodeFilter != null) {
            graph.setDataProvider(LayoutKeys.GROUP_KEY, savedNodeFilter);
            savedNodeFilter = null;
        }
        if (savedGroupIdProvider != null) {
            graph.setDataProvider(LayoutKeys.ID_KEY, savedGroupIdProvider);
            savedGroupIdProvider = null;
        }
        if (savedParentProvider != null) {
            graph.setDataProvider(LayoutKeys.PARENT_KEY, savedParentProvider);
            savedParentProvider = null;
        }

        // put back all closed group nodes
        nodeMover.flushAll();

        // apply the calculated layout of the group contents
        // to the closed groups
        final GroupHierarchy grouping = new GroupHierarchy(graph);

        // This must accept exactly the groups accepted during preparation. A group without a
        // stored offset fails at offset.x.
        traverseGroups(grouping, new GroupVisitor() {
            private final DataMap2 filter;

            {
                final DataMap2 fixedProvider = graph.getDataProvider(FIXED_GROUP_NODES_KEY);
                filter = fixedProvider != null ?
                        fixedProvider
                        :
                        new MapBase() {
                            public Object get(Object o) {
                                return Boolean.TRUE;
                            }

                            public boolean getBoolean(Object o) {
                                return true;
                            }
                        };
            }

            public boolean accepts(Node node) {
                return filter.getBoolean(node);
            }

            public void visit(Node node) {
                EdgePath descendants = grouping.getDescendants(node);

                // offset of the group content relative to the group node,
                // as stored before the layout
                Point offset = (Point) groupOffsets.get(node);

                // move content of group node so eventual size change
                // of group (resulting from group content layout)
                // is taken into account
                Rectangle2D bounds = GraphLayoutUtils.getNodesBounds(graph, descendants.cursor());
                // The contents move so that their top-left corner sits at group position plus
                // offset. Example: group now at (200, 60), offset (10, 30), contents still at
                // (110, 80) gives a shift of (100, 10).
                GraphLayoutUtils.translateInnerEdges(graph, descendants.cursor(),
                        graph.getX(node) + offset.x - bounds.getX(),
                        graph.getY(node) + offset.y - bounds.getY());
            }

        });

        // mark reconnected edges
        DataMap restorees = graph.createEdgeMap();

        // reconnect source ends
        Iterator it = restoreFlagsCell.keySet().iterator();
        while (it.hasNext()) {
            Edge e = (Edge) it.next();
            // Only the source end goes back here, so the target port is preserved across the
            // reconnect. An edge may appear in both maps and then gets both ends back in turn.
            // The source port was laid out at the group node, so it is reset to the node's center.
            // In MODE_SUBGROUP the target port, spread at the group node in the first run, is reset
            // unless flagged (as MODE_DEFAULT does afterwards) before the core routes the edge.
            Point portData = graph.getTargetPort(e);
            graph.reconnectEdge(e, (Node) restoreFlagsCell.get(e), e.getTarget());
            graph.setTargetPort(e, mode == MODE_SUBGROUP && !isFlagged(e,
                    graph.getDataProvider(app.layout.LayoutKeys.TARGET_PORT_KEY)) ? Point.ORIGIN : portData);
            graph.setSourcePort(e, Point.ORIGIN);
            restorees.put(e, true);
        }

        // reconnect target ends
        it = restoreFlagsTarget.keySet().iterator();
        while (it.hasNext()) {
            Edge e = (Edge) it.next();
            Point portData = graph.getSourcePort(e);
            graph.reconnectEdge(e, e.getSource(), (Node) restoreFlagsTarget.get(e));
            graph.setSourcePort(e, mode == MODE_SUBGROUP && !isFlagged(e,
                    graph.getDataProvider(app.layout.LayoutKeys.SOURCE_PORT_KEY)) ? Point.ORIGIN : portData);
            graph.setTargetPort(e, Point.ORIGIN);
            restorees.put(e, true);
        }

        // post-process reconnected edges

        // 1. MODE_ARBITRARY
        if (mode == MODE_ARBITRARY) {
            // Every edge with a restored end loses its whole layout in this mode.
            for (EdgeCursor nc = graph.edgeCursor(); nc.valid(); nc.next()) {
                Edge e = nc.currentNode();
                if (restorees.getBoolean(e)) {
                    GraphLayoutUtils.resetEdgeLayout(graph, e);
                }
            }
            // 2. MODE_SUBGROUP
        } else if (mode == MODE_SUBGROUP) {
            // route the reconnected edges with the core layouter
            DataMap2 flags = graph.getDataProvider(LayoutListener.EDGE_FLAG_KEY);
            // The reconnected edges are installed as edge flags for the core layouter only. The
            // previous provider, even null, is reinstalled afterwards.
            graph.setDataProvider(LayoutListener.EDGE_FLAG_KEY, restorees);
            getCoreLayouter().layout(graph);
            graph.setDataProvider(LayoutListener.EDGE_FLAG_KEY, flags);
            // 3. MODE_DEFAULT
        } else if (mode == MODE_DEFAULT) {
            // A port is kept only if its flag provider holds an enabled LayerPosition for that
            // edge. Any other mode value skips post-processing.
            DataMap2 flaggedPorts = graph.getDataProvider(app.layout.LayoutKeys.TARGET_PORT_KEY);
            // reset target paths
            it = restoreFlagsCell.keySet().iterator();
            while (it.hasNext()) {
                Edge e = (Edge) it.next();
                if (!isFlagged(e, flaggedPorts)) {
                    graph.setTargetPoint(e, Point.ORIGIN);
                }
            }

            flaggedPorts = graph.getDataProvider(app.layout.LayoutKeys.SOURCE_PORT_KEY);
            // reset source paths
            it = restoreFlagsTarget.keySet().iterator();
            while (it.hasNext()) {
                Edge e = (Edge) it.next();
                if (!isFlagged(e, flaggedPorts)) {
                    graph.setSourcePoint(e, Point.ORIGIN);
                }
            }
        }

        grouping.dispose();
        graph.disposeEdgeMap(restorees);
        // Cleared so a later restore without a prepare cannot reuse stale state.
        nodeMover = null;
        restoreFlagsCell = null;
        restoreFlagsTarget = null;
        groupOffsets = null;
    }

    /**
     * Counts as flagged only for an enabled LayerPosition. A missing provider or any other value
     * means not flagged.
     */
    boolean isFlagged(Edge edge, DataMap2 flaggedPorts) {
        if (flaggedPorts == null) {
            return false;
        } else if (!(flaggedPorts.get(edge) instanceof LayerPosition)) {
            return false;
        } else {
            return ((LayerPosition) flaggedPorts.get(edge)).isEnabled();
        }
    }

    /**
     * accepts decides per group whether it is visited (true) or its child groups are offered next
     * (false).
     */
    private interface GroupVisitor {
        public boolean accepts(Node group);

        public void visit(Node group);
    }

    /**
     * Offers each top-level group, then the child groups of every rejected group. Each group is
     * offered at most once, and nothing below an accepted group is ever offered.
     */
    private void traverseGroups(GroupHierarchy grouping, GroupVisitor visitor) {
        EdgePath queue = new EdgePath();
        Segment cursor = grouping.getChildren(grouping.getRoot()).cursor();
        while (cursor.valid()) {
            Node child = cursor.getHead();
            if (grouping.isGroup(child)) {
                queue.add(child);
            }
            cursor.next();
        }

        while (!queue.isEmpty()) {
            Node group = queue.removeFirst();
            if (visitor.accepts(group)) {
                visitor.visit(group);
            } else {
                cursor = grouping.getChildren(group).cursor();
                cursor.rewind();
                while (cursor.valid()) {
                    Node child = cursor.getHead();
                    if (grouping.isGroup(child)) {
                        queue.push(child);
                    }
                    cursor.advance();
                }
            }
        }
    }

}
