/*
 * Builds comparators that order the edges and nodes of a layered graph. The create factory walks
 * each layer in turn. It records every node's layer and its position within the layer, and for
 * every in-edge and out-edge it records a side code and, for strongly constrained edges, a rank.
 * createFromArrays wraps those arrays in small comparators picked by two mode bytes, and an
 * instance keeps them with the layer array. chainComparator, leftComparator and rightComparator
 * then chain these into multi-key edge comparators, each of which falls back from one key to the
 * next on a tie. The comparators keep references to the arrays, so later writes to those arrays
 * change how later comparisons come out.
 */
package layout.hierarchic.sequencing;

import app.core.Edge;
import app.core.ListCell;
import app.core.Node;
import geom.Point;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Instances come only from the static factories, because the constructor is private; each instance
 * holds the comparators and the layer array that its chain comparators share.
 */
final class NodeOrdering {
    /**
     * Side codes written into the byte arrays: UNDEFINED marks an edge with no usable constraint,
     * and the other three follow the constraint's direction.
     */
    public static final byte UNDEFINED = -2;
    public static final byte NEGATIVE = -1;
    public static final byte NEUTRAL = 0;
    public static final byte POSITIVE = 1;
    /**
     * The chain comparators read these fields by name, so which concrete comparator sits in each
     * field depends on the order in which a factory passes arguments to the constructor.
     */
    private final Comparator edgeOrder;
    private final Comparator nodeOrder;
    private final Comparator sideOrder;
    private final Comparator mirrorOrder;
    private final Comparator mirrorNodeOrder;
    private final Comparator edgeIndexOrder;
    /**
     * Per-node entries read by every chain comparator; a negative entry sends a node into their
     * neighbor-based branches instead of the plain rank comparison.
     */
    private final int[] edgeIndex;
    public static final byte BOTTOM = 0;
    public static final byte TOP = 1;
    public static final byte LEFT = 2;
    public static final byte RIGHT = 3;
    public static final byte ROW_ZERO = 0;
    public static final byte ROW_ONE = 1;
    public static final byte ROW_THREE = 3;

    /**
     * Both factory switches handle the node side and the mirror side the same way, so each side
     * always gets the same kind of comparator.
     */
    public static NodeOrdering createFromArrays(int[] edgeIndex, int[] edgeOrderIndex, byte[] nodeBytes, int[] nodeIndex, byte[] mirrorNodeBytes, int[] mirrorNodeIndex, byte byteMode, byte indexMode) {
        Comparator sideOrder;
        Comparator mirrorOrder;
        // byteMode 0 treats -2 as neutral, 2 sorts -2 last, 3 makes -2 tie with everything, and
        // any other value, including 1, sorts -2 first.
        switch(byteMode) {
            case 0:
                sideOrder = new SignedByteComparator(nodeBytes);
                mirrorOrder = new SignedByteComparator(mirrorNodeBytes);
                break;
            case 2:
                sideOrder = new ByteOrderComparator(nodeBytes);
                mirrorOrder = new ByteOrderComparator(mirrorNodeBytes);
                break;
            case 3:
                sideOrder = new ValidByteComparator(nodeBytes);
                mirrorOrder = new ValidByteComparator(mirrorNodeBytes);
                break;
            default:
                sideOrder = new ReverseByteOrderComparator(nodeBytes);
                mirrorOrder = new ReverseByteOrderComparator(mirrorNodeBytes);
        }

        Comparator nodeOrder;
        Comparator mirrorNodeOrder;
        // indexMode 1 sorts unranked entries (0 or less) last, 3 makes them tie with everything,
        // and any other value sorts them first.
        switch(indexMode) {
            case 1:
                nodeOrder = new NodeIndexComparator(nodeIndex);
                mirrorNodeOrder = new NodeIndexComparator(mirrorNodeIndex);
                break;
            case 3:
                nodeOrder = new PositiveNodeIndexComparator(nodeIndex);
                mirrorNodeOrder = new PositiveNodeIndexComparator(mirrorNodeIndex);
                break;
            default:
                nodeOrder = new ReverseNodeIndexComparator(nodeIndex);
                mirrorNodeOrder = new ReverseNodeIndexComparator(mirrorNodeIndex);
        }

        // Both of these comparators take nodes, not edges: edgeOrder reads edgeIndex after
        // decoding negative entries, while edgeIndexOrder subtracts raw edgeOrderIndex entries.
        Comparator edgeOrder = new EdgeIndexComparator(edgeIndex);
        Comparator edgeIndexOrder = new EdgeIndexDiffComparator(edgeOrderIndex);
        // The arguments do not follow the constructor's parameter names. Its nodeOrder receives
        // edgeIndexOrder, its mirrorNodeOrder receives nodeOrder, and its edgeIndexOrder receives
        // mirrorNodeOrder. Inside the instance, nodeOrder therefore ranks nodes by edgeOrderIndex,
        // mirrorNodeOrder ranks edges by nodeIndex, and edgeIndexOrder ranks edges by
        // mirrorNodeIndex.
        return new NodeOrdering(edgeIndex, edgeOrder, edgeIndexOrder, sideOrder, nodeOrder, mirrorOrder, mirrorNodeOrder);
    }

