package y.geom;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A Scalar holding the exact value of a double. Sums, differences and products stay exact.
 */
public class RealNumber extends Scalar
{
  private static final RealNumber ZERO = new RealNumber(BigDecimal.ZERO);
  private static final RealNumber ONE = new RealNumber(BigDecimal.ONE);

  private final BigDecimal value;

  public RealNumber(double value)
  {
    this(new BigDecimal(value));
  }

  private RealNumber(BigDecimal value)
  {
    this.value = value;
  }

  public Scalar add(Scalar s)
  {
    return new RealNumber(value.add(((RealNumber) s).value));
  }

  public Scalar subtract(Scalar s)
  {
    return new RealNumber(value.subtract(((RealNumber) s).value));
  }

  public Scalar multiply(Scalar s)
  {
    return new RealNumber(value.multiply(((RealNumber) s).value));
  }

  public Scalar divide(Scalar s)
  {
    return new RealNumber(value.divide(((RealNumber) s).value));
  }

  public Scalar negate()
  {
    return new RealNumber(value.negate());
  }

  /**
   * Both numbers are brought to one decimal scale; the gcd of their unscaled values at that
   * scale divides both. For example 1.5 and 2.5 (15 and 25 tenths) give 0.5.
   */
  public Scalar gcd(Scalar s)
  {
    BigDecimal other = ((RealNumber) s).value;
    int scale = Math.max(value.scale(), other.scale());
    BigInteger a = value.setScale(scale).unscaledValue();
    BigInteger b = other.setScale(scale).unscaledValue();
    return new RealNumber(new BigDecimal(a.gcd(b), scale));
  }

  public Scalar zero()
  {
    return ZERO;
  }

  public Scalar one()
  {
    return ONE;
  }

  public int signum()
  {
    return value.signum();
  }

  public double doubleValue()
  {
    return value.doubleValue();
  }

  public String toString()
  {
    return value.toString();
  }
}
