/*
 * Handles edges whose two end nodes share a layer. processEdges and registerEdge hide such edges,
 * mark them through the SequenceGraphOps and queue them in edgeList, and processRegisteredEdges
 * puts them back into the graph. While they are hidden, the other methods work on them.
 * assignEdgeStyles picks port sides, spaceParallelEdges sets a flag per edge by counting the edges
 * of the nodes lying between its ends, and assignEdgePositions adds each edge to an EdgeRouter3
 * with lower or upper bounds. moveEdgeEndpoints then reads the router offsets to write the bend
 * points. computeBounds runs its own router for edges between two given nodes and returns the area
 * their lanes take up. minimumEdgeDistance and defaultThickness are shared settings read by the
 * routing methods.
 */
package layout.hierarchic.sequencing;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.labellayout.EdgePath;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import geom.Point;
import geom.Segment2;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles edges that connect nodes in the same layer.
 */
class SameLayerEdgeSupport {
    /**
     * Same-layer edges that registerEdge has hidden, in registration order; processRegisteredEdges
     * drains it and getEdgeList exposes this same list object.
     */
    private EdgeList edgeList;
    private LayoutDataProvider layoutData;
    /**
     * Receives markEdge for each registered edge.
     */
    private SequenceGraphOps edgeStyler;
    /**
     * Fallback edge thickness when an edge has no SpacingSettings, and the padding on each side of
     * the lanes in computeBounds; 10 unless configured.
     */
    private double minimumEdgeDistance;
    /**
     * Passed as the second argument to every addBend call; 0 unless configured.
     */
    private double defaultThickness;
    private static final double DEFAULT_LONG_OFFSET = 15.0;
    private static final double DEFAULT_SHORT_OFFSET = 10.0;

    public SameLayerEdgeSupport(LayoutDataProvider dataProvider, SequenceGraphOps styler) {
        minimumEdgeDistance = 10.0;
        defaultThickness = 0.0;
        edgeList = new EdgeList();
        layoutData = dataProvider;
        edgeStyler = styler;
    }

    /**
     * A missing key or a value that is not a Number leaves the current setting untouched; the
     * distance goes through setMinimumEdgeDistance.
     */
    void configure(final Map map) {
        final Object value = map.get("SameLayerEdgeSupport.minimumEdgeDistance");
        if (value instanceof Number) {
            setMinimumEdgeDistance(((Number)value).doubleValue());
        }
        final Object value2 = map.get("SameLayerEdgeSupport.defaultThickness");
        if (value2 instanceof Number) {
            defaultThickness = ((Number)value2).doubleValue();
        }
    }

    public void processEdges(final LayoutGraph graph) {
        EdgeCursor nodeCursor = graph.edges();
        while (nodeCursor.valid()) {
            Edge edge = nodeCursor.currentNode();
            Node source = edge.getSource();
            Node target = edge.getTarget();
            // Layer membership is read from each end node's LayoutContext, not from the edge.
            LayoutContext edgeStyle = layoutData.getEdgeStyle(source);
            LayoutContext edgeStyle2 = layoutData.getEdgeStyle(target);
            // both end nodes lie in the same layer
            if (edgeStyle.getLayer() == edgeStyle2.getLayer()) {
                registerEdge(graph, edge);
            }
            nodeCursor.next();
        }
    }

    /**
     * Registering the same edge twice appends it twice, because edgeList does not check for
     * duplicates.
     */
    public void registerEdge(final LayoutGraph graph, final Edge edge) {
        // The edge is hidden from the graph (if still in it) before it is marked and queued.
        if (graph.contains(edge)) {
            graph.hideEdge(edge);
        }
        edgeStyler.markEdge(edge);
        edgeList.add(edge);
    }

    /**
     * Reinserts the edge only when the graph does not hold it.
     */
    public void addEdgeIfMissing(final LayoutGraph graph, final Edge edge) {
        // The contains check makes a repeated call a no-op, so an edge that is already back in the
        // graph is not inserted a second time.
        if (!graph.contains(edge)) {
            graph.reinsertEdge(edge);
        }
    }

