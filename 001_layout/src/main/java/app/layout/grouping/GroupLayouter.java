package app.layout.grouping;

import app.core.DataMap2;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import app.labellayout.AbstractLayoutStage;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.util.GraphPruner;

/**
 * Runs the inner layouter on a graph with grouping data while the nodes
 * marked in the {@link LayoutKeys#NODE_KEY} map are hidden and the grouping
 * data maps are removed. Afterwards the maps are restored, the hidden nodes
 * are brought back and the graph is passed to an internal
 * {@link NodeLayouter}.
 */
public class GroupLayouter extends AbstractLayoutStage {

  /**
   * Has no inner layouter, so it only sizes the groups with the node placer.
   */
  private NodeLayouter layouter = new NodeLayouter();
  private GraphPruner selectedGraph;
  private DataMap2 savedNodeKey;
  private DataMap2 savedEdgeKey;
  private DataMap2 savedLabelKey;

  public GroupLayouter() {
    super();
  }

  public GroupLayouter(LayoutListener layouter) {
    super();
    setLayouter(layouter);
  }

  /**
   * Hides the marked nodes and removes the grouping data maps.
   */
  public void layoutGroupedGraph(LayoutGraph graph) {
    // Nodes are hidden while NODE_KEY is still on the graph. saveDataKeys removes it afterwards.
    collectSelection(graph);
    saveDataKeys(graph);
  }

  /**
   * Restores the grouping data maps, brings back the nodes hidden by
   * {@link #layoutGroupedGraph(LayoutGraph)} and runs the internal {@link NodeLayouter}.
   */
  public void restoreGroupedGraph(LayoutGraph graph) {
    restoreDataKeys(graph);
    flushSelection();
  }

  void collectSelection(Graph graph) {
    DataMap2 selectMap = graph.getDataMap(LayoutKeys.NODE_KEY);
    if (selectMap != null) {
      selectedGraph = new GraphPruner(graph);
      for (Segment ns = graph.getNodeCursor(); ns.hasNext(); ns.next()) {
        Node m = ns.node();
        if (selectMap.getBool(m)) {
          selectedGraph.removeNodeWithEdges(m);
        }
      }
    }
  }

  /**
   * Runs only when a NODE_KEY map existed at collectSelection. Otherwise the internal NodeLayouter
   * is not run.
   */
  void flushSelection() {
    if (selectedGraph != null) {
      selectedGraph.flushAll();
      layouter.layout((LayoutGraph) selectedGraph.getGraph());
      selectedGraph = null;
    }
  }

  void saveDataKeys(Graph graph) {
    savedNodeKey = graph.getDataMap(LayoutKeys.NODE_KEY);
    savedEdgeKey = graph.getDataMap(LayoutKeys.EDGE_KEY);
    savedLabelKey = graph.getDataMap(LayoutKeys.LABEL_KEY);
    if (savedNodeKey != null) {
      graph.removeDataMap(LayoutKeys.NODE_KEY);
    }
    if (savedEdgeKey != null) {
      graph.removeDataMap(LayoutKeys.EDGE_KEY);
    }
    if (savedLabelKey != null) {
      graph.removeDataMap(LayoutKeys.LABEL_KEY);
    }
  }

  /**
   * Only maps that existed are put back. The fields are cleared so that a second call changes
   * nothing.
   */
  void restoreDataKeys(Graph graph) {
    if (savedNodeKey != null) {
      graph.setDataMap(LayoutKeys.NODE_KEY, savedNodeKey);
    }
    if (savedEdgeKey != null) {
      graph.setDataMap(LayoutKeys.EDGE_KEY, savedEdgeKey);
    }
    if (savedLabelKey != null) {
      graph.setDataMap(LayoutKeys.LABEL_KEY, savedLabelKey);
    }
    savedNodeKey = null;
    savedEdgeKey = null;
    savedLabelKey = null;
  }

  /**
   * Also hides and brings back the marked nodes, and flushSelection runs the internal
   * NodeLayouter, so the layout can change here.
   */
  public boolean canLayout(LayoutGraph graph) {
    boolean mustLayout = true;
    if (getLayouter() != null) {
      collectSelection(graph);
      saveDataKeys(graph);
      mustLayout &= getLayouter().canLayout(graph);
      restoreDataKeys(graph);
      flushSelection();
    }
    return mustLayout;
  }

  public void doLayout(LayoutGraph graph) {
    // Without an inner layouter, no nodes are hidden and groups are not sized.
    if (getLayouter() == null) {
      return;
    }
    collectSelection(graph);
    saveDataKeys(graph);
    getLayouter().layout(graph);
    // Maps go back before flushSelection, so the internal NodeLayouter sees the grouping data.
    restoreDataKeys(graph);
    flushSelection();
  }

  /**
   * Delegate for
   * {@link NodeLayouter#getNodePlacer()}
   */
  public NodePlacer getNodePlacer() {
    return layouter.getNodePlacer();
  }

  /**
   * Delegate for
   * {@link NodeLayouter#setNodePlacer(NodePlacer)}
   */
  public void setNodePlacer(NodePlacer placer) {
    layouter.setNodePlacer(placer);
  }
}
