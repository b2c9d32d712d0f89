package app.labellayout;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import app.core.Segment;
import geom.Point;

/**
 * A stage that mirrors the layout at the axes through the origin: mask bit 1 mirrors the x
 * coordinates, bit 2 the y coordinates (3 mirrors both). doLayout mirrors the graph and, when a
 * core is set, runs it and mirrors the graph back; restore undoes a mirroring.
 */
public class MirrorTransform extends AbstractLayoutStage {
	private static final byte MIRROR_X = 1;
	private static final byte MIRROR_Y = 2;

	private int mask;

	public MirrorTransform() {
		this( (byte) 0 );
	}

	public MirrorTransform( byte mask ) {
		this.mask = mask;
	}

	public void setDirection( int mask ) {
		this.mask = mask;
	}

	public boolean canLayout( LayoutGraph graph ) {
		return canLayoutCore( graph );
	}

	public void doLayout( LayoutGraph graph ) {
		mirror( graph );
		if( getCoreLayouter() != null ) {
			doLayoutCore( graph );
			mirror( graph );
		}
	}

	/** Undoes a mirroring by this transform; mirroring twice gives the layout back. */
	public void restore( LayoutGraph graph ) {
		mirror( graph );
	}

	/** Mirrors node centers, bends and the relative ports of the edges. */
	protected void mirror( LayoutGraph graph ) {
		final double sx = ( mask & MIRROR_X ) != 0 ? -1 : 1;
		final double sy = ( mask & MIRROR_Y ) != 0 ? -1 : 1;
		if( sx > 0 && sy > 0 ) {
			return;
		}
		for( Segment nodes = graph.nodes(); nodes.ok(); nodes.next() ) {
			final Node n = nodes.node();
			graph.setCenter( n, sx * graph.getCenterX( n ), sy * graph.getCenterY( n ) );
		}
		for( EdgeCursor edges = graph.edges(); edges.ok(); edges.next() ) {
			final Edge e = edges.edge();
			final EdgePath path = graph.getEdgePath( e );
			for( int i = 0; i < path.getPointCount(); i++ ) {
				final Point p = path.getPoint( i );
				path.setPoint( i, sx * p.x, sy * p.y );
			}
			final Point sp = path.getSourcePoint();
			final Point tp = path.getTargetPoint();
			path.setSourcePoint( new Point( sx * sp.x, sy * sp.y ) );
			path.setTargetPoint( new Point( sx * tp.x, sy * tp.y ) );
		}
	}
}
