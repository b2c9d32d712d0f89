/*
 * Computes a repulsion force on one layout node, choosing one of three strategies on each call
 * from the context's temperature. Each strategy first finds the node's cell in the grid attached
 * to the layout graph. The fast and combined strategies then add pushes from nearby nodes one at a
 * time and from farther cells as single weighted bodies. The slow strategy hands the whole
 * computation to a PowerForceModel. The three strategy objects are reused and keep the current
 * node, context and result in fields, so each call overwrites the state of the previous one.
 */
package layout.organic2;

import app.core.EdgePath;
import app.core.Node;
import y.c.a.organic.grid.GridCell;
import y.c.a.organic.grid.ShapeCell;
import y.c.a.organic.grid.ShapeGrid;
import java.util.List;

class AdaptiveMover implements ForceModel {

  /**
   * Strategy picked by the latest updateMove; null until the first computeForce.
   */
  private MoveStep currentMove;
  private MoveFast moveFast = new MoveFast();
  private MoveCombined moveCombined = new MoveCombined();
  private MoveSlow moveSlow = new MoveSlow();
  /**
   * Exponent passed, together with the spacing-to-gap ratio, to MathUtil.power in applyRepulsion.
   */
  private int exponent = 2;
  /**
   * Copied from the context on every computeForce before the strategy runs, because applyRepulsion
   * reads it.
   */
  private double nodeSpacing;
  /**
   * Used only by the slow strategy, which passes the call on to it unchanged.
   */
  private PowerForceModel powerForce;
  //when temperature is lower than this, use fast strategy
  private double fastThreshold = 0.5;
  //when temperature is lower than this, use combined strategy
  private double combinedThreshold = 0.8;

  public AdaptiveMover() {
    this(new PowerForceModel());
  }

  public AdaptiveMover(PowerForceModel backupForce) {
    this.powerForce = backupForce;
  }

  /**
   * Order matters: pick the strategy, refresh nodeSpacing, then run it. The fast and combined
   * strategies add onto result without clearing it, so forces accumulate on whatever the caller
   * passed in.
   */
  public Vector2 computeForce(LayoutNode node, LayoutContext context, MutableVector2 result) {
    updateMove(context);
    nodeSpacing = context.getNodeSpacing();
    currentMove.start(node, context, result);
    return result;
  }

  /**
   * Thresholds are checked from low to high: with the defaults, temperature 0.3 picks fast, 0.6
   * picks combined, and 0.8 or more picks slow. If fastThreshold is set at or above
   * combinedThreshold, the combined strategy is never chosen.
   */
  private void updateMove(LayoutContext context) {
    if (context.getTemperature() < fastThreshold) {
      currentMove = moveFast;
    } else if (context.getTemperature() < combinedThreshold) {
      currentMove = moveCombined;
    } else {
      currentMove = moveSlow;
    }
  }

  public int getExponent() {
    return exponent;
  }

  public void setExponent(int exponent) {
    this.exponent = exponent;
  }

  public double getCombinedThreshold() {
    return combinedThreshold;
  }

  public void setCombinedThreshold(double combinedThreshold) {
    this.combinedThreshold = combinedThreshold;
  }

  public double getFastThreshold() {
    return fastThreshold;
  }

  public void setFastThreshold(double fastThreshold) {
    this.fastThreshold = fastThreshold;
  }

  /**
   * Shared machinery for the strategies: start caches the node's state and its grid cell, then
   * move adds repulsions into force.
   */
  private abstract class MoveStep {

    protected LayoutNode node;
    protected LayoutContext context;
    protected MutableVector2 force;
    protected ShapeGrid grid;
    protected GridCell cell;
    protected Vector2 center;
    protected LayoutGraph layoutGraph;
    private double radius;

    void start(LayoutNode node, LayoutContext context, MutableVector2 result) {
      this.node = node;
      this.context = context;
      this.force = result;
      this.radius = node.getRadius();
      this.center = node.getCenter();
      layoutGraph = context.getLayoutData();
      grid = NodeGridFeature.getGrid(layoutGraph);
      // Finds the grid cell for the node's center from x and y only; z is not passed.
      cell = grid.getOrCreateCell(center.getX(), center.getY());
      move();
    }

    protected abstract void move();

    /**
     * Pushes the node away from every other node listed in its own cell; the node's own entry is
     * removed first.
     */
    void moveAlongCellPath() {
      EdgePath edgePath = new EdgePath(cell.getItem().nodeList());
      edgePath.remove(node.getNode());
      moveFromNodes(edgePath);
    }

    void moveFromNodes(List list) {
      for (int i = 0; i < list.size(); i++) {
        moveFrom(getNodeInfo((Node)list.get(i)));
      }
    }

