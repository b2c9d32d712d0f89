/*
 * Places node and edge labels after an optional delegate layout stage has run. A run first checks
 * node sizes and builds a GroupHierarchy when group data exists. It then turns every node label,
 * followed by every edge label, into one Step holding that label's candidate list. Candidates that
 * hit node boxes, and then edge segments, are flagged and optionally dropped before the steps go
 * to the subclass's placeLabels. Afterwards the remaining candidates can be copied into
 * labelCollection and refined by a LabelingSolver. The graphView field lives only for one run and
 * is disposed in a finally block.
 */
package app.edge.sampling;

import java.util.Hashtable;
import java.util.Iterator;

import app.labellayout.AbstractLayoutStage;
import app.labellayout.DefaultLabelCost;
import app.labellayout.EdgeLabelConstraint;
import app.labellayout.EdgeLabelLayout;
import app.labellayout.EdgeLabelModel;
import app.labellayout.FixedPortLocator;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.GraphSnapshot;
import app.labellayout.LabelCandidate;
import app.labellayout.LabelCostFunction;
import app.labellayout.LabelPlacement2;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import app.labellayout.PlacedLabel;
import app.labellayout.PlacedLabelVariant;
import app.layout.grouping.GroupHierarchy;
import app.layout.grouping.LayoutKeys;
import app.core.Cursor;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.GraphInterface;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.util.Accessors;
import app.util.Log;
import app.util.MapBase;
import app.util.Stopwatch;
import geom.EdgeIterator;
import geom.Rectangle2;
import geom.Relaxation;
import geom.Segment;

public abstract class AbstractLabelingAlgorithm extends AbstractLayoutStage {
  /**
   * When the graph has any data map under this key, the node size check is skipped in canLayout
   * and in all three labeling entry points.
   */
  private static final String nodeSizeCheckedKey = "y.layout.labeling.ABSTRACT_LABELING_ALGORITHM_NODE_SIZE_CHECKED_DPKEY";

  /**
   * Cost function used by computeCost; while it is null, computeCost falls back to its built-in
   * rule.
   */
  private LabelCostFunction labelModel = null;

  /**
   * Indicates if label candidates that overlap edge paths
   * should be dropped.
   */
  private boolean dropEdgeOverlaps = false;
  /**
   * Indicates if label candidates that overlap node boxes
   * should be dropped.
   */
  private boolean dropNodeOverlaps = false;
  /**
   * Indicates if overlaps of edge labels with edges that share the value of
   * app.layout.LayoutKeys.PRIMARY_KEY or app.layout.LayoutKeys.SECONDARY_KEY with the label's edge are ignored.
   */
  private boolean considerEdgeOverlaps = false;

  /**
   * Indicates if labels should be refined when the labeling has
   * been computed.
   */
  private boolean enableRefinement = false;
  /**
   * Indicates if node labels may be placed inside the node box.
   */
  private boolean allowInnerLabels = false;

  /**
   * Indicates if labels for nodes should be placed.
   */
  private boolean nodeLabelsEnabled = true;
  /**
   * Indicates if labels for edges should be placed.
   */
  private boolean edgeLabelsEnabled = true;

  /**
   * Flag passed on when sampling candidates for edge labels.
   */
  private boolean keepGroupInside = false;
  /**
   * Key of the data provider that selects the labels to be placed.
   */
  private Object labelKey = null;

  /**
   * Group hierarchy for the current run only. It is created when the graph carries a GROUP_KEY map
   * and is passed to NodeOverlapChecker. Each entry point's finally block disposes it and resets
   * it to null, so it is null between runs and for ungrouped graphs.
   */
  GroupHierarchy graphView;
  /**
   * The label candidates collected after labeling.
   */
  DoublyLinkedList labelCollection;
  /**
   * Read by collectLabelEdges; while this is false, labelCollection keeps whatever it last held.
   */
  boolean collectLabels = false;

  protected AbstractLabelingAlgorithm() {
    // The default delegate is a DefaultLabelCost, so canLayout and doLayout forward to it unless
    // it is replaced.
    setDelegate(new DefaultLabelCost());
  }

  /**
   * Returns the cost function for label candidates.
   */
  public LabelCostFunction getLabelModel() {
    return labelModel;
  }

  /**
   * Indicates if a labeling algorithm may place node labels inside the node box.
   */
  public boolean getAllowInnerLabels() {
    return allowInnerLabels;
  }

