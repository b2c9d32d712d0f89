package app.labellayout;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.ListCell;
import app.core.EdgeCursor;
import geom.Geometry;
import geom.Point;

/**
 * Postprocessor that removes near co-linear edge points from the paths.
 * Points are also tested for co-linearity after being rounded off to a given
 * number of digits.
 */
public class BendRounder extends AbstractLayoutStage {
	private double labelDistance = 2;

	public BendRounder() {
	}

	public boolean canLayout( LayoutGraph graph ) {
		return true;
	}

	/**
	 * Returns the number of digits after the decimal point to which points are
	 * rounded for the co-linearity test.
	 * The points of the resulting paths are not rounded.
	 * The default value for this setting is 2.
	 */
	public double getLabelDistance() {
		return labelDistance;
	}

	/**
	 * Specifies the number of digits after the decimal point to which points are
	 * rounded for the co-linearity test.
	 * The points of the resulting paths are not rounded.
	 * The default value for this setting is 2.
	 */
	public void setLabelDistance( double labelDistance ) {
		this.labelDistance = labelDistance;
	}

	/**
	 * Removes the co-linear points from the paths of all edges with at least one bend.
	 */
	public void doLayout( LayoutGraph graph ) {
		checkGraph( graph );

		EdgeCursor edges = graph.edges();
		while( edges.ok() ) {
			Edge e = edges.currentNode();
			EdgePath ep = graph.getPath( e );

			// Source and target points are added around the bends so the end bends are tested
			// against them. Only inner cells are ever unlinked.
			if( ep.getPointCount() >= 1 ) {
				final DoublyLinkedList dll = new DoublyLinkedList();
				dll.add( graph.getSourcePointAbs( e ) );
				for( int i = 0; i < ep.getPointCount(); i++ )
					dll.add( ep.getPoint( i ) );
				dll.add( graph.getTargetPointAbs( e ) );

				final int sizeBefore = dll.size();
				ListCell fc = dll.firstNode();
				ListCell cc = fc.next();
				Point p0 = ( Point ) fc.getInfo();
				Point p1 = ( Point ) cc.getInfo();
				ListCell nc = cc.next();
				while( nc != null ) {
					Point p2 = ( Point ) nc.getInfo();

					ListCell next = nc.next();
					// The exact test runs first, then the test on rounded coordinates, so points
					// that differ only below the given digits also count as co-linear.
					if( Geometry.isCollinear( p0, p1, p2 ) ) {
						dll.unlink( cc );
					}
					else if( Geometry.isCollinear( roundPoint( p0 ), roundPoint( p1 ), roundPoint( p2 ) ) ) {
						dll.unlink( cc );
					}
					else {
						// p0 advances only when p1 is kept, so the next test uses the last kept
						// point.
						p0 = p1;
					}
					p1 = p2;
					cc = nc;
					nc = next;
				}

				// The path is replaced only when a point was removed. The end points are dropped
				// so that only bends are passed on.
				if( sizeBefore != dll.size() ) {
					dll.removeFirst();
					dll.removeLast();
					graph.setPath( e, dll );
				}
			}
			edges.next();
		}

		return;
	}

	private Point roundPoint( Point p ) {
		// Example: labelDistance 2 gives d = 100, so x = 1.2345 becomes rint(123.45) / 100 = 1.23.
		// rint rounds halves to even, so 0.125 becomes 0.12.
		double d = Math.pow( 10, labelDistance );
		double x = Math.rint( p.getX() * d ) / d;
		double y = Math.rint( p.getY() * d ) / d;
		return new Point( x, y );
	}
}
