/*
 * Copies node positions from a TimedLayoutEngine's layout nodes back into a LayoutGraph's node
 * layouts. CenterAligner places each layout directly on its node's center, while
 * DisplacementLimiter moves it only part of the way, with a cap per step. When the graph is a
 * GraphCopier2, both read nodes from its source graph and layouts from its data provider. Both
 * skip objects for which the engine has no layout node.
 */
package layout.organic2;

import app.core.GraphInterface;
import app.labellayout.GraphCopier2;
import app.labellayout.GraphSnapshot;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import java.util.Iterator;

public abstract class LayouterBase {

  protected TimedLayoutEngine nodeList;
  protected LayoutGraph layoutGraph;

  /**
   * Both arguments are required; null for either throws IllegalArgumentException.
   */
  protected LayouterBase(TimedLayoutEngine nodeList, LayoutGraph layoutGraph) {
    if (layoutGraph == null) {
      throw new IllegalArgumentException("LayoutGraph must not be null");
    }
    if (nodeList == null) {
      throw new IllegalArgumentException("Layouter must not be null");
    }
    this.nodeList = nodeList;
    this.layoutGraph = layoutGraph;
  }

  public static class CenterAligner extends LayouterBase {

    public CenterAligner(TimedLayoutEngine nodeList, LayoutGraph layoutGraph) {
      super(nodeList, layoutGraph);
    }

    /**
     * Node layouts are placed by their top-left corner, so half the size is subtracted from the
     * center.
     */
    public void align() {
      Iterator itor;
      GraphSnapshot layoutData;
      if (this.layoutGraph instanceof GraphCopier2) {
        GraphInterface graph = ((GraphCopier2)layoutGraph).getSourceGraph();
        layoutData = ((GraphCopier2)layoutGraph).getDataProvider();
        itor = graph.nodeObjects();
      } else {
        itor = layoutGraph.nodeObjects();
        layoutData = layoutGraph;
      }
      while (itor.hasNext()) {
        Object object = itor.next();
        LayoutNode layoutNode = nodeList.getLayoutNode(object);
        if (layoutNode == null) {
          continue;
        }
        NodeLayout nodeLayout = layoutData.getLayout(object);
        double height = nodeLayout.getHeight();
        double width = nodeLayout.getWidth();
        nodeLayout.setLocation(layoutNode.getCenterX() - width / 2,
                     layoutNode.getCenterY() - height / 2);
      }
    }
  }

  public static class DisplacementLimiter extends LayouterBase {
    public DisplacementLimiter(TimedLayoutEngine nodeList, LayoutGraph layoutGraph) {
      super(nodeList, layoutGraph);
    }

    public double limit(double maxMove, double stiffness) { return limitDisplacements(maxMove, stiffness); }

    /**
     * Moves each layout toward its node's center in x and y by distance * stiffness, capped at
     * maxMove, and returns the largest step taken, or 0 if none. Gaps of 1.5 or less are left
     * alone. Example: gap (30, 40) has length 50; stiffness 0.5 gives 25, which maxMove 20 caps to
     * 20, a move of (12, 16).
     */
    public double limitDisplacements(double maxMove, double stiffness) {
      GraphSnapshot layoutData;
      Iterator itor;
      if (this.layoutGraph instanceof GraphCopier2) {
        GraphInterface graph = ((GraphCopier2)layoutGraph).getSourceGraph();
        layoutData = ((GraphCopier2)layoutGraph).getDataProvider();
        itor = graph.nodeObjects();
      } else {
        itor = layoutGraph.nodeObjects();
        layoutData = layoutGraph;
      }
      double maxDisplacement = 0;
      while (itor.hasNext()) {
        Object object = itor.next();
        LayoutNode layoutNode = nodeList.getLayoutNode(object);
        if (layoutNode == null) {
          continue;
        }
        NodeLayout nodeLayout = layoutData.getLayout(object);
        double currentX = nodeLayout.getX() + nodeLayout.getWidth() / 2;
        double currentY = nodeLayout.getY() + nodeLayout.getHeight() / 2;
        double actualX = layoutNode.getCenterX();
        double actualY = layoutNode.getCenterY();
        double movementX = actualX - currentX;
        double movementY = actualY - currentY;
        double distance = Math.sqrt(movementX * movementX + movementY * movementY);
        double threshold = 1.5;
        if (distance > threshold) {
          double adjustedDistance = Math.min(maxMove, distance * stiffness);
          // Scaling each component by adjustedDistance / distance keeps the direction of the gap.
          double v = adjustedDistance * movementX / distance;
          maxDisplacement = Math.max(maxDisplacement, adjustedDistance);
          double w = adjustedDistance * movementY / distance;
          nodeLayout.setLocation(currentX + v - nodeLayout.getWidth() / 2,
                       currentY + w - nodeLayout.getHeight() / 2);
        }
      }
      return maxDisplacement;
    }
  }
}
