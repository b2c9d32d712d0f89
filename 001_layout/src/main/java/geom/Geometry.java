package geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import app.core.DoublyLinkedList;

/** 
  * Computational geometry routines.
  */
public final class Geometry
{
    private Geometry() {}
    
    /** Returns a positive value if <i>c</i> is left of <i>(a,b)</i>, a
      * negative value if it is right of it and zero if the points are collinear.
      */
    public static int orientation(Point a, Point b, Point c)
    {
        return crossSign(a.x, a.y, b.x, b.y, c.x, c.y);
    }
    
    
    /** Returns the sign of the cross product of the difference vectors.
      * @return -1 if c is to the right of a->b, 0 if a, b and c are collinear,
      * +1 if c is to the left of a->b.
      */
    public static int crossSign(double ax, double ay, double bx, double by, double cx,
                                double cy)
    {
        // This is (c-a) x (b-a), the negated usual cross product, hence the flipped signs below.
        // For a=(0,0), b=(1,0), c=(0,1) the area is -1 and the result is +1 (left).
        double area   = ((cx-ax)*(by-ay) - (cy-ay)*(bx-ax));
        // The zero test is exact, so nearly collinear points can still come out as +1 or -1 from
        // rounding.
        return (area < 0) ? 1 : ((area > 0) ? -1 : 0);
    }
    
    /** Convenience routine: is this a leftward turn? */
    public static boolean isLeftTurn(Point a, Point b, Point c)
    {
        return orientation(a,b,c) >  0;
    }
    
    /** Convenience routine: is this a rightward turn? */
    public static boolean isRightTurn(Point a, Point b, Point c)
    {
        return orientation(a,b,c) <  0;
    }
    
    /** Convenience routine: is this collinear? */
    public static boolean isCollinear(Point a, Point b, Point c)
    {
        return orientation(a,b,c) == 0;
    }
    
    /**
     * Tests whether point <i>d</i> lies in the circle through <i>a</i>,
     * <i>b</i> and <i>c</i>. For <i>orientation(a,b,c) > 0</i> the result is
     * 1 if <i>d</i> lies inside, -1 if outside and 0 if the four points are
     * cocyclic.
     */
    public static int inCircle(Point a, Point b, Point c, Point d)
    {
        /* translate the points so that a is the origin */
        double bax = b.x - a.x, bay = b.y - a.y;
        double aLen = (bax * bax + bay * bay);
        double cax = c.x  - a.x, cay = c.y - a.y;
        double cLen = (cax * cax + cay * cay);
        
        // These are cofactors of the lifted 3x3 determinant, with a moved to the origin. For
        // a=(0,0), b=(1,0), c=(0,1): x=1, y=1, z=-1. Then d=(0.5,0.5) gives 0.5 (inside) and
        // d=(2,2) gives -4 (outside).
        double x = (cay * aLen) - (bay * cLen);
        double y = (bax * cLen) - (cax * aLen);
        double z = (bay * cax)  - (bax * cay);
        
        /* Check against translated dPt */
        double dax = d.x - a.x, day = d.y - a.y, dArea = (x * dax + y * day + z * (dax * dax + day * day));
        
        return dArea != 0 ? (dArea > 0 ? 1 : -1) : 0;
    }
    
    
    /**
     * Return the convex hull of the points contained in points.
     * @param points A <i>DoublyLinkedList</i> of Point objects.
     * @return A DoublyLinkedList containing the points on the hull.
     */
    
    public static DoublyLinkedList convexHull(DoublyLinkedList points)
    {
        return ConvexHull.convexHull ( points );
    }
    
    public static double toRadians(double degrees)
    {
        return degrees / 180.0 * Math.PI;
    }
    
    public static double toDegrees(double radians)
    {
        return radians * 180.0 / Math.PI;
    }
    
    /**
     * Checks two segments for intersection.
     * 
     * <p>
     * The function tests the side of each segment's endpoints relative to the
     * other segment. It also counts an intersection at shared endpoints.
     * 
     * @param x1 Endpoint 1 of segment 1.
     * @param y1 Endpoint 1 of segment 1.
     * @param x2 Endpoint 2 of segment 1.
     * @param y2 Endpoint 2 of segment 1.
     * @param x3 Endpoint 1 of segment 2.
     * @param y3 Endpoint 1 of segment 2.
     * @param x4 Endpoint 2 of segment 2.
     * @param y4 Endpoint 2 of segment 2.
     */
    