    // Records layer and in-layer position of every node and ranks the strongly constrained edges by their port coordinates.
    public static NodeOrdering create(LayoutGraph graph, EntrySet layout, LayoutDataProvider layoutDP, int[] edgeOrderIndex, int[] nodeOrderX, byte[] nodeBytesData, int[] nodePreference, byte[] mirrorNodeBytesData, int[] mirrorNodePreference, byte byteMode, byte indexMode) {
        // Scratch buffer that holds one bucket at a time for sorting; it has edgeCount slots, so
        // any single node's edges fit in it.
        Edge[] edges = new Edge[graph.edgeCount()];
        ArrayList edgesPlus = new ArrayList(31);
        ArrayList edgesMinus = new ArrayList(31);
        ArrayList edgesNeutral = new ArrayList(31);
        // In each WeightComparator, the first flag picks target ports (true) or source ports
        // (false) and the second picks x (true) or y (false). Every one of them sorts in
        // descending coordinate order.
        Comparator comparatorX = new WeightComparator(graph, true, true);
        Comparator comparatorY = new WeightComparator(graph, true, false);
        Comparator comparatorX2 = new WeightComparator(graph, false, true);
        Comparator comparatorY2 = new WeightComparator(graph, false, false);
        // Missing arrays are allocated with edgeIndexBound entries because they are indexed by
        // edge index. The two byte arrays are reset to -2 on every call, but the preference arrays
        // are not, so an edge that gets no rank keeps whatever value its entry already held, which
        // is 0 in a fresh array.
        if (nodeBytesData == null) {
            nodeBytesData = new byte[graph.edgeIndexBound()];
        }

        Arrays.fill(nodeBytesData, (byte)-2);
        if (nodePreference == null) {
            nodePreference = new int[graph.edgeIndexBound()];
        }

        if (mirrorNodeBytesData == null) {
            mirrorNodeBytesData = new byte[graph.edgeIndexBound()];
        }

        Arrays.fill(mirrorNodeBytesData, (byte)-2);
        if (mirrorNodePreference == null) {
            mirrorNodePreference = new int[graph.edgeIndexBound()];
        }

        // Layers are numbered by their order in layout, and nodes by their order in the layer's
        // node list, starting from 0 in every layer.
        for(int layerIdx = 0; layerIdx < layout.size(); ++layerIdx) {
            Group layer = layout.getGroup(layerIdx);
            int nodeIdx = 0;
            ListCell nodeCell = layer.getNodes().firstCell();

            while(nodeCell != null) {
                Node node = (Node)nodeCell.getInfo();
                int edgeIdx = node.index();
                // Both of these arrays are indexed by node index, not edge index: one receives the
                // layer number and the other the position within the layer.
                edgeOrderIndex[edgeIdx] = layerIdx;
                nodeOrderX[edgeIdx] = nodeIdx;
                // The three buckets are reused for every node, so they are emptied before this
                // node's in-edges are collected.
                edgesPlus.clear();
                edgesMinus.clear();
                edgesNeutral.clear();
                // Ranks grow in steps of degree + 1. For example, a node of degree 3 gives ranks
                // 4, 8 and 12, so no assigned rank is 0 and the preference comparators can treat 0
                // or less as unranked.
                int minDelta = node.degree() + 1;

                // Every in-edge gets a code from its target constraint: null or undefined gives
                // -2, positive gives 1, negative gives -1, and any other defined constraint gives
                // 0. Only strong constraints also put the edge into a bucket for ranking; weak
                // ones get a code but no rank.
                for(Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                    int _index = edge.index();
                    LayerPosition _side = layoutDP.getEdgeData(edge).getTargetConstraint();
                    if (_side != null && !_side.isUndefined()) {
                        if (_side != null) {
                            if (!_side.isStrong()) {
                                if (_side.isPositive()) {
                                    nodeBytesData[_index] = 1;
                                } else if (_side.isNegative()) {
                                    nodeBytesData[_index] = -1;
                                } else {
                                    nodeBytesData[_index] = 0;
                                }
                            } else if (_side.isPositive()) {
                                nodeBytesData[_index] = 1;
                                edgesPlus.add(edge);
                            } else if (_side.isNegative()) {
                                nodeBytesData[_index] = -1;
                                edgesMinus.add(edge);
                            } else {
                                nodeBytesData[_index] = 0;
                                edgesNeutral.add(edge);
                            }
                        }
                    } else {
                        nodeBytesData[_index] = -2;
                    }
                }

                // comparatorY sorts by target y in descending order, so walking from index 0 gives
                // the largest y the lowest rank. Equal y values share a rank: with minDelta 3 and
                // y values 8, 8 and 5, the ranks are 3, 3 and 6.
                if (edgesPlus.size() > 0) {
                    edgesPlus.toArray(edges);
                    Arrays.sort(edges, 0, edgesPlus.size(), comparatorY);
                    int rank = 0;
                    // lastValue starts at -Double.MAX_VALUE, so the first edge of a bucket
                    // normally opens rank minDelta.
                    double lastValue = -1.7976931348623157E308;

                    for(int pos = 0; pos < edgesPlus.size(); ++pos) {
                        Edge ranked = edges[pos];
                        double _t = graph.getTargetPoint(ranked).y;
                        if (_t != lastValue) {
                            lastValue = _t;
                            rank += minDelta;
                        }

                        nodePreference[ranked.index()] = rank;
                    }
                }

                // Negative edges use the same descending sort but are walked from the end, so here
                // the smallest target y gets the lowest rank, which is the reverse of the positive
                // bucket.
                if (edgesMinus.size() > 0) {
                    edgesMinus.toArray(edges);
                    Arrays.sort(edges, 0, edgesMinus.size(), comparatorY);
                    int rank = 0;
                    double lastValue = -1.7976931348623157E308;

                    for(int pos = edgesMinus.size() - 1; pos >= 0; --pos) {
                        Edge ranked = edges[pos];
                        double _t = graph.getTargetPoint(ranked).y;
                        if (_t != lastValue) {
                            lastValue = _t;
                            rank += minDelta;
                        }

                        nodePreference[ranked.index()] = rank;
                    }
                }

                // Neutral edges are sorted by target x instead of y and walked from the end, so
                // the smallest x is ranked first. For example, x values 2, 7 and 7 with minDelta 2
                // get ranks 2, 4 and 4.
                if (edgesNeutral.size() > 0) {
                    edgesNeutral.toArray(edges);
                    Arrays.sort(edges, 0, edgesNeutral.size(), comparatorX);
                    int rank = 0;
                    double lastValue = -1.7976931348623157E308;

                    for(int pos = edgesNeutral.size() - 1; pos >= 0; --pos) {
                        Edge ranked = edges[pos];
                        double _t = graph.getTargetPoint(ranked).x;
                        if (_t != lastValue) {
                            lastValue = _t;
                            rank += minDelta;
                        }

                        nodePreference[ranked.index()] = rank;
                    }
                }

                // Out-edges follow the same scheme using the source constraint and source port and
                // write to the mirror arrays; the walk directions of the positive and negative
                // buckets are swapped compared with the in-edge pass.
                edgesPlus.clear();
                edgesMinus.clear();
                edgesNeutral.clear();

                // Code assignment matches the in-edge loop: -2 when there is no constraint, and 1,
                // -1 or 0 by direction, with only strong constraints queued for ranking.
                for(Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                    int _index = edge.index();
                    LayerPosition _side = layoutDP.getEdgeData(edge).getSourceConstraint();
                    if (_side != null && !_side.isUndefined()) {
                        if (_side != null) {
                            if (!_side.isStrong()) {
                                if (_side.isPositive()) {
                                    mirrorNodeBytesData[_index] = 1;
                                } else if (_side.isNegative()) {
                                    mirrorNodeBytesData[_index] = -1;
                                } else {
                                    mirrorNodeBytesData[_index] = 0;
                                }
                            } else if (_side.isPositive()) {
                                mirrorNodeBytesData[_index] = 1;
                                edgesPlus.add(edge);
                            } else if (_side.isNegative()) {
                                mirrorNodeBytesData[_index] = -1;
                                edgesMinus.add(edge);
                            } else {
                                mirrorNodeBytesData[_index] = 0;
                                edgesNeutral.add(edge);
                            }
                        }
                    } else {
                        mirrorNodeBytesData[_index] = -2;
                    }
                }

                // comparatorY2 sorts by source y in descending order, and walking from the end
                // ranks the smallest source y first, the opposite of the positive in-edge bucket.
                if (edgesPlus.size() > 0) {
                    edgesPlus.toArray(edges);
                    Arrays.sort(edges, 0, edgesPlus.size(), comparatorY2);
                    int rank = 0;
                    double lastValue = -1.7976931348623157E308;

                    for(int pos = edgesPlus.size() - 1; pos >= 0; --pos) {
                        Edge ranked = edges[pos];
                        double _t = graph.getSourcePoint(ranked).y;
                        if (_t != lastValue) {
                            lastValue = _t;
                            rank += minDelta;
                        }

                        mirrorNodePreference[ranked.index()] = rank;
                    }
                }

                // Walking from index 0 here gives the largest source y the lowest rank.
                if (edgesMinus.size() > 0) {
                    edgesMinus.toArray(edges);
                    Arrays.sort(edges, 0, edgesMinus.size(), comparatorY2);
                    int rank = 0;
                    double lastValue = -1.7976931348623157E308;

                    for(int pos = 0; pos < edgesMinus.size(); ++pos) {
                        Edge ranked = edges[pos];
                        double _t = graph.getSourcePoint(ranked).y;
                        if (_t != lastValue) {
                            lastValue = _t;
                            rank += minDelta;
                        }

                        mirrorNodePreference[ranked.index()] = rank;
                    }
                }

                // As for neutral in-edges, the smallest source x gets the lowest rank, and equal x
                // values share a rank.
                if (edgesNeutral.size() > 0) {
                    edgesNeutral.toArray(edges);
                    Arrays.sort(edges, 0, edgesNeutral.size(), comparatorX2);
                    int rank = 0;
                    double lastValue = -1.7976931348623157E308;

                    for(int pos = edgesNeutral.size() - 1; pos >= 0; --pos) {
                        Edge ranked = edges[pos];
                        double _t = graph.getSourcePoint(ranked).x;
                        if (_t != lastValue) {
                            lastValue = _t;
                            rank += minDelta;
                        }

                        mirrorNodePreference[ranked.index()] = rank;
                    }
                }

                nodeCell = nodeCell.next();
                ++nodeIdx;
            }
        }

        // The layer-per-node array becomes the instance's edgeIndex, and the position-in-layer
        // array feeds the node comparator that the chain comparators use as rankOrder.
        return createFromArrays(edgeOrderIndex, nodeOrderX, nodeBytesData, nodePreference, mirrorNodeBytesData, mirrorNodePreference, byteMode, indexMode);
    }

