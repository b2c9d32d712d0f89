package app.labellayout;

/**
 * A stage joined to its core layouter, used as one layouter.
 */
public class Item implements LayoutListener {
	private final LayoutStage stage;

	public Item( LayoutStage stage, LayoutListener core ) {
		this.stage = stage;
		stage.setCoreLayouter( core );
	}

	public boolean canLayout( LayoutGraph graph ) {
		return stage.canLayout( graph );
	}

	public void doLayout( LayoutGraph graph ) {
		stage.doLayout( graph );
	}
}
