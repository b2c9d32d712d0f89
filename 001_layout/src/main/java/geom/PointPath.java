/*
 * Stores an ordered path of Point objects in one DoublyLinkedList and offers views of it: plain
 * and Point-typed cursors, an iterator, Vector and array copies, a reversed copy, indexed segments
 * and the summed length. Constructors fill the list from nothing, a Vector or an array, treating
 * null input as an empty path. SegmentIterator walks consecutive point pairs by keeping the start
 * point in a field while a PointCursor sits on the end point.
 */
package geom;

import java.util.Iterator;
import java.util.Vector;

import app.core.Cursor;
import app.core.ListCell;
import app.core.DoublyLinkedList;

public final class PointPath
{

    public final static PointPath EMPTY = new PointPath();

    /**
     * The path's points in order; every accessor here reads this list, and reversed builds a new
     * one.
     */
    DoublyLinkedList points;

    public PointPath()
    {
	points = new DoublyLinkedList();
    }

    /**
     * Elements are copied in index order without a type check, so a non-Point entry only fails
     * later at a cast such as in toArray or firstPoint.
     */
    public PointPath(Vector initPoints)
    {
	if (initPoints == null)
	{
	    points = new DoublyLinkedList();
	}
	else
	{
	    points = new DoublyLinkedList();
	    for (int i = 0; i < initPoints.size(); i++)
		points.add(initPoints.elementAt(i));
	}
    }

    public PointPath(Point[] lcdArray)
    {
	if (lcdArray == null)
	    points = new DoublyLinkedList();
	else
	    points = new DoublyLinkedList(lcdArray);
    }

    /************************** Public methods *********************************/

    public Cursor cursor()
    {
	return points.cursor();
    }

    public PointCursor pointCursor()
    {
	// Each call wraps a fresh list cursor, so separate PointCursors move independently.
	return new PointCursorAdapter(points.cursor());
    }

    /**
     * Forwards each Cursor method unchanged to the wrapped cursor; currentPoint only adds the cast
     * to Point.
     */
    class PointCursorAdapter implements PointCursor
    {
	Cursor cursor;

	PointCursorAdapter(Cursor cursor)
	{
	    this.cursor = cursor;
	}

	public boolean ok()
	{
	    return cursor.ok();
	}

	public void next()
	{
	    cursor.next();
	}

	public void prev()
	{
	    cursor.prev();
	}

	public void toFirst()
	{
	    cursor.toFirst();
	}

	public void toLast()
	{
	    cursor.toLast();
	}

	public boolean valid()
	{
	    return cursor.valid();
	}

	public void advance()
	{
	    cursor.advance();
	}

	public void remove()
	{
	    cursor.remove();
	}

	public void skip()
	{
	    cursor.skip();
	}

	public Object current()
	{
	    return cursor.current();
	}

	public int size()
	{
	    return cursor.size();
	}

	public Point currentPoint()
	{
	    return (Point) cursor.current();
	}

    }

    public Iterator iterator()
    {
	return points.iterator();
    }

    /** The first point on the path. */
    
    public Point firstPoint()
    {
	return (Point) points.getFirst();
    }

    /** The last point on the path. */
    
    public Point lastPoint()
    {
	return (Point) points.getLast();
    }

    /** Returns a point path as a vector. */

    public Vector toVector()
    {
	Vector v = new Vector(points.size());

	for (Cursor p = this.cursor(); p.valid(); p.advance())
	    v.addElement(p.current());

	return v;
    }

    public Point[] toArray()
    {
	Point[] a = new Point[points.size()];
	int i = 0;

	for (Cursor p = this.cursor(); p.valid(); p.advance())
	    a[i++] = (Point) p.current();

	return a;
    }

    /**
     * A small utility to get a reversed order point path.
     */

    public PointPath reversed()
    {
	Vector v = new Vector();

	// Inserting each point at index 0 reverses the order: path A,B,C gives vector C,B,A.
	for (Cursor p = this.cursor(); p.valid(); p.advance())
	    v.insertElementAt(p.current(), 0);

	return new PointPath(v);
    }

    /**
     * The number of points on the path.
     */

    public int size()
    {
	return points.size();
    }

