package geom;

/**
 * Specifies a position on a plane.
 * Point values are stored as double values.
 */
public final class Point implements Comparable {
    /**
     * The X coordinate of the point.
     */
    public final double x;
    /**
     * The Y coordinate of the point.
     */
    public final double y;

    /**
     * The origin point {0,0}.
     */
    public final static Point ORIGIN = new Point(0, 0);

    /**
     * Creates the point specified by (0,0).
     */
    public Point() {
        x = 0;
        y = 0;
    }

    /**
     * Creates the point specified by (x,y).
     */
    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Returns the X coordinate of this point.
     * @return the X coordinate of this point.
     */
    public final double getX() {
        return this.x;
    }

    /**
     * Returns the Y coordinate of this point.
     * @return the Y coordinate of this point.
     */
    public final double getY() {
        return this.y;
    }

    /**
     * Determines the distance between two points.
     * @param x2 the X coordinate of the point to be calculated with as second value.
     * @param y2 the Y coordinate of the point to be calculated with as second value.
     * @return the distance between the two points.
     * @see #distance(Point,Point)
     */
    public double distanceTo(double x2, double y2) {
        final double dx = (x2 - x);
        final double dy = (y2 - y);
        // From (0,0) to (3,4) the result is 5.
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Determines the distance between two points.
     * @param p2 the point to be calculated with as second value.
     * @return the distance between this point and p2.
     * @see #distance(Point,Point)
     */
    public double distanceTo(Point p2) {
        final double dx = (x - p2.x);
        final double dy = (y - p2.y);
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Calculates the distance between two points */
    public static double distance(Point p1, Point p2) {
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) +
            (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * Calculates the distance between two points given by their coordinates.
     */
    public static double distance(double x1, double y1, double x2, double y2) {
        final double dx = (x1 - x2);
        final double dy = (y1 - y2);
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Adds the coordinates of two points. */
    public static Point add(Point a, Point b)
    {
        // Both points are treated as vectors, so (1,2) plus (3,4) gives (4,6).
        return new Point(a.x + b.x, a.y + b.y);
    }



    /** A convenience method to optain the midpoint between two given points */
    public static Point midpoint(Point p1, Point p2) {
        return new Point((p1.x + p2.x) / 2,
            (p1.y + p2.y) / 2);
    }

    /** Mirrors a point {x, y} at the diagonal */
    public static Point swapCoordinates(Point p) {
        // This mirrors at the line y = x, so (2,5) becomes (5,2).
        return new Point(p.y, p.x);
    }

    /**
     * Convenience method to translate a Point.
     * The point data of the object in use are not changed.
     * The translated point is returned.
     */
    public Point translate(double dx, double dy) {
        return new Point(this.x + dx, this.y + dy);
    }

    /**
     * Determines whether or not two points are equal. Two instances of
     * Point are equal if the values of their x and y member fields, representing
     * their position in the coordinate space, are the same.
     * @param obj an object to be compared with this Point object.
     * @return <code>true</code> if the object to be compared is an instance of Point
     * and has the same values; <code>false</code> otherwise.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof Point) {
            Point p2 = (Point)obj;
            // The comparison is exact. Points that differ only by rounding are unequal, and a NaN
            // coordinate makes a point unequal to every other Point object.
            return (this.x == p2.x) && (this.y == p2.y);
        }

        return false;
    }

    /**
     * Returns a hash code for this Point object, computed from the bit
     * patterns of both coordinates.
     *
     * @return a hash code for this Point object.
     */
    public int hashCode() {
        // Shifting x left by one keeps (a,b) and (b,a) from always hashing alike, as a plain XOR
        // would. The high and low halves are then folded into the int.
        final long result = Double.doubleToLongBits(this.x) << 1 ^
            Double.doubleToLongBits(y);
        return (int) (result >> 32 ^ result);
    }

    /**
     * @return A string describing this object
     */
    public String toString() {
        return "X: " + x + " Y: " + y;
    }

    /**
     * Compares this <code>Point</code> to the specified <code>Object</code>
     * lexicographically, first by the X and then by the Y coordinate.
     *
     * @param      obj   the <code>Point</code> to compare this
     *                   <code>Point</code> against.
     * @return     a negative integer, zero, or a positive integer as this point
     *             is less than, equal to, or greater than the given one.
     * @exception  ClassCastException if <code>obj</code> is not a Point.
     */
    public int compareTo(Object obj) {
        // Comparing an object with itself returns 0 at once. Otherwise a non-Point throws
        // ClassCastException at the cast.
        if (this == obj) return 0;
        final Point p2 = (Point) obj;
        if (x < p2.x) return -1;
        else if (x > p2.x) return 1;
        if (y < p2.y) return -1;
        else if (y > p2.y) return 1;
        else return 0;
    }
}
