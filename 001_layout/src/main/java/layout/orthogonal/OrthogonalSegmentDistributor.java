/*
 * Moves apart vertical edge segments that lie within MIN_SEPARATION of each other in x and overlap
 * in y, so each gets its own x. doLayout first sweeps the graph directly and again through a
 * MirrorTransform listener, and every y-overlapping cluster votes on the order of its segments
 * into one triangular byte table; solveOrder turns the votes into an acyclic ranking in
 * primaryOrder and secondaryOrder. Two more sweeps then hand each cluster, with profiles of the
 * obstacles to its left and right, to the nested ConstraintSolver and write the results into the
 * path points. The ranking must exist first, because segmentComparator reads it.
 */
package layout.orthogonal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.dominators.Acyclic;
import geom.EdgeIterator;
import geom.Point;
import geom.Segment;
import geom.Segment2;
import app.labellayout.AbstractLayoutStage;
import app.labellayout.Bend;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.labellayout.MirrorTransform;
import app.labellayout.NodeLayout;
import app.layout.LayoutKeys;
import app.util.MapBase;
import graph.sorting.IndexedIntQueue;
import graph.sorting.PriorityQueue;

/**
 * Each run keeps its state in instance fields (graph, the two order arrays, currentPhase,
 * secondPass), so one instance must not lay out two graphs at the same time.
 */
public class OrthogonalSegmentDistributor extends AbstractLayoutStage {

    /**
     * Data provider key for the edges whose segments may be moved.
     */
    public final static Object AFFECTED_EDGES_KEY;

    /**
     * Tolerance with three uses: treating a segment as vertical, accepting the solver's leftover
     * shortfall as zero, and matching a label bend point to an edge end point.
     */
    private final static double EPSILON = 0.001;

    /**
     * A segment joins the current group while its x lies less than this far from the x of the
     * group's first segment. Example: a group opened at x = 100 takes a segment at 104.9, but a
     * segment at 105 opens a new group.
     */
    private final static double MIN_SEPARATION = 5.0;
    /**
     * Extra y added above and below a node side when it enters a profile: on the west side in
     * buildProfile and on the east side in buildLocalProfile.
     */
    private final static double EDGE_MARGIN = 2.0;

    static {
        AFFECTED_EDGES_KEY = "y.layout.router.OrthogonalSegmentDistributionStage.AFFECTED_EDGES";
    }

    /**
     * Set by doLayout and read later by solveOrder and addGroupConstraints for the edge count, and
     * by solveWidths to store new path points.
     */
    private LayoutGraph graph;
    /**
     * When true, collectSegments locks the first and last segment of every edge, so they are never
     * moved.
     */
    private boolean ignoreEnds;

    /** The comparator used to define the order of the segments for the ConstraintSolver. */
    private Comparator segmentComparator = new Comparator() {
        // Compares two segment events by the rank solveOrder gave their edges: a segment whose
        // start y is at least its end y uses primaryOrder, any other segment uses secondaryOrder.
        // Example: ranks -4 and -2 give -2, so the first segment sorts earlier. Both arrays must
        // already have been filled by solveOrder.
        public int compare(Object arg0, Object arg1) {
            SegmentEvent eva = (SegmentEvent) arg0;
            Segment segA = eva.getSegment();
            boolean decreasingA = segA.start().getY() >= segA.end().getY();
            SegmentEvent evb = (SegmentEvent) arg1;
            Segment segB = evb.getSegment();
            boolean decreasingB = segB.start().getY() >= segB.end().getY();
            return (decreasingA ? primaryOrder[eva.edge.getIndex()]
                    : secondaryOrder[eva.edge.getIndex()])
                    - (decreasingB ? primaryOrder[evb.edge.getIndex()]
                            : secondaryOrder[evb.edge.getIndex()]);
        }
    };

    /**
     * Indexed by edge index; holds the negated poll position of the edge's slot in the first half
     * of solveOrder's graph.
     */
    private int[] primaryOrder;
    /**
     * Same for the edge's slot in the second half, at index edge + edgeCount.
     */
    private int[] secondaryOrder;

    /**
     * The initial distance between two segments.
     */
    private double spacing = 10;

    /**
     * Data provider key for the affected edges.
     */
    private Object edgeKey = AFFECTED_EDGES_KEY;

    /**
     * Whether the segment positions are snapped to a grid of size
     * initialWidth.
     */
    private boolean widthAdjust;

    /**
     * The initial grid size used in the width adjustment mode.
     * @see #setWidthAdjust(boolean)
     */
    private double initialWidth = 10;

    /**
     * Whether the placement is repeated with halved grid sizes in the width
     * adjustment mode.
     */
    private boolean repeatWidth = true;

    /**
     * Whether the spacing between the segments is repeatedly reduced until
     * the constraint system can be solved.
     */
    private boolean refineSpacing = true;

    /**
     * Mirror phase handed to the bend offsets.
     */
    private byte currentPhase;

    /**
     * Grid origin used while tracks are assigned on the unmirrored graph.
     */
    private double startOffset;

    /**
     * Grid origin used while tracks are assigned on the mirrored graph.
     */
    private double endOffset;

    /**
     * True while tracks are assigned on the unmirrored graph.
     */
    private boolean secondPass;

    public OrthogonalSegmentDistributor() {
    }

    /**
     * Any graph is accepted when no core listener is set; otherwise the core listener decides.
     */
    public boolean canLayout(LayoutGraph graph) {
        LayoutListener listener = getCoreListener();
        return listener == null || listener.accepts(graph);
    }

    public void doLayout(LayoutGraph graph) {
        this.graph = graph;
        applyCore(graph);

        // Nothing is distributed when the graph reports no bends at all.
        if (graph.getBendCount() == 0) {
            return;
        }

        // X counts two order slots per edge: slot e for one direction of edge e's segments and
        // slot e + edgeCount for the other. The table keeps one vote byte per unordered slot pair;
        // with 3 edges X is 6 and the table has 15 entries.
        int X = graph.getEdgeCount() * 2;
        final byte[] pairwiseConstraints = new byte[X * (X - 1) / 2];
        // Phase 0 tells hasBlockingLabel which Bend offsets to read on the graph as given.
        this.currentPhase = 0;
        addPairwiseConstraints(graph, pairwiseConstraints);
        // The listener repeats the vote collection with phase 3 on the graph the transform hands
        // it, writing into the same table, so both sweeps add up in one tally.
        MirrorTransform mirror = new MirrorTransform((byte) 3);
        mirror.addListener(new LayoutListener() {
            public boolean canLayout(LayoutGraph graph) {
                return true;
            }

            public void doLayout(LayoutGraph graph) {
                currentPhase = 3;
                addPairwiseConstraints(graph, pairwiseConstraints);
            }

        });
        mirror.apply(graph);

        // The ranking is computed once from the complete tally, before any track is assigned,
        // since segmentComparator inside the solver reads primaryOrder and secondaryOrder.
        solveOrder(pairwiseConstraints);

        // assign tracks
        secondPass = true;
        // secondPass is true for this direct sweep, so solveWidths uses startOffset as grid
        // origin; it is set false before the mirrored sweep runs, which then uses endOffset.
        this.currentPhase = 0;
        assignTracks(graph);
        // A fresh transform carries the track listener; the first one still holds the vote
        // listener.
        mirror = new MirrorTransform((byte) 3);
        secondPass = false;
        mirror.addListener(new LayoutListener() {
            public boolean canLayout(LayoutGraph graph) {
                return true;
            }

            public void doLayout(LayoutGraph graph) {
                currentPhase = 3;
                assignTracks(graph);
            }

        });
        mirror.apply(graph);
    }

    /**
     * Builds the sweep from every vertical segment of the graph and both vertical sides of every
     * node, sorts it by x with the tie rules of SweepEvent.compareTo, and lets recordPairwise cast
     * the votes.
     */
    private void addPairwiseConstraints(LayoutGraph graph,
            final byte[] pairwiseConstraints) {
        List events = collectSegments(graph);
        events.addAll(createEndpointEvents(graph));
        Collections.sort(events);
        recordPairwise(events, pairwiseConstraints);

    }

    /**
     * Events are rebuilt from the current path points for this pass, then buildProfile moves the
     * segments.
     */
    private void assignTracks(LayoutGraph graph) {
        List events = collectSegments(graph);
        events.addAll(createEndpointEvents(graph));
        Collections.sort(events);
        buildProfile(events);
    }

    /**
     * Sweeps the events left to right and records in topProfile, per y range, the x of node sides
     * and of segments already passed. Segments gather into groups by x; a group goes to placeGroup
     * as soon as a node side or a segment at least MIN_SEPARATION beyond the group's first x
     * arrives, with i as the index of that event so the local profile can look ahead from there.
     */
    private void buildProfile(List events) {
        List list = new ArrayList();
        // x of the first segment of the current group; starting at -Double.MAX_VALUE makes the
        // first segment open a group.
        double lastx = -Double.MAX_VALUE;

        // The profile's default value is -Double.MAX_VALUE, which ConstraintSolver.buildProfiles
        // reads as its floor, so y ranges with nothing to the left impose no bound.
        Segment2 topProfile = new Segment2(-Double.MAX_VALUE);

        for (int i = 0; i < events.size(); i++) {
            SweepEvent ev = (SweepEvent) events.get(i);
            byte type = ev.getType();
            if (type == SweepEvent.KIND_SEGMENT) {
                // A segment close to lastx joins the group; otherwise the finished group is placed
                // first and this segment opens a new one.
                if (Math.abs(ev.getPosition() - lastx) < MIN_SEPARATION) {
                    list.add(ev);
                } else {
                    if (list.size() > 0) {
                        // placeGroup clears the list, so the add below starts the next group with
                        // this segment alone.
                        placeGroup(list, topProfile, i, events);
                    }
                    list.add(ev);
                    lastx = ev.getPosition();
                }
            } else if (type == SweepEvent.KIND_NODE_WEST) {
                // A node side closes the current group before the side is recorded, so the group
                // is placed against a profile that does not yet contain this node.
                if (list.size() > 0) {
                    placeGroup(list, topProfile, i, events);
                }
                NodeEvent nodeEvent = (NodeEvent) ev;
                // The west side enters widened by EDGE_MARGIN at both ends; a node spanning y 50
                // to 80 is recorded from 48 to 82.
                topProfile
                        .add(nodeEvent.getPlacement().start().getY() - EDGE_MARGIN,
                                nodeEvent.getPlacement().end().getY() + EDGE_MARGIN, ev
                                        .getPosition());
            } else if (type == SweepEvent.KIND_NODE_EAST) {
                if (list.size() > 0) {
                    placeGroup(list, topProfile, i, events);
                }
                NodeEvent nodeEvent = (NodeEvent) ev;
                // The east side enters with the node's exact y range.
                topProfile.add(nodeEvent.getPlacement().start().getY(), nodeEvent.getPlacement()
                        .end().getY(), ev.getPosition());
            }
        }
        // Places the last group; with i equal to events.size(), buildLocalProfile finds no further
        // events to scan.
        placeGroup(list, topProfile, events.size(), events);
    }

    /**
     * Groups segments exactly as buildProfile does, but each group of two or more only votes
     * through recordGroupPairs; nothing moves, and node sides merely end groups.
     */
    private void recordPairwise(List events, final byte[] pairwiseConstraints) {
        List list = new ArrayList();
        double lastx = -Double.MAX_VALUE;
        for (int i = 0; i < events.size(); i++) {
            SweepEvent ev = (SweepEvent) events.get(i);
            byte type = ev.getType();
            if (type == SweepEvent.KIND_SEGMENT) {
                if (Math.abs(ev.getPosition() - lastx) < MIN_SEPARATION) {
                    list.add(ev);
                } else {
                    if (list.size() > 1) {
                        recordGroupPairs(list, pairwiseConstraints);
                    }
                    // The list is cleared here because recordGroupPairs, unlike placeGroup, leaves
                    // it intact.
                    list.clear();
                    list.add(ev);
                    lastx = ev.getPosition();
                }
            } else if (type == SweepEvent.KIND_NODE_WEST) {
                if (list.size() > 1) {
                    recordGroupPairs(list, pairwiseConstraints);
                }
                list.clear();
            } else if (type == SweepEvent.KIND_NODE_EAST) {
                if (list.size() > 1) {
                    recordGroupPairs(list, pairwiseConstraints);
                }
                list.clear();
            }
        }
        if (list.size() > 1) {
            recordGroupPairs(list, pairwiseConstraints);
        }
        list.clear();
    }


