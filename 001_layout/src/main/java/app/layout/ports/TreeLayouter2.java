package app.layout.ports;

import java.util.Comparator;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.Edge;
import app.core.GraphException;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.dominators.GraphUtils;
import geom.Point;
import app.layout.AbstractLayouter;
import app.labellayout.BendRounder;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutStage;
import app.layout.grouping.GroupHierarchy;
import app.layout.grouping.LayoutKeys;
import app.layout.ports.AbstractOrthogonalLayouter.OrientationMatrix;
import app.util.GraphPruner;

/**
 * A layout algorithm for directed trees.
 * <p>
 * If none of the label, alignment or spacing options is in use and the graph has no
 * group nodes, the layout is delegated to <code>{@link TreeLayouter}</code>. Otherwise an
 * <code>{@link OrientedTreeLayouter}</code> is assigned to every node and the layout is
 * computed by an <code>{@link EdgeRouter}</code>.
 * <p/>
 * If label awareness is enabled, group nodes (see <code>{@link GroupHierarchy}</code> and
 * <code>{@link LayoutKeys#GROUP_KEY}</code>) are ignored when checking for a tree.
 */
public class TreeLayouter2 extends AbstractLayouter {
  /**
   * Possible value for the <code>labelPlacement</code> property.
   * 
   * @see #setLabelPlacement(int)
   */
  public static final int LABEL_PLACEMENT_DEFAULT = 0;
  /**
   * Possible value for the <code>labelPlacement</code> property.
   * 
   * @see #setLabelPlacement(int)
   */
  public static final int LABEL_PLACEMENT_SPREAD = 1;
  /**
   * Possible value for the <code>childLabelStyle</code> property. Indicates that the
   * ports of child edges are not adjusted.
   * 
   * @see #setChildLabelStyle(int)
   */
  public static final int CHILD_STYLE_NONE = 0;
  /**
   * Possible value for the <code>childLabelStyle</code> property. Indicates that all
   * child edges share one centered port.
   * 
   * @see #setChildLabelStyle(int)
   */
  public static final int CHILD_STYLE_CENTERED = 1;
  /**
   * Possible value for the <code>childLabelStyle</code> property. Indicates that the
   * ports of child edges are spread evenly.
   * 
   * @see #setChildLabelStyle(int)
   */
  public static final int CHILD_STYLE_SPREAD = 2;
  
  /** The default edge spacing. */
  static final double DEFAULT_EDGE_SPACING = 0.3d;
  
  /** The default spacing ratio. */
  static final double DEFAULT_SPACING_RATIO = 0.5d;
  
  /** The comparator for ordering the children of each node. */
  private Comparator childComparator = new PositionComparator();
  
  /** The style of port placement for child edges. */
  private int childLabelStyle;
  
  /** The style of label placement in general. */
  private int labelPlacement;
  
  /**
   * When true, group nodes are hidden in the tree check and counted by hasLabels, the router gets
   * label-aware routing, and bend rounding is switched off.
   */
  private boolean labelAware = true;
  
  /** The default distance between subsequent nodes of the tree. */
  private double nodeDistance = 20;
  
  /** The default distance between tree layers. */
  private double layerDistance = 40;
  
  /** Flag indicating whether this algorithm takes node labels into account. */
  private boolean nodeLabelsEnabled;
  
  /** Flag indicating whether this algorithm takes edge labels into account. */
  private boolean edgeLabelsEnabled;
  
  /** The spacing between an edge and its labels. */
  private double edgeSpacing = DEFAULT_EDGE_SPACING;
  
  /** The spacing ratio for label-aware edge routing. */
  private double spacingRatio = DEFAULT_SPACING_RATIO;
  
  /** The alignment of the tree. */
  private OrientationMatrix nodeAlignment = OrientationMatrix.IDENTITY;
  
  
  /**
   * Creates a new instance.
   */
  public TreeLayouter2() {
    // Group nodes are hidden by the stage only while label awareness is off; setLabelAware keeps
    // the two in step.
    setGroupNodeHidingEnabled(labelAware == false);
  }
  
