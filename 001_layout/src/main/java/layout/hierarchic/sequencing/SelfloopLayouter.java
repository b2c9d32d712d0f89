/*
 * Routes the self-loop edges of one node as orthogonal paths that run around the node's border.
 * The collect methods record each loop of the node in a pooled SelfloopEntry holding a source side
 * index and a target side index. layoutSelfloops then builds one EdgeRouter3 per side and
 * registers one to three intervals per loop, depending on how far apart the two sides are. It lets
 * the routers finish and rewrites each edge path from the resulting offsets. Spacing values come
 * from graph data maps under the public keys and otherwise fall back to the constructor distances.
 * The pooled records are instance state reused by every call.
 */
package layout.hierarchic.sequencing;

import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.ListCell;
import app.core.Node;
import app.labellayout.EdgePath;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import geom.Point;
import geom.Segment2;
import java.util.ArrayList;
import java.util.List;

public class SelfloopLayouter {
    /**
     * Pool of SelfloopEntry records reused across calls. It only grows, and each call overwrites
     * only its first count records, so records past count may still hold edges from an earlier
     * node; that call never reads them.
     */
    private List entries;
    /**
     * Array snapshot of the pool, refreshed by layoutSelfloops. List.toArray reuses this array
     * when it is large enough and otherwise returns a new, larger one that replaces it.
     */
    private SelfloopEntry[] entryArray;
    /**
     * Data map keys looked up on the graph. When a map is registered under one of these keys, its
     * per-node or per-edge double replaces the constructor-based fallback in the matching distance
     * method.
     */
    public static final Object MIN_NODE_DISTANCE_KEY = "y.layout.hierarchic.incremental.SelfloopCalculator.MINIMUM_NODE_DISTANCE_DPKEY";
    public static final Object MIN_FIRST_SEGMENT_LENGTH_KEY = "y.layout.hierarchic.incremental.SelfloopCalculator.MINIMUM_FIRST_SEGMENT_LENGTH_DPKEY";
    public static final Object MIN_LAST_SEGMENT_LENGTH_KEY = "y.layout.hierarchic.incremental.SelfloopCalculator.MINIMUM_LAST_SEGMENT_LENGTH_DPKEY";
    public static final Object MIN_EDGE_DISTANCE_KEY = "y.layout.hierarchic.incremental.SelfloopCalculator.MINIMUM_EDGE_DISTANCE_DPKEY";
    /**
     * Assigned only here in the constructor, from minDistance, so it always equals minDistance.
     */
    private double currentDistance;
    private double minDistance;
    private double defaultDistance;

    /**
     * Pre-sizes the pool and its array for 60 loops. Larger counts still work, because the list
     * grows and toArray reallocates the array.
     */
    public SelfloopLayouter(double minDistance, double defaultDistance) {
        this.entries = new ArrayList(60);
        this.entryArray = new SelfloopEntry[60];
        this.defaultDistance = defaultDistance;
        this.minDistance = minDistance;
        this.currentDistance = this.minDistance;
    }

    /**
     * Collects the loops among the node's outgoing edges, walked from last to first, and lays them
     * out with no side borders; a node without loops is left untouched. Both side maps are
     * dereferenced without a null check as soon as a loop is found. The side values obtained must
     * lie in 0..3, because they index the four routers.
     */
    public void collectSelfloops(LayoutGraph graph, Node node, DataMap2 sourceSides, DataMap2 targetSides) {
        int count = 0;

        for (Edge edge = node.lastOutEdge(); edge != null; edge = edge.getPrevOut()) {
            if (edge.isLoop()) {
                Object entry;
                // Reuse the pooled record at position count if one exists; otherwise grow the pool
                // by one.
                if (this.entries.size() > count) {
                    entry = (SelfloopEntry) this.entries.get(count);
                } else {
                    entry = new SelfloopEntry();
                    this.entries.add(entry);
                }

                ((SelfloopEntry) entry).edge = edge;
                ((SelfloopEntry) entry).sourceSide = Orientation.indexOf((LayerPosition) sourceSides.get(edge), 3);
                ((SelfloopEntry) entry).targetSide = Orientation.indexOf((LayerPosition) targetSides.get(edge), 0);
                ++count;
            }
        }

        if (count > 0) {
            this.layoutSelfloops(graph, node, count, null);
        }
    }