    /**
     * Stores each supplied comparator in the field of the same name; no arrays are built and no
     * mode is applied.
     */
    public static NodeOrdering of(int[] edgeIndex, Comparator edgeOrder, Comparator nodeOrder, Comparator sideOrder, Comparator mirrorOrder, Comparator mirrorNodeOrder, Comparator edgeIndexOrder) {
        return new NodeOrdering(edgeIndex, edgeOrder, nodeOrder, sideOrder, mirrorNodeOrder, mirrorOrder, edgeIndexOrder);
    }

    /**
     * Only references are kept; the array and the comparators are shared with the caller, not
     * copied.
     */
    private NodeOrdering(int[] edgeIndex, Comparator edgeOrder, Comparator nodeOrder, Comparator sideOrder, Comparator mirrorNodeOrder, Comparator mirrorOrder, Comparator edgeIndexOrder) {
        this.edgeOrder = edgeOrder;
        this.edgeIndex = edgeIndex;
        this.nodeOrder = nodeOrder;
        this.sideOrder = sideOrder;
        this.mirrorOrder = mirrorOrder;
        this.mirrorNodeOrder = mirrorNodeOrder;
        this.edgeIndexOrder = edgeIndexOrder;
    }

    /**
     * A new comparator is built on every call. Without reverse, edges are keyed by their targets,
     * with nodeOrder as the rank, then mirrorOrder and edgeIndexOrder as tie keys. With reverse,
     * they are keyed by their sources, with sideOrder and mirrorNodeOrder as the tie keys.
     */
    public Comparator chainComparator(boolean reverse) {
        return reverse ? new MirrorChainComparator(this.edgeIndex, this.nodeOrder, this.sideOrder, this.mirrorNodeOrder) : new NodeChainComparator(this.edgeIndex, this.nodeOrder, this.mirrorOrder, this.edgeIndexOrder);
    }

    /**
     * Predecessor forms check two edge-level tie comparators before anything else. The forward
     * form uses mirrorOrder then edgeIndexOrder and falls back to sideOrder then mirrorNodeOrder;
     * the reverse form swaps those two pairs.
     */
    public Comparator leftComparator(boolean reverse) {
        return reverse ? new ReversePredecessorChainComparator(this.edgeIndex, this.edgeOrder, this.nodeOrder, this.sideOrder, this.mirrorNodeOrder, this.mirrorOrder, this.edgeIndexOrder) : new PredecessorChainComparator(this.edgeIndex, this.edgeOrder, this.nodeOrder, this.mirrorOrder, this.edgeIndexOrder, this.sideOrder, this.mirrorNodeOrder);
    }

    /**
     * Successor forms take the same arguments as the predecessor forms but consult node rank first
     * and reach the edge comparators only in their fallback steps.
     */
    public Comparator rightComparator(boolean reverse) {
        return reverse ? new ReverseSuccessorChainComparator(this.edgeIndex, this.edgeOrder, this.nodeOrder, this.sideOrder, this.mirrorNodeOrder, this.mirrorOrder, this.edgeIndexOrder) : new SuccessorChainComparator(this.edgeIndex, this.edgeOrder, this.nodeOrder, this.mirrorOrder, this.edgeIndexOrder, this.sideOrder, this.mirrorNodeOrder);
    }

    /**
     * Orders edges by the layout position of the target node plus an offset taken from the source
     * port; both are read again on every comparison.
     */
    static final class RankComparator implements Comparator {
        private final LayoutDataProvider layoutOrder;
        private final LayoutGraph graph;
        private final EntrySet labels;

        public RankComparator(LayoutGraph graph, EntrySet labels, LayoutDataProvider layoutOrder) {
            this.graph = graph;
            this.layoutOrder = layoutOrder;
            this.labels = labels;
        }

        /**
         * Side 4 adds 0.3 plus y/10000, side 8 subtracts 0.3 plus y/10000, and any other side, or
         * no constraint, adds x/10000. For example, target position 2 with side 4 and y 500 gives
         * 2 + 0.3 + 0.05 = 2.35.
         */
        final float priority(Edge edge) {
            LayerPosition constraint = this.layoutOrder.getEdgeData(edge).getSourceConstraint();
            float offset = 0.0F;
            Point point = this.graph.getSourcePoint(edge);
            if (constraint != null && !constraint.isUndefined()) {
                switch(constraint.getSide()) {
                    case 4:
                        offset = 0.3F + (float)(point.y / 10000.0);
                        break;
                    case 8:
                        offset = -0.3F - (float)(point.y / 10000.0);
                        break;
                    default:
                        offset = (float)(point.x / 10000.0);
                }
            } else {
                offset = (float)(point.x / 10000.0);
            }

            return this.layoutOrder.getNodeData(edge.getTarget()).getPosition() + offset;
        }

