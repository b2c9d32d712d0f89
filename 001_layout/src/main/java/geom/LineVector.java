/*
 * Mutable two-dimensional vector with in-place add, scale and normalize, static helpers that
 * return new vectors or points, and cross- and dot-product tests for turning direction and angles.
 */
package geom;

/**
 * A two-dimensional vector.
 */
public class LineVector {

  private double x;
  private double y;
  
  public LineVector(double v1, double v2) {
    x = v1;
    y = v2;
  }
  
  public LineVector(LineVector rhs) {
    x = rhs.getX();
    y = rhs.getY();
  }
  
  /**
   * Stores p1 minus p2, so the vector points from p2 toward p1; e.g. p1 (3,4) and p2 (1,1) give
   * (2,3).
   */
  public LineVector(Point p1, Point p2) {
    x = p1.getX() - p2.getX();
    y = p1.getY() - p2.getY();
    
  }
  
  public LineVector(Point p) {
    x = p.getX();
    y = p.getY();
  }
  
  /**
   * Likewise source minus target: (sx - tx, sy - ty).
   */
  public LineVector(double sx, double sy, double tx, double ty) {
    x = sx - tx;
    y = sy - ty;
  }
  
  public double getX() {
    return x;
  }
  
  public double getY() {
    return y;
  }
  
  public void normalize() {
    // A zero vector is left as is, since dividing by its length of zero would give NaN components.
    if (x == 0 && y == 0)
      return;
    double len = length();
    x = x / len;
    y = y / len;
  }
  
  public void add(LineVector v) {
    x += v.getX();
    y += v.getY();
  }

  public void multiply(double d) { scale(d); }

  public static LineVector copyOf(LineVector v) { return new LineVector(v); }

  /**
   * Copies v1 first, so neither argument is changed.
   */
  public static LineVector sum(LineVector v1, LineVector v2) {
    LineVector v2Prime = new LineVector(v1);
    v2Prime.add(v2);
    return v2Prime;
  }
  
  public static Point translate(Point p, LineVector v) {
    return new Point(p.getX() + v.getX(), p.getY() + v.getY());
  }

  public static Point add(Point p, LineVector v) { return translate(p, v); }

  public static Point offset(Point p, LineVector v) { return translate(p, v); }

  public static Point offsetPoint(Point p, LineVector v) { return translate(p, v); }
  
  public void scale(double d) {
    x = x * d;
    y = y * d;
  }

  public double length() {
    return Math.sqrt((x * x) + (y * y));
  }

  /**
   * Sign of the z component of the cross product; collinear vectors, whose cross product is zero,
   * count as not counterclockwise.
   */
  public static boolean isCounterClockwise(LineVector v1, LineVector v2) {
    return ((v1.getX() * v2.getY()) - (v1.getY() * v2.getX())) > 0;
  }

  public static boolean isBefore(LineVector v1, LineVector v2) { return isCounterClockwise(v1, v2); }
  
  public static LineVector normalizedCopy(LineVector v) {
    LineVector result = new LineVector(v.getX(), v.getY());
    result.normalize();
    return result;
  }
  
  /**
   * Rotates v a quarter turn counterclockwise and divides by its length, so (0,2) becomes (-1,0).
   */
  public static LineVector perpendicular(LineVector v) {
    double len = v.length();
    
    return new LineVector(-v.getY() / len, v.getX() / len);
  }

  public static LineVector orthogonal(LineVector v) { return perpendicular(v); }
  
  public static double dot(LineVector v1, LineVector v2) {
    return v1.getX() * v2.getX() + v1.getY() * v2.getY();
  }
  
/**
 * acos yields 0 to PI; when v2 is not counterclockwise of v1 the angle becomes 2 * PI minus it,
 * e.g. (1,0) to (0,-1) gives 3 * PI / 2, and two vectors pointing the same way give 2 * PI.
 */
public static double angleBetween(LineVector v1, LineVector v2) {
    double angle = Math.acos(dot(v1, v2) / (v1.length() * v2.length()));
    if (!isCounterClockwise(v1, v2))
      angle = (2 * Math.PI) - angle;
    return angle;
  }

  public static double angle(LineVector v1, LineVector v2) { return angleBetween(v1, v2); }

  public String toString() {
    return new StringBuffer().append("X: ").append(getX()).append(" Y: ").append(getY()).toString();
  }

}
