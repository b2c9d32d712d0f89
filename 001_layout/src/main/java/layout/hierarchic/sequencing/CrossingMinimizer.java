/*
 * Reorders the nodes within each layer of a layered graph to lower the number of crossings between
 * edges of adjacent layers. arrange builds the layer lists, inserts temporary dummy nodes for
 * edges listed in the node data and sets up per-edge precedence arrays. It then runs a first trial
 * and randomized trials until the run count, the time limit or zero crossings stop it. A trial
 * sweeps outward from a start layer by barycenter or median weights, swaps neighbors and counts
 * crossings, and the best ranks seen are restored. Working state lives in fields that arrange
 * fills and clears before it writes the layers back.
 */
package layout.hierarchic.sequencing;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import app.dominators.AlgorithmInterruptedException;
import app.dominators.DepthFirstSearch;
import app.labellayout.LayoutGraph;
import app.util.SeededRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Implements Arranger through arrange alone; the private helpers read fields that arrange fills
 * and clears, such as layers, orderIndex, layerOf and the precedence arrays, so they are
 * meaningful only while arrange runs.
 */
public class CrossingMinimizer implements Arranger {

    /** Maximum number of randomized trials. Defaults to 50. */
    private int maxIterations = 50;
    /**
     * Specifies whether or not the layers are swept for local swaps of
     * neighboring nodes. Defaults to <code>true</code>.
     */
    private boolean sortLayers = true;
    /**
     * Specifies whether or not the layers are swept while the orthogonal swap
     * strategy is active. Defaults to <code>false</code>.
     */
    private boolean reverseSweep = false;
    /** Compares nodes by their entries in <code>positions</code>. */
    private Comparator positionComparator;

    /**
     * Budget in milliseconds for the randomized trials: arrange adds it to
     * System.currentTimeMillis, so 10 * 1000 allows ten seconds. The first trial always runs; the
     * limit only stops the later ones.
     */
    private long timeLimit = 10 * 1000;
    /** Specifies how node weights are computed. Defaults to <code>BARYCENTER</code>. */
    private byte weightMode = BARYCENTER;
    /** Sort key for each node. */
    private float[] positions;
    /**
     * Scratch array for the neighbor positions gathered by medianPosition; arrange sizes it maxDeg
     * + 2, so it must hold every edge on the weighed side of any node.
     */
    private float[] medianBuffer;
    /**
     * Scratch array indexed by rank or sort slot and sized nodeIndexBound; sortLayer and
     * applyOrder fill it and copy the result back into the layer cells.
     */
    private Node[] orderBuffer;
    /** Scale of the node weights given by the custom strategy. */
    private int[] weightScale;
    /** Offset of the node weights given by the custom strategy. */
    private int[] weightOffset;
    /** List cell for each edge, used while counting crossings. */
    private ListCell[] cellList;

    /**
     * Open-edge lists of countCrossingsBetween: an edge opened while one layer is scanned is
     * linked into the list that the other layer's scan closes it from, so a cell sits in a list
     * only between the scans of its two ends.
     */
    private DoublyLinkedList upperEdges;
    private DoublyLinkedList lowerEdges;
    /**
     * Edges opened past a dummy node during the current layer pair; their count is added as
     * crossings whenever a plain edge is opened later in the same scan.
     */
    private DoublyLinkedList upperTemp;
    private DoublyLinkedList lowerTemp;
    /**
     * Downward precedence for all edges, one of {@link #DECREASING},
     * {@link #NEUTRAL}, {@link #INCREASING} and {@link #UNASSIGNED}.
     */
    private byte[] downState;
    /**
     * Upward precedence for all edges, one of {@link #DECREASING},
     * {@link #NEUTRAL}, {@link #INCREASING} and {@link #UNASSIGNED}.
     */
    private byte[] upState;
    /** Downward rank of each edge; 0 if the edge has none. */
    private int[] downIndex;
    /** Upward rank of each edge; 0 if the edge has none. */
    private int[] upIndex;
    /** Cached comparator used to sort edges of a node. */
    private Comparator initialDownComparator;
    /** Cached comparator used to sort edges of a node. */
    private Comparator initialUpComparator;
    /** Cached comparator used to sort edges of a node. */
    private Comparator refinedUpComparator;
    /** Cached comparator used to sort edges of a node. */
    private Comparator refinedDownComparator;
    /** Cached comparator used to sort edges of a node. */
    private Comparator currentDownComparator;
    /** Cached comparator used to sort edges of a node. */
    private Comparator currentUpComparator;

    /** Holds the inputGraph while the layout algorithm is running. */
    private LayoutGraph graph;
    /** Holds the nodes of each layer. */
    private DoublyLinkedList[] layers;
    /** Layer of each node; dummy nodes hold <code>-(layer + 1)</code>. */
    private int[] layerOf;
    /** Current position of each node within its layer. */
    private int[] orderIndex;
    /**
     * Group index of each node, or -1 for nodes without a group. Neighboring
     * nodes of two different groups are never swapped.
     * If this is <code>null</code> no groups are defined.
     */
    int[] crossingCategory;
    /**
     * Highest group index found by initCrossingIndices, or -1 when grouping is off; the sweeps
     * multiply ungrouped weights by 2 * (maxCategory + 1) and the random restarts spread ungrouped
     * nodes over [0, 2 * (maxCategory + 1)).
     */
    int maxCategory;
    /**
     * Node comparator built from crossingCategory when groups exist; rebuildLayers and the end of
     * arrange sort every layer with it. It stays null without groups, which lets the custom or
     * plain ordering take over.
     */
    Comparator edgeComparator;
    /** Optional strategy that supplies adjacency, node weights and layer comparators. */
    private SequenceStrategy customSwapper;
    /**
     * Node comparator created by customSwapper over the current ranks; it is recreated whenever
     * rebuildLayers or the end of arrange needs it, so it reflects the order at that moment.
     */
    private Comparator cellComparator;
    /** the swapping strategy for orthogonal edge routing. */
    private OrthogonalRouter swapStrategy;
    /** Node data of each node, only set while the swap strategy is active. */
    private LayoutContext[] nodeInfos;
    /** Operation mode: Weights are computed using the average of the neighbor positions. */
    public static final byte BARYCENTER = 0;
    /** Operation mode: Weights are computed using the median of the neighbor positions. */
    public static final byte MEDIAN = 1;
    /** Precedence state: decreasing. */
    static final byte DECREASING = -1;
    /**
     * Slots 0 and 1 of medianBuffer, read when a node has exactly two neighbors on the weighed
     * side.
     */
    private static final int SLOT_LEFT = 0;
    private static final int SLOT_RIGHT = 1;
    /** Precedence state: neither decreasing nor increasing. */
    static final byte NEUTRAL = 0;
    private static final int SLOT_OTHER = 2;

    /** Precedence state: increasing. */
    static final byte INCREASING = +1;
    /**
     * Number of edges per precedence state that were added at the node
     * currently scanned, indexed by state + 2.
     */
    final int[] counts = new int[4];
    /** Precedence state: no precedence assigned. */
    static final byte UNASSIGNED = -2;
    /** Flags returned by the swapping operations. */
    private static final byte FLAG_ALL = 3;
    /**
     * FLAG_IN_EDGES and FLAG_OUT_EDGES record whether a swapped pair had in- or out-edges and
     * FLAG_SWAPPED whether a strictly better swap happened; the swap methods OR them into one
     * byte, and FLAG_ALL is the union of the two edge bits.
     */
    private static final byte FLAG_IN_EDGES = 1;
    private static final byte FLAG_OUT_EDGES = 2;

    private static final byte FLAG_SWAPPED = 4;

    /** Enables or disables sweeping of the layers. Defaults to <code>true</code>. */
    public void setSortLayers(boolean value) {
        sortLayers = value;
    }

    /** Returns the current value of the flag for layer sorting. */
    public boolean getSortLayers() {
        return sortLayers;
    }

    /**
     * Specifies whether the layers are also swept while the orthogonal swap
     * strategy is active.
     */
    public void setReverseSweep(boolean value) {
        reverseSweep = value;
    }

    /** Returns the current value of the reverse sweep flag. */
    public boolean getReverseSweep() {
        return reverseSweep;
    }

    /** Sets the operation mode of the arranger. Only {@link #BARYCENTER} and {@link #MEDIAN} are possible values. */
    public void setWeightMode(byte value) {
        // Checks before assigning, so a rejected value leaves the previous mode in place;
        // sweepDown and sweepUp only have branches for these two modes.
        if (value != BARYCENTER && value != MEDIAN)
            throw new IllegalArgumentException();
        weightMode = value;
    }

    /** Returns the type of weight assignment used by this arranger. Defaults to {@link #BARYCENTER}. */
    public byte getWeightMode() {
        return weightMode;
    }

    /**
     * The value is in milliseconds, since arrange adds it to System.currentTimeMillis.
     */
    public long getTimeLimit() {
        return timeLimit;
    }

    /**
     * Upper bound on the randomized runs after the first trial; the loop in arrange also stops
     * once a run reaches zero crossings or the time limit passes.
     */
    public int getMaxIterations() {
        return maxIterations;
    }

    /**
     * No check is made here; zero or a negative value leaves only the first trial.
     */
    public void setMaxIterations(int value) {
        maxIterations = value;
    }

    /**
     * Read once when the trials start; with zero or less the clock test fails at once, so only the
     * first trial runs.
     */
    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * Allocates the four per-edge arrays, one slot per edge index, with both states set to
     * UNASSIGNED and both ranks 0, stores them in the fields and passes them to
     * NodeOrdering.create with the ranks and layer numbers. Swaps, weights and crossing counts
     * read them through the fields, so this must run before any sweep.
     */
    private NodeOrdering createSpecs(LayoutGraph inputGraph,
                                     EntrySet entries, LayoutDataProvider data, int[] order, int[] orderList) {
        downState = new byte[inputGraph.edgeIndexBound()];
        Arrays.fill(downState, UNASSIGNED);
        downIndex = new int[inputGraph.edgeIndexBound()];
        upState = new byte[inputGraph.edgeIndexBound()];
        Arrays.fill(upState, UNASSIGNED);
        upIndex = new int[inputGraph.edgeIndexBound()];
        return NodeOrdering.create(inputGraph,
                entries, data,
                orderList, order,
                downState, downIndex,
                upState, upIndex,
                (byte)1, (byte)0);
    }

    /** Assigns random integer positions to the nodes and sorts the edges by them. */
    private void randomizePositions(Graph g, SeededRandom rand) {
        // Draws an int for every node and stores it as a float, so the comparators installed below
        // order edges by these random values.
        Segment nodeCursor = g.nodes();
        while (nodeCursor.hasNext()) {
            Node curr = nodeCursor.getHead();
            positions[curr.getIndex()] = rand.nextInt();
            nodeCursor.next();
        }
        // The first comparator orders edges by the random position of their source node, the
        // second by that of their target node.
        g.setComparators(new Comparator() {
            public int compare(Object o1, Object o2) {
                return Float.compare(positions[((Edge)o1).getSource().getIndex()],
                        positions[((Edge)o2).getSource().getIndex()]);
            }
        }, new Comparator() {
            public int compare(Object o1, Object o2) {
                return Float.compare(positions[((Edge)o1).getTarget().getIndex()],
                        positions[((Edge)o2).getTarget().getIndex()]);
            }
        });
    }