    /* Compute segment ordering */

    private void solveOrder(final byte[] pairwiseConstraints) {
        // Builds a directed graph with one node per order slot and, for each pair whose vote is
        // not zero, an edge from the winning slot to the other. Example: the entry for pair (3, 1)
        // holding 2 adds an edge from slot 3 to slot 1.
        Graph g = new Graph();
        Node[] nn = new Node[graph.getEdgeCount() * 2];
        for (int i = 0; i < graph.getEdgeCount() * 2; i++) {
            nn[i] = g.createNode();
        }
        for (int i = 1; i < graph.getEdgeCount() * 2; i++) {
            for (int j = 0; j < i; j++) {
                // Pair (i, j) with i > j sits at i(i - 1)/2 + j, the layout setOrderBit writes;
                // for i = 4, j = 2 that is entry 8.
                byte b = pairwiseConstraints[i * (i - 1) / 2 + j];

                if (b > 0) {
                    g.createEdge(nn[i], nn[j]);
                } else if (b < 0) {
                    g.createEdge(nn[j], nn[i]);
                }
            }
        }
        // gc2 equals the edge count, so slots s and s ± gc2 always belong to the same edge.
        int[] num = new int[g.nodeCount()];
        int gc2 = g.nodeCount() / 2;
        boolean changed = true;
        // Removes order edges until Acyclic.dfsNumbering gives no edge a source numbered below its
        // target. Each such edge is dropped together with the edge getEdgeFrom returns between the
        // two opposite slots, and the numbering is recomputed after every single removal.
        while (changed) {
            changed = false;
            Acyclic.dfsNumbering(g, num);
            EdgeCursor ec = g.edges();
            while (ec.valid()) {
                Edge e = ec.edge();
                int si = e.getSource().index();
                int ti = e.getTarget().index();
                if (num[si] < num[ti]) {
                    int osi = si >= gc2 ? (si - gc2) : (si + gc2);
                    int oti = ti >= gc2 ? (ti - gc2) : (ti + gc2);
                    g.removeEdge(e);
                    g.removeEdge(nn[osi].getEdgeFrom(nn[oti]));
                    changed = true;
                    // The cursor is abandoned after a removal, since the numbering no longer
                    // matches the graph.
                    break;
                }
                ec.advance();
            }
        }

        // Ranks the slots in topological order: slots without incoming edges are queued first,
        // every other slot once its last incoming edge has been consumed. A slot whose opposite
        // slot already has a number is queued under that number negated; any other slot gets the
        // next fresh rank.
        PriorityQueue pq = new IndexedIntQueue(g);
        int rank = 1;
        int[] indegree = new int[g.nodeCount()];
        // Zero marks a slot that has neither a rank nor a poll position yet.
        for (int i = 0; i < num.length; i++) {
            num[i] = 0;
        }
        for (int i = 0; i < nn.length; i++) {
            Node n = nn[i];
            if (n.inDegree() == 0) {
                // the node that stands for the other end of the same edge
                int opposite = i < gc2 ? (i + gc2) : (i - gc2);
                if (num[opposite] != 0) {
                    num[i] = -num[opposite];
                    pq.insert(n, num[i]);
                } else {
                    num[i] = rank;
                    pq.insert(n, rank++);
                }
            } else {
                indegree[i] = n.inDegree();
            }
        }

        // position counts polls from 1; the polled slot's num is overwritten with it, so later
        // opposite-slot lookups see the poll position.
        int position = 1;
        while (!pq.isEmpty()) {
            Node n = pq.poll();
            num[n.index()] = position++;
            // degm holds the in-degree before the decrement, so degm == 1 means this edge was the
            // last one into m and m can now be queued.
            for (Edge e = n.lastOutEdge(); e != null; e = e.getPrevOut()) {
                Node m = e.getTarget();
                int degm = indegree[m.index()];
                indegree[m.index()]--;
                if (degm == 1) {
                    Node r = m.index() < gc2 ? nn[m.index() + gc2]
                            : nn[m.index() - gc2];
                    if (num[r.index()] != 0) {
                        pq.insert(m, -num[r.index()]);
                    } else {
                        num[m.index()] = rank;
                        pq.insert(m, rank++);
                    }
                }
            }
        }

        // Negating makes a slot polled later compare smaller in segmentComparator: poll positions
        // 1 and 3 become -1 and -3.
        for (int i = 0; i < num.length; i++) {
            num[i] = -num[i];
        }
        // copy results
        primaryOrder = new int[graph.getEdgeCount()];
        // Slots below the edge count fill primaryOrder and the rest fill secondaryOrder, both
        // indexed by edge index.
        secondaryOrder = new int[graph.getEdgeCount()];
        System.arraycopy(num, 0, primaryOrder, 0, primaryOrder.length);
        System.arraycopy(num, primaryOrder.length, secondaryOrder, 0,
                secondaryOrder.length);

    }


    /**
     * Returns the graph's data map stored under edgeKey; without one it returns a fallback map
     * whose getBoolean is true for any Edge and false for anything else.
     */
    private DataMap2 edgeFilterFor(LayoutGraph graph) {
        DataMap2 edgeFilter = graph.getDataMap(edgeKey);
        if (edgeFilter == null) {
            edgeFilter = new MapBase() {
                public boolean getBoolean(Object domainItem) {
                    if (domainItem instanceof Edge) {
                        return true;
                    }
                    return false;
                }
            };
        }
        return edgeFilter;
    }

    /**
     * Splits a group of nearly aligned segments into clusters whose y ranges overlap and solves
     * each cluster of two or more with solveWidths; a lone segment and every locked segment are
     * only recorded in topProfile as obstacles. Both return paths clear list.
     */
    private void placeGroup(List list, Segment2 topProfile, int i, List events) {
        // first deal with single items
        if (list.size() < 2) {
            if (list.size() > 0) {
                addSingleSegment(topProfile, (SegmentEvent) list.get(0));
            }
            list.clear();
            return;
        }

        // sort the end positions of the segments, keeping whether they are
        // start or end

        List ends = new ArrayList(list.size() * 2);
        SegmentEvent seg;
        for (Iterator it = list.iterator(); it.hasNext();) {
            seg = (SegmentEvent) it.next();
            // Locked segments stay where they are but become obstacles for the segments placed
            // after them.
            if (seg.isLocked()) {
                addSingleSegment(topProfile, seg);
                continue;
            }
            double start = seg.getSegment().start().getY();
            double end = seg.getSegment().end().getY();
            // Each unlocked segment contributes a START at its smaller y and an END at its larger
            // y, whichever way it runs.
            if (start <= end) {
                ends.add(new EndpointEvent(SweepEvent.KIND_START, start, seg));
                ends.add(new EndpointEvent(SweepEvent.KIND_END, end, seg));
            } else {
                ends.add(new EndpointEvent(SweepEvent.KIND_START, end, seg));
                ends.add(new EndpointEvent(SweepEvent.KIND_END, start, seg));
            }
        }
        // Because an END sorts before a START at equal y, segments that only touch, such as 0..5
        // and 5..10, end up in separate clusters.
        Collections.sort(ends);

        // openCount is the number of segments whose y range is open at the current point of this
        // second sweep; its return to zero closes a cluster.
        int openCount = 0;
        double groupStart = 0;
        double groupEnd = 0;
        List overlapping = new ArrayList();

        for (Iterator it = ends.iterator(); it.hasNext();) {
            EndpointEvent ev = (EndpointEvent) it.next();
            if (ev.getType() == SweepEvent.KIND_START) {
                // overlap detection
                if (openCount == 0) {
                    groupStart = ev.getPosition();
                } else {
                    groupStart = Math.min(ev.getPosition(), groupStart);
                }
                overlapping.add(ev.getOwner());
                openCount++;
            } else {
                openCount--;

                groupEnd = Math.max(ev.getPosition(), groupEnd);

                // openCount == 0 -> the overlapping group is complete
                if (openCount == 0) {
                    if (overlapping.size() > 1) {
                        // The local profile covers the cluster's y range widened by 10 on each
                        // side, and its look-ahead starts at event i, the one that closed the
                        // group.
                        Segment2 profile = buildLocalProfile(i, events,
                                overlapping, groupStart - 10.0,
                                groupEnd + 10.0);
                        solveWidths(overlapping, topProfile, profile);
                    }
                    overlapping.clear();
                }
            }
        }
        list.clear();
    }

    /**
     * Records the segment's y range, ordered low to high, at its start x in the sweep profile
     * without moving it.
     */
    private void addSingleSegment(Segment2 topProfile, SegmentEvent seg) {
        double start = seg.getSegment().start().getY();
        double end = seg.getSegment().end().getY();
        topProfile.add(Math.min(start, end), Math.max(start, end), seg
                .getSegment().start().getX());
    }

    /**
     * Splits a group into clusters exactly as placeGroup does, but locked segments are left out
     * entirely, and each cluster of two or more casts pairwise votes through addGroupConstraints
     * instead of being placed.
     */
    private void recordGroupPairs(List list, final byte[] pairwiseConstraints) {
        // sort the end positions of the segments, keeping whether they are
        // start or end

        List ends = new ArrayList(list.size() * 2);
        SegmentEvent seg;
        for (Iterator it = list.iterator(); it.hasNext();) {
            seg = (SegmentEvent) it.next();
            if (seg.isLocked()) {
                continue;
            }
            double start = seg.getSegment().start().getY();
            double end = seg.getSegment().end().getY();
            if (start <= end) {
                ends.add(new EndpointEvent(SweepEvent.KIND_START, start, seg));
                ends.add(new EndpointEvent(SweepEvent.KIND_END, end, seg));
            } else {
                ends.add(new EndpointEvent(SweepEvent.KIND_START, end, seg));
                ends.add(new EndpointEvent(SweepEvent.KIND_END, start, seg));
            }
        }
        Collections.sort(ends);

        int openCount = 0;
        double groupStart = 0;
        double groupEnd = 0;
        List overlapping = new ArrayList();
        for (Iterator it = ends.iterator(); it.hasNext();) {
            EndpointEvent ev = (EndpointEvent) it.next();
            if (ev.getType() == SweepEvent.KIND_START) {
                // overlap detection
                if (openCount == 0) {
                    groupStart = ev.getPosition();
                } else {
                    groupStart = Math.min(ev.getPosition(), groupStart);
                }

                overlapping.add(ev.getOwner());
                openCount++;
            } else {
                openCount--;

                groupEnd = Math.max(ev.getPosition(), groupEnd);

                // openCount == 0 -> the overlapping group is complete
                if (openCount == 0) {
                    if (overlapping.size() > 1) {
                        addGroupConstraints(overlapping, pairwiseConstraints);
                    }
                    overlapping.clear();
                }
            }
        }
    }

