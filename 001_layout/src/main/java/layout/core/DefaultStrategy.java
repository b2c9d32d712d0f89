package layout.core;

import app.labellayout.LayoutGraph;
import app.layout.ScalableLayouterBase;

/**
 * The strategy of both kinds that keeps the drawing of the core layouter as it is.
 */
public class DefaultStrategy implements ScalableLayouterBase.NodeStrategy, ScalableLayouterBase.EdgeStrategy {
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
  }
}