    /**
     * Each visited cell is unlinked from edgeList before its edge is put back into the graph.
     */
    public void processRegisteredEdges(final LayoutGraph graph) {
        ListCell firstNode = edgeList.firstNode();
        while (firstNode != null) {
            edgeList.unlink(firstNode);
            addEdgeIfMissing(graph, (Edge) firstNode.getValue());
            firstNode = firstNode.next();
        }
    }

    public void layoutGroup(final LayoutGraph graph, final LayoutDataProvider layoutDataProvider, final Segment2 segment2, Node node, final NodeLayout nodeLayout, final LayoutContext layoutContext, final double n, final boolean b) {
        if (layoutContext.getNodeCount() > 0) {
        }
    }

    /**
     * For each edge between two nodes of one group, counts the edges of the nodes lying between
     * its ends and stores which side has fewer in the edge's flag.
     */
    public void spaceParallelEdges(final LayoutGraph graph, final EntrySet set, final LayoutDataProvider layoutDataProvider, final SequenceGraphOps sequenceGraphOps) {
        // Holds the cells of the nodes already visited in the current group, so list.size() is the
        // current node's position and list.get(i) is the cell at position i.
        final List<ListCell> list = new ArrayList<>(120);
        for (int i = 0; i < set.size(); ++i) {
            Group group = set.getEntry(i);
            // A one-node group cannot have both ends of an edge inside it, so it is skipped.
            if (group.size() != 1) {
                list.clear();
                ListCell firstNode = group.nodes().firstNode();
                while (firstNode != null) {
                    Node node = (Node) firstNode.getValue();
                    LayoutContext edgeStyle = layoutDataProvider.getEdgeStyle(node);
                    if (edgeStyle.getNodeCount() > 0) {
                        ListCell nodeLocations = edgeStyle.getNodeLocations();
                        while (nodeLocations != null) {
                            Edge edge = (Edge) nodeLocations.getValue();
                            SequenceItem nodeData = layoutDataProvider.getNodeData(edge);
                            // Kind 4 edges are left out here, as in assignEdgePositions and
                            // moveEdgeEndpoints.
                            if (nodeData.getKind() != 4) {
                                Node opposite = edge.getOpposite(node);
                                LayoutContext edgeStyle2 = layoutDataProvider.getEdgeStyle(opposite);
                                byte mode = edgeStyle2.getMode();
                                if (mode == 0 || mode == 12 || mode == 13 || mode == 15) {
                                    final int nodeTotal = layoutDataProvider.getEdgeStyle(opposite).getNodeTotal();
                                    // The opposite node's getNodeTotal is used as its position in
                                    // the group. Only an opposite that comes before the current
                                    // node passes, so each edge is handled once, from its later
                                    // end.
                                    if (nodeTotal < list.size()) {
                                        // Both end ports must be absent or on the left, right or
                                        // top; any other port excludes the edge.
                                        if ((nodeData.getSourcePort() == null || nodeData.getSourcePort().isLeft() || nodeData.getSourcePort().isRight() || nodeData.getSourcePort().isTop()) && (nodeData.getTargetPort() == null || nodeData.getTargetPort().isLeft() || nodeData.getTargetPort().isRight() || nodeData.getTargetPort().isTop())) {
                                            final ListCell listCell = list.get(nodeTotal);
                                            ListCell next = listCell;
                                            ListCell next2 = firstNode;
                                            // Picks the cells between the two ends. The start is
                                            // the cell after the earlier node unless that end's
                                            // port is on top. The end is the current cell, or the
                                            // cell after it when the current end's port is on the
                                            // right.
                                            if (edge.getSource() == opposite) {
                                                if (nodeData.getSourcePort() == null || !nodeData.getSourcePort().isTop()) {
                                                    next = listCell.next();
                                                }
                                                if (nodeData.getTargetPort() != null && nodeData.getTargetPort().isRight()) {
                                                    next2 = next2.next();
                                                }
                                            }
                                            else {
                                                if (nodeData.getTargetPort() == null || !nodeData.getTargetPort().isTop()) {
                                                    next = listCell.next();
                                                }
                                                if (nodeData.getSourcePort() != null && nodeData.getSourcePort().isRight()) {
                                                    next2 = next2.next();
                                                }
                                            }
                                            // n counts crossings from above and n2 from below,
                                            // summed over every node strictly inside the chosen
                                            // range.
                                            int n = 0;
                                            int n2 = 0;
                                            while (next != next2) {
                                                Node node2 = (Node) next.getValue();
                                                // A node in between is crossed by its in-edges
                                                // from above and by its out-edges from below.
                                                n += node2.inDegree();
                                                n2 += node2.outDegree();
                                                LayoutContext edgeStyle3 = layoutDataProvider.getEdgeStyle(node2);
                                                if (edgeStyle3.getNodeCount() > 0) {
                                                    for (ListCell nodeLocations2 = edgeStyle3.getNodeLocations(); nodeLocations2 != null; nodeLocations2 = nodeLocations2.next()) {
                                                        final Edge edge2 = (Edge) nodeLocations2.getValue();
                                                        final int nodeTotal2 = layoutDataProvider.getEdgeStyle(edge2.getOpposite(node2)).getNodeTotal();
                                                        // A same-layer edge of an inner node counts only if
                                                        // its other end lies outside the range. With the
                                                        // earlier end at 0 and the current node at 3, an
                                                        // inner edge to position 1 is ignored, but one to
                                                        // position 5 adds to n if anchored and to n2
                                                        // otherwise.
                                                        if (nodeTotal2 < nodeTotal || nodeTotal2 > list.size()) {
                                                            if (layoutDataProvider.getNodeData(edge2).isAnchored()) {
                                                                ++n;
                                                            }
                                                            else {
                                                                ++n2;
                                                            }
                                                        }
                                                    }
                                                }
                                                next = next.next();
                                            }
                                            // On a tie the flag keeps its earlier value. For
                                            // example, n = 2 and n2 = 1 sets it to false.
                                            if (n != n2) {
                                                nodeData.setFlagged(n < n2);
                                            }
                                        }
                                    }
                                }
                            }
                            nodeLocations = nodeLocations.next();
                        }
                    }
                    // The cell is appended only after its edges are handled, which keeps
                    // list.size() equal to the next node's position.
                    list.add(firstNode);
                    firstNode = firstNode.next();
                }
            }
        }
    }

