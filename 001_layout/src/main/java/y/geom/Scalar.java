package y.geom;

/**
 * An exact number as used by the homogeneous coordinates of the geometry kernel. Scalars are
 * immutable; every operation returns a new one.
 */
public abstract class Scalar implements Comparable
{
  public abstract Scalar add(Scalar s);

  public abstract Scalar subtract(Scalar s);

  public abstract Scalar multiply(Scalar s);

  /** The exact quotient; throws ArithmeticException where it has no exact value. */
  public abstract Scalar divide(Scalar s);

  public abstract Scalar negate();

  /** The greatest common divisor, which divides both numbers exactly. */
  public abstract Scalar gcd(Scalar s);

  /** The zero of this kind of number. */
  public abstract Scalar zero();

  /** The one of this kind of number. */
  public abstract Scalar one();

  /** -1, 0 or 1 as the number is negative, zero or positive. */
  public abstract int signum();

  public abstract double doubleValue();

  /** Compares with another Scalar by the sign of the difference. */
  public int compareTo(Object o)
  {
    return subtract((Scalar) o).signum();
  }
}