    /**
     * Runs the same collection over an explicit edge list, starting from its first cell. Only the
     * loops in that list are used, and no borders are applied.
     */
    public void collectSelfloopsInBlock(LayoutGraph graph, Node node, DoublyLinkedList edges, DataMap2 sourceSides, DataMap2 targetSides) {
        this.collectSelfloopsFrom(graph, node, edges.firstNode(), sourceSides, targetSides, null);
    }

    /**
     * Walks a ListCell chain whose objects must all be Edge instances, since each one is cast
     * before the loop test. A null side map makes that side 3 for every loop, so with both maps
     * null each loop gets sides 3 and 3 and is routed as a same-side loop. The borders array, if
     * given, is indexed by side, like the routers.
     */
    void collectSelfloopsFrom(LayoutGraph graph, Node node, ListCell cell, DataMap2 sourceSides, DataMap2 targetSides, Segment2[] borders) {
        int count = 0;

        while (cell != null) {
            Edge edge = (Edge) cell.getObject();
            if (edge.isLoop()) {
                Object entry;
                if (this.entries.size() > count) {
                    entry = (SelfloopEntry) this.entries.get(count);
                } else {
                    entry = new SelfloopEntry();
                    this.entries.add(entry);
                }

                ((SelfloopEntry) entry).edge = edge;
                ((SelfloopEntry) entry).sourceSide = sourceSides == null ? 3 : Orientation.indexOf((LayerPosition) sourceSides.get(edge), 3);
                ((SelfloopEntry) entry).targetSide = targetSides == null ? 3 : Orientation.indexOf((LayerPosition) targetSides.get(edge), 0);
                ++count;
            }

            cell = cell.next();
        }

        if (count > 0) {
            this.layoutSelfloops(graph, node, count, borders);
        }
    }