    /**
     * Builds the right-hand obstacles of a cluster for y from start to end by scanning events from
     * index i onward: node sides that overlap the range, clipped to it, and a closing barrier at
     * the x where the scan stopped. The scan stops beyond limit, or beyond epsilon when some
     * cluster segment is the first or last of its edge.
     */
    private Segment2 buildLocalProfile(int i, List events, List overlapping,
            double start, double end) {
        SegmentEvent seg;

        int size = overlapping.size();
        // epsilon stays -Double.MAX_VALUE unless a cluster segment is its edge's first or last. In
        // that case the scan runs up to one past the right side of the node at that end of the
        // edge, taking the largest such value.
        double epsilon = -Double.MAX_VALUE;
        for (Iterator it = overlapping.iterator(); it.hasNext();) {
            seg = (SegmentEvent) it.next();
            Edge e = seg.getEdge();

            if (seg.isFirst()) {
                NodeLayout l = ((LayoutGraph) e.getGraph())
                        .getNodeLayout(e.getSource());
                epsilon = Math.max(epsilon, l.getX() + l.getWidth() + 1);
            }

            if (seg.isLast()) {
                NodeLayout l = ((LayoutGraph) e.getGraph())
                        .getNodeLayout(e.getTarget());
                epsilon = Math.max(epsilon, l.getX() + l.getWidth() + 1);
            }
        }
        Segment2 local = new Segment2(Double.MAX_VALUE);
        // Without end segments the scan reaches spacing × (size + 1) beyond the event before i.
        // Example: that event at x = 100, spacing 10 and three segments give limit 140.
        double limit = ((SweepEvent) events.get(i - 1)).getPosition()
                + getSpacing() * (size + 1);
        // last starts at limit so the barrier lands there when no event is scanned, as happens
        // when i equals events.size().
        double last = limit;
        for (int j = i; j < events.size(); j++) {
            SweepEvent ev = (SweepEvent) events.get(j);
            last = ev.getPosition();
            if (epsilon > -Double.MAX_VALUE) {
                if (last > epsilon) {
                    break;
                }
            } else if (last > limit) {
                break;
            }

            byte type = ev.getType();
            // West sides enter with the node's exact y range and east sides widened by
            // EDGE_MARGIN; both are skipped unless they overlap start..end, and are clipped to it.
            // Example: a side from 20 to 60 against a range 30 to 50 enters as 30 to 50.
            if (type == SweepEvent.KIND_NODE_WEST) {
                NodeEvent e = (NodeEvent) ev;
                double yPointStart = e.getPlacement().start().getY();
                double yPointEnd = e.getPlacement().end().getY();
                if (yPointEnd > start && yPointStart < end) {
                    local.insert(Math.max(start, yPointStart), Math.min(yPointEnd,
                            end), ev.getPosition());
                }
            } else if (type == SweepEvent.KIND_NODE_EAST) {
                NodeEvent e = (NodeEvent) ev;
                double yPointStart = e.getPlacement().start().getY()
                        - EDGE_MARGIN;
                double yPointEnd = e.getPlacement().end().getY() + EDGE_MARGIN;

                if (yPointEnd > start && yPointStart < end) {
                    local.insert(Math.max(yPointStart, start), Math.min(yPointEnd,
                            end), ev.getPosition());
                }
            }
        }
        // The closing barrier reaches 20 beyond each end of the range, so the right profile covers
        // the whole range even where no node side was found.
        local.insert(start - 20.0, end + 20.0, last);
        return local;
    }

    /**
     * Finds x positions for one cluster and writes them into the edges' path points. The inner
     * loop shrinks the spacing by the solver's shortfall spread over size + 1 gaps until the
     * cluster fits; in width-adjust mode with repeatWidth the outer loop repeats with the grid
     * halved. If a shortfall above EPSILON remains, no segment of the cluster moves.
     */
    private void solveWidths(List overlapping, Segment2 topProfile,
            Segment2 localProfile) {
        ConstraintSolver solver = new ConstraintSolver();
        // NaN as default makes positionOf report unplaced intervals as NaN, which the move loop
        // below skips.
        solver.setDefaultPosition(Double.NaN);
        solver.setOrderComparator(segmentComparator);
        if (widthAdjust) {
            solver.setGridSize(this.initialWidth);
            // The grid origin depends on which sweep is running, as set through secondPass in
            // doLayout.
            solver.setGridOrigin(secondPass ? startOffset : endOffset);
        }
        double gridSize = this.initialWidth;
        // iterations is never reset between rounds, so once it passes 20 each further round solves
        // only once.
        int iterations = 0;
        int rounds = 0;
        do {
            double segmentSpacing = getSpacing();
            do {
                solver.reset();
                for (Iterator it = overlapping.iterator(); it.hasNext();) {
                    SegmentEvent seg = (SegmentEvent) it.next();
                    Segment segment = seg.getSegment();
                    // Margin 0, and segmentSpacing as the spread each interval demands from its
                    // neighbors. preferEarlier flags the start y and preferLater the end y;
                    // needsSwap makes the interval fixed, so solveAll centers it between both
                    // sides.
                    solver.addFixedInterval(seg, 0.0, segmentSpacing, segment
                            .start().getY(), seg.preferEarlier(), segment.end()
                            .getY(), seg.preferLater(), seg.needsSwap());
                }
                // The right-side look-ahead profile serves as the solver's top profile and the
                // sweep profile as its bottom profile; buildProfiles negates the top one.
                solver.setTopProfile(localProfile);
                solver.setBottomProfile(topProfile);
                solver.solveAll();
                // Example: spacing 10, shortfall 8, three segments: the next try uses 10 − 8/4 =
                // 8.
                segmentSpacing -= solver.getMaxDelta() / (overlapping.size() + 1);
                iterations++;
            } while (refineSpacing && solver.getMaxDelta() > EPSILON
                    && segmentSpacing > 0.1 && iterations <= 20);
            // The grid halves after every round, but it only takes effect when the outer loop runs
            // again in width-adjust mode; with initialWidth 10 the rounds use 10, 5, 2.5 and 1.25.
            gridSize /= 2.0;
            solver.setGridSize(gridSize);
        } while (widthAdjust && repeatWidth && solver.getMaxDelta() > 0.0
                && gridSize >= 1.0 && rounds <= 20);

        // A leftover shortfall means the cluster did not fit, and every segment in it keeps its
        // place.
        if (solver.getMaxDelta() > EPSILON) {
            return;
        }

        // move the segments to their new positions
        for (Iterator it = overlapping.iterator(); it.hasNext();) {
            SegmentEvent seg = (SegmentEvent) it.next();
            double position = solver.positionOf(seg);
            Edge edge = seg.getEdge();
            if (!seg.isLocked() && !Double.isNaN(position)) {
                DoublyLinkedList bends = ((LayoutGraph) edge.getGraph())
                        .getPathPoints(edge);
                // The segment runs from path point segmentIndex to segmentIndex + 1; both points
                // take the new x and keep their y.
                ListCell startCell = bends.nodeAt(seg.getSegmentIndex());
                Point oldStart = (Point) startCell.value();
                ListCell endCell = bends.nodeAt(seg.getSegmentIndex() + 1);
                Point oldEnd = (Point) endCell.value();
                Point newStart = new Point(position, oldStart.y);
                Point newEnd = new Point(position, oldEnd.y);
                double min = Math.min(newStart.y, newEnd.y);
                double max = Math.max(newStart.y, newEnd.y);
                // The y range recorded in the sweep profile is trimmed by 1 at each end when the
                // segment is longer than 4. Example: 10..30 is recorded as 11..29, while 10..13
                // stays unchanged.
                if (min + 2.0 < max - 2.0) {
                    min += 1.0;
                    max -= 1.0;
                }
                topProfile.put(min, max, position);
                startCell.setValue(newStart);
                endCell.setValue(newEnd);
                graph.setPathPoints(edge, bends);
            }
        }
        solver.reset();
    }

    /**
     * Places one-dimensional intervals, here segment y ranges, at levels, here x positions,
     * between a top and a bottom profile, each a step list of ProfilePoints over position.
     * Intervals with no limited end are placed against the top profile in negated coordinates, the
     * others against the bottom profile. maxDelta records the largest amount by which the
     * placements fail to fit between both profiles. The calls run in this order: reset, add
     * intervals, set profiles, solveAll or solveLower, then positionOf.
     */
    static class ConstraintSolver {
        /**
         * Maps each key, and each group list, to its Interval; findInterval falls back to
         * groupOfKey for keys that belong to a group.
         */
        private Map intervalsByKey;
        private List startIntervals;
        private List endIntervals;
        /**
         * Built from topProfile with heights negated, so the lowest free level found here, negated
         * back, is the highest value that keeps clear of the top profile.
         */
        private DoublyLinkedList primaryProfile;
        /**
         * Built from bottomProfile with heights as given; the lowest free level here is the
         * smallest value that keeps clear of the bottom profile.
         */
        private DoublyLinkedList secondaryProfile;
        private Segment2 topProfile;
        private Segment2 bottomProfile;
        /**
         * Sorted copies of startIntervals and endIntervals, rebuilt by every prepare.
         */
        private Interval[] sortedStarts;
        private Interval[] sortedEnds;
        /**
         * Group lists by group key, in creation order, and by member key; createGroupIntervals
         * merges each list into one interval.
         */
        private Map groupsByKey;
        private List groups;
        private Map groupOfKey;
        private Set keys;
        private Comparator sortComparator;
        /**
         * Largest level placed since reset; reset sets -1 so hasPeak stays false until a positive
         * level is placed.
         */
        private double peakHeight;
        /**
         * Smallest lower and largest upper end over all intervals, set by prepare; buildProfiles
         * pads both profiles out to them.
         */
        private double minPosition;
        private double maxPosition;
        /**
         * Largest shortfall found since reset; zero means everything fit.
         */
        private double maxDelta;

        private Comparator orderComparator;

        /**
         * Used as the margin of the padding points that buildProfiles adds; reset sets it back to
         * 0.
         */
        private double baseLevel;

        /** The default spread of the intervals. */
        private double defaultSpan = 10;

        private double unitSpacing = 10;

        /** The grid size the positions are snapped to; 0 disables the grid. */
        private double gridSize;

        /**
         * Rounded levels are gridOrigin plus a whole multiple of gridSize.
         */
        private double gridOrigin;

        /** The position reported for intervals that were not placed. */
        private double defaultPosition;

        /**
         * Depth the bottom profile uses where the given profile holds -Double.MAX_VALUE, and for
         * its padding points.
         */
        private double floor = -Double.MAX_VALUE;

        /**
         * Its negation is the height the top profile uses where the given profile holds
         * Double.MAX_VALUE, and for its padding points.
         */
        private double ceilingBound = Double.MAX_VALUE;

        /**
         * Indicates whether intervals shorter than the snap tolerance are
         * left unplaced.
         */
        private boolean snapEnabled = true;

        /**
         * Intervals shorter than this are left unplaced if snapping is
         * enabled.
         */
        private double snapTolerance = 0.5;

        /** The minimum distance between two neighboring intervals. */
        private double neighborGap = 1;

        private static final boolean DEBUG = false;

        public double getGridSize() {
            return gridSize;
        }

        /**
         * A size of 0 or less turns rounding off in placeInterval.
         */
        public void setGridSize(double gridSize) {
            this.gridSize = gridSize;
        }

        public double getGridOrigin() {
            return gridOrigin;
        }

        public void setGridOrigin(double gridOrigin) {
            this.gridOrigin = gridOrigin;
        }

        public ConstraintSolver() {
            this.intervalsByKey = new HashMap(11);
            this.groupsByKey = new HashMap();
            this.groups = new ArrayList();
            this.groupOfKey = new HashMap();
            this.keys = new HashSet();
            this.startIntervals = new ArrayList(62);
            this.endIntervals = new ArrayList(62);

        }

        public Comparator getOrderComparator() {
            return orderComparator;
        }

        /**
         * Becomes the delegate of IntervalComparator for intervals of identical extent; without it
         * such ties compare as equal.
         */
        public void setOrderComparator(Comparator orderComparator) {
            this.orderComparator = orderComparator;
        }

        /**
         * Sets the lower bound used for the bottom profile. By default it is
         * -Double.MAX_VALUE.
         * @param floor
         */
        void setFloor(double floor) {
            this.floor = floor;
        }

        /**
         * Clears intervals, groups, the shortfall, baseLevel and the peak so the solver can be
         * filled again; profiles, grid settings and the comparator are kept.
         */
        public void reset() {
            maxDelta = 0;

            this.keys.clear();
            this.groupOfKey.clear();
            this.groups.clear();
            this.groupsByKey.clear();
            this.intervalsByKey.clear();
            this.startIntervals.clear();
            this.endIntervals.clear();
            baseLevel = 0;

            peakHeight = -1;
        }

        /**
         * positionOf returns this value for an interval whose position is NaN.
         */
        public void setDefaultPosition(double defaultPosition) {
            this.defaultPosition = defaultPosition;
        }

        public double getDefaultPosition() {
            return defaultPosition;
        }

        public void setBaseLevel(double baseLevel) {
            this.baseLevel = baseLevel;
        }

        public double getBaseLevel() {
            return baseLevel;
        }

        public void setTopProfile(Segment2 topProfile) {
            this.topProfile = topProfile;
        }

        public void setBottomProfile(Segment2 bottomProfile) {
            this.bottomProfile = bottomProfile;
        }

        public Segment2 getTopProfile() {
            return topProfile;
        }