  /**
   * Configures if a labeling algorithm may place node labels inside the node box.
   */
  public void setAllowInnerLabels(boolean allowInnerLabels) {
    this.allowInnerLabels = allowInnerLabels;
  }

  /**
   * Indicates if a labeling algorithm refines the labeling after labels have been
   * placed with a simulated annealing algorithm.
   */
  public boolean getEnableRefinement() {
    return enableRefinement;
  }

  /**
   * Configures if a labeling algorithm refines the labeling after labels have been
   * placed with a simulated annealing algorithm.
   */
  public void setEnableRefinement(boolean enableRefinement) {
    this.enableRefinement = enableRefinement;
  }

  /**
   * Returns the flag passed on when sampling candidates for edge labels.
   */
  public boolean getKeepGroupInside() {
    return this.keepGroupInside;
  }

  /**
   * Sets the flag passed on when sampling candidates for edge labels.
   */
  public void setKeepGroupInside(boolean keepGroupInside) {
    this.keepGroupInside = keepGroupInside;
  }

  /**
   * Sets whether label candidates that overlap node boxes are dropped.
   */
  public void setDropNodeOverlaps(boolean dropNodeOverlaps){
    this.dropNodeOverlaps = dropNodeOverlaps;
  }

  /**
   * Sets whether label candidates that overlap edge paths are dropped.
   */
  public void setDropEdgeOverlaps(boolean dropEdgeOverlaps) {
    this.dropEdgeOverlaps = dropEdgeOverlaps;
  }

  /**
   * Returns whether label candidates that overlap node boxes are dropped.
   */
  public boolean getDropNodeOverlaps(){
    return dropNodeOverlaps;
  }

  /**
   * Returns whether label candidates that overlap edge paths are dropped.
   */
  public boolean getDropEdgeOverlaps() {
    return dropEdgeOverlaps;
  }

  /**
   * Enables or disables placement of node labels.
   */
  public void setNodeLabelsEnabled(boolean nodeLabelsEnabled) {
    this.nodeLabelsEnabled = nodeLabelsEnabled;
  }

  /**
   * Enables or disables placement of edge labels.
   */
  public void setEdgeLabelsEnabled(boolean edgeLabelsEnabled) {
    this.edgeLabelsEnabled = edgeLabelsEnabled;
  }

  /**
   * Indicates if node labels should be placed.
   * @return <b>true</b> if node labels should be placed; false otherwise.
   */
  public boolean getNodeLabelsEnabled() {
    return nodeLabelsEnabled;
  }

  /**
   * Indicates if edge labels should be placed.
   * @return <b>true</b> if edge labels should be placed; false otherwise.
   */
  public boolean getEdgeLabelsEnabled() {
    return edgeLabelsEnabled;
  }

  /**
   * Sets the key of a data provider for specifying the labels to be placed.
   * If this key is null, all labels are placed.
   */
  public void setLabelKey(Object labelKey) {
     this.labelKey = labelKey;
  }

  /**
   * Returns the key of the data provider for specifying the labels to be placed.
   */
  public Object getLabelKey() {
     return this.labelKey;
  }

  public boolean canLayout(LayoutGraph graph) {
    // The size check only runs when no marker map is registered. A zero-sized node makes
    // verifyNodeSizes throw, and that exception becomes a false answer here instead of
    // propagating.
    Object nodeSizeChecked = graph.getDataMap(nodeSizeCheckedKey);
    if (nodeSizeChecked == null) {
      try {
        verifyNodeSizes(graph);
      } catch (IllegalArgumentException ex) {
        return false;
      }
    }

    // Once the size check has passed, the answer is the delegate's, or true when there is no
    // delegate.
    if (getDelegate() != null) {
      return getDelegate().canLayout(graph);
    }
    return true;
  }

  /**
   * Lets the delegate lay out the graph, if there is one, and then computes
   * a new labeling for the graph.
   * @param graph the graph to be laid out.
   */
  public void doLayout(LayoutGraph graph) {
    if (getDelegate() != null) {
      getDelegate().doLayout(graph);
    }
    // Labeling runs after the delegate, so labels are computed against the geometry the delegate
    // leaves behind.
    finishLabeling(graph);
  }

  private void verifyNodeSizes(LayoutGraph graph) {
    verifyNodes(graph, graph);
  }

