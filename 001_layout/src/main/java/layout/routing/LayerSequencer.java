/*
 * Orders the nodes inside each layer of a layered graph so that fewer edges cross between
 * neighbouring layers. sequence calls initialize, fills the layers by a depth-first search,
 * computes node groups, and then runs minimizeCrossings. That method alternates downward and
 * upward barycenter or median sweeps with adjacent-swap refinement and keeps the order with the
 * fewest counted crossings. Restarts from randomized orders follow while the time limit and
 * maxSweeps allow. The layer lists and nodePositions describe the same order and are kept in step,
 * while the comparators that sort every node's edge lists read nodePositions and the port rank and
 * group arrays; finish releases the working state and returns the lists.
 */
package layout.routing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.dominators.AlgorithmInterruptedException;
import app.dominators.DepthFirstSearch;
import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap2;
import app.core.DataMap;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import app.core.EdgePath;
import app.labellayout.LayoutGraph;
import app.layout.LayoutKeys;
import app.labellayout.LayerPosition;
import app.util.Accessors;
import app.util.SeededRandom;

/**
 * Places the nodes within a layer so that the number of crossings between edges is reduced.
 */
public class LayerSequencer implements NodeSequencer {
  /**
   * Gives each node its layer index through getInt; distributeNodes uses it to pick the list a
   * node goes to, and layerSpan uses it to measure how many layers apart two nodes lie.
   */
  private AttributeAccessor layerIndexer;
  /**
   * Per node index, the last cell countNodeCrossings appended for that node to a scratch list, or
   * null once the node's queued entries have been consumed.
   */
  private ListCell[] nodeCursors;
  /**
   * Position of each node within its layer, counted from 0 in list order. The best-order snapshots
   * copy only this array, so after restoring one the layer lists must be rebuilt with
   * syncLayerOrder before anything walks them.
   */
  int[] nodePositions;
  /**
   * Scratch array of node-count length, used to sort one layer and to rebuild layer lists from
   * positions.
   */
  private Node[] sortBuffer;
  /**
   * Sort key per node index, filled by the sweeps, by initRandomKeys and by the restart code, and
   * compared by barycenterComparator; it has one slot more than there are nodes.
   */
  private float[] barycenters;
  /**
   * Holds the port-adjusted neighbour positions of one node for medianPosition; sized to the
   * largest in- or out-degree plus two, so any node's neighbours fit.
   */
  private float[] medianBuffer;
  private Comparator barycenterComparator;
  /**
   * Built only when a port constraint map exists; countPortCrossings sorts in-edges with it and
   * out-edges with backwardComparator.
   */
  private Comparator forwardComparator;
  private Comparator backwardComparator;
  /**
   * The graph being laid out; set by initialize and cleared by finish, so the working methods only
   * make sense inside one sequence call.
   */
  LayoutGraph graph;
  int layerCount;
  /**
   * One list per layer, holding the nodes in their current left-to-right order as cell infos.
   */
  EdgePath[] layers;
  /**
   * Drives all restart orders; initialize recreates it with the same constant seed on every
   * sequence call.
   */
  private SeededRandom random;
  /**
   * Budget in milliseconds for a whole sequence call, measured from the start of initialize and
   * shared by the first minimization and all restarts.
   */
  private long timeLimit = 1000L;
  private long startTime;
  /**
   * Scratch lists reused by both crossing counters; each pair of layers clears them before its
   * walk.
   */
  private DoublyLinkedList scratchListA;
  private DoublyLinkedList scratchListB;
  /**
   * One cell per edge, linked into a scratch list while the edge is open in
   * countPortCrossingsBetween; an info of null marks the edge as not open.
   */
  private ListCell[] edgeCursors;
  /**
   * Crossing count of the order returned by the last sequence call.
   */
  private int crossingCount;
  /**
   * Chooses the key used by the sweeps: MODE_AVERAGE uses barycenterPosition, MODE_MEDIAN
   * medianPosition; any other value keeps the previous key of each node and only adds the position
   * tie-break.
   */
  private byte positionMode = 0;
  /**
   * When set, minimizeCrossings straightens chains of one-in one-out nodes after its sweeps.
   */
  private boolean postProcessing = false;
  /**
   * When set, each sweep step and each whole sweep end with adjacent swaps from improveLayer.
   */
  private boolean refinementEnabled = true;
  private boolean legacyFlag = false;
  private static final boolean DEBUG = false;
  // ranks and port groups of the edges at their source node
  int[] upperPortRanks;
  // ranks and port groups of the edges at their target node
  int[] lowerPortRanks;
  /**
   * Port group arrays hold 0 for edges without a strong constraint and otherwise a number from 1
   * among the strongly constrained edges on the same side of the same node; edges with equal port
   * offsets share a number.
   */
  int[] upperPortGroups;
  int[] lowerPortGroups;
  /**
   * These match the literal rank values computePortRanks stores: -2 for a north source port or a
   * south target port, -1 west, 0 unconstrained or any other side, 1 east.
   */
  static final int RANK_LOWEST = -2;
  static final int RANK_LOW = -1;
  static final int RANK_NONE = 0;
  static final int RANK_HIGH = 1;

  /**
   * A graph data provider registered under this key supplies each node's group value, and its
   * presence alone turns grouping on in initialize.
   */
  public static final Object groupKey = "y.layout.hierarchic.ClassicLayerSequencer.GROUP_KEY";

  /**
   * Overwritten by initialize from the presence of the group provider, so a value set through
   * setGroupingEnabled does not carry into a sequence call.
   */
  private boolean groupingEnabled = false;
  /**
   * Per layer, the sorted group values that at least two nodes of that layer share, or null when
   * there are none; sortGroupsInLayer walks them in ascending order.
   */
  private int[][] groupValuesPerLayer;
  /**
   * Group value of each node index, or Integer.MIN_VALUE for an ungrouped node; a value held by
   * only one node of its layer counts as ungrouped.
   */
  private int[] groupOfNode;
  /**
   * downComparator sorts each node's out-edges and upComparator its in-edges; the pairwise edge
   * crossing counters walk those lists and need them ordered by neighbour position.
   */
  Comparator downComparator;
  Comparator upComparator;
  /**
   * Used for the first sort of every edge list in initialize, and the primary one again for
   * out-edges after a randomized distribution.
   */
  private Comparator primarySortComparator;
  private Comparator secondarySortComparator;
  public static final byte MODE_AVERAGE = 0;
  public static final byte MODE_MEDIAN = 1;
  int iterationCount;
  /**
   * Counts, per rank, the edges one call of portCrossingsForNode has opened at the current node;
   * rank r sits at index r + 2, so -2 maps to 0 and 1 to 3.
   */
  final int[] sideCounts = new int[4];
  private static final int POSITIVE_ONE = 1;
  private static final int NEGATIVE_ONE = -1;
  /**
   * -1 until groupCount first computes the value.
   */
  private int cachedGroupCount = -1;
  /**
   * Upper bound on restarts that sequence runs after the first minimization.
   */
  private int maxSweeps = 40;

  public void setRefinementEnabled(boolean enabled) {
    refinementEnabled = enabled;
  }

  public boolean isRefinementEnabled() {
    return refinementEnabled;
  }

  public void setPositionMode(byte mode) {
    positionMode = mode;
  }

  public byte getPositionMode() {
    return positionMode;
  }

  public void setPostProcessing(boolean enabled) {
    postProcessing = enabled;
  }

  public boolean isPostProcessing() {
    return postProcessing;
  }

  /**
   * Milliseconds; hasTimeLeft stays true while the elapsed time is at most this value, so 0 still
   * allows work within the same millisecond.
   */
  public void setTimeLimit(long limit) {
    timeLimit = limit;
  }

  /**
   * Set at the end of sequence from the best count found; 0 before any call.
   */
  public int getCrossingCount() {
    return crossingCount;
  }

  /**
   * Copies settings only from another LayerSequencer and ignores other providers; maxSweeps is not
   * copied, and the copied grouping flag is replaced again by initialize.
   */
  public void copySettingsFrom(NodeSequencer provider) {
    if (provider instanceof LayerSequencer) {
      LayerSequencer other = (LayerSequencer) provider;
      this.setPostProcessing(other.isPostProcessing());
      this.setRefinementEnabled(other.isRefinementEnabled());
      this.setGroupingEnabled(other.isGroupingEnabled());
      this.setTimeLimit(other.getTimeLimit());
      this.setPositionMode(other.getPositionMode());
      this.setPostProcessing(other.isPostProcessing());
    }
  }

  /**
   * Runs the whole ordering: one minimization from the depth-first layout, then restarts while
   * crossings remain, time is left and fewer than maxSweeps restarts ran, keeping the best order
   * by its crossing count.
   */
  public EdgePath[] sequence(LayoutGraph graph, AttributeAccessor layerIndexer, int layerCount) {
    initialize(graph, layerIndexer, layerCount);
    iterationCount = 0;
    distributeNodes(false);
    computeGroupValues();
    int crossings = minimizeCrossings();
    // Restarts are skipped when the first result has no crossings or the time is already used up.
    if (hasTimeLeft() && crossings > 0) {
      // Snapshot of nodePositions for the best order so far; minimizeCrossings leaves its own best
      // order in nodePositions, so the later saveOrder matches the count it returned.
      int[] best = copyOrder();
      for (int sweep = 0; sweep < maxSweeps && crossings > 0 && hasTimeLeft(); sweep++) {
        // Restarts cycle in fours: when (sweep & 3) is 0 or 1 the layers are rebuilt by a search
        // with random edge order, when 2 or 3 every layer is reordered by random keys. Example:
        // sweep 5 gives 1 and a new search, sweep 6 gives 2 and random keys.
        if ((sweep & 3) < 2) {
          distributeNodes(true);
        } else {
          for (int i = 0; i < this.barycenters.length; ++i) {
            this.barycenters[i] = random.nextFloat();
          }

          for (int i = 0; i < layers.length; ++i) {
            sortLayer(layers[i], barycenterComparator);
          }
        }

        int crossings2 = minimizeCrossings();
        // Only a strict improvement replaces the best order, so a tie keeps the earlier one.
        if (crossings2 < crossings) {
          saveOrder(best);
          crossings = crossings2;
        }
      }

      // The last restart's order is still in the lists and positions, so the best one is copied
      // back and the lists are rebuilt to match it.
      restoreOrder(best);
      syncLayerOrder();
    }

    crossingCount = crossings;
    return finish();
  }

  /**
   * For each layer, collects the group values shared by at least two nodes of that layer, sorted
   * for the binary search. groupOfNode then gets either that value or Integer.MIN_VALUE. Example:
   * a layer with values 3, 5, 3 lists [3], and the node with 5 gets Integer.MIN_VALUE and is
   * treated as ungrouped. Only Number values count; a node whose value is not a Number is
   * ungrouped too.
   */
  void computeGroupValues() {
    if (groupingEnabled) {
      // Every node starts ungrouped; only nodes whose value is shared within their layer are
      // changed below.
      groupOfNode = new int[graph.nodeCount()];
      Arrays.fill(groupOfNode, Integer.MIN_VALUE);
      groupValuesPerLayer = new int[layers.length][];

      for (int layerIndex = 0; layerIndex < layers.length; ++layerIndex) {
        Set all = new HashSet();
        Set duplicates = new HashSet();
        Segment nodes = layers[layerIndex].nodes();

        while (nodes.ok()) {
          Object groupId = this.getGroupValue(nodes.node());
          if (groupId instanceof Number) {
            // The value is truncated to int, so 3 and 3.7 fall into the same group.
            Integer capsule = new Integer(((Number) groupId).intValue());
            // add returns false on a repeat, which marks the value as held by at least two nodes
            // of this layer.
            if (!all.add(capsule)) {
              duplicates.add(capsule);
            }
          }
          nodes.next();
        }

        // Layers without a shared value keep a null entry, which sortGroupsInLayer treats as
        // nothing to do.
        if (duplicates.size() > 0) {
          List duplicateList = new ArrayList(duplicates);
          Collections.sort(duplicateList);
          groupValuesPerLayer[layerIndex] = new int[duplicateList.size()];

          for (int i = 0; i < duplicateList.size(); ++i) {
            groupValuesPerLayer[layerIndex][i] = (Integer) duplicateList.get(i);
          }
        }
      }

      // Second pass, run once every layer's shared values are known, since a node's membership
      // depends on the other nodes of its layer.
      for (int layerIndex = 0; layerIndex < layers.length; ++layerIndex) {
        Segment nodes = layers[layerIndex].nodes();

        while (nodes.ok()) {
          Node node = nodes.node();
          Object groupValue = this.getGroupValue(node);
          if (groupValue instanceof Number) {
            // binarySearch relies on the sorted array built above; a value found there is shared,
            // otherwise the node stays ungrouped.
            if (groupValuesPerLayer[layerIndex] != null && Arrays.
              binarySearch(groupValuesPerLayer[layerIndex], ((Number) groupValue).intValue()) >= 0) {
              groupOfNode[node.index()] = ((Number) groupValue).intValue();
            } else {
              groupOfNode[node.index()] = Integer.MIN_VALUE;
            }
          }
          nodes.next();
        }
      }
    }
  }