        /**
         * The float difference is reduced to -1, 0 or 1, so equal priorities compare as 0.
         */
        public int compare(Object o1, Object o2) {
            float diff = this.priority((Edge)o1) - this.priority((Edge)o2);
            return diff < 0.0F ? -1 : (diff > 0.0F ? 1 : 0);
        }
    }

    /**
     * Uses the same offsets as RankComparator, but computes them once at construction for every
     * out-edge of every listed node. Each offset is added to the source node's index within its
     * layer rather than to a layout position.
     */
    static final class FloatPositionComparator implements Comparator {
        private final float[] positions;

        public FloatPositionComparator(LayoutGraph graph, EntrySet labels, LayoutDataProvider layoutOrder) {
            this.positions = new float[graph.edgeIndexBound()];

            for(int layerIdx = 0; layerIdx < labels.size(); ++layerIdx) {
                Group layer = labels.getGroup(layerIdx);
                int nodeIdx = 0;
                ListCell nodeCell = layer.getNodes().firstCell();

                while(nodeCell != null) {
                    // Each out-edge of the current node is scored here; entries for edges not
                    // reached in this walk stay 0.
                    for(Edge edge = ((Node)nodeCell.getInfo()).firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                        LayerPosition constraint = layoutOrder.getEdgeData(edge).getSourceConstraint();
                        float offset = 0.0F;
                        Point point = graph.getSourcePoint(edge);
                        if (constraint != null && !constraint.isUndefined()) {
                            switch(constraint.getSide()) {
                                case 4:
                                    offset = 0.3F + (float)(point.y / 10000.0);
                                    break;
                                case 8:
                                    offset = -0.3F - (float)(point.y / 10000.0);
                                    break;
                                default:
                                    offset = (float)(point.x / 10000.0);
                            }
                        } else {
                            offset = (float)(point.x / 10000.0);
                        }

                        // nodeIdx restarts at 0 in every layer, so scores from different layers
                        // fall in the same range.
                        this.positions[edge.index()] = nodeIdx + offset;
                    }

                    nodeCell = nodeCell.next();
                    ++nodeIdx;
                }
            }

        }

        public int compare(Object o1, Object o2) {
            float diff = this.positions[((Edge)o1).index()] - this.positions[((Edge)o2).index()];
            return diff < 0.0F ? -1 : (diff > 0.0F ? 1 : 0);
        }
    }

    /**
     * Mirror form of RankComparator: it reads the target constraint and target port and adds to
     * the source node's layout position.
     */
    static final class MirrorRankComparator implements Comparator {
        private final LayoutDataProvider layoutOrder;
        private final LayoutGraph graph;
        private final EntrySet labels;

        public MirrorRankComparator(LayoutGraph graph, EntrySet labels, LayoutDataProvider layoutOrder) {
            this.graph = graph;
            this.layoutOrder = layoutOrder;
            this.labels = labels;
        }

        /**
         * The y term has the opposite sign from RankComparator: side 4 gives 0.3 - y/10000 and
         * side 8 gives -0.3 + y/10000. For example, source position 1 with side 8 and y 200 gives
         * 1 - 0.3 + 0.02 = 0.72.
         */
        final float priority(Edge edge) {
            LayerPosition constraint = this.layoutOrder.getEdgeData(edge).getTargetConstraint();
            float offset = 0.0F;
            Point point = this.graph.getTargetPoint(edge);
            if (constraint != null && !constraint.isUndefined()) {
                switch(constraint.getSide()) {
                    case 4:
                        offset = 0.3F - (float)(point.y / 10000.0);
                        break;
                    case 8:
                        offset = -0.3F + (float)(point.y / 10000.0);
                        break;
                    default:
                        offset = (float)(point.x / 10000.0);
                }
            } else {
                offset = (float)(point.x / 10000.0);
            }

            return this.layoutOrder.getNodeData(edge.getSource()).getPosition() + offset;
        }

        public int compare(Object o1, Object o2) {
            float diff = this.priority((Edge)o1) - this.priority((Edge)o2);
            return diff < 0.0F ? -1 : (diff > 0.0F ? 1 : 0);
        }
    }

    /**
     * Precomputed form of MirrorRankComparator: it scores in-edges and adds each offset to the
     * target node's index within its layer.
     */
    static final class MirrorFloatPositionComparator implements Comparator {
        private final float[] positions;

        public MirrorFloatPositionComparator(LayoutGraph graph, EntrySet labels, LayoutDataProvider layoutOrder) {
            this.positions = new float[graph.edgeIndexBound()];

            for(int layerIndex = 0; layerIndex < labels.size(); ++layerIndex) {
                Group layer = labels.getGroup(layerIndex);
                int nodeIndex = 0;
                ListCell nodeCell = layer.getNodes().firstCell();

                while(nodeCell != null) {
                    for(Edge edge = ((Node)nodeCell.getInfo()).firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                        LayerPosition constraint = layoutOrder.getEdgeData(edge).getTargetConstraint();
                        float offset = 0.0F;
                        Point point = graph.getTargetPoint(edge);
                        if (constraint != null && !constraint.isUndefined()) {
                            switch(constraint.getSide()) {
                                case 4:
                                    offset = 0.3F - (float)(point.y / 10000.0);
                                    break;
                                case 8:
                                    offset = -0.3F + (float)(point.y / 10000.0);
                                    break;
                                default:
                                    offset = (float)(point.x / 10000.0);
                            }
                        } else {
                            offset = (float)(point.x / 10000.0);
                        }

                        this.positions[edge.index()] = nodeIndex + offset;
                    }

                    nodeCell = nodeCell.next();
                    ++nodeIndex;
                }
            }

        }

        public int compare(Object o1, Object o2) {
            float diff = this.positions[((Edge)o1).index()] - this.positions[((Edge)o2).index()];
            return diff < 0.0F ? -1 : (diff > 0.0F ? 1 : 0);
        }
    }

    static final class WeightComparator implements Comparator {
        /**
         * useFirstSide true reads target points and false reads source points; useFirstRank true
         * reads x and false reads y.
         */
        boolean useFirstSide;
        boolean useFirstRank;
        LayoutGraph graph;

        WeightComparator(LayoutGraph graph, boolean useSide1, boolean useRank1) {
            this.useFirstSide = useSide1;
            this.graph = graph;
            this.useFirstRank = useRank1;
        }