    public static boolean segmentsIntersect(double x1, double y1, double x2,
                                            double y2, double x3, double y3, double x4, double y4)
    {
        // Each product is at most zero when the two tested points lie on different sides of the
        // other segment or touch it. For the collinear segments (0,0)-(2,0) and (3,0)-(4,0), both
        // points report +1, so the result is false.
        return (orientationSide(x1, y1, x2, y2, x3, y3)
                * orientationSide(x1, y1, x2, y2, x4, y4) <= 0.0)
                && (orientationSide(x3, y3, x4, y4, x1, y1)
                * orientationSide(x3, y3, x4, y4, x2, y2) <= 0.0);
    }
    
    /**
     * Finds on which side of the segment from p1 to p2 the point p3 lies.
     * 
     * <p>
     * Returns -1 or +1 for the two sides. For collinear points, 0 is returned
     * if p3 lies on the segment, +1 if it lies beyond p2 and -1 if it lies
     * before p1.
     * 
     * @param x1 Endpoint 1 of segment
     * @param y1 Endpoint 1 of segment
     * @param x2 Endpoint 2 of segment
     * @param y2 Endpoint 2 of segment
     * @param x3 Test point
     * @param y3 Test point
     */
    
    static int orientationSide(double x1, double y1, double x2, double y2,
                               double x3, double y3)
    {
        double xForce = (x2 - x1); // components of force
        double yForce = (y2 - y1);
        
        double xVec = (x3 - x1); // components of cross-product vector
        double yVec = (y3 - y1);
        
        // Here p1=(0,0), p2=(1,0), p3=(0,1) gives det = -1, the opposite sign convention to
        // crossSign.
        double det = xVec * yForce - yVec * xForce;
        
        if (det == 0.0) // ok, so the cross-product was zero
        {
            // A negative dot product puts p3 before p1. Zero means p3 equals p1, or the segment
            // has zero length, in which case every p3 returns 0.
            det = (xVec * xForce + yVec * yForce); // force DOT cross-product
            
            if (det > 0.0) // point lies along the force vector - perpendicular to
                // cross-prod
            {
                // This is (p3 - p2) . (p2 - p1): negative lies between the ends, zero is at p2,
                // and positive lies beyond p2.
                det = (xVec - xForce) * xForce + (yVec - yForce) * yForce;
                
                if (det < 0.0) // ok it's a colinear hit!
                    det = 0.0; // special case to make return value correct
            }
        }
        
        return (det < 0.0 ? -1 : (det > 0.0 ? +1 : 0));
    }
    
    /**
     * Returns the point on the segment from (x1,y1) to (x2,y2) that is closest
     * to the point (px,py).
     * 
     * @param px Test point
     * @param py Test point
     * @param x1 Endpoint 1 of segment
     * @param y1 Endpoint 1 of segment
     * @param x2 Endpoint 2 of segment
     * @param y2 Endpoint 2 of segment
     */
    
    public static Point closestPointOnSegment(double px, double py, double x1,
                                              double y1, double x2, double y2)
    {
        // Find the dot-product
        double forceX = x2 - x1;
        double forceY = y2 - y1;
        double forceDotForce = forceX * forceX + forceY * forceY;
        
        // A zero-length segment leaves eps at 0 and returns (x1,y1).
        double eps = 0.0;
        
        // also handles case where p1 is coincident with p2
        if (forceDotForce != 0.0)
        {
            double vecX = px - x1;
            double vecY = py - y1;
            
            // The projection parameter is clamped to [0,1]. For segment (0,0)-(4,0), p=(1,3) gives
            // 0.25, so (1,0); p=(6,1) gives 1.5, clamped to 1, so (4,0).
            eps = Math.min(1.0, Math.max(0.0, (forceX * vecX + forceY * vecY) / forceDotForce));
        }
        
        // Compute the point
        
        double s = 1.0 - eps;
        double t = eps;
        
        double x = x1 * s + x2 * t;
        double y = y1 * s + y2 * t;
        
        return new Point(x,y);
    }
    
    public static double distanceToSegment(double px, double py, double x1,
                                           double y1, double x2, double y2)
    {
        return closestPointOnSegment(px, py, x1, y1, x2, y2).distanceTo(px,py);
    }
    
    
    /** Make <i>dest</i> the union of rectangles <i>src</i> and <i>src2</i>.
     *
     * @param src A Rectangle2D
     * @param src2 Another Rectangle2D
     * @param dest The destination Rectangle2D
     * @return The <i>dest</i> object
     * @see java.awt.geom.Rectangle2D
     */
    
