package layout.organic2;

import java.text.NumberFormat;

/**
 * Mutable 3D vector implementation based on double coordinates.
 */
public final class Point3F implements MutableVector2 {

  /**
   * Three coordinates despite implementing MutableVector2; every operation here includes z.
   */
  private double x,y,z;

  private static final boolean DEBUG = false;
  /**
   * Fields default to 0, so this creates the origin.
   */
  public Point3F() {
  }

  public Point3F(final double x, final double y, final double z) {
    setX(x);
    setY(y);
    setZ(z);
  }

  public Point3F(final Vector2 v) {
    // Copies the three coordinates; later changes to v are not seen here.
    this(v.getX(),v.getY(),v.getZ());
  }

  /**
   * Resets the point to the origin.
   */
  public void reset() {
    this.x = 0;
    this.y = 0;
    this.z = 0;
  }

  /**
   * Returns the length (L2 norm) of this vector.
   */
  public double length() {
    return Math.sqrt(getX() * getX() + getY() * getY() + getZ() * getZ());
  }

  /**
   * Subtracts the <code>other</code> point from this point and stores
   * the result into the <code>result</code> destination point. <br/>
   * (<code>result</code> = this - other).
   *
   * @param other the point to subtract from this point
   * @param result the resulting point
   *
   * @return result
   *
   * @throws NullPointerException if any parameter is <code>null</code>
   */
  public MutableVector2 subtractInto(final Vector2 other,
                                     final MutableVector2 result) {
    // result may be this or other: each axis reads its own components before writing that axis.
    result.setX(this.x - other.getX());
    result.setY(this.y - other.getY());
    result.setZ(this.z - other.getZ());
    return result;
  }

  /**
   * Returns the distance between this point and <code>other</code>.
   * <br/><code>sqrt((this.x-other.x)^2 + (this.y-other.y)^2 + (this.z-other.z)^2)</code>
   *
   * @param other the point to determine the distance to
   *
   * @return the distance between this point and <code>other</code>
   *
   * @throws NullPointerException if <code>other</code> is <code>null</code>
   */
  public double distance(final Vector2 other) {
    return Math.sqrt((getX() - other.getX()) * (getX() - other.getX()) +
                     (getY() - other.getY()) * (getY() - other.getY()) +
                     (getZ() - other.getZ()) * (getZ() - other.getZ()));
  }

  /**
   * Returns the square of the distance between this point and
   * <code>other</code>.
   * <br/><code>(this.x-other.x)^2 + (this.y-other.y)^2 + (this.z-other.z)^2</code>
   *
   * @param other the point to determine the squared distance to
   *
   * @return the square of the distance between this point and
   *         <code>other</code>
   *
   * @throws NullPointerException if <code>other</code> is <code>null</code>
   */
  public double distanceSquared(final Vector2 other) {
    // No square root, so it is cheaper for comparing distances; keeps the same ordering as
    // distance.
    return (getX() - other.getX()) * (getX() - other.getX()) +
           (getY() - other.getY()) * (getY() - other.getY()) +
           (getZ() - other.getZ()) * (getZ() - other.getZ());
  }

  /**
   * Translates this point by adding the coordinate of <code>other</code>.
   * Does nothing if <code>other</code> is <code>null</code>.
   *
   * @param other the point to add to this point
   */
  public void add(final Vector2 other) {
    // Unlike the other methods, null here is a no-op instead of a NullPointerException.
    if (other == null) {
      return;
    }
    this.x += other.getX();
    this.y += other.getY();
    this.z += other.getZ();
  }

  /**
   * Changes the coordinates of this point by the specified displacement.
   *
   * @param dx displacement in the direction of the x-axis
   * @param dy displacement in the direction of the y-axis
   * @param dz displacement in the direction of the z-axis
   */
  public void translate(double dx, double dy, double dz) {
    this.x += dx;
    this.y += dy;
    this.z += dz;
  }

  /**
   * Translates this point by the coordinate of <code>other</code>
   * multiplied by <code>scale</code>.
   *
   * @param other the given point
   * @param scale the value by which the coordinates are multiplied
   */
  public void addScaled(final Vector2 other, final double scale) {
    this.x += other.getX() * scale;
    this.y += other.getY() * scale;
    this.z += other.getZ() * scale;
  }

  /**
   * Computes the dot product of this vector and <code>other</code>.
   */
  public double dot(final Vector2 other) {
    return this.x * other.getX() + this.y * other.getY() + this.z * other.getZ();
  }