    /**
     * Adds each selected same-layer edge of the group to the router with its end x positions, and
     * bounds its lane from below (b true) or from above (b false).
     */
    public void assignEdgePositions(final LayoutGraph graph, final EdgeRouter3 edgeRouter3, final Group group, final LayoutDataProvider layoutDataProvider, final boolean b, final double n) {
        ListCell firstNode = group.nodes().firstNode();
        while (firstNode != null) {
            Node node = (Node) firstNode.getValue();
            LayoutContext edgeStyle = layoutDataProvider.getEdgeStyle(node);
            if (edgeStyle.getNodeCount() > 0) {
                ListCell nodeLocations = edgeStyle.getNodeLocations();
                while (nodeLocations != null) {
                    Edge edge = (Edge) nodeLocations.getValue();
                    // Taking only edges whose source is the node visits each edge once; b picks
                    // the anchored edges (true) or the others (false).
                    if (edge.getSource() == node && b == isReversed(graph, layoutDataProvider, edge)) {
                        // These start as unbounded, so an edge without a simple end node keeps no
                        // limit on that side.
                        double n2 = Double.MAX_VALUE;
                        double n3 = -1.7976931348623157E308;
                        SequenceItem nodeData = layoutDataProvider.getNodeData(edge);
                        if (nodeData.getKind() != 4) {
                            LayerPosition layerPosition = nodeData.getSourcePort();
                            Point p2;
                            // For a port on side 4 or 8, the existing first path point is used and
                            // no bound is set.
                            if (layerPosition == null || (layerPosition.getSide() != 4 && layerPosition.getSide() != 8)) {
                                p2 = graph.getSourceLocation(edge);
                                if (b) {
                                    if (isSimpleNode(layoutDataProvider.getEdgeStyle(edge.getSource()))) {
                                        // With b false, a source y of 100 and a distance of 10,
                                        // the upper bound is 110; a target at 120 with a distance
                                        // of 15 then raises it to max(110, 135) = 135.
                                        n2 = p2.y + n - getEdgeDistance(layoutDataProvider, edge, true);
                                    }
                                }
                                else if (isSimpleNode(layoutDataProvider.getEdgeStyle(edge.getSource()))) {
                                    n3 = p2.y + getEdgeDistance(layoutDataProvider, edge, true);
                                }
                            }
                            else {
                                p2 = graph.getPath(edge).getPoint(0);
                            }
                            final LayerPosition layerPosition2 = nodeData.getTargetPort();
                            Point p3;
                            if (layerPosition2 == null || (layerPosition2.getSide() != 4 && layerPosition2.getSide() != 8)) {
                                p3 = graph.getTargetLocation(edge);
                                if (b) {
                                    if (isSimpleNode(layoutDataProvider.getEdgeStyle(edge.getTarget()))) {
                                        n2 = Math.min(n2, p3.y + n - getEdgeDistance(layoutDataProvider, edge, false));
                                    }
                                }
                                else if (isSimpleNode(layoutDataProvider.getEdgeStyle(edge.getTarget()))) {
                                    n3 = Math.max(n3, p3.y + getEdgeDistance(layoutDataProvider, edge, false));
                                }
                            }
                            else {
                                final EdgePath path = graph.getPath(edge);
                                p3 = path.getPoint(path.getPointCount() - 1);
                            }
                            // Both end flags are !b, so the anchored pass passes false and the
                            // other pass passes true.
                            final EdgeRouter3.Bend addBend = edgeRouter3.addBend(edge, defaultThickness, getEdgeThickness(graph, layoutDataProvider, edge), p2.x, !b, p3.x, !b);
                            if (b) {
                                addBend.lowerOffset = n2;
                            }
                            else {
                                addBend.upperOffset = n3;
                            }
                        }
                    }
                    nodeLocations = nodeLocations.next();
                }
            }
            firstNode = firstNode.next();
        }
    }

