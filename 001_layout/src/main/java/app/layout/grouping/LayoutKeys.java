package app.layout.grouping;

/**
 * Keys of the grouping data: per node its id, the id of its parent group and whether it is a
 * group; the insets of group nodes and a few values copied along with them.
 */
public interface LayoutKeys {
	/** Whether each node is a group node (boolean). */
	Object GROUP_KEY = "app.layout.grouping.LayoutKeys.GROUP";

	/** The id of each node. */
	Object ID_KEY = "app.layout.grouping.LayoutKeys.ID";

	/** The id of the parent group of each node; null for top-level nodes. */
	Object PARENT_KEY = "app.layout.grouping.LayoutKeys.PARENT";

	/** The java.awt.Insets of each group node. */
	Object INSETS_KEY = "app.layout.grouping.LayoutKeys.INSETS";

	/** The minimum size (geom.Dimension2D) of each group node. */
	Object LAYOUT_KEY = "app.layout.grouping.LayoutKeys.MINIMUM_SIZE";

	/** A flag per node that copies keep (boolean). */
	Object NODE_DATA_KEY = "app.layout.grouping.LayoutKeys.NODE_DATA";

	/** The id of the node that owns each node. */
	Object OWNER_ID_KEY = "app.layout.grouping.LayoutKeys.OWNER_ID";

	/** The size of the label of each group node. */
	Object NODE_LABEL_SIZE_KEY = "app.layout.grouping.LayoutKeys.NODE_LABEL_SIZE";

	Object IS_GROUP = GROUP_KEY;
	Object GROUP_DPKEY = GROUP_KEY;
	Object NODE_KEY = GROUP_KEY;
	Object NODE_ID = ID_KEY;
	Object NODE_ID_KEY = ID_KEY;
	Object nodeIdKey = ID_KEY;
	Object EDGE_KEY = ID_KEY;
	Object PARENT_ID = PARENT_KEY;
	Object PARENT_ID_KEY = PARENT_KEY;
	Object PARENT_NODE_ID_KEY = PARENT_KEY;
	Object parentNodeIdKey = PARENT_KEY;
	Object LABEL_KEY = PARENT_KEY;
	Object INSETS = INSETS_KEY;
}
