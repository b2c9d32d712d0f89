package app.layout.ports;

import app.layout.ports.AbstractOrthogonalLayouter.Direction;
import app.layout.ports.AbstractOrthogonalLayouter.OrientationMatrix;
import app.layout.ports.EdgeRouter.RouteResult;
import geom.Segment2;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the original label box and a working box derived from it through the inverse of the
 * matrix. All queries and moves use the working box; applyTransform rebuilds it from the original
 * and the matrix.
 */
class ModifiedShape
{
  private RouteResult originalShape;
  private OrientationMatrix modificationMatrix;
  private RouteResult transformedShape;

  protected ModifiedShape()
  {
  }

  ModifiedShape(OrientationMatrix modificationMatrix, RouteResult originalShape)
  {
    if (originalShape == null)
    {
      throw new NullPointerException("originalShape was null");
    }
    if (modificationMatrix == null)
    {
      throw new NullPointerException("modificationMatrix was null");
    }
    this.originalShape = originalShape;
    this.modificationMatrix = modificationMatrix;
    // Both null checks run before any field is set, so a half-built shape never exists. The
    // working box starts as the original transformed by the inverse matrix.
    this.transformedShape = originalShape.transform(modificationMatrix.getInverse());
  }

  void translate(double x, double y)
  {
    transformedShape.translate(x, y);
  }

  Segment2 getPoint(int index)
  {
    return transformedShape.getPoint(index);
  }

  Rectangle2D getBounds()
  {
    return transformedShape.getBounds();
  }

  double getMinX()
  {
    return transformedShape.getMinX();
  }

  double getMinY()
  {
    return transformedShape.getMinY();
  }

  double getMaxX()
  {
    return transformedShape.getMaxX();
  }

  double getLeft() { return getMinX(); }
  double getTop() { return getMinY(); }
  double getRight() { return getMaxX(); }
  double getBottom() { return getMaxY(); }
  void translateX(double delta) { moveX(delta); }
  OrientationMatrix getOrientation() { return getModificationMatrix(); }

  /**
   * Makes the working box again the original seen through the inverse of the matrix.
   */
  void reset()
  {
    transformedShape = originalShape.transform(modificationMatrix.getInverse());
  }

  double getCenterX()
  {
    return 0.5d * (transformedShape.getMaxX() + transformedShape.getCornerX());
  }

  double getCenterY()
  {
    return 0.5d * (transformedShape.getMaxY() + transformedShape.getCornerY());
  }

  double getMaxY()
  {
    return transformedShape.getMaxY();
  }

  double getCornerX()
  {
    return transformedShape.getCornerX();
  }

  double getCornerY()
  {
    return transformedShape.getCornerY();
  }

  double getOriginX()
  {
    return transformedShape.getOriginX();
  }

  double getOriginY()
  {
    return transformedShape.getOriginY();
  }

  void updateBounds()
  {
    transformedShape.normalize();
  }

  double getMaxYPlus(double value)
  {
    return getMaxY() + value;
  }

  double getMaxXPlus(double value)
  {
    return getMaxX() + value;
  }

  double getCornerXMinus(double value)
  {
    return getCornerX() - value;
  }

  double getCornerYMinus(double value)
  {
    return getCornerY() - value;
  }

  /**
   * Appends the other working box, then resets both working boxes from their originals and
   * matrices. The argument is changed too.
   */
  void concatenate(ModifiedShape other)
  {
    transformedShape.append(other.transformedShape);
    applyTransform();
    other.applyTransform();
  }

  void shiftRight(double delta)
  {
    moveX(+delta);
  }

  /**
   * Up is negative y and down is positive, matching shiftDown.
   */
  void shiftUp(double delta)
  {
    moveY(-delta);
  }

  void moveY(double delta)
  {
    moveBy(0d, delta);
  }

  void shiftDown(double delta)
  {
    moveY(+delta);
  }

  void shiftLeft(double delta)
  {
    moveX(-delta);
  }

  void moveX(double delta)
  {
    moveBy(delta, 0d);
  }

  void moveBy(double xCoord, double yCoord)
  {
    transformedShape.moveBy(xCoord, yCoord);
  }

  RouteResult getOriginalShape()
  {
    return originalShape;
  }

  void applyTransform()
  {
    transformedShape.setFrom(originalShape, modificationMatrix);
  }

  Direction moveSouth(Segment2 pt, double point)
  {
    return moveAlong(Direction.SOUTH, pt, point, false);
  }

  Direction moveEast(Segment2 pt, double point)
  {
    return moveAlong(Direction.EAST, pt, point, false);
  }

  Direction moveWest(Segment2 pt, double point)
  {
    return moveAlong(Direction.WEST, pt, point, false);
  }

  /**
   * Passes no clamp, so the shape can move backwards when it is already past the target.
   */
  Direction moveNorth(Segment2 pt, double point)
  {
    return moveNorth(pt, point, false);
  }

  Direction moveNorth(Segment2 pt, double point, boolean bln)
  {
    return moveAlong(Direction.NORTH, pt, point, bln);
  }

