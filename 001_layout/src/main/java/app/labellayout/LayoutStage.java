/*
 * Declares a stage that wraps one core layouter: implementations store the core through
 * setCoreLayouter and read it back through getCoreLayouter, and every other getter and setter here
 * only forwards to those two.
 */
package app.labellayout;

/**
 * A layouter that wraps a core layouter: it works on the graph before and after the core runs.
 */
public interface LayoutStage extends LayoutListener {
	LayoutListener getCoreLayouter();

	void setCoreLayouter( LayoutListener coreLayouter );

	default LayoutListener getLayouter() { return getCoreLayouter(); }
	default LayoutListener getDelegate() { return getCoreLayouter(); }
	default LayoutListener getLayoutListener() { return getCoreLayouter(); }
	default LayoutListener getCoreListener() { return getCoreLayouter(); }
	default LayoutListener getNextStage() { return getCoreLayouter(); }
	default LayoutListener getFilter() { return getCoreLayouter(); }
	default void setLayouter( LayoutListener coreLayouter ) { setCoreLayouter( coreLayouter ); }
	default void setDelegate( LayoutListener coreLayouter ) { setCoreLayouter( coreLayouter ); }
	default void setLayoutListener( LayoutListener coreLayouter ) { setCoreLayouter( coreLayouter ); }
	default void setStage( LayoutListener coreLayouter ) { setCoreLayouter( coreLayouter ); }
	/**
	 * Despite its name, this sets the single core layouter, so a second call replaces the first
	 * instead of adding another.
	 */
	default void addListener( LayoutListener coreLayouter ) { setCoreLayouter( coreLayouter ); }
}
