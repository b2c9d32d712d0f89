package y.geom;

public class HomogeneousPoint
{
  protected GeometryKernel kernel;
  private Scalar p1;
  private Scalar p2;
  private Scalar p3;
  private double dp1;
  private double dp2;
  private double dp3;
  private int hash;


  /**
   *  Constructs a homogeneous point (p1, p2, p3).
   *  If p3 is not positive, all components are negated.
   */
  public HomogeneousPoint(final Scalar p1, final Scalar p2, final Scalar p3,
                          final GeometryKernel kernel
  )
  {
    // The third component is kept positive so that cross-multiplied sign tests, as in equals and
    // the orientation filter, need no sign correction. A zero third component is not positive, so
    // it takes the negating branch and stays zero.
    if(p3.compareTo(p3.zero()) > 0 )
    {
      this.p1 = p1;
      this.p2 = p2;
      this.p3 = p3;
    }
    else
    {
      this.p1 = p1.negate();
      this.p2 = p2.negate();
      this.p3 = p3.negate();
    }
    // The double copies are read by the floating-point filter and the normalized getters. Any
    // change to the Scalar components must refresh them, as normalize does.
    this.dp1 = this.p1.doubleValue();
    this.dp2 = this.p2.doubleValue();
    this.dp3 = this.p3.doubleValue();

    // The hash is taken from the normalized coordinates, so scaled representations share it.
    this.hash = computeHash();
    this.kernel = kernel;
  }

  /**
   *  Constructs a homogeneous point (x, y, 1)
   */
  public HomogeneousPoint(final Scalar x, final Scalar y,
                          final GeometryKernel k)
  {
    this(x, y, x.one(), k);
  }

  /**
   *  Constructs a homogeneous point (p1, p2, p3)
   */
  public HomogeneousPoint(final Scalar p1, final Scalar p2, final Scalar p3)
  {
    this(p1, p2, p3, KernelFactory.getDefault());
  }

  /**
   *  Constructs a homogeneous point (x, y, 1)
   */
  public HomogeneousPoint(final Scalar x, final Scalar y)
  {
    this(x, y, x.one(), KernelFactory.getDefault());
  }

  /**
   *  Returns the first component of the homogeneous point
   */
  public final Scalar getFirst()
  {
    return p1;
  }

  /**
   *  Returns the second component of the homogeneous point
   */
  public final Scalar getSecond()
  {
    return p2;
  }

  /**
   *  Returns the third component of the homogeneous point
   */
  public final Scalar getThird()
  {
    return p3;
  }

  /**
   *  Returns the first component of the homogeneous point as a double.
   */
  public final double getWeight1()
  {
    return dp1;
  }

  /**
   *  Returns the second component of the homogeneous point as a double.
   */
  public final double getWeight2()
  {
    return dp2;
  }

  /**
   *  Returns the third component of the homogeneous point as a double.
   */
  public final double getWeight3()
  {
    return dp3;
  }

  /**
   *  Returns the normalized x value, i.e. getWeight1() / getWeight3()
   */
  public final double normalizedWeight1()
  {
    // dp3 is positive unless the point was built with a zero third component, in which case the
    // result is infinite or NaN by double arithmetic.
    return dp1 / dp3;
  }

  /**
   *  Returns the normalized y value, i.e. getWeight2() / getWeight3()
   */
  public final double normalizedWeight2()
  {
    return dp2 / dp3;
  }

  /**
   *  Returns (p1*q3 - q1*p3, p2*q3 - q2*p3, p3*q3) for this point and the point q = p
   */
  public final Line3 multiply(final HomogeneousPoint p)
  {
    // Example: this = (1, 2, 1) and p = (3, 5, 1) give (1 - 3, 2 - 5, 1) = (-2, -3, 1).
    final Scalar l1 = this.p1.multiply(p.getThird()).subtract(p.getFirst().multiply(this.p3));
    final Scalar l2 = this.p2.multiply(p.getThird()).subtract(p.getSecond().multiply(this.p3));
    final Scalar l3 = this.p3.multiply(p.getThird());
    return new Line3(l1, l2, l3);
  }

  /**
   *  Divides all components by their greatest common divisor.
   */
  public final void normalize()
  {
    // Example: (2, 4, 6) has gcd 2 and becomes (1, 2, 3).
    final Scalar s = p1.gcd(p2).gcd(p3);
    p1 = p1.divide(s);
    p2 = p2.divide(s);
    p3 = p3.divide(s);
    dp1 = p1.doubleValue();
    dp2 = p2.doubleValue();
    dp3 = p3.doubleValue();
    hash = computeHash();
  }

  private int computeHash()
  {
    if(dp3 == 0)
      return 0;
    final long b1 = Double.doubleToLongBits(dp1 / dp3 + 0.0);
    final long b2 = Double.doubleToLongBits(dp2 / dp3 + 0.0);
    return (int)(b1 ^ (b1 >>> 32)) * 31 + (int)(b2 ^ (b2 >>> 32));
  }


  public final boolean equals(final Object o)
  {
    if(o == this)
      return true;

    if(!(o instanceof HomogeneousPoint))
      return false;

    final HomogeneousPoint p = (HomogeneousPoint)o;
    // Compares p1/p3 with q1/q3 and p2/p3 with q2/q3 by cross-multiplying, so scaled
    // representations match: (1, 2, 1) equals (2, 4, 2) since 1*2 - 2*1 = 0 and 2*2 - 4*1 = 0.
    final Scalar s1 = this.p1.multiply(p.getThird()).subtract(p.getFirst().multiply(this.p3));
    final Scalar s2 = this.p2.multiply(p.getThird()).subtract(p.getSecond().multiply(this.p3));
    return ( s1.signum() == 0 && s2.signum() == 0);
  }


  public int hashCode()
  {
    return hash;
  }

  public String toString()
  {
    final StringBuffer sb = new StringBuffer();
    sb.append("X: ").append(p1).append(" Y: ").append(p2).append(" W: ").append(p3);
    return sb.toString();
  }
}