    /** Counts the total number of crossings between all pairs of adjacent layers. */
    private int totalCrossings() {
        // Installs the current comparators first, so the edge sequences the scans walk follow
        // them. The loop adds the crossings of each adjacent pair, starting with the last pair;
        // with fewer than two layers the result is 0.
        setGraphComparators(graph, currentDownComparator, currentUpComparator);
        int crossingNumber = 0;
        for (int i = layers.length - 1; i > 0; i--)
            crossingNumber += countCrossingsBetween(layers[i - 1], layers[i]);
        return crossingNumber;
    }

    /** Counts the number of crossings between two layers containing {@link Node}s. */
    private int countCrossingsBetween(DoublyLinkedList upperList,
                                      DoublyLinkedList lowerList) {
        // Scans both layers in lockstep, the i-th upper node downward and then the i-th lower node
        // upward, and finishes the longer layer alone. An edge is opened at its first scanned end
        // and closed at its second, where the edges still open are counted. Example with upper A,
        // B, lower C, D and edges A–D, B–C: A opens A–D, C opens B–C, B closes B–C and counts the
        // open A–D, D closes A–D with nothing open, giving 1.
        ListCell upperCell = upperList.firstNode();
        ListCell lowerCell = lowerList.firstNode();
        // Each layer pair starts with no open edges; closing an edge also resets its cell item to
        // null, which marks an edge as not yet opened.
        upperEdges.clear();
        lowerEdges.clear();
        upperTemp.clear();
        lowerTemp.clear();
        int crossingNumber =0;
        while (upperCell != null && lowerCell != null) {
            crossingNumber = crossingNumber
                    + countDownwardCrossings((Node)upperCell.getItem(),
                    upperEdges, upperTemp, lowerEdges)
                    + countUpwardCrossings((Node)lowerCell.getItem(),
                    lowerEdges, lowerTemp, upperEdges);
            upperCell = upperCell.next();
            lowerCell = lowerCell.next();
        }
        // At most one of these two loops runs, for whichever layer is longer.
        while (upperCell != null) {
            crossingNumber += countDownwardCrossings((Node)upperCell.getItem(),
                    upperEdges, upperTemp, lowerEdges);
            upperCell = upperCell.next();
        }
        while (lowerCell != null) {
            crossingNumber += countUpwardCrossings((Node)lowerCell.getItem(),
                    lowerEdges, lowerTemp, upperEdges);
            lowerCell = lowerCell.next();
        }
        return crossingNumber;
    }

    /**
     * Counts the number of crossings issued from a downward scan over the layers.
     * @param node the node to be scanned/removed.
     * @param edges a list of edges to be looked at
     * @param addedEdges the newly added edges
     * @param scannedEdges all the edges scanned before
     */
    private int countDownwardCrossings(Node node,
                                       DoublyLinkedList edges,
                                       DoublyLinkedList addedEdges,
                                       DoublyLinkedList scannedEdges) {
        // Rank of the scanned node, compared below with the rank of each open edge's source when
        // no downward rank decides the crossing.
        int nodeOrder = orderIndex[node.getIndex()];
        // counts covers only edges opened at this node: UNASSIGNED lands in slot 0, DECREASING in
        // 1, NEUTRAL in 2 and INCREASING in 3.
        counts[3] = counts[2] = counts[1] = counts[0]  = 0;
        int crossingNumber = 0;
        // Walks the edges from firstInEdge along getPrevOut; each edge is opened when its cell
        // item is still null, or closed when the other layer's scan has already opened it.
        for (Edge inEdge = node.firstInEdge();
             inEdge != null;
             inEdge = inEdge.getPrevOut()) {
            int edgeIndex = inEdge.getIndex();
            ListCell cell = cellList[edgeIndex];
            if (cell.getItem() == null) {
                // For an edge ending at a dummy, the cell of the edge beyond the dummy
                // (getNextOut, or getNextIn when that is null) is opened in addedEdges in place of
                // this edge.
                if (layerOf[inEdge.getTarget()
                        .getIndex()] < 0) { //other end is a dummy
                    Edge next = inEdge.getNextOut() == null ? inEdge.getNextIn()
                            : inEdge.getNextOut();
                    ListCell nextTemp = cellList[next.getIndex()];
                    addedEdges.linkLast(nextTemp);
                    nextTemp.setItem(next);
                }
                else {
                    // A plain edge opened now crosses every edge already opened past a dummy in
                    // this pair, then waits in scannedEdges until the other layer closes it.
                    crossingNumber += addedEdges.size();
                    scannedEdges.linkLast(cell);
                    cell.setItem(inEdge);
                }
                // Tallies the state of every newly opened edge, dummy or plain, for the same-state
                // discount applied when a later edge of this node is closed.
                ++counts[downState[edgeIndex] + 2];
            }
            else if (layerOf[inEdge.getTarget().getIndex()] < 0) {
                addedEdges.unlink(cell);
                cell.setItem(null);
                for (ListCell nextCell = cell.next();
                     nextCell != null;
                     nextCell = nextCell.next())
                    crossingNumber++;
            } else {
                edges.unlink(cell);
                cell.setItem(null);
                // An edge with a positive downward rank counts one crossing per cell walked back
                // through prev, plus every edge open in scannedEdges and addedEdges; edges without
                // a rank take the finer test below.
                if (downIndex[edgeIndex] > 0) {
                    for (ListCell nextCell = cell.prev();
                         nextCell != null;
                         nextCell = nextCell.prev()) {
                        crossingNumber++;
                    }
                    crossingNumber += scannedEdges.size();
                    crossingNumber += addedEdges.size();
                }
                else  {
                    // Without a rank, a cell walked back through prev counts only if its edge's
                    // source ranks above this node or, when this edge has a state, the other
                    // edge's state is greater; UNASSIGNED, being -2, never is.
                    byte state = downState[edgeIndex];
                    for (ListCell nextCell = cell.prev();
                         nextCell != null;
                         nextCell = nextCell.prev()) {
                        Edge inward = (Edge)nextCell.getItem();
                        if (orderIndex[inward.getSource().getIndex()] > nodeOrder) {
                            crossingNumber++;
                        }
                        else if (state != UNASSIGNED) {
                            byte otherState = downState[inward.getIndex()];
                            if (otherState > state)
                                crossingNumber++;
                        }
                    }
                    // Edges still open on the other side and past dummies all count, then the
                    // switch removes those of this edge's own state opened at this node. Example:
                    // a NEUTRAL edge with two NEUTRAL edges opened here loses 2.
                    crossingNumber += scannedEdges.size();
                    crossingNumber += addedEdges.size();

                    // edges of the same state added at this node are not counted
                    switch (state) {
                        case UNASSIGNED:
                            break;
                        case NEUTRAL:
                            crossingNumber -= counts[NEUTRAL + 2];
                            break;
                        case DECREASING:
                            crossingNumber -= counts[DECREASING + 2];
                            break;
                        case INCREASING:
                            crossingNumber -= counts[INCREASING + 2];
                            break;
                    }
                }
            }
        }
        return crossingNumber;
    }

    /**
     * Counts the number of crossings resulting from an upward scan over two adjacent layers.
     * @param node the node to be scanned/removed.
     * @param edges a list of edges to be looked at
     * @param addedEdges the newly added edges
     * @param scannedEdges all the edges scanned before
     */
    private int countUpwardCrossings(Node node,
                                     DoublyLinkedList edges,
                                     DoublyLinkedList addedEdges,
                                     DoublyLinkedList scannedEdges) {
        // Mirror of countDownwardCrossings for a node of the lower layer: it walks out-edges via
        // getNextOut, exchanges the roles of source and target, and uses upState and upIndex in
        // place of the downward arrays.
        int nodeOrder = orderIndex[node.getIndex()];
        counts[3] = counts[2] = counts[1] = counts[0]  = 0;
        int crossingNumber = 0;
        for (Edge outEdge = node.firstOutEdge();
             outEdge != null;
             outEdge = outEdge.getNextOut()) {
            int edgeIndex = outEdge.getIndex();
            ListCell cell = cellList[edgeIndex];
            if (cell.getItem() == null) {
                if (layerOf[outEdge.getSource()
                        .getIndex()] < 0) { //other end is a dummy
                    // The continuation past a dummy source is getPrevOut, or getPrevIn when that
                    // is null, the reverse of the downward scan.
                    Edge prev = outEdge.getPrevOut() == null ? outEdge
                            .getPrevIn() : outEdge.getPrevOut();
                    ListCell nextTemp = cellList[prev.getIndex()];
                    addedEdges.linkLast(nextTemp);
                    nextTemp.setItem(prev);
                }
                else {
                    crossingNumber += addedEdges.size();
                    scannedEdges.linkLast(cell);
                    cell.setItem(outEdge);
                }
                ++counts[upState[edgeIndex] + 2];
            }
            else if (layerOf[outEdge.getSource().getIndex()] < 0) {
                addedEdges.unlink(cell);
                cell.setItem(null);
                for (ListCell nextCell = cell.next();
                     nextCell != null;
                     nextCell = nextCell.next())
                    crossingNumber++;
            } else {
                edges.unlink(cell);
                cell.setItem(null);
                if (upIndex[edgeIndex] > 0) {
                    for (ListCell nextCell = cell.prev();
                         nextCell != null;
                         nextCell = nextCell.prev()) {
                        crossingNumber++;
                    }
                    crossingNumber += scannedEdges.size();
                    crossingNumber += addedEdges.size();
                }
                else  {
                    byte state = upState[edgeIndex];
                    for (ListCell nextCell = cell.prev();
                         nextCell != null;
                         nextCell = nextCell.prev()) {
                        Edge inward = (Edge)nextCell.getItem();
                        if (orderIndex[inward.getTarget().getIndex()] > nodeOrder){
                            crossingNumber++;
                        }
                        else if (state != UNASSIGNED) {
                            byte otherState = upState[inward.getIndex()];
                            if (otherState > state)
                                crossingNumber++;
                        }
                    }
                    crossingNumber += scannedEdges.size();
                    crossingNumber += addedEdges.size();

                    // edges of the same state added at this node are not counted
                    switch (state) {
                        case UNASSIGNED:
                            break;
                        case NEUTRAL:
                            crossingNumber -= counts[NEUTRAL + 2];
                            break;
                        case DECREASING:
                            crossingNumber -= counts[DECREASING + 2];
                            break;
                        case INCREASING:
                            crossingNumber -= counts[INCREASING + 2];
                            break;
                    }
                }
            }
        }
        return crossingNumber;
    }

    /**
     * Sweeps over all layers from the first to the last one.
     * @param order the current order of the nodes
     */
    private byte sweepAll(int[] order) {
        // Ascending sweep over every layer, from index 0 to the last.
        return sweepRange(0, layers.length - 1, order);
    }

