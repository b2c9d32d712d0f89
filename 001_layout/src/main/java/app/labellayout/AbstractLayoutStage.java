package app.labellayout;

/**
 * Base of the layout stages: keeps the core layouter and runs it on request. A stage's doLayout
 * does its pre-steps, calls doLayoutCore and then does its post-steps.
 */
public abstract class AbstractLayoutStage implements LayoutStage {
	private LayoutListener coreLayouter;

	protected AbstractLayoutStage() {
	}

	protected AbstractLayoutStage( LayoutListener coreLayouter ) {
		this.coreLayouter = coreLayouter;
	}

	public LayoutListener getCoreLayouter() {
		return coreLayouter;
	}

	public void setCoreLayouter( LayoutListener coreLayouter ) {
		this.coreLayouter = coreLayouter;
	}

	/** Runs the core layouter on the graph; without a core nothing happens. */
	protected void doLayoutCore( LayoutGraph graph ) {
		if( coreLayouter != null ) {
			coreLayouter.doLayout( graph );
		}
	}

	/** Whether the core layouter can lay out the graph; true without a core. */
	protected boolean canLayoutCore( LayoutGraph graph ) {
		return coreLayouter == null || coreLayouter.canLayout( graph );
	}

	protected void applyCoreLayout( LayoutGraph graph ) { doLayoutCore( graph ); }
	protected void applyCore( LayoutGraph graph ) { doLayoutCore( graph ); }
	protected void applyRouting( LayoutGraph graph ) { doLayoutCore( graph ); }
	protected void runNextStage( LayoutGraph graph ) { doLayoutCore( graph ); }
	protected void checkGraph( LayoutGraph graph ) { doLayoutCore( graph ); }
	protected boolean canRouteEdges( LayoutGraph graph ) { return canLayoutCore( graph ); }
}
