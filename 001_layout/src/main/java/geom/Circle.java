package geom;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Immutable circle object.
 */
public class Circle implements Comparable
{
    public final double radius;
    public final Point center;


    /**
     * Instantiates a circle with radius r and center at the origin.
     */
    public Circle(double r)
    {
        // Every circle built this way shares the single ORIGIN instance.
        this.center = Point.ORIGIN;
        this.radius = r;
    }

    /**
     * Instantiates a circle through two given points with a given radius r.
     */
    public Circle(Point P, Point Q, double r)
    {
        // The center lies on the perpendicular bisector of PQ. L becomes half the vector between
        // the two points, and M = P + L is taken as their midpoint.
        LineVector L = new LineVector(Q, P);
        L.scale(0.5);
        Point M = LineVector.add(P, L);
        LineVector L1 = LineVector.orthogonal(L);
        final double halfLength = L.length();
        // By Pythagoras the center lies sqrt(r² - h²) from M, where h is half the distance PQ. For
        // P=(0,0), Q=(2,0) and r=√2, that offset is 1. Only the center in the direction of
        // LineVector.orthogonal(L) is built, never its mirror image. If r is less than h, the root
        // is NaN, and so is the center.
        L1.scale(Math.sqrt(r * r - halfLength * halfLength));
        this.center = LineVector.add(M, L1);
        this.radius = r;
    }

    /**
     * Instantiates a circle through the points A, B, and C.
     * An IllegalArgumentException is thrown if A, B, and C are collinear.
     */
    public Circle(Point A, Point B, Point C)
    {
        final double Ax = A.getX();
        final double Ay = A.getY();
        final double Bx = B.getX();
        final double By = B.getY();
        final double Cx = C.getX();
        final double Cy = C.getY();
        // The center comes from the determinant formula as (x/d, y/d). For A=(0,0), B=(2,0),
        // C=(0,2) this gives x = 8, y = 8 and d = 8, so the center is (1,1) and the radius √2.
        final double x = (Ax * Ax + Ay * Ay) * (By - Cy) + (Bx * Bx + By * By) *
            (Cy - Ay) + (Cx * Cx + Cy * Cy) * (Ay - By);
        final double y = -(Ax * Ax + Ay * Ay) * (Bx - Cx) - (Bx * Bx + By * By) *
            (Cx - Ax) - (Cx * Cx + Cy * Cy) * (Ax - Bx);
        // d is twice the cross product of AB and AC. It is zero exactly when the three points are
        // collinear or two of them coincide.
        final double d = 2 * ((Bx - Ax) * (Cy - Ay) - (Cx - Ax) * (By - Ay));
        // The test is exact, so nearly collinear points pass and yield a very distant center and a
        // very large radius.
        if (d == 0) {
            throw new IllegalArgumentException("Points are collinear");
        }
        this.center = new Point(x / d, y / d);
        // The center is equally far from all three points, so the distance to A is the radius.
        this.radius = Point.distance(this.center, A);
    }

    /**
     * Instantiates a circle with center c and radius r.
     */
    public Circle(Point c, double r)
    {
        this.center = c;
        this.radius = r;
    }


    /**
     * Returns the center of the circle.
     */
    public Point getCenter()
    {
        return this.center;
    }

    /**
     * Returns the radius of the Circle.
     */
    public final double getRadius()
    {
        return this.radius;
    }


    /**
     * Intersects the circle with a horizontal line.
     * If the line and the circle have no mutual points,
     * <code>null</code> is returned (!), otherwise, an array
     * containing one or two points is returned.
     */
    public Point[] intersectWithHorizontal(double y)
    {
        // Substituting y into (X - cx)² + (y - cy)² = r² gives X² + qX + k = 0. p = q²/4 - k is
        // the quarter discriminant, so the roots are cx ± sqrt(p). For center (0,0), r = 5 and y =
        // 3, p is 16, giving (-4,3) and (4,3).
        final double q = -2 * center.getX();
        final double p = q*q/4 - (center.getX()*center.getX() + y*y - 2*center.getY()*y +
            center.getY()*center.getY() - radius*radius);

        if (p < 0) {
            return null;
        } else if (p == 0) {
            final Point[] retVal = new Point[1];
            retVal[0] = new Point(-q/2, y);
            return retVal;
        } else {
            final Point[] retVal = new Point[2];
            double D = Math.sqrt(p);
            // The point with the smaller X comes first.
            retVal[0] = new Point(-q/2 - D, y);
            retVal[1] = new Point(-q/2 + D, y);
            return retVal;
        }
    }