  /**
   * Multiplies this vector by <code>scale</code>.
   */
  public void scaleBy(final double scale) {
    this.x *= scale;
    this.y *= scale;
    this.z *= scale;
  }

  /**
   * Determines if this vector is the zero vector.
   */
  public boolean isZero() {
    // Exact comparison; -0.0 counts as zero, tiny rounding residues do not.
    return getX() == 0 && getY() == 0 && getZ() == 0;
  }

  /**
   * Normalizes this vector by dividing by its L2-norm.
   */
  public void normalize() {
    setLength(1.0);
  }

  /**
   * Scales this vector to a given length.
   */
  public void setLength(double len) {
    double l = this.length();

    // A zero vector has no direction, so it stays zero instead of becoming NaN from 0/0.
    if (l == 0.0) {
      return;
    }

    // Example: (3,4,0) has length 5; setLength(10) gives f=2 and (6,8,0).
    double f = len / l;

    this.x *= f;
    this.y *= f;
    this.z *= f;
  }

  /**
   * Returns the x-coordinate.
   */
  public double getX() {
    return x;
  }

  /**
   * Set the x-coordinate
   */
  public void setX(double x) {
    this.x = x;
  }

  /**
   * Returns the y-coordinate.
   */
  public double getY() {
    return y;
  }

  /**
   * Set the y-coordinate
   */
  public void setY(double y) {
    this.y = y;
  }

  /**
   * Returns the z-coordinate.
   */
  public double getZ() {
    return z;
  }

  /**
   * Set the z-coordinate
   */
  public void setZ(double z) {
    this.z = z;
  }

  /**
   * Updates this vector with new  x , y and z coordinates.
   */
  public void set(final double x, final double y, final double z) {
    this.setX(x);
    this.setY(y);
    this.setZ(z);
  }

  public String toString() {
    return new StringBuffer("Point3F{")
        .append("x=").
        append(x).
        append(", y=").
        append(y).
        append(", z=").
        append(z).
        append('}').
        toString();
  }

  public static String format(Vector2 v) {
    // Locale-dependent separators; (1, 2.5, 3) prints as "1.00 : 2.50 : 3.00" in an English
    // locale.
    NumberFormat f = NumberFormat.getNumberInstance();
    f.setMaximumFractionDigits(2);
    f.setMinimumFractionDigits(2);
    return new StringBuffer()
        .append(f.format(v.getX()))
        .append(" : ").append(f.format(v.getY())) //NOI18N
        .append(" : ").append(f.format(v.getZ())).toString(); //NOI18N
  }

  /**
   * Per-axis tolerance 1e-5, inclusive: a box test, not a sphere, so diagonal gaps up to about
   * 1.7e-5 pass.
   */
  public boolean isNear(Vector2 v) {
    if (Math.abs(v.getX() - getX()) > 1.0e-5) {
      return false;
    }
    if (Math.abs(v.getY() - getY()) > 1.0e-5) {
      return false;
    }
    return Math.abs(v.getZ() - getZ()) <= 1.0e-5;
  }

  /**
   * Same box test as isNear, usable when neither argument is a Point3F.
   */
  public static boolean nearlyEqual(Vector2 reference, Vector2 compare) {
    if (Math.abs(compare.getX() - reference.getX()) > 1.0e-5) {
      return false;
    }
    if (Math.abs(compare.getY() - reference.getY()) > 1.0e-5) {
      return false;
    }
    if (Math.abs(compare.getZ() - reference.getZ()) > 1.0e-5) {
      return false;
    }
    return true;
  }

  public double dotProduct(Vector2 other) { return dot(other); }
  public double getSquaredLength() { return dot(this); }
  public double distanceTo(Vector2 vector) { return distance(vector); }
  public double projectionOn(Vector2 in) { return dot(in) / in.length(); }
  public double getLength() { return length(); }
  public void addVector(Vector2 vector) { add(vector); }
  public void setComponents(double x, double y, double z) { set(x, y, z); }
  public void negate() { scaleBy(-1); }
  public void scale(double factor) { scaleBy(factor); }
  public void addScalar(double value) { translate(value, value, value); }
  public void multiplyBy(double factor) { scaleBy(factor); }
  public void divideBy(double divisor) { scaleBy(1 / divisor); }
  public void addComponents(double x, double y, double z) { translate(x, y, z); }
  public void normalizeTo(double length) { setLength(length); }

  public MutableVector2 addInto(Vector2 in, MutableVector2 out)
  {
    out.set(x + in.getX(), y + in.getY(), z + in.getZ());
    return out;
  }
}
