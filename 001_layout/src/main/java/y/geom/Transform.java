package y.geom;

import java.util.Comparator;

import geom.Point;

/**
 * The Geometry of plain model points (geom.Point) in double arithmetic, as the model side of a
 * projective mapping.
 */
public class Transform implements Geometry
{
  private static final Comparator ORDER = new Comparator()
  {
    public int compare(Object o1, Object o2)
    {
      return ((Point) o1).compareTo(o2);
    }
  };

  /** The geometry of the plain coordinates. */
  public static Transform createDefault()
  {
    return new Transform();
  }

  public Comparator getComparator()
  {
    return ORDER;
  }

  public boolean isLeftTurn(Object p, Object q, Object r)
  {
    return geom.Geometry.isLeftTurn((Point) p, (Point) q, (Point) r);
  }

  public boolean isRightTurn(Object p, Object q, Object r)
  {
    return geom.Geometry.isRightTurn((Point) p, (Point) q, (Point) r);
  }

  public boolean isCollinear(Object p, Object q, Object r)
  {
    return geom.Geometry.isCollinear((Point) p, (Point) q, (Point) r);
  }
}