        /**
         * The parameters are named in swapped order, so the result is the second argument's
         * coordinate minus the first's, and sorting with this yields descending order. For
         * example, target x values 3 and 9 sort as 9, 3.
         */
        public int compare(Object o2, Object o1) {
            double diff;
            Edge edge1 = (Edge)o1;
            Edge edge2 = (Edge)o2;
            if (this.useFirstSide) {
                if (this.useFirstRank) {
                    diff = this.graph.getTargetPoint(edge1).x - this.graph.getTargetPoint(edge2).x;
                } else {
                    diff = this.graph.getTargetPoint(edge1).y - this.graph.getTargetPoint(edge2).y;
                }
            } else if (this.useFirstRank) {
                diff = this.graph.getSourcePoint(edge1).x - this.graph.getSourcePoint(edge2).x;
            } else {
                diff = this.graph.getSourcePoint(edge1).y - this.graph.getSourcePoint(edge2).y;
            }

            return diff > 0.0D ? 1 : (diff < 0.0D ? -1 : 0);
        }
    }

    static final class EdgeIndexComparator implements Comparator {
        final int[] edgeIndex;

        EdgeIndexComparator(int[] edgeIndex) {
            this.edgeIndex = edgeIndex;
        }

        /**
         * Compares nodes by their decoded entries. For example, -3 decodes to 2, so a node holding
         * -3 ties with one holding 2, and -1 ties with 0.
         */
        public int compare(Object o1, Object o2) {
            int value1 = this.edgeIndex[((Node)o1).index()];
            int value2 = this.edgeIndex[((Node)o2).index()];
            // negative entries hold -(value + 1)
            if (value1 < 0) {
                value1 = -(value1 + 1);
            }

            if (value2 < 0) {
                value2 = -(value2 + 1);
            }

            return value1 - value2;
        }
    }

    static final class NodeIndexComparator implements Comparator {
        final int[] nodeIndex;

        NodeIndexComparator(int[] nodeIndex) {
            this.nodeIndex = nodeIndex;
        }

        /**
         * Entries of 0 or less count as unranked and sort after every ranked edge; ranked edges
         * ascend by rank, and two unranked edges tie. For example, ranks 6, 0 and 3 sort as 3, 6,
         * 0.
         */
        public int compare(Object o1, Object o2) {
            int value1 = this.nodeIndex[((Edge)o1).index()];
            int value2 = this.nodeIndex[((Edge)o2).index()];
            return value1 <= 0 ? (value2 <= 0 ? 0 : 1) : (value2 <= 0 ? -1 : value1 - value2);
        }
    }

    static final class ReverseNodeIndexComparator implements Comparator {
        final int[] nodeIndex;

        ReverseNodeIndexComparator(int[] nodeIndex) {
            this.nodeIndex = nodeIndex;
        }

        /**
         * Opposite placement of unranked edges: entries of 0 or less sort before every ranked
         * edge. For example, 6, 0 and 3 sort as 0, 3, 6.
         */
        public int compare(Object o1, Object o2) {
            int value1 = this.nodeIndex[((Edge)o1).index()];
            int value2 = this.nodeIndex[((Edge)o2).index()];
            return value1 <= 0 ? (value2 <= 0 ? 0 : -1) : (value2 <= 0 ? 1 : value1 - value2);
        }
    }

    static final class PositiveNodeIndexComparator implements Comparator {
        final int[] nodeIndex;

        PositiveNodeIndexComparator(int[] nodeIndex) {
            this.nodeIndex = nodeIndex;
        }

        public int compare(Object o1, Object o2) {
            int value1 = this.nodeIndex[((Edge)o1).index()];
            int value2 = this.nodeIndex[((Edge)o2).index()];
            // Only two ranked edges are ordered; any comparison that involves an entry of 0 or
            // less returns 0.
            return value1 > 0 && value2 > 0 ? value1 - value2 : 0;
        }
    }

    static final class SignedByteComparator implements Comparator {
        final byte[] nodeBytes;

        SignedByteComparator(byte[] nodeBytes) {
            this.nodeBytes = nodeBytes;
        }

        /**
         * -2 is compared as if it were the neutral code 0, so undefined edges sit between negative
         * and positive ones. For example, codes 1, -2 and -1 sort as -1, -2, 1, and -2 ties with
         * 0.
         */
        public int compare(Object o1, Object o2) {
            byte byte1 = this.nodeBytes[((Edge)o1).index()];
            byte byte2 = this.nodeBytes[((Edge)o2).index()];
            if (byte1 == -2) {
                return byte2 == -2 ? 0 : 0 - byte2;
            } else {
                return byte2 == -2 ? byte1 - 0 : byte1 - byte2;
            }
        }
    }

    static final class ByteOrderComparator implements Comparator {
        final byte[] nodeBytes;

        ByteOrderComparator(byte[] nodeBytes) {
            this.nodeBytes = nodeBytes;
        }

        /**
         * Undefined edges sort last and the rest ascend from -1 to 1. For example, 1, -2, -1 and 0
         * sort as -1, 0, 1, -2.
         */
        public int compare(Object o1, Object o2) {
            byte byte1 = this.nodeBytes[((Edge)o1).index()];
            byte byte2 = this.nodeBytes[((Edge)o2).index()];
            return byte1 == -2 ? (byte2 == -2 ? 0 : 1) : (byte2 == -2 ? -1 : byte1 - byte2);
        }
    }

    static final class ReverseByteOrderComparator implements Comparator {
        final byte[] nodeBytes;

        ReverseByteOrderComparator(byte[] nodeBytes) {
            this.nodeBytes = nodeBytes;
        }

        /**
         * Undefined edges sort first, then -1, 0 and 1 in ascending order.
         */
        public int compare(Object o1, Object o2) {
            byte byte1 = this.nodeBytes[((Edge)o1).index()];
            byte byte2 = this.nodeBytes[((Edge)o2).index()];
            return byte1 == -2 ? (byte2 == -2 ? 0 : -1) : (byte2 == -2 ? 1 : byte1 - byte2);
        }
    }

    static final class ValidByteComparator implements Comparator {
        final byte[] nodeBytes;

        ValidByteComparator(byte[] nodeBytes) {
            this.nodeBytes = nodeBytes;
        }

        public int compare(Object o1, Object o2) {
            byte byte1 = this.nodeBytes[((Edge)o1).index()];
            byte byte2 = this.nodeBytes[((Edge)o2).index()];
            // Any comparison that involves an undefined edge returns 0; two defined codes are
            // ordered by their difference.
            return byte1 != -2 && byte2 != -2 ? byte1 - byte2 : 0;
        }
    }

    static final class EdgeIndexDiffComparator implements Comparator {
        final int[] edgeIndex;

        EdgeIndexDiffComparator(int[] edgeIndexDiff) {
            this.edgeIndex = edgeIndexDiff;
        }

        public int compare(Object o1, Object o2) {
            // Compares nodes by their raw entries with no decoding; when reached through create,
            // the array holds each node's position within its layer.
            return this.edgeIndex[((Node)o1).index()] - this.edgeIndex[((Node)o2).index()];
        }
    }