  private void verifyNodes(GraphInterface graphBase, GraphSnapshot graph) {
    // Without a GROUP_KEY map every node is treated as a plain node, through the constant-false
    // accessor.
    DataMap2 groupNodes = graphBase.getDataMap(LayoutKeys.GROUP_KEY);
    if (groupNodes == null) groupNodes = Accessors.constant(Boolean.FALSE);
    for (Iterator nodes = graphBase.nodeIterator(); nodes.hasNext();) {
      Object node = nodes.next();
      // Group nodes and plain nodes go to separate protected checks, so a subclass can override
      // either one.
      if (!groupNodes.getBool(node)) {
        verifyNodeSize(graph, node);
      } else {
        verifyGroupNodeSize(graph, node);
      }
    }
  }

  /**
   * Rejects a node whose width or height is exactly zero.
   */
  protected void verifyNodeSize(GraphSnapshot graph, Object node) throws IllegalArgumentException {
    NodeLayout layout = graph.getLayout(node);
    if(layout.getWidth() == 0 || layout.getHeight() == 0) {
      throw new IllegalArgumentException("Graph contains nodes with zero width/height." +
                                         " Please enlarge those nodes manually or by using LayoutStage y.layout.MinNodeSizeStage.");
    }
  }

  protected void verifyGroupNodeSize(GraphSnapshot graph, Object node) throws IllegalArgumentException {
    NodeLayout layout = graph.getLayout(node);
    if(layout.getWidth() == 0 || layout.getHeight() == 0) {
      throw new IllegalArgumentException("Graph contains group nodes with zero width/height." +
                                         " Please enlarge those nodes manually or by using LayoutStage y.layout.MinNodeSizeStage.");
    }
  }

  public void finishLabeling(LayoutGraph graph) {
    Object nodeSizeChecked = graph.getDataMap(nodeSizeCheckedKey);
    // Unlike canLayout, an invalid node size here propagates as IllegalArgumentException, and it
    // does so before any hierarchy is built.
    if (nodeSizeChecked == null) verifyNodeSizes(graph);

    try {
      Log.log(this, "Start labeling");
      if(graph.getDataMap(LayoutKeys.GROUP_KEY) != null) {
        this.graphView = new GroupHierarchy(graph);
      }
      Stopwatch timer = new Stopwatch();
      // With no label key set, labels stays null, and createCandidates then treats every enabled
      // label as selected.
      DataMap2 labels = labelKey != null ? graph.getDataMap(labelKey) : null;
      final Step[] candidates = createCandidates(graph, labels);
      Log.log(this, "Label Number: " + candidates.length);
      placeLabels(graph, candidates);
      // Collection runs before refinement, so labelCollection holds the candidates as they stand
      // before refineLabels is called.
      collectLabelEdges(candidates);
      if(enableRefinement) {
        // Refinement gets a null label map here, while labelByKey and labelSelection pass their
        // selection.
        refineLabels(graph, null, candidates.length);
      }
      Log.log(this, "Time: " + timer);
    } finally {
      if (graphView != null) {
        graphView.dispose();
        graphView = null;
      }
    }
  }

  /**
   * Labels the nodes and edges of the specified graph whose labels
   * are selected by the data provider registered under the given key.
   */
  public void labelByKey(LayoutGraph graph, Object labelKey) {
    // Same pipeline as finishLabeling, but the selection always comes from the given key. A key
    // with no registered map yields null, which selects every label.
    Object nodeSizeChecked = graph.getDataMap(nodeSizeCheckedKey);
    if (nodeSizeChecked == null) verifyNodeSizes(graph);
    try {
      Stopwatch sw = new Stopwatch();
      if(graph.getDataMap(LayoutKeys.GROUP_KEY) != null) {
        this.graphView = new GroupHierarchy(graph);
      }
      DataMap2 labels = graph.getDataMap(labelKey);
      Step[] candidates = createCandidates(graph, labels);
      Log.log(this, "Label Number: " + candidates.length);
      placeLabels(graph, candidates);
      collectLabelEdges(candidates);
      if (enableRefinement) {
        refineLabels(graph, labels, candidates.length);
      }
  
      Log.log(this, "Time: " + sw);
    } finally {
      if (graphView != null) {
        graphView.dispose();
        graphView = null;
      }
    }
  }