    /**
     * Lays out the first count pooled loops of the node. It requires count to be no larger than
     * the pool size, which both callers meet because count equals the number of records they have
     * just written.
     */
    private void layoutSelfloops(LayoutGraph graph, Node node, int count, Segment2[] borders) {
        // Refresh the array view of the pool; only indices below count are read afterwards.
        this.entryArray = (SelfloopEntry[]) this.entries.toArray(this.entryArray);
        NodeLayout nodeLayout = graph.getNodeLayout(node);
        // One router per side index: 0 is above the node (smaller y), 1 is right, 2 is below and 3
        // is left, matching computeSelfloopPoint.
        EdgeRouter3[] routers = new EdgeRouter3[4];
        double weight = 1.0D;
        // All four routers share the node-level spacing, while each loop passes its own edge
        // spacing with every interval it adds.
        double spacing = this.nodeDistance(graph, node);
        // These literals equal -Double.MAX_VALUE and Double.MAX_VALUE, so a side without a border
        // gets an unbounded default range.
        double minValue = -1.7976931348623157E308D;
        double maxValue = 1.7976931348623157E308D;

        int i;
        for (i = 0; i < 4; ++i) {
            routers[i] = new EdgeRouter3();
            routers[i].setSpacing(spacing);
            Segment2 bounds = new Segment2(minValue, maxValue, 0.0D);
            Segment2.Entry cell;
            // A border is used only when the array is long enough and this side's entry is
            // non-null; otherwise the side keeps the unbounded default.
            if (borders != null && borders.length > i && borders[i] != null) {
                Segment2 border = borders[i];
                // the given border of this side is mapped into the side's own frame
                Segment2 mapped = new Segment2(minValue, maxValue, 0.0D);
                // Each case calls the offset setters with negative half sizes before copying the
                // entries (sides 1 and 2 also pass a negative full size on x) and calls them with
                // the positive amounts afterwards. Sides 0 and 1 keep x and y, while sides 2 and 3
                // copy (-y, -x). Values are negated on sides 0 and 3 and kept on sides 1 and 2.
                switch (i) {
                    case 0:
                        border.setOffsetY(-nodeLayout.getWidth() * 0.5D);

                        for (cell = border.firstEntry(); cell != null; cell = cell.next()) {
                            mapped.add(border.getX(cell), border.getY(cell), -border.getValue(cell));
                        }

                        border.setOffsetY(nodeLayout.getWidth() * 0.5D);
                        break;
                    case 1:
                        border.setOffsetY(-nodeLayout.getHeight() * 0.5D);
                        border.setOffsetX(-nodeLayout.getWidth());

                        for (cell = border.firstEntry(); cell != null; cell = cell.next()) {
                            mapped.add(border.getX(cell), border.getY(cell), border.getValue(cell));
                        }

                        border.setOffsetX(nodeLayout.getWidth());
                        border.setOffsetY(nodeLayout.getHeight() * 0.5D);
                        break;
                    case 2:
                        border.setOffsetY(-nodeLayout.getWidth() * 0.5D);
                        border.setOffsetX(-nodeLayout.getHeight());

                        for (cell = border.firstEntry(); cell != null; cell = cell.next()) {
                            mapped.add(-border.getY(cell), -border.getX(cell), border.getValue(cell));
                        }

                        border.setOffsetX(nodeLayout.getHeight());
                        border.setOffsetY(nodeLayout.getWidth() * 0.5D);
                        break;
                    case 3:
                        border.setOffsetY(-nodeLayout.getHeight() * 0.5D);

                        for (cell = border.firstEntry(); cell != null; cell = cell.next()) {
                            mapped.add(-border.getY(cell), -border.getX(cell), -border.getValue(cell));
                        }

                        border.setOffsetY(nodeLayout.getHeight() * 0.5D);
                }

                // Only the mapped copy reaches the router: bounds takes its entries, and setBounds
                // receives bounds rather than the border passed in.
                bounds.copyFrom(mapped);
            }

            routers[i].setBounds(bounds);
        }

        // Reach used by intervals that turn a corner. Example: a node 30 wide and 20 high gives
        // (30 + 50) * 4 = 320.
        double detour = (Math.max(nodeLayout.getWidth(), nodeLayout.getHeight()) + 50.0D) * 4.0D;

        for (i = 0; i < count; ++i) {
            SelfloopEntry entry = this.entryArray[i];
            // number of quarter turns from the source side to the target side
            int sideDelta = 4 + entry.targetSide - entry.sourceSide & 3;
            boolean sourceHorizontal = (entry.sourceSide & 1) == 0;
            boolean targetHorizontal = (entry.targetSide & 1) == 0;
            Point source = graph.getSourcePoint(entry.edge);
            Point target = graph.getTargetPoint(entry.edge);
            double edgeSpacing = this.edgeDistance(graph, entry.edge);
            double firstLength = this.firstSegmentLength(graph, entry.edge);
            double lastLength = this.lastSegmentLength(graph, entry.edge);
            // Examples for sideDelta: sourceSide 3 and targetSide 0 give (4 + 0 - 3) & 3 = 1, an
            // adjacent side. sourceSide 1 and targetSide 3 give 6 & 3 = 2, the opposite side.
            // Equal sides give 0. The & binds after + and -, so the added 4 keeps the sum
            // non-negative before masking.
            switch (sideDelta) {
                case 0: {
                    double sourceValue;
                    double targetValue;
                    // Port coordinates are projected onto the side's own axis: x on side 0, y on
                    // side 1, -x on side 2 and -y on side 3. All four axes therefore run in the
                    // same rotational direction around the node.
                    switch (entry.sourceSide) {
                        case 1:
                            sourceValue = source.y;
                            targetValue = target.y;
                            break;
                        case 2:
                            sourceValue = -source.x;
                            targetValue = -target.x;
                            break;
                        case 3:
                            sourceValue = -source.y;
                            targetValue = -target.y;
                            break;
                        default:
                            sourceValue = source.x;
                            targetValue = target.x;
                            break;
                    }

                    // A same-side loop takes one interval on that side, between its two port
                    // coordinates. Because both ends lie on this side, upperOffset takes the
                    // larger of the first and last minimum segment lengths.
                    routers[entry.sourceSide].addSegment(entry, weight, edgeSpacing, sourceValue, true, targetValue, true).upperOffset = Math.max(firstLength, lastLength);
                    break;
                }
                case 1: {
                    double sourceValue;
                    double targetValue;
                    double sourceEnd;
                    double targetEnd;
                    // The target side is the next index. Each interval starts at its port and
                    // reaches past the shared corner by detour, shifted by the other port's
                    // coordinate. Example for side 0 to side 1, with detour 320, source.x 5 and
                    // target.y -3: side 0 gets 5 to 317 and side 1 gets -3 to -315.
                    switch (entry.sourceSide) {
                        case 1:
                            sourceValue = source.y;
                            targetValue = -target.x;
                            sourceEnd = detour - target.x;
                            targetEnd = -detour + source.y;
                            break;
                        case 2:
                            sourceValue = -source.x;
                            targetValue = -target.y;
                            sourceEnd = detour - target.y;
                            targetEnd = -detour - source.x;
                            break;
                        case 3:
                            sourceValue = -source.y;
                            targetValue = target.x;
                            sourceEnd = detour + target.x;
                            targetEnd = -detour - source.y;
                            break;
                        default:
                            sourceValue = source.x;
                            targetValue = target.y;
                            sourceEnd = detour + target.y;
                            targetEnd = -detour + source.x;
                            break;
                    }

                    // The source interval's upperOffset gets the first segment length, and the
                    // target interval's gets the last segment length.
                    routers[entry.sourceSide].addSegment(entry, weight, edgeSpacing, sourceValue, true, sourceEnd, true).upperOffset = firstLength;
                    routers[entry.targetSide].addSegment(entry, weight, edgeSpacing, targetValue, true, targetEnd, true).upperOffset = lastLength;
                    break;
                }
                case 2: {
                    double sourceValue;
                    double targetValue;
                    double middleStart;
                    double middleEnd;
                    // Opposite sides are joined around the side after sourceSide, index
                    // (sourceSide + 1) & 3, so three intervals are registered. The source and
                    // target intervals extend a further detour past the ends of the middle
                    // interval.
                    switch (entry.sourceSide) {
                        case 1:
                            sourceValue = source.y;
                            targetValue = -target.y;
                            middleStart = detour - target.y;
                            middleEnd = -detour + source.y;
                            break;
                        case 2:
                            sourceValue = -source.x;
                            targetValue = target.x;
                            middleStart = detour + target.x;
                            middleEnd = -detour - source.x;
                            break;
                        case 3:
                            sourceValue = -source.y;
                            targetValue = target.y;
                            middleStart = detour + target.y;
                            middleEnd = -detour - source.y;
                            break;
                        default:
                            sourceValue = source.x;
                            targetValue = -target.x;
                            middleStart = detour - target.x;
                            middleEnd = -detour + source.x;
                            break;
                    }

                    // Example for side 0 to side 2, with detour 320, source.x 5 and target.x -5:
                    // side 0 gets 5 to 645, side 1 gets 325 to -315, and side 2 gets 5 to -635.
                    // The middle interval gets no upperOffset.
                    routers[entry.sourceSide].addSegment(entry, weight, edgeSpacing, sourceValue, true, middleStart + detour, true).upperOffset = firstLength;
                    routers[entry.sourceSide + 1 & 3].addSegment(entry, weight, edgeSpacing, middleStart, true, middleEnd, true);
                    routers[entry.targetSide].addSegment(entry, weight, edgeSpacing, targetValue, true, middleEnd - detour, true).upperOffset = lastLength;
                    break;
                }
                case 3: {
                    double sourceValue;
                    double targetValue;
                    double sourceEnd;
                    double targetEnd;
                    // The target side is the previous index. This mirrors sideDelta 1, with the
                    // source interval running toward -detour and the target interval toward
                    // +detour.
                    switch (entry.sourceSide) {
                        case 1:
                            sourceValue = source.y;
                            targetValue = target.x;
                            sourceEnd = -detour + target.x;
                            targetEnd = detour + source.y;
                            break;
                        case 2:
                            sourceValue = -source.x;
                            targetValue = target.y;
                            sourceEnd = -detour + target.y;
                            targetEnd = detour - source.x;
                            break;
                        case 3:
                            sourceValue = -source.y;
                            targetValue = -target.x;
                            sourceEnd = -detour - target.x;
                            targetEnd = detour - source.y;
                            break;
                        default:
                            sourceValue = source.x;
                            targetValue = -target.y;
                            sourceEnd = -detour - target.y;
                            targetEnd = detour + source.x;
                            break;
                    }

                    routers[entry.sourceSide].addSegment(entry, weight, edgeSpacing, sourceValue, true, sourceEnd, true).upperOffset = firstLength;
                    routers[entry.targetSide].addSegment(entry, weight, edgeSpacing, targetValue, true, targetEnd, true).upperOffset = lastLength;
                }
            }
        }

        // Every interval is registered before any router finishes, and offsets are read only after
        // all four routers have finished.
        for (i = 0; i < 4; ++i) {
            routers[i].finish();
        }

        // Second pass: clears each loop's old path points and rebuilds the path from the computed
        // offsets.
        for (i = 0; i < count; ++i) {
            detour -= 20.0D;
            SelfloopEntry entry = this.entryArray[i];
            EdgePath path = graph.getEdgePath(entry.edge);
            path.clearPoints();
            int sideDelta = 4 + entry.targetSide - entry.sourceSide & 3;
            int sourceSide = entry.sourceSide;
            int targetSide = entry.targetSide;
            boolean sourceHorizontal = (entry.sourceSide & 1) == 0;
            boolean targetHorizontal = (entry.targetSide & 1) == 0;
            Point source = graph.getSourcePoint(entry.edge);
            Point target = graph.getTargetPoint(entry.edge);
            double sideOffset = 0.0D;
            Point sourcePoint = null;
            switch (sideDelta) {
                case 0:
                    // Same-side loop: two points, each pushed out from its port by this side's
                    // offset for the loop.
                    sourcePoint = computeSelfloopPoint(nodeLayout, source, sourceSide, routers[entry.sourceSide].getOffset(entry));
                    path.addPoint(sourcePoint.x, sourcePoint.y);
                    Point targetPoint = computeSelfloopPoint(nodeLayout, target, targetSide, routers[entry.targetSide].getOffset(entry));
                    path.addPoint(targetPoint.x, targetPoint.y);
                    break;
                case 1:
                    sourcePoint = computeSelfloopPoint(nodeLayout, source, sourceSide, routers[entry.sourceSide].getOffset(entry));
                    path.addPoint(sourcePoint.x, sourcePoint.y);
                    targetPoint = computeSelfloopPoint(nodeLayout, target, targetSide, routers[entry.targetSide].getOffset(entry));
                    // Adjacent sides need one corner point between the two outer points. With the
                    // target on side 0 or 2, the corner keeps the source x and the target y;
                    // otherwise it keeps the target x and the source y.
                    if (targetHorizontal) {
                        path.addPoint(sourcePoint.x, targetPoint.y);
                    } else {
                        path.addPoint(targetPoint.x, sourcePoint.y);
                    }

                    path.addPoint(targetPoint.x, targetPoint.y);
                    break;
                case 2:
                    sourcePoint = computeSelfloopPoint(nodeLayout, source, sourceSide, routers[entry.sourceSide].getOffset(entry));
                    targetPoint = computeSelfloopPoint(nodeLayout, target, targetSide, routers[entry.targetSide].getOffset(entry));
                    // The middle offset is read from the side after sourceSide, the same router
                    // that received the middle interval.
                    sideOffset = routers[entry.sourceSide + 1 & 3].getOffset(entry);
                    path.addPoint(sourcePoint.x, sourcePoint.y);
                    // Two corner points run along the middle side at sideOffset outside the node's
                    // box. sourceSide 0 uses the right edge, 1 the bottom edge, 2 the left edge
                    // and 3 the top edge.
                    switch (sourceSide) {
                        case 0:
                            path.addPoint(nodeLayout.getX() + nodeLayout.getWidth() + sideOffset, sourcePoint.y);
                            path.addPoint(nodeLayout.getX() + nodeLayout.getWidth() + sideOffset, targetPoint.y);
                            break;
                        case 1:
                            path.addPoint(sourcePoint.x, nodeLayout.getY() + nodeLayout.getHeight() + sideOffset);
                            path.addPoint(targetPoint.x, nodeLayout.getY() + nodeLayout.getHeight() + sideOffset);
                            break;
                        case 2:
                            path.addPoint(nodeLayout.getX() - sideOffset, sourcePoint.y);
                            path.addPoint(nodeLayout.getX() - sideOffset, targetPoint.y);
                            break;
                        case 3:
                            path.addPoint(sourcePoint.x, nodeLayout.getY() - sideOffset);
                            path.addPoint(targetPoint.x, nodeLayout.getY() - sideOffset);
                    }

                    path.addPoint(targetPoint.x, targetPoint.y);
                    break;
                case 3:
                    // Target on the previous side: built like sideDelta 1, with a single corner
                    // point.
                    sourcePoint = computeSelfloopPoint(nodeLayout, source, sourceSide, routers[entry.sourceSide].getOffset(entry));
                    path.addPoint(sourcePoint.x, sourcePoint.y);
                    targetPoint = computeSelfloopPoint(nodeLayout, target, targetSide, routers[entry.targetSide].getOffset(entry));
                    if (targetHorizontal) {
                        path.addPoint(sourcePoint.x, targetPoint.y);
                    } else {
                        path.addPoint(targetPoint.x, sourcePoint.y);
                    }

                    path.addPoint(targetPoint.x, targetPoint.y);
            }
        }

    }

