package y.geom;

import java.util.Comparator;

/**
 * The plane predicates an algorithm needs for the points of some representation: a
 * lexicographic order and the turn tests. A left turn is counter-clockwise.
 */
public interface Geometry
{
  /** Orders points by x, then by y. */
  Comparator getComparator();

  boolean isLeftTurn(Object p, Object q, Object r);

  boolean isRightTurn(Object p, Object q, Object r);

  boolean isCollinear(Object p, Object q, Object r);
}