  /**
   * Determines whether the specified graph is a directed tree as required by this
   * algorithm or not.
   * If label awareness is enabled and the graph has group keys, group nodes and their
   * edges are hidden during the check.
   * @return <code>true</code> if the specified graph is a tree.
   */
  public boolean isTree(final LayoutGraph graph) {
    // The pruner stays null unless group nodes had to be hidden, and flushAll below runs only in
    // that case.
    GraphPruner pruner = null;
    if (labelAware && GroupHierarchy.hasGroupKeys(graph)) {
      
      pruner = new GraphPruner(graph);
      
      final GroupHierarchy hierarchy = new GroupHierarchy(graph);
      
      for (Segment snc = graph.getNodes(); snc.valid(); snc.advance()) {
        final Node node = snc.getHead();
        
        if (hierarchy.isGroup(node)) {
          pruner.removeNodeWithEdges(node);
        }
      }
    }
    
    // The tree test sees the graph without group nodes and their edges, so a graph that is a tree
    // apart from its groups still passes.
    final boolean tree = GraphUtils.isDirectedTree(graph);
    
    if (pruner != null) {
      pruner.flushAll();
    }
    
    return tree;
  }
  
  public boolean isLabelAware() {
    return labelAware;
  }
  
  public void setLabelAware(boolean labelAware) {
    this.labelAware = labelAware;
    setGroupNodeHidingEnabled(labelAware == false);
  }
  
  public void doLayoutCore(final LayoutGraph graph) {
    // A non-tree is rejected before any data provider is registered or any node is moved.
    if (!isTree(graph)) {
      throw new GraphException("Graph is not a tree");
    } else if (requiresLabelPass(graph)) {
      applyLabelLayout(graph);
    } else {
      // Only this basic path ends with a BendRounder pass; the label-aware path does not run one.
      applyBasicLayout(graph);
      
      (new BendRounder()).doLayout(graph);
    }
  }

  /**
   * Determines whether the current layout setting requires the label-aware layout.
   */
  private boolean requiresLabelPass(final LayoutGraph graph) {
    // Java binds && tighter than ||, so spread placement forces the label pass only together with
    // a non-default edge spacing, while each other listed setting forces it on its own. The
    // alignment is compared by reference against IDENTITY.
    return nodeAlignment != OrientationMatrix.IDENTITY
        || nodeLabelsEnabled || edgeLabelsEnabled || hasLabels(graph)
        || spacingRatio != DEFAULT_SPACING_RATIO
        || labelPlacement == LABEL_PLACEMENT_SPREAD
        && edgeSpacing != DEFAULT_EDGE_SPACING;
  }
  
  /**
   * Determines whether the specified graph contains group nodes.
   */
  private boolean hasLabels(final LayoutGraph graph) {
    // Without label awareness or group keys this returns false without scanning; otherwise it
    // returns true at the first node whose GROUP_KEY value is true.
    if (labelAware && GroupHierarchy.hasGroupKeys(graph)) {
      final DataMap2 groups = graph.getDataProvider(LayoutKeys.GROUP_KEY);
      
      for (Segment snc = graph.getNodes(); snc.valid(); snc.advance()) {
        final Node group = snc.getHead();
        
        if (groups.getBool(group)) {
          return true;
        }
      }
    }
    
    return false;
  }
  
  /**
   * Performs a basic tree layout without considering labels.
   */
  private void applyBasicLayout(final LayoutGraph graph) {
    // The options are passed through as they are; childLabelStyle becomes the child alignment and
    // layerDistance the level distance.
    final TreeLayouter layouter = new TreeLayouter();
    
    layouter.setNodeComparator(getChildComparator());
    layouter.setLeafAlignment(getLabelPlacement());
    
    layouter.setLevelDistance(getLayerDistance());
    layouter.setNodeDistance(getNodeDistance());
    
    layouter.setChildAlignment(getChildLabelStyle());
    
    layouter.layout(graph);
  }
  