        public Segment2 getBottomProfile() {
            return bottomProfile;
        }

        /**
         * Adds an interval with margin 0 and defaultSpan as spread; whether it counts as fixed
         * follows from its kind in the Interval constructor.
         */
        public void addInterval(Object key, double start,
                boolean isTopLimit, double end, boolean isBottomLimit) {
            putInterval(key, 0.0d, defaultSpan, start, isTopLimit,
                    end, isBottomLimit);
        }

        /**
         * Like putInterval, but the fixed flag is set explicitly and replaces the default the
         * constructor chose from the kind.
         */
        public Interval addFixedInterval(Object key, double margin,
                double spread, double start, boolean isTopLimit,
                double end, boolean isBottomLimit, boolean fixed) {
            Interval i = putInterval(key, margin, spread, start, isTopLimit,
                    end, isBottomLimit);
            i.markFixed(fixed);
            return i;
        }

        /**
         * Orders the two ends so the smaller one is lower, each end keeping its own limit flag.
         * Example: start 30 with a top limit and end 10 without gives lower 10 free and upper 30
         * limited, kind FIRST. KIND_NONE intervals are filed as start intervals, all others as end
         * intervals. A key added twice replaces the map entry, while both Intervals stay in the
         * lists.
         */
        public Interval putInterval(Object key, double margin, double spread,
                double start, boolean isTopLimit, double end,
                boolean isBottomLimit) {
            Interval i;
            if (start > end) {
                i = Interval.createInterval(key, margin, spread, end,
                        isBottomLimit, start, isTopLimit);
            } else {
                i = Interval.createInterval(key, margin, spread, start,
                        isTopLimit, end, isBottomLimit);
            }

            intervalsByKey.put(key, i);
            if (i.kind == Interval.KIND_NONE)
                startIntervals.add(i);
            else
                endIntervals.add(i);
            keys.add(key);
            return i;
        }

        /**
         * Group members are not filed as start or end intervals; they are placed only through the
         * merged interval that createGroupIntervals builds in prepare.
         */
        public Interval addGroupInterval(Object key, Object groupKey,
                double start, boolean isTopLimit, double end,
                boolean isBottomLimit) {
            return addGroupIntervalSpan(key, groupKey, 0.0d, defaultSpan,
                    start, isTopLimit, end, isBottomLimit);
        }

        public Interval addGroupIntervalSpan(Object key, Object groupKey,
                double margin, double spread, double start,
                boolean isTopLimit, double end, boolean isBottomLimit) {
            // The group list is created on first use and also recorded in groups, so merging
            // follows creation order backwards.
            DoublyLinkedList list = (DoublyLinkedList) groupsByKey.get(groupKey);
            if (list == null) {
                list = new DoublyLinkedList();
                groupsByKey.put(groupKey, list);
                groups.add(list);
            }
            Interval i = Interval.createInterval(key, margin, spread, start,
                    isTopLimit, end, isBottomLimit);
            list.add(i);
            groupOfKey.put(key, list);

            return i;
        }

        public Iterator keyIterator() {
            return keys.iterator();
        }

        public boolean hasKey(Object key) {
            return keys.contains(key);
        }

        /**
         * Treats key as a group key: true only once a merged interval exists for that group's
         * list, which happens during prepare.
         */
        public boolean isGrouped(Object key) {
            Object groupKey = groupsByKey.get(key);
            boolean result = groupKey != null
                    && intervalsByKey.containsKey(groupKey);
            return result;
        }

        /**
         * Must run before any placement; solveAll and solveLower call it first. It merges the
         * groups, copies the intervals into arrays, computes minPosition and maxPosition, sorts
         * both arrays with IntervalComparator and rebuilds both profiles. Each call appends
         * freshly merged group intervals, so reset is needed between two calls on grouped data.
         */
        public void prepare() {
            if (groupsByKey.size() > 0) {
                createGroupIntervals();
            }

            sortedStarts = new Interval[startIntervals.size()];
            sortedEnds = new Interval[endIntervals.size()];

            minPosition = Double.MAX_VALUE;
            maxPosition = -Double.MAX_VALUE;

            for (int i = startIntervals.size() - 1; i >= 0; i--) {
                Interval interval = (Interval) startIntervals.get(i);
                maxPosition = Math.max(maxPosition, interval.upper);
                minPosition = Math.min(minPosition, interval.lower);
                sortedStarts[i] = interval;
            }

            for (int i = endIntervals.size() - 1; i >= 0; i--) {
                Interval interval = (Interval) endIntervals.get(i);
                maxPosition = Math.max(maxPosition, interval.upper);
                minPosition = Math.min(minPosition, interval.lower);
                sortedEnds[i] = interval;
            }

            this.sortComparator = new IntervalComparator(orderComparator);
            Arrays.sort(sortedStarts, sortComparator);
            Arrays.sort(sortedEnds, sortComparator);

            buildProfiles();
        }

        /**
         * Throws InternalError when any element compares greater than a later one; a quadratic
         * check of a finished sort.
         */
        private void checkSorted(Object[] arr, Comparator c) {
            for (int i = 0; i < arr.length; i++) {
                Object obj = arr[i];
                for (int j = i; j < arr.length; j++) {
                    if (c.compare(obj, arr[j]) > 0)
                        throw new InternalError("WooHaa!");
                }
            }
        }

        /**
         * Turns each Segment2 entry, a position with a value, into a ProfilePoint whose height
         * holds until the next point. Padding points at minPosition and maxPosition are added when
         * the given profile starts later or ends earlier, so every interval lies inside both
         * lists. Example: top entries (0 → 100) and (50 → Double.MAX_VALUE) become points (0,
         * -100) and (50, -ceilingBound). Without a given profile each list holds just the two
         * padding points.
         */
        private void buildProfiles() {
            primaryProfile = new DoublyLinkedList();

            if (topProfile != null) {
                Segment2.Entry entry = topProfile.firstEntry();
                if (topProfile.entryPosition(entry) > minPosition) {
                    primaryProfile.addFirst(new ProfilePoint(minPosition, -ceilingBound,
                            0.0d, baseLevel, false));
                }
                for (entry = topProfile.firstEntry(); entry != null; entry = topProfile
                        .nextEntry(entry)) {
                    double height;
                    double value = topProfile.entryValue(entry);
                    double position = topProfile.entryPosition(entry);
                    if (value == Double.MAX_VALUE) {
                        height = -ceilingBound;
                    } else {
                        height = -value;
                    }
                    primaryProfile.addLast(new ProfilePoint(position, height,
                            0.0d, baseLevel, false));
                }
                entry = topProfile.lastEntry();
                if (topProfile.entryPosition(entry) < maxPosition) {
                    primaryProfile.addLast(new ProfilePoint(maxPosition, -ceilingBound,
                            0.0d, baseLevel, false));
                }
            } else {
                primaryProfile.addFirst(new ProfilePoint(minPosition, -ceilingBound, 0.0d,
                        baseLevel, false));
                primaryProfile.addLast(new ProfilePoint(maxPosition, -ceilingBound, 0.0d,
                        baseLevel, false));
            }

            secondaryProfile = new DoublyLinkedList();
            if (bottomProfile != null) {
                Segment2.Entry entry = bottomProfile.firstEntry();
                if (bottomProfile.entryPosition(entry) > minPosition) {
                    secondaryProfile.addFirst(new ProfilePoint(minPosition, floor,
                            0.0d, baseLevel, false));
                }
                for (entry = bottomProfile.firstEntry(); entry != null; entry = bottomProfile
                        .nextEntry(entry)) {
                    double depth;
                    double value = bottomProfile.entryValue(entry);
                    double position = bottomProfile.entryPosition(entry);
                    if (value == -Double.MAX_VALUE) {
                        depth = floor;
                    } else {
                        depth = value;
                    }
                    secondaryProfile.addLast(new ProfilePoint(position, depth,
                            0.0d, baseLevel, false));
                }
                entry = bottomProfile.lastEntry();
                if (bottomProfile.entryPosition(entry) < maxPosition) {
                    secondaryProfile.addLast(new ProfilePoint(maxPosition, floor,
                            0.0d, baseLevel, true));
                }
            } else {
                secondaryProfile.addFirst(new ProfilePoint(minPosition, floor, 0.0d,
                        baseLevel, true));
                secondaryProfile.addLast(new ProfilePoint(maxPosition, floor, 0.0d,
                        baseLevel, true));
            }
        }

        /**
         * Walks both profiles and returns the negated largest amount by which
         * the required margins exceed the space between them.
         * @param top
         *        The top profile.
         * @param bottom
         *        The bottom profile.
         */
        private double measureSeparation(DoublyLinkedList top,
                DoublyLinkedList bottom) {
            ListCell topEntry = top.firstNode();
            ListCell bottomEntry = bottom.firstNode();
            double maxDifference = 0;
            ProfilePoint topPoint, bottomPoint;
            double maxRequired = -Double.MAX_VALUE;
            while (topEntry != null && bottomEntry != null) {
                topPoint = (ProfilePoint) topEntry.value();
                bottomPoint = (ProfilePoint) bottomEntry.value();
                // difference is the free space between the two lists at this step, each height
                // read with its thickness. Example: a bottom point at height -50 and a top point
                // at 20, both thin, leave 30.
                double difference = -(bottomPoint.height + bottomPoint.thickness)
                        - (topPoint.height + topPoint.thickness);
                // The requirement is the larger margin minus that space; margin 40 with space 30
                // gives 10.
                maxRequired = Math.max(maxRequired, Math.max(topPoint.margin,
                        bottomPoint.margin)
                        - difference);
                // When one list has no further points only the other advances; otherwise the list
                // whose next point comes first advances, so both lists are walked in position
                // order.
                if (topEntry.next() == null || bottomEntry.next() == null) {
                    if (bottomEntry.next() != null) {
                        bottomEntry = bottomEntry.next();
                    } else if (topEntry.next() != null) {
                        topEntry = topEntry.next();
                    } else {
                        break;
                    }
                } else {
                    ProfilePoint topNext = (ProfilePoint) topEntry.next()
                            .value();
                    ProfilePoint bottomNext = (ProfilePoint) bottomEntry.next()
                            .value();

                    if (topNext.position < bottomNext.position) {
                        topEntry = topEntry.next();
                    } else {
                        bottomEntry = bottomEntry.next();
                    }
                }

            }
            return -maxRequired;
        }

        /**
         * Combines the recorded maxDelta with the current shortfall between the two lists; a
         * result of -Double.MAX_VALUE is reported as 0.
         */
        public double maxSeparation(DoublyLinkedList top, DoublyLinkedList bottom) {
            double temp = Math.max(maxDelta, -measureSeparation(top, bottom));
            if (temp == -Double.MAX_VALUE)
                temp = 0;
            return temp;
        }

        /**
         * Without flags, places every start interval against primaryProfile in negated form. With
         * flags, places only end intervals of the kind they select: both flags pick KIND_BOTH,
         * topGroup alone KIND_SECOND and leftGroup alone KIND_FIRST.
         */
        public void shiftIntervals(boolean topGroup, boolean leftGroup) {
            if (!topGroup && !leftGroup) {
                for (int i = 0; i < sortedStarts.length; i++) {
                    Interval interval = sortedStarts[i];
                    double swapTemp = interval.getSlack();
                    double swapSlack = interval.getTempPosition();
                    interval.setTempPosition(-swapTemp);
                    interval.setSlack(-swapSlack);
                    placeInterval(primaryProfile, interval, 0.0d, false);
                    interval.setPosition(-interval.position);
                    interval.setSlack(swapTemp);
                    interval.setTempPosition(swapSlack);
                }
            } else {
                // shift only selected segments
                byte kind = topGroup ? (leftGroup ? Interval.KIND_BOTH
                        : Interval.KIND_SECOND) : (leftGroup ? Interval.KIND_FIRST
                        : Interval.KIND_NONE);
                for (int i = 0; i < sortedEnds.length; i++) {
                    if (sortedEnds[i].kind == kind) {
                        placeInterval(secondaryProfile, sortedEnds[i], 0.0d,
                                false);
                    }
                }
            }
        }