    /**
     * Intersects the circle with a vertical line.
     * If the line and the circle have no mutual points,
     * <code>null</code> is returned (!), otherwise, an array
     * containing one or two points is returned.
     */
    public Point[] intersectWithVertical(double x)
    {
        // This is the same quadratic as intersectWithHorizontal with the axes swapped, so the
        // roots are Y values.
        final double q = -2 * center.getY();
        final double p = q*q/4 - (center.getY()*center.getY() + x*x - 2*center.getX()*x +
            center.getX()*center.getX() - radius*radius);

        if (p < 0) {
            return null;
        } else if (p == 0) {
            final Point[] retVal = new Point[1];
            retVal[0] = new Point(x, -q/2);
            return retVal;
        } else {
            final Point[] retVal = new Point[2];
            double D = Math.sqrt(p);
            // The point with the smaller Y comes first.
            retVal[0] = new Point(x, -q/2 - D);
            retVal[1] = new Point(x, -q/2 + D);
            return retVal;
        }
    }

    /**
     * Intersects the circle with an infinite line 'g'.
     * If the line and the circle have no mutual points,
     * <code>null</code> is returned (!), otherwise, an array
     * containing one or two points is returned.
     */
    public Point[] intersectWithLine(LineSegment g)
    {
        // The line is taken as a·x + b·y + c = 0, which the solutions below are computed from.
        final double a = g.getA();
        final double b = g.getB();
        final double c = g.getC();
        final double xex = center.getX();
        final double yex = center.getY();

        if (g.getA() == 0) { // Horizontale Gerade
            // With a = 0 the line is y = -c/b. The quadratic in X matches intersectWithHorizontal,
            // since (c/b + yex)² equals (y - yex)².
            final double y = -c / b;
            final double q = -2*xex;
            final double p = q*q/4 - ((c / b + yex)*(c / b + yex) - radius * radius + xex*xex);
            if (p < 0) {
                return null;
            } else if (p == 0) {
                final Point[] retVal = new Point[1];
                retVal[0] = new Point(-q/2, y);
                return retVal;
            } else {
                final Point[] retVal = new Point[2];
                double D = Math.sqrt(p);
                retVal[0] = new Point(-q/2 - D, y);
                retVal[1] = new Point(-q/2 + D, y);
                return retVal;
            }
        } else {
            // Here x = (-b·y - c)/a is substituted into the circle equation, giving a quadratic in
            // y with leading coefficient 1 + b²/a². Dividing the linear and constant terms by it
            // normalizes the quadratic, so p is again the quarter discriminant.
            final double q = (2 * b * c + 2 * b * a * xex) / (a * a) - 2 * yex;
            final double qr = q / (1 + b * b / (a * a));
            final double p = qr * qr / 4 - ( (c * c / (a * a)) +
                2 * c * xex / a +
                xex * xex +
                yex * yex -
                radius * radius) / (1 + b * b / (a * a));

            if (p < 0) {
                return null;
            } else if (p == 0) {
                final Point[] retVal = new Point[1];
                final double y = -qr / 2;
                // Once y is known, X follows from the line equation.
                retVal[0] = new Point((-b * y - c) / a, y);
                return retVal;
            } else {
                final Point[] retVal = new Point[2];
                double D = Math.sqrt(p);
                {
                    // The points are ordered by ascending y.
                    final double y = -qr / 2 - D;
                    retVal[0] = new Point((-b * y - c) / a, y);
                }
                {
                    final double y = -qr / 2 + D;
                    retVal[1] = new Point((-b * y - c) / a, y);
                }
                return retVal;
            }
        }
    }