    /**
     * Mode 0 or mode 5 counts as simple; only these ends add a bound in assignEdgePositions.
     */
    private static final boolean isSimpleNode(final LayoutContext layoutContext) {
        return layoutContext.getMode() == 0 || layoutContext.getMode() == 5;
    }

    /**
     * Gap between an end node and the edge lane. b true means the source end. A fixed edge uses
     * edge spacing at the source and node spacing at the target, and a non-fixed edge uses the
     * reverse. Without SpacingSettings, a fixed edge gets 15 at the source and 10 at the target,
     * and a non-fixed edge gets 10 and 15.
     */
    private final double getEdgeDistance(final LayoutDataProvider layoutDataProvider, final Edge edge, final boolean b) {
        final SequenceItem nodeData = layoutDataProvider.getNodeData(edge);
        final SpacingSettings layoutData = nodeData.getLayoutData();
        if (layoutData != null) {
            if (b) {
                return nodeData.isFixed() ? layoutData.getEdgeSpacing() : layoutData.getNodeSpacing();
            }
            return nodeData.isFixed() ? layoutData.getNodeSpacing() : layoutData.getEdgeSpacing();
        }
        else {
            if (b) {
                return nodeData.isFixed() ? 15.0 : 10.0;
            }
            return nodeData.isFixed() ? 10.0 : 15.0;
        }
    }

    /**
     * Uses the margin from the edge's SpacingSettings, falling back to minimumEdgeDistance;
     * protected so a subclass may change it.
     */
    protected double getEdgeThickness(final LayoutGraph layoutGraph, final LayoutDataProvider layoutDataProvider, final Edge edge) {
        final SpacingSettings layoutData = layoutDataProvider.getNodeData(edge).getLayoutData();
        return (layoutData != null) ? layoutData.getMargin() : minimumEdgeDistance;
    }