  /**
   * Performs a tree layout that considers the label, alignment and spacing settings.
   */
  private void applyLabelLayout(final LayoutGraph graph) {
    // register the per-node data for the edge router
    final AttributeAccessor placers = graph.createAccessor();
    // The three providers are registered before the router runs and removed only after it
    // finishes, so the router can read them for every node.
    graph.setDataProvider(EdgeRouter.PLACER_KEY, placers);
    final AttributeAccessor comparators = graph.createAccessor();
    graph.setDataProvider(EdgeRouter.COMPARATOR_KEY, comparators);
    final AttributeAccessor labelPlacers = graph.createAccessor();
    graph.setDataProvider(EdgeRouter.LABEL_PLACER_KEY, labelPlacers);
    // A single placer, built with nodeAlignment for both arguments, is shared by every node.
    final OrientedTreeLayouter oriented = new OrientedTreeLayouter(nodeAlignment,
        nodeAlignment);
    
    oriented.setLayerDistance(layerDistance);
    oriented.setNodeDistance(nodeDistance);
    oriented.setLabelPlacement(labelPlacement);
    oriented.setEdgeSpacing(edgeSpacing);
    oriented.setSpacingRatio(spacingRatio);
    oriented.setLabelsEnabled(edgeLabelsEnabled || nodeLabelsEnabled);
    
    // choose the port placement for child edges
    LabelPlacer labelPlacer = null;
    // CHILD_STYLE_NONE and any unknown value leave labelPlacer null, and that null is stored for
    // every node.
    switch (childLabelStyle) {
      case CHILD_STYLE_CENTERED:
        labelPlacer = new CenteredLabelPlacer();
        break;
      
      case CHILD_STYLE_SPREAD:
        labelPlacer = new SpreadLabelPlacer();
        break;
    }
    
    // Every node gets the same placer, comparator and label placer; there are no per-node
    // differences.
    for (Segment snc = graph.getNodes(); snc.valid(); snc.advance()) {
      final Node node = snc.getHead();
      
      placers.set(node, oriented);
      comparators.set(node, childComparator);
      labelPlacers.set(node, labelPlacer);
    }
    
    // The router reads edgeLabelsEnabled from this instance at routing time, not a copy taken
    // here.
    final LabelAwareLayouter labelAwareLayouter = new LabelAwareLayouter(this);
    labelAwareLayouter.setEdgeLabelPlacement(edgeLabelsEnabled);
    labelAwareLayouter.setNodeLabelPlacement(nodeLabelsEnabled);
    labelAwareLayouter.setLabelAwareRouting(labelAware);
    labelAwareLayouter.layout(graph);
    
    // Accessors are disposed and their keys removed so later stages do not see this layout's
    // per-node data.
    graph.disposeAccessor(placers);
    graph.disposeAccessor(comparators);
    graph.disposeAccessor(labelPlacers);
    graph.removeDataProvider(EdgeRouter.PLACER_KEY);
    graph.removeDataProvider(EdgeRouter.COMPARATOR_KEY);
    graph.removeDataProvider(EdgeRouter.LABEL_PLACER_KEY);
  }
  
  /**
   * Specifies the comparator for sorting the children of each node.
   * @param comparator the comparator to be used.
   * @see #getChildComparator()
   */
  public void setChildComparator(Comparator comparator) {
    childComparator = comparator;
  }
  
  /**
   * Gets the current comparator for ordering the tree nodes.
   * @return the current node comparator.
   * @see #setChildComparator(java.util.Comparator)
   */
  public Comparator getChildComparator() {
    return childComparator;
  }
  
  /**
   * Specifies the style of the port placement for child edges.
   * @param childStyle {@link #CHILD_STYLE_CENTERED centered},
   * {@link #CHILD_STYLE_SPREAD spread} or {@link #CHILD_STYLE_NONE undefined}.
   * @see #getChildLabelStyle()
   */
  public void setChildLabelStyle(int childStyle) {
    this.childLabelStyle = childStyle;
  }
  
