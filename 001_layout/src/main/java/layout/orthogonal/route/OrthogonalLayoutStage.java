package layout.orthogonal.route;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Segment;
import app.labellayout.LabelLayoutKeys;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.geometry.CircularLayouter;
import app.geometry.MinCostFlowRouter;
import app.geometry.RouteCostCalculator;
import app.layout.orthogonal.geometry.RouteFinisher;
import app.layout.orthogonal.geometry.RouteSettings;
import bcc.EdgeOrientation;
import bcc.PlanarEmbedder;
import app.layout.split.SplitContext;
import flow.mincost.RingNodeSplitter;
import app.layout.orthogonal.split.SplitLayouter;
import app.layout.orthogonal.split.SplitStage;
import app.layout.routing2.Chain;
import app.layout.routing2.ChainBuilder;
import app.util.GraphPruner;
import app.util.Log;
import app.util.Stopwatch;

/**
 * This class is the main facade for the entire orthogonal layout process.
 * The behavior of the layout process is controlled by the various flags
 * in this class.
 */
public class OrthogonalLayoutStage implements LayoutListener, OrthogonalLayoutConstants {

  private DataMap2 left;
  private DataMap2 right;
  /**
   * Default spacing of 25, passed to the splitter as grid spacing and to RouteSettings.
   */
  private int spacing = 25;
  private boolean compact;
  private boolean flipped = false;
  private boolean preserveOrder = true;
  private int bendPenalty = 50;
  protected short sourceSide = SIDE_EAST;
  protected short targetSide = SIDE_NORTH;
  protected short portMode = MODE_FREE;
  protected short targetPortSide = SIDE_NORTH;
  private short gridStyle = 2;
  protected RouteCostCalculator edgeLabelModel = new MinCostFlowRouter();
  private boolean fixedBends = false;
  private boolean validateResult = true;
  private boolean allowSharing = false;

  /**
   * Gets the spacing desired between the nodes of the layout.
   */
  public int getSpacing() {
    return spacing;
  }

  /**
   * Sets the spacing desired between the nodes of the layout.
   *
   * @param space a int specifying the spacing for the layout
   */
  public void setSpacing(int space) {
    spacing = space;
  }

  /**
   * Queries whether the compact mode is used.
   */
  public boolean isCompact() {
    return compact;
  }

  /**
   * Sets whether the compact mode is used.
   */
  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  /**
   * Sets the source side.
   */
  public void setSourceSide(short side) {
    sourceSide = side;
  }

  /**
   * Returns the source side.
   */
  public short getSourceSide() {
    return sourceSide;
  }

  /**
   * Returns the target side.
   */
  public short getTargetSide() {
    return targetSide;
  }

  /**
   * Sets the target side.
   */
  public void setTargetSide(short side) {
    targetSide = side;
  }

  /**
   * Returns the port mode of the edges.
   */
  public short getPortMode() {
    return portMode;
  }

  /**
   * Sets the port mode of the edges.
   */
  public void setPortMode(short mode) {
    portMode = mode;
  }

  /**
   * Sets the target port side for each of the edges.
   */
  public void setTargetPortSide(short side) {
    targetPortSide  = side;
  }

  /**
   * Gets the target port side for each of the edges.
   */
  public short getTargetPortSide() {
    return targetPortSide;
  }

  /**
   * Sets the type of grid style.
   */
  public void setGridStyle(short style) {
    gridStyle = style;
  }

  /**
   * Gets the type of grid style.
   */
  public short getGridStyle() {
    return gridStyle;
  }

  /**
   * Queries whether the embedder attempts to keep the edge order.
   */
  public boolean isPreserveOrder() {
    return preserveOrder;
  }

  /**
   * Sets whether the embedder attempts to keep the edge order.
   */
  public void setPreserveOrder(boolean flag) {
    preserveOrder = flag;
  }

  /**
   * Gets the cost associated with each of the bends in this drawing.
   */
  public int getBendPenalty() {
    return bendPenalty;
  }

  /**
   * Sets the cost associated with each of the bends in this drawing.
   */
  public void setBendPenalty(int p) {
    bendPenalty = p;
  }

