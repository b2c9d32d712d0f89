package layout.core;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import app.core.EdgeCursor;
import app.labellayout.EdgePath;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.layout.ScalableLayouterBase;
import geom.Point;

/**
 * The edge strategy that spends a budget on the free stretches between the blocks of node boxes
 * (see SpacingStrategy): the bend coordinates inside such a stretch are spread evenly over it, in
 * their order, but at most the maximum gap apart, bunched about its middle. The blocks stay.
 */
public class BudgetStrategy implements ScalableLayouterBase.EdgeStrategy {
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

  /** The largest distance between neighbouring bend coordinates in a free stretch of the given width. */
  protected double getGap(double width, int maxGap) {
    return maxGap;
  }

  public class Layouter implements LayoutListener {
    private int maxGap = Integer.MAX_VALUE;

    public void setMaxGap(int maxGap) {
      this.maxGap = maxGap;
    }

    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      spread(graph, true);
      spread(graph, false);
    }

    private void spread(LayoutGraph graph, boolean horizontal) {
      double[] blocks = SpacingStrategy.blocks(graph, horizontal);
      TreeSet<Double> coordinates = new TreeSet<>();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        EdgePath path = graph.getEdgePath(ec.edge());
        for (int i = 0; i < path.getPointCount(); i++) {
          Point p = path.getPoint(i);
          coordinates.add(horizontal ? p.x : p.y);
        }
      }
      // the block borders stay; the coordinates inside each stretch get their new places
      TreeSet<Double> from = new TreeSet<>();
      Map<Double, Double> to = new HashMap<>();
      for (int i = 0; i < blocks.length; i++) {
        from.add(blocks[i]);
        to.put(blocks[i], blocks[i]);
      }
      for (int i = 2; i < blocks.length; i += 2) {
        double start = blocks[i - 1];
        double end = blocks[i];
        SortedSet<Double> inside = coordinates.subSet(start, false, end, false);
        int k = inside.size();
        double gap = Math.min((end - start) / (k + 1), getGap(end - start, maxGap));
        double at = (start + end) / 2 - gap * (k - 1) / 2;
        for (Double c : inside) {
          from.add(c);
          to.put(c, at);
          at += gap;
        }
      }
      double[] f = new double[from.size()];
      double[] t = new double[from.size()];
      int j = 0;
      for (Double c : from) {
        f[j] = c;
        t[j++] = to.get(c);
      }
      SpacingStrategy.move(graph, horizontal, f, t);
    }
  }
}
