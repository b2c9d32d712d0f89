package orthogonal.cluster;

import java.awt.Insets;

import app.geometry.r;
import app.layout.split.EdgeDirection;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;

public class InsetsAdjustStage extends r {

  /**
   * Converts each edge's insets, chosen by its direction, into whole hv units and applies them to
   * e and to hz.a(e) before the base stage runs.
   */
  public void cP() {
    DataMap2 insetsMap = hw.getDataProvider(NodeSplitter.INSETS_KEY);
    if (insetsMap != null) {
      EdgeCursor nc = hw.edges();
      while (nc.ok()) {
        Edge e = nc.edge();
        if (!hz.d(e)) {
          Insets insets = (Insets) insetsMap.get(e);
          EdgeDirection direction = hz.case__2(e);
          if (insets != null) {
            int top = 0;
            int bottom = 0;
            // Checks run in turn, so a later match overwrites top or bottom.
            if (direction.includes(EdgeDirection.LEFT)) {
              top = insets.left;
            }
            if (direction.includes(EdgeDirection.UP)) {
              top = insets.top;
            }
            if (direction.includes(EdgeDirection.RIGHT)) {
              bottom = insets.right;
            }
            if (direction.includes(EdgeDirection.DOWN)) {
              bottom = insets.bottom;
            }
            // Rounds up so the inset is never shortened, e.g. bottom 30 with hv 25 gives 2.
            int grid = (int) Math.ceil((double) bottom / hv);
            int side = (int) Math.ceil((double) top / hv);
            hz.a(e, grid);
            hz.a(hz.a(e), grid);
            hz.int__4(e, side);
            hz.int__4(hz.a(e), side);
          }
        }
        nc.next();
      }
    }
    super.cP();
  }

}