  Direction moveSouth(Segment2 pt)
  {
    return moveAlong(Direction.SOUTH, pt, 0, false);
  }

  Direction moveEast(Segment2 pt)
  {
    return moveAlong(Direction.EAST, pt, 0, false);
  }

  Direction moveWest(Segment2 pt)
  {
    return moveAlong(Direction.WEST, pt, 0, false);
  }

  Direction moveNorth(Segment2 pt)
  {
    return moveAlong(Direction.NORTH, pt, 0d, false);
  }

  /**
   * Applies the delta and also returns it, so a caller can repeat the same shift elsewhere.
   */
  private Direction moveAlong(Direction direction, Segment2 pt, double point, boolean bln)
  {
    Direction scaledDelta = scaledDelta(direction, pt, point, bln);
    moveBy(scaledDelta.get(0), scaledDelta.get(1));
    return scaledDelta;
  }

  /**
   * The delta is the distance along the direction minus the target. With clamp, a negative delta
   * gives ZERO and nothing moves. For example, distance 3 with target 5 gives -2, so no move with
   * clamp and dr.scale(-2) without it.
   */
  private Direction scaledDelta(Direction dr, Segment2 cs, double target, boolean clamp)
  {
    double shapeDist = distanceAlong(dr, cs);
    double delta = shapeDist - target;
    if (clamp && delta < 0d)
    {
      return Direction.ZERO;
    }
    else
    {
      return dr.scale(delta);
    }
  }

  double distanceAlong(Direction dr, Segment2 ctl)
  {
    // The operand order of the projection flips for directions whose component sum is negative.
    return (dr.getSum() < 0 ? ctl.projectOnto(getPointFor(dr)) : getPointFor(dr).projectOnto(ctl));
  }

  double distanceAlong(int index, Segment2 point)
  {
    return distanceAlong(Direction.fromIndex(index), point);
  }

  /**
   * Indices 0 to 3 map to north, east, south and west. Any other direction, ZERO included, falls
   * through to index 3.
   */
  Segment2 getPointFor(Direction dir)
  {
    return
      dir.equals(Direction.NORTH)
        ? getPoint(0)
        : dir.equals(Direction.EAST)
          ? getPoint(1)
          : dir.equals(Direction.SOUTH)
            ? getPoint(2)
            : getPoint(3);
  }

  Segment2 addEast(Segment2 ss)
  {
    return addPoint(Direction.EAST, ss);
  }

  Segment2 addSouth(Segment2 ss)
  {
    return addPoint(Direction.SOUTH, ss);
  }

  Segment2 addWest(Segment2 ss)
  {
    return addPoint(Direction.WEST, ss);
  }

  Segment2 addNorth(Segment2 ss)
  {
    return addPoint(Direction.NORTH, ss);
  }

  /**
   * Changes and returns pt itself. It subtracts the side point for negative-sum directions and
   * adds it otherwise.
   */
  private Segment2 addPoint(Direction dr, Segment2 pt)
  {
    Segment2 sh = getPointFor(dr);
    if (dr.getSum() < 0)
    {
      pt.subtract(sh);
    }
    else
    {
      pt.add(sh);
    }
    return pt;
  }

  void subtractEast(Segment2 ss)
  {
    subtractPoint(Direction.EAST, ss);
  }

  void subtractSouth(Segment2 ss)
  {
    subtractPoint(Direction.SOUTH, ss);
  }

  void subtractWest(Segment2 ss)
  {
    subtractPoint(Direction.WEST, ss);
  }

  void subtractNorth(Segment2 ss)
  {
    subtractPoint(Direction.NORTH, ss);
  }

  /**
   * Unlike addPoint, this changes the shape's own side point and leaves the argument as it is.
   */
  private void subtractPoint(Direction dr, Segment2 pt)
  {
    Segment2 getPoint = getPointFor(dr);
    if (dr.getSum() < 0)
    {
      getPoint.subtract(pt);
    }
    else
    {
      getPoint.add(pt);
    }
  }

  /**
   * Every element must be a ModifiedShape, or the cast throws ClassCastException. Shapes are
   * concatenated in list order.
   */
  void concatenateAll(List ls)
  {
    for (Iterator iterator = ls.iterator(); iterator.hasNext();)
    {
      ModifiedShape shape = (ModifiedShape)iterator.next();
      concatenate(shape);
    }
  }

  Rectangle2D getTransformedBounds()
  {
    return transformedShape.getTransformedBounds();
  }

  /**
   * Moves by the gap to the current origin, so the origin ends exactly at (xc, yc).
   */
  void moveTo(double xc, double yc)
  {
    moveBy(xc - getOriginX(), yc - getOriginY());
  }

  void subtractEastWest(Segment2 ss)
  {
    subtractEast(ss);
    subtractWest(ss);
  }

  void subtractSouthNorth(Segment2 ss)
  {
    subtractSouth(ss);
    subtractNorth(ss);
  }

  double getWidth()
  {
    return getMaxX() - getCornerX();
  }

  OrientationMatrix getModificationMatrix()
  {
    return modificationMatrix;
  }

  double getHeight()
  {
    return getMaxY() - getCornerY();
  }

}