    static final class SuccessorChainComparator implements Comparator {
        private final Comparator first;
        private final Comparator rankOrder;
        private final Comparator tieOrder;
        private final Comparator tieOrder2;
        private final Comparator sideOrder;
        private final Comparator sideOrder2;
        private final int[] edgeIndex;

        SuccessorChainComparator(int[] edgeIndex, Comparator first, Comparator rankOrder, Comparator tieOrder, Comparator tieOrder2, Comparator sideOrder, Comparator sideOrder2) {
            this.edgeIndex = edgeIndex;
            this.first = first;
            this.rankOrder = rankOrder;
            this.tieOrder = tieOrder;
            this.tieOrder2 = tieOrder2;
            this.sideOrder2 = sideOrder2;
            this.sideOrder = sideOrder;
        }

        /**
         * There are three cases, depending on whether each source's edgeIndex entry is negative:
         * both are, only one is, or neither is.
         */
        public int compare(Object o1, Object o2) {
            Edge edge1 = (Edge)o1;
            Edge edge2 = (Edge)o2;
            Node successor1 = edge1.getTarget();
            Node successor2 = edge2.getTarget();
            Node source1 = edge1.getSource();
            Node source2 = edge2.getSource();
            // For a source with a negative entry, the edge next to edge1 in its in-edge list gives
            // the neighbor node; this is the following edge, or the preceding one when edge1 is
            // last. That list must hold at least two edges, otherwise edge3 is null.
            if (this.edgeIndex[source1.index()] < 0) {
                Edge edge3 = edge1.nextInEdge() == null ? edge1.prevInEdge() : edge1.nextInEdge();
                Node neighbor1 = edge3.getTarget();
                if (this.edgeIndex[source2.index()] < 0) {
                    Edge edge4 = edge2.nextInEdge() == null ? edge2.prevInEdge() : edge2.nextInEdge();
                    Node neighbor2 = edge4.getTarget();
                    // cmp1 and cmp2 tell where each successor ranks relative to its neighbor. When
                    // cmp1 is negative and cmp2 positive, edge1 sorts after edge2; when cmp1 is 0
                    // or more and cmp2 is negative, edge1 sorts first.
                    int cmp1 = this.rankOrder.compare(successor1, neighbor1);
                    int cmp2 = this.rankOrder.compare(successor2, neighbor2);
                    if (cmp1 < 0) {
                        if (cmp2 > 0) {
                            return 1;
                        }
                    } else if (cmp2 < 0) {
                        return -1;
                    }

                    // Otherwise the neighbors are compared in reversed order, then both tie
                    // comparators are applied to the neighbor edges, also reversed. The last step
                    // multiplies the source index difference by cmp1, so it returns 0 when cmp1 is
                    // 0 and flips sign when cmp1 is negative.
                    int result = this.rankOrder.compare(neighbor2, neighbor1);
                    if (result == 0) {
                        result = this.tieOrder.compare(edge4, edge3);
                        if (result == 0) {
                            result = this.tieOrder2.compare(edge4, edge3);
                            if (result == 0) {
                                return (source1.index() - source2.index()) * cmp1;
                            }
                        }
                    }
                    return result;
                } else {
                    // Only edge1 has a negative-entry source: the result compares its neighbor
                    // with its own successor and ignores edge2 entirely.
                    return this.rankOrder.compare(neighbor1, successor1);
                }
            } else if (this.edgeIndex[source2.index()] < 0) {
                // Only edge2's source is negative: the result compares edge2's successor with its
                // neighbor and ignores edge1; edge2 must not be alone in its in-edge list.
                Node neighbor2 = edge2.nextInEdge() == null ? edge2.prevInEdge().getTarget() : edge2.nextInEdge().getTarget();
                return this.rankOrder.compare(successor2, neighbor2);
            } else {
                // When neither source is negative, edges are ordered by source rank, then by both
                // side comparators, and finally by the difference of their edge indices.
                int result = this.rankOrder.compare(source1, source2);
                if (result == 0) {
                    result = this.sideOrder.compare(edge1, edge2);
                    if (result == 0) {
                        result = this.sideOrder2.compare(edge1, edge2);
                        if (result == 0) {
                            return edge1.index() - edge2.index();
                        }
                    }
                }
                return result;
            }
        }
    }

    static final class PredecessorChainComparator implements Comparator {
        private final Comparator first;
        private final Comparator rankOrder;
        private final Comparator tieOrder;
        private final Comparator tieOrder2;
        private final Comparator sideOrder;
        private final Comparator sideOrder2;
        private final int[] edgeIndex;

        PredecessorChainComparator(int[] edgeIndex, Comparator first, Comparator rankOrder, Comparator tieOrder, Comparator tieOrder2, Comparator sideOrder, Comparator sideOrder2) {
            this.edgeIndex = edgeIndex;
            this.first = first;
            this.rankOrder = rankOrder;
            this.tieOrder = tieOrder;
            this.tieOrder2 = tieOrder2;
            this.sideOrder2 = sideOrder2;
            this.sideOrder = sideOrder;
        }

        /**
         * Follows the same case analysis as SuccessorChainComparator, but first tries the two tie
         * comparators on the edges themselves.
         */
        public int compare(Object o1, Object o2) {
            Edge edge1 = (Edge)o1;
            Edge edge2 = (Edge)o2;
            Node successor1 = edge1.getTarget();
            Node successor2 = edge2.getTarget();
            // The node-based cases run only when both edge-level tie keys return 0, so an
            // edge-level difference always takes priority over rank.
            int result = this.tieOrder.compare(edge1, edge2);
            if (result == 0) {
                result = this.tieOrder2.compare(edge1, edge2);
                if (result == 0) {
                    Node source1 = edge1.getSource();
                    Node source2 = edge2.getSource();
                    if (this.edgeIndex[source1.index()] < 0) {
                        Edge edge3 = edge1.nextInEdge() == null ? edge1.prevInEdge() : edge1.nextInEdge();
                        Node neighbor1 = edge3.getTarget();
                        if (this.edgeIndex[source2.index()] < 0) {
                            Edge edge4 = edge2.nextInEdge() == null ? edge2.prevInEdge() : edge2.nextInEdge();
                            Node neighbor2 = edge4.getTarget();
                            int cmp1 = this.rankOrder.compare(successor1, neighbor1);
                            int cmp2 = this.rankOrder.compare(successor2, neighbor2);
                            if (cmp1 < 0) {
                                if (cmp2 > 0) {
                                    return 1;
                                }
                            } else if (cmp2 < 0) {
                                return -1;
                            }

                            result = this.rankOrder.compare(neighbor2, neighbor1);
                            if (result == 0) {
                                result = this.tieOrder.compare(edge4, edge3);
                                if (result == 0) {
                                    result = this.tieOrder2.compare(edge4, edge3);
                                    if (result == 0) {
                                        return (source1.index() - source2.index()) * cmp1;
                                    }
                                }
                            }
                            return result;
                        } else {
                            return this.rankOrder.compare(neighbor1, successor1);
                        }
                    } else if (this.edgeIndex[source2.index()] < 0) {
                        Node neighbor2 = edge2.nextInEdge() == null ? edge2.prevInEdge().getTarget() : edge2.nextInEdge().getTarget();
                        return this.rankOrder.compare(successor2, neighbor2);
                    } else {
                        result = this.rankOrder.compare(source1, source2);
                        if (result == 0) {
                            result = this.sideOrder.compare(edge1, edge2);
                            if (result == 0) {
                                result = this.sideOrder2.compare(edge1, edge2);
                                if (result == 0) {
                                    return edge1.index() - edge2.index();
                                }
                            }
                        }
                        return result;
                    }
                }
            }
            return result;
        }
    }

