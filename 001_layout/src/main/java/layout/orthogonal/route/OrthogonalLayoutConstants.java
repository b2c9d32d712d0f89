/*
 * Short codes for port sides, port mode, alignment, direction and edge shape; each group restarts
 * at 0, so a value means something only within its group.
 */
package layout.orthogonal.route;

public interface OrthogonalLayoutConstants {
	static final short SIDE_NORTH = 0;
	static final short SIDE_EAST = 1;
	static final short SIDE_SOUTH = 2;
	static final short SIDE_WEST = 3;
	/**
	 * Follows the four sides, which use 0 to 3.
	 */
	static final short PORT_FREE = 4;

	static final short MODE_FIXED = 0;
	static final short MODE_FREE = 1;

	static final short ALIGN_START = 0;
	static final short ALIGN_CENTER = 1;
	static final short ALIGN_END = 2;

	static final short DIR_HORIZONTAL = 0;
	static final short DIR_VERTICAL = 1;

	static final short SHAPE_LINE = 0;
	static final short SHAPE_ELBOW = 1;
	static final short SHAPE_CURVE = 2;
	static final short SHAPE_STRAIGHT = 3;
}