    /**
     * Sweeps the layers from <code>first</code> to <code>last</code> repeatedly
     * while the last swept layer still had swaps.
     */
    private byte sweepRange(int first, int last, int[] order) {
        // result collects the OR of the swap flags of every layer in every pass.
        byte result = 0;
        if (first <= last) {
            boolean hasChanged = true;
            // With the pre-decrement test, maxrun = 20 allows at most 19 passes over the range.
            int maxrun = 20;
            while (hasChanged && --maxrun > 0) {
                hasChanged = false;
                for (int lay = first; lay <= last; ++lay) {
                    DoublyLinkedList curr = layers[lay];
                    // Edges of each node are re-sorted before swapping, since the swap counters
                    // walk two edge lists side by side like a merge, which counts crossings
                    // correctly only when each list is in comparator order.
                    sortLayerBy(curr, refinedDownComparator, refinedUpComparator);
                    int swapped = sweepLayer(curr, true, true, order);
                    hasChanged = (swapped & FLAG_SWAPPED) != 0;
                    result |= swapped;
                }
            }
        } else {
            // Descending branch for first greater than last, sweeping from first down to last with
            // the same pass limit.
            boolean hasChanged = true;
            int maxrun = 20;
            while (hasChanged && --maxrun > 0) {
                hasChanged = false;
                for (int lay = first; lay >= last; --lay) {
                    DoublyLinkedList curr = layers[lay];
                    sortLayerBy(curr, refinedDownComparator, refinedUpComparator);
                    int swapped = sweepLayer(curr, true, true, order);
                    hasChanged = (swapped & FLAG_SWAPPED) != 0;
                    result |= swapped;
                }
            }
        }
        return result;
    }

    /**
     * Sweeps over a single layer in both directions and swaps neighboring nodes
     * where this reduces crossings.
     * @param layer the layer to be swept.
     */
    private byte sweepLayer(DoublyLinkedList layer,
                            boolean first,
                            boolean second,
                            int[] order) {
        // Uses bitwise | rather than ||, so the upward pass runs even after the downward pass
        // swapped.
        return (byte)(swapDownward(layer, first, second, order)
                | swapUpward(layer, first, second, order));
    }

    /**
     * Tests all pairs of neighboring nodes of a layer, from the first to the
     * last node, and swaps them where necessary.
     */
    private byte swapDownward(DoublyLinkedList layer,
                              boolean first,
                              boolean second,
                              int[] order) {
        // The two moved flags accumulate over the whole layer; hasSwapped turns true only for a
        // strictly better swap, never for a tie-break swap, so tie-breaks alone do not make
        // sweepRange repeat.
        boolean hasSwapped = false;
        boolean inEdgesMoved = false;
        boolean outEdgesMoved = false;
        ListCell outCell = layer.firstNode();
        // Visits the size - 1 adjacent pairs from left to right. After a swap outCell holds the
        // moved left node, so the next pair compares it again with its new right neighbor and one
        // node can move several places in one pass.
        for (int index = 0; index < layer.size() - 1; ++index) {
            ListCell inCell = outCell;
            outCell = outCell.next();
            Node left = (Node)inCell.getItem();
            Node right = (Node)outCell.getItem();
            // With groups defined, nodes of two different groups stay put, while a node without a
            // group (-1) may swap with any neighbor. The custom adjacency test is consulted only
            // when no groups are defined.
            if (crossingCategory != null) {
                int firstIndex = crossingCategory[left.getIndex()];
                int secondIndex = crossingCategory[right.getIndex()];
                if (firstIndex >= 0 && secondIndex >= 0 && firstIndex != secondIndex)
                    continue; //cannot swap different groups
            }
            else if (customSwapper != null
                    && customSwapper.areAdjacent(graph, left, right))
                continue;
            // While the orthogonal strategy is active, both nodes need node data that belongs to
            // the same graph; a pair where either lacks it is never swapped.
            if (swapStrategy.isActive()) {
                if (nodeInfos[right.getIndex()] == null
                        || nodeInfos[left.getIndex()] == null
                        || nodeInfos[left.getIndex()].getGraph()
                        != nodeInfos[right.getIndex()].getGraph())
                    continue;
                byte leftMode = nodeInfos[left.getIndex()].getMode();
                byte rightMode = nodeInfos[right.getIndex()].getMode();
                // nodes in modes 12 and 13 are never swapped
                if (leftMode == 12
                        || leftMode == 13
                        || rightMode == 12
                        || rightMode == 13)
                    continue;
            }
            // visitedLeft counts crossings with left kept first and visitedRight with right first;
            // first selects the out-edge side through countSwapsUp and second the in-edge side
            // through countSwapsDown.
            int visitedLeft = 0;
            int visitedRight = 0;
            // When only one side is checked, the reversed count is skipped if the current order
            // gives zero crossings; both stay 0 and the tie-break below decides.
            if (first) {
                visitedLeft = countSwapsUp(left, right, order);
                if (second || visitedLeft > 0)
                    visitedRight = countSwapsUp(right, left, order);
            }
            if (second) {
                visitedLeft += countSwapsDown(left, right, order);
                if (first || visitedLeft > 0)
                    visitedRight += countSwapsDown(right, left, order);
            }
            // The current order has fewer crossings, so the pair is left alone.
            if (visitedLeft < visitedRight)
                ;
            else if (visitedLeft > visitedRight) {
                // Swaps the ranks and the cell items while the cells stay in place, so the list
                // structure is unchanged; both nodes then have their edges re-sorted with the
                // refined comparators of the checked sides, left with the trick variant and right
                // without.
                hasSwapped = true;
                int tmp = order[left.getIndex()];
                order[left.getIndex()] = order[right.getIndex()];
                order[right.getIndex()] = tmp;
                outCell.setItem(left);
                inCell.setItem(right);
                inEdgesMoved |= left.inDegree() > 0 || right.inDegree() > 0;
                outEdgesMoved |= left.outDegree() > 0 || right.outDegree() > 0;
                sortNodeEdges(left, first ? refinedDownComparator : null,
                        second ? refinedUpComparator : null, true);
                sortNodeEdges(right, first ? refinedDownComparator : null,
                        second ? refinedUpComparator : null, false);
            }
            else {
                // On a tie, crossingDelta weighs how many dummy-linked neighbors lie right of each
                // node; the pair swaps when right pulls less to the right than left. Example:
                // swaplr = 2 and swaprl = -1 lead to a swap.
                int swaplr = crossingDelta(left, right, true, true, order);
                int swaprl = crossingDelta(right, left, true, true, order);
                // ties are swapped as well when both directions are checked
                if (swaprl < swaplr
                        || (swaprl == swaplr && first && second)) {
                    int tmp = order[left.getIndex()];
                    order[left.getIndex()] = order[right.getIndex()];
                    order[right.getIndex()] = tmp;
                    outCell.setItem(left);
                    inCell.setItem(right);
                    inEdgesMoved |= left.inDegree() > 0 || right.inDegree() > 0;
                    outEdgesMoved |= left.outDegree() > 0 || right.outDegree() > 0;
                    sortNodeEdges(left,
                            first ? refinedDownComparator : null,
                            second ? refinedUpComparator : null, true);
                    sortNodeEdges(right,
                            first ? refinedDownComparator : null,
                            second ? refinedUpComparator : null, false);
                }
            }
        }
        return (byte)((hasSwapped ? FLAG_SWAPPED : 0)
                | (outEdgesMoved ? FLAG_OUT_EDGES : 0)
                | (inEdgesMoved ? FLAG_IN_EDGES : 0));
    }

    /**
     * Tests all pairs of neighboring nodes of a layer, from the last to the
     * first node, and swaps them where necessary.
     */
    private byte swapUpward(DoublyLinkedList layer,
                            boolean first,
                            boolean second,
                            int[] order) {
        // Mirror of swapDownward that starts at the right end; after a swap the moved right node
        // sits in outCell's slot, which becomes the next inCell, so a node can move several places
        // left in one pass.
        boolean hasSwapped = false;
        boolean inEdgesMoved = false;
        boolean outEdgesMoved = false;
        ListCell outCell = layer.lastNode();
        for (int index = layer.size() - 2; index >= 0; --index) {
            ListCell inCell = outCell;
            outCell = outCell.prev();
            // left is always the earlier node of the pair, so the crossing counts keep the same
            // left-before-right meaning as in swapDownward.
            Node left = (Node)outCell.getItem();
            Node right = (Node)inCell.getItem();
            if (crossingCategory != null) {
                int firstIndex = crossingCategory[left.getIndex()];
                int secondIndex = crossingCategory[right.getIndex()];
                if (firstIndex >= 0 && secondIndex >= 0 && firstIndex != secondIndex)
                    continue; //cannot swap different groups
            }
            else if (customSwapper != null
                    && customSwapper.areAdjacent(graph, left, right))
                continue;
            if (swapStrategy.isActive()) {
                if (nodeInfos[right.getIndex()] == null
                        || nodeInfos[left.getIndex()] == null
                        || nodeInfos[right.getIndex()].getGraph()
                        != nodeInfos[left.getIndex()].getGraph())
                    continue;
                byte leftMode = nodeInfos[left.getIndex()].getMode();
                byte rightMode = nodeInfos[right.getIndex()].getMode();
                // nodes in modes 12 and 13 are never swapped
                if (leftMode == 12
                        || leftMode == 13
                        || rightMode == 12
                        || rightMode == 13)
                    continue;
            }
            int visitedLeft = 0;
            int visitedRight = 0;
            if (first) {
                visitedLeft = countSwapsUp(left, right, order);
                if (second || visitedLeft > 0)
                    visitedRight = countSwapsUp(right, left, order);
            }
            if (second) {
                visitedLeft += countSwapsDown(left, right, order);
                if (first || visitedLeft > 0)
                    visitedRight += countSwapsDown(right, left, order);
            }
            if (visitedLeft < visitedRight)
                ;
            else if (visitedLeft > visitedRight) {
                hasSwapped = true;
                int tmp = order[left.getIndex()];
                order[left.getIndex()] = order[right.getIndex()];
                order[right.getIndex()] = tmp;
                inCell.setItem(left);
                outCell.setItem(right);
                inEdgesMoved |= left.inDegree() > 0 || right.inDegree() > 0;
                outEdgesMoved |= left.outDegree() > 0 || right.outDegree() > 0;
                sortNodeEdges(left,
                        first ? refinedDownComparator : null,
                        second ? refinedUpComparator : null, true);
                sortNodeEdges(right,
                        first ? refinedDownComparator : null,
                        second ? refinedUpComparator : null, false);
            }
            else {
                int swaplr = crossingDelta(left, right, true, true, order);
                int swaprl = crossingDelta(right, left, true, true, order);
                // ties are swapped as well when both directions are checked
                if (swaprl < swaplr
                        || (swaprl == swaplr && first && second)) {
                    int tmp = order[left.getIndex()];
                    order[left.getIndex()] = order[right.getIndex()];
                    order[right.getIndex()] = tmp;
                    inCell.setItem(left);
                    outCell.setItem(right);
                    inEdgesMoved |= left.inDegree() > 0 || right.inDegree() > 0;
                    outEdgesMoved |= left.outDegree() > 0 || right.outDegree() > 0;
                    sortNodeEdges(left,
                            first ? refinedDownComparator : null,
                            second ? refinedUpComparator : null, true);
                    sortNodeEdges(right,
                            first ? refinedDownComparator : null,
                            second ? refinedUpComparator : null, false);
                }
            }
        }
        return (byte)((hasSwapped ? FLAG_SWAPPED : 0)
                | (outEdgesMoved ? FLAG_OUT_EDGES : 0)
                | (inEdgesMoved ? FLAG_IN_EDGES : 0));
    }