    /**
     * Minimum first segment length of a loop, read from the MIN_FIRST_SEGMENT_LENGTH_KEY map when
     * one exists, otherwise currentDistance, which equals minDistance.
     */
    protected double firstSegmentLength(LayoutGraph graph, Edge edge) {
        DataMap2 map = graph.getDataMap(MIN_FIRST_SEGMENT_LENGTH_KEY);
        return map != null ? map.getDouble(edge) : this.currentDistance;
    }

    /**
     * Minimum last segment length, read from its map when one exists, otherwise minDistance.
     */
    protected double lastSegmentLength(LayoutGraph graph, Edge edge) {
        DataMap2 map = graph.getDataMap(MIN_LAST_SEGMENT_LENGTH_KEY);
        return map != null ? map.getDouble(edge) : this.minDistance;
    }

    /**
     * Per-edge spacing passed with every interval the edge adds to the routers, otherwise
     * defaultDistance. All four lookups are protected, so a subclass can override them.
     */
    protected double edgeDistance(LayoutGraph graph, Edge edge) {
        DataMap2 map = graph.getDataMap(MIN_EDGE_DISTANCE_KEY);
        return map != null ? map.getDouble(edge) : this.defaultDistance;
    }

    /**
     * Node-level router spacing. Since currentDistance equals minDistance, the fallback reduces to
     * the larger of defaultDistance and minDistance; for example, minDistance 10 and
     * defaultDistance 15 give 15.
     */
    protected double nodeDistance(LayoutGraph graph, Node node) {
        DataMap2 map = graph.getDataMap(MIN_NODE_DISTANCE_KEY);
        return map != null ? map.getDouble(node) : Math.max(this.defaultDistance, Math.max(this.currentDistance, this.minDistance));
    }