        /**
         * Places every interval in one go, without the fixed and non-fixed phases of solveAll:
         * start intervals against the top side, end intervals against the bottom side, then
         * records the shortfall between both sides.
         */
        public void solveLower() {
            prepare();
            for (int i = 0; i < sortedStarts.length; i++) {
                Interval interval = sortedStarts[i];

                // Slack and tempPosition are swapped and negated so both bounds apply in
                // primaryProfile's negated coordinates, and are restored after the position is
                // negated back. Example: slack -5 and tempPosition 30 become slack -30 and
                // tempPosition 5 during placement.
                double swapTemp = interval.getSlack();
                double swapSlack = interval.getTempPosition();
                interval.setTempPosition(-swapTemp);
                interval.setSlack(-swapSlack);

                placeInterval(primaryProfile, interval, 0.0d, false);
                interval.setPosition(-interval.position);
                interval.setSlack(swapTemp);
                interval.setTempPosition(swapSlack);
            }
            for (int i = 0; i < sortedEnds.length; i++) {
                Interval interval = sortedEnds[i];
                placeInterval(secondaryProfile, interval, 0.0d, false);
            }
            maxDelta = Math.max(maxDelta, maxSeparation(secondaryProfile,
                    primaryProfile));
        }

        public void solveAll() {
            prepare();

            // Phase I: place non-fixed intervals
            for (int i = 0; i < sortedStarts.length; i++) {
                Interval interval = sortedStarts[i];
                if (!interval.isFixed()) {
                    double swapTemp = interval.getSlack();
                    double swapSlack = interval.getTempPosition();
                    interval.setTempPosition(-swapTemp);
                    interval.setSlack(-swapSlack);

                    placeInterval(primaryProfile, interval, 0.0d, false);

                    interval.setPosition(-interval.getPosition());
                    interval.setSlack(swapTemp);
                    interval.setTempPosition(swapSlack);
                }
            }
            // Only non-fixed KIND_BOTH end intervals are placed here; a non-fixed FIRST or SECOND
            // interval keeps a NaN position.
            for (int i = 0; i < sortedEnds.length; i++) {
                Interval interval = sortedEnds[i];
                if (interval.kind == Interval.KIND_BOTH && !interval.isFixed()) {
                    placeInterval(secondaryProfile, interval, 0.0d, false);
                }
            }

            DoublyLinkedList topClone = cloneProfile(primaryProfile);
            DoublyLinkedList bottomClone = cloneProfile(secondaryProfile);

            // Phase II: place fixed intervals
            for (int i = 0; i < sortedEnds.length; i++) {
                Interval interval = sortedEnds[i];
                if (interval.isFixed()) {
                    placeInterval(bottomClone, interval, 0.0d, false);
                }
            }
            for (int i = sortedStarts.length - 1; i >= 0; i--) {
                Interval interval = sortedStarts[i];
                if (interval.isFixed()) {
                    placeInterval(bottomClone, interval, 0.0d, false);
                }
            }
            maxDelta = Math.max(maxDelta, maxSeparation(bottomClone, primaryProfile));

            // Phase III: place fixed intervals from the other side and
            // center them
            for (int i = 0; i < sortedStarts.length; i++) {
                Interval interval = sortedStarts[i];
                if (interval.isFixed()) {
                    double swapTemp = interval.getSlack();
                    double swapSlack = interval.getTempPosition();
                    interval.setTempPosition(-swapTemp);
                    interval.setSlack(-swapSlack);

                    // currentPos is the Phase II result, placed against the bottom side.
                    double currentPos = interval.getPosition();

                    placeInterval(topClone, interval, currentPos, true);

                    // The Phase III result is negated back and averaged with the Phase II result;
                    // 20 and 40 give 30.
                    interval.setPosition(-interval.getPosition());
                    interval.setPosition((interval.position + currentPos) * 0.5);

                    interval.setSlack(swapTemp);
                    interval.setTempPosition(swapSlack);
                }
            }
            for (int i = sortedEnds.length - 1; i >= 0; i--) {
                Interval interval = sortedEnds[i];
                if (interval.isFixed()) {
                    double swapTemp = interval.getSlack();
                    double swapSlack = interval.getTempPosition();
                    interval.setTempPosition(-swapTemp);
                    interval.setSlack(-swapSlack);
                    double currentPos = interval.getPosition();
                    placeInterval(topClone, interval, currentPos, true);

                    interval.setPosition(-interval.getPosition());
                    interval
                            .setPosition((interval.getPosition() + currentPos) * 0.5);

                    interval.setSlack(swapTemp);
                    interval.setTempPosition(swapSlack);
                }
            }

            // Shortfall between the bottom side without fixed intervals and the top side with
            // them.
            maxDelta = Math.max(maxDelta, maxSeparation(secondaryProfile, topClone));
        }

        /**
         * Copies the list and replaces every cell value with a clone of its ProfilePoint, so
         * changing a point's height in one list leaves the other list untouched.
         */
        private DoublyLinkedList cloneProfile(DoublyLinkedList list) {
            DoublyLinkedList newList = new DoublyLinkedList(list);
            ListCell cell = newList.firstNode();
            while (cell != null) {
                cell.setValue(((ProfilePoint) cell.value()).clone());
                cell = cell.next();
            }
            return newList;
        }

        public double getUpperAt(double position) {
            return getUpperAtWithSpan(position, 0);
        }

        /**
         * Reads the bottom-side step covering the position and adds the larger of that step's
         * margin and span.
         */
        public double getUpperAtWithSpan(double position, double span) {
            ProfilePoint p = profileAt(secondaryProfile, position);
            return p.height + Math.max(p.margin, span);
        }

        public double getLowerAt(double position) {
            return getLowerAtWithSpan(position, 0);
        }

        /**
         * The same on the top side, negated back to real values.
         */
        public double getLowerAtWithSpan(double position, double span) {
            ProfilePoint p = profileAt(primaryProfile, position);
            return -(p.height + Math.max(p.margin, span));
        }

        public double getUpperRange(double x, double span, double range) {
            return maxOverRange(secondaryProfile, x, span, range);
        }

        public double getLowerRange(double x, double span, double range) {
            return -maxOverRange(primaryProfile, x, span, range);
        }

        /**
         * Starting at the step that covers x, takes the largest raised height over all steps that
         * begin before range; returns NaN when x is at or beyond the last point.
         */
        private double maxOverRange(DoublyLinkedList list, double x,
                double span, double range) {
            ProfilePoint previous = (ProfilePoint) list.first();
            ListCell cell = list.firstNode().next();
            while (cell != null) {
                // walk to x
                ProfilePoint p = (ProfilePoint) cell.value();
                if (p.position > x) { // entering the range
                    double result = previous.height
                            + Math.max(previous.margin, span);
                    while (cell != null) {
                        ProfilePoint next = (ProfilePoint) cell.value();
                        if (next.position >= range) { // left the range
                            return result;
                        }
                        result = Math.max(result, next.height
                                + Math.max(p.margin, span));
                        cell = cell.next();
                    }
                    return result;
                }
                previous = p;
                cell = cell.next();
            }
            return Double.NaN;
        }

        /**
         * Returns the point whose step contains range, the earlier one when range falls on a
         * boundary: with points at 0, 10 and 20, range 10 gives the point at 0. Returns null
         * outside the list.
         */
        private ProfilePoint profileAt(DoublyLinkedList list, double range) {
            ProfilePoint previous = (ProfilePoint) list.first();
            ListCell cell = list.firstNode().next();
            while (cell != null) {
                ProfilePoint p = (ProfilePoint) cell.value();
                if (previous.position <= range && p.position >= range) {
                    return previous;
                }
                previous = p;
                cell = cell.next();
            }
            return null;
        }

        /**
         * Moves the current solution by delta: the given top profile, every placed start interval,
         * and primaryProfile, whose heights are negated and therefore drop by delta. Unplaced
         * intervals and end intervals stay where they are.
         */
        public void shift(double delta) {
            if (delta == 0) {
                return;
            }
            if (topProfile != null) {
                topProfile.shift(delta);
            }
            for (int i = startIntervals.size() - 1; i >= 0; i--) {
                Interval i1 = (Interval) startIntervals.get(i);
                if (!Double.isNaN(i1.getPosition())) {
                    i1.setPosition(i1.getPosition() + delta);
                }
            }
            ListCell cell = primaryProfile.firstNode();
            while (cell != null) {
                ProfilePoint point = (ProfilePoint) cell.value();
                point.height = point.height - delta;
                cell = cell.next();
            }
        }

        public double getMaxDelta() {
            return maxDelta;
        }

        /**
         * Merges each group into one interval from its smallest lower to its largest upper end.
         * Each end's limit flag comes from the member that first reaches that extreme in list
         * order. Margin is twice the largest halfWidth, which the constructor halves back; spread
         * and slack are the members' maxima, tempPosition their minimum. The merged interval is
         * keyed by the list itself and filed by kind like any other interval.
         */
        private void createGroupIntervals() {
            for (int i = groups.size() - 1; i >= 0; i--) {
                double minLower = Double.MAX_VALUE;
                double maxUpper = -Double.MAX_VALUE;
                double maxSlack = -Double.MAX_VALUE;
                double minSlack = Double.MAX_VALUE;

                boolean topLimit = true;
                boolean bottomLimit = true;

                DoublyLinkedList intervals = (DoublyLinkedList) groups.get(i);
                double maxSpan = 0.0d;
                double maxMargin = 0.0d;
                ListCell entry = intervals.firstNode();
                while (entry != null) {
                    Interval interval = (Interval) entry.value();

                    maxSlack = Math.max(maxSlack, interval.getSlack());
                    minSlack = Math.min(minSlack, interval.getTempPosition());
                    maxMargin = Math.max(maxMargin, interval.halfWidth);
                    maxSpan = Math.max(maxSpan, interval.spread);

                    if (interval.lower < minLower) {
                        minLower = interval.lower;
                        byte kind = interval.getKind();
                        topLimit = kind == Interval.KIND_SECOND
                                || kind == Interval.KIND_BOTH;
                    }
                    if (interval.upper > maxUpper) {
                        maxUpper = interval.upper;
                        byte kind = interval.getKind();
                        bottomLimit = kind == Interval.KIND_FIRST
                                || kind == Interval.KIND_BOTH;
                    }
                    keys.add(interval.getKey());
                    entry = entry.next();
                }
                Interval result = Interval.createInterval(intervals, maxMargin * 2,
                        maxSpan, minLower, topLimit, maxUpper, bottomLimit);
                result.setSlack(maxSlack);
                result.setTempPosition(minSlack);
                intervalsByKey.put(intervals, result);

                if (result.kind == Interval.KIND_NONE) {
                    startIntervals.add(result);
                } else {
                    endIntervals.add(result);
                }
            }
        }

        public boolean hasPeak() {
            return peakHeight > 0;
        }

        /**
         * Resolves the key, or the group it belongs to, and returns defaultPosition while the
         * interval has no position; findInterval throws IllegalArgumentException for an unknown
         * key.
         */
        public double positionOf(Object key) {
            Interval i = findInterval(key);
            double result = i.getPosition();
            if (Double.isNaN(result)) {
                return defaultPosition;
            }
            return result;
        }

        public double lowerOf(Object key) {
            Interval i = findInterval(key);
            return i.lower;
        }

        public double upperOf(Object key) {
            Interval i = findInterval(key);
            return i.upper;
        }

        /**
         * key is a group key here: its list leads to the merged interval, whose position is
         * returned.
         */
        public double groupPosition(Object key) {
            return positionOf(groupsByKey.get(key));
        }