    /** Sorts the edges at a given node. */
    private void sortNodeEdges(Node node,
                               Comparator comparatorDec,
                               Comparator comparatorInc,
                               boolean trick) {
        // trick selects the end that is moved: true moves the last edge while the first compares
        // after it, false moves the first edge while it compares after the last. Each loop
        // re-reads the list end after every move and stops once the two ends are in comparator
        // order.
        if (trick) {
            if (comparatorDec != null && node.outDegree() > 1) {
                Edge target = node.firstOutEdge();
                Edge source = node.lastOutEdge();
                while (comparatorDec.compare(target, source) > 0) {
                    if (source.getPrevOut() != null) {
                        graph.moveEdge(source, source.getPrevOut(),
                                target, 1, 1);
                    }
                    else {
                        graph.moveEdge(source, source.getPrevIn(),
                                target, 0, 1);
                    }
                    source = node.lastOutEdge();
                }
            }
            if (comparatorInc != null && node.inDegree() > 1) {
                Edge target = node.firstInEdge();
                Edge source = node.lastInEdge();
                while (comparatorInc.compare(target, source) > 0) {
                    if (source.getNextOut() != null) {
                        graph.moveEdge(source, target,
                                source.getNextOut(), 1, 1);
                    }
                    else {
                        graph.moveEdge(source, target, source.getNextIn(),
                                1, 0);
                    }
                    source = node.lastInEdge();
                }
            }
        }
        else {
            if (comparatorDec != null && node.outDegree() > 1) {
                Edge target = node.lastOutEdge();
                Edge source = node.firstOutEdge();
                while (comparatorDec.compare(source, target) > 0) {
                    if (source.getPrevOut() != null) {
                        graph.moveEdge(source, source.getPrevOut(),
                                target, 1, 0);
                    }
                    else {
                        graph.moveEdge(source, source.getPrevIn(),
                                target, 0, 0);
                    }
                    source = node.firstOutEdge();
                }
            }
            if (comparatorInc != null && node.inDegree() > 1) {
                Edge target = node.lastInEdge();
                Edge source = node.firstInEdge();
                while (comparatorInc.compare(source, target) > 0) {
                    if (source.getNextOut() != null) {
                        graph.moveEdge(source, target,
                                source.getNextOut(), 0, 1);
                    }
                    else {
                        graph.moveEdge(source, target, source.getNextIn(),
                                0, 0);
                    }
                    source = node.firstInEdge();
                }
            }
        }
    }

    /**
     * Compares the positions of the dummy neighbors of <code>first</code>
     * with the position of <code>first</code>.
     * @param order the current order of the nodes
     */
    private int crossingDelta(Node first, Node second,
                              boolean direction, boolean direction2, int[] order) {
        // Sums the dummy-neighbor balances of the requested sides; every call in this class passes
        // true for both.
        int sum = 0;
        if (direction)
            sum += countInEdgeOrder(first, second, order);
        if (direction2)
            sum += countOutEdgeOrder(first, second, order);
        return sum;
    }

    /**
     * Sums the signs of the position differences between <code>first</code> and
     * the far ends of its dummy edges, ignoring <code>second</code>.
     * @param order the current order of the nodes
     */
    private int countInEdgeOrder(Node first, Node second, int[] order) {
        // The result is the number of qualifying neighbors ranked after first minus those ranked
        // before it; equal ranks add nothing. Example: first at rank 3 with neighbors at 5, 1 and
        // 7 gives +1 - 1 + 1 = 1.
        int sum = 0;
        int firstRank = order[first.getIndex()];
        // Only out-edges whose source is a dummy count; the neighbor is the target of the adjacent
        // edge, getPrevOut or getPrevIn when that is null.
        for (Edge curr = first.firstOutEdge();
             curr != null;
             curr = curr.getNextOut())
            if (layerOf[curr.getSource().getIndex()] < 0) {
                Node right = curr.getPrevOut() == null ? curr.getPrevIn()
                                .getTarget()
                        : curr.getPrevOut().getTarget();
                // The other node of the pair is left out, so the pair itself does not affect the
                // balance.
                if (right != second) {
                    int nodeOrder = order[right.getIndex()];
                    int diff = nodeOrder - firstRank;
                    if (diff > 0)
                        sum++;
                    else if (diff < 0)
                        sum--;
                }
            }
        return sum;
    }

    /**
     * Sums the signs of the position differences between <code>first</code> and
     * the far ends of its dummy edges, ignoring <code>second</code>.
     * @param order the current order of the nodes
     */
    private int countOutEdgeOrder(Node first, Node second, int[] order) {
        // Same balance over the edges reached from firstInEdge along getPrevOut whose target is a
        // dummy, taking the source of the edge beyond it.
        int sum = 0;
        int firstRank = order[first.getIndex()];
        for (Edge curr = first.firstInEdge();
             curr != null;
             curr = curr.getPrevOut())
            if (layerOf[curr.getTarget().getIndex()] < 0) {
                Node right = curr.getNextOut() == null ? curr.getNextIn()
                        .getSource() : curr.getNextOut().getSource();
                if (right != second) {
                    int nodeOrder = order[right.getIndex()];
                    int diff = nodeOrder - firstRank;
                    if (diff > 0)
                        sum++;
                    else if (diff < 0)
                        sum--;
                }
            }

        return sum;
    }

    /**
     * Counts the crossings between the edges of <code>first</code> and
     * <code>second</code> if <code>first</code> is placed before
     * <code>second</code>, scanning the edges returned by firstInEdge.
     */
    private int countSwapsDown(Node first,
                               Node second,
                               int[] order) {
        // Counts inversions by merging: for each head pair the loop decides whether first's edge
        // comes before second's in far-rank order. If so, that edge crosses every edge of second
        // passed so far; otherwise second's edge is passed. Example: far ranks 2, 5 for first and
        // 1, 4 for second give one pass, +1, a second pass, then +2 for the leftover edge, so 3.
        Edge edge1 = first.firstInEdge();
        Edge edge2 = second.firstInEdge();
        int passedRight = 0;
        int neededPairs = 0;
        // Dummy chains that lead back to the other node of the pair are skipped on both sides,
        // since they connect the pair itself.
        while (edge1 != null && edge2 != null){
            boolean current = true;
            if (layerOf[edge1.getTarget()
                    .getIndex()] < 0) { //dummy end
                Edge next = edge1.getNextOut() == null ? edge1.getNextIn()
                        : edge1.getNextOut();
                Node dummy = next.getSource();
                if (dummy == second) {
                    edge1 = edge1.getPrevOut(); //skip
                    continue;
                }
                else {
                    // dummyIsLeft tells whether the node past the dummy lies left of first; when
                    // the two chains lead to opposite sides, that side alone decides which edge
                    // comes first.
                    boolean dummyIsLeft = order[dummy.getIndex()] < order[first
                            .getIndex()];
                    if (layerOf[edge2.getTarget()
                            .getIndex()] < 0) { //dummy end
                        Edge next2 = edge2.getNextOut() == null ? edge2
                                .getNextIn() : edge2.getNextOut();
                        Node dummy2 = next2.getSource();
                        if (dummy2 == first) {
                            edge2 = edge2.getPrevOut();
                            continue;
                        }
                        else {
                            boolean dummyIsLeft2 = order[dummy2.getIndex()] < order[second
                                    .getIndex()];
                            // Both chains lead to the same side, so their far nodes' ranks decide,
                            // with dp > 0 placing first's edge first. Equal far nodes fall back to
                            // the downward states and then to the downward ranks when both are
                            // nonzero; an UNASSIGNED state keeps current true.
                            if (dummyIsLeft2 == dummyIsLeft) {
                                int dp = order[dummy.getIndex()]
                                        - order[dummy2.getIndex()];
                                if (dp == 0) {
                                    byte first2 = downState[next.getIndex()];
                                    byte second2 = downState[next2.getIndex()];
                                    if (first2 == UNASSIGNED || second2 == UNASSIGNED)
                                        ;
                                    else if (first2 < second2)
                                        current = false;
                                    else if (first2 == second2) {
                                        int third = downIndex[next.getIndex()];
                                        int fourth = downIndex[next2.getIndex()];
                                        if (third != 0 && fourth != 0) {
                                            if (third < fourth)
                                                current = false;
                                        }
                                    }
                                }
                                else
                                    current = dp > 0;
                            }
                            else
                                current = dummyIsLeft;
                        }
                    }
                    else
                        current = dummyIsLeft;
                }
            }
            else if (layerOf[edge2.getTarget().getIndex()] < 0) {
                // Only second's edge is a dummy chain: first's edge goes first unless the node
                // past the dummy lies left of first.
                Edge nextOut2 = edge2.getNextOut() == null ? edge2.getNextIn()
                        : edge2.getNextOut();
                Node dummy2 = nextOut2.getSource();
                if (dummy2 == first) {
                    edge2 = edge2.getPrevOut();
                    continue;
                }
                else
                    current = order[dummy2.getIndex()] >= order[first
                            .getIndex()];
            }
            else {
                // Two plain edges compare the ranks of their targets; on a shared target the
                // upward states break the tie, a greater state placing first's edge later, then
                // the upward ranks when both are nonzero.
                int orderFirst = order[edge1.getTarget().getIndex()];
                int orderSecond = order[edge2.getTarget().getIndex()];
                if (orderFirst == orderSecond) {
                    byte down1 = upState[edge1.getIndex()];
                    byte down2 = upState[edge2.getIndex()];
                    if (down1 == UNASSIGNED || down2 == UNASSIGNED)
                        ;
                    else if (down1 > down2)
                        current = false;
                    else if (down1 == down2) {
                        int ord1 = upIndex[edge1.getIndex()];
                        int ord2 = upIndex[edge2.getIndex()];
                        if (ord1 != 0 && ord2 != 0) {
                            if (ord1 > ord2)
                                current = false;
                        }
                    }
                }
                else
                    current = orderFirst < orderSecond;
            }
            // Each placed edge of first adds the number of second's edges already passed, which
            // counts every pair where second's edge comes earlier.
            if (current) {
                neededPairs += passedRight;
                edge1 = edge1.getPrevOut();
            }
            else {
                ++passedRight;
                edge2 = edge2.getPrevOut();
            }
        }
        // Edges of first left over once second's list ends each cross all passed edges, except
        // dummy chains back to second.
        if (passedRight > 0) {
            while (edge1 != null) {
                if (layerOf[edge1.getTarget().getIndex()] < 0) { //dummy end
                    Edge next = edge1.getNextOut() == null ? edge1.getNextIn()
                            : edge1.getNextOut();
                    Node dummy = next.getSource();
                    if (dummy != second)
                        neededPairs += passedRight;
                }
                else
                    neededPairs += passedRight;
                edge1 = edge1.getPrevOut();
            }
        }
        return neededPairs;
    }