  /**
   * Derives, per edge, a rank from the port constraint at its source (upper arrays) and at its
   * target (lower arrays), plus a port group for strong constraints. Clearing first means a
   * missing constraint map leaves its arrays null, which the counters, key functions and
   * initialize test before using port data.
   */
  private void computePortRanks() {
    lowerPortRanks = null;
    upperPortRanks = null;
    lowerPortGroups = null;
    upperPortGroups = null;
    DataMap2 sourceConstraints = graph.getDataProvider(LayoutKeys.SOURCE_PORT_CONSTRAINT_KEY);
    DataMap2 targetConstraints = graph.getDataProvider(LayoutKeys.TARGET_PORT_CONSTRAINT_KEY);
    if (sourceConstraints != null || targetConstraints != null) {
      // Shared sort buffer for every side list, sized for all edges so any node's list fits.
      Edge[] group = new Edge[graph.edgeCount()];
      ArrayList eastEdges = new ArrayList(31);
      ArrayList westEdges = new ArrayList(31);
      ArrayList defaultEdges = new ArrayList(31);
      ArrayList oppositeEdges = new ArrayList(31);
      // Both port comparators are built when either map exists, but countCrossings only uses them
      // when both rank arrays exist, since they read both.
      this.forwardComparator = new LowerPortOrderComparator();
      this.backwardComparator = new UpperPortOrderComparator();
      if (sourceConstraints != null) {
        // These comparators sort by source port offset in descending order, because compare swaps
        // its arguments.
        PortOffsetComparator horizontal = new PortOffsetComparator(true, true);
        PortOffsetComparator vertical = new PortOffsetComparator(true, false);
        upperPortRanks = new int[graph.edgeArraySize()];
        upperPortGroups = new int[graph.edgeArraySize()];
        Segment nodes = graph.nodes();

        while (nodes.ok()) {
          Node node = nodes.node();
          eastEdges.clear();
          westEdges.clear();
          defaultEdges.clear();
          oppositeEdges.clear();

          // A constraint that is not strong still sets the rank, so it affects keys and counts,
          // but only strong ones enter a side list, and the others keep port group 0.
          for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
            LayerPosition constraint = (LayerPosition) sourceConstraints.get(edge);
            if (constraint != null && constraint.isStrong()) {
              if (constraint.isEast()) {
                upperPortRanks[edge.getIndex()] = 1;
                eastEdges.add(edge);
              } else if (constraint.isWest()) {
                upperPortRanks[edge.getIndex()] = -1;
                westEdges.add(edge);
              } else if (constraint.isNorth()) {
                upperPortRanks[edge.getIndex()] = -2;
                oppositeEdges.add(edge);
              } else {
                upperPortRanks[edge.getIndex()] = 0;
                defaultEdges.add(edge);
              }
            } else if (constraint == null) {
              upperPortRanks[edge.getIndex()] = 0;
            } else if (constraint.isEast()) {
              upperPortRanks[edge.getIndex()] = 1;
            } else if (constraint.isWest()) {
              upperPortRanks[edge.getIndex()] = -1;
            } else if (constraint.isNorth()) {
              upperPortRanks[edge.getIndex()] = -2;
            } else {
              upperPortRanks[edge.getIndex()] = 0;
            }
          }

          // East edges are sorted by descending y and numbered from the start, so the largest y
          // gets group 1. Example: y offsets 5, 2, 2 give groups 1, 2, 2; starting lastValue at
          // -Double.MAX_VALUE makes the first edge open group 1 for any larger offset.
          if (eastEdges.size() > 0) {
            eastEdges.toArray(group);
            Arrays.sort(group, 0, eastEdges.size(), vertical);
            int rank = 0;
            double lastValue = -1.7976931348623157E308;

            for (int i = 0; i < eastEdges.size(); ++i) {
              Edge edge = group[i];
              double value = this.graph.sourcePortOffset(edge).y;
              if (value != lastValue) {
                lastValue = value;
                ++rank;
              }

              this.upperPortGroups[edge.getIndex()] = rank;
            }
          }

          // West edges are numbered from the end of the descending sort, so the smallest y gets
          // group 1.
          if (westEdges.size() > 0) {
            westEdges.toArray(group);
            Arrays.sort(group, 0, westEdges.size(), vertical);
            int rank = 0;
            double lastValue = -1.7976931348623157E308;

            for (int i = westEdges.size() - 1; i >= 0; --i) {
              Edge edge = group[i];
              double value = this.graph.sourcePortOffset(edge).y;
              if (value != lastValue) {
                lastValue = value;
                ++rank;
              }

              this.upperPortGroups[edge.getIndex()] = rank;
            }
          }

          // Strong constraints that are neither east, west nor north are grouped by x, the
          // smallest x getting group 1.
          if (defaultEdges.size() > 0) {
            defaultEdges.toArray(group);
            Arrays.sort(group, 0, defaultEdges.size(), horizontal);
            int rank = 0;
            double lastValue = -1.7976931348623157E308;

            for (int i = defaultEdges.size() - 1; i >= 0; --i) {
              Edge edge = group[i];
              double value = this.graph.sourcePortOffset(edge).x;
              if (value != lastValue) {
                lastValue = value;
                ++rank;
              }

              this.upperPortGroups[edge.getIndex()] = rank;
            }
          }

          // North edges are numbered from the start of the descending x sort, so the largest x
          // gets group 1.
          if (oppositeEdges.size() > 0) {
            oppositeEdges.toArray(group);
            Arrays.sort(group, 0, oppositeEdges.size(), horizontal);
            int rank = 0;
            double lastValue = -1.7976931348623157E308;

            for (int i = 0; i < oppositeEdges.size(); ++i) {
              Edge edge = group[i];
              double value = this.graph.sourcePortOffset(edge).x;
              if (value != lastValue) {
                lastValue = value;
                ++rank;
              }

              this.upperPortGroups[edge.getIndex()] = rank;
            }
          }

          nodes.next();
        }
      }

      // The target side mirrors the source side with in-edges and south in place of north, but
      // here east edges get group 1 at the smallest y, west edges at the largest y, other strong
      // sides at the smallest x and south edges at the largest x.
      if (targetConstraints != null) {
        PortOffsetComparator horizontal = new PortOffsetComparator(false, true);
        PortOffsetComparator vertical = new PortOffsetComparator(false, false);
        lowerPortRanks = new int[graph.edgeArraySize()];
        lowerPortGroups = new int[graph.edgeArraySize()];
        Segment nodes = graph.nodes();

        while (nodes.ok()) {
          Node node = nodes.node();
          eastEdges.clear();
          westEdges.clear();
          defaultEdges.clear();
          oppositeEdges.clear();

          for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
            LayerPosition constraint = (LayerPosition) targetConstraints.get(edge);
            if (constraint != null && constraint.isStrong()) {
              if (constraint.isEast()) {
                lowerPortRanks[edge.getIndex()] = 1;
                eastEdges.add(edge);
              } else if (constraint.isWest()) {
                lowerPortRanks[edge.getIndex()] = -1;
                westEdges.add(edge);
              } else if (constraint.isSouth()) {
                lowerPortRanks[edge.getIndex()] = -2;
                oppositeEdges.add(edge);
              } else {
                lowerPortRanks[edge.getIndex()] = 0;
                defaultEdges.add(edge);
              }
            } else if (constraint == null) {
              lowerPortRanks[edge.getIndex()] = 0;
            } else if (constraint.isEast()) {
              lowerPortRanks[edge.getIndex()] = 1;
            } else if (constraint.isWest()) {
              lowerPortRanks[edge.getIndex()] = -1;
            } else if (constraint.isSouth()) {
              lowerPortRanks[edge.getIndex()] = -2;
            } else {
              lowerPortRanks[edge.getIndex()] = 0;
            }
          }

          if (eastEdges.size() > 0) {
            eastEdges.toArray(group);
            Arrays.sort(group, 0, eastEdges.size(), vertical);
            int rank = 0;
            double lastValue = -1.7976931348623157E308;

            for (int i = eastEdges.size() - 1; i >= 0; --i) {
              Edge edge = group[i];
              double value = this.graph.targetPortOffset(edge).y;
              if (value != lastValue) {
                lastValue = value;
                ++rank;
              }

              this.lowerPortGroups[edge.getIndex()] = rank;
            }
          }

          if (westEdges.size() > 0) {
            westEdges.toArray(group);
            Arrays.sort(group, 0, westEdges.size(), vertical);
            int rank = 0;
            double lastValue = -1.7976931348623157E308;

            for (int i = 0; i < westEdges.size(); ++i) {
              Edge edge = group[i];
              double value = this.graph.targetPortOffset(edge).y;
              if (value != lastValue) {
                lastValue = value;
                ++rank;
              }

              this.lowerPortGroups[edge.getIndex()] = rank;
            }
          }

          if (defaultEdges.size() > 0) {
            defaultEdges.toArray(group);
            Arrays.sort(group, 0, defaultEdges.size(), horizontal);
            int rank = 0;
            double lastValue = -1.7976931348623157E308;

            for (int i = defaultEdges.size() - 1; i >= 0; --i) {
              Edge edge = group[i];
              double value = this.graph.targetPortOffset(edge).x;
              if (value != lastValue) {
                lastValue = value;
                ++rank;
              }

              this.lowerPortGroups[edge.getIndex()] = rank;
            }
          }

          if (oppositeEdges.size() > 0) {
            oppositeEdges.toArray(group);
            Arrays.sort(group, 0, oppositeEdges.size(), horizontal);
            int rank = 0;
            double lastValue = -1.7976931348623157E308;

            for (int i = 0; i < oppositeEdges.size(); ++i) {
              Edge edge = group[i];
              double value = this.graph.targetPortOffset(edge).x;
              if (value != lastValue) {
                lastValue = value;
                ++rank;
              }

              this.lowerPortGroups[edge.getIndex()] = rank;
            }
          }

          nodes.next();
        }
      }
    }
  }

  void initialize(LayoutGraph graph, AttributeAccessor layerIndexer, int layerCount) {
    // Starts the time budget that hasTimeLeft checks through the first minimization and all
    // restarts.
    startTime = System.currentTimeMillis();
    this.graph = graph;
    this.layerIndexer = layerIndexer;
    scratchListA = new DoublyLinkedList();
    scratchListB = new DoublyLinkedList();
    this.layerCount = layerCount;
    // Returns 0 for equal keys; Arrays.sort on objects is stable, so nodes with equal keys keep
    // their current order.
    this.barycenterComparator = new Comparator() {
      public int compare(Object first, Object second) {
        float difference = LayerSequencer.this.barycenters[((Node) first).index()] - LayerSequencer.this.barycenters[((Node) second).index()];
        return difference > 0.0F ? 1 : (difference < 0.0F ? -1 : 0);
      }
    };
    this.random = new SeededRandom(666L);
    this.layers = new EdgePath[layerCount];

    for (int i = 0; i < this.layers.length; ++i) {
      this.layers[i] = new EdgePath();
    }

    this.nodePositions = new int[this.graph.nodeCount()];
    this.sortBuffer = new Node[this.graph.nodeCount()];
    this.barycenters = new float[this.graph.nodeCount() + 1];
    int maxDegree = 0;
    Segment nodes = this.graph.nodes();

    while (nodes.ok()) {
      Node node = nodes.node();
      // The largest in- or out-degree over all nodes sizes medianBuffer.
      maxDegree = Math.max(maxDegree, Math.max(node.inDegree(), node.outDegree()));
      nodes.next();
    }

    // Each edge gets its own free cell: addFirst only creates the cell, its info is cleared to
    // mark the edge as not open, and removeFirst takes it out of the temporary list again.
    this.edgeCursors = new ListCell[this.graph.edgeCount()];
    DoublyLinkedList cellSource = new DoublyLinkedList();
    EdgeCursor edges = this.graph.edges();

    while (edges.ok()) {
      Edge edge = edges.edge();
      ListCell cursor = cellSource.addFirst(edge);
      cursor.setInfo(null);
      this.edgeCursors[edge.getIndex()] = cursor;
      cellSource.removeFirst();
      edges.next();
    }

    this.medianBuffer = new float[maxDegree + 2];
    this.nodeCursors = new ListCell[this.graph.nodeCount()];
    this.primarySortComparator = new EdgeComparator(this.nodePositions, (byte) 3);
    this.secondarySortComparator = new EdgeComparator(this.nodePositions, (byte) 4);
    // Grouping follows the presence of the group provider, whatever the setter said before.
    this.groupingEnabled = this.graph.getDataProvider(groupKey) != null;
    // Runs before computePortRanks and while every entry of nodePositions is still 0.
    this.graph.sortEdges(this.secondarySortComparator, this.primarySortComparator);
    this.computePortRanks();
    // Without port groups the plain edge comparators are used; with them, the port-aware
    // comparators break ties between edges that share a neighbour by rank and group.
    if (this.upperPortGroups == null) {
      this.upComparator = new EdgeComparator(this.nodePositions, (byte) 1);
    } else {
      this.upComparator = new UpperEdgeOrderComparator();
    }

    if (this.lowerPortGroups == null) {
      this.downComparator = new EdgeComparator(this.nodePositions, (byte) 0);
    } else {
      this.downComparator = new LowerEdgeOrderComparator();
    }
  }

  /**
   * Drops the references to the graph and most working arrays and hands the layer lists to the
   * caller; nodePositions, edgeCursors and the port arrays stay until the next initialize replaces
   * them.
   */
  EdgePath[] finish() {
    this.layerIndexer = null;
    this.nodeCursors = null;
    this.sortBuffer = null;
    this.barycenters = null;
    this.medianBuffer = null;
    this.barycenterComparator = null;
    this.upComparator = null;
    this.downComparator = null;
    this.graph = null;
    EdgePath[] result = this.layers;
    this.layers = null;
    this.groupOfNode = null;
    this.scratchListA = null;
    this.scratchListB = null;
    this.forwardComparator = null;
    this.backwardComparator = null;
    return result;
  }

  private boolean hasTimeLeft() {
    // True while the milliseconds elapsed since initialize do not exceed timeLimit.
    return System.currentTimeMillis() - this.startTime > this.timeLimit ? false : true;
  }

  /**
   * Gives every node a random key, then sorts in-edges by source key and out-edges by target key,
   * so the next depth-first search meets neighbours in random order; the sweeps later overwrite
   * these keys.
   */
  private void initRandomKeys() {
    for (Segment nodes = this.graph.nodes(); nodes.ok(); nodes.next()) {
      this.barycenters[nodes.node().index()] = (float) this.random.nextInt();
    }

    this.graph.sortEdges(new Comparator() {
      public int compare(Object first, Object second) {
        return Float.compare(LayerSequencer.this.barycenters[((Edge) first).getSource().index()], LayerSequencer.this.barycenters[((Edge) second).getSource().index()]);
      }
    }, new Comparator() {
      public int compare(Object first, Object second) {
        return Float.compare(LayerSequencer.this.barycenters[((Edge) first).getTarget().index()], LayerSequencer.this.barycenters[((Edge) second).getTarget().index()]);
      }
    });
  }

  /**
   * Rebuilds all layers from scratch in depth-first discovery order, which puts connected nodes
   * close together, then writes nodePositions from the new lists.
   */
  void distributeNodes(boolean randomize) {
    for (int i = 0; i < this.layers.length; ++i) {
      this.layers[i].clear();
    }

    // A randomized run shuffles edge order first; positions are zeroed before the out-edges are
    // sorted again with the primary comparator.
    if (randomize) {
      this.initRandomKeys();
      Arrays.fill(this.nodePositions, 0);
      this.graph.sortEdges(null, this.primarySortComparator);
    }

    // start the search at a node of the lowest layer
    Node start = this.graph.firstNode();
    Segment nodes = this.graph.nodes();

    while (nodes.ok()) {
      // Picks a node with the smallest layer index and stops at the first node on layer 0, since
      // no node can lie lower.
      if (this.layerIndexer.getInt(start) > this.layerIndexer.getInt(nodes.node())) {
        start = nodes.node();
        if (this.layerIndexer.getInt(start) == 0) {
          break;
        }
      }

      nodes.next();
    }

    // Each node is appended to its layer when first discovered, so discovery order becomes the
    // initial left-to-right order.
    DepthFirstSearch search = new DepthFirstSearch() {
      protected void onNodeDiscovered(Node node, int number) {
        int layer = LayerSequencer.this.layerIndexer.getInt(node);
        LayerSequencer.this.layers[layer].addLast(node);
      }
    };
    search.setDirected(false);
    search.setVisitAllNodes(true);
    search.searchFrom(this.graph, start);
    // Positions must match the new lists before any crossing count or key computation reads them.
    this.updatePositions();
  }

  private void sortAllEdges() {
    // Refreshes every node's edge order for the current positions before counting.
    this.graph.sortEdges(this.upComparator, this.downComparator);
  }

  /**
   * Total crossings of the current order. With ranks at both ends the port-aware count is used
   * alone; otherwise crossings between each pair of neighbouring layers are summed, and where one
   * end has ranks, rank inversions among each node's edges are added.
   */
  int countCrossings() {
    if (upperPortRanks != null && lowerPortRanks != null) {
      return this.countPortCrossings();
    }

    this.sortAllEdges();
    int layerCrossings = 0;

    for (int i = 1; i < this.layers.length; ++i) {
      layerCrossings += this.countLayerCrossings(this.layers[i - 1], this.layers[i]);
    }

    int portCrossings = 0;
    Segment nodes = this.graph.nodes();

    while (nodes.ok()) {
      Node node = nodes.node();
      if (this.upperPortRanks != null) {
        int highCount = 0;
        int lowCount = 0;
        int middleCount = 0;

        // Walking the sorted out-edges, each edge counts one crossing per earlier edge of a higher
        // rank, with -2 and -1 treated as one level. Example: ranks 1, 0, -1 in that order give 0
        // + 1 + 2 = 3.
        for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
          switch (this.upperPortRanks[edge.getIndex()]) {
            case -2:
            case -1:
              ++lowCount;
              portCrossings += middleCount + highCount;
              break;
            case 0:
              ++middleCount;
              portCrossings += highCount;
              break;
            case 1:
              ++highCount;
              break;
            default:
              break;
          }
        }
      }

      if (this.lowerPortRanks != null) {
        int highCount = 0;
        int lowCount = 0;
        int middleCount = 0;

        // Same inversion count over the sorted in-edges with the target-side ranks.
        for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
          switch (this.lowerPortRanks[edge.getIndex()]) {
            case -2:
            case -1:
              ++lowCount;
              portCrossings += middleCount + highCount;
              break;
            case 0:
              ++middleCount;
              portCrossings += highCount;
              break;
            case 1:
              ++highCount;
              break;
            default:
              break;
          }
        }
      }

      nodes.next();
    }

    return layerCrossings + portCrossings;
  }

  private int countPortCrossings() {
    // Sorts in-edges with forwardComparator and out-edges with backwardComparator so each node's
    // edges appear in port order before the walks.
    this.graph.sortEdges(this.forwardComparator, this.backwardComparator);
    int crossings = 0;

    for (int i = this.layers.length - 1; i > 0; --i) {
      crossings += this.countPortCrossingsBetween(this.layers[i - 1], this.layers[i]);
    }

    return crossings;
  }

  /**
   * Walks both layers in lockstep by position, so each edge is opened by whichever end is reached
   * first and closed by the other, with crossings counted at each close. Upper nodes open edges
   * into scratchListB and close those in scratchListA; lower nodes do the reverse.
   */
  private int countPortCrossingsBetween(DoublyLinkedList upperLayer, DoublyLinkedList lowerLayer) {
    ListCell upperCell = upperLayer.firstCell();
    ListCell lowerCell = lowerLayer.firstCell();
    this.scratchListA.clear();
    this.scratchListB.clear();
    int crossings = 0;

    for (; upperCell != null && lowerCell != null; upperCell = upperCell.next(), lowerCell = lowerCell.next()) {
      crossings = crossings + this.portCrossingsForNode((Node) upperCell.getInfo(), this.scratchListA, this.scratchListB, true) + this.portCrossingsForNode((Node) lowerCell.getInfo(), this.scratchListB, this.scratchListA, false);
    }

    // One layer can be longer than the other; its remaining nodes are processed alone.
    for (; upperCell != null; upperCell = upperCell.next()) {
      crossings += this.portCrossingsForNode((Node) upperCell.getInfo(), this.scratchListA, this.scratchListB, true);
    }

    for (; lowerCell != null; lowerCell = lowerCell.next()) {
      crossings += this.portCrossingsForNode((Node) lowerCell.getInfo(), this.scratchListB, this.scratchListA, false);
    }

    return crossings;
  }

  private int portCrossingsForNode(Node node, DoublyLinkedList openList, DoublyLinkedList otherList, boolean downward) {
    int position = this.nodePositions[node.index()];
    // Per-rank counts start fresh for each node.
    this.sideCounts[3] = 0;
    this.sideCounts[2] = 0;
    this.sideCounts[1] = 0;
    this.sideCounts[0] = 0;
    int crossings = 0;
    if (downward) {
      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        int edgeIndex = edge.getIndex();
        ListCell cell = this.edgeCursors[edgeIndex];
        // Not open yet: the edge is appended to the list the other layer closes from, marked open,
        // and its rank is counted for this node.
        if (cell.getInfo() == null) {
          otherList.linkLast(cell);
          cell.setInfo(edge);
          this.sideCounts[this.upperPortRanks[edgeIndex] + 2]++;
        } else {
          // Already opened by the other end: the edge is removed, marked closed, and its crossings
          // are counted from the edges still open around it.
          openList.removeCell(cell);
          cell.setInfo(null);
          // An edge with a port group counts every cell reached backwards from it plus every edge
          // in otherList, without comparing positions.
          if (this.upperPortGroups[edgeIndex] > 0) {
            for (ListCell previous = cell; previous.prev() != null; previous = previous.prev()) {
              ++crossings;
            }

            crossings += otherList.size();
          } else {
            int rank = this.upperPortRanks[edgeIndex];

            // Each earlier still-open edge crosses this one if its end on this node's layer lies
            // further right, or if it leaves this same node from a higher rank.
            for (ListCell previous = cell.prev(); previous != null; previous = previous.prev()) {
              Edge other = (Edge) previous.getInfo();
              if (this.nodePositions[other.getSource().index()] > position || this.upperPortRanks[other.getIndex()] > rank) {
                ++crossings;
              }
            }

            // Edges this side has opened and not yet closed are added, except those this node
            // itself opened with the same rank. Example: otherList holding 5 edges, 2 of them
            // opened here at rank 0, adds 3 for a rank-0 edge.
            switch (rank) {
              case -2:
                crossings += otherList.size() - this.sideCounts[0];
                break;
              case -1:
                crossings += otherList.size() - this.sideCounts[1];
                break;
              case 0:
                crossings += otherList.size() - this.sideCounts[2];
                break;
              case 1:
                crossings += otherList.size() - this.sideCounts[3];
                break;
              default:
                break;
            }
          }
        }
      }
    } else {
      // Mirror for a lower-layer node: in-edges, target positions and the lower rank and group
      // arrays.
      for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
        int edgeIndex = edge.getIndex();
        ListCell cell = this.edgeCursors[edgeIndex];
        if (cell.getInfo() == null) {
          otherList.linkLast(cell);
          cell.setInfo(edge);
          this.sideCounts[this.lowerPortRanks[edgeIndex] + 2]++;
        } else {
          openList.removeCell(cell);
          cell.setInfo(null);
          if (this.lowerPortGroups[edgeIndex] > 0) {
            for (ListCell previous = cell; previous.prev() != null; previous = previous.prev()) {
              ++crossings;
            }

            crossings += otherList.size();
          } else {
            int rank = this.lowerPortRanks[edgeIndex];

            for (ListCell previous = cell.prev(); previous != null; previous = previous.prev()) {
              Edge other = (Edge) previous.getInfo();
              if (this.nodePositions[other.getTarget().index()] > position || this.lowerPortRanks[other.getIndex()] > rank) {
                ++crossings;
              }
            }

            switch (rank) {
              case -2:
                crossings += otherList.size() - this.sideCounts[0];
                break;
              case -1:
                crossings += otherList.size() - this.sideCounts[1];
                break;
              case 0:
                crossings += otherList.size() - this.sideCounts[2];
                break;
              case 1:
                crossings += otherList.size() - this.sideCounts[3];
                break;
              default:
                break;
            }
          }
        }
      }
    }

    return crossings;
  }

  /**
   * Same lockstep walk as countPortCrossingsBetween, but queues node entries instead of edges.
   * Example: upper u0, u1 and lower l0, l1 with edges u0 to l1 and u1 to l0: u0 queues l1, l0
   * queues u1, u1 finds itself first in its list and crosses the one queued entry l1, and l1 then
   * finds no open entries, giving 1.
   */
  private int countLayerCrossings(DoublyLinkedList upperLayer, DoublyLinkedList lowerLayer) {
    ListCell upperCell = upperLayer.firstCell();
    ListCell lowerCell = lowerLayer.firstCell();
    this.scratchListA.clear();
    this.scratchListB.clear();
    int crossings = 0;

    for (; upperCell != null && lowerCell != null; upperCell = upperCell.next(), lowerCell = lowerCell.next()) {
      crossings = crossings + this.countNodeCrossings((Node) upperCell.getInfo(), this.scratchListA, this.scratchListB, true) + this.countNodeCrossings((Node) lowerCell.getInfo(), this.scratchListB, this.scratchListA, false);
    }

    for (; upperCell != null; upperCell = upperCell.next()) {
      crossings += this.countNodeCrossings((Node) upperCell.getInfo(), this.scratchListA, this.scratchListB, true);
    }

    for (; lowerCell != null; lowerCell = lowerCell.next()) {
      crossings += this.countNodeCrossings((Node) lowerCell.getInfo(), this.scratchListB, this.scratchListA, false);
    }

    return crossings;
  }

  /**
   * Removes this node's queued entries from openList while counting their crossings, then queues
   * its neighbours in the other layer that the walk has not passed yet.
   */
  private int countNodeCrossings(Node node, DoublyLinkedList openList, DoublyLinkedList otherList, boolean downward) {
    int found = 0;
    int skipped = 0;
    int skippedBefore = 0;
    int index = node.index();
    int position = this.nodePositions[index];
    // A non-null cursor is the node's last queued entry, so the walk over openList can stop right
    // after it.
    if (this.nodeCursors[index] != null) {
      ListCell end = this.nodeCursors[index].next();

      // Every entry for this node crosses each entry for another node skipped before it, since
      // those were queued earlier.
      for (ListCell cell = openList.firstCell(); cell != end; cell = cell.next()) {
        if (cell.getInfo() == node) {
          ++found;
          skippedBefore += skipped;
          openList.removeCell(cell);
        } else {
          ++skipped;
        }
      }

      this.nodeCursors[index] = null;
    }

    // Each removed entry also crosses every entry still waiting in otherList.
    int crossings = found * otherList.size() + skippedBefore;
    if (downward) {
      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        Node target = edge.getTarget();
        int targetIndex = target.index();
        // Down edges to a node at an equal position are queued while up edges need a strictly
        // greater one, so an edge between two nodes at the same position is queued once, from the
        // upper node, which the lockstep reaches first.
        if (this.nodePositions[targetIndex] >= position) {
          this.nodeCursors[targetIndex] = otherList.addLast(target);
        }
      }
    } else {
      for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
        Node source = edge.getSource();
        int sourceIndex = source.index();
        if (this.nodePositions[sourceIndex] > position) {
          this.nodeCursors[sourceIndex] = otherList.addLast(source);
        }
      }
    }

    return crossings;
  }

  /**
   * Crossings on both edge sides when first is placed to the left of second.
   */
  private int crossingsBetween(Node first, Node second) {
    return this.countInEdgeCrossings(first, first.firstInEdge(), second, second.firstInEdge()) + this.countOutEdgeCrossings(first, first.firstOutEdge(), second, second.firstOutEdge());
  }

  /**
   * Renumbers one layer from its current list order.
   */
  private void updateIndices(DoublyLinkedList layer) {
    int position = 0;

    for (ListCell cell = layer.firstCell(); cell != null; cell = cell.next()) {
      this.nodePositions[((Node) cell.getInfo()).index()] = position++;
    }
  }

  /**
   * After node moves, re-sorts the out-edge lists of its sources and the in-edge lists of its
   * targets, since those lists are ordered by node's position.
   */
  private void updateChainComparators(Node node, boolean inEdges, boolean outEdges) {
    if (inEdges) {
      EdgeCursor edges = node.inEdges();
      while (edges.ok()) {
        edges.edge().getSource().sortOutEdges(this.downComparator);
        edges.next();
      }
    }

    if (outEdges) {
      EdgeCursor edges = node.outEdges();
      while (edges.ok()) {
        edges.edge().getTarget().sortInEdges(this.upComparator);
        edges.next();
      }
    }
  }

  /**
   * Counts crossings between the in-edges of node and otherNode with node on the left, by merging
   * both lists, which must be sorted by source position. passed counts otherNode edges whose
   * source lies strictly left of the current node edge's source, and each node edge adds it.
   * Example: node sources at 2 and other sources at 0 and 1 give 2.
   */
  private int countInEdgeCrossings(Node node, Edge edge, Node otherNode, Edge otherEdge) {
    int crossings = 0;
    int passed = 0;

    while (edge != null && otherEdge != null) {
      int position = this.nodePositions[edge.getSource().index()];
      int otherPosition = this.nodePositions[otherEdge.getSource().index()];
      // Two edges from one shared source cannot be ordered by position, so ranks decide: a higher
      // rank on the left edge counts as one crossing, and at equal rank so does a higher nonzero
      // group.
      if (this.upperPortRanks != null && position == otherPosition) {
        int index = edge.getIndex();
        int otherIndex = otherEdge.getIndex();
        int rank = this.upperPortRanks[index];
        int otherRank = this.upperPortRanks[otherIndex];
        if (rank > otherRank) {
          ++crossings;
        } else if (rank == otherRank) {
          int portGroup = this.upperPortGroups[index];
          int otherPortGroup = this.upperPortGroups[otherIndex];
          if (portGroup != 0 && otherPortGroup != 0 && portGroup > otherPortGroup) {
            ++crossings;
          }
        }
      }

      // Equal positions advance node's edge first, so edges sharing a source add no positional
      // crossing.
      if (position <= otherPosition) {
        crossings += passed;
        edge = edge.nextInEdge();
      } else if (position >= otherPosition) {
        ++passed;
        otherEdge = otherEdge.nextInEdge();
      }
    }

    // Once otherNode's edges are used up, each remaining node edge crosses all of them.
    while (edge != null) {
      crossings += passed;
      edge = edge.nextInEdge();
    }

    return crossings;
  }

  /**
   * Mirror of countInEdgeCrossings over out-edges sorted by target position, using the lower port
   * arrays.
   */
  private int countOutEdgeCrossings(Node node, Edge edge, Node otherNode, Edge otherEdge) {
    int crossings = 0;
    int passed = 0;

    while (edge != null && otherEdge != null) {
      int position = this.nodePositions[edge.getTarget().index()];
      int otherPosition = this.nodePositions[otherEdge.getTarget().index()];
      if (this.lowerPortRanks != null && position == otherPosition) {
        int index = edge.getIndex();
        int otherIndex = otherEdge.getIndex();
        int rank = this.lowerPortRanks[index];
        int otherRank = this.lowerPortRanks[otherIndex];
        if (rank > otherRank) {
          ++crossings;
        } else if (rank == otherRank) {
          int portGroup = this.lowerPortGroups[index];
          int otherPortGroup = this.lowerPortGroups[otherIndex];
          if (portGroup != 0 && otherPortGroup != 0 && portGroup > otherPortGroup) {
            ++crossings;
          }
        }
      }

      if (position <= otherPosition) {
        crossings += passed;
        edge = edge.nextOutEdge();
      } else if (position >= otherPosition) {
        ++passed;
        otherEdge = otherEdge.nextOutEdge();
      }
    }

    while (edge != null) {
      crossings += passed;
      edge = edge.nextOutEdge();
    }

    return crossings;
  }

  /**
   * One more than the largest integer group value, or 0 when no node has a Number value; values 0
   * and 4 give 5.
   */
  private int computeGroupCount() {
    int maxGroup = -1;

    for (Segment nodes = this.graph.nodes(); nodes.ok(); nodes.next()) {
      Object groupValue = this.getGroupValue(nodes.node());
      if (groupValue instanceof Number) {
        maxGroup = Math.max(maxGroup, ((Number) groupValue).intValue());
      }
    }

    return maxGroup + 1;
  }

  /**
   * Computed on the first call and reused afterwards.
   */
  private int groupCount() {
    if (this.cachedGroupCount < 0) {
      this.cachedGroupCount = this.computeGroupCount();
    }

    return this.cachedGroupCount;
  }

  /**
   * With neither edge side enabled moveGain returns 0, so this only pulls foreign nodes out of
   * group spans: the first half, rounded down, goes in front of each group and the rest behind.
   */
  private void sortAllGroups() {
    for (int i = 0; i < this.layers.length; ++i) {
      this.sortGroupsInLayer(i, false, false);
    }
  }

  /**
   * Moves the nodes that lie between the first and the last member of a group in front of or
   * behind the group, depending on the crossings each side causes.
   */
  private void sortGroupsInLayer(int layerIndex, boolean inEdges, boolean outEdges) {
    // null means no group has two nodes in this layer.
    int[] groupValues = this.groupValuesPerLayer[layerIndex];
    if (groupValues == null) {
      return;
    }

    DoublyLinkedList layer = this.layers[layerIndex];
    // groupCells stores the member cells themselves as infos, which is why moveGain unwraps two
    // levels.
    DoublyLinkedList groupCells = new DoublyLinkedList();
    DoublyLinkedList foreignCells = new DoublyLinkedList();

    // Groups are handled in ascending value order, each on the layer as the previous group left
    // it.
    for (int g = 0; g < groupValues.length; ++g) {
      int group = groupValues[g];
      ListCell firstMember = null;
      ListCell lastMember = null;
      groupCells.clear();
      foreignCells.clear();
      ListCell cell = layer.firstCell();

      // Finds the first member, then the last one by scanning to the end; a group with one member
      // or none leaves both equal and is skipped.
      while (cell != null) {
        if (!this.isInGroup(group, (Node) cell.getInfo())) {
          cell = cell.next();
          continue;
        }

        lastMember = cell;
        firstMember = cell;

        for (ListCell other = cell.next(); other != null; other = other.next()) {
          if (this.isInGroup(group, (Node) other.getInfo())) {
            lastMember = other;
          }
        }

        break;
      }

      if (firstMember != lastMember) {
        groupCells.addFirst(firstMember);
        ListCell current;

        for (current = firstMember.next(); current != lastMember; current = current.next()) {
          if (this.isInGroup(group, (Node) current.getInfo())) {
            groupCells.addLast(current);
          } else {
            foreignCells.addLast(current);
          }
        }

        // The loop stops at lastMember, which closes the list of members.
        groupCells.addLast(current);
        if (foreignCells.size() > 0) {
          ListCell[] foreign = new ListCell[foreignCells.size()];
          foreignCells.toArray(foreign);
          int[] gains = new int[foreign.length];
          // MAX_VALUE marks a gain not yet computed, so moveGain runs at most once per foreign
          // node.
          Arrays.fill(gains, Integer.MAX_VALUE);
          // A negative gain means the node crosses less in front of the group than behind it.
          int lastGain = this.moveGain(group, layer, groupCells, foreign[foreign.length - 1], inEdges, outEdges);
          // If even the rightmost foreign node prefers the front, all of them move in front.
          boolean lastPrefersFront = lastGain < 0;
          gains[foreign.length - 1] = lastGain;
          // number of foreign nodes that are moved in front of the group
          int splitIndex;
          // splitIndex counts the foreign nodes that move in front; the rest move behind.
          if (foreign.length == 1) {
            splitIndex = lastPrefersFront ? 1 : 0;
          } else if (lastPrefersFront) {
            splitIndex = foreign.length;
          } else {
            int gain = this.moveGain(group, layer, groupCells, foreign[0], inEdges, outEdges);
            boolean firstPrefersFront = gain < 0;
            gains[0] = gain;
            boolean bothNeutral = gains[0] == 0 && gains[foreign.length - 1] == 0;
            // The leftmost foreign node prefers the back and the ends are not both neutral, so all
            // move behind.
            if (!firstPrefersFront && !bothNeutral) {
              splitIndex = 0;
            } else {
              if (bothNeutral) {
                // Both ends neutral: split in the middle, so 5 foreign nodes put 2 in front.
                splitIndex = foreign.length / 2;
              } else {
                // Binary search for the boundary between front and back preference, with low on
                // the front side and high on the back side; a zero gain goes front in the left
                // half. Example: 5 nodes, gain 3 at index 2 sets high to 2, gain -1 at index 1
                // sets low to 1, so splitIndex becomes 2.
                int high = foreign.length - 1;
                int low = 0;

                while (high - low > 1) {
                  int middle = low + (high - low) / 2;
                  gain = this.moveGain(group, layer, groupCells, foreign[middle], inEdges, outEdges);
                  gains[middle] = gain;
                  boolean moveFront;
                  if (gain == 0) {
                    moveFront = middle < foreign.length / 2;
                  } else {
                    moveFront = gain < 0;
                  }

                  if (moveFront) {
                    low = middle;
                    continue;
                  }

                  high = middle;
                }

                splitIndex = low + 1;
              }

              // keep the members of a nested group together
              Node splitNode = (Node) foreign[splitIndex].getInfo();
              // The first node left behind belongs to a group of smaller value, whose run of nodes
              // in the foreign list the split would cut.
              int nestedGroup = this.groupOfNode[splitNode.index()];
              if (nestedGroup != Integer.MIN_VALUE && nestedGroup < group) {
                // gain holds the last computed gain. A positive one pulls the split back to the
                // run's start; if that node prefers the front and the run's gains sum below 0, the
                // whole run moves in front.
                if (gain > 0) {
                  while (splitIndex > 0 && this.isInGroup(nestedGroup, (Node) foreign[splitIndex - 1].getInfo())) {
                    --splitIndex;
                  }

                  if (gains[splitIndex] == Integer.MAX_VALUE) {
                    gains[splitIndex] = this.moveGain(group, layer, groupCells, foreign[splitIndex], inEdges, outEdges);
                  }

                  if (gains[splitIndex] < 0) {
                    int sum = 0;
                    int end;

                    for (end = splitIndex; end < foreign.length && this.isInGroup(nestedGroup, (Node) foreign[end].getInfo()); ++end) {
                      if (gains[end] == Integer.MAX_VALUE) {
                        gains[end] = this.moveGain(group, layer, groupCells, foreign[end], inEdges, outEdges);
                      }

                      sum += gains[end];
                    }

                    if (sum < 0) {
                      splitIndex = end;
                    }
                  }
                } else {
                  // Otherwise the split moves past the run's end; if the run's last node does not
                  // prefer the front and the gains summed backwards exceed 0, the whole run moves
                  // behind.
                  while (splitIndex < foreign.length && this.isInGroup(nestedGroup, (Node) foreign[splitIndex].getInfo())) {
                    ++splitIndex;
                  }

                  if (gains[splitIndex - 1] == Integer.MAX_VALUE) {
                    gains[splitIndex - 1] = this.moveGain(group, layer, groupCells, foreign[splitIndex - 1], inEdges, outEdges);
                  }

                  if (gains[splitIndex - 1] >= 0) {
                    int sum = 0;
                    int end;

                    for (end = splitIndex - 1; end >= 0 && this.isInGroup(nestedGroup, (Node) foreign[end].getInfo()); --end) {
                      if (gains[end] == Integer.MAX_VALUE) {
                        gains[end] = this.moveGain(group, layer, groupCells, foreign[end], inEdges, outEdges);
                      }

                      sum += gains[end];
                    }

                    if (sum > 0) {
                      splitIndex = end + 1;
                    }
                  }
                }
              }
            }
          }

          // Linking each node before firstMember in ascending order keeps their relative order:
          // f0, f1, first.
          for (int i = 0; i < splitIndex; ++i) {
            layer.removeCell(foreign[i]);
            layer.linkBefore(foreign[i], firstMember);
          }

          // Linking after lastMember from the back keeps the order too: last, f1, f2.
          for (int i = foreign.length - 1; i >= splitIndex; --i) {
            layer.removeCell(foreign[i]);
            layer.linkAfter(foreign[i], lastMember);
          }

          // Later gains and groups read positions, so the layer is renumbered after each group.
          this.updateIndices(layer);
        }
      }
    }
  }

  /**
   * Returns the crossings of the node placed in front of the group minus its crossings when
   * placed behind the group. The node is put back to its old place afterwards.
   */
  private int moveGain(int group, DoublyLinkedList layer, DoublyLinkedList groupCells, ListCell cell, boolean inEdges, boolean outEdges) {
    // No edge side to compare means no preference; sortAllGroups relies on this 0.
    if (!inEdges && !outEdges) {
      return 0;
    }

    int frontCrossings = 0;
    int backCrossings = 0;
    Node node = (Node) cell.getInfo();
    cell.prev();
    // The node lies strictly between members, so a successor exists and serves to put it back.
    ListCell successor = cell.next();
    // After the move to the front, members with a position below limit are exactly those that were
    // left of the node, since moving it in front shifts them one step right.
    int limit = this.nodePositions[((Node) cell.getInfo()).index()] + 1;
    layer.removeCell(cell);
    layer.linkBefore(cell, (ListCell) groupCells.first());
    this.updateIndices(layer);
    // Neighbours' edge lists are ordered by position, so they are re-sorted after each move before
    // counting.
    this.updateChainComparators(node, inEdges, outEdges);
    ListCell member;

    // In front: counts crossings of the node placed left of each member it jumped over.
    for (member = groupCells.firstCell(); this.nodePositions[((Node) ((ListCell) member.getInfo()).getInfo()).index()] < limit; member = member.next()) {
      Node memberNode = (Node) ((ListCell) member.getInfo()).getInfo();
      if (this.isInGroup(group, memberNode)) {
        if (inEdges) {
          frontCrossings += this.countInEdgeCrossings(node, node.firstInEdge(), memberNode, memberNode.firstInEdge());
        }

        if (outEdges) {
          frontCrossings += this.countOutEdgeCrossings(node, node.firstOutEdge(), memberNode, memberNode.firstOutEdge());
        }
      }
    }

    // Behind: the remaining members, those originally right of the node, are counted with the node
    // on their right.
    layer.removeCell(cell);
    layer.linkAfter(cell, (ListCell) groupCells.last());
    this.updateIndices(layer);
    this.updateChainComparators(node, inEdges, outEdges);

    for (; member != null; member = member.next()) {
      Node memberNode = (Node) ((ListCell) member.getInfo()).getInfo();
      if (this.isInGroup(group, memberNode)) {
        if (inEdges) {
          backCrossings += this.countInEdgeCrossings(memberNode, memberNode.firstInEdge(), node, node.firstInEdge());
        }

        if (outEdges) {
          backCrossings += this.countOutEdgeCrossings(memberNode, memberNode.firstOutEdge(), node, node.firstOutEdge());
        }
      }
    }

    // Restores the original place and edge order. Example: 3 crossings in front and 1 behind
    // return 2, which prefers the back.
    layer.removeCell(cell);
    layer.linkBefore(cell, successor);
    this.updateIndices(layer);
    this.updateChainComparators(node, inEdges, outEdges);
    return frontCrossings - backCrossings;
  }

  private boolean isInGroup(int group, Node node) {
    // Integer.MIN_VALUE never matches, so ungrouped nodes never form a group.
    return group != Integer.MIN_VALUE && this.groupOfNode[node.index()] == group;
  }

  private Object getGroupValue(Node node) {
    // Looks the provider up on every call; null when it is absent.
    DataMap2 groups = this.graph.getDataProvider(groupKey);
    if (groups != null) {
      return groups.get(node);
    }
    return null;
  }

  private int layerSpan(Node first, Node second) {
    // Layer of first minus layer of second; layers 5 and 2 give 3.
    return this.layerIndexer.getInt(first) - this.layerIndexer.getInt(second);
  }

  /**
   * Key from the median of neighbour positions in the adjacent layer. Ranks shift a position by
   * -0.31, -0.3 or +0.3 and each group step adds 0.01, so edges to one neighbour sort by port.
   * Example: a west port in group 2 on a neighbour at 4 gives 4 - 0.3 + 0.02 = 3.72.
   */
  private float medianPosition(Node node, int layerSize, boolean downward, int otherLayerSize) {
    int count = 0;
    if (downward) {
      Edge edge = node.firstOutEdge();
      while (edge != null) {
        float value = (float) this.nodePositions[edge.getTarget().index()];
        if (this.lowerPortRanks != null) {
          int edgeIndex = edge.getIndex();
          switch (this.lowerPortRanks[edgeIndex]) {
            case -2:
              value -= 0.31F;
              break;
            case -1:
              value -= 0.3F;
              break;
            case 1:
              value += 0.3F;
              break;
            default:
              break;
          }

          value += (float) this.lowerPortGroups[edgeIndex] * 0.01F;
        }

        this.medianBuffer[count] = value;
        edge = edge.nextOutEdge();
        ++count;
      }
    } else {
      Edge edge = node.firstInEdge();
      while (edge != null) {
        float value = (float) this.nodePositions[edge.getSource().index()];
        if (this.upperPortRanks != null) {
          int edgeIndex = edge.getIndex();
          switch (this.upperPortRanks[edgeIndex]) {
            case -2:
              value -= 0.31F;
              break;
            case -1:
              value -= 0.3F;
              break;
            case 1:
              value += 0.3F;
              break;
            default:
              break;
          }

          value += (float) this.upperPortGroups[edgeIndex] * 0.01F;
        }

        this.medianBuffer[count] = value;
        edge = edge.nextInEdge();
        ++count;
      }
    }

    Arrays.sort(this.medianBuffer, 0, count);
    int half = count >> 1;
    // Without neighbours on that side the node's own position is scaled to the other layer:
    // position 2 of 5 nodes against 9 nodes gives 8 * 2 / 4 = 4.
    if (count == 0) {
      return (float) ((otherLayerSize - 1) * this.nodePositions[node.index()]) / (float) (layerSize - 1);
    } else if (count % 2 == 1) {
      return this.medianBuffer[half];
    } else if (count == 2) {
      return (this.medianBuffer[0] + this.medianBuffer[1]) * 0.5F;
    } else {
      // Even counts above 2 weight the two middle values toward the tighter side. Example: 0, 1,
      // 5, 9 give spreads 1 and 4 and (1 * 4 + 5 * 1) / 5 = 1.8.
      float leftSpread = this.medianBuffer[half - 1] - this.medianBuffer[0];
      float rightSpread = this.medianBuffer[count - 1] - this.medianBuffer[half];
      return leftSpread == 0.0F && rightSpread == 0.0F ? (this.medianBuffer[half - 1] + this.medianBuffer[half]) * 0.5F : (this.medianBuffer[half - 1] * rightSpread + this.medianBuffer[half] * leftSpread) / (leftSpread + rightSpread);
    }
  }

  /**
   * Mean of the same port-adjusted neighbour positions, with the same scaling of the node's own
   * position when it has no neighbours on that side; neighbours at 1 and 4 give 2.5.
   */
  private float barycenterPosition(Node node, int layerSize, boolean downward, int otherLayerSize) {
    float sum = 0.0F;
    int degree = downward ? node.outDegree() : node.inDegree();
    float result;
    if (degree == 0) {
      result = (float) ((otherLayerSize - 1) * this.nodePositions[node.index()]) / (float) (layerSize - 1);
    } else {
      if (downward) {
        for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
          sum += (float) this.nodePositions[edge.getTarget().index()];
          if (this.lowerPortRanks != null) {
            int edgeIndex = edge.getIndex();
            switch (this.lowerPortRanks[edgeIndex]) {
              case -2:
                sum -= 0.31F;
                break;
              case -1:
                sum -= 0.3F;
                break;
              case 1:
                sum += 0.3F;
                break;
              default:
                break;
            }

            sum += (float) this.lowerPortGroups[edgeIndex] * 0.01F;
          }
        }
      } else {
        for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
          sum += (float) this.nodePositions[edge.getSource().index()];
          if (this.upperPortRanks != null) {
            int edgeIndex = edge.getIndex();
            switch (this.upperPortRanks[edgeIndex]) {
              case -2:
                sum -= 0.31F;
                break;
              case -1:
                sum -= 0.3F;
                break;
              case 1:
                sum += 0.3F;
                break;
              default:
                break;
            }

            sum += (float) this.upperPortGroups[edgeIndex] * 0.01F;
          }
        }
      }

      result = sum / (float) degree;
    }

    return result;
  }

  private void saveOrder(int[] order) {
    // Copies positions only; the layer lists are untouched.
    System.arraycopy(this.nodePositions, 0, order, 0, order.length);
  }

  private void restoreOrder(int[] order) {
    // Needs syncLayerOrder afterwards so the lists match the restored positions.
    System.arraycopy(order, 0, this.nodePositions, 0, order.length);
  }

  private int[] copyOrder() {
    int[] order = new int[this.nodePositions.length];
    this.saveOrder(order);
    return order;
  }

  /**
   * Numbers every layer from 0 in list order.
   */
  private void updatePositions() {
    for (int i = 0; i < this.layers.length; ++i) {
      int p = 0;

      for (ListCell cell = this.layers[i].firstCell(); cell != null; ++p) {
        this.nodePositions[((Node) cell.getInfo()).index()] = p;
        cell = cell.next();
      }
    }
  }

  /**
   * Rewrites each layer's cells in position order; positions within a layer must be distinct
   * values from 0 to the layer size minus one.
   */
  private void syncLayerOrder() {
    for (int i = 0; i < this.layers.length; ++i) {
      DoublyLinkedList layerList = this.layers[i];

      ListCell cell;
      Node node;
      for (cell = layerList.firstCell(); cell != null; cell = cell.next()) {
        node = (Node) cell.getInfo();
        this.sortBuffer[this.nodePositions[node.index()]] = node;
      }

      int p = 0;

      for (cell = layerList.firstCell(); cell != null; ++p) {
        cell.setInfo(this.sortBuffer[p]);
        cell = cell.next();
      }
    }
  }

  /**
   * Copies the layer into sortBuffer, sorts it stably with comparator, and writes nodes and new
   * positions back into the same cells.
   */
  private void sortLayer(DoublyLinkedList layer, Comparator comparator) {
    Cursor cursor = layer.cursor();
    int i = 0;

    while (i < layer.size()) {
      this.sortBuffer[i] = (Node) cursor.current();
      ++i;
      cursor.next();
    }

    Arrays.sort(this.sortBuffer, 0, layer.size(), comparator);
    int position = 0;
    ListCell cell = layer.firstCell();

    while (cell != null) {
      cell.setInfo(this.sortBuffer[position]);
      this.nodePositions[this.sortBuffer[position].index()] = position;
      cell = cell.next();
      ++position;
    }
  }

  private void log(String message) {
    System.out.println(message);
  }

  private void sweepAllLayers() {
    sweepRange(0, layers.length - 1);
  }

  /**
   * Runs adjacent-swap passes over layers from to to, upward or downward depending on which is
   * larger; a pass repeats when the last layer it visits reports a strict reduction.
   */
  void sweepRange(int from, int to) {
    if (from <= to) {
      boolean changed = true;
      while (changed) {
        changed = false;
        for (int i = from; i <= to; ++i) {
          EdgePath layer = this.layers[i];
          // Edge lists must be sorted for the current positions before the pairwise counters read
          // them.
          this.applyComparators(layer);
          changed = this.improveLayer(layer, true, true);
        }
      }
    } else {
      boolean changed = true;
      while (changed) {
        changed = false;
        for (int i = from; i >= to; --i) {
          EdgePath layer = this.layers[i];
          this.applyComparators(layer);
          changed = this.improveLayer(layer, true, true);
        }
      }
    }
  }

  private void applyComparators(EdgePath layer) {
    Segment nodes = layer.nodes();

    while (nodes.ok()) {
      nodes.node().sortOutEdges(this.downComparator);
      nodes.node().sortInEdges(this.upComparator);
      nodes.next();
    }
  }

  /**
   * Re-sorts only the requested edge sides of each node in the layer.
   */
  private void applyComparatorsSelective(EdgePath layer, boolean inEdges, boolean outEdges) {
    for (Segment nodes = layer.nodes(); nodes.ok(); nodes.next()) {
      if (outEdges) {
        nodes.node().sortOutEdges(this.downComparator);
      }

      if (inEdges) {
        nodes.node().sortInEdges(this.upComparator);
      }
    }
  }

  /**
   * Adjacent-swap refinement in one left-to-right and one right-to-left pass; returns true when
   * any swap strictly reduced crossings.
   */
  boolean improveLayer(EdgePath layer, boolean inEdges, boolean outEdges) {
    boolean improved = false;

    ListCell rightCell = layer.firstCell();
    for (int i = 0; i < layer.size() - 1; ++i) {
      ListCell leftCell = rightCell;
      rightCell = leftCell.next();
      Node node = (Node) leftCell.getInfo();
      Node nextNode = (Node) rightCell.getInfo();
      // With grouping on, two neighbours are swapped only when both share a group or both are
      // ungrouped.
      if (this.groupingEnabled) {
        int group = this.groupOfNode[node.index()];
        int nextGroup = this.groupOfNode[nextNode.index()];
        if ((group != Integer.MIN_VALUE || nextGroup != Integer.MIN_VALUE) && group != nextGroup) {
          continue;
        }
      }

      // before counts crossings with node left of nextNode, after with the two exchanged.
      int before = 0;
      int after = 0;
      if (inEdges) {
        before = this.countInEdgeCrossings(node, node.firstInEdge(), nextNode, nextNode.firstInEdge());
        // With only in-edges and no crossings there is nothing to gain, so after stays 0 and the
        // pair is not swapped.
        if (outEdges || before > 0) {
          after = this.countInEdgeCrossings(nextNode, nextNode.firstInEdge(), node, node.firstInEdge());
        }
      }

      if (outEdges) {
        before += this.countOutEdgeCrossings(node, node.firstOutEdge(), nextNode, nextNode.firstOutEdge());
        if (inEdges || before > 0) {
          after += this.countOutEdgeCrossings(nextNode, nextNode.firstOutEdge(), node, node.firstOutEdge());
        }
      }

      // Ties also swap when both edge sides are counted, but only a strict reduction sets
      // improved.
      if (before > after || inEdges && outEdges && after == before) {
        if (before > after) {
          improved = true;
        }

        int position = this.nodePositions[node.index()];
        this.nodePositions[node.index()] = this.nodePositions[nextNode.index()];
        this.nodePositions[nextNode.index()] = position;
        // Swapping cell infos moves node into rightCell, so it keeps being compared with the next
        // node, as in a bubble sort: a, b, c with a swapped twice ends b, c, a.
        rightCell.setInfo(node);
        leftCell.setInfo(nextNode);
      }
    }

    // The backward pass moves nodes leftward the same way and always computes both counts.
    ListCell leftCell = layer.lastCell();
    for (int i = layer.size() - 1; i > 0; --i) {
      ListCell currentCell = leftCell;
      leftCell = currentCell.prev();
      Node node = (Node) leftCell.getInfo();
      Node nextNode = (Node) currentCell.getInfo();
      if (this.groupingEnabled) {
        int group = this.groupOfNode[node.index()];
        int nextGroup = this.groupOfNode[nextNode.index()];
        if ((group != Integer.MIN_VALUE || nextGroup != Integer.MIN_VALUE) && group != nextGroup) {
          continue;
        }
      }

      int before = 0;
      int after = 0;
      if (inEdges) {
        before = this.countInEdgeCrossings(node, node.firstInEdge(), nextNode, nextNode.firstInEdge());
        after = this.countInEdgeCrossings(nextNode, nextNode.firstInEdge(), node, node.firstInEdge());
      }

      if (outEdges) {
        before += this.countOutEdgeCrossings(node, node.firstOutEdge(), nextNode, nextNode.firstOutEdge());
        after += this.countOutEdgeCrossings(nextNode, nextNode.firstOutEdge(), node, node.firstOutEdge());
      }

      if (before > after || inEdges && outEdges && after == before) {
        if (before > after) {
          improved = true;
        }

        int position = this.nodePositions[node.index()];
        this.nodePositions[node.index()] = this.nodePositions[nextNode.index()];
        this.nodePositions[nextNode.index()] = position;
        currentCell.setInfo(node);
        leftCell.setInfo(nextNode);
      }
    }

    return improved;
  }

  /**
   * Recomputes the keys of one layer from the layer above, sorts it by them, and optionally
   * refines and regroups it.
   */
  void sweepForward(int layerIndex) {
    EdgePath previous = this.layers[layerIndex - 1];
    EdgePath current = this.layers[layerIndex];
    int previousSize = previous.size();
    int currentSize = current.size();

    for (ListCell cell = current.firstCell(); cell != null; cell = cell.next()) {
      Node node = (Node) cell.getInfo();
      int index = node.index();

      switch (positionMode) {
        case 0:
          barycenters[index] = barycenterPosition(node, currentSize, false, previousSize);
          break;
        case 1:
          barycenters[index] = medianPosition(node, currentSize, false, previousSize);
          break;
        default:
          break;
      }

      // A small tie-break keeps the current order among equal keys: with 5 nodes above, position 3
      // adds 3 / 1000 = 0.003.
      barycenters[index] += (float) nodePositions[index] / (float) (previousSize * 200);
    }

    sortLayer(current, barycenterComparator);

    if (refinementEnabled) {
      // Only this layer's in-edges are re-sorted and counted here; the layer above's out-edges are
      // re-sorted afterwards because positions in this layer changed.
      applyComparatorsSelective(current, true, false);
      improveLayer(current, true, false);
      applyComparatorsSelective(previous, false, true);
    }

    if (groupingEnabled) {
      // Pulls foreign nodes out of group spans using in-edge crossings only.
      sortGroupsInLayer(layerIndex, true, false);
    }
  }

  /**
   * Mirror of sweepForward using the layer below, out-edges and the next layer's in-edges.
   */
  void sweepBackward(int layerIndex) {
    EdgePath next = this.layers[layerIndex + 1];
    EdgePath current = this.layers[layerIndex];
    int nextSize = next.size();
    int currentSize = current.size();

    for (ListCell cell = current.firstCell(); cell != null; cell = cell.next()) {
      Node node = (Node) cell.getInfo();
      int index = node.index();

      switch (positionMode) {
        case 0:
          barycenters[index] = barycenterPosition(node, currentSize, true, nextSize);
          break;
        case 1:
          barycenters[index] = medianPosition(node, currentSize, true, nextSize);
          break;
        default:
          break;
      }

      barycenters[index] += (float) nodePositions[index] / (float) (nextSize * 200);
    }

    sortLayer(current, barycenterComparator);

    if (refinementEnabled) {
      applyComparatorsSelective(current, false, true);
      improveLayer(current, false, true);
      applyComparatorsSelective(next, true, false);
    }

    if (groupingEnabled) {
      sortGroupsInLayer(layerIndex, false, true);
    }
  }

  int minimizeCrossings() {
    // Groups are made contiguous before the first count.
    if (groupingEnabled) {
      sortAllGroups();
    }

    AlgorithmInterruptedException.checkInterrupted();

    // best starts as the incoming order, so a run with no improvement ends on it unchanged.
    int[] best = copyOrder();
    int crossings = countCrossings();
    boolean forward = true;
    int failures = 0;                 // sweeps without improvement

    // failures is never reset, so at most four non-improving sweeps happen in total; the direction
    // flips after every sweep.
    while (failures < 4 && hasTimeLeft() && crossings > 0) {
      int sweepCrossings = sweep(forward);
      if (sweepCrossings < crossings) {
        saveOrder(best);
        crossings = sweepCrossings;
      } else {
        ++failures;
      }

      forward = !forward;
    }

    // The last sweep may have left a worse order, so the best one is restored and the lists
    // rebuilt.
    restoreOrder(best);
    syncLayerOrder();

    if (postProcessing && crossings > 0) {
      int improved = 1;   // 1 while straightening reduced the crossings, -1 otherwise
      int rounds = 0;

      // Each round straightens chains below and above branching nodes, and rounds repeat only
      // while the count strictly drops.
      while (improved == 1 && crossings > 0) {
        straightenDownChains();
        straightenUpChains();

        int straightened = countCrossings();
        if (straightened < crossings) {
          improved = 1;
          saveOrder(best);
          crossings = straightened;
        } else {
          improved = -1;
        }

        ++rounds;
      }

      restoreOrder(best);
      syncLayerOrder();
    }

    return crossings;
  }

  /**
   * Lines up chains of one-in one-out nodes hanging below a branching node: chain edges are
   * collected per owner in one list per depth, then chain nodes get positions taken from a saved
   * copy of the order.
   */
  private void straightenDownChains() {
    DataMap chainOwners = this.mapDownChains();
    // order is the snapshot every reassignment reads, so positions changed here do not feed into
    // later ones.
    int[] order = this.copyOrder();
    DoublyLinkedList[][] chains = new DoublyLinkedList[this.graph.nodeCount()][];

    // Scanning from the last layer finds each owner's deepest chain node first, so its level array
    // gets span + 1 lists, reaching the node just below that chain node.
    for (int i = this.layers.length - 1; i >= 0; --i) {
      Cursor cursor = this.layers[i].cursor();

      while (cursor.ok()) {
        Node node = (Node) cursor.current();
        if (node.inDegree() == 1 && node.outDegree() == 1 && (!this.groupingEnabled || this.groupOfNode[node.index()] == Integer.MIN_VALUE)) {
          Node owner = (Node) chainOwners.get(node.firstOutEdge());
          if (owner != null && chains[owner.index()] == null) {
            int span = this.layerSpan(node, owner);
            DoublyLinkedList[] ownerChains = chains[owner.index()] = new DoublyLinkedList[span + 1];

            for (int j = ownerChains.length - 1; j >= 0; --j) {
              ownerChains[j] = new DoublyLinkedList();
            }
          }
        }

        cursor.next();
      }
    }

    // Top to bottom and left to right, each chain edge is appended at its depth below the owner
    // minus one, so each level list is in left-to-right order.
    for (int i = 0; i < this.layers.length; ++i) {
      Cursor cursor = this.layers[i].cursor();

      while (cursor.ok()) {
        Node node = (Node) cursor.current();
        if (node.inDegree() == 1 && node.outDegree() == 1) {
          Node owner = (Node) chainOwners.get(node.firstOutEdge());
          if (owner != null) {
            int ownerIndex = owner.index();
            int level = this.layerSpan(node, owner) - 1;
            chains[ownerIndex][level].addLast(node.firstInEdge());
          }
        } else {
          for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
            Node owner = (Node) chainOwners.get(edge);
            if (owner != null) {
              int ownerIndex = owner.index();
              int level = this.layerSpan(node, owner) - 1;
              chains[ownerIndex][level].addLast(edge);
            }
          }
        }

        cursor.next();
      }
    }

    Segment nodes = this.graph.nodes();

    while (nodes.ok()) {
      Node node = nodes.node();
      if (chains[node.index()] != null) {
        for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
          Node owner = (Node) chainOwners.get(edge);
          if (owner != null) {
            DoublyLinkedList[] ownerChains = chains[owner.index()];

            // Each round follows the head edges level by level down to the first one whose target
            // ends the chain, then walks back up.
            while (ownerChains[0].size() > 0) {
              int level = 0;
              Edge chainEdge;

              while (true) {
                chainEdge = (Edge) ownerChains[level].first();
                Node target = chainEdge.getTarget();
                if (target.inDegree() != 1 || target.outDegree() != 1) {
                  break;
                }

                ++level;
              }

              ((Edge) ownerChains[level].removeFirst()).getTarget();
              --level;
              // The head edge at the stop level is gone; chainNode is its source, and reference is
              // the target of the head edge one level up, a node in the same layer.
              Node chainNode = chainEdge.getSource();
              Node reference = ((Edge) ownerChains[level].removeFirst()).getTarget();

              while (level >= 0) {
                // chainNode takes the saved position of reference, then the walk moves to its
                // predecessor and the next head one level higher.
                if (order[chainNode.index()] != order[reference.index()]) {
                  this.nodePositions[chainNode.index()] = order[reference.index()];
                }

                chainNode = chainNode.firstInEdge().getSource();
                if (--level >= 0) {
                  reference = ((Edge) ownerChains[level].removeFirst()).getTarget();
                }
              }
            }
          }
        }
      }

      nodes.next();
    }

    // Positions changed, so the lists are rebuilt before the chain map is released.
    this.syncLayerOrder();
    this.graph.disposeEdgeMap(chainOwners);
  }

  /**
   * Mirror of straightenDownChains over chains above a node with several in-edges, found by
   * mapUpChains.
   */
  private void straightenUpChains() {
    DataMap chainOwners = this.mapUpChains();
    int[] order = this.copyOrder();
    DoublyLinkedList[][] chains = new DoublyLinkedList[this.graph.nodeCount()][];

    for (int i = 0; i < this.layers.length; ++i) {
      Cursor cursor = this.layers[i].cursor();

      while (cursor.ok()) {
        Node node = (Node) cursor.current();
        if (node.inDegree() == 1 && node.outDegree() == 1 && (!this.groupingEnabled || this.groupOfNode[node.index()] == Integer.MIN_VALUE)) {
          Node owner = (Node) chainOwners.get(node.firstInEdge());
          if (owner != null && chains[owner.index()] == null) {
            int span = this.layerSpan(owner, node);
            DoublyLinkedList[] ownerChains = chains[owner.index()] = new DoublyLinkedList[span + 1];

            for (int j = ownerChains.length - 1; j >= 0; --j) {
              ownerChains[j] = new DoublyLinkedList();
            }
          }
        }

        cursor.next();
      }
    }

    for (int i = this.layers.length - 1; i >= 0; --i) {
      Cursor cursor = this.layers[i].cursor();

      while (cursor.ok()) {
        Node node = (Node) cursor.current();
        if (node.inDegree() == 1 && node.outDegree() == 1) {
          Node owner = (Node) chainOwners.get(node.firstInEdge());
          if (owner != null) {
            int ownerIndex = owner.index();
            int level = this.layerSpan(owner, node) - 1;
            chains[ownerIndex][level].addLast(node.firstOutEdge());
          }
        } else {
          for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
            Node owner = (Node) chainOwners.get(edge);
            if (owner != null) {
              int ownerIndex = owner.index();
              int level = this.layerSpan(owner, node) - 1;
              chains[ownerIndex][level].addLast(edge);
            }
          }
        }

        cursor.next();
      }
    }

    Segment nodes = this.graph.nodes();

    while (nodes.ok()) {
      Node node = nodes.node();
      if (chains[node.index()] != null) {
        for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
          Node owner = (Node) chainOwners.get(edge);
          if (owner != null) {
            DoublyLinkedList[] ownerChains = chains[owner.index()];

            while (ownerChains[0].size() > 0) {
              int level = 0;
              Edge chainEdge;

              while (true) {
                chainEdge = (Edge) ownerChains[level].first();
                Node source = chainEdge.getSource();
                if (source.inDegree() != 1 || source.outDegree() != 1) {
                  break;
                }

                ++level;
              }

              ((Edge) ownerChains[level].removeFirst()).getSource();
              --level;
              Node chainNode = chainEdge.getTarget();
              Node reference = ((Edge) ownerChains[level].removeFirst()).getSource();

              while (level >= 0) {
                if (order[chainNode.index()] != order[reference.index()]) {
                  this.nodePositions[chainNode.index()] = order[reference.index()];
                }

                chainNode = chainNode.firstOutEdge().getTarget();
                if (--level >= 0) {
                  reference = ((Edge) ownerChains[level].removeFirst()).getSource();
                }
              }
            }
          }
        }
      }

      nodes.next();
    }

    this.syncLayerOrder();
  }

  // maps the edges of chains of single-in single-out nodes below a node to that node
  private DataMap mapDownChains() {
    // Only a node with more than one out-edge and at least two ungrouped one-in one-out targets
    // owns chains; every edge of each chain from it, up to and including the edge into the node
    // ending the chain, maps to it.
    DataMap chainMap = Accessors.createEdgeMap(new Node[graph.edgeArraySize()]);
    Segment nodes = this.graph.nodes();

    while (nodes.ok()) {
      Node node = nodes.node();
      if (node.outDegree() > 1) {
        int chainCount = 0;

        for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
          Node target = edge.getTarget();
          if (target.inDegree() == 1 && target.outDegree() == 1 && (!this.groupingEnabled || this.groupOfNode[target.index()] == Integer.MIN_VALUE)) {
            ++chainCount;
          }
        }

        if (chainCount > 1) {
          for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
            Edge chainEdge = edge;
            Node chainNode = chainEdge.getTarget();
            if (chainNode.inDegree() == 1 && chainNode.outDegree() == 1) {
              while (chainNode.inDegree() == 1 && chainNode.outDegree() == 1) {
                chainMap.set(chainEdge, node);
                chainEdge = chainNode.firstOutEdge();
                chainNode = chainEdge.getTarget();
              }

              chainMap.set(chainEdge, node);
            }
          }
        }
      }

      nodes.next();
    }

    return chainMap;
  }

  // maps the edges of chains of single-in single-out nodes above a node to that node
  private DataMap mapUpChains() {
    // Mirror for in-edges: chains above a node with more than one in-edge.
    DataMap chainMap = Accessors.createEdgeMap(new Node[graph.edgeArraySize()]);
    Segment nodes = this.graph.nodes();

    while (nodes.ok()) {
      Node node = nodes.node();
      if (node.inDegree() > 1) {
        int chainCount = 0;

        for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
          Node source = edge.getSource();
          if (source.inDegree() == 1 && source.outDegree() == 1 && (!this.groupingEnabled || this.groupOfNode[source.index()] == Integer.MIN_VALUE)) {
            ++chainCount;
          }
        }

        if (chainCount > 1) {
          for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
            Edge chainEdge = edge;
            Node chainNode = chainEdge.getSource();
            if (chainNode.inDegree() == 1 && chainNode.outDegree() == 1) {
              while (chainNode.inDegree() == 1 && chainNode.outDegree() == 1) {
                chainMap.set(chainEdge, node);
                chainEdge = chainNode.firstInEdge();
                chainNode = chainEdge.getSource();
              }

              chainMap.set(chainEdge, node);
            }
          }
        }
      }

      nodes.next();
    }

    return chainMap;
  }

  /**
   * Puts each node at slot perm[p] of its layer and renumbers; perm must hold each slot from 0 to
   * the layer size minus one exactly once.
   */
  private void shuffleLayers() {
    for (int i = 0; i < this.layers.length; ++i) {
      DoublyLinkedList layer = this.layers[i];
      int[] perm = this.random.sampleDistinct(layer.size(), 0, layer.size());
      int p = 0;
      ListCell cell = layer.firstCell();

      while (cell != null) {
        Node node = (Node) cell.getInfo();
        this.sortBuffer[perm[p]] = node;
        cell = cell.next();
        ++p;
      }

      int q = 0;
      ListCell target = layer.firstCell();

      while (target != null) {
        Node node = this.sortBuffer[q];
        target.setInfo(node);
        this.nodePositions[node.index()] = q;
        target = target.next();
        ++q;
      }
    }
  }

  /**
   * One full pass down from layer 1 or up from the second-to-last layer, then an optional
   * refinement over all layers; returns the crossing count of the result.
   */
  private int sweep(boolean forward) {
    if (forward) {
      for (int i = 1; i < this.layers.length; ++i) {
        this.sweepForward(i);
      }
    } else {
      for (int i = this.layers.length - 2; i >= 0; --i) {
        this.sweepBackward(i);
      }
    }

    if (refinementEnabled) {
      this.sweepAllLayers();
    }

    return this.countCrossings();
  }

  public boolean isGroupingEnabled() {
    return this.groupingEnabled;
  }

  public void setGroupingEnabled(boolean enabled) {
    this.groupingEnabled = enabled;
  }

  public long getTimeLimit() {
    return this.timeLimit;
  }

  public int getMaxSweeps() {
    return this.maxSweeps;
  }

  public void setMaxSweeps(int sweeps) {
    this.maxSweeps = sweeps;
  }

  /**
   * Orders edges by descending source or target port offset along x or y; compare reads its
   * arguments swapped, so offsets 1 and 3 sort as 3, 1.
   */
  class PortOffsetComparator implements Comparator {
    boolean outgoing;
    boolean horizontal;

    PortOffsetComparator(boolean outgoing, boolean horizontal) {
      this.outgoing = outgoing;
      this.horizontal = horizontal;
    }

    public int compare(Object first, Object second) {
      Edge edge1 = (Edge) second;
      Edge edge2 = (Edge) first;
      double difference;
      if (this.outgoing) {
        if (this.horizontal) {
          difference = LayerSequencer.this.graph.sourcePortOffset(edge1).x - LayerSequencer.this.graph.sourcePortOffset(edge2).x;
        } else {
          difference = LayerSequencer.this.graph.sourcePortOffset(edge1).y - LayerSequencer.this.graph.sourcePortOffset(edge2).y;
        }
      } else if (this.horizontal) {
        difference = LayerSequencer.this.graph.targetPortOffset(edge1).x - LayerSequencer.this.graph.targetPortOffset(edge2).x;
      } else {
        difference = LayerSequencer.this.graph.targetPortOffset(edge1).y - LayerSequencer.this.graph.targetPortOffset(edge2).y;
      }

      return difference > 0.0 ? 1 : (difference < 0.0 ? -1 : 0);
    }
  }

  /**
   * Sorts in-edges for countPortCrossings: by target-side rank, then edges with a port group first
   * in ascending group, then by source position, then by source-side rank and group.
   */
  class LowerPortOrderComparator implements Comparator {
    public int compare(Object first, Object second) {
      Edge edge1 = (Edge) first;
      Edge edge2 = (Edge) second;
      int index1 = edge1.getIndex();
      int index2 = edge2.getIndex();
      int difference = LayerSequencer.this.lowerPortRanks[index1] - LayerSequencer.this.lowerPortRanks[index2];
      if (difference != 0) {
        return difference;
      }
      int group1 = LayerSequencer.this.lowerPortGroups[index1];
      int group2 = LayerSequencer.this.lowerPortGroups[index2];
      // Group 0 means no strong constraint, so grouped edges come before ungrouped ones of the
      // same rank.
      if (group1 > 0) {
        return group2 > 0 ? group1 - group2 : -1;
      } else if (group2 > 0) {
        return 1;
      }
      difference = LayerSequencer.this.nodePositions[edge1.getSource().index()] - LayerSequencer.this.nodePositions[edge2.getSource().index()];
      if (difference != 0) {
        return difference;
      }
      difference = LayerSequencer.this.upperPortRanks[index1] - LayerSequencer.this.upperPortRanks[index2];
      if (difference != 0) {
        return difference;
      }
      group1 = LayerSequencer.this.upperPortGroups[index1];
      group2 = LayerSequencer.this.upperPortGroups[index2];
      return group1 > 0 ? (group2 > 0 ? group1 - group2 : -1) : (group2 > 0 ? 1 : 0);
    }
  }

  /**
   * Mirror for out-edges: source-side rank and group first, then target position, then target-side
   * rank and group.
   */
  class UpperPortOrderComparator implements Comparator {
    public int compare(Object first, Object second) {
      Edge edge1 = (Edge) first;
      Edge edge2 = (Edge) second;
      int index1 = edge1.getIndex();
      int index2 = edge2.getIndex();
      int difference = LayerSequencer.this.upperPortRanks[index1] - LayerSequencer.this.upperPortRanks[index2];
      if (difference != 0) {
        return difference;
      }
      int group1 = LayerSequencer.this.upperPortGroups[index1];
      int group2 = LayerSequencer.this.upperPortGroups[index2];
      if (group1 > 0) {
        return group2 > 0 ? group1 - group2 : -1;
      } else if (group2 > 0) {
        return 1;
      }
      difference = LayerSequencer.this.nodePositions[edge1.getTarget().index()] - LayerSequencer.this.nodePositions[edge2.getTarget().index()];
      if (difference != 0) {
        return difference;
      }
      difference = LayerSequencer.this.lowerPortRanks[index1] - LayerSequencer.this.lowerPortRanks[index2];
      if (difference != 0) {
        return difference;
      }
      group1 = LayerSequencer.this.lowerPortGroups[index1];
      group2 = LayerSequencer.this.lowerPortGroups[index2];
      return group1 > 0 ? (group2 > 0 ? group1 - group2 : -1) : (group2 > 0 ? 1 : 0);
    }
  }

  /**
   * downComparator when target port groups exist: out-edges by target position, then target-side
   * rank and group, then source position and source-side rank and group.
   */
  class LowerEdgeOrderComparator implements Comparator {
    public int compare(Object first, Object second) {
      Edge edge1 = (Edge) first;
      Edge edge2 = (Edge) second;
      int difference = LayerSequencer.this.nodePositions[edge1.getTarget().index()] - LayerSequencer.this.nodePositions[edge2.getTarget().index()];
      if (difference != 0) {
        return difference;
      }
      int index1 = edge1.getIndex();
      int index2 = edge2.getIndex();
      difference = LayerSequencer.this.lowerPortRanks[index1] - LayerSequencer.this.lowerPortRanks[index2];
      if (difference != 0) {
        return difference;
      }
      int group1 = LayerSequencer.this.lowerPortGroups[index1];
      int group2 = LayerSequencer.this.lowerPortGroups[index2];
      if (group1 > 0) {
        return group2 > 0 ? group1 - group2 : -1;
      } else if (group2 > 0) {
        return 1;
      }
      difference = LayerSequencer.this.nodePositions[edge1.getSource().index()] - LayerSequencer.this.nodePositions[edge2.getSource().index()];
      if (difference != 0) {
        return difference;
      }
      difference = LayerSequencer.this.upperPortRanks[index1] - LayerSequencer.this.upperPortRanks[index2];
      if (difference != 0) {
        return difference;
      }
      group1 = LayerSequencer.this.upperPortGroups[index1];
      group2 = LayerSequencer.this.upperPortGroups[index2];
      return group1 > 0 ? (group2 > 0 ? group1 - group2 : -1) : (group2 > 0 ? 1 : 0);
    }
  }

  /**
   * upComparator when source port groups exist: in-edges by source position, then source-side rank
   * and group, then target position and target-side rank and group.
   */
  class UpperEdgeOrderComparator implements Comparator {
    public int compare(Object first, Object second) {
      Edge edge1 = (Edge) first;
      Edge edge2 = (Edge) second;
      int difference = LayerSequencer.this.nodePositions[edge1.getSource().index()] - LayerSequencer.this.nodePositions[edge2.getSource().index()];
      if (difference != 0) {
        return difference;
      }
      int index1 = edge1.getIndex();
      int index2 = edge2.getIndex();
      difference = LayerSequencer.this.upperPortRanks[index1] - LayerSequencer.this.upperPortRanks[index2];
      if (difference != 0) {
        return difference;
      }
      int group1 = LayerSequencer.this.upperPortGroups[index1];
      int group2 = LayerSequencer.this.upperPortGroups[index2];
      if (group1 > 0) {
        return group2 > 0 ? group1 - group2 : -1;
      } else if (group2 > 0) {
        return 1;
      }
      difference = LayerSequencer.this.nodePositions[edge1.getTarget().index()] - LayerSequencer.this.nodePositions[edge2.getTarget().index()];
      if (difference != 0) {
        return difference;
      }
      difference = LayerSequencer.this.lowerPortRanks[index1] - LayerSequencer.this.lowerPortRanks[index2];
      if (difference != 0) {
        return difference;
      }
      group1 = LayerSequencer.this.lowerPortGroups[index1];
      group2 = LayerSequencer.this.lowerPortGroups[index2];
      return group1 > 0 ? (group2 > 0 ? group1 - group2 : -1) : (group2 > 0 ? 1 : 0);
    }
  }
}
