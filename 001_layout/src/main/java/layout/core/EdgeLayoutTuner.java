package layout.core;

import app.core.Node;
import app.core.Segment;
import app.labellayout.LayoutGraph;
import layout.orthogonal.route.OrthogonalLayoutStage;

/**
 * The orthogonal layout whose node boxes are grown by the node spacing while it runs, so that they
 * end at least that far apart; the edges end at the node centers, which stay.
 */
public class EdgeLayoutTuner extends OrthogonalLayoutStage {
  private int nodeSpacing;

  public void setNodeSpacing(int nodeSpacing) {
    this.nodeSpacing = nodeSpacing;
  }

  public void doLayout(LayoutGraph graph) {
    grow(graph, nodeSpacing);
    super.doLayout(graph);
    grow(graph, -nodeSpacing);
  }

  private static void grow(LayoutGraph graph, int by) {
    for (Segment nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      double x = graph.getCenterX(n);
      double y = graph.getCenterY(n);
      graph.setSize(n, graph.getWidth(n) + by, graph.getHeight(n) + by);
      graph.setCenter(n, x, y);
    }
  }
}
