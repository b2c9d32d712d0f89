package orthogonal.cluster;

import java.awt.Insets;

import app.core.AttributeAccessor;
import app.geometry.NodeGraph;
import app.labellayout.LayoutGraph;
import app.layout.orthogonal.geometry.RouteFinisher;
import app.layout.orthogonal.geometry.RouteSettings;
import app.layout.split.EdgeDirection;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;

public class InsetsAdjustStage extends RouteSettings {

  /**
   * Converts each edge's insets, chosen by its direction, into whole grid units and applies them to
   * e and to its reverse edge before the base stage runs.
   */
  public void draw(NodeGraph context, AttributeAccessor positions) {
    DataMap2 insetsMap = context.getGraph().getDataProvider(NodeSplitter.INSETS_KEY);
    if (insetsMap != null) {
      // one grid unit is the grid step of the finishing stage (RouteFinisher), not the spacing
      LayoutGraph graph = (LayoutGraph) context.getGraph();
      double step = RouteFinisher.gridStep(graph, graph.getNodeArray(), getSpacing());
      EdgeCursor nc = context.getGraph().edges();
      while (nc.ok()) {
        Edge e = nc.edge();
        if (!context.getEdgeRef().isReversed(e)) {
          Insets insets = (Insets) insetsMap.get(e);
          EdgeDirection direction = context.getEdgeDirection(e);
          if (insets != null) {
            int top = 0;
            int bottom = 0;
            // Checks run in turn, so a later match overwrites top or bottom. The border runs
            // clockwise: up its left side, right along its top, down its right side and left
            // along its bottom.
            if (direction.includes(EdgeDirection.UP)) {
              top = insets.left;
            }
            if (direction.includes(EdgeDirection.RIGHT)) {
              top = insets.top;
            }
            if (direction.includes(EdgeDirection.DOWN)) {
              bottom = insets.right;
            }
            if (direction.includes(EdgeDirection.LEFT)) {
              bottom = insets.bottom;
            }
            // Rounds up so the inset is never shortened, e.g. bottom 80 with a grid step of 55 gives 2.
            int grid = (int) Math.ceil(bottom / step);
            int side = (int) Math.ceil(top / step);
            // The compaction adds the target index of a segment to its distance from the segments
            // right of (below) it and the source index to that from the segments left of (above)
            // it: the left and top sides take the target index, the right and bottom the source.
            context.setSourceIndex(e, grid);
            context.setSourceIndex(context.getReverse(e), grid);
            context.setTargetIndex(e, side);
            context.setTargetIndex(context.getReverse(e), side);
          }
        }
        nc.next();
      }
    }
    super.draw(context, positions);
  }

}