        /**
         * Places the interval on the lowest free level of the given profile
         * and inserts it into the profile.
         */
        private void placeInterval(DoublyLinkedList profile, Interval interval,
                double pos, boolean snap) {
            // Intervals shorter than snapTolerance are not placed and keep a NaN position, so
            // positionOf reports defaultPosition for them. Example: 10.0..10.3 is 0.3 long and
            // stays unplaced.
            if (snapEnabled
                    && Math.abs((interval.upper - interval.lower)) < snapTolerance) {
                interval.setPosition(Double.NaN);
                return;
            }

            byte kind = interval.getKind();

            // low and high only carry the limit flags that the hole checks below compare with
            // neighboring points.
            ProfilePoint low = new ProfilePoint(interval.lower, 0,
                    interval.halfWidth, interval.spread, kind == Interval.KIND_BOTH
                            || kind == Interval.KIND_SECOND);
            ProfilePoint high = new ProfilePoint(interval.upper, 0,
                    interval.halfWidth, interval.spread, kind == Interval.KIND_FIRST
                            || kind == Interval.KIND_BOTH);

            ProfilePoint previous;

            // The walks below expect points on both sides of the interval; the padding to
            // minPosition and maxPosition in buildProfiles provides them.
            ListCell current = profile.firstNode();
            ProfilePoint currentPoint = (ProfilePoint) current.value();
            double maxDistance = currentPoint.height
                    + currentPoint.thickness
                    + Math.max(currentPoint.margin, interval.spread);

            previous = currentPoint;
            // Skips the steps that lie before the interval widened by halfWidth; maxDistance keeps
            // the requirement of the last skipped step, which is still in force where the interval
            // starts.
            while (interval.lower - interval.halfWidth > currentPoint.position
                    + currentPoint.thickness) {
                maxDistance = currentPoint.height + currentPoint.thickness
                        + Math.max(currentPoint.margin, interval.spread);
                previous = currentPoint;
                current = current.next();
                currentPoint = (ProfilePoint) current.value();
            }
            // The level must clear that step and must not fall below the interval's slack.
            double level = Math.max(maxDistance, interval.getSlack());
            // Steps that begin inside the widened start but before lower raise the level as well.
            while (current != null && interval.lower > currentPoint.position) {
                double tempDistance = currentPoint.height
                        + currentPoint.thickness
                        + Math.max(currentPoint.margin, interval.spread);
                previous = currentPoint;
                level = Math.max(level, tempDistance);

                current = current.next();
                currentPoint = (ProfilePoint) current.value();
            }
            // A placeholder cell for the interval's own point goes in before the first step at or
            // after lower; its value is set once the level is known.
            ListCell nextCell = profile.insertBefore(low, current);

            // remove the profile points covered by the interval
            while (interval.upper >= currentPoint.position) {
                // previous ends up as the last removed point, whose height is restored after
                // upper.
                double tempDistance = currentPoint.height
                        + currentPoint.thickness
                        + Math.max(currentPoint.margin, interval.spread);
                previous = currentPoint;

                level = Math.max(tempDistance, level);

                profile.unlink(current);
                current = current.next();

                if (current != null) {
                    currentPoint = (ProfilePoint) current.value();
                } else {
                    break;
                }

            }

            // Steps that begin within halfWidth after upper still raise the level but stay in the
            // profile.
            while (current != null
                    && interval.upper + interval.halfWidth > currentPoint.position
                    - currentPoint.thickness) {
                double tempDistance = currentPoint.height
                        + currentPoint.thickness
                        + Math.max(currentPoint.margin, interval.spread);
                level = Math.max(tempDistance, level);
                current = current.next();
                if (current != null) {
                    currentPoint = (ProfilePoint) current.value();
                } else {
                    break;
                }
            }

            // now check for potential "holes"
            if (nextCell.prev() != null) {
                // A point within neighborGap before lower whose startsGroup flag differs from the
                // interval's lower-end flag makes the step before that point count too. Example:
                // neighborGap 1, lower 20 and a point at 19.5 with the other flag.
                ProfilePoint tmpP = (ProfilePoint) nextCell.prev().value();
                if (tmpP.position + neighborGap > interval.lower
                        && tmpP.startsGroup != low.startsGroup) {
                    if (nextCell.prev().prev() != null) {
                        tmpP = (ProfilePoint) nextCell.prev().prev().value();
                        double tempDistance = tmpP.height + tmpP.thickness
                                + Math.max(tmpP.margin, interval.spread);
                        level = Math.max(level, tempDistance);
                    }
                }
            }
            if (nextCell.next() != null) {
                // Likewise a point within neighborGap after upper whose flag differs from the
                // upper-end flag raises the level by its own step.
                ProfilePoint tmpP = (ProfilePoint) nextCell.next().value();
                if (tmpP.position - neighborGap < interval.upper
                        && tmpP.startsGroup != high.startsGroup) {
                    double tempDistance = tmpP.height + tmpP.thickness
                            + Math.max(tmpP.margin, interval.spread);
                    level = Math.max(level, tempDistance);
                }
            }

            if (gridSize > 0) {
                // move the level up to the next grid position
                level = Math.ceil((level - gridOrigin) / gridSize) * gridSize
                        + gridOrigin;
                // Example: origin 0, grid 10 and level 23 round up to 30; with snap set and pos
                // 15, (30 + 15) / 2 = 22.5 lies off the grid, so the level moves on to 40.
                if (snap
                        && Math.abs(((level + pos) * 0.5 - gridOrigin) % gridSize) > 0.0) {
                    level += gridSize;
                }
            }
            // halfWidth is added after rounding; with margin 0, as solveWidths uses, nothing is
            // added.
            level += interval.halfWidth;

            // The placeholder becomes the interval's own step at the found level, 2 × halfWidth
            // thick, with the interval's spread as margin.
            nextCell
                    .setValue(new ProfilePoint(interval.lower, level,
                            interval.halfWidth * 2, interval.spread,
                            interval.kind == Interval.KIND_SECOND
                                    || interval.kind == Interval.KIND_BOTH));

            // The point at upper resumes the height of the last covered step, so beyond the
            // interval the profile keeps its old height. Example with spread 3 and thin points:
            // steps (0: 5), (20: 12), (40: 0) and interval 10..30 give level 15 and steps (0: 5),
            // (10: 15), (30: 12), (40: 0).
            profile.insertAfter(new ProfilePoint(interval.upper,
                    previous.height, previous.thickness * 2,
                    previous.margin, interval.kind == Interval.KIND_BOTH
                            || interval.kind == Interval.KIND_FIRST), nextCell);

            // The raw level is stored; callers working in negated coordinates negate it
            // afterwards.
            interval.setPosition(level);
            // A level above the interval's tempPosition also counts toward maxDelta.
            if (level - interval.getTempPosition() > maxDelta) {
                maxDelta = Math.max(maxDelta, level - interval.getTempPosition());
            }
            peakHeight = Math.max(peakHeight, level);
        }

        /**
         * Grouped keys have no entry of their own and resolve to their group's merged interval,
         * which exists only after prepare.
         */
        private Interval findInterval(Object key) {
            Interval i = (Interval) intervalsByKey.get(key);
            if (i == null) {
                Object groupInterval = groupOfKey.get(key);
                if (groupInterval != null) {
                    return (Interval) intervalsByKey.get(groupInterval);
                }
                throw new IllegalArgumentException("No such key registered!");
            } else {
                return i;
            }
        }

        public boolean isSnapEnabled() {
            return snapEnabled;
        }

        public void setSnapEnabled(boolean snapEnabled) {
            this.snapEnabled = snapEnabled;
        }

        public double getSnapTolerance() {
            return snapTolerance;
        }

        public void setSnapTolerance(double snapTolerance) {
            this.snapTolerance = snapTolerance;
        }

        /**
         * A closed range from lower to upper whose two limit flags are folded into kind: KIND_BOTH
         * has both ends limited, KIND_SECOND only the lower end, KIND_FIRST only the upper end,
         * KIND_NONE neither. The position stays NaN until the interval is placed.
         */
        static class Interval {
            static final byte KIND_BOTH = 0;
            static final byte KIND_SECOND = 2;
            static final byte KIND_FIRST = 1;
            static final byte KIND_NONE = 3;
            private final Object key;
            private final double lower;
            private final double upper;

            private double position;
            /**
             * Half of the margin passed in at creation.
             */
            final double halfWidth;
            private final double spread;

            /**
             * slack is the least level placeInterval may choose, and a level above tempPosition
             * counts toward maxDelta; the defaults -Double.MAX_VALUE and Double.MAX_VALUE impose
             * neither bound.
             */
            private double slack;
            private double tempPosition;

            private final byte kind;
            private boolean fixed;

            public byte getKind() {
                return kind;
            }

            /**
             * FIRST and SECOND intervals start out fixed, BOTH and NONE intervals non-fixed;
             * addFixedInterval may override this.
             */
            private Interval(Object key, double margin, double spread,
                    double lower, double upper, byte kind, double slack,
                    double tempPosition) {
                setSlack(slack);
                setTempPosition(tempPosition);
                this.halfWidth = margin * 0.5;
                this.spread = spread;
                this.key = key;
                setPosition(Double.NaN);
                this.kind = kind;
                this.lower = lower;
                this.upper = upper;
                switch (kind) {
                case KIND_BOTH:
                case KIND_NONE:
                    setFixed(false);
                    break;
                case KIND_FIRST:
                case KIND_SECOND:
                    setFixed(true);
                    break;
                default:
                    setFixed(true);
                    break;
                }
            }

            static Interval createInterval(Object key, double margin,
                    double spread, double top, boolean topLimit,
                    double bottom, boolean bottomLimit) {
                return createBoundedInterval(key, margin, spread, top,
                        topLimit, bottom, bottomLimit, -Double.MAX_VALUE,
                        Double.MAX_VALUE);
            }

            /**
             * Takes the ends in either order; when top is greater they are swapped together with
             * their flags, so kind always describes lower and upper. Example: top 40 limited and
             * bottom 10 free give lower 10 free, upper 40 limited, KIND_FIRST.
             */
            static Interval createBoundedInterval(Object key, double margin,
                    double spread, double top, boolean topLimit,
                    double bottom, boolean bottomLimit, double minSlack,
                    double tempPosition) {
                if (top > bottom) {
                    return new Interval(key, margin, spread, bottom, top,
                            bottomLimit ? (topLimit ? KIND_BOTH : KIND_SECOND)
                                    : (topLimit ? KIND_FIRST : KIND_NONE),
                            minSlack, tempPosition);
                } else {
                    return new Interval(key, margin, spread, top, bottom,
                            topLimit ? (bottomLimit ? KIND_BOTH : KIND_SECOND)
                                    : (bottomLimit ? KIND_FIRST : KIND_NONE),
                            minSlack, tempPosition);
                }

            }

            public void markFixed(boolean fixed) {
                setFixed(fixed);
            }

            public boolean isFixed() {
                return fixed;
            }

            public Object getKey() {
                return key;
            }

            public double getPosition() {
                return position;
            }

            public void setPosition(double position) {
                this.position = position;
            }

            public double getSlack() {
                return slack;
            }

            public void setSlack(double slack) {
                this.slack = slack;
            }

            public double getTempPosition() {
                return tempPosition;
            }

            public void setTempPosition(double tempPosition) {
                this.tempPosition = tempPosition;
            }

            public void setFixed(boolean fixed) {
                this.fixed = fixed;
            }

        }

        /**
         * Sorts by kind first, in the order of the byte values: BOTH, FIRST, SECOND, NONE. Within
         * one kind, identical extents defer to the delegate, with the arguments swapped for
         * KIND_NONE so those ties run reversed, or compare equal when there is no delegate.
         */
        static class IntervalComparator implements Comparator {
            private Comparator delegate;

            public IntervalComparator(Comparator delegate) {
                this.delegate = delegate;
            }

