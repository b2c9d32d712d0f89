package geom;

/**
 * A line in the form ax + by + c = 0;
 * makes it easy to calculate y or x values.
 *
 */
public class LineSegment {

  /**
   * Absolute tolerance for the vertical test and for zero coefficients. A slope smaller than this
   * counts as horizontal.
   */
  private static final double EPSILON = 0.00001;
  
  private double coefA;
  private double coefB;
  private double coefC;
  
  public LineSegment(Point p, LineVector v) {
    this(p, LineVector.translate(p, v));
  }
  
  /**
   * Points whose x values are within EPSILON give x - xc = 0. Otherwise the line is slope * x - y
   * + intercept = 0, so B is always 0 or -1. For example, (0, 1) and (2, 5) give a = 2, b = -1, c
   * = 1.
   */
  public LineSegment(Point p1, Point p2) {
    
    // Special case where dX is 0 (undefined slope)
    if (approxEquals(p1.getX(), p2.getX())) {
      // {1x, 0y, -xc} where xc is the x of the line
      coefA = 1;
      coefB = 0;
      coefC = -p1.getX();
      return;
    }
    
    // slope * x - y + intercept = 0
    coefB = -1;
    
    double slope = (p2.getY() - p1.getY()) / (p2.getX() - p1.getX());
    double yIntercept = p1.getY() - (p1.getX() * slope);
    coefA = slope;
    coefC = yIntercept;
    
  }
  
  public double getCoefA() {
    return coefA;
  }
  
  public double getCoefB() {
    return coefB;
  }
  
  public double getCoefC() {
    return coefC;
  }

  public double getA() { return getCoefA(); }

  public double getB() { return getCoefB(); }

  public double getC() { return getCoefC(); }

  public String toString() {
    return new StringBuffer().append("a: ").append(coefA).append(" b: ").append(coefB).append(" c: ").append(coefC).toString();
  }

  /**
   * Uses only the x of p; returns null for a vertical line.
   */
  public Point pointAtX(Point p) {
    if (isZero(coefB))
      return null;
    
    // Ax + C = -By 
    // , so y = (-Ax - C) / B;
    double y = ((-coefA * p.getX()) - coefC) / coefB;

    return new Point(p.getX(), y);
    
  }
  
  /**
   * Uses only the y of p; returns null when A is near zero, i.e. for a horizontal line.
   */
  public Point pointAtY(Point p) {
    if (isZero(coefA))
      return null;
    
//  -By - C = Ax 
    // , so x = (-By - C) / A;
    
    double x = ((-coefB * p.getY()) - coefC) / coefA;

    return new Point(x, p.getY());
    
  }
  
  public static Point intersect(LineSegment s1, LineSegment s2) {
    
    if (isZero(s1.getCoefA()) && isZero(s2.getCoefA())) 
      return null;  // both lines are horizontal
    if (isZero(s1.getCoefB()) && isZero(s2.getCoefB())) 
      return null;  // both lines are vertical
    
    // Make sure that s2 has a non-zero coefB
    if (isZero(s2.getCoefB())) {
      LineSegment tmp = s1;
      s1 = s2;
      s2 = tmp;
    }
    
    double a1 = s1.getCoefA();
    double b1 = s1.getCoefB();
    double c1 = -s1.getCoefC();
    
    if (!isZero(a1)) {
      double d = s2.getCoefB() - s2.getCoefA() / a1 * b1;
      if (isZero(d))
        return null;  // lines are parallel
      double y = (-s2.getCoefC() - s2.getCoefA() / a1 * c1) / d;
      double x = (c1 - y * b1) / a1;
      
      return new Point(x, y);

    } else {
      double y = c1 / b1;
      double x = (s2.getCoefC() + s2.getCoefB() * y) / (-s2.getCoefA());
      
      return new Point(x, y);
    }
    
  }
  
  public static Point intersection(LineSegment s1, LineSegment s2) { return intersect(s1, s2); }

  private static boolean isZero(double d) {
    return approxEquals(d, 0.0);
  }

  private static boolean approxEquals(double d1, double d2) {
    return Math.abs(d1 - d2) < EPSILON;
  }
  
}