  public void labelSelection(final LayoutGraph graph, DoublyLinkedList selectedNodes, DoublyLinkedList selectedEdges) {
    Object nodeSizeChecked = graph.getDataMap(nodeSizeCheckedKey);
    if (nodeSizeChecked == null) verifyNodeSizes(graph);
    try {
      Stopwatch sw = new Stopwatch();
      if(graph.getDataMap(LayoutKeys.GROUP_KEY) != null) {
        this.graphView = new GroupHierarchy(graph);
      }
      // Selected node and edge labels become keys of this table, all mapped to one shared sentinel
      // object. The anonymous MapBase answers contains by checking for a non-null entry.
      final Hashtable selectionMap = new Hashtable();
      Object selected = new Object();

      for(Cursor nodeCursor = selectedNodes.cursor();nodeCursor.hasNext();) {
        // Each element must be a LabelPlacement2 (node list) or an EdgeLabelLayout (edge list), or
        // the cast throws ClassCastException. A null element makes Hashtable.put throw
        // NullPointerException.
        selectionMap.put((LabelPlacement2)nodeCursor.current(),selected);
        // current is read before next, so the first element is included and the loop stops after
        // the last one.
        nodeCursor.next();
      }
      for(Cursor edgeCursor = selectedEdges.cursor();edgeCursor.hasNext();) {
        selectionMap.put((EdgeLabelLayout)edgeCursor.current(),selected);
        edgeCursor.next();
      }
      MapBase labels = new MapBase() {
        public boolean contains(Object key) {
          return selectionMap.get(key) != null;
        }
      };
      final Step[] candidates = createCandidates(graph, labels);
      placeLabels(graph, candidates);
      collectLabelEdges(candidates);
      if (enableRefinement) {
        refineLabels(graph, labels, candidates.length);
      }
      // Clearing waits until after refinement, which still consults the selection through labels.
      selectionMap.clear();
      Log.log(this, "Time: " + sw);
    } finally {
      if (graphView != null) {
        graphView.dispose();
        graphView = null;
      }
    }
  }

  void refineLabels(LayoutGraph graph, DataMap2 labels, int labelCount) {
    LabelingSolver labeling = new LabelingSolver();
    // The problem size counts nodes, edges and labels. For example, 200 nodes, 300 edges and 600
    // labels give 1100, which is above 1000 but not above 5000, so the cooling factor is 10.
    int energyCount = graph.nodeCount() + graph.edgeCount() + labelCount;
    if (energyCount > 5000) {
      labeling.setCoolingFactor(20);
    } else if (energyCount > 1000) {
      labeling.setCoolingFactor(10);
    } else {
      labeling.setCoolingFactor(5);
    }
    // Temperature 35, minimum temperature 5, greedy start and removal are set the same way
    // regardless of problem size.
    labeling.setTemperature(35);
    labeling.setMinTemperature(5);
    labeling.setUseGreedyStart(true);
    labeling.setAllowRemoval(true);
    labeling.setVerbose(false);
    labeling.solve(graph, labels);
  }


  /**
   * True only when the label box lies inside the node box and the label object is not a
   * FixedPortLocator. createCandidates uses this to exclude inner node labels unless they are
   * allowed.
   */
  private boolean isEligibleLabel(Rectangle2 bounds, LabelPlacement2 label) {
    return bounds.containsRectangle(label.getBox()) && !(label instanceof FixedPortLocator);
  }

  private Step[] createCandidates(LayoutGraph graph, DataMap2 labels) {
    // The array is sized by countLabels, which walks the same node labels and edge labels, so
    // index ends at exactly candidates.length. Node labels fill the front of the array and edge
    // labels follow.
    final Step[] candidates = new Step[countLabels(graph)];
    int index = 0;
    Node[] nodes = graph.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      Rectangle2 nodeBox = graph.getNodeBox(nodes[i]);
      LabelPlacement2[] nodeLabels = graph.getNodeLabels(nodes[i]);

      for(int j = 0; j < nodeLabels.length; j++) {
        // Node labels are wrapped in EdgeStep and edge labels in NodeStep; each step's index
        // equals its array slot.
        candidates[index] = new EdgeStep(index, nodeLabels[j]);
        // setApplied(true) is reached in three cases: node labels are disabled; inner labels are
        // disallowed and the label box sits inside its node box; or a selection exists and
        // excludes the label. In every case the step is still created and still gets candidates.
        if (nodeLabelsEnabled && (allowInnerLabels || !isEligibleLabel(nodeBox,nodeLabels[j]))) {
          if(labels != null && !labels.contains(nodeLabels[j])) {
            candidates[index].setApplied(true);
          }
        } else {
          candidates[index].setApplied(true);
        }

        // A label whose model is a FixedPortLocator gets its candidate list from
        // EdgeSampler.createNodeSidePoints; any other label calls apply(graph) instead.
        if(nodeLabels[j].getModel() instanceof FixedPortLocator) {
          DoublyLinkedList results = EdgeSampler.createNodeSidePoints(nodeLabels[j],graph);
          candidates[index].setResults(results);
        } else {
          candidates[index].apply(graph);
        }
        index++;
      }
    }