  /**
   * Gets the cost model handed to the placement stage.
   */
  public RouteCostCalculator getEdgeLabelModel() {
    return edgeLabelModel;
  }

  /**
   * Sets the cost model handed to the placement stage.
   */
  public void setEdgeLabelModel(RouteCostCalculator loc) {
    edgeLabelModel = loc;
  }

  /**
   * Sets whether the initial bend positions are preserved.
   */
  public void setFixedBends(boolean flag) {
    fixedBends = flag;
  }

  /**
   * Sets whether the results of the algorithm will be validated.
   */
  public void setValidateResult(boolean flag) {
    validateResult = flag;
  }

  /**
   * Sets whether the edges are allowed to share a route.
   */
  public void setAllowSharing(boolean flag) {
    allowSharing = flag;
  }

  /**
   * Every graph is accepted.
   */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * Performs the layout: sets up the stages, runs them on the graph
   * and releases the temporary data afterwards.
   */
  public void doLayout(LayoutGraph graph) {
    Stopwatch sw = new Stopwatch();
    // A self-loop has no place in the planar embedding (its face walk never closes): the loops are
    // taken out here and drawn around their node when the layout is done.
    GraphPruner loops = new GraphPruner(graph);
    loops.removeMarkedEdges();

    // Start by marking all the nodes.
    AttributeAccessor path = graph.createNodeMap();
    // The node state map is registered under NODE_STATE_KEY before any stage runs, so stages can
    // reach it through the graph. Every node starts with the value 5.
    graph.addDataProvider(RouteSettings.NODE_STATE_KEY, path);
    Segment nodes = graph.nodes();
    while (nodes.ok()) {
      path.setInt(nodes.getHead(), 5);
      nodes.next();
    }

    // Record how the edges have applied to nodes
    StageHelper util = new StageHelper();
    util.setCompact(compact);
    // Left and right must already be registered under these keys; they are read here, not created.
    left = graph.getDataProvider(EdgeMapKeys.LEFT_KEY);
    right = graph.getDataProvider(EdgeMapKeys.RIGHT_KEY);
    AttributeAccessor orientation = graph.createNodeMap();
    util.recordSides(graph, orientation, left, right, path);

    //set-up the splitting
    SplitLayouter layout = new SplitLayouter();
    layout.setGridSpacing(spacing);
    DataMap info = graph.createEdgeMap();
    DataMap map = null;
    EdgeOrientation aux = null;
    DataMap bends = null;
    DataMap nested = null;
    Chain split;
    SplitStage spacer;
    // nodes with more than four edges are drawn as rings (see StageHelper)
    RingNodeSplitter ring = util.createSplitStep(graph);
    // The compact path pairs a chain builder with circular placement through the shared map: the
    // builder marks edges in it and the circular layouter is given the same map. Otherwise the
    // embedder and port placement share aux, bends, nested, orientation and the side nodes.
    if (compact) {
      map = graph.createEdgeMap();
      ChainBuilder tree = new ChainBuilder();
      tree.setMarkEdges(true);
      tree.setEdgeMap(map);
      split = tree;

      CircularLayouter circle = new CircularLayouter();
      // the marks are made on the graph itself; the ring split graph is drawn without them
      if (ring == null) circle.setEdgeMap(map);
      circle.setDistance(100);
      circle.setMargin(20);
      spacer = circle;
    } else {
      aux = new EdgeOrientation(graph);
      bends = graph.createEdgeMap();
      nested = graph.createEdgeMap();
      // prepareEmbedding fills these maps before the embedder and placement stage receive them.
      util.prepareEmbedding(graph, aux, bends, orientation, nested);

      // Set up the embedding algorithm.
      PlanarEmbedder embed = new PlanarEmbedder();
      embed.process(aux);
      embed.setBendMap(bends);
      embed.setMarkDummies(true);
      embed.setOrientationMap(orientation);
      embed.setInfoMap(info);
      embed.setNestedMap(nested);
      embed.setPreserveOrder(preserveOrder);
      embed.setSideNodes(util.getSideNodes());
      embed.setBendPenalty(bendPenalty); // Set the penalty for bends.

      split = embed;
      EdgeShapeAssigner stage = new EdgeShapeAssigner();
      stage.setKeepOrder(allowSharing);
      stage.setNodeKinds(aux);
      stage.setBends(bends);
      // info was created as a DataMap, so this cast throws ClassCastException unless the graph
      // returns a DataMap2.
      stage.setBendTest((DataMap2) info);
      stage.setOrientation(orientation);
      stage.setLowerNodes(nested);
      stage.setSideNodes(util.getSideNodes());
      stage.setCostModel(edgeLabelModel);
      stage.setSplitStep(ring);
      spacer = stage;
    }

    // Setups the drawing canvas.
    RouteSettings style = new RouteSettings();
    style.setFixedBends(fixedBends);
    style.setSpacing(getSpacing());
    style.setTargetSide(targetSide);
    style.setTargetPortSide(targetPortSide);
    style.setGridStyle(gridStyle);
    style.setOptimize(true);

    // All stages are set before reset and doLayout run.
    layout.setEmbeddingStage(split);
    layout.setPlacementStage(spacer);
    layout.setDrawingStage(style);
    layout.setFinishingStage(new RouteFinisher());
    layout.setSplitStep(ring);
    // Label handling runs only when an edge label provider is registered on the graph.
    layout.setLabelingEnabled(graph.getDataProvider(LabelLayoutKeys.edgeLabelKey) != null);

    layout.reset();
    try {
      layout.doLayout(graph);
    } catch (RuntimeException ex) {
      // a failed run releases the maps made here and puts the self-loops it took out back
      if (compact) {
        graph.disposeEdgeMap(map);
      } else {
        aux.dispose();
        graph.disposeEdgeMap(bends);
        graph.disposeEdgeMap(nested);
      }
      graph.disposeEdgeMap(info);
      graph.disposeNodeMap(orientation);
      util.cleanUp(graph);
      loops.flushEdgeStack();
      throw ex;
    }

    // Validation reads orientation, so it must run before that map is disposed below.
    if (validateResult) {
      util.validate(graph, orientation);
    }
    // Dispose only the maps made in the matching branch: map is null when not compact, and aux,
    // bends and nested are null when compact; info is made in both.
    if (compact) {
      graph.disposeEdgeMap(map);
      graph.disposeEdgeMap(info);
    } else {
      aux.dispose();
      graph.disposeEdgeMap(info);
      graph.disposeEdgeMap(bends);
      graph.disposeEdgeMap(nested);
    }
    graph.disposeNodeMap(orientation);
    util.cleanUp(graph);
    EdgeList hidden = new EdgeList(loops.getEdgeStackCursor());
    loops.flushEdgeStack();
    for (EdgeCursor ec = hidden.cursor(); ec.ok(); ec.next()) {
      GraphLayoutUtils.createSelfLoop(graph, ec.edge());
    }
  }

  /**
   * Logs how many node and edge maps are still registered, to check what doLayout left behind.
   */
  protected void printCounts(Graph graph) {
    Log.log((Object) ("Node Map Count: " + graph.getRegisteredNodeMaps().length));
    Log.log((Object) ("Edge Map Count: " + graph.getRegisteredEdgeMaps().length));
  }

  public void setSplitContext(SplitContext context) {}

  public void reset() {}

  public int getPriority() {
    return 0;
  }

  public void setCompactLayout(boolean compact) { setCompact(compact); }

  public void setGridSpacing(int space) { setSpacing(space); }

  public void setRoutingStyle(byte style) { setGridStyle(style); }

  public void setMinimumBends(int p) { setBendPenalty(p); }

  /**
   * Kept for the callers that set them; no stage of this layout reads a ratio or a symmetry flag.
   */
  private double ratio;
  private boolean symmetric;

  public void setRatio(double ratio) {
    this.ratio = ratio;
  }

  public void setSymmetric(boolean symmetric) {
    this.symmetric = symmetric;
  }
}
