package app.labellayout;

/**
 * A layouter: tells whether it can lay out a graph and lays it out.
 */
public interface LayoutListener {
	/** Key of the edges a layouter should handle (boolean per edge). */
	Object SELECTED_EDGES = "app.labellayout.LayoutListener.SELECTED_EDGES";

	/** Key of the nodes a layouter should handle (boolean per node). */
	Object SELECTED_NODES = "app.labellayout.LayoutListener.SELECTED_NODES";

	Object EDGE_SELECTOR_KEY = SELECTED_EDGES;
	Object EDGE_MAP_KEY = SELECTED_EDGES;
	Object EDGE_FLAG_KEY = SELECTED_EDGES;
	Object MARK_KEY = SELECTED_NODES;

	/** Key of a comparable id per node. */
	Object NODE_ID_KEY = "app.labellayout.LayoutListener.NODE_ID";

	/** Key that maps the nodes of a copied graph to the original nodes. */
	Object NODE_PROVIDER_KEY = "app.labellayout.LayoutListener.NODE_PROVIDER";

	/** Key that maps the edges of a copied graph to the original edges. */
	Object EDGE_PROVIDER_KEY = "app.labellayout.LayoutListener.EDGE_PROVIDER";

	boolean canLayout( LayoutGraph graph );

	void doLayout( LayoutGraph graph );

	default boolean accepts( LayoutGraph graph ) { return canLayout( graph ); }
	default void layout( LayoutGraph graph ) { doLayout( graph ); }
	default void apply( LayoutGraph graph ) { doLayout( graph ); }
	default void process( LayoutGraph graph ) { doLayout( graph ); }
	default void applyLayout( LayoutGraph graph ) { doLayout( graph ); }
	default void applyTo( LayoutGraph graph ) { doLayout( graph ); }
}
