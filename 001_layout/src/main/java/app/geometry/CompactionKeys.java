package app.geometry;

/**
 * Keys of the data the compaction reads from the layout graph.
 */
public class CompactionKeys {
	/**
	 * Per node an int: the inset, on the left and the upper side of the node, that the grid sizes
	 * leave free of ports.
	 */
	public static final Object LEFT_UP_INSET = "app.geometry.CompactionKeys.LEFT_UP_INSET";
}
