package app.labellayout;

import geom.Dimension2D;
import geom.LineVector;
import geom.Point;
import geom.PointPath;
import geom.Segment;

/**
 * Places edge labels on the path of an edge clipped 10 away from its end nodes, the path on which
 * LabelPositionModel picks the segment: at a ratio along one segment, either centered on the path
 * (mode 0) or beside it at a gap (mode 1).
 */
public class EdgeLabelModel {
	/** Placement codes besides 0, on the path: right and left of its direction. */
	private static final byte RIGHT = 1;
	private static final byte LEFT = 2;

	private final byte mode;

	public EdgeLabelModel( byte mode ) {
		this.mode = mode;
	}

	/**
	 * The displacement of the center of a w x h label from a point on a segment running in
	 * direction (dx, dy) that makes the label touch the segment on the side the placement names;
	 * zero for other codes.
	 */
	public LineVector computeOffset( double dx, double dy, double w, double h, byte placement ) {
		if( placement != LEFT && placement != RIGHT ) {
			return new LineVector( 0, 0 );
		}
		LineVector normal = new LineVector( dy, -dx );
		normal.normalize();
		if( placement == RIGHT ) {
			normal.scale( -1 );
		}
		normal.scale( halfExtent( normal, w, h ) );
		return normal;
	}

	/**
	 * The upper-left corner of a label of the given size placed by the candidate. In mode 1 the
	 * label center lies at the candidate's offset from the path point plus half the label extent
	 * in that direction, so the offset is the gap between path and label.
	 */
	public Point computePortPoint( Dimension2D size, EdgePath path, NodeLayout source, NodeLayout target, Candidate candidate ) {
		PointPath points = GraphLayoutUtils.computeEdgePath( path, source, target, 10 );
		Point anchor;
		if( points.size() < 2 ) {
			anchor = new Point( source.getX() + 0.5 * source.getWidth() + path.getSourcePoint().x,
					source.getY() + 0.5 * source.getHeight() + path.getSourcePoint().y );
		} else {
			Segment segment = points.segmentAt( Math.max( 0, Math.min( candidate.segment, points.size() - 2 ) ) );
			Point s = segment.getStart();
			Point e = segment.getEnd();
			anchor = new Point( s.x + candidate.ratio * ( e.x - s.x ), s.y + candidate.ratio * ( e.y - s.y ) );
		}
		double cx = anchor.x;
		double cy = anchor.y;
		LineVector offset = candidate.offset;
		if( mode != 0 && offset != null && offset.length() > 0 ) {
			LineVector unit = LineVector.normalizedCopy( offset );
			double extent = halfExtent( unit, size.getWidth(), size.getHeight() );
			cx += offset.getX() + unit.getX() * extent;
			cy += offset.getY() + unit.getY() * extent;
		}
		return new Point( cx - 0.5 * size.getWidth(), cy - 0.5 * size.getHeight() );
	}

	/** Half the extent of a w x h box along the unit vector. */
	private static double halfExtent( LineVector unit, double w, double h ) {
		return 0.5 * ( Math.abs( unit.getX() ) * w + Math.abs( unit.getY() ) * h );
	}

	/**
	 * A label position: the segment index, the ratio along it, the offset from the path, the
	 * placement code and the cost of the position.
	 */
	public static class Candidate {
		final int segment;
		final double ratio;
		final LineVector offset;
		final byte placement;
		final double cost;

		public Candidate( int segment, double ratio, LineVector offset, byte placement, double cost ) {
			this.segment = segment;
			this.ratio = ratio;
			this.offset = offset;
			this.placement = placement;
			this.cost = cost;
		}

		public double getCost() {
			return cost;
		}
	}
}