    // Edge labels follow node labels in the array, in edge-cursor order.
    for(EdgeCursor nodeCursor = graph.getEdgeCursor(); nodeCursor.hasNext(); nodeCursor.next()) {
      Edge edge = nodeCursor.currentNode();
      EdgeLabelLayout[] labelList = graph.getEdgeLabels(edge);
      for(int i = 0; i < labelList.length; i++) {
        candidates[index] = new NodeStep(index, labelList[i]);
        // An edge label is marked applied when edge labels are disabled or a selection excludes
        // it; unlike node labels, no inner-label test applies.
        if (!edgeLabelsEnabled) {
          candidates[index].setApplied(true);
        } else if(labels != null && !labels.contains(labelList[i])) {
          candidates[index].setApplied(true);
        }

        // Only EdgeLabelConstraint models are sampled along the edge path, with keepGroupInside
        // passed through; the others call apply(graph).
        if(labelList[i].getModel() instanceof EdgeLabelConstraint) {
          DoublyLinkedList results = EdgeSampler.createPathPoints(labelList[i], graph, keepGroupInside);
          candidates[index].setResults(results);
        } else {
          candidates[index].apply(graph);
        }
        index++;
      }
    }

    // Node overlaps are handled first, so candidates dropped there are no longer in the results
    // that removeEdgeOverlaps gathers.
    removeNodeOverlaps(graph, candidates);
    removeEdgeOverlaps(graph, candidates);

