/*
 * Straight segment between two points with a cached slope and intercept, a bounding box,
 * Cohen-Sutherland tests against rectangles and small squares around points, and an intersection
 * of two segments. The spans used by containsX and containsY leave out a margin of EPSILON at each
 * end, so intersection ignores meetings at or very near endpoints.
 */
package geom;

public class Segment implements Boundable {

  private Point start;
  private Point end;
  private double slope;
	private double intercept;
  
  private static double EPSILON = 0.00000001;
  
  public Segment(Point p1, Point p2) {
    start = p1;
    end = p2;
    
    // Exact equality of x selects the vertical case; the slope takes the sign of the y direction
    // and the intercept is NaN, which intersection rejects for s2.
    if (end.x == start.x) {
      // If vertical, use the largest finite slope
      if (start.y < end.y) {
        slope = Double.MAX_VALUE;
        intercept = Double.NaN;
      } else {
        slope = -Double.MAX_VALUE;
        intercept = Double.NaN;
      }        
    } else {
      slope = (end.y - start.y) / (end.x - start.x);
      intercept = start.y - (start.x * slope);
    }
  }

  public Point getStart() {
    return start;
  }
  
  public Point getEnd() {
    return end;
  }

  public Point start() { return getStart(); }

  public Point end() { return getEnd(); }
  
  /**
   * Compares the argument against the y span: true only when it lies strictly inside the
   * endpoints' y range shrunk by EPSILON at both ends.
   */
  public boolean containsX(double x) {
    if (start.y < end.y) {
      return (x > (start.y + EPSILON) && x < (end.y - EPSILON));
    } else {
      return (x > (end.y + EPSILON) && x < (start.y - EPSILON));
    }
  }
  
  public boolean containsY(double y) {
    if (start.x < end.x) {
      return (y > (start.x + EPSILON) && y < (end.x - EPSILON));
    } else {
      return (y > (end.x + EPSILON) && y < (start.x - EPSILON));
    }
  }
  
  public double getIntercept() {
    return intercept;
  }
	
  public double getSlope() {
    return slope;
  }
  
  public double length() {
    return this.asVector().length();
  }
  
  /**
   * Width and height are never negative, since the smaller coordinate of each axis is taken as the
   * origin.
   */
  public Rectangle2 getBounds() {
    double minX;
    double maxX;
    double minY;
    double maxY;
    
    minX = start.x < end.x ? start.x : end.x;
    maxX = start.x > end.x ? start.x : end.x;
    minY = start.y < end.y ? start.y : end.y;
    maxY = start.y > end.y ? start.y : end.y;

    return new Rectangle2(minX, minY, maxX - minX, maxY - minY);
  }

  public boolean intersectsRectangle(Rectangle2 rect) {
    return clipSegment(rect, start.x, start.y, end.x, end.y);
  }

  public boolean intersects(Rectangle2 rect) { return intersectsRectangle(rect); }
  
  public boolean touchesPoint(Point p) {
    // Square of side 2 * EPSILON centred on p, so the point counts when the segment passes within
    // EPSILON of it on each axis.
    return clipSegment(new Rectangle2(p.x - EPSILON, p.y - EPSILON, 2 * EPSILON, 2 * EPSILON), this.start.x, this.start.y, this.end.x, this.end.y);
  }

  public boolean containsPoint(Point p) { return touchesPoint(p); }

  public boolean nearPoint(Point p) {
    // Same with a square of side 0.02, that is within 0.01 on both x and y.
    return clipSegment(new Rectangle2(p.x - .01, p.y - .01, .02, .02), this.start.x, this.start.y, this.end.x, this.end.y);
  }

  public static final boolean rectangleIntersects(Rectangle2 rect, Point p1, Point p2) {
    return clipSegment(rect, p1.x, p1.y, p2.x, p2.y);
  }
  