    /**
     * Counts the crossings between the edges of <code>first</code> and
     * <code>second</code> if <code>first</code> is placed before
     * <code>second</code>, scanning the edges returned by firstOutEdge.
     */
    private int countSwapsUp(Node first,
                             Node second,
                             int[] order) {
        // Mirror of countSwapsDown over out-edges: it walks getNextOut, looks past dummy sources
        // through getPrevOut or getPrevIn, exchanges source and target, and uses the upward arrays
        // for chain ties and the downward arrays for plain ties.
        Edge nextOutLeft = first.firstOutEdge();
        Edge nextOutRight = second.firstOutEdge();
        int passedRight = 0;
        int neededPairs = 0;
        while (nextOutLeft != null && nextOutRight != null) {
            boolean current = true;
            if (layerOf[nextOutLeft.getSource().getIndex()] < 0) { //dummy end
                Edge next = nextOutLeft.getPrevOut() == null ? nextOutLeft
                        .getPrevIn() : nextOutLeft.getPrevOut();
                Node dummy = next.getTarget();
                if (dummy == second) { //this same edge,skip
                    nextOutLeft = nextOutLeft.getNextOut();
                    continue;
                }
                else {
                    boolean purleft = order[dummy.getIndex()] < order[first.getIndex()];
                    if (layerOf[nextOutRight.getSource().getIndex()] < 0) { //dummy end
                        Edge next2 = nextOutRight.getPrevOut() == null ? nextOutRight
                                .getPrevIn()
                                : nextOutRight.getPrevOut();
                        Node dummy2 = next2.getTarget();
                        if (dummy2 == first) {
                            nextOutRight = nextOutRight.getNextOut();
                            continue;
                        }
                        else {
                            boolean purlrightere = order[dummy2.getIndex()] < order[second.getIndex()];
                            if (purlrightere == purleft) {
                                int dp = order[dummy.getIndex()]
                                        - order[dummy2.getIndex()];
                                if (dp == 0) {
                                    byte first2 = upState[next.getIndex()];
                                    byte second2 = upState[next2.getIndex()];
                                    if (first2 == UNASSIGNED || second2 == UNASSIGNED)
                                        ;
                                    else if (first2 < second2)
                                        current = false;
                                    else if (first2 == second2) {
                                        int third = upIndex[next.getIndex()];
                                        int fourth = upIndex[next2.getIndex()];
                                        if (third != 0 && fourth != 0) {
                                            if (third < fourth)
                                                current = false;
                                        }
                                    }
                                }
                                else
                                    current = dp > 0;
                            }
                            else
                                current = purleft;
                        }
                    }
                    else
                        current = purleft;
                }
            }
            else if (layerOf[nextOutRight.getSource().getIndex()] < 0) { //dummy end
                Edge next2 = nextOutRight.getPrevOut() == null ? nextOutRight
                        .getPrevIn() : nextOutRight.getPrevOut();
                Node dummy2 = next2.getTarget();
                if (dummy2 == first) {
                    nextOutRight = nextOutRight.getNextOut();
                    continue;
                }
                else
                    current = order[dummy2.getIndex()] >= order[first.getIndex()];
            }
            else {
                int orderLeft = order[nextOutLeft.getSource().getIndex()];
                int orderRight = order[nextOutRight.getSource().getIndex()];
                if (orderLeft == orderRight) {
                    byte down1 = downState[nextOutLeft.getIndex()];
                    byte down2 = downState[nextOutRight.getIndex()];
                    if (down1 == UNASSIGNED || down2 == UNASSIGNED)
                        ;
                    else if (down1 > down2)
                        current = false;
                    else if (down1 == down2) {
                        int ord1 = downIndex[nextOutLeft.getIndex()];
                        int ord2 = downIndex[nextOutRight.getIndex()];
                        if (ord1 != 0 && ord2 != 0) {
                            if (ord1 > ord2)
                                current = false;
                        }
                    }
                }
                else
                    current = orderLeft < orderRight;
            }
            if (current) {
                neededPairs += passedRight;
                nextOutLeft = nextOutLeft.getNextOut();
            }
            else {
                passedRight++;
                nextOutRight = nextOutRight.getNextOut();
            }
        }
        if (passedRight > 0) {
            while (nextOutLeft != null) {
                if (layerOf[nextOutLeft.getSource().getIndex()] < 0) {
                    Edge next = nextOutLeft.getPrevOut() == null ? nextOutLeft
                            .getPrevIn() : nextOutLeft.getPrevOut();
                    Node dummy = next.getTarget();
                    if (dummy != second)
                        neededPairs += passedRight;
                }
                else
                    neededPairs += passedRight;
                nextOutLeft = nextOutLeft.getNextOut();
            }
        }
        return neededPairs;
    }

    /**
     * leftCompare sorts each node's out-edges and rightCompare its in-edges; a null comparator
     * leaves that side unchanged.
     */
    private void sortLayerBy(DoublyLinkedList currentLayer,
                             Comparator leftCompare,
                             Comparator rightCompare) {
        if (leftCompare != null || rightCompare != null)
            for (ListCell cell = currentLayer.firstNode(); cell != null; cell = cell.next()) {
                Node node = (Node)cell.getItem();
                if (leftCompare != null)
                    node.sortOutEdges(leftCompare);
                if (rightCompare != null)
                    node.sortInEdges(rightCompare);
            }
    }

    /** Uses the specified comparators to assign the edge sequences. */
    private void setGraphComparators(Graph g,
                                     Comparator cmp,
                                     Comparator cmp2) {
        // Passing two nulls keeps the graph's current comparators rather than replacing them.
        if (cmp != null || cmp2 != null)
            g.setComparators(cmp, cmp2);
    }

    /** Runs alternating sweeps until they stop improving and returns the best crossing count. */
    private int sweepTrial(SeededRandom rand) {
        // The interrupt check runs once per trial, before any sweep.
        AlgorithmInterruptedException.checkInterrupted();
        boolean improved = false;
        int bestCrossingNumber = Integer.MAX_VALUE;
        int currentCrossingCnt = Integer.MAX_VALUE;
        int[] bestOrder = new int[orderIndex.length];
        // upstart picks the half of the layers where the next sweep starts and flips after every
        // sweep.
        int upstart = rand.nextInt(2);
        int alternations = 0;
        int trials = 0;
        // Stops after two sweeps worse than the best, six ties, or zero crossings. Example:
        // results 10, 8, 8, 9, 9 record 10 and then 8, count one tie, and stop at the second 9,
        // restoring the order saved at 8.
        while (trials < 2 && alternations < 6 && bestCrossingNumber > 0) {
            currentCrossingCnt = randomInitialSweep(upstart, rand);
            if (currentCrossingCnt < bestCrossingNumber) {
                bestCrossingNumber = currentCrossingCnt;
                improved = true;
                copyOrder(orderIndex, bestOrder);
            }
            else if (currentCrossingCnt > bestCrossingNumber)
                ++trials;
            else
                ++alternations;
            upstart = (upstart + 1) % 2;
        }
        // Restores only when the last sweep ended worse; after a tie the current order already has
        // the best count.
        if (improved) {
            if (currentCrossingCnt > bestCrossingNumber) {
                restoreOrder(bestOrder);
            }
        }
        return bestCrossingNumber;
    }

    /**
     * startLayer 0 picks a start in the first half of the indices and 1 in the second half; with 7
     * layers they give 0..3 and 3..6. 2 picks any layer, and any other value starts at 0.
     */
    private int randomInitialSweep(int startLayer, Random rand) {
        int start = 0;
        if (startLayer == 0)
            start = rand.nextInt(layers.length) / 2;
        else if (startLayer == 1)
            start = (layers.length + rand.nextInt(layers.length)) / 2;
        else if (startLayer == 2)
            start = rand.nextInt(layers.length);
        // The swap strategy receives the start layer before the sweeps begin.
        swapStrategy.resetRange(start);
        // The start layer keeps its order; layers before it are reordered toward index 0 against
        // their successors, and layers after it toward the end against their predecessors, each
        // against the layer just fixed.
        for (int index = start - 1; index >= 0; --index)
            sweepUp(layers, index, orderIndex);
        for (int index = start + 1; index < layers.length; ++index)
            sweepDown(layers, index, orderIndex);
        // The full refinement is skipped while the orthogonal strategy is active unless
        // reverseSweep is set.
        if (sortLayers && (!swapStrategy.isActive() || reverseSweep))
            sweepAll(orderIndex);
        return totalCrossings();
    }

    /**
     * Reorders the layer with the specified index by the positions of its
     * neighbors in the preceding layer.
     */
    void sweepDown(DoublyLinkedList[] layer, int level, int[] order) {
        // sizeOfLow holds the preceding layer's size and sizeOfUp this layer's size; the weight
        // helpers use them to rescale ranks between the two layers.
        DoublyLinkedList upOne = layer[level - 1];
        DoublyLinkedList lowerOne = layer[level];
        int sizeOfLow = upOne.size();
        int sizeOfUp = lowerOne.size();
        // max starts at 1, so the custom rescaling below never divides by less than 1.
        float max = 1.0f;
        for (ListCell cell = lowerOne.firstNode();
             cell != null;
             cell = cell.next()) {
            Node currentNode = (Node)cell.getItem();
            int index = currentNode.getIndex();
            // Both helpers get false here, so the weight is taken over each node's out-edges.
            switch (weightMode) {
                case BARYCENTER:
                    positions[index] = barycenterPosition(currentNode,
                            sizeOfUp, false, sizeOfLow, order);
                    break;
                case MEDIAN:
                    positions[index] = medianPosition(currentNode,
                            sizeOfUp, false, sizeOfLow, order);
                    break;
                default:
                    break;
            }
            // Adds a small share of the current rank as a tie-break. Example: rank 3 with a
            // preceding layer of 10 nodes adds 3 / 2000 = 0.0015.
            positions[index] += order[index] / (200.0f * sizeOfLow);
            // With groups, a grouped node is shifted by (group + 1) * 2 * (sizeOfLow + 1) and an
            // ungrouped node's weight is multiplied by 2 * (maxCategory + 1). Example: sizeOfLow 4
            // adds 10 for group 0 and 20 for group 1.
            if (crossingCategory != null) {
                int myGroup = crossingCategory[index];
                if (myGroup < 0)
                    positions[index] = 2 * positions[index] * (maxCategory + 1);
                else
                    //keep the nodes of a group together
                    positions[index] += (myGroup + 1) * ((sizeOfLow + 1) * 2);
            }
            if (max < positions[index])
                max = positions[index];
        }
        // The custom strategy maps each weight into its own band, weight / max * scale + offset,
        // so weights from 0 to max land between offset and offset + scale.
        if (customSwapper != null) {
            for (ListCell cell = lowerOne.firstNode();
                 cell != null;
                 cell = cell.next()) {
                int index = ((Node)cell.getItem()).getIndex();
                positions[index] = positions[index] / max
                        * weightScale[index] + weightOffset[index];
            }
        }
        // sortLayer also rewrites this layer's ranks from the new order; while the strategy is
        // active the strategy sorts instead.
        if (swapStrategy.isActive())
            swapStrategy.sortSegment(lowerOne, level, positions, order);
        else
            sortLayer(lowerOne, order, positionComparator);
        // The one-sided swap pass checks only the out-edge side (first = true); afterwards the
        // preceding layer's in-edges are put back in initialUpComparator order.
        if (sortLayers && (!swapStrategy.isActive() || reverseSweep)) {
            sortLayerBy(lowerOne, refinedDownComparator, null);
            sweepLayer(lowerOne, true, false, order);
            sortLayerBy(upOne, null, initialUpComparator);
        }
    }