    public EdgeIterator segments()
    {
	return new SegmentIterator(pointCursor());
    }

    /**
     * Invariant: current is the segment's start point and source rests on its end point, so the
     * iterator is ok only while source is valid. For path A,B,C the constructor leaves current=A
     * with source on B; advance moves to current=B with source on C; a further advance leaves
     * source invalid.
     */
    class SegmentIterator implements EdgeIterator
    {
	PointCursor source;
	Point current;

	SegmentIterator(PointCursor source)
	{
	    current = null;
	    this.source = source;

	    if (this.source.valid())
	    {
		current = this.source.currentPoint();
		this.source.advance();
	    }
	}

	public boolean ok()
	{
	    return hasNext();
	}

	public boolean hasNext()
	{
	    return source.valid();
	}

	public void next()
	{
	    advance();
	}

	public Segment current()
	{
	    return ok() ? nextSegment() : null;
	}

	public int size()
	{
	    return edgeCount();
	}

	/** Steps back one segment; from the first segment the iterator is no longer ok. */
	public void prev()
	{
	    // Stepping back twice reaches the previous segment's start; reading it and stepping
	    // forward once restores the invariant, so current=B at C becomes current=A at B.
	    source.prev();
	    source.prev();

	    if (source.valid())
	    {
		current = source.currentPoint();
		source.next();
	    }
	}

	public void toFirst()
	{
	    source.toFirst();
	    current = null;

	    if (source.valid())
	    {
		current = source.currentPoint();
		source.advance();
	    }
	}

	/** Moves to the last segment; a path of fewer than two points leaves it not ok. */
	public void toLast()
	{
	    source.toLast();
	    // The second-to-last point starts the last segment.
	    source.prev();

	    if (source.valid())
	    {
		current = source.currentPoint();
		source.next();
	    }
	}

	public void advance()
	{
	    current = source.currentPoint();
	    source.advance();
	}

	public void remove()
	{
	    throw new UnsupportedOperationException();
	}

	public void skip()
	{
	    source.skip();

	    if (source.valid())
	    {
		current = source.currentPoint();
		source.advance();
	    }
	}

	public Object nextObject()
	{
	    return nextSegment();
	}

	/**
	 * Throws NullPointerException when either end is missing; current() avoids this by checking
	 * ok() first.
	 */
	public Segment nextSegment()
	{
	    Point tmp = source.currentPoint();

	    if (current == null || tmp == null)
		throw new NullPointerException();
	    else
		return new Segment(current, tmp);
	}

	public int edgeCount()
	{
	    // n points form n-1 segments, and a path of 0 or 1 points has none.
	    if (source.size() < 2)
		return 0;
	    else
		return source.size() - 1;
	}

    }
    
    /**
     * Returns the Nth segment from the start of the point path, or null if
     * there's nothing there.
     */
    
    public Segment segmentAt(int index)
    {
	if (index + 1 > points.size()) return null;
        
	Point a = (Point) points.valueAt(index);
	Point b = (Point) points.valueAt(index + 1);
        
        if (a == null || b == null) return null;
        
	return new Segment(a, b);
    }


    public String toString()
    {
	StringBuffer rVal = new StringBuffer();

	rVal.append("YPointPath:\n");
	for (Cursor p = this.cursor(); p.valid(); p.advance())
	{
	    Point thisPoint = (Point) p.current();
	    rVal.append(thisPoint.toString() + "\n");
	}

	return rVal.toString();
    }

    /**
     * The length of the path, as computed by summing the lengths of the
     * segments.
     */
    
    public double length()
    {
	double sofar = 0;
        
	// Needs at least two points, so the first node exists and the loop has a second point to
	// measure to.
	if (points.size() > 1)
	{
	    Point prev = (Point) points.getFirst();
	    
            
	    // Starts at the second cell and adds the distance from the previous point:
	    // (0,0),(3,4),(3,8) sums 5+4=9.
	    for (ListCell i = points.firstNode().getNext(); i != null; i = i.getNext())
	    {
                Point p = (Point)i.getValue();
                
		sofar += Point.distance(prev,p);
		prev = p;
	    }
	}
        
	return sofar;
    }

}