    public static Rectangle2D unionRect(Rectangle2D src, Rectangle2D src2,
                                        Rectangle2D dest)
    {
        if (dest == null)
            dest = new Rectangle2D.Double();
        // When dest is src2, setting it from src first would overwrite src2 before it is read, so
        // this branch merges src into it instead. Negative width or height marks an empty
        // rectangle, which the union ignores.
        if (dest != src2)
        {
            dest.setRect(src);
            if (dest.getWidth() < 0 || dest.getHeight() < 0)
                dest.setRect(src2);
            else if (src2.getWidth() >= 0 && src2.getHeight() >= 0)
                dest.add(src2);
        }
        else
        {
            if (dest.getWidth()<0 || dest.getHeight()<0)
                dest.setRect(src);
            else if (src.getWidth() >= 0 && src.getHeight() >= 0)
                dest.add(src);
        }
        return dest;
    }
    
    /** Intersection of <i>src</i> with <i>src2</i>. Intersection is returned in
     * <i>dest</i>. If <i>dest</i> is null, a new Rectangle is created. If either
     * <i>src</i> or <i>src2</i> have negative width or height, the resulting
     * rectangle has negative width and height.
     *
     * @param src A Rectangle2D
     * @param src2 Another Rectangle2D
     * @param dest Return value, or null.
     */
    public static Rectangle2D intersectRect(Rectangle2D src, Rectangle2D src2,
                                            Rectangle2D dest)
    {
        if (dest == null)
            dest = new Rectangle2D.Double(0,0, -1,-1);
        
        double sx = src.getX(), sx2 = src2.getX();
        double sy = src.getY(), sy2 = src2.getY();
        double sw = src.getWidth(), sw2 = src2.getWidth();
        double sh = src.getHeight(), sh2 = src2.getHeight();
        
        // Any empty input yields the empty marker (0,0,-1,-1).
        if (sw < 0 || sh < 0 || sw2 < 0 || sh2 < 0)
            dest.setRect(0,0,-1,-1);
        else
        {
            double minx = Math.max(sx,sx2), miny = Math.max(sy, sy2);
            // Disjoint inputs give a negative size, for example x ranges [0,2] and [3,5] give
            // width 2 - 3 = -1, which unionRect treats as empty.
            dest.setRect(minx, miny, Math.min(sx+sw, sx2+sw2) - minx,
                         Math.min(sy+sh, sy2+sh2) - miny);
        }
        return dest;
    }
    
    /** Trace the outline of a rectangle through a transform,
     * then work out the bounds of the shape delimited by the points.
     *
     * @param x The x coordinate of the rectangle
     * @param y The y coordinate of the rectangle
     * @param w The width of the rectangle
     * @param h The height of the rectangle
     * @param xform The AffineTransform by which to transform the rectangle
     * @param dest Return value, or null.
     * @return The bounds of the 4 transformed outline points, enlarged by 2 on each side
     */
    public static Rectangle2D transformedBounds(double x, double y, double w, double h, AffineTransform xform,
                                                Rectangle2D dest)
    {
        // We contstruct a rectangular path, and transform that
        double[] ords = new double[8];
        
        // The corners are stored in the order (x,y), (x+w,y), (x,y+h), (x+w,y+h).
        ords[0] = x;   ords[1] = y;
        ords[2] = x+w; ords[3] = y;
        ords[4] = x;   ords[5] = y+h;
        ords[6] = ords[2];
        ords[7] = ords[5];
        
        // Transforms the four coordinate pairs in place.
        xform.transform(ords, 0, ords, 0, ords.length/2);
        
        // now work out the bounds from the transformed path points
        
        if (dest==null)
            dest = new Rectangle2D.Double(ords[0],ords[1], 0,0);
        else
            dest.setRect(ords[0],ords[1], 0,0);
        
        int l = ords.length-1;
        // Starts from the first corner and adds the other three at i = 2, 4 and 6.
        for (int i = 2; i < l; i+=2)
            dest.add(ords[i], ords[i+1]);
        
        // make the resulting rect slightly larger on all sides
        
        dest.setRect(Math.floor(dest.getX())-2,Math.floor(dest.getY())-2,
                     Math.ceil(dest.getWidth())+4, Math.ceil(dest.getHeight())+4);
        
        return dest;
    }
};