    /**
     * Routes the given edges between node and node2 through a fresh router, rewrites each routed
     * path as two points, and returns their covering rectangle; an empty list gives null.
     */
    public Rectangle2D.Double computeBounds(final LayoutGraph graph, final LayoutDataProvider dataProvider, final Node node, final Node node2, final List list) {
        if (list.size() > 0) {
            final NodeLayout layout = graph.getLayout(node);
            final NodeLayout layout2 = graph.getLayout(node2);
            // This router is local, so it shares nothing with the router used by
            // assignEdgePositions.
            final EdgeRouter3 edgeRouter3 = new EdgeRouter3();
            double n = 0.0;
            edgeRouter3.setDefaultWidth(0.0);
            edgeRouter3.setFlag(true);
            edgeRouter3.setOffset(Double.NaN);
            double min = Double.MAX_VALUE;
            double max = -1.7976931348623157E308;
            for (int i = 0; i < list.size(); ++i) {
                final Edge edge = (Edge) list.get(i);
                final EdgePath path = graph.getPath(edge);
                // Any old bend points are dropped before new ones are added.
                path.clearPoints();
                final double edgeThickness = getEdgeThickness(graph, dataProvider, edge);
                final double defaultThickness = this.defaultThickness;
                if (edge.getSource() == node) {
                    // Each end position is the node's layout x plus half its width, plus the y of
                    // the path's end point.
                    final double n2 = layout.getX() + layout.getWidth() * 0.5 + path.getSourcePoint().y;
                    final double n3 = layout2.getX() + layout2.getWidth() * 0.5 + path.getTargetPoint().y;
                    // The min and max positions become the rectangle's y and height.
                    min = Math.min(min, Math.min(n2, n3));
                    max = Math.max(max, Math.max(n2, n3));
                    edgeRouter3.addBend(edge, defaultThickness, edgeThickness, n2, true, n3, false);
                    final SpacingSettings layoutData = dataProvider.getNodeData(edge).getLayoutData();
                    if (layoutData != null) {
                        // n ends as the largest shortfall of port spacing over the distance
                        // between the two ends, and never below 0. With port spacing 20 and ends 5
                        // apart, the shortfall is 15.
                        n = Math.max(n, layoutData.getPortSpacing() - Math.abs(n2 - n3));
                    }
                }
                else {
                    final double n4 = layout.getX() + layout.getWidth() * 0.5 + path.getTargetPoint().y;
                    final double n5 = layout2.getX() + layout2.getWidth() * 0.5 + path.getSourcePoint().y;
                    min = Math.min(min, Math.min(n5, n4));
                    max = Math.max(max, Math.max(n5, n4));
                    // The end at node is always passed first with flag true, whichever way the
                    // edge points.
                    edgeRouter3.addBend(edge, defaultThickness, edgeThickness, n4, true, n5, false);
                    final SpacingSettings layoutData2 = dataProvider.getNodeData(edge).getLayoutData();
                    if (layoutData2 != null) {
                        n = Math.max(n, layoutData2.getPortSpacing() - Math.abs(n5 - n4));
                    }
                }
            }
            edgeRouter3.calculate();
            double min2 = Double.MAX_VALUE;
            double max2 = -1.7976931348623157E308;
            for (int j = 0; j < list.size(); ++j) {
                final Edge edge2 = (Edge) list.get(j);
                final EdgePath path2 = graph.getPath(edge2);
                final double offset = edgeRouter3.getOffset(edge2);
                // An edge that got no offset (NaN) keeps no bend points and does not widen the
                // lane range.
                if (!Double.isNaN(offset)) {
                    min2 = Math.min(min2, offset);
                    max2 = Math.max(max2, offset);
                    // Every lane is shifted by half the port-spacing shortfall.
                    final double n6 = offset + n * 0.5;
                    // Points are added from source end to target end, so the first point always
                    // sits at the edge's source.
                    if (edge2.getSource() == node) {
                        path2.addPoint(n6, layout.getX() + layout.getWidth() * 0.5 + path2.getSourcePoint().y);
                        path2.addPoint(n6, layout2.getX() + layout2.getWidth() * 0.5 + path2.getTargetPoint().y);
                    }
                    else {
                        path2.addPoint(n6, layout2.getX() + layout2.getWidth() * 0.5 + path2.getSourcePoint().y);
                        path2.addPoint(n6, layout.getX() + layout.getWidth() * 0.5 + path2.getTargetPoint().y);
                    }
                }
            }
            // min2 > max2 means no edge got an offset, so the width is just n, starting at 0.
            if (min2 > max2) {
                return new Rectangle2D.Double(0.0, min, n, max - min);
            }
            // With offsets 3 and 7 and a distance of 10, x is -7 and the width is max(n, 24).
            return new Rectangle2D.Double(min2 - minimumEdgeDistance, min, Math.max(n, minimumEdgeDistance + minimumEdgeDistance + max2 - min2), max - min);
        }
        else {
            return null;
        }
    }