    /**
     * Reorders the layer with the specified index by the positions of its
     * neighbors in the following layer.
     */
    void sweepUp(DoublyLinkedList[] layer, int level, int[] order) {
        // Mirror of sweepDown against the following layer: sizeOfLev is that layer's size, the
        // weights use in-edges, and the swap pass checks only the in-edge side.
        DoublyLinkedList upOne = layer[level + 1];
        DoublyLinkedList lowerOne = layer[level];
        int sizeOfLev = upOne.size();
        int sizeOfCurr = lowerOne.size();
        float max = 1.0f;
        for (ListCell cell = lowerOne.firstNode();
             cell != null;
             cell = cell.next()) {
            Node currentNode = (Node)cell.getItem();
            int index = currentNode.getIndex();
            switch (weightMode) {
                case BARYCENTER:
                    positions[index] = barycenterPosition(currentNode,
                            sizeOfCurr, true, sizeOfLev, order);
                    break;
                case MEDIAN:
                    positions[index] = medianPosition(currentNode,
                            sizeOfCurr, true, sizeOfLev, order);
                    break;
                default:
                    break;
            }
            // Same rank tie-break, scaled by the following layer's size.
            positions[index] += order[index] / (200.0f * sizeOfLev);
            if (crossingCategory != null) {
                int layering = crossingCategory[index];
                if (layering < 0)
                    positions[index] = 2 * positions[index] * (maxCategory + 1);
                else
                    //keep the nodes of a group together
                    positions[index] += (layering + 1) * ((sizeOfLev + 1) * 2);
            }
            if (max < positions[index])
                max = positions[index];
        }
        if (customSwapper != null) {
            for (ListCell cell = lowerOne.firstNode(); cell != null; cell = cell.next()) {
                int index = ((Node)cell.getItem()).getIndex();
                positions[index] = positions[index] / max
                        * weightScale[index] + weightOffset[index];
            }
        }
        if (swapStrategy.isActive())
            swapStrategy.sortSegment(lowerOne, level, positions, order);
        else
            sortLayer(lowerOne, order, positionComparator);
        if (sortLayers && (!swapStrategy.isActive() || reverseSweep)) {
            sortLayerBy(lowerOne, null, refinedUpComparator);
            sweepLayer(lowerOne, false, true, order);
            sortLayerBy(upOne, initialDownComparator, null);
        }
    }

    /**
     * Computes the weight of a node as the median of the positions of its
     * neighbors in the adjacent layer, interpolated for an even number of
     * neighbors.
     */
    private float medianPosition(Node approachNode,
                                 int deltaCurr,
                                 boolean next,
                                 int deltaNext,
                                 int[] order) {
        // Gathers one adjusted position per edge into medianBuffer: DECREASING subtracts 0.3,
        // INCREASING adds 0.3, and each edge rank adds 0.01 times its value. Example: rank 4 with
        // INCREASING and edge rank 2 becomes 4.32.
        int sideSource = 0;
        // next = true reads the in-edges, the rank of each edge's target and the upward arrays.
        if (next) {
            for (Edge incoming = approachNode.firstInEdge();
                 incoming != null;
                 incoming = incoming.getPrevOut()) {
                float otherPos = order[incoming.getTarget().getIndex()];
                if (upState != null) {
                    switch (upState[incoming.getIndex()]) {
                        case DECREASING:
                            otherPos -= 0.3f;
                            break;
                        case INCREASING:
                            otherPos += 0.3f;
                            break;
                        default:
                            break;
                    }
                    otherPos += upIndex[incoming.getIndex()] * 0.01f;
                }
                medianBuffer[sideSource++] = otherPos;
            }
        }
        else {
            for (Edge outgoing = approachNode.firstOutEdge();
                 outgoing != null;
                 outgoing = outgoing.getNextOut()) {
                int catSource = outgoing.getSource().getIndex();
                // Past a dummy source the rank of the adjacent edge's target is used, still
                // adjusted by this edge's downward state and rank.
                if (layerOf[catSource] < 0) {
                    Edge leftOutcome = outgoing.getPrevOut() == null ? outgoing
                            .getPrevIn() : outgoing.getPrevOut();
                    float otherPos = order[leftOutcome.getTarget().getIndex()];
                    if (downState != null) {
                        switch (downState[outgoing.getIndex()]) {
                            case DECREASING:
                                otherPos -= 0.3f;
                                break;
                            case INCREASING:
                                otherPos += 0.3f;
                                break;
                            default:
                                break;
                        }
                        otherPos += downIndex[outgoing.getIndex()] * 0.01f;
                    }
                    medianBuffer[sideSource++] = otherPos;
                }
                else {
                    float otherPos = order[catSource];
                    if (downState != null) {
                        switch (downState[outgoing.getIndex()]) {
                            case DECREASING:
                                otherPos -= 0.3f;
                                break;
                            case INCREASING:
                                otherPos += 0.3f;
                                break;
                            default:
                                break;
                        }
                        otherPos += downIndex[outgoing.getIndex()] * 0.01f;
                    }
                    medianBuffer[sideSource++] = otherPos;
                }
            }
        }
        // Example: rank 2 in a layer of 5 against a layer of 9 gives 8 * 2 / 4 = 4.
        if (sideSource == 0){
            //no neighbors: scale the own position to the adjacent layer
            return (deltaNext - 1) * order[approachNode.getIndex()]
                    / (float)(deltaCurr - 1);
        }
        else{
            // Sorts only the filled prefix; slots past sideSource still hold values from earlier
            // nodes.
            Arrays.sort(medianBuffer, 0, sideSource);
            int median = sideSource >> 1;
            float result;
            // An odd count takes the middle value, so 1, 4, 9 gives 4.
            if ((sideSource % 2) == 1)
                result = medianBuffer[median];
            else if (sideSource == 2)
                result = (medianBuffer[SLOT_LEFT] + medianBuffer[SLOT_RIGHT]) * 0.5f;
            else{

                // For an even count above two, the two middle values are blended toward the side
                // whose half is tighter. Example: 1, 2, 3, 10 gives gapLow 1 and gapHigh 7, so (2
                // * 7 + 3 * 1) / 8 = 2.125.
                float gapLow = medianBuffer[median - 1] - medianBuffer[0];
                float gapHigh = medianBuffer[sideSource - 1] - medianBuffer[median];
                // Both gaps zero would divide zero by zero, so the plain average of the middle
                // pair is used.
                if (gapLow == 0 && gapHigh == 0)
                    result = (medianBuffer[median - 1]
                            + medianBuffer[median])
                            * 0.5f;
                else{
                    result =
                            (medianBuffer[median - 1]
                                    * gapHigh + medianBuffer[median]
                                    * gapLow)
                                    / (gapLow + gapHigh);
                }
            }
            return result;
        }
    }


    /**
     * Computes the weight of a node as the average of the positions of its
     * neighbors in the adjacent layer.
     */
    private float barycenterPosition(Node approachNode,
                                     int deltaCurr,
                                     boolean upwards,
                                     int deltaNext,
                                     int[] order) {
        // Averages one adjusted position per edge on the chosen side, dividing by that side's
        // degree. Example: neighbors at ranks 1 and 4 without precedence give 2.5; INCREASING on
        // one of them gives 2.65.
        float result;
        float otherPos = 0;
        int sum = upwards ? approachNode.inDegree() : approachNode.outDegree();
        if (sum == 0){
            //no neighbors: scale the own position to the adjacent layer
            result = (deltaNext - 1) * order[approachNode.getIndex()]
                    / (float)(deltaCurr - 1);
        }
        else{
            if (upwards) {
                for (Edge incoming = approachNode.firstInEdge();
                     incoming != null;
                     incoming = incoming.getPrevOut()) {
                    int catSource = incoming.getTarget().getIndex();
                    // The rank of the node past the dummy is rescaled from this layer's size to
                    // the neighbor layer's, and its precedence shift uses the downward arrays of
                    // the edge beyond the dummy with the sign reversed.
                    if (layerOf[catSource] < 0) {
                        //for a dummy, use the other end of its chain
                        Edge nextOutTarget = incoming.getNextOut() == null ? incoming.getNextIn()
                                : incoming.getNextOut();
                        otherPos += (deltaNext - 1)
                                * order[nextOutTarget.getSource()
                                .getIndex()] / (float)(deltaCurr - 1);
                        if (downState != null) {
                            switch (downState[nextOutTarget.getIndex()]) {
                                case DECREASING:
                                    otherPos += 0.3f;
                                    break;
                                case INCREASING:
                                    otherPos -= 0.3f;
                                    break;
                                default:
                                    break;
                            }
                            otherPos -= downIndex[nextOutTarget.getIndex()] * 0.01f;
                        }
                    }
                    else {
                        // A plain neighbor adds its raw rank, shifted by this edge's upward state
                        // and rank.
                        otherPos += order[catSource];
                        if (upState != null) {
                            switch (upState[incoming.getIndex()]) {
                                case DECREASING:
                                    otherPos -= 0.3f;
                                    break;
                                case INCREASING:
                                    otherPos += 0.3f;
                                    break;
                                default:
                                    break;
                            }
                            otherPos += upIndex[incoming.getIndex()] * 0.01f;
                        }
                    }
                }
            }
            else {
                for (Edge outgoing = approachNode.firstOutEdge();
                     outgoing != null;
                     outgoing = outgoing.getNextOut()) {
                    int catSource = outgoing.getSource().getIndex();
                    // Mirrored for the out-edge side: dummy chains use the upward arrays of the
                    // edge beyond with reversed sign, plain neighbors the downward ones.
                    if (layerOf[catSource] < 0) {
                        //for a dummy, use the other end of its chain
                        Edge leftOutcome = outgoing.getPrevOut() == null ? outgoing
                                .getPrevIn() : outgoing.getPrevOut();
                        otherPos += (deltaNext - 1)
                                * order[leftOutcome.getTarget()
                                .getIndex()] / (float)(deltaCurr - 1);
                        if (upState != null) {
                            switch (upState[leftOutcome.getIndex()]) {
                                case DECREASING:
                                    otherPos += 0.3f;
                                    break;
                                case INCREASING:
                                    otherPos -= 0.3f;
                                    break;
                                default:
                                    break;
                            }
                            otherPos -= upIndex[leftOutcome.getIndex()] * 0.01f;
                        }
                    }
                    else {
                        otherPos += order[catSource];
                        if (downState != null) {
                            switch (downState[outgoing.getIndex()]) {
                                case DECREASING:
                                    otherPos -= 0.3f;
                                    break;
                                case INCREASING:
                                    otherPos += 0.3f;
                                    break;
                                default:
                                    break;
                            }
                            otherPos += downIndex[outgoing.getIndex()] * 0.01f;
                        }
                    }
                }
            }
            // sum is the degree on the chosen side and is positive here, so the division is
            // defined.
            result = otherPos / sum;
        }
        return result;
    }

    /**
     * Ranks the nodes 0, 1, 2 and so on in list order.
     */
    private final void assignOrderIndices(DoublyLinkedList layer, int[] order) {
        int currentWeight = 0;
        for (ListCell cell = layer.firstNode();
             cell != null;
             cell = cell.next()) {
            Node node = (Node)cell.getItem();
            order[node.getIndex()] = currentWeight++;
        }
    }