    static final class NodeChainComparator implements Comparator {
        final Comparator rankOrder;
        final Comparator tieOrder;
        final Comparator sideOrder;
        final int[] edgeIndex;

        NodeChainComparator(int[] edgeIndex, Comparator rankOrder, Comparator tieOrder, Comparator sideOrder) {
            this.edgeIndex = edgeIndex;
            this.rankOrder = rankOrder;
            this.tieOrder = tieOrder;
            this.sideOrder = sideOrder;
        }

        /**
         * Edges are keyed on their targets. The neighbor-based branches use out-edges and their
         * sources, and compare sources rather than targets.
         */
        public int compare(Object o1, Object o2) {
            Edge edge1 = (Edge)o1;
            Edge edge2 = (Edge)o2;
            Node target1 = edge1.getTarget();
            Node target2 = edge2.getTarget();
            // Edges into the same target are ordered by tieOrder and then sideOrder, with no index
            // fallback, so two such edges can compare as equal.
            if (target1 == target2) {
                int result = this.tieOrder.compare(edge1, edge2);
                if (result == 0) {
                    return this.sideOrder.compare(edge1, edge2);
                } else {
                    return result;
                }
            } else if (this.edgeIndex[target1.index()] < 0) {
                // The adjacent out-edge, meaning the next one, or the previous one when edge1 is
                // last, supplies source1; edge1's out-edge list must hold at least two edges.
                Edge edge3 = edge1.nextOutEdge() == null ? edge1.prevOutEdge() : edge1.nextOutEdge();
                Node source1 = edge3.getSource();
                if (this.edgeIndex[target2.index()] < 0) {
                    Edge edge4 = edge2.nextOutEdge() == null ? edge2.prevOutEdge() : edge2.nextOutEdge();
                    Node source2 = edge4.getSource();
                    int cmp1 = this.rankOrder.compare(edge1.getSource(), source1);
                    int cmp2 = this.rankOrder.compare(edge2.getSource(), source2);
                    if (cmp1 < 0) {
                        if (cmp2 > 0) {
                            return 1;
                        }
                    } else if (cmp2 < 0) {
                        return -1;
                    }

                    int result = this.rankOrder.compare(source2, source1);
                    if (result == 0) {
                        result = this.tieOrder.compare(edge4, edge3);
                        if (result == 0) {
                            result = this.sideOrder.compare(edge4, edge3);
                            if (result == 0) {
                                // The target index difference is scaled by cmp1, so it yields 0
                                // whenever edge1's own source ties with its neighbor.
                                return (target1.index() - target2.index()) * cmp1;
                            }
                        }
                    }
                    return result;
                } else {
                    return this.rankOrder.compare(source1, edge1.getSource());
                }
            } else if (this.edgeIndex[target2.index()] < 0) {
                Node source2 = edge2.nextOutEdge() == null ? edge2.prevOutEdge().getSource() : edge2.nextOutEdge().getSource();
                return this.rankOrder.compare(edge2.getSource(), source2);
            } else {
                // Distinct targets whose entries are not negative are ordered by rankOrder alone.
                return this.rankOrder.compare(target1, target2);
            }
        }
    }

    static final class ReverseSuccessorChainComparator implements Comparator {
        private final Comparator first;
        private final Comparator rankOrder;
        private final Comparator tieOrder;
        private final Comparator tieOrder2;
        private final Comparator sideOrder;
        private final Comparator sideOrder2;
        private final int[] edgeIndex;

        ReverseSuccessorChainComparator(int[] edgeIndex, Comparator first, Comparator rankOrder, Comparator tieOrder, Comparator tieOrder2, Comparator sideOrder, Comparator sideOrder2) {
            this.edgeIndex = edgeIndex;
            this.first = first;
            this.rankOrder = rankOrder;
            this.tieOrder = tieOrder;
            this.tieOrder2 = tieOrder2;
            this.sideOrder2 = sideOrder2;
            this.sideOrder = sideOrder;
        }

        /**
         * Mirror of SuccessorChainComparator: it tests the targets' entries, finds neighbors
         * through out-edges and their sources, and in the final case ranks targets. Here
         * successor1 and successor2 hold the edges' sources.
         */
        public int compare(Object o1, Object o2) {
            Edge edge1 = (Edge)o1;
            Edge edge2 = (Edge)o2;
            Node successor1 = edge1.getSource();
            Node successor2 = edge2.getSource();
            Node target1 = edge1.getTarget();
            Node target2 = edge2.getTarget();
            if (this.edgeIndex[target1.index()] < 0) {
                Edge edge3 = edge1.nextOutEdge() == null ? edge1.prevOutEdge() : edge1.nextOutEdge();
                Node neighbor1 = edge3.getSource();
                if (this.edgeIndex[target2.index()] < 0) {
                    Edge edge4 = edge2.nextOutEdge() == null ? edge2.prevOutEdge() : edge2.nextOutEdge();
                    Node neighbor2 = edge4.getSource();
                    int cmp1 = this.rankOrder.compare(successor1, neighbor1);
                    int cmp2 = this.rankOrder.compare(successor2, neighbor2);
                    if (cmp1 < 0) {
                        if (cmp2 > 0) {
                            return 1;
                        }
                    } else if (cmp2 < 0) {
                        return -1;
                    }

                    int result = this.rankOrder.compare(neighbor2, neighbor1);
                    if (result == 0) {
                        result = this.tieOrder.compare(edge4, edge3);
                        if (result == 0) {
                            result = this.tieOrder2.compare(edge4, edge3);
                            if (result == 0) {
                                return (target1.index() - target2.index()) * cmp1;
                            }
                        }
                    }
                    return result;
                } else {
                    return this.rankOrder.compare(neighbor1, successor1);
                }
            } else if (this.edgeIndex[target2.index()] < 0) {
                Node neighbor2 = edge2.nextOutEdge() == null ? edge2.prevOutEdge().getSource() : edge2.nextOutEdge().getSource();
                return this.rankOrder.compare(successor2, neighbor2);
            } else {
                // When neither target is negative, edges are ordered by target rank, then by both
                // side comparators, and finally by the difference of their edge indices.
                int result = this.rankOrder.compare(target1, target2);
                if (result == 0) {
                    result = this.sideOrder.compare(edge1, edge2);
                    if (result == 0) {
                        result = this.sideOrder2.compare(edge1, edge2);
                        if (result == 0) {
                            return edge1.index() - edge2.index();
                        }
                    }
                }
                return result;
            }
        }
    }