            public int compare(Object arg0, Object arg1) {
                Interval interval1 = (Interval) arg0;
                Interval interval2 = (Interval) arg1;

                byte kind1 = interval1.getKind();
                byte kind2 = interval2.getKind();

                if (kind1 != kind2) {
                    return kind1 - kind2;
                }
                switch (kind1) {
                case Interval.KIND_NONE:
                    // An interval lying inside the other, shared ends included, sorts first;
                    // otherwise the one with the smaller lower end does. Example: 10..20 sorts
                    // before 5..30, and 0..20 before 5..30.
                    if (interval1.lower == interval2.lower
                            && interval1.upper == interval2.upper) {
                        return delegate != null ? delegate.compare(interval2
                                .getKey(), interval1.getKey()) : 0;
                    }
                    if (interval1.lower >= interval2.lower
                            && interval1.upper <= interval2.upper) {
                        return -1;
                    }
                    if (interval2.lower >= interval1.lower
                            && interval2.upper <= interval1.upper) {
                        return 1;
                    }
                    if (interval1.lower < interval2.lower) {
                        return -1;
                    }
                    if (interval2.lower < interval1.lower) {
                        return 1;
                    }
                    return 0;
                case Interval.KIND_BOTH:
                    if (interval1.lower == interval2.lower
                            && interval1.upper == interval2.upper) {
                        return delegate != null ? delegate.compare(interval1
                                .getKey(), interval2.getKey()) : 0;
                    }
                    if (interval1.lower >= interval2.lower
                            && interval1.upper <= interval2.upper) {
                        return -1;
                    }
                    if (interval2.lower >= interval1.lower
                            && interval2.upper <= interval1.upper) {
                        return 1;
                    }
                    if (interval1.lower < interval2.lower) {
                        return -1;
                    }
                    if (interval2.lower < interval1.lower) {
                        return 1;
                    }
                    return 0;
                case Interval.KIND_FIRST:
                    if (interval1.lower == interval2.lower
                            && interval1.upper == interval2.upper) {
                        return delegate != null ? delegate.compare(interval1
                                .getKey(), interval2.getKey()) : 0;
                    }
                    // A strictly nested interval sorts after the one around it; with a shared
                    // lower end the shorter comes first, with a shared upper end the one starting
                    // lower comes first, and otherwise the smaller lower end leads.
                    if (interval1.lower > interval2.lower
                            && interval1.upper < interval2.upper) {
                        return 1;
                    }
                    if (interval2.lower > interval1.lower
                            && interval2.upper < interval1.upper) {
                        return -1;
                    }
                    if (interval2.lower == interval1.lower) {
                        return interval1.upper < interval2.upper ? -1 : 1;
                    }
                    if (interval2.upper == interval1.upper) {
                        return interval1.lower < interval2.lower ? -1 : 1;
                    }
                    if (interval1.lower < interval2.lower) {
                        return -1;
                    }
                    if (interval2.lower < interval1.lower) {
                        return 1;
                    }
                    return 0;
                case Interval.KIND_SECOND:
                    if (interval1.lower == interval2.lower
                            && interval1.upper == interval2.upper) {
                        return delegate != null ? delegate.compare(interval1
                                .getKey(), interval2.getKey()) : 0;
                    }
                    // Each rule of KIND_FIRST applies with its sign reversed: a strictly nested
                    // interval sorts first, and a smaller lower end sorts later.
                    if (interval1.lower > interval2.lower
                            && interval1.upper < interval2.upper) {
                        return -1;
                    }
                    if (interval2.lower > interval1.lower
                            && interval2.upper < interval1.upper) {
                        return 1;
                    }
                    if (interval2.lower == interval1.lower) {
                        return interval1.upper < interval2.upper ? 1 : -1;
                    }
                    if (interval2.upper == interval1.upper) {
                        return interval1.lower < interval2.lower ? 1 : -1;
                    }
                    if (interval1.lower < interval2.lower) {
                        return 1;
                    }
                    if (interval2.lower < interval1.lower) {
                        return -1;
                    }
                    return 0;
                default:
                    return 0;
                }
            }

        }

        /**
         * One step of a profile: from position to the next point the profile stands at height,
         * with thickness on top, and a new interval keeps at least the larger of margin and its
         * own spread from it. startsGroup carries the limit flag of the interval end that created
         * the point.
         */
        private class ProfilePoint implements Cloneable {
            final boolean startsGroup;
            final double position;
            double height;
            final double thickness;
            final double margin;

            ProfilePoint(double position, double height) {
                this(position, height, 0, 0, true);
            }

            ProfilePoint(double position, double height, double thickness,
                    double margin) {
                this(position, height, thickness, margin, true);
            }

            ProfilePoint(double position, double height, boolean startsGroup) {
                this(position, height, 0, 0, startsGroup);
            }

            ProfilePoint(double position, double height, double thickness,
                    double margin, boolean startsGroup) {
                this.margin = margin;
                this.position = position;
                this.thickness = thickness;
                this.height = height;
                this.startsGroup = startsGroup;
            }

            /**
             * Every field is a primitive, so the shallow copy shares nothing with the original.
             */
            public Object clone() {
                try {
                    return super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError();
                }
            }
        }

    }

    /**
     * Turns one cluster into pairwise votes: the segments become solver intervals only to obtain
     * their kinds, and IntervalComparator without a delegate orders each pair of segments from
     * different edges. Each pair votes twice, once for the slots matching the segments' directions
     * and once, with the opposite sign, for the two other slots.
     */
    private void addGroupConstraints(final List overlapping,
            final byte[] pairwiseConstraints) {

        ConstraintSolver solver = new ConstraintSolver();
        ConstraintSolver.Interval[] intervals = new ConstraintSolver.Interval[overlapping.size()];

        int i = 0;
        for (Iterator it = overlapping.iterator(); it.hasNext();) {
            SegmentEvent seg = (SegmentEvent) it.next();
            Segment segment = seg.getSegment();
            intervals[i++] = solver.putInterval(seg, 0.0, 10.0, segment
                    .start().getY(), seg.preferEarlier(), segment.end().getY(), seg
                    .preferLater());
        }

        Comparator c = new ConstraintSolver.IntervalComparator(null);

        int count = graph.getEdgeCount();
        for (i = 0; i < intervals.length; i++) {
            ConstraintSolver.Interval i1 = intervals[i];
            for (int j = i + 1; j < intervals.length; j++) {
                ConstraintSolver.Interval i2 = intervals[j];

                int edge1Index = ((SegmentEvent) i1.getKey()).edge.getIndex();
                int edge2Index = ((SegmentEvent) i2.getKey()).edge.getIndex();
                // Two segments of the same edge cast no vote.
                if (edge1Index == edge2Index) {
                    continue;
                }
                int comp = c.compare(i1, i2);

                // A segment whose start y is at least its end y maps to its edge's first slot,
                // matching the choice of primaryOrder in segmentComparator.
                boolean increase1 = ((SegmentEvent) i1.getKey()).getSegment()
                        .start().getY() >= ((SegmentEvent) i1.getKey())
                        .getSegment().end().getY();
                boolean increase2 = ((SegmentEvent) i2.getKey()).getSegment()
                        .start().getY() >= ((SegmentEvent) i2.getKey())
                        .getSegment().end().getY();

                // When neither interval has a limited end, the comparator's order is reversed
                // before voting.
                if (i1.kind == ConstraintSolver.Interval.KIND_NONE
                        && i2.kind == ConstraintSolver.Interval.KIND_NONE) {
                    comp = -comp;
                }

                setOrderBit(edge1Index, edge2Index, increase1, increase2,
                        count, comp, pairwiseConstraints);
                setOrderBit(edge1Index, edge2Index, !increase1, !increase2,
                        count, -comp, pairwiseConstraints);
            }
        }
    }

    /**
     * Adds one vote for a pair of slots, a slot being the edge index plus count when its flag is
     * false. The pair is stored larger slot first, flipping the sign if the slots had to be
     * swapped; the byte rises or falls by one and stops at the ends of the byte range. Example:
     * count 3, edges 0 and 2 with flags true and false, comp 1: slots 0 and 5 swap to 5 and 0,
     * comp becomes -1, and entry 10 drops by one.
     */
    private void setOrderBit(int edge1Index, int edge2Index, boolean start1,
            boolean start2, int count, int comp,
            final byte[] pairwiseConstraints) {
        if (!start1) {
            edge1Index += count;
        }
        if (!start2) {
            edge2Index += count;
        }
        if (edge1Index < edge2Index) {
            int temp = edge2Index;
            edge2Index = edge1Index;
            edge1Index = temp;
            comp = -comp;
        }
        if (comp != 0) {
            int offset = edge1Index * (edge1Index - 1) / 2 + edge2Index;
            byte b = pairwiseConstraints[offset];
            if (comp > 0) {
                if (b < Byte.MAX_VALUE) {
                    pairwiseConstraints[offset] = (byte) (b + 1);
                }
            } else {
                if (b > Byte.MIN_VALUE) {
                    pairwiseConstraints[offset] = (byte) (b - 1);
                }
            }
        }
    }

    /**
     * Two events per node, one for each vertical side, with positions read from the node layout.
     */
    private List createEndpointEvents(LayoutGraph graph) {
        List events = new ArrayList(graph.nodeCount() * 2);
        app.core.Segment cursor = graph.nodes();
        while (cursor.valid()) {
            Node n = cursor.node();
            events.add(new NodeEvent(n, NodeEvent.SIDE_EAST)); // east
            events.add(new NodeEvent(n, NodeEvent.SIDE_WEST)); // west
            cursor.advance();
        }
        return events;
    }

    /**
     * Walks each edge once through the out-edges of every node and turns each vertical segment of
     * its bend path into a SegmentEvent. A segment is locked when its edge fails the filter, when
     * ignoreEnds is set and it is an end segment, or when it is an end segment whose port entry
     * lies on the edge or whose end point meets an active label bend.
     */
    private List collectSegments(LayoutGraph layoutGraph) {
        DataMap2 edgeFilter = edgeFilterFor(layoutGraph);

        List sweepEventList = new ArrayList();

        DataMap2 sources = layoutGraph.getDataMap(LayoutKeys.SOURCE);
        DataMap2 targets = layoutGraph.getDataMap(LayoutKeys.TARGET);

        DataMap2 sourceBends = layoutGraph.getDataMap(Bend.SOURCE_KEY);
        DataMap2 targetBends = layoutGraph.getDataMap(Bend.TARGET_KEY);

        app.core.Segment cursor = layoutGraph.nodes();
        while (cursor.valid()) {
            EdgeCursor outEdges = cursor.node().outEdges();
            while (outEdges.valid()) {
                Edge e = outEdges.edge();
                int index = 0;
                // With a bend path of size 4, lastIndex is 2.
                int lastIndex = layoutGraph.getBendPath(e).size() - 2;
                EdgeIterator bendIterator = layoutGraph.getBendPath(e)
                        .segments();
                while (bendIterator.hasNext()) {
                    Segment segment = bendIterator.getNext();
                    boolean lockedSegment = false;
                    if (!edgeFilter.matches(e)) {
                        lockedSegment = true;
                    } else if (ignoreEnds && (index == 0 || (index + 1) == bendIterator.size())) {
                        lockedSegment = true;
                    } else if (index == 0) {
                        lockedSegment = isPinned(e, sources)
                                || hasBlockingLabel(layoutGraph, e,
                                        sourceBends, true);
                        // A single-segment edge is both first and last, so its target end is
                        // checked as well.
                        if (!lockedSegment && index == lastIndex) {
                            lockedSegment = isPinned(e, targets)
                                    || hasBlockingLabel(layoutGraph, e,
                                            targetBends, false);
                        }
                    } else if (index == lastIndex) {
                        lockedSegment = isPinned(e, targets)
                                || hasBlockingLabel(layoutGraph, e,
                                        targetBends, false);
                    }
                    // only vertical segments are distributed
                    if (Math.abs(segment.start().getX() - segment.end().getX()) < EPSILON) {
                        // Non-vertical segments still advance index, so segment indexes keep
                        // matching their places along the path.
                        SegmentEvent event = new SegmentEvent(
                                SweepEvent.KIND_SEGMENT, segment, e,
                                lockedSegment, index, index == 0,
                                index == lastIndex);
                        sweepEventList.add(event);
                    }
                    bendIterator.advance();
                    index++;
                }
                outEdges.advance();
            }
            cursor.advance();
        }
        return sweepEventList;

    }