    /**
     * Copies source.length entries, so target must be at least that long.
     */
    private final void copyOrder(int[] source, int[] target) {
        System.arraycopy(source, 0, target, 0, source.length);
    }

    /**
     * Copies the saved ranks into orderIndex first, because applyOrder rearranges each layer list
     * by those ranks.
     */
    private final void restoreOrder(int[] order) {
        copyOrder(order, orderIndex);
        //rebuild the list layout
        for (int index = 0; index < layers.length; ++index)
            applyOrder(layers[index], orderIndex);
    }

    /**
     * Relies on the ranks within one layer being exactly 0 to size - 1; a gap or a duplicate would
     * leave a stale or missing entry in orderBuffer.
     */
    private final void applyOrder(DoublyLinkedList layer, int[] order) {
        //place the nodes at their stored positions
        for (ListCell cell = layer.firstNode();
             cell != null;
             cell = cell.next()) {
            Node node = (Node)cell.getItem();
            orderBuffer[order[node.getIndex()]] = node;
        }
        //apply sorted values to cells
        int index = 0;
        for (ListCell cell = layer.firstNode();
             cell != null;
             cell = cell.next())
            cell.setItem(orderBuffer[index++]);
    }

    private final void sortLayer(DoublyLinkedList layer,
                                 int[] order,
                                 Comparator comparator) {
        //sort the layers by their values
        int index = 0;
        for (ListCell cell = layer.firstNode();
             cell != null;
             cell = cell.next())
            orderBuffer[index++] = (Node)cell.getItem();
        // Arrays.sort on objects is stable, so nodes with equal keys keep their current list
        // order; the ranks are then rewritten as 0 to size - 1.
        Arrays.sort(orderBuffer, 0, layer.size(), comparator);
        index = 0;
        for (ListCell cell = layer.firstNode();
             cell != null;
             cell = cell.next()) {
            Node node = orderBuffer[index];
            cell.setItem(node);
            order[node.getIndex()] = index++;
        }
    }

    /**
     * Takes the index of each layered node's path context as its group. Grouping is turned on only
     * if some node has a context and the largest group exceeds 0, so a lone group 0 counts as no
     * grouping; the return value tells which case applies.
     */
    boolean initCrossingIndices(Graph graph,
                                DoublyLinkedList[] layers,
                                LayoutDataProvider data) {
        // Indexed by node index and sized nodeCount, with every node starting at -1; the locals
        // shadow the fields until the outcome is known.
        int[] crossingCategory = new int[graph.nodeCount()];
        for (int index = 0; index < crossingCategory.length; ++index)
            crossingCategory[index] = -1;
        int crossingNumber = 0;
        int maxCategory = -1;
        for (int index = 0; index < layers.length; ++index) {
            for (ListCell cell = layers[index].firstNode();
                 cell != null;
                 cell = cell.next()) {
                Node node = (Node)cell.getItem();
                SortableKey context = data.getNodeData(node).getPathContext();
                if (context != null) {
                    ++crossingNumber;
                    int group = context.getIndex();
                    crossingCategory[node.getIndex()] = group;
                    maxCategory = Math.max(maxCategory, group);
                }
            }
        }
        if (crossingNumber > 0 && maxCategory > 0) {
            this.crossingCategory = crossingCategory;
            this.maxCategory = maxCategory;
            return true;
        }
        else {
            this.crossingCategory = null;
            this.maxCategory = -1;
            return false;
        }
    }

    /**
     * Reorders every layer by depth-first discovery, starting at the first node of the first
     * nonempty layer or, when rand is given, at a random node; the ranks are then set by the group
     * or custom comparator, or straight from the new list order.
     */
    void rebuildLayers(Graph graph,
                       final DoublyLinkedList[] layers,
                       final int[] order,
                       SeededRandom rand) {
        Node node = null;
        final ListCell[] cells = new ListCell[graph.nodeCount()];
        // Stores layer index + 1 so that 0 marks nodes absent from every layer list, which the
        // discovery callback skips.
        final int[] layerIndex = new int[graph.nodeCount()];
        for (int index = 0; index < layers.length; ++index) {
            DoublyLinkedList layer = layers[index];
            if (node == null) //start at the first node of the first layer
                node = (Node)layer.getFirst();
            for (ListCell cell = layer.firstNode();
                 cell != null;
                 cell = cell.next()) {
                Node currentNode = (Node)cell.getItem();
                cells[currentNode.getIndex()] = cell;
                layerIndex[currentNode.getIndex()] = index + 1;
            }
        }
        // Counts a random number down along the node cursor to pick the start node, then scrambles
        // positions and zeroes the ranks.
        if (rand != null) {
            int ri = rand.nextInt(graph.nodeCount());
            //start at a random node instead
            for (Segment nodeCursor = graph.nodes();
                 nodeCursor.hasNext();
                 nodeCursor.next()) {
                Node test = nodeCursor.getHead();
                if (ri == 0) {
                    node = test;
                    break;
                }
                --ri;
            }
            randomizePositions(graph, rand);
            // reset order
            Arrays.fill(order, 0);
        }
        // The search walks edges ordered by the signed precedence states, upState for the first
        // comparator and downState for the second.
        graph.setComparators(
                new NodeOrdering.SignedByteComparator(upState),
                new NodeOrdering.SignedByteComparator(downState));
        DepthFirstSearch search = new DepthFirstSearch() {
            public void onNodeDiscovered(Node currentNode, int t) {
                ListCell cell = cells[currentNode.getIndex()];
                int index = layerIndex[currentNode.getIndex()] - 1;
                if (index >= 0) {
                    DoublyLinkedList current = layers[index];
                    //move the node to the end of its layer in discovery order
                    current.unlink(cell);
                    current.linkLast(cell);
                }
            }
        };
        search.setReuseEdges(false);
        search.setVisitAllNodes(true);
        search.searchFrom(graph, node);
        // The ranks must be rebuilt after the search, because the lists changed while order still
        // holds the previous, or zeroed, ranks.
        if (edgeComparator != null)
            for (int index = 0; index < layers.length; ++index)
                sortLayer(layers[index], order, edgeComparator);
        else if (customSwapper != null) {
            cellComparator = customSwapper.createComparator(graph, layers, order);
            for (int index = 0; index < layers.length; ++index)
                sortLayer(layers[index], order, cellComparator);
        }
        else
            for (int index = 0; index < layers.length; ++index)
                assignOrderIndices(layers[index], order);
    }