  /**
   * Returns the style of the port placement for child edges.
   * @return the port placement style.
   * @see #setChildLabelStyle(int)
   */
  public int getChildLabelStyle() {
    return childLabelStyle;
  }
  
  /**
   * Specifies the label placement strategy.
   * This layout algorithm supports two styles of tree label placement:
   * {@link #LABEL_PLACEMENT_SPREAD spread} or {@link #LABEL_PLACEMENT_DEFAULT default}.
   * @param placementStrategy label placement strategy.
   * @see #getLabelPlacement()
   */
  public void setLabelPlacement(int placementStrategy) {
    this.labelPlacement = placementStrategy;
  }
  
  /**
   * Returns the label placement strategy.
   * @return the type of label placement style.
   * @see #setLabelPlacement(int)
   */
  public int getLabelPlacement() {
    return labelPlacement;
  }
  
  /**
   * Specifies the default distance between subsequent nodes of the tree.
   * @param gap the minimum space distance between nodes at the same child-level.
   * @see #getNodeDistance()
   */
  public void setNodeDistance(double gap) {
    nodeDistance = gap;
  }
  
  /**
   * Returns the minimum space between subsequent nodes of the tree.
   * @return the minimum space between nodes at the same level.
   * @see #setNodeDistance(double)
   */
  public double getNodeDistance() {
    return nodeDistance;
  }
  
  /**
   * Specifies the default distance between tree layers.
   * @param distance the minimum space between subsequent rows of the tree.
   * @see #getLayerDistance()
   */
  public void setLayerDistance(double distance) {
    layerDistance = distance;
  }
  
  /**
   * Returns the minimum distance between tree layers.
   * @return the minimum distance between tree layers.
   * @see #setLayerDistance(double)
   */
  public double getLayerDistance() {
    return layerDistance;
  }
  
  /**
   * Determines whether this layout algorithm considers node labels.
   * @return <code>true</code> if node labels are considered; <code>false</code> otherwise.
   * @see #setNodeLabelsEnabled(boolean)
   */
  public boolean isNodeLabelsEnabled() {
    return nodeLabelsEnabled;
  }

  /**
   * Switch on/off the node label-aware layout feature.
   * @param enable <code>true</code> enables node label respect;
   * <code>false</code> disables it.
   * @see #isNodeLabelsEnabled()
   * @see #setEdgeLabelsEnabled(boolean)
   */
  public void setNodeLabelsEnabled(boolean enable) {
    nodeLabelsEnabled = enable;
    updateLabelLayouter();
  }
  
  /**
   * Determines whether this layout algorithm considers edge labels.
   * @return <code>true</code> if edge labels are considered; <code>false</code> otherwise.
   * @see #setEdgeLabelsEnabled(boolean)
   */
  public boolean isEdgeLabelsEnabled() {
    return edgeLabelsEnabled;
  }
  
  /**
   * Enables the consideration of edge labels.
   * @param enable <code>true</code> to consider edge labels; <code>false</code> otherwise.
   * @see #isEdgeLabelsEnabled()
   * @see #setNodeLabelsEnabled(boolean)
   */
  public void setEdgeLabelsEnabled(boolean enable) {
    edgeLabelsEnabled = enable;
    updateLabelLayouter();
  }
  
