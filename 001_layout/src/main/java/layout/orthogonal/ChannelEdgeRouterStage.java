package layout.orthogonal;

import java.util.Iterator;

import app.core.GraphInterface;
import app.core.DataMap2;
import app.labellayout.AbstractLayoutStage;
import app.labellayout.GraphSnapshot;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.labellayout.NodeLayout;
import app.layout.grouping.LayoutKeys;
import app.util.Accessors;

/**
 * Checks node sizes, routes edges with the channel stage, then runs the post stage. Both stages
 * are skipped for a graph without edges.
 */
public class ChannelEdgeRouterStage extends AbstractLayoutStage
{
  /**
   * Key for a data provider that selects the edges which are affected by the
   * routing of this stage.
   */
  public static final Object affectedEdgesKey = "y.layout.router.ChannelEdgeRouter.AFFECTED_EDGES";
  public static final Object AFFECTED_EDGES_KEY = affectedEdgesKey;

  /**
   * Marker set by the outermost doLayout so nested runs on the same graph skip the node size
   * check. Only the call that added it removes it.
   */
  private static final String nodeSizeCheckedKey = "y.layout.router.CHANNEL_EDGE_ROUTER_NODE_SIZE_CHECKED_DPKEY";

  private LayoutListener channelStage;

  private LayoutListener postStage;

  /**
   * Creates a new <code>ChannelEdgeRouterStage</code> instance. The channel
   * stage is a new <code>KeyedStage</code> and the post stage a new
   * <code>OrthogonalSegmentDistributor</code>, both using
   * {@link #affectedEdgesKey} as the edge key.
   */
  public ChannelEdgeRouterStage()
  {
    KeyedStage keyedStage = new KeyedStage();
    keyedStage.setKey(affectedEdgesKey);
    channelStage = keyedStage;

    OrthogonalSegmentDistributor dsd = new OrthogonalSegmentDistributor();
    dsd.setEdgeKey(affectedEdgesKey);
    postStage = dsd;
  }

  /**
   * Checks whether the nodes in <code>graph</code> have adequate size for
   * this layout algorithm and whether the core layouter can handle the graph.
   * @param graph The graph to layout.
   * @return <code>true</code> if the size of all nodes is adequate for
   *         this layout algorithm; <code>false</code> otherwise.
   */
  public boolean canLayout(LayoutGraph graph)
  {
    // A zero-size node makes canLayout return false instead of throwing.
    if (graph.getDataProvider(nodeSizeCheckedKey) == null) {
      try {
        verifyNodeSizes(graph);
      } catch (IllegalArgumentException e) {
        return false;
      }
    }
    LayoutListener pts = getCoreLayouter();
    return pts == null || pts.canLayout(graph);
  }

  public void doLayout(LayoutGraph graph)
  {
    boolean needsCleanup = false;
    if (graph.getDataProvider(nodeSizeCheckedKey) == null) {
      // Throws IllegalArgumentException for a zero-size node before the graph is changed. The
      // marker is added only after the check passes.
      verifyNodeSizes(graph);
      graph.addDataProvider(nodeSizeCheckedKey, Accessors.constant(Boolean.TRUE));
      needsCleanup = true;
    }
    try {
    checkGraph(graph);

    if (graph.edgeCount() > 0) {
      if (channelStage != null) {
        // An OrthogonalEdgeRouter channel stage is wrapped in a GroupNodeRouterStage so that edges at group
        // nodes are routed in rounds.
        if (channelStage instanceof OrthogonalEdgeRouter) {
          GroupNodeRouterStage gsa = new GroupNodeRouterStage(channelStage);
          gsa.doLayout(graph);
        } else {
          channelStage.doLayout(graph);
        }
      }

      if (postStage != null)
        postStage.doLayout(graph);
    }
    } finally {
      if (needsCleanup) {
        graph.removeDataProvider(nodeSizeCheckedKey);
      }
    }
  }

  private void verifyNodeSizes(LayoutGraph graph)
  {
    verifyGraphNodeSizes(graph, graph);
  }

  private void verifyGraphNodeSizes(GraphInterface dg, GraphSnapshot gs)
  {
    DataMap2 gp = dg.getDataProvider(LayoutKeys.GROUP_DPKEY);
    // Without a group provider, every node is checked as a regular node.
    if (gp == null)
      gp = Accessors.constant(Boolean.FALSE);

    // check for node size; if one is 0 throw exception
    Iterator it = dg.nodeObjects();
    for (Object nd; it.hasNext();) {
      nd = it.next();
      if (!gp.getBool(nd)) {
        checkNodeSize(gs, nd);
      } else {
        checkGroupNodeSize(gs, nd);
      }
    }
  }

