package layout.organic2;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Iterator;
import app.util.ComponentFilter;
import app.labellayout.AbstractLayoutStage;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.layout.grouping.GroupHierarchy;
import app.layout.grouping.LayoutKeys;
import y.c.h.BoundsFitter;
import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.EdgePath;
import app.core.Node;
import app.core.Segment;

/**
 * Layouts the nodes within a group node, if that group node marked as a fixed
 * node.
 */
class FixedGroupLayouter extends AbstractLayoutStage {

  public FixedGroupLayouter(LayoutListener listener) {
    super(listener);
  }

  public FixedGroupLayouter() {
    super();
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * The core layouter runs first. Nothing else happens when the graph is flat or when no
   * data provider is registered under FIXED_GROUP_NODE_DP_KEY.
   */
  public void doLayout(LayoutGraph graph) {
    if (getCoreLayouter() != null) {
      getCoreLayouter().doLayout(graph);
    }

    DataMap2 nodeInsets = graph.getDataProvider(LayoutKeys.INSETS_KEY);
    DataMap2 groupDP = graph.getDataProvider(FixedGroupingFeature.FIXED_GROUP_NODE_DP_KEY);
    if (GroupHierarchy.isFlat(graph) || groupDP == null) {
      return;
    }

    // These insets are used when no insets provider exists or it has no entry for a group.
    Insets defaultInsets = new Insets(5, 5, 5, 5);

    GroupHierarchy hierarchy = new GroupHierarchy(graph);
    AttributeAccessor groupMap = graph.createNodeMap();
    HashSet groups = new HashSet();
    for (Segment nodes = graph.nodes(); nodes.ok(); nodes.next()) {
      Node n = nodes.node();
      if (hierarchy.isGroup(n) && groupDP.getBoolean(n)) {
        groups.add(n);
      } else {
        // map the node to its nearest fixed ancestor group (or the root)
        Node p = hierarchy.getParent(n);
        // The walk stops at hierarchy.getRoot(). Nodes with no flagged ancestor are mapped to that node.
        while (p != hierarchy.getRoot() && !groupDP.getBoolean(p)) {
          p = hierarchy.getParent(p);
        }
        groupMap.set(n, p);
      }
    }

    ComponentFilter mapEditor = new ComponentFilter(graph, groupMap);
    for (Iterator iter = groups.iterator(); iter.hasNext();) {
      Node group = (Node) iter.next();
      mapEditor.select(group);
      Insets nodeInsets2 = null;
      if (nodeInsets != null) {
        nodeInsets2 = (Insets) nodeInsets.get(group);
      }
      if (nodeInsets2 == null) {
        nodeInsets2 = defaultInsets;
      }
      // The left and top insets are added to the two origin values. Both insets on an axis are
      // subtracted from that axis's extent.
      BoundsFitter.fit(graph, graph.getX(group) + nodeInsets2.left,
          graph.getY(group) + nodeInsets2.top, graph.getWidth(group)
              - nodeInsets2.left - nodeInsets2.right, graph.getHeight(group)
              - nodeInsets2.top - nodeInsets2.bottom);
    }
    // mapEditor was built over groupMap, so release() runs before groupMap is handed back through
    // graph.disposeNodeMap.
    mapEditor.release();

    graph.disposeNodeMap(groupMap);
    hierarchy.dispose();
  }

  /**
   * Shifts the nodes of path.cursor() so that the box around them and path.getFirst() is centred on bounds. On
   * an axis where bounds is smaller (scale < 1), offsets from the centre shrink while each node's
   * rounded-up half size is kept. Example: bcx 50, scale 0.5, node at 90 with half size 10 moves
   * to 65. A zero extent gives an infinite or NaN scale, so that axis is only shifted.
   */
  private void arrangeGroupNodes(Rectangle2D bounds, LayoutGraph graph,
      EdgePath path) {
    double bcx = bounds.getCenterX();
    double bcy = bounds.getCenterY();
    double cx = 0;
    double cy = 0;
    double minX = graph.getCenterX(path.getFirst()) - graph.getWidth(path.getFirst())
        / 2d;
    double minY = graph.getCenterY(path.getFirst()) - graph.getHeight(path.getFirst())
        / 2d;
    double maxX = graph.getCenterX(path.getFirst()) + graph.getWidth(path.getFirst())
        / 2d;
    double maxY = graph.getCenterY(path.getFirst()) + graph.getHeight(path.getFirst())
        / 2d;
    for (Segment nodes = path.cursor(); nodes.ok(); nodes.next()) {
      Node n = nodes.node();
      double x = graph.getCenterX(n);
      double y = graph.getCenterY(n);
      double w2 = graph.getWidth(n) / 2d;
      double h2 = graph.getHeight(n) / 2d;

      cx += x;
      cy += y;

      minX = Math.min(minX, x - w2);
      minY = Math.min(minY, y - h2);
      maxX = Math.max(maxX, x + w2);
      maxY = Math.max(maxY, y + h2);
    }

    double pathCX = minX + (maxX - minX) / 2d;
    double pathCY = minY + (maxY - minY) / 2d;
    double shiftX = bcx - pathCX;
    double shiftY = bcy - pathCY;
    double scaleX = bounds.getWidth() / (maxX - minX);
    double scaleY = bounds.getHeight() / (maxY - minY);
    for (Segment nodes = path.cursor(); nodes.ok(); nodes.next()) {
      Node n = nodes.node();
      double x = graph.getCenterX(n);
      double y = graph.getCenterY(n);
      double newX = x + shiftX;
      double newY = y + shiftY;
      if (scaleX < 1d) {
        double w2 = Math.ceil(graph.getWidth(n) / 2d);
        if (newX < bcx) {
          newX = bcx + (newX - w2 - bcx) * scaleX + w2;
        } else {
          newX = bcx + (newX + w2 - bcx) * scaleX - w2;
        }
      }
      if (scaleY < 1d) {
        double h2 = Math.ceil(graph.getHeight(n) / 2d);
        if (newY < bcy) {
          newY = bcy + (newY - h2 - bcy) * scaleY + h2;
        } else {
          newY = bcy + (newY + h2 - bcy) * scaleY - h2;
        }
      }
      graph.setCenter(n, newX, newY);
    }

  }
}