  /**
   * Cohen-Sutherland test whether the segment from (x1, y1) to (x2, y2)
   * meets the rectangle.
   */
  public static final boolean clipSegment(Rectangle2 rect, double x1, double y1, double x2, double y2) {
    double wx1 = rect.getX();
    double wy1 = rect.getY();
    double wx2 = wx1 + rect.getWidth();
    double wy2 = wy1 + rect.getHeight();
    double ax = x1;
    double ay = y1;
    double dx = x2;
    double dy = y2;

    int ac = outcode(wx1, wy1, wx2, wy2, ax, ay);
    if (ac == 0)
      return true;
    int dc = outcode(wx1, wy1, wx2, wy2, dx, dy);
    if (dc == 0)
      return true;
    while (ac != 0) {
      // Both points outside on a common side means the whole segment misses.
      if ((ac & dc) != 0)
        return false;
      // Moves the outside point along the segment onto the boundary line it lies beyond, then
      // recomputes its code; e.g. rectangle (0,0,10,10) and segment (-5,5) to (15,5): codes 1 and
      // 2 share no bit, the point moves to (0,5), its code becomes 0 and the result is true.
      if ((ac & 3) != 0) {
        // left or right of the rectangle
        double x = wx1;
        if ((ac & 2) != 0) {
          x = wx2;
        }
        ay = ay + (x - ax) * (dy - ay) / (dx - ax);
        ax = x;
      } else {
        double y = wy1;
        if ((ac & 8) != 0) {
          y = wy2;
        }
        ax = ax + (y - ay) * (dx - ax) / (dy - ay);
        ay = y;
      }
      ac = outcode(wx1, wy1, wx2, wy2, ax, ay);
    }

    return true;
  }
  
  /**
   * Region code of a point: 1 below minimum x, 2 above maximum x,
   * 4 below minimum y, 8 above maximum y.
   */
  private static int outcode(double wx1, double wy1, double wx2, double wy2, double x, double y) {
    int t = 0;

    if (x < wx1) {
      t |= 1;
    } else if (x > wx2) {
      t |= 2;
    }
    if (y < wy1) {
      t |= 4;
    } else if (y > wy2) {
      t |= 8;
    }
    return t;
  }

  public static Point intersection(Segment s1, Segment s2) {
    
    // A vertical s2 is swapped into s1 so the vertical case is handled in one place.
    if (Math.abs(s2.getStart().x - s2.getEnd().x) < EPSILON) {
      Segment tmpS = s1;
      s1 = s2;
      s2 = tmpS;
    }
    
    if (Math.abs(s1.getStart().x - s1.getEnd().x) < EPSILON) {
      // The vertical x must lie strictly inside the other segment's x span; a second vertical
      // segment has an empty span once the margin is removed, so two vertical segments give null.
      if (s2.containsY(s1.getStart().x)) {
        double m = s2.getSlope();
        if (Double.isInfinite(m) || Double.isNaN(m))
          return null;
        double b = s2.getIntercept();
        if (Double.isInfinite(b) || Double.isNaN(b))
          return null;
        double y = s2.getIntercept() + (s2.getSlope() * s1.getStart().x);
        if (s1.containsX(y))
          return new Point(s1.getStart().x, y);
        else
          return null;
      } else {
        return null;
      }
    }
    
    double m1 = s1.getSlope();
    double m2 = s2.getSlope();
    
    // Equal slopes, whether parallel or collinear, give null even when the segments overlap.
    if (m1 == m2)
      return null;
    
    double b1 = s1.getIntercept();
    double b2 = s2.getIntercept();
    
    // Solves m1 x + b1 = m2 x + b2; e.g. (0,0)-(2,2) and (0,2)-(2,0) have slopes 1 and -1 and
    // intercepts 0 and 2, so x = 1 and the point is (1,1).
    double x = (b2 - b1) / (m1 - m2);
    if(s1.containsY(x) && s2.containsY(x))
      return new Point(x, x * m1 + b1);
    else
      return null;
    
  }
  
  /**
   * End minus start, so the vector points from start to end.
   */
  public LineVector asVector() {
    return new LineVector(end, start);
  }

  public LineSegment toLineEquation() {
    return new LineSegment(end, start);
  }
  
  public String toString() {
    return new StringBuffer().append("SP: ").append(start.toString()).append(" TP: ").append(end.toString()).toString();
  }
  
}
