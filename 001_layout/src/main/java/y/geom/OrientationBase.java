package y.geom;

import java.util.Comparator;

/**
 * An exact geometry kernel over HomogeneousPoint, with Edge as its segment. All tests compare
 * exact Scalars; every point is kept with a non-negative third component, so signs need no
 * correction. Subclasses decide orientation, typically with a floating-point filter in front
 * of exactOrientation.
 */
public abstract class OrientationBase implements GeometryKernel
{
  /** Whether compareOrientation may decide with doubles first. */
  protected boolean filterEnabled = true;

  /** How many orientation tests the filter decided. */
  protected int filteredCount;

  /** Relative rounding error of one double operation. */
  protected double epsilon = Math.ulp(1.0);

  private final Comparator xOrder = new Comparator()
  {
    public int compare(Object o1, Object o2)
    {
      HomogeneousPoint p = (HomogeneousPoint) o1;
      HomogeneousPoint q = (HomogeneousPoint) o2;
      // p1/p3 against q1/q3, cross-multiplied
      return p.getFirst().multiply(q.getThird()).compareTo(q.getFirst().multiply(p.getThird()));
    }
  };

  private final Comparator yOrder = new Comparator()
  {
    public int compare(Object o1, Object o2)
    {
      HomogeneousPoint p = (HomogeneousPoint) o1;
      HomogeneousPoint q = (HomogeneousPoint) o2;
      return p.getSecond().multiply(q.getThird()).compareTo(q.getSecond().multiply(p.getThird()));
    }
  };

  private final Comparator pointOrder = new Comparator()
  {
    public int compare(Object o1, Object o2)
    {
      int c = xOrder.compare(o1, o2);
      return c != 0 ? c : yOrder.compare(o1, o2);
    }
  };

  public abstract int compareOrientation(Object p0, Object p1, Object p2);

  /**
   * The exact sign of the determinant of the three homogeneous points, rows (x, y, w). With
   * positive weights it is the sign of the orientation of the plain points: 1 if p2 lies left
   * of p0->p1.
   */
  public int exactOrientation(Object p0, Object p1, Object p2)
  {
    HomogeneousPoint a = (HomogeneousPoint) p0;
    HomogeneousPoint b = (HomogeneousPoint) p1;
    HomogeneousPoint c = (HomogeneousPoint) p2;
    Scalar m1 = b.getSecond().multiply(c.getThird()).subtract(c.getSecond().multiply(b.getThird()));
    Scalar m2 = b.getFirst().multiply(c.getThird()).subtract(c.getFirst().multiply(b.getThird()));
    Scalar m3 = b.getFirst().multiply(c.getSecond()).subtract(c.getFirst().multiply(b.getSecond()));
    return a.getFirst().multiply(m1).subtract(a.getSecond().multiply(m2)).add(a.getThird().multiply(m3)).signum();
  }

  public Object createPoint(Scalar x, Scalar y)
  {
    return new HomogeneousPoint(x, y, this);
  }

  public Object createPoint(double x, double y)
  {
    return createPoint(new RealNumber(x), new RealNumber(y));
  }

  public Object createEdge(HomogeneousPoint start, HomogeneousPoint end)
  {
    return new Edge(start, end);
  }

  public Object createSegment(Object start, Object end)
  {
    return createEdge((HomogeneousPoint) start, (HomogeneousPoint) end);
  }

  public Object getStart(Object segment)
  {
    return ((Edge) segment).getStart();
  }

  public Object getEnd(Object segment)
  {
    return ((Edge) segment).getEnd();
  }

  public Comparator getXComparator()
  {
    return xOrder;
  }

  public Comparator getYComparator()
  {
    return yOrder;
  }

  public Comparator getPointComparator()
  {
    return pointOrder;
  }

  public Comparator getComparator() { return getPointComparator(); }

  public boolean isLeftTurn(Object p, Object q, Object r)
  {
    return compareOrientation(p, q, r) > 0;
  }

  public boolean isRightTurn(Object p, Object q, Object r)
  {
    return compareOrientation(p, q, r) < 0;
  }

  public boolean isCollinear(Object p, Object q, Object r)
  {
    return compareOrientation(p, q, r) == 0;
  }

  /** Collinear with the ends and within their box, ends included. */
  public boolean contains(Object segment, Object point)
  {
    Object s = getStart(segment);
    Object e = getEnd(segment);
    return compareOrientation(s, e, point) == 0
      && between(xOrder, s, point, e) && between(yOrder, s, point, e);
  }

  private static boolean between(Comparator c, Object s, Object p, Object e)
  {
    return c.compare(s, p) * c.compare(p, e) >= 0;
  }

  public Object intersect(Object point, Object segment)
  {
    return contains(segment, point) ? point : null;
  }
}