    /**
     * Gives a pair of side ports (8 and 4) to each qualifying same-layer edge of a group,
     * replacing its earlier port items.
     */
    public void assignEdgeStyles(final LayoutGraph graph, final EntrySet set, final LayoutDataProvider layoutDataProvider, final SequenceGraphOps sequenceGraphOps) {
        for (int i = 0; i < set.size(); ++i) {
            final Group group = set.getEntry(i);
            if (group.size() != 1) {
                // n is the position of the node being visited, and n3 is the position of the last
                // earlier node with mode 0, or -1 if there is none.
                int n = 0;
                final int n2 = -1;
                final DoublyLinkedList nodes = group.nodes();
                ListCell next = nodes.firstNode();
                int n3 = n2;
                while (next != null) {
                    final Node node = (Node) next.getValue();
                    final LayoutContext edgeStyle = layoutDataProvider.getEdgeStyle(node);
                    final byte mode = edgeStyle.getMode();
                    if (mode == 0 || mode == 12 || mode == 13 || mode == 15) {
                        for (ListCell nodeLocations = edgeStyle.getNodeLocations(); nodeLocations != null; nodeLocations = nodeLocations.next()) {
                            final Edge edge = (Edge) nodeLocations.getValue();
                            final LayoutContext edgeStyle2 = layoutDataProvider.getEdgeStyle(edge.getOpposite(node));
                            // The opposite end must come before the current node and no earlier
                            // than that last mode 0 node. With nodes at 0..4, where node 1 has
                            // mode 0, an edge from node 3 qualifies only to node 1 or node 2.
                            if (edgeStyle2.getNodeTotal() < n && n3 <= edgeStyle2.getNodeTotal()) {
                                final SequenceItem nodeData = layoutDataProvider.getNodeData(edge);
                                boolean b = true;
                                if (edge.getSource() != node) {
                                    b = false;
                                }
                                LayerPosition layerPosition;
                                LayerPosition layerPosition2;
                                // layerPosition is the port at the current, later node and
                                // layerPosition2 the port at the opposite, earlier node, whichever
                                // way the edge points.
                                if (b) {
                                    layerPosition = nodeData.getSourcePort();
                                    layerPosition2 = nodeData.getTargetPort();
                                }
                                else {
                                    layerPosition = nodeData.getTargetPort();
                                    layerPosition2 = nodeData.getSourcePort();
                                }
                                if ((layerPosition == null || layerPosition.isLeft() || layerPosition.isTop()) && (layerPosition2 == null || layerPosition2.isLeft() || layerPosition2.isRight())) {
                                    // Old items are reset first so that the new port pair replaces
                                    // them instead of being added to them.
                                    sequenceGraphOps.resetEdge(edge);
                                    if (b) {
                                        // The later end gets side 8 and the earlier end gets side
                                        // 4; each keeps the bottom flag of the port it had before.
                                        sequenceGraphOps.createItem(edge, true, LayerPosition.create((byte)8, layerPosition != null && layerPosition.isBottom()));
                                        sequenceGraphOps.createItem(edge, false, LayerPosition.create((byte)4, layerPosition2 != null && layerPosition2.isBottom()));
                                    }
                                    else {
                                        sequenceGraphOps.createItem(edge, false, LayerPosition.create((byte)8, layerPosition != null && layerPosition.isBottom()));
                                        sequenceGraphOps.createItem(edge, true, LayerPosition.create((byte)4, layerPosition2 != null && layerPosition2.isBottom()));
                                    }
                                }
                            }
                        }
                    }
                    // Every node advances n, including nodes whose mode was skipped, so n stays
                    // aligned with the group position.
                    ++n;
                    if (mode == 0) {
                        // Set after the edges are handled, so a mode 0 node limits only the nodes
                        // after it.
                        n3 = n - 1;
                    }
                    next = next.next();
                }
            }
        }
    }

