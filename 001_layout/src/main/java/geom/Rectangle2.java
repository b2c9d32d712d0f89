package geom;

/**
 * Specifies a rectangular area on a plane. The location of the Rectangle2 object is equal to
 * its upper left corner. The width and height extend into positive X and Y direction respectively.
 */
public class Rectangle2 extends Dimension2D implements Boundable
{
    /**
     * The X coordinate in user coordinates.
     */
    public final double x;

    /**
     * The Y coordinate in user coordinates.
     */
    public final double y;

    /**
     * This is created lazily by getLocation unless the constructor received one. equals, hashCode
     * and compareTo ignore it.
     */
    private Point location;


    /**
     * Creates an empty rectangle of width 0 and height 0.
     */
    public Rectangle2() {
        super(0, 0);
        x = 0;
        y = 0;
    }

    /**
     * The location is used for the upper left corner
     * of the rectangle, the dimension is used as width and height values.
     * @param dimension the values are copied.
     */
    public Rectangle2(Point location, Dimension2D dimension) {
        super(dimension.width, dimension.height);
        this.x = location.x;
        this.y = location.y;
        // The given Point object itself is kept, and getLocation returns it.
        this.location = location;
    }

    public Rectangle2(double x, double y, double width, double height) {
        super(width, height);
        this.x = x;
        this.y = y;
    }

    /**
     * Gets the X coordinate of the upper left corner of the rectangle.
     */
    public final double getX() {
        return x;
    }

    /**
     * Gets the Y coordinate of the upper left corner of the rectangle.
     */
    public final double getY() {
        return y;
    }

    /**
     * Gets the location of the rectangle. A Point is instantiated only once when the
     * method is used for the first time by a Rectangle2 object.
     */
    public final Point getLocation() {
        if (location == null) {
            location = new Point(x, y);
        }
        return location;
    }

    /**
     * @return this Rectangle2.
     */
    public Rectangle2 self() {
        return this;
    }

    /**
     * A rectangle is its own bounding box.
     */
    public Rectangle2 getBounds() {
        return this;
    }

    /**
     * Checks the containment of an X - Y pair in this rectangle.
     * The containment includes the north-western points.
     */
    public boolean containsXY(double x, double y) {
        // The test is half-open: the left and top edges are inside, the right and bottom edges are
        // not. For [0,0,10,10], (0,0) is contained but (10,5) is not, and a rectangle of width or
        // height 0 contains no point.
        return x >= this.x &&
            x - this.x < width &&
            y >= this.y &&
            y - this.y < height;
    }

    /**
     * Checks the containment of a point in this rectangle.
     * The containment includes the north-western points.
     */
    public boolean containsPoint(Point p) {
        return containsXY(p.x, p.y);
    }

    public boolean contains(Point p) { return containsPoint(p); }

    /**
     * Checks the containment of the given rectangle in this rectangle.
     * The containment includes the north-western points.
     */
    public boolean containsRectangle(Rectangle2 r) {
        return containsBounds(r.x, r.y, r.width, r.height);
    }

    /**
     * Checks the full containment of the give bounds in this rectangle.
     * The containment includes the north-western points.
     */
    public boolean containsBounds(double xCoord, double yCoord, double w, double h) {
        // The far corner may lie on the right and bottom edges, so a rectangle is contained in an
        // equal one.
        return containsXY(xCoord, yCoord) &&
            xCoord + w - this.x <= width &&
            yCoord + h - this.y <= height;
    }

    /**
     * Checks whether the given two rectangles are intersecting.
     */
    public static boolean intersects(Rectangle2 r1, Rectangle2 r2) {
        // The comparisons are strict, so rectangles that only share an edge do not intersect, such
        // as [0,0,10,10] and [10,0,5,5].
        return r1.x + r1.width > r2.x &&
            r1.y + r1.height > r2.y &&
            r1.x < r2.x + r2.width &&
            r1.y < r2.y + r2.height;
    }

    /**
     * Gets a String representation of this Rectangle2.
     * @return the String representation of this Rectangle2.
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        // The format is "[x,y,width,height]", for example "[0.0,0.0,10.0,5.0]".
        sb.append("[").append(x).append(',').append(y).append(',');
        sb.append(width).append(',').append(height).append(']');
        return sb.toString();
    }

    /**
     * Returns a hash code based on the location and the dimension of this object.
     * @return a hash code value for this object.
     */
    public int hashCode() {
        // Shifts bind tighter than XOR. The bits of x, shifted right by one, are XORed with those
        // of y, so equal coordinates do not cancel. The long is then folded into an int and mixed
        // with the size hash shifted left.
        long result = Double.doubleToLongBits(x) >> 1 ^ Double.doubleToLongBits(y);
        return super.hashCode() << 1 ^ (int)(result ^ (result >> 32));
    }

    /**
     * Determines whether or not two Rectangle2 objects are equal. Indicates
     * whether this object is equal to the Rectangle2 object passed as the parameter.
     * @param obj The object to compare with this Rectangle2.
     * @return <code>true</code> if the objects are equal; <code>false</code> otherwise.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof Rectangle2) {
            Rectangle2 r2 = (Rectangle2)obj;
            // Position and size are compared exactly, and the cached location plays no part.
            return r2.x == x && r2.y == y && r2.width == width && r2.height == height;
        }
        return false;
    }

    /**
     * Compares two Rectangles lexigraphically. The comparison is based upon the
     * upper left corner of the rectangle and then upon the dimension.
     * @param o The Object to be compared.
     * @return A negative integer, zero, or a positive integer as the first
     * rectangle is less than, equal to, or greater than the second.
     * @exception ClassCastException if <code>o</code> is not cast able into Rectangle2.
     */
    public int compareTo(Object o) {
        // A non-Rectangle2 throws ClassCastException. Ties in x and y fall through to the
        // Dimension2D comparison of the size.
        final Rectangle2 r2 = (Rectangle2)o;
        if (x < r2.x) return -1;
        else if (x > r2.x) return 1;
        if (y < r2.y) return -1;
        else if (y > r2.y) return 1;
        else return super.compareTo(o);
    }
}
