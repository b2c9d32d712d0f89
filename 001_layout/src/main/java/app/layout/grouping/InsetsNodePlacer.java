package app.layout.grouping;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import app.core.DataMap2;
import app.core.Node;
import app.core.Segment;
import app.core.EdgePath;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;

/**
 * Computes group bounds by enlarging the bounds of the graph by insets.
 * If a {@link DataMap2} is registered under the insets key and holds
 * {@link Insets} for a group, these are used; otherwise the default
 * insets apply (15 on each side unless set otherwise).
 * {@link #isAutoSized} is passed on to the bounds computation.
 */
public class InsetsNodePlacer implements NodePlacer {
  private Object insetsKey;
  private int top;
  private int bottom;
  private int left;
  private int right;
  private boolean autoSized;

  public InsetsNodePlacer() {
    this(LayoutKeys.INSETS_KEY);
  }

  public InsetsNodePlacer(Insets insets) {
    this(LayoutKeys.INSETS_KEY, insets);
  }

  /**
   * Default insets are 15 on every side.
   */
  public InsetsNodePlacer(Object insetsKey) {
    this.insetsKey = insetsKey;
    right = 15;
    left = 15;
    bottom = 15;
    top = 15;
  }

  /**
   * Values are copied, so later changes to insets do not affect this placer.
   */
  public InsetsNodePlacer(Object insetsKey, Insets insets) {
    this.insetsKey = insetsKey;
    this.top = insets.top;
    this.bottom = insets.bottom;
    this.left = insets.left;
    this.right = insets.right;
  }

  public boolean isAutoSized() {
    return autoSized;
  }

  public void setAutoSized(boolean autoSized) {
    this.autoSized = autoSized;
  }

  public Rectangle2D nodeBounds(LayoutGraph graph, Node group, EdgePath children) {
    // The bounds cover all nodes and edges of the graph, labels included. children is not used for
    // them.
    return insetBounds(graph, group, children, GraphLayoutUtils.getBoundsWithLabels(graph, graph.getNodeCursor(), graph.getEdgeCursor(), isAutoSized()));
  }

  protected Rectangle2D insetBounds(LayoutGraph graph, Node group, EdgePath children, Rectangle2D bounds) {
    int tg = top;
    int bg = bottom;
    int lg = left;
    int rg = right;
    if (insetsKey != null) {
      DataMap2 insetMap = graph.getDataMap(insetsKey);
      if (insetMap != null) {
        Insets theInsets = (Insets) insetMap.get(group);
        // Per-group insets replace all four defaults.
        if (theInsets != null) {
          tg = theInsets.top;
          bg = theInsets.bottom;
          lg = theInsets.left;
          rg = theInsets.right;
        }
      }
    }
    Rectangle2D.Double doubleBounds = new Rectangle2D.Double();
    // For example, bounds (10, 20, 100, 50) with the default 15 give (-5, 5, 130, 80).
    doubleBounds.setFrame((bounds.getX() - lg), (bounds.getY() - tg), (bounds.getWidth() + lg + rg), (bounds.getHeight() + tg + bg));
    return doubleBounds;
  }

  /**
   * Computes the union of the bounds of the given nodes.
   * @return the union, or an empty rectangle at the origin if the list is empty
   */
  protected Rectangle2D unionBounds(LayoutGraph graph, EdgePath children) {
    if (children.isEmpty()) {
      return new Rectangle2D.Double(0, 0, 0, 0);
    }
    Segment segment = children.getCursor();
    Node index = children.getFirst();
    Rectangle2D.Double initialBounds = new Rectangle2D.Double(graph.getX(index), graph.getY(index), graph.getWidth(index), graph.getHeight(index));
    Rectangle2D.Double first = new Rectangle2D.Double(initialBounds.x, initialBounds.y, initialBounds.width, initialBounds.height);
    // The first next() skips the first node, which already seeds the union.
    for (segment.next(); segment.hasNext(); segment.next()) {
      index = segment.node();
      initialBounds.x = graph.getX(index);
      initialBounds.y = graph.getY(index);
      initialBounds.width = graph.getWidth(index);
      initialBounds.height = graph.getHeight(index);
      first.add(initialBounds);
    }
    return first;
  }

  public void setInsets(Insets insets) {
    top = insets.top;
    left = insets.left;
    bottom = insets.bottom;
    right = insets.right;
  }

  public Insets getInsets() {
    // java.awt.Insets takes (top, left, bottom, right). A new object is built on each call, so
    // changing it leaves the placer unchanged.
    return new Insets(top, left, bottom, right);
  }

  public void setInsetsKey(Object insetsKey) {
    this.insetsKey = insetsKey;
  }

  public Object getInsetsKey() {
    return insetsKey;
  }
}