    /**
     * Writes the routed bend points for the same edges that assignEdgePositions added with the
     * same b, using the router offset as the lane coordinate.
     */
    public void moveEdgeEndpoints(final LayoutGraph graph, final EdgeRouter3 edgeRouter3, final Group group, final LayoutDataProvider layoutDataProvider, final boolean b, final double n) {
        ListCell firstNode = group.nodes().firstNode();
        while (firstNode != null) {
            final Node node = (Node) firstNode.getValue();
            final LayoutContext edgeStyle = layoutDataProvider.getEdgeStyle(node);
            if (edgeStyle.getNodeCount() > 0) {
                ListCell nodeLocations = edgeStyle.getNodeLocations();
                while (nodeLocations != null) {
                    Edge edge = (Edge) nodeLocations.getValue();
                    if (edge.getSource() == node && b == isReversed(graph, layoutDataProvider, edge)) {
                        // The hidden edge is reinserted for reading the path and hidden again at
                        // the end, also for kind 4 edges.
                        graph.reinsertEdge(edge);
                        EdgePath sourcePath = graph.getPath(edge);
                        final SequenceItem nodeData = layoutDataProvider.getNodeData(edge);
                        // Kind 4 edges get no new points.
                        if (nodeData.getKind() == 4) {
                            graph.hideEdge(edge);
                        }
                        else {
                            Point p;
                            LayerPosition layerPosition = nodeData.getSourcePort();
                            if (layerPosition == null || (layerPosition.getSide() != 4 && layerPosition.getSide() != 8)) {
                                p = graph.getSourceLocation(edge);
                            }
                            else {
                                // p keeps the old x of the first point; only its y is moved to the
                                // source y plus n.
                                p = sourcePath.getPoint(0);
                                sourcePath.setPoint(0, p.x, graph.getSourceLocation(edge).y + n);
                            }
                            final LayerPosition layerPosition2 = nodeData.getTargetPort();
                            if (layerPosition2 == null || (layerPosition2.getSide() != 4 && layerPosition2.getSide() != 8)) {
                                final Point targetLocation = graph.getTargetLocation(edge);
                                // Leaves the source straight up or down to the lane, then runs
                                // along it to the target's x.
                                sourcePath.addPoint(p.x, edgeRouter3.getOffset(edge));
                                sourcePath.addPoint(targetLocation.x, edgeRouter3.getOffset(edge));
                            }
                            else {
                                // The last point is read before it is overwritten, so its x can be
                                // reused for the drop from the lane to the target.
                                final Point point = sourcePath.getPoint(sourcePath.getPointCount() - 1);
                                sourcePath.setPoint(sourcePath.getPointCount() - 1, p.x, edgeRouter3.getOffset(edge));
                                sourcePath.addPoint(point.x, edgeRouter3.getOffset(edge));
                                sourcePath.addPoint(point.x, graph.getTargetLocation(edge).y + n);
                            }
                            // Hiding the edge again keeps it out of the graph until
                            // processRegisteredEdges reinserts it.
                            graph.hideEdge(edge);
                        }
                    }
                    nodeLocations = nodeLocations.next();
                }
            }
            firstNode = firstNode.next();
        }
    }

    /**
     * Decided only by the edge's anchored flag; this selects which of the two b passes handles the
     * edge.
     */
    public boolean isReversed(final LayoutGraph layoutGraph, final LayoutDataProvider layoutDataProvider, final Edge edge) {
        return layoutDataProvider.getNodeData(edge).isAnchored();
    }

    /**
     * Returns the live queue, not a copy, so changes made through it change what
     * processRegisteredEdges reinserts.
     */
    public EdgeList getEdgeList() {
        return edgeList;
    }

    public double getMinimumEdgeDistance() {
        return minimumEdgeDistance;
    }

    /**
     * No range check; the value is used as a fallback thickness and as padding on both sides in
     * computeBounds.
     */
    public void setMinimumEdgeDistance(final double minimumEdgeDistance) {
        this.minimumEdgeDistance = minimumEdgeDistance;
    }
}
