/*
 * Adapts a NodeSplitLayouter to the AbstractLayouter pipeline, borrowing its orderer, core and
 * edge layouter and forwarding ratio and budget settings to it. Layout runs are delegated to that
 * inner layouter after it receives this object's current core.
 */
package layout.core;

import app.layout.AbstractLayouter;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutStage;
import app.layout.SpacedLayouter;
import orthogonal.cluster.NodeSplitLayouter;

public class TreeLayoutTuner extends AbstractLayouter {
  private double ratio;
  private NodeSplitLayouter layoutConfig = new NodeSplitLayouter();

  public TreeLayoutTuner() {
    setSorted(false);
    setOrderer(layoutConfig.getOrderer());
    setCoreLayouter(layoutConfig.getCoreLayouter());
    setEdgeLayouter(layoutConfig.getEdgeLayouter());
    // the shared stage runs in the inner layouter's chain; run here too it was entered twice and
    // the inner run took the outer one's groups of parallel edges, so none were distributed
    setBalanced(false);
    setRatio(1.0);
  }

  public void setRatio(double ratio) {
    // Ratios below 0.5 turn straightening off and below 0.2 turn compaction off: 0.3 keeps
    // compaction only, 1.0 keeps both, and NaN keeps both since every comparison with it is false.
    layoutConfig.setStraighten(!(ratio < 0.5));
    layoutConfig.setCompact(!(ratio < 0.2));
    this.ratio = ratio;
  }

  public double getRatio() {
    return ratio;
  }

  public void setBudget(int budget) {
    // The budget lives only in the inner layouter's spacing; getBudget reads it back from there.
    layoutConfig.setSpacing(budget);
  }

  public void setCoreLayouter(LayoutStage core) {
    super.setCoreLayouter(core);
  }

  public int getBudget() {
    return layoutConfig.getSpacing();
  }

  protected boolean canLayoutCore(LayoutGraph graph) {
    return layoutConfig.canLayout(graph);
  }

  protected void doLayoutCore(LayoutGraph graph) {
    // The core is pushed in on every run, so a core set through setCoreLayouter after construction
    // is the one used.
    layoutConfig.setCoreLayouter(getCoreLayouter());
    layoutConfig.doLayout(graph);
  }

  public void doLayout(LayoutGraph graph) {
    // Both spacings of a SpacedLayouter core are set to the budget before each layout; other core
    // types keep their own spacing.
    if (getCoreLayouter() instanceof SpacedLayouter) {
      SpacedLayouter sl = (SpacedLayouter) getCoreLayouter();
      sl.setHorizontalSpacing(getBudget());
      sl.setVerticalSpacing(getBudget());
    }
    super.doLayout(graph);
  }
}