    /**
     * True when an active Bend of the edge, placed at the end node's center moved by its offsets
     * for currentPhase, meets that end's edge point within EPSILON in both coordinates. A missing
     * map or no entry for the edge gives false.
     */
    private boolean hasBlockingLabel(LayoutGraph graph, Edge edge,
            DataMap2 sourceBends, boolean source) {
        if (sourceBends != null) {
            Collection bends = (Collection) sourceBends.get(edge);
            if (bends == null) {
                return false;
            }
            for (Iterator it = bends.iterator(); it.hasNext();) {
                Bend bend = (Bend) it.next();
                if (bend.isActive()) {
                    double xPos;
                    double yPos;
                    NodeLayout l;
                    Point nodePoint;
                    if (source) {
                        l = graph.getNodeLayout(edge.getSource());
                        nodePoint = graph.getEdgeLayout(edge).sourcePoint();
                    } else {
                        l = graph.getNodeLayout(edge.getTarget());
                        nodePoint = graph.getEdgeLayout(edge).targetPoint();
                    }
                    // Example: node at x 100 with width 40 and offset 20 gives xPos 140.
                    xPos = l.getX() + 0.5 * l.getWidth()
                            + bend.getOffset(currentPhase);
                    yPos = l.getY() + 0.5 * l.getHeight()
                            + bend.getCrossOffset(currentPhase);

                    double dx = nodePoint.getX();
                    double dy = nodePoint.getY();
                    if (Math.abs(xPos - dx) < EPSILON
                            && Math.abs(yPos - dy) < EPSILON) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Returns whether the value the map holds for the edge is marked as lying
     * on the edge.
     */
    private boolean isPinned(Edge key, DataMap2 portLayouts) {
        if (portLayouts != null) {
            LayerPosition info = (LayerPosition) portLayouts.get(key);
            if (info != null && info.isOnEdge()) {
                return true;
            }
        }
        return false;
    }


    /**
     * edgeFilterFor falls back to accepting every edge when the graph has no data map under this
     * key.
     */
    public void setEdgeKey(Object edgeKey) {
        this.edgeKey = edgeKey;
    }

    public Object getEdgeKey() {
        return edgeKey;
    }

    /**
     * Returns whether the stage repeatedly reduces the spacing between
     * overlapping segments. By default this option is enabled.
     */
    public boolean getRefineSpacing() {
        return refineSpacing;
    }

    /**
     * Specifies whether the stage repeatedly reduces the spacing between
     * overlapping segments. By default this option is enabled.
     * @param refineSpacing
     */
    public void setRefineSpacing(boolean refineSpacing) {
        this.refineSpacing = refineSpacing;
    }

    /**
     * Returns whether the stage will repeatedly try to reduce the width of the
     * edge layout. Note that this option will be ignored unless the width
     * adjustment mode is on.
     * @see #setWidthAdjust(boolean)
     */
    public boolean getRepeatWidth() {
        return repeatWidth;
    }

    /**
     * Specifies whether the stage will try to reduce the width of the layout if
     * a width adjustment pass is made. The default value is <code>true</code>.
     * <p>
     * Note that this option will be ignored unless the width adjustment mode
     * is on.
     * @see #setWidthAdjust(boolean)
     */
    public void setRepeatWidth(boolean repeatWidth) {
        this.repeatWidth = repeatWidth;
    }

    /**
     * Indicates whether or not the stage snaps the segments to a grid.
     * @see #setOffsets(double, double)
     */
    public boolean getWidthAdjust() {
        return widthAdjust;
    }

    /**
     * When set, solveWidths rounds positions to a grid of initialWidth and, with repeatWidth,
     * retries with the grid halved until it falls below 1.
     */
    public void setWidthAdjust(boolean widthAdjust) {
        this.widthAdjust = widthAdjust;
    }

    public double getInitialWidth() {
        return initialWidth;
    }

    public void setInitialWidth(double initialWidth) {
        this.initialWidth = initialWidth;
    }

    /**
     * Sets the grid origins used in the width adjustment mode.
     * @param startOffset
     *        The grid origin used on the unmirrored graph.
     * @param endOffset
     *        The grid origin used on the mirrored graph.
     */
    public void setOffsets(double startOffset, double endOffset) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public double getStartOffset() {
        return startOffset;
    }

    public double getEndOffset() {
        return endOffset;
    }


    public boolean getIgnoreEnds() {
        return ignoreEnds;
    }

    /**
     * If enabled, the end segments of edges will not be moved.
     */
    public void setIgnoreEnds(boolean ignoreEnds) {
        this.ignoreEnds = ignoreEnds;
    }

    public double getSpacing() {
        return spacing;
    }

    /**
     * Starting gap between neighboring segments of a cluster; it also sets how far
     * buildLocalProfile looks ahead.
     */
    public void setSpacing(double d) {
        spacing = d;
    }


    /**
     * A position with a kind: segment and node events sort along x in the main sweep, while
     * EndpointEvent reuses the class with a y position.
     */
    private static abstract class SweepEvent implements Comparable {
        private byte type;
        private double position;


        static final byte KIND_SEGMENT = 0;
        static final byte KIND_NODE_EAST = 1;
        static final byte KIND_NODE_WEST = 2;
        /**
         * START and END are used only by EndpointEvent.
         */
        static final byte KIND_START = 3;
        static final byte KIND_END = 4;

        protected SweepEvent(byte type, double position) {
            this.type = type;
            this.position = position;
        }

        public void setPosition(double position) {
            this.position = position;
        }

        public void setType(byte type) {
            this.type = type;
        }

        /**
         * Orders by position; at equal x a segment sorts after an east side and before a west
         * side, so a segment on a node's east border comes after that side and one on a west
         * border before it.
         */
        public int compareTo(Object o) {
            SweepEvent other = (SweepEvent) o;
            double difference = position - other.getPosition();
            if (difference > 0) {
                return 1;
            } else if (difference < 0) {
                return -1;
            } else {
                byte t1 = getType();
                byte t2 = other.getType();
                switch (t1) {
                case KIND_SEGMENT:
                    switch (t2) {
                    case KIND_SEGMENT:
                        return 0;
                    case KIND_NODE_EAST:
                        return 1;
                    case KIND_NODE_WEST:
                        return -1;
                    default:
                        return 0;
                    }
                case KIND_NODE_EAST:
                    switch (t2) {
                    case KIND_SEGMENT:
                        return -1;
                    case KIND_NODE_EAST:
                        return 0;
                    case KIND_NODE_WEST:
                        return 1;
                    default:
                        return 0;
                    }
                case KIND_NODE_WEST:
                    switch (t2) {
                    case KIND_SEGMENT:
                        return 1;
                    case KIND_NODE_EAST:
                        return -1;
                    case KIND_NODE_WEST:
                        return 0;
                    default:
                        return 0;
                    }
                default:
                    return 0;
                }
            }
        }

        public double getPosition() {
            return position;
        }

        public byte getType() {
            return type;
        }
    }


    /**
     * A vertical segment with its edge, its index along the path and its lock state; its position
     * is the segment's start x.
     */
    private static class SegmentEvent extends SweepEvent {
        private Segment segment;
        private Edge edge;
        private boolean locked;
        private int segmentIndex;
        private final boolean first;
        private final boolean last;

        public SegmentEvent(byte type, Segment segment, Edge edge,
                boolean locked, int segmentIndex, boolean first, boolean last) {
            super(type, segment.start().getX());
            this.segment = segment;
            this.edge = edge;
            this.locked = locked;
            this.segmentIndex = segmentIndex;
            this.first = first;
            this.last = last;
        }

        public Segment getSegment() {
            return segment;
        }

        private boolean hasPrevious() {
            return getSegmentIndex() > 0;
        }

        /**
         * True when the path point before the segment's start has the same or a smaller x; a first
         * segment borrows preferLater, and a lone segment gives true. Example: points (0,0),
         * (10,0), (10,50), (20,50): segment 1 gives true, since 0 ≤ 10.
         */
        public boolean preferEarlier() {
            DoublyLinkedList bends = ((LayoutGraph) getEdge().getGraph()).getPathPoints(edge);
            if (hasPrevious()) {
                Point p1 = (Point) bends.nodeAt(getSegmentIndex() - 1).value();
                Point p2 = (Point) bends.nodeAt(getSegmentIndex()).value();
                if (p1.getX() > p2.getX()) {
                    return false;
                } else {
                    return true;
                }
            }
            if (hasNext()) {
                return preferLater();
            }
            return true;
        }

        /**
         * True while a path point follows the segment's end point.
         */
        private boolean hasNext() {
            DoublyLinkedList bends = ((LayoutGraph) getEdge().getGraph()).getPathPoints(edge);
            return getSegmentIndex() < bends.size() - 2;
        }

        /**
         * True when the point after the segment's end has a smaller x than that end; a last
         * segment borrows preferEarlier. The two fall back on each other only when one side is
         * missing, so they cannot loop. In the example above segment 1 gives false, since 10 < 20.
         */
        public boolean preferLater() {
            DoublyLinkedList bends = ((LayoutGraph) getEdge().getGraph()).getPathPoints(edge);
            if (hasNext()) {
                Point p1 = (Point) bends.nodeAt(getSegmentIndex() + 1).value();
                Point p2 = (Point) bends.nodeAt(getSegmentIndex() + 2).value();
                if (p1.getX() > p2.getX()) {
                    return true;
                } else {
                    return false;
                }
            }
            if (hasPrevious()) {
                return preferEarlier();
            }
            return true;
        }

        /**
         * True for end segments and for inner segments whose two flags differ, like segment 1 of
         * the example; an inner segment with equal flags is not fixed in the solver.
         */
        public boolean needsSwap() {
            if (hasPrevious() && hasNext()) {
                if (hasPrevious() && hasNext()) {
                    if (preferEarlier() == preferLater()) {
                        return false;
                    } else {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        }

        public Edge getEdge() {
            return edge;
        }

        public boolean isLocked() {
            return locked;
        }

        public int getSegmentIndex() {
            return segmentIndex;
        }


        public boolean isFirst() {
            return first;
        }

        public boolean isLast() {
            return last;
        }

        public String toString() {
            return "Edge: " + edge.getSource() + " -> " + edge.getTarget()
                    + ", " + (isLocked() ? "locked" : "unlocked") + " "
                    + "segment " + getSegmentIndex() + ", "
                    + segment.toString();
        }
    }


    /**
     * One end of a segment's y range, tied to its SegmentEvent; placeGroup and recordGroupPairs
     * sort these to split a group into overlapping clusters.
     */
    private static class EndpointEvent extends SweepEvent {
        private final SegmentEvent owner;

        EndpointEvent(byte type, double position, SegmentEvent owner) {
            super(type, position);
            this.owner = owner;
        }

        SegmentEvent getOwner() {
            return owner;
        }

        /**
         * Ties between a START and an END resolve with the END first; any other tie compares
         * equal.
         */
        public int compareTo(Object o) {
            SweepEvent other = (SweepEvent) o;
            double difference = getPosition() - other.getPosition();
            if (difference > 0) {
                return 1;
            } else if (difference < 0) {
                return -1;
            } else {
                byte t1 = getType();
                switch (t1) {
                case KIND_START:
                    switch (other.getType()) {
                    case KIND_START:
                        return 0;
                    case KIND_END:
                        return 1;
                    default:
                        return 0;
                    }
                case KIND_END:
                    switch (other.getType()) {
                    case KIND_START:
                        return -1;
                    case KIND_END:
                        return 0;
                    default:
                        return 0;
                    }
                default:
                    return 0;
                }
            }
        }

        public String toString() {
            return "x = " + getPosition() + ", type = "
                    + (getType() == KIND_START ? "Start" : "End");
        }
    }


    /**
     * One vertical side of a node: placement runs from the side's top corner to its bottom corner,
     * and the position is that side's x.
     */
    private static class NodeEvent extends SweepEvent {
        static final byte SIDE_EAST = 0;
        static final byte SIDE_WEST = 1;
        private Node node;

        private Segment placement;

        NodeEvent(Node node, byte side) {
            super(KIND_NODE_EAST, 0);
            this.node = node;
            NodeLayout l = ((LayoutGraph) node.getGraph()).getNodeLayout(node);
            Point nWest = new Point(l.getX(), l.getY());
            Point nEast = new Point(l.getX() + l.getWidth(), l.getY());
            Point sWest = new Point(l.getX(), l.getY() + l.getHeight());
            Point sEast = new Point(l.getX() + l.getWidth(), l.getY()
                    + l.getHeight());
            if (side == SIDE_EAST) {
                setType(KIND_NODE_EAST);
                placement = new Segment(nEast, sEast);
                setPosition(placement.start().getX());
            } else if (side == SIDE_WEST) {
                setType(KIND_NODE_WEST);
                placement = new Segment(nWest, sWest);
                setPosition(placement.start().getX());
            }
        }

        public Node getNode() {
            return node;
        }

        public Segment getPlacement() {
            return placement;
        }

        public String toString() {
            return "Node: " + getNode().index() + ", Side: "
                    + ((getType() == KIND_NODE_EAST) ? "EAST" : "WEST");
        }
    }

}