    /**
     * Intersects the circle with the border of the box given by its
     * upper left corner and its size.
     * If the circle and the border have no mutual points,
     * <code>null</code> is returned (!), otherwise, an array
     * containing the intersection points is returned. Exactly two
     * points are ordered by their angles relative to the box center.
     */
    public Point[] intersectWithBox(Point upperLeft, Dimension2D size)
    {
        Vector lessenCorrect = null;
        final Vector correctPoints = new Vector(2);

        // These are the top and bottom edges, the lines y = upperLeft.y and y = upperLeft.y +
        // height.
        final Vector lessenPoints = new Vector(4);
        Point[] lessenIntersection;
        lessenIntersection = intersectWithHorizontal(upperLeft.getY());
        if (lessenIntersection != null) {
            for (int i = 0; i < lessenIntersection.length; i++) {
                lessenPoints.addElement(lessenIntersection[i]);
            }
        }

        lessenIntersection = intersectWithHorizontal(upperLeft.getY() + size.getHeight());
        if (lessenIntersection != null) {
            for (int i = 0; i < lessenIntersection.length; i++) {
                lessenPoints.addElement(lessenIntersection[i]);
            }
        }

        for (Enumeration en = lessenPoints.elements(); en.hasMoreElements();) {
            final Point curPoint = (Point)en.nextElement();
            // Both bounds are inclusive, so points at a corner are kept.
            if ( (curPoint.getX() >= upperLeft.getX()) &&
                (curPoint.getX() <= upperLeft.getX() + size.getWidth()) ) {
                correctPoints.addElement(curPoint);
            }
        }

        lessenCorrect = new Vector(4);

        // These are the left and right edges. Their points are kept when y lies within the box,
        // again inclusively.
        lessenIntersection = intersectWithVertical(upperLeft.getX());
        if (lessenIntersection != null) {
            for (int i = 0; i < lessenIntersection.length; i++) {
                lessenCorrect.addElement(lessenIntersection[i]);
            }
        }

        lessenIntersection = intersectWithVertical(upperLeft.getX() + size.getWidth());
        if (lessenIntersection != null) {
            for (int i = 0; i < lessenIntersection.length; i++) {
                lessenCorrect.addElement(lessenIntersection[i]);
            }
        }

        // A circle passing exactly through a corner yields that corner here and again from a
        // horizontal edge, so the result can hold the same point twice.
        for (Enumeration en = lessenCorrect.elements(); en.hasMoreElements();) {
            final Point curPoint = (Point)en.nextElement();
            if ( (curPoint.getY() >= upperLeft.getY()) &&
                (curPoint.getY() <= upperLeft.getY() + size.getHeight()) ) {
                correctPoints.addElement(curPoint);
            }
        }

        // No edge point means the circle lies wholly inside the box, wholly outside it, or
        // encloses it.
        if (correctPoints.size() == 0) {
            return null;
        }


        final Point[] retVal = new Point[correctPoints.size()];
        // Only a pair of points is reordered. Any other count keeps the collection order: top
        // edge, bottom edge, left edge, right edge.
        if (correctPoints.size() == 2) {
            Point a = (Point)correctPoints.elementAt(0);
            Point b = (Point)correctPoints.elementAt(1);
            LineVector xaxis = new LineVector(1, 0);
            // The box center and both points are taken as vectors from the origin. Each point's
            // angle to the x axis is compared after subtracting the center's angle with
            // AngleMath.add.
            LineVector ka = new LineVector(upperLeft.getX() + size.getWidth()/2,
                upperLeft.getY() + size.getHeight()/2);
            LineVector aa = new LineVector(a.getX(), a.getY());
            LineVector ba = new LineVector(b.getX(), b.getY());

            double kak = LineVector.angle(xaxis, ka);
            double aak = LineVector.angle(xaxis, aa);
            double bak = LineVector.angle(xaxis, ba);

            if (AngleMath.add(aak, -kak) < AngleMath.add(bak, -kak)) {
                retVal[0] = a;
                retVal[1] = b;
            } else {
                retVal[0] = b;
                retVal[1] = a;
            }
        } else {
            for (int i = 0; i < correctPoints.size(); i++) {
                retVal[i] = (Point)correctPoints.elementAt(i);
            }
        }
        return retVal;
    }


    public boolean equals(final Object o)
    {
        if (this == o) {
            return true;
        } else if (!(o instanceof Circle)) {
            return false;
        }
        final Circle c = (Circle)o;
        // The comparison is exact, with no tolerance.
        return ( (c.radius == this.radius) && (c.center.equals(this.center)) );
    }

    public int hashCode()
    {
        // Only the low 32 bits of the radius bit pattern take part, because the int cast drops the
        // sign, the exponent and the high mantissa bits.
        return this.center.hashCode() ^ (int)Double.doubleToLongBits(radius);
    }

    public int compareTo(final Object o)
    {
        // A non-Circle argument throws ClassCastException. Circles are ordered by center x, then
        // center y, then radius.
        final Circle o2 = (Circle)o;
        if (this.center.x < (o2).center.x) {
            return -1;
        }
        if (this.center.x > (o2).center.x) {
            return 1;
        }
        if (this.center.y < (o2).center.y) {
            return -1;
        }
        if (this.center.y > (o2).center.y) {
            return 1;
        }
        if (this.radius > o2.radius) {
            return 1;
        }
        if (this.radius < o2.radius) {
            return -1;
        }
        return 0;
    }
}