    /**
     * Nodes for which hasAnyFlag is true exert no push. The offset points from the other node to
     * this one, so the added force drives the two apart.
     */
    void moveFrom(LayoutNode info) {
      if (info.hasAnyFlag()) {
        return;
      }
      Vector2 relativePosition = info.getCenter();
      double distanceX = center.getX() - relativePosition.getX();
      double distanceY = center.getY() - relativePosition.getY();
      double distanceZ = center.getZ() - relativePosition.getZ();
      double radius = info.getRadius();
      applyRepulsion(distanceX, distanceY, distanceZ, radius, 1);
    }

    void applyRepulsion(double distanceX, double distanceY, double distanceZ,
                        double relativeRadius, int weight) {
      // A zero distance gives no direction, so coincident nodes add nothing.
      double distance = Math.sqrt(distanceX * distanceX + distanceY * distanceY + distanceZ * distanceZ);
      if (distance == 0) {
        return;
      }
      // Gap between the two bodies' surfaces, floored at 0.001 so overlapping bodies give a large
      // finite push instead of a division by zero. Example: offset (6, 8, 0) has distance 10,
      // radii 2 and 3 leave a gap of 5, and nodeSpacing 10 gives a ratio of 2.
      double actualDistance = Math.max(distance - (radius + relativeRadius), 0.001);
      double factor = weight * MathUtil.power(nodeSpacing / actualDistance, exponent);
      // Dividing by distance turns the offset into a unit direction, so the added vector has
      // length factor; in the example above, each component is scaled by factor / 10.
      double scaleFactor = factor / distance;
      force.translate(distanceX * scaleFactor, distanceY * scaleFactor,
                      distanceZ * scaleFactor);
    }

    void moveFromOutsideNodes() {
      List outside = grid.getNeighborsOutside(cell);
      for (int i = 0; i < outside.size(); i++) {
        ShapeCell shapeCell = (ShapeCell)outside.get(i);
        moveFromNodes(shapeCell.getItem().nodeList());
      }
    }

    void moveFromNeighborCellNodes() {
      List neighbors = grid.getNeighbors(cell);
      for (int i = 0; i < neighbors.size(); i++) {
        ShapeCell shapeCell = (ShapeCell)neighbors.get(i);
        moveFromNodes(shapeCell.getItem().nodeList());
      }
    }

    /**
     * Outside cells whose extent exceeds their limit are handled node by node; every other outside
     * cell counts as one body.
     */
    void moveFromNeighborCells() {
      List neighborsOutside = grid.getNeighborsOutside(cell);
      for (int i = 0; i < neighborsOutside.size(); i++) {
        ShapeCell shapeCell = (ShapeCell)neighborsOutside.get(i);
        if (shapeCell.getExtent() > shapeCell.getExtentLimit()) {
          moveFromNodes(shapeCell.getItem().nodeList());
        }
        else {
          moveFromCell(shapeCell);
        }
      }
    }

    /**
     * Treats the whole cell as one body at the cell's center, with a fixed radius of 15 and a
     * weight equal to its node count. A cell of four nodes therefore pushes four times as hard as
     * one node at that spot.
     */
    private void moveFromCell(ShapeCell shapeCell) {
      if (shapeCell.getNodeCount() == 0) {
        return;
      }
      double distanceX = center.getX() - shapeCell.getCenterX();
      double distanceY = center.getY() - shapeCell.getCenterY();
      double distanceZ = center.getZ() - shapeCell.getCenterZ();
      applyRepulsion(distanceX, distanceY, distanceZ, 15d, shapeCell.getNodeCount());
    }

    /**
     * Aggregates every cell except the node's own; moveAlongCellPath handles the nodes in that
     * cell one by one.
     */
    void moveFromAllCells() {
      GridCell[][] cells = grid.getCells();
      for (int j = 0; j < cells.length; j++) {
        GridCell[] shapeCells = cells[j];
        for (int i = 0; i < shapeCells.length; i++) {
          ShapeCell shapeCell = (ShapeCell)shapeCells[i];
          if (shapeCell != cell) {
            moveFromCell(shapeCell);
          }
        }
      }
    }

    LayoutNode getNodeInfo(Node node) {
      return layoutGraph.getNodeInfo(node);
    }
  }

  /**
   * Chosen at low temperature: exact pushes inside the node's cell, and aggregated pushes from all
   * other cells.
   */
  private class MoveFast extends MoveStep {
    protected void move() {
      moveAlongCellPath();
      moveFromAllCells();
    }
  }

  /**
   * Chosen at middle temperature: exact pushes from the node's own cell and its neighbor cells,
   * plus the outside-neighbor cells, each taken either exactly or as one body depending on how
   * crowded it is.
   */
  private class MoveCombined extends MoveStep {

    protected void move() {
      moveAlongCellPath();
      moveFromNeighborCellNodes();
      moveFromNeighborCells();
    }
  }

  private class MoveSlow extends MoveStep {

    protected void move() {
      powerForce.computeForce(node, context, force);
    }
  }
}
