/*
 * Stores an edge path as two ports relative to node centers plus an ordered list of absolute
 * bends. Both ports start at Point.ORIGIN, so a new path attaches at both node centers and has no
 * bends.
 */
package app.labellayout;

import java.util.ArrayList;
import java.util.List;

import geom.Point;

/**
 * An edge path kept as two relative ports and a list of absolute bends.
 */
public class EdgePathImpl implements EdgePath {
	private Point sourcePoint = Point.ORIGIN;
	private Point targetPoint = Point.ORIGIN;
	private final List points = new ArrayList();

	public EdgePathImpl() {
	}

	/** A copy of the given path. */
	public EdgePathImpl( EdgePath path ) {
		setSourcePoint( path.getSourcePoint() );
		setTargetPoint( path.getTargetPoint() );
		for( int i = 0; i < path.getPointCount(); i++ ) {
			points.add( path.getPoint( i ) );
		}
	}

	public int getPointCount() {
		return points.size();
	}

	public Point getPoint( int index ) {
		return (Point) points.get( index );
	}

	public void addPoint( double x, double y ) {
		points.add( new Point( x, y ) );
	}

	/**
	 * A new Point replaces the stored one, so a Point returned earlier by getPoint keeps its old
	 * coordinates; an index outside 0 to getPointCount() - 1 makes the list throw.
	 */
	public void setPoint( int index, double x, double y ) {
		points.set( index, new Point( x, y ) );
	}

	/**
	 * The ports are kept; only bends go.
	 */
	public void clearPoints() {
		points.clear();
	}

	public Point getSourcePoint() {
		return sourcePoint;
	}

	public Point getTargetPoint() {
		return targetPoint;
	}

	public void setSourcePoint( Point p ) {
		sourcePoint = p;
	}

	public void setTargetPoint( Point p ) {
		targetPoint = p;
	}

	public String toString() {
		return "source " + sourcePoint + " bends " + points + " target " + targetPoint;
	}
}
