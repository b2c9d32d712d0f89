package app.labellayout.orthogonal;

import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.layout.AbstractLayouter;
import app.layout.grouping.GroupHierarchy;
import layout.core.TreeLayoutTuner;
import layout.orthogonal.OrthogonalEdgeRouter;
import layout.orthogonal.route.OrthogonalLayoutStage;

/**
 * The orthogonal layout of a whole graph: the stages of the layouter hand the orthogonal layout
 * stage, which takes one connected graph, one component at a time. With edges marked under
 * SELECTED_EDGES (the edges a fixed group stage reconnected) only those are routed orthogonally
 * and the nodes stay where they are. A graph with groups goes to the orthogonal group layout
 * (TreeLayoutTuner), which puts each group's members inside its box and the other nodes outside.
 */
public class OrthogonalLayouter extends AbstractLayouter {
  private final OrthogonalLayoutStage stage = new OrthogonalLayoutStage();

  private final TreeLayoutTuner groups = new TreeLayoutTuner();

  private final OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();

  public void doLayout(LayoutGraph graph) {
    if (graph.getDataProvider(LayoutListener.SELECTED_EDGES) == null && !GroupHierarchy.isFlat(graph)) {
      groups.doLayout(graph);
    } else if (graph.getDataProvider(LayoutListener.SELECTED_EDGES) == null) {
      super.doLayout(graph);
    } else {
      router.setSphereOfAction((byte) 2);
      router.doLayout(graph);
    }
  }

  protected void doLayoutCore(LayoutGraph graph) {
    stage.doLayout(graph);
  }

  public void setRoutingStyle(byte style) { stage.setGridStyle(style); }

  public void setCompactLayout(boolean compact) { stage.setCompact(compact); }

  public void setGridSpacing(int space) { stage.setSpacing(space); groups.setBudget(space); }

  public void setMinimumBends(int p) { stage.setBendPenalty(p); }

  public void setRatio(double ratio) { stage.setRatio(ratio); groups.setRatio(ratio); }

  public void setSymmetric(boolean symmetric) { stage.setSymmetric(symmetric); }
}