  /**
   * Updates the label layout stage depending on the current settings
   * regarding consideration of edge/node labels.
   */
  private void updateLabelLayouter() {
    // With both flags off only label layout is switched off; no stage is removed here.
    if (!edgeLabelsEnabled && !nodeLabelsEnabled) {
      setLabelLayoutEnabled(false);
    } else {
      // A translator is added only when the last stage is not one already, and the settings
      // below go to whatever stage is last.
      LayoutStage stage = getLastStage();
      if (!(stage instanceof app.labellayout.EdgeLabelPlacer)) {
        addStage(new app.labellayout.EdgeLabelPlacer());
        stage = getLastStage();
      }
      // The translator must be the last stage after addStage; otherwise this throws.
      if (stage instanceof app.labellayout.EdgeLabelPlacer) {
        ((app.labellayout.EdgeLabelPlacer) stage).setPlaceNodeLabels(edgeLabelsEnabled);
        ((app.labellayout.EdgeLabelPlacer) stage).setPlacePortLabels(edgeLabelsEnabled);
        ((app.labellayout.EdgeLabelPlacer) stage).setPlaceAtSource(nodeLabelsEnabled);
      } else {
        throw new IllegalStateException("No EdgeLabelPlacer registered");
      }
      
      setLabelLayoutEnabled(true);
    }
  }
  
  /**
   * Gets the minimal distance between edge and its label.
   * @return minimal distance between edge and its label.
   * @see #setEdgeSpacing(double)
   */
  public double getEdgeSpacing() {
    return edgeSpacing;
  }
  
  /**
   * Sets the minimal distance between edge and its label.
   * @param spacing minimal distance between edge and its label.
   * @see #getEdgeSpacing()
   */
  public void setEdgeSpacing(double spacing) {
    edgeSpacing = spacing;
  }
  
  /**
   * Gets the edge label spacing ratio.
   * @return the edge label spacing ratio.
   * @see #setSpacingRatio(double)
   */
  public double getSpacingRatio() {
    return spacingRatio;
  }
  
  /**
   * Sets the edge label spacing ratio.
   * @param spacingRatio the spacing ratio.
   * @see #getSpacingRatio()
   */
  public void setSpacingRatio(double spacingRatio) {
    this.spacingRatio = spacingRatio;
  }
  
  /**
   * Specifies the node alignment in respect to the tree orientation.
   * @param alignment the node alignment as an orientation matrix.
   * @see #getNodeAlignment()
   */
  public void setNodeAlignment(OrientationMatrix alignment) {
    nodeAlignment = alignment;
  }
  
  /**
   * Returns the specified node alignment.
   * @return the node alignment.
   */
  public OrientationMatrix getNodeAlignment() {
    return nodeAlignment;
  }
  
  /**
   * Edge router that additionally places edge labels when edge labels are enabled.
   */
  private static class LabelAwareLayouter extends EdgeRouter {
    private double bendOffset;
    
    private final TreeLayouter2 outer;
    
    /**
     * Creates a new instance.
     */
    private LabelAwareLayouter(final TreeLayouter2 outer) {
      super();
      
      this.outer = outer;
      
      // Bend offset handed to the edge label placer; it is fixed at 2.
      bendOffset = 2;
    }
    
    protected RouteResult routeNode(final Node node) {
      final RouteResult result = super.routeNode(node);
      
      // Labels are placed after the base routing and from its result; the outer flag is read on
      // every call.
      if (outer.edgeLabelsEnabled) {
        final EdgeLabelPlacer labelPlacer = new EdgeLabelPlacer(node, layoutGraph);
        labelPlacer.placeEdgeLabels(result, (byte) 0, bendOffset);
      }
      
      return result;
    }
    
    protected RouteResult routePorts(final Node node) {
      // Label placement is off while the base router routes ports and is set to true afterwards,
      // whatever it was before.
      if (outer.edgeLabelsEnabled) {
        // route the ports with edge label placement switched off temporarily
        super.setEdgeLabelPlacement(false);
        final RouteResult result = super.routePorts(node);
        super.setEdgeLabelPlacement(true);
        
        return result;
      } else {
        return super.routePorts(node);
      }
    }
  }
  
  /**
   * Strategy that places the ports of a node's edges relative to the node's
   * layout box, taking the orientation of the node's placer into account.
   */
  private static abstract class LabelPlacer implements LayoutCallback {
    /**
     * Creates a new instance.
     */
    public LabelPlacer() {
      super();
    }
    
