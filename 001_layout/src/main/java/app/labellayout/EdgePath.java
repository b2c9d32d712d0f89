package app.labellayout;

import geom.Point;

/**
 * The layout path of an edge: a source and a target port, each relative to the center of its
 * node, and the bends in between in absolute coordinates, from source to target.
 */
public interface EdgePath {
	int getPointCount();

	/** The bend at the given index. */
	Point getPoint( int index );

	/** Appends a bend. */
	void addPoint( double x, double y );

	void setPoint( int index, double x, double y );

	/** Removes all bends; the ports stay. */
	void clearPoints();

	/** The source port, relative to the center of the source node. */
	Point getSourcePoint();

	/** The target port, relative to the center of the target node. */
	Point getTargetPoint();

	void setSourcePoint( Point p );

	void setTargetPoint( Point p );

	default void clear() { clearPoints(); }
	default int bendCount() { return getPointCount(); }
	default Point sourcePoint() { return getSourcePoint(); }
	default Point targetPoint() { return getTargetPoint(); }
	default Point getSourceOffset() { return getSourcePoint(); }
	default Point getTargetOffset() { return getTargetPoint(); }
	default void appendPoint( Point p ) { setSourcePoint( p ); }
	default void insertPoint( Point p ) { setTargetPoint( p ); }

	default void setEndpoints( Point source, Point target ) {
		setSourcePoint( source );
		setTargetPoint( target );
	}
}