    return candidates;
  }
  
  /**
   * Puts every node box and every candidate of every step into one list for Relaxation.relax. Each
   * node box is wrapped as an EdgeBox that remembers its node. NodeOverlapChecker flags a
   * candidate by setting its x offset to 1.0.
   */
  void removeNodeOverlaps(LayoutGraph graph, Step[] candidates) {
    Stopwatch timer = new Stopwatch();
    Log.log(this, "Handle Node Overlaps !");
    DoublyLinkedList edgeList = new DoublyLinkedList();
    app.core.Segment nodeIterator = graph.getNodeSegment();
    while(nodeIterator.hasNext()) {
      edgeList.add(new EdgeBox(graph.getNodeBox(nodeIterator.getHead()), nodeIterator.getHead()));
      nodeIterator.next();
    }

    for(int i = 0; i < candidates.length; i++) {
      for (Cursor cursor = candidates[i].getResults().cursor(); cursor.hasNext(); cursor.next()) {
        edgeList.add(cursor.current());
      }
    }

    Relaxation.relax(edgeList, new NodeOverlapChecker(graph, graphView));

    // With dropNodeOverlaps set, any candidate whose x offset is above zero is unlinked from its
    // step's results. Without it, the flags stay and the candidates remain.
    if (dropNodeOverlaps) {
      for (int i = 0; i < candidates.length; i++) {
        DoublyLinkedList results = candidates[i].getResults();

        for (ListCell cell = results.firstNode(); cell != null; cell = cell.getNext()) {
          if (((PlacedLabel) cell.getValue()).getOffsetX() > 0d) {
            results.unlink(cell);
          }
        }
      }
    }

    Log.log(this, "Time: " + timer);
  }

  /**
   * Mirrors removeNodeOverlaps for edges. Each edge path segment is wrapped as a NodeSegment
   * holding its edge, and EdgeOverlapChecker flags hits through the y offset, so node flags and
   * edge flags never overwrite each other.
   */
  void removeEdgeOverlaps(LayoutGraph graph, Step[] candidates) {
    Stopwatch timer = new Stopwatch();
    Log.log(this, "Handle Edge Overlaps !");

    DoublyLinkedList edgeList = new DoublyLinkedList();
    for(int i = 0; i < candidates.length; i++) {
      for (Cursor cursor = candidates[i].getResults().cursor(); cursor.hasNext(); cursor.next()) {
        edgeList.add(cursor.current());
      }
    }

    EdgeCursor edgeCursor = graph.getEdgeCursor();

    while(edgeCursor.hasNext()) {
      // Each segment of the computed path becomes its own list entry, so a label is tested against
      // segments rather than whole edges.
      EdgeIterator pathiterator = GraphLayoutUtils.computePath(graph, edgeCursor.currentNode()).segments();
      while(pathiterator.hasNext()) {
        Segment path = pathiterator.current();
        edgeList.add(new NodeSegment(path, edgeCursor.currentNode()));
        pathiterator.next();
      }
      edgeCursor.next();
    }

    // considerEdgeOverlaps is passed in as the checker's checkLabelNodes flag.
    Relaxation.relax(edgeList, new EdgeOverlapChecker(graph, considerEdgeOverlaps));

    if (dropEdgeOverlaps) {
      for (int i = 0; i < candidates.length; i++) {
        DoublyLinkedList results = candidates[i].getResults();

        for (ListCell cell = results.firstNode(); cell != null; cell = cell.getNext()) {
          if (((PlacedLabel) cell.getValue()).getOffsetY() > 0d) {
            results.unlink(cell);
          }
        }
      }
    }

    Log.log(this, "Time: " + timer);
  }


  /**
   * Counts node labels over the node segment and edge labels over the edge cursor; a graph with no
   * labels gives 0 and so an empty candidate array.
   */
  private static int countLabels(LayoutGraph graph) {
    int count = 0;
    app.core.Segment nodeIterator = graph.getNodeSegment();
    while(nodeIterator.hasNext()) {
      count += graph.getNodeLabels(nodeIterator.getHead()).length;
      nodeIterator.next();
    }

    EdgeCursor nodeCursor = graph.getEdgeCursor();
    while(nodeCursor.hasNext()) {
      Edge edge = nodeCursor.currentNode();
      count += graph.getEdgeLabels(edge).length;
      nodeCursor.next();
    }

    return count;
  }

  public void setLabelModel(LabelCostFunction model) {
    labelModel = model;
  }

  /**
   * A set cost function decides alone. Otherwise a candidate owned by an EdgeLabelModel.Candidate
   * scores 1 - |(0.5 - c)*2| for its value c, and anything else scores 1.
   */
  public double computeCost(PlacedLabel candidate) {
    double cost = 0;
    if(labelModel != null) {
      cost = labelModel.cost(candidate);
    } else {
      Object model = candidate.getOwnerValue();
      if (model instanceof EdgeLabelModel.Candidate) {
        EdgeLabelModel.Candidate segmentCandidate = (EdgeLabelModel.Candidate)model;
        // The score peaks at c = 0.5 and falls linearly to 0 at c = 0 or c = 1; for example, c =
        // 0.25 gives 1 - 0.5 = 0.5, and c = 1.5 gives -1.
        cost = 1 - Math.abs((0.5 - segmentCandidate.getCost())*2);
      } else {
        cost = 1;
      }
    }
    return cost ;
  }

  /**
   * Subclasses choose placements here; steps marked applied are passed in the same array as the
   * rest.
   */
  abstract void placeLabels(final LayoutGraph graph, final Step[] candidates);

  /**
   * Gets the list of label candidates collected during labeling.
   * It is <code>null</code> if nothing has been collected yet, see
   * {@link #setCollectLabels(boolean)}.
   */
  public DoublyLinkedList getLabelCollection() {
     return labelCollection;
  }

  /**
   * Enables a collector for the applied labels.
   */
  public void setCollectLabels(boolean enabled) {
     collectLabels = enabled;
  }

  /**
   * Indicates if the algorithm collects the applied labels.
   */
  public boolean getCollectLabels() {
     return collectLabels;
  }

  private void collectLabelEdges(Step[] candidates) {
     // With collection disabled, any earlier list is left untouched rather than cleared.
     if (!collectLabels) return;

     // The list object is reused across runs, so a reference obtained from getLabelCollection sees
     // the newest run's contents.
     if (labelCollection == null) {
       labelCollection = new DoublyLinkedList();
     }
     else {
       labelCollection.clear();
     }

     // Every remaining candidate of every step is copied, whether or not the step was marked
     // applied.
     for (int i = 0; i < candidates.length; i++) {
        for (Cursor cursor = candidates[i].getResults().cursor(); cursor.hasNext(); cursor.next()) {
           labelCollection.add(cursor.current());
        }
     }
  }

  /**
   * Indicates if overlaps of edge labels with edges that share the value of
   * app.layout.LayoutKeys.PRIMARY_KEY or app.layout.LayoutKeys.SECONDARY_KEY with the label's edge are ignored.
   */
  public boolean getConsiderEdgeOverlaps() {
    return this.considerEdgeOverlaps;
  }

  /**
   * Configures if overlaps of edge labels with edges that share the value of
   * app.layout.LayoutKeys.PRIMARY_KEY or app.layout.LayoutKeys.SECONDARY_KEY with the label's edge are ignored.
   */
  public void setConsiderEdgeOverlaps(boolean considerEdgeOverlaps) {
    this.considerEdgeOverlaps = considerEdgeOverlaps;
  }

  /**
   * A copy of a node's box that carries the node, so NodeOverlapChecker can tell node entries from
   * candidates and recover the owner.
   */
  static final class EdgeBox extends Rectangle2 {
    Node edge;
    public EdgeBox(Rectangle2 bounds, Node edge) {
      super(bounds.x, bounds.y, bounds.width, bounds.height);
      this.edge = edge;
    }
  }

  /**
   * An edge path segment that carries its edge, for EdgeOverlapChecker.
   */
  static class NodeSegment extends Segment{
    Edge node;
    NodeSegment(Segment path, Edge node) {
      super(path.getStart(), path.getEnd());
      this.node = node;
    }
    Edge getNode() {
      return node;
    }
  }

  /**
   * Relaxation callback that flags a label by setting its y offset to 1.0 when an edge segment
   * intersects its box.
   */
  static class EdgeOverlapChecker implements Relaxation.RelaxationCallback {
    LayoutGraph graph;
    boolean checkLabelNodes;
    EdgeOverlapChecker(LayoutGraph graph, boolean checkLabelNodes) {
      this.checkLabelNodes = checkLabelNodes;
      this.graph = graph;
    }
    /**
     * Either argument may hold the label; a pair of two labels, or a pair with no label at all, is
     * ignored.
     */
    public void report(Object source, Object target) {
      PlacedLabel placedLabel = (source instanceof PlacedLabel) ? (PlacedLabel)source : null;
      NodeSegment nodeSegment = (source instanceof NodeSegment) ? (NodeSegment)source : null;
      if(target instanceof PlacedLabel) {
        if(placedLabel != null) {
          return;
        }
        placedLabel = (PlacedLabel)target;
      }
      if(placedLabel == null) {
        return;
      }
      if(target instanceof NodeSegment) {
        nodeSegment = (NodeSegment)target;
      }

      // With the flag on, segments of an edge never flag the label when that edge's PRIMARY_KEY
      // value, or failing that its SECONDARY_KEY value, equals the value of the label's own edge.
      // Null values never match.
      if(checkLabelNodes && nodeSegment.getNode() instanceof Edge && placedLabel.getModel() instanceof EdgeLabelLayout) {
        Edge owner = nodeSegment.getNode();
        DataMap2 primaryMap = graph.getDataMap(app.layout.LayoutKeys.PRIMARY_KEY);
        Object nodeBezier = primaryMap != null ? primaryMap.get(owner) : null;
        if((nodeBezier != null && nodeBezier.equals(primaryMap.get(
                      graph.getLabelEdge((EdgeLabelLayout)placedLabel.getModel()))))) {
          return;
        }
        DataMap2 secondaryMap = graph.getDataMap(app.layout.LayoutKeys.SECONDARY_KEY);
        nodeBezier = secondaryMap != null ? secondaryMap.get(owner) : null;
        if((nodeBezier != null && nodeBezier.equals(secondaryMap.get(
                      graph.getLabelEdge((EdgeLabelLayout)placedLabel.getModel()))))) {
          return;
        }
      }

      // A fixed edge label is never flagged by segments of its own edge.
      if(placedLabel.isFixed() && placedLabel.getModel() instanceof EdgeLabelLayout && graph.getLabelEdge((EdgeLabelLayout)placedLabel.getModel()) == nodeSegment.getNode()) {
        return;
      }
      // Only a real intersection of segment and box sets the flag; 1.0 is the marker that
      // removeEdgeOverlaps tests with > 0.
      if(nodeSegment.intersects(placedLabel.getBox())) {
        placedLabel.setOffsetY(1.0);
      }
    }
  }

  /**
   * Relaxation callback that flags the label of a reported label/box pair by setting its x offset
   * to 1.0, unless one of the exemptions below applies.
   */
  static class NodeOverlapChecker implements Relaxation.RelaxationCallback {
    GroupHierarchy labelView;
    LayoutGraph graph;

    public NodeOverlapChecker(LayoutGraph graph, GroupHierarchy labelView) {
      this.labelView = labelView;
      this.graph = graph;
    }

    /**
     * The pair is normalised so that placedLabel holds the label and owner holds the box's node.
     * Two labels, two boxes, or a pair with no label all return early.
     */
    public void report(Object source, Object target) {
      PlacedLabel placedLabel = null;
      Node owner = null;
      if(source instanceof PlacedLabel) {
        placedLabel = (PlacedLabel)source;
      } else if(source instanceof EdgeBox) {
        owner = ((EdgeBox)source).edge;
      }
      if(target instanceof PlacedLabel) {
        if(placedLabel != null) {
          return;
        }
        placedLabel = (PlacedLabel)target;
      } else if(target instanceof EdgeBox) {
        if(owner != null) {
          return;
        }
        owner = ((EdgeBox)target).edge;
      }
      if(placedLabel == null) {
        return;
      }
      // A fixed PlacedLabelVariant is never flagged.
      if(placedLabel instanceof PlacedLabelVariant) {
        PlacedLabelVariant placedVariant = (PlacedLabelVariant)placedLabel;
        if(placedVariant.isFixed()) {
          return;
        }
        // The group exemptions need a hierarchy, which exists only for grouped graphs; without
        // one, every remaining pair is flagged.
        if(labelView != null) {
          if(owner != null && labelView.isGroup(owner)) {
            NodeLayout bounds = graph.getNodeLayout(owner);
            Node labelNode = graph.getLabelNode((LabelPlacement2)placedVariant.getModel());
            // Walks up from the label's own node through its parents. The label escapes the flag
            // only if owner is on that chain and the label lies fully inside owner's layout. For
            // example, owner at 0,0 with size 100x50 contains a 30x10 label at 10,10, since 40 <=
            // 100 and 20 <= 50.
            while(labelNode != null) {
              if(labelNode == owner &&
                 bounds.getX() <= placedVariant.getX() && bounds.getY() <= placedVariant.getY() &&
                 bounds.getX() + bounds.getWidth() >= placedVariant.getX() + placedVariant.getWidth() &&
                 bounds.getY() + bounds.getHeight() >= placedVariant.getY() + placedVariant.getHeight()) {
                  return;
              }
              labelNode = labelView.getParent(labelNode);
            }
          }
        }
      } else if(placedLabel instanceof LabelCandidate) {
        if(labelView != null) {
          if(owner != null && labelView.isGroup(owner)) {
            LabelCandidate placedVariant = (LabelCandidate)placedLabel;
            // For an edge label the walk starts at the parents of the source node and then of the
            // target node, so the label is exempt inside any group enclosing either end.
            Edge labelEdge = graph.getLabelEdge((EdgeLabelLayout)placedVariant.getModel());
            NodeLayout bounds = graph.getNodeLayout(owner);
            Node labelNode = labelView.getParent(labelEdge.getSource());
            while(labelNode != null) {
              if(labelNode == owner &&
                 bounds.getX() <= placedVariant.getX() && bounds.getY() <= placedVariant.getY() &&
                 bounds.getX() + bounds.getWidth() >= placedVariant.getX() + placedVariant.getWidth() &&
                 bounds.getY() + bounds.getHeight() >= placedVariant.getY() + placedVariant.getHeight()) {
                  return;
              }
              labelNode = labelView.getParent(labelNode);
            }
            labelNode = labelView.getParent(labelEdge.getTarget());
            while(labelNode != null) {
              if(labelNode == owner &&
                 bounds.getX() <= placedVariant.getX() && bounds.getY() <= placedVariant.getY() &&
                 bounds.getX() + bounds.getWidth() >= placedVariant.getX() + placedVariant.getWidth() &&
                 bounds.getY() + bounds.getHeight() >= placedVariant.getY() + placedVariant.getHeight()) {
                  return;
              }
              labelNode = labelView.getParent(labelNode);
            }
          }
        }
      }
      // No geometry is tested here: every pair not exempted above flags the label.
      // removeNodeOverlaps drops flagged labels only when dropNodeOverlaps is set.
      placedLabel.setOffsetX(1.0);
    }
  }
}