    /**
     * Setup order matters here: dummy nodes and their edges must exist before positions,
     * orderBuffer and cellList are sized, and graph must be set before any sweep moves edges.
     */
    public void arrange(LayoutGraph inputGraph,
                        EntrySet entries,
                        LayoutDataProvider provider,
                        SequenceGraphOps ops) {
        // Both strategies come from the graph's data; swapStrategy is used without a null check,
        // so the graph must provide one.
        swapStrategy = (OrthogonalRouter)inputGraph.getData(
                LayoutKeys.ORTHOGONAL_ROUTER_KEY).get(inputGraph);
        customSwapper = (SequenceStrategy)inputGraph.getData(
                LayoutKeys.SEQUENCE_STRATEGY_KEY).get(inputGraph);
        layers = new DoublyLinkedList[entries.getSize()];
        int maxDeg = 0;
        List dummyNodes = new ArrayList();
        int countDummy = 0;
        // Sums the edge counts of all node data; half of that sum is added below as room for the
        // dummy nodes created later.
        for (Segment cursor = inputGraph.nodes(); cursor.hasNext(); cursor.next())
            countDummy += provider.getNodeData(cursor.getHead()).getEdgeCount();
        layerOf = new int[inputGraph.nodeCount() + countDummy / 2];
        orderIndex = new int[inputGraph.nodeCount() + countDummy / 2];
        // Node data is captured before any dummy exists, so only the input nodes get an entry.
        if (swapStrategy.isActive()) {
            nodeInfos = new LayoutContext[inputGraph.nodeCount() + countDummy / 2];
            for (Segment cursor = inputGraph.nodes();
                 cursor.hasNext();
                 cursor.next()) {
                LayoutContext inf = provider.getNodeData(cursor.getHead());
                nodeInfos[cursor.getHead().getIndex()] = inf;
            }
        }
        for (int index = 0; index < entries.getSize(); ++index) {
            layers[index] = new DoublyLinkedList();
            int levelIndex = 0;
            ListCell cell = entries.getEntry(index).getNodes().firstNode();
            while (cell != null) {
                Node node = (Node)cell.getItem();
                LayoutContext info = provider.getNodeData(node);
                if (info.getEdgeCount() > 0)
                    //insert a dummy node for each edge starting at this node
                    for (ListCell cursor = info.firstEdgeCell();
                         cursor != null;
                         cursor = cursor.next()) {
                        Edge edge = (Edge)cursor.getItem();
                        SequenceItem item = provider.getEdgeData(edge);
                        // A dummy is created only at the node that is the edge's source.
                        if (edge.getSource() == node) {
                            Node dummy = inputGraph.createNode();
                            dummyNodes.add(dummy);
                            int breadth = 0;
                            // Anchored edges link the dummy to the node with createEdgeBetween and
                            // to the target with connectNodes; unanchored ones use connectNodes
                            // from the node and createEdgeBetween from the target, with the
                            // boolean flags swapped.
                            if (item.isAnchored()) {
                                ops.createEdgeBetween(dummy, node, edge, false, true);
                                ops.connectNodes(dummy, edge.getTarget(), edge, false, true);
                                breadth = Math.max(maxDeg, edge.getTarget().outDegree());
                            }
                            else {
                                ops.connectNodes(node, dummy, edge, true, false);
                                ops.createEdgeBetween(edge.getTarget(), dummy, edge, true, false);
                                breadth = Math.max(maxDeg, edge.getTarget().inDegree());
                            }
                            // maxDeg never shrinks and is at least 2 once any dummy is created; it
                            // sizes medianBuffer.
                            maxDeg = Math.max(2, breadth);
                            orderIndex[dummy.getIndex()] = -1;
                            // Dummies get rank -1 and layer -(index + 1), so layer 0 becomes -1
                            // and every dummy reads negative, which is how the scans recognize
                            // them; dummies are never added to a layer list.
                            layerOf[dummy.getIndex()] = -(index + 1);
                        }
                    }
                maxDeg = Math.max(maxDeg, Math.max(node.outDegree(), node.inDegree()));
                layers[index].addLast(node);
                orderIndex[node.getIndex()] = levelIndex;
                layerOf[node.getIndex()] = index;
                cell = cell.next();
                ++levelIndex;
            }
        }
        upperEdges = new DoublyLinkedList();
        lowerEdges = new DoublyLinkedList();
        upperTemp = new DoublyLinkedList();
        lowerTemp = new DoublyLinkedList();
        // Sized after the dummies exist, so their indices fit.
        orderBuffer = new Node[inputGraph.nodeIndexBound()];
        positions = new float[inputGraph.nodeIndexBound()];
        cellList = new ListCell[inputGraph.edgeCount()];
        DoublyLinkedList buffer = new DoublyLinkedList();
        // Cells are indexed by edge index, so cellList must be built after the dummy edges exist;
        // a null item marks an edge not yet opened in countCrossingsBetween.
        for (int index = inputGraph.edgeCount() - 1; index >= 0; --index) {
            //create a detached cell for each edge
            cellList[index] = buffer.addFirst(null);
            buffer.removeFirst();
        }
        medianBuffer = new float[maxDeg + 2];
        positionComparator = new PositionComparator(positions);
        // Initial layer order: the group comparator when grouping is on, else the custom
        // strategy's offsets, scales and comparator, and the input order otherwise.
        if (initCrossingIndices(inputGraph, layers, provider)) {
            edgeComparator = new NodeOrdering.EdgeIndexDiffComparator(crossingCategory);
            for (int index = 0; index < layers.length; ++index)
                sortLayer(layers[index], orderIndex, edgeComparator);
        }
        else if (customSwapper != null) {
            weightScale = new int[inputGraph.nodeIndexBound()];
            weightOffset = new int[inputGraph.nodeIndexBound()];
            customSwapper.applyRouting(inputGraph, provider, false);
            customSwapper.computeOffsets(inputGraph, weightOffset, weightScale);
            cellComparator = customSwapper.createComparator(inputGraph, layers, orderIndex);
            for (int index = 0; index < layers.length; ++index)
                sortLayer(layers[index], orderIndex, cellComparator);
        }
        graph = inputGraph;
        try {
            NodeOrdering specs = createSpecs(inputGraph,
                    entries, provider, orderIndex, layerOf);
            // The left comparators serve as initial orders and the right ones as refined orders;
            // the refined ones drive the swap passes, while the initial ones restore a neighbor
            // layer after a one-sided pass.
            initialDownComparator = specs.leftComparator(false);
            initialUpComparator = specs.leftComparator(true);
            refinedUpComparator = specs.rightComparator(true);
            refinedDownComparator = specs.rightComparator(false);
            currentDownComparator = initialDownComparator;
            currentUpComparator = initialUpComparator;
            long maxTime = System.currentTimeMillis() + getTimeLimit();
            // The seed is fixed here rather than drawn per call.
            SeededRandom rand = new SeededRandom(666L);
            // The first trial starts from the depth-first rebuild without randomness, and its
            // result is kept as the baseline.
            rebuildLayers(inputGraph, layers, orderIndex, null);
            swapStrategy.orderByWeights(layers, orderIndex, true);
            int[] bestOrder = new int[orderIndex.length];
            int lastBestCrossingCnt = sweepTrial(rand);
            copyOrder(orderIndex, bestOrder);
            // Further runs happen only when time remains and the first trial left crossings.
            if (System.currentTimeMillis() < maxTime && lastBestCrossingCnt > 0) {
                for (int run = 0;
                     run < maxIterations
                             && lastBestCrossingCnt > 0
                             && System.currentTimeMillis() < maxTime;
                     ++run) {
                    // Runs alternate in pairs: run & 3 below 2 (runs 0, 1, 4, 5, …) rebuild from a
                    // random depth-first start, the others (2, 3, 6, 7, …) sort by random
                    // positions.
                    if ((run & 3) < 2)
                        rebuildLayers(inputGraph, layers, orderIndex, rand);
                    else {
                        if (crossingCategory == null && customSwapper == null)
                            //fully randomize everything
                            for (int index = 0; index < positions.length; ++index)
                                positions[index] = rand.nextFloat();
                        else if (crossingCategory != null) {
                            //randomize within the groups
                            for (int index = 0; index < positions.length; ++index) {
                                // Group g draws from [2(g + 1), 2(g + 1) + 1) and ungrouped nodes
                                // from [0, 2(maxCategory + 1)); with maxCategory 2, group 0 gets
                                // [2, 3) and group 2 gets [6, 7).
                                int curr = crossingCategory[index];
                                if (curr < 0)
                                    positions[index] = rand.nextFloat()
                                            * (maxCategory + 1) * 2;
                                else
                                    positions[index] = rand.nextFloat() + (curr + 1) * 2;
                            }
                        }
                        else {
                            //custom strategy given
                            for (int index = 0; index < positions.length; ++index)
                                positions[index] = rand.nextFloat()
                                        * weightScale[index]
                                        + weightOffset[index];


                        }
                        // Sorting by the random positions also rewrites orderIndex.
                        for (int index = 0; index < layers.length; ++index)
                            sortLayer(layers[index], orderIndex, positionComparator);
                    }
                    swapStrategy.orderByWeights(layers, orderIndex, true);
                    int crossingNumber = sweepTrial(rand);
                    // Only strictly better runs replace the saved order.
                    if (crossingNumber < lastBestCrossingCnt) {
                        copyOrder(orderIndex, bestOrder);
                        lastBestCrossingCnt = crossingNumber;
                    }
                }
                // The best saved order is written back into orderIndex and the layer lists.
                restoreOrder(bestOrder);
            }
            // This final refinement runs even while the orthogonal strategy is active, unlike the
            // one inside each trial.
            if (sortLayers)
                sweepAll(orderIndex);
        }
        finally {

            //sort the graph once at the end
            if (edgeComparator != null)
                for (int index = 0; index < layers.length; ++index)
                    sortLayer(layers[index], orderIndex, edgeComparator);
            else if (customSwapper != null) {
                // Rebuilds the custom comparator from the final ranks before the routing applied
                // during setup is reversed.
                cellComparator = customSwapper.createComparator(inputGraph, layers, orderIndex);
                for (int index = 0; index < layers.length; ++index)
                    sortLayer(layers[index], orderIndex, cellComparator);
                customSwapper.applyRoutingReverse(inputGraph, provider, false);
            }
            //remove the added dummy nodes
            for (int index = 0; index < dummyNodes.size(); ++index)
                inputGraph.removeNode((Node)dummyNodes.get(index));
            // Working fields are released here; layers is kept because it is handed to the entries
            // below.
            graph = null;
            orderIndex = null;
            upperTemp = null;
            lowerTemp = null;
            upperEdges = null;
            lowerEdges = null;
            positions = null;
            cellList = null;
            medianBuffer = null;
            orderBuffer = null;
            downState = null;
            upState = null;
            positionComparator = null;
            downIndex = null;
            upIndex = null;
            initialDownComparator = null;
            initialUpComparator = null;
            refinedUpComparator = null;
            refinedDownComparator = null;
            currentDownComparator = null;
            currentUpComparator = null;
            edgeComparator = null;
            crossingCategory = null;
        }
        // Reached only when the try block completes; after an exception the finally block still
        // removes the dummies, but the entries keep their old node lists.
        if (layers != null) {
            for (int index = 0; index < entries.getSize(); ++index)
                entries.getEntry(index).setNodes(layers[index]);
            swapStrategy.assignCoordinates(entries);
        }
        layers = null;
    }

    /**
     * Orders edges by key arrays indexed by edge index: typeKeys first, then edges with a positive
     * orderKeys value ahead of those without and in ascending order, then the source node's rank,
     * then sideKeys, then positive rankKeys the same way; full ties return 0.
     */
    static class EdgeOrderComparator implements Comparator {
        final int[] nodeRank;
        final byte[] sideKeys;
        final byte[] typeKeys;
        final int[] rankKeys;
        final int[] orderKeys;

        /**
         * The argument order differs from the reverse comparator: here the second argument fills
         * sideKeys and the fourth fills typeKeys.
         */
        EdgeOrderComparator(int[] indices,
                            byte[] edgeLevel,
                            int[] edgesubtype,
                            byte[] edgetype,
                            int[] localorder) {
            nodeRank = indices;
            sideKeys = edgeLevel;
            typeKeys = edgetype;
            rankKeys = edgesubtype;
            this.orderKeys = localorder;
        }

        public int compare(Object left, Object right) {
            Edge first = (Edge)left;
            Edge second = (Edge)right;
            int index1 = first.getIndex();
            int index2 = second.getIndex();
            int cmptype = typeKeys[index1] - typeKeys[index2];
            if (cmptype != 0)
                return cmptype;
            int order1 = orderKeys[index1];
            int order2 = orderKeys[index2];
            // Example: order keys 3 and 5 give -2, while 3 against 0 gives -1, so any positive key
            // sorts before a missing one.
            if (order1 > 0) {
                if (order2 > 0)
                    return order1 - order2;
                else
                    return -1;
            }
            else if (order2 > 0)
                return 1;
            int cmpcat = nodeRank[first.getSource().getIndex()]
                    - nodeRank[second.getSource().getIndex()];
            if (cmpcat != 0)
                return cmpcat;
            int cmplevel = sideKeys[index1] - sideKeys[index2];
            if (cmplevel != 0)
                return cmplevel;
            int subtype1 = rankKeys[index1];
            int subtype2 = rankKeys[index2];
            if (subtype1 > 0) {
                if (subtype2 > 0)
                    return subtype1 - subtype2;
                else
                    return -1;
            }
            else if (subtype2 > 0)
                return 1;
            return 0;
        }
    }

    /**
     * Reverse variant: after typeKeys it ranks by positive rankKeys, then the target node's rank,
     * then sideKeys, and only then by positive orderKeys.
     */
    static final class ReverseEdgeOrderComparator implements Comparator {
        final int[] nodeRank;
        final byte[] typeKeys;
        final byte[] sideKeys;
        final int[] rankKeys;
        final int[] orderKeys;

        ReverseEdgeOrderComparator(int[] indices,
                                   byte[] edge,
                                   int[] edgesubtype,
                                   byte[] edgeLevel,
                                   int[] localorder) {
            nodeRank = indices;
            typeKeys = edge;
            rankKeys = edgesubtype;
            sideKeys = edgeLevel;
            this.orderKeys = localorder;
        }

        public int compare(Object left, Object right) {
            Edge first = (Edge)left;
            Edge second = (Edge)right;
            int index1 = first.getIndex();
            int index2 = second.getIndex();
            int cmptype = typeKeys[index1] - typeKeys[index2];
            if (cmptype != 0)
                return cmptype;
            int subtype1 = rankKeys[index1];
            int subtype2 = rankKeys[index2];
            if (subtype1 > 0) {
                if (subtype2 > 0)
                    return subtype1 - subtype2;
                else
                    return -1;
            }
            else if (subtype2 > 0)
                return 1;
            int cmpcat = nodeRank[first.getTarget().getIndex()]
                    - nodeRank[second.getTarget().getIndex()];
            if (cmpcat != 0)
                return cmpcat;
            int cmplevel = sideKeys[index1] - sideKeys[index2];
            if (cmplevel != 0)
                return cmplevel;
            int order1 = orderKeys[index1];
            int order2 = orderKeys[index2];
            if (order1 > 0) {
                if (order2 > 0)
                    return order1 - order2;
                else
                    return -1;
            }
            else if (order2 > 0)
                return 1;
            return 0;
        }
    }

    /**
     * Holds the same positions array that arrange allocates, so weights written after construction
     * are seen by every later sort.
     */
    static final class PositionComparator implements Comparator {
        final float[] positions;

        PositionComparator(float[] positions) {
            this.positions = positions;
        }

        public int compare(Object left, Object right) {
            float delta = positions[((Node)left).getIndex()]
                    - positions[((Node)right).getIndex()];
            // Uses the sign of the difference rather than Float.compare; if either value is NaN
            // both tests fail and the result is 0.
            return delta > 0 ? 1 : delta < 0 ? -1 : 0;
        }
    }
}