  /**
   * This method is used to check the node size.
   * If the node has a width or height of zero,
   * an IllegalArgumentException is thrown
   * containing an appropriate message. If a better reaction
   * to zero width or height nodes is wanted, this method
   * needs to be overridden.
   * @param gs The graph that provides the {@link NodeLayout} of the node.
   * @param node The node that is to be tested.
   * @throws IllegalArgumentException An illegal argument exception
   * is thrown, if at least one of the node's dimensions is zero.
   */
  protected void checkNodeSize(GraphSnapshot gs, Object node)
      throws IllegalArgumentException
  {
    NodeLayout np = gs.getNodeLayout(node);
    // Only an exact zero is rejected; negative sizes pass this check.
    if (np.getWidth() == 0d || np.getHeight() == 0d) {
      throw new IllegalArgumentException(
          "Graph contains nodes with zero width/height. Please enlarge those nodes manually or by using LayoutStage y.layout.MinNodeSizeStage.");
    }
  }

  /**
   * This method is used to check the group node size.
   * If the group node has a width or height of zero,
   * an IllegalArgumentException is thrown
   * containing an appropriate message. If a better reaction
   * to zero width or height nodes is wanted, this method
   * needs to be overridden.
   * @param gs The graph that provides the {@link NodeLayout} of the node.
   * @param node The group node that is to be tested.
   * @throws IllegalArgumentException An illegal argument exception
   * is thrown, if at least one of the node's dimensions is zero.
   */
  protected void checkGroupNodeSize(GraphSnapshot gs, Object node)
      throws IllegalArgumentException
  {
    NodeLayout np = gs.getNodeLayout(node);
    if (np.getWidth() == 0d || np.getHeight() == 0d) {
      throw new IllegalArgumentException(
          "Graph contains group nodes with zero width/height. Please enlarge those nodes manually or by using LayoutStage y.layout.MinNodeSizeStage.");
    }
  }

  /**
   * Sets the layout algorithm that routes the edges.
   * @param channelStage The new channel stage.
   */
  public void setChannelStage(LayoutListener channelStage)
  {
    this.channelStage = channelStage;
  }

  /**
   * Sets the post processing stage.
   * @param postStage A stage that performs some post processing operations.
   */
  public void setPostStage(LayoutListener postStage)
  {
    this.postStage = postStage;
  }

  /**
   * Sets the key of the data that selects the edges to route, on the default channel stage and
   * segment distributor.
   */
  public void setEdgeKey(Object key)
  {
    if (channelStage instanceof SelectedEdgesStage) {
      ((SelectedEdgesStage) channelStage).setSelectionKey(key);
    }
    if (postStage instanceof OrthogonalSegmentDistributor) {
      ((OrthogonalSegmentDistributor) postStage).setEdgeKey(key);
    }
  }

  public LayoutListener getChannelStage()
  {
    return channelStage;
  }

  public LayoutListener getPostStage()
  {
    return postStage;
  }

  /**
   * Runs with the edges chosen by the provider under selectionKey. When there is none, the sphere
   * of action is set to 0 and SELECTED_EDGES is left as it is.
   */
  public static class SelectedEdgesStage extends OrthogonalEdgeRouter
  {
    private Object selectionKey = affectedEdgesKey;

    public boolean canLayout(LayoutGraph graph)
    {
      LayoutListener next = getCoreLayouter();
      return next == null || next.canLayout(graph);
    }

    public void doLayout(LayoutGraph graph)
    {
      checkGraph(graph);
      DataMap2 oldmap = graph.getDataProvider(LayoutListener.SELECTED_EDGES);
      DataMap2 newmap = graph.getDataProvider(selectionKey);
      if (newmap != null) {
        graph.addDataProvider(LayoutListener.SELECTED_EDGES, newmap);
        setSphereOfAction((byte) 2);
      } else {
        setSphereOfAction((byte) 0);
      }
      // Set on every run, so values set on this stage beforehand are overridden.
      setOption("AllowRigModification", Boolean.FALSE);
      setRerouting(false);
      super.doLayout(graph);
      // The earlier provider is put back when there was one. Otherwise the provider under
      // selectionKey is removed again from SELECTED_EDGES.
      if (oldmap != null) {
        graph.addDataProvider(LayoutListener.SELECTED_EDGES, oldmap);
      } else if (newmap != null) {
        graph.removeDataProvider(LayoutListener.SELECTED_EDGES);
      }
    }

    public void setSelectionKey(Object selectionKey)
    {
      this.selectionKey = selectionKey;
    }

    public Object getSelectionKey()
    {
      return selectionKey;
    }
  }
}
