package app.layout;

/**
 * Keys of the per-edge data layouters read: the port constraints of the edge ends (LayerPosition
 * values) and the edge groups at either end (edges with equal group ids share their end route).
 */
public interface LayoutKeys {
	/** The port constraint of the source end of each edge. */
	Object SOURCE_PORT_KEY = "app.layout.LayoutKeys.SOURCE_PORT";

	/** The port constraint of the target end of each edge. */
	Object TARGET_PORT_KEY = "app.layout.LayoutKeys.TARGET_PORT";

	/** The group id of each edge at its source. */
	Object SOURCE_GROUP_KEY = "app.layout.LayoutKeys.SOURCE_GROUP";

	/** The group id of each edge at its target. */
	Object TARGET_GROUP_KEY = "app.layout.LayoutKeys.TARGET_GROUP";

	/** The bundle id of each edge. */
	Object BUNDLE_ID_KEY = "app.layout.LayoutKeys.BUNDLE_ID";

	/** The group id of each node at the left and right side of its layer. */
	Object LEFT_SIDE_KEY = "app.layout.LayoutKeys.LEFT_SIDE";
	Object RIGHT_SIDE_KEY = "app.layout.LayoutKeys.RIGHT_SIDE";

	/** Port constraints: a grouping layouter keeps the source, target point of a strong end. */
	Object POINTS_KEY = SOURCE_PORT_KEY;
	Object LABELS_KEY = TARGET_PORT_KEY;

	Object SOURCE_PORT_CONSTRAINT_KEY = SOURCE_PORT_KEY;
	Object TARGET_PORT_CONSTRAINT_KEY = TARGET_PORT_KEY;
	Object SOURCE_PORT_FLAGS = SOURCE_PORT_KEY;
	Object TARGET_PORT_FLAGS = TARGET_PORT_KEY;
	Object SOURCE = SOURCE_PORT_KEY;
	Object TARGET = TARGET_PORT_KEY;
	Object SOURCE_ARROW_KEY = SOURCE_PORT_KEY;
	Object TARGET_ARROW_KEY = TARGET_PORT_KEY;
	Object PRIMARY_KEY = SOURCE_GROUP_KEY;
	Object SECONDARY_KEY = TARGET_GROUP_KEY;
	Object GROUP_ID_KEY = SOURCE_GROUP_KEY;
	Object PEER_GROUP_ID_KEY = TARGET_GROUP_KEY;
}
