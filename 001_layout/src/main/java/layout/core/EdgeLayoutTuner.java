package layout.core;

import app.labellayout.LayoutGraph;
import layout.orthogonal.route.OrthogonalLayoutStage;

/**
 * The orthogonal layout whose grid spacing is raised by the node spacing while it runs (a grid
 * step is the largest node plus the spacing), so that the node boxes end at least that far apart;
 * the edges end at the node centers, which stay, or on the box of a node drawn as a ring.
 */
public class EdgeLayoutTuner extends OrthogonalLayoutStage {
  private int nodeSpacing;

  public void setNodeSpacing(int nodeSpacing) {
    this.nodeSpacing = nodeSpacing;
  }

  public void doLayout(LayoutGraph graph) {
    int spacing = getSpacing();
    setSpacing(spacing + nodeSpacing);
    try {
      super.doLayout(graph);
    } finally {
      setSpacing(spacing);
    }
  }
}