    public void apply(final LayoutGraph graph, final Node node) {
      // The placer comes from the PLACER_KEY provider; only an AbstractOrthogonalLayouter
      // contributes an orientation, any other placer, including null, leaves IDENTITY.
      final Placer placer = (Placer) graph.getDataProvider(EdgeRouter.PLACER_KEY).get(
          node);
      
      OrientationMatrix orientation = OrientationMatrix.IDENTITY;
      if (placer instanceof AbstractOrthogonalLayouter) {
        orientation = ((AbstractOrthogonalLayouter) placer).getOrientation();
      }
      
      final LabelBox box = new LabelBox(orientation.getInverse(), graph.getNodeLayout(node));
      
      // For every node, the port of its first edge is placed before the ports of its outgoing
      // edges.
      placeNodeLabel(node, graph, box);
      placeChildLabels(node, graph, box);
    }
    
    /**
     * Places the port of the given node's first edge.
     * @param node the node in question.
     * @param graph the graph to be adjusted.
     * @param box the label box information to be used.
     */
    protected abstract void placeNodeLabel(final Node node, final LayoutGraph graph,
        final LabelBox box);
    
    /**
     * Places the ports of the given node's outgoing edges.
     * @param parent the node in question.
     * @param graph the graph to be adjusted.
     * @param box the label box information to be used.
     */
    protected abstract void placeChildLabels(final Node parent,
        final LayoutGraph graph, final LabelBox box);
  }
  
  /**
   * Places all outgoing edges at one centered port.
   */
  private static class CenteredLabelPlacer extends LabelPlacer {
    /**
     * Creates a new instance.
     */
    private CenteredLabelPlacer() {
      super();
    }
    
    protected void placeChildLabels(final Node parent, final LayoutGraph graph,
        final LabelBox box) {
      for (EdgeCursor succs = parent.outEdges(); succs.valid(); succs.advance()) {
        final Edge edge = succs.currentNode();
        // All outgoing edges share one relative position, x 0 and half the box's minimum Y; a
        // minimum Y of 40 gives (0, 20).
        graph.setSourcePoint(edge, new Point(0, box.getMinY() / 2));
      }
    }
    
    protected void placeNodeLabel(final Node node, final LayoutGraph graph,
        final LabelBox box) {
      Edge edge = node.firstInEdge();
      if (edge != null) {
        // The edge into the node gets the negated half of its minimum Y, so a minimum Y of
        // 40 gives (0, -20). A node without an in-edge is left alone.
        graph.setTargetPoint(edge, new Point(0, -box.getMinY() / 2));
      }
    }
  }
  
  /**
   * Spreads the ports of outgoing edges evenly.
   */
  private static class SpreadLabelPlacer extends LabelPlacer {
    /**
     * Creates a new instance.
     */
    private SpreadLabelPlacer() {
      super();
    }

    protected void placeChildLabels(final Node parent, final LayoutGraph graph,
        final LabelBox box) {
      // The spacing divides the box's minimum X into out-degree + 1 parts; with out-degree 3 and
      // minimum X 60, xoffs is 15.
      final int delta = parent.outDegree();
      final double xoffs = (box.getMinX() / (delta + 1));
      
      // i counts only the outgoing edges visited; with the numbers above, three edges get x = -30
      // + (i + 1) * 15, that is -15, 0 and 15.
      int i = 0;
      for (EdgeCursor succs = parent.outEdges(); succs.valid(); succs.advance(), ++i) {
        final Edge edge = succs.currentNode();
        final Point relPos = new Point(-box.getMinX() / 2 + (i + 1) * xoffs,
            box.getMinY() / 2);
        graph.setSourcePoint(edge, relPos);
      }
    }
    
    protected void placeNodeLabel(final Node node, final LayoutGraph graph,
        final LabelBox box) {
      Edge edge = node.firstInEdge();
      if (edge != null) {
        graph.setTargetPoint(edge, new Point(0, -box.getMinY() / 2));
      }
    }
  }
}