    /**
     * Maps a port location, given relative to the node's center, to a point outside the node on
     * the given side. The along-side coordinate is kept, and the across coordinate is the border
     * moved outward by offset. Example: a node at (0, 0) sized 40 by 20, with side 1, location.y 4
     * and offset 10, gives (50, 14). Any side other than 1, 2 or 3 is treated as 0.
     */
    static final Point computeSelfloopPoint(NodeLayout nodeLayout, Point location, int side, double offset) {
        switch (side) {
            case 1:
                return new Point(nodeLayout.getX() + nodeLayout.getWidth() + offset, nodeLayout.getY() + nodeLayout.getHeight() * 0.5D + location.y);
            case 2:
                return new Point(nodeLayout.getX() + location.x + nodeLayout.getWidth() * 0.5D, nodeLayout.getY() + nodeLayout.getHeight() + offset);
            case 3:
                return new Point(nodeLayout.getX() - offset, nodeLayout.getY() + nodeLayout.getHeight() * 0.5D + location.y);
            default:
                return new Point(nodeLayout.getX() + location.x + nodeLayout.getWidth() * 0.5D, nodeLayout.getY() - offset);
        }
    }

    /**
     * Per-loop record holding the edge and its source and target side indices, each expected in
     * 0..3.
     */
    static final class SelfloopEntry {
        Edge edge;
        int sourceSide;
        int targetSide;
    }
}
