package layout.core;

import java.util.ArrayList;
import java.util.List;

import app.core.EdgeCursor;
import app.core.Node;
import app.core.Segment;
import app.labellayout.EdgePath;
import app.labellayout.LayoutGraph;
import app.layout.ScalableLayouterBase;
import app.layout.SpacedLayouter;
import geom.Point;

/**
 * The node strategy that spaces the nodes: along each axis the node boxes that overlap form a
 * block, and the free stretch between two neighbouring blocks is set to the spacing of that axis
 * times its scale. Each block moves as a whole, and the edge points between two blocks are
 * stretched along, so axis-parallel segments stay axis-parallel and nothing changes its order.
 */
public class SpacingStrategy implements ScalableLayouterBase.NodeStrategy {
  private final Layouter layouter = new Layouter();

  public Layouter getLayouter() {
    return layouter;
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    layouter.doLayout(graph);
  }

  public static class Layouter implements SpacedLayouter {
    private double horizontalSpacing = 20;
    private double verticalSpacing = 20;
    private double scaleX = 1;
    private double scaleY = 1;

    public void setHorizontalSpacing(double spacing) {
      horizontalSpacing = spacing;
    }

    public void setVerticalSpacing(double spacing) {
      verticalSpacing = spacing;
    }

    /** The factors the horizontal and the vertical free stretches are multiplied by. */
    public void setScale(double scaleX, double scaleY) {
      this.scaleX = scaleX;
      this.scaleY = scaleY;
    }

    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      space(graph, true, horizontalSpacing * scaleX);
      space(graph, false, verticalSpacing * scaleY);
    }

    private static void space(LayoutGraph graph, boolean horizontal, double gap) {
      double[] from = blocks(graph, horizontal);
      double[] to = new double[from.length];
      for (int i = 0; i < from.length; i += 2) {
        to[i] = i == 0 ? from[0] : to[i - 1] + gap;
        to[i + 1] = to[i] + from[i + 1] - from[i];
      }
      move(graph, horizontal, from, to);
    }
  }

  /**
   * The extents of the node boxes along one axis, overlapping or touching ones merged, in
   * increasing order: start and end of the first block, start and end of the second, and so on.
   */
  static double[] blocks(LayoutGraph graph, boolean horizontal) {
    List<double[]> boxes = new ArrayList<>();
    for (Segment nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      double c = horizontal ? graph.getCenterX(n) : graph.getCenterY(n);
      double half = (horizontal ? graph.getWidth(n) : graph.getHeight(n)) / 2;
      boxes.add(new double[] {c - half, c + half});
    }
    boxes.sort((a, b) -> Double.compare(a[0], b[0]));
    List<double[]> merged = new ArrayList<>();
    for (double[] box : boxes) {
      double[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
      if (last != null && box[0] <= last[1]) {
        last[1] = Math.max(last[1], box[1]);
      } else {
        merged.add(box);
      }
    }
    double[] result = new double[2 * merged.size()];
    for (int i = 0; i < merged.size(); i++) {
      result[2 * i] = merged.get(i)[0];
      result[2 * i + 1] = merged.get(i)[1];
    }
    return result;
  }

  /**
   * Moves the node centers and the bends along one axis by the map that takes each coordinate of
   * from (increasing) to the one of to at the same index, linear between them and shifting like the
   * nearest one outside them. The ports are relative to the node centers and move with them.
   */
  static void move(LayoutGraph graph, boolean horizontal, double[] from, double[] to) {
    for (Segment nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      if (horizontal) {
        graph.setCenter(n, map(from, to, graph.getCenterX(n)), graph.getCenterY(n));
      } else {
        graph.setCenter(n, graph.getCenterX(n), map(from, to, graph.getCenterY(n)));
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgePath path = graph.getEdgePath(ec.edge());
      for (int i = 0; i < path.getPointCount(); i++) {
        Point p = path.getPoint(i);
        if (horizontal) {
          path.setPoint(i, map(from, to, p.x), p.y);
        } else {
          path.setPoint(i, p.x, map(from, to, p.y));
        }
      }
    }
  }

  private static double map(double[] from, double[] to, double v) {
    if (from.length == 0) {
      return v;
    }
    if (v <= from[0]) {
      return v + to[0] - from[0];
    }
    for (int i = 1; i < from.length; i++) {
      if (v <= from[i]) {
        // a piece that keeps its length (a block) shifts like the nodes in it, the ports with them
        if (to[i] - to[i - 1] == from[i] - from[i - 1]) {
          return v + (to[i - 1] - from[i - 1]);
        }
        double t = (v - from[i - 1]) / (from[i] - from[i - 1]);
        return to[i - 1] + t * (to[i] - to[i - 1]);
      }
    }
    return v + to[from.length - 1] - from[from.length - 1];
  }
}