    static final class ReversePredecessorChainComparator implements Comparator {
        private final Comparator first;
        private final Comparator rankOrder;
        private final Comparator tieOrder;
        private final Comparator tieOrder2;
        private final Comparator sideOrder;
        private final Comparator sideOrder2;
        private final int[] edgeIndex;

        ReversePredecessorChainComparator(int[] edgeIndex, Comparator first, Comparator rankOrder, Comparator tieOrder, Comparator tieOrder2, Comparator sideOrder, Comparator sideOrder2) {
            this.edgeIndex = edgeIndex;
            this.first = first;
            this.rankOrder = rankOrder;
            this.tieOrder = tieOrder;
            this.tieOrder2 = tieOrder2;
            this.sideOrder2 = sideOrder2;
            this.sideOrder = sideOrder;
        }

        /**
         * Checks the two edge-level tie comparators first, then applies the same cases as
         * ReverseSuccessorChainComparator.
         */
        public int compare(Object o1, Object o2) {
            Edge edge1 = (Edge)o1;
            Edge edge2 = (Edge)o2;
            Node successor1 = edge1.getSource();
            Node successor2 = edge2.getSource();
            int result = this.tieOrder.compare(edge1, edge2);
            if (result == 0) {
                result = this.tieOrder2.compare(edge1, edge2);
                if (result == 0) {
                    Node target1 = edge1.getTarget();
                    Node target2 = edge2.getTarget();
                    if (this.edgeIndex[target1.index()] < 0) {
                        Edge edge3 = edge1.nextOutEdge() == null ? edge1.prevOutEdge() : edge1.nextOutEdge();
                        Node neighbor1 = edge3.getSource();
                        if (this.edgeIndex[target2.index()] < 0) {
                            Edge edge4 = edge2.nextOutEdge() == null ? edge2.prevOutEdge() : edge2.nextOutEdge();
                            Node neighbor2 = edge4.getSource();
                            // As in the other chain comparators, opposite signs of cmp1 and cmp2
                            // decide the order before any neighbor is compared.
                            int cmp1 = this.rankOrder.compare(successor1, neighbor1);
                            int cmp2 = this.rankOrder.compare(successor2, neighbor2);
                            if (cmp1 < 0) {
                                if (cmp2 > 0) {
                                    return 1;
                                }
                            } else if (cmp2 < 0) {
                                return -1;
                            }

                            result = this.rankOrder.compare(neighbor2, neighbor1);
                            if (result == 0) {
                                result = this.tieOrder.compare(edge4, edge3);
                                if (result == 0) {
                                    result = this.tieOrder2.compare(edge4, edge3);
                                    if (result == 0) {
                                        return (target1.index() - target2.index()) * cmp1;
                                    }
                                }
                            }
                            return result;
                        } else {
                            return this.rankOrder.compare(neighbor1, successor1);
                        }
                    } else if (this.edgeIndex[target2.index()] < 0) {
                        Node neighbor2 = edge2.nextOutEdge() == null ? edge2.prevOutEdge().getSource() : edge2.nextOutEdge().getSource();
                        return this.rankOrder.compare(successor2, neighbor2);
                    } else {
                        result = this.rankOrder.compare(target1, target2);
                        if (result == 0) {
                            result = this.sideOrder.compare(edge1, edge2);
                            if (result == 0) {
                                result = this.sideOrder2.compare(edge1, edge2);
                                if (result == 0) {
                                    return edge1.index() - edge2.index();
                                }
                            }
                        }
                        return result;
                    }
                }
            }
            return result;
        }
    }

    static final class MirrorChainComparator implements Comparator {
        final int[] edgeIndex;
        final Comparator rankOrder;
        final Comparator tieOrder;
        final Comparator sideOrder;

        MirrorChainComparator(int[] edgeIndex, Comparator rankOrder, Comparator tieOrder, Comparator sideOrder) {
            this.edgeIndex = edgeIndex;
            this.rankOrder = rankOrder;
            this.tieOrder = tieOrder;
            this.sideOrder = sideOrder;
        }

        /**
         * Mirror of NodeChainComparator keyed on sources: target1 and target2 hold the edges'
         * sources, and neighbors come from in-edges and their targets.
         */
        public int compare(Object o1, Object o2) {
            Edge edge1 = (Edge)o1;
            Edge edge2 = (Edge)o2;
            Node target1 = edge1.getSource();
            Node target2 = edge2.getSource();
            // Edges from the same source fall back to tieOrder and then sideOrder only, so two of
            // them can compare as equal.
            if (target1 == target2) {
                int result = this.tieOrder.compare(edge1, edge2);
                if (result == 0) {
                    return this.sideOrder.compare(edge1, edge2);
                } else {
                    return result;
                }
            } else if (this.edgeIndex[target1.index()] < 0) {
                // The adjacent in-edge, meaning the next one, or the previous one when edge1 is
                // last, supplies the neighbor; the list must hold at least two edges.
                Edge edge3 = edge1.nextInEdge() == null ? edge1.prevInEdge() : edge1.nextInEdge();
                Node source1 = edge3.getTarget();
                if (this.edgeIndex[target2.index()] < 0) {
                    Edge edge4 = edge2.nextInEdge() == null ? edge2.prevInEdge() : edge2.nextInEdge();
                    Node source2 = edge4.getTarget();
                    int cmp1 = this.rankOrder.compare(edge1.getTarget(), source1);
                    int cmp2 = this.rankOrder.compare(edge2.getTarget(), source2);
                    if (cmp1 < 0) {
                        if (cmp2 > 0) {
                            return 1;
                        }
                    } else if (cmp2 < 0) {
                        return -1;
                    }

                    int result = this.rankOrder.compare(source2, source1);
                    if (result == 0) {
                        result = this.tieOrder.compare(edge4, edge3);
                        if (result == 0) {
                            result = this.sideOrder.compare(edge4, edge3);
                            if (result == 0) {
                                return (target1.index() - target2.index()) * cmp1;
                            }
                        }
                    }
                    return result;
                } else {
                    return this.rankOrder.compare(source1, edge1.getTarget());
                }
            } else if (this.edgeIndex[target2.index()] < 0) {
                Node source2 = edge2.nextInEdge() == null ? edge2.prevInEdge().getTarget() : edge2.nextInEdge().getTarget();
                return this.rankOrder.compare(edge2.getTarget(), source2);
            } else {
                // Distinct sources whose entries are not negative are ordered by rankOrder alone.
                return this.rankOrder.compare(target1, target2);
            }
        }
    }
}
