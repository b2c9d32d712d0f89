package y.geom;

/**
 * A triple of homogeneous components (a, b, c), as HomogeneousPoint.multiply yields it.
 */
public class Line3
{
  public final Scalar a;
  public final Scalar b;
  public final Scalar c;

  public Line3(Scalar a, Scalar b, Scalar c)
  {
    this.a = a;
    this.b = b;
    this.c = c;
  }
}
