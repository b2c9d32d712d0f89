/*
 * Wraps a NodeLayouter as a layout stage: doLayout runs the core layouter, if one is set, then
 * hands the same graph to the NodeLayouter, whose delegate and node placer are set through this
 * stage.
 */
package layout.organic;

import app.labellayout.AbstractLayoutStage;
import app.labellayout.DefaultLabelCost;
import app.labellayout.LayoutListener;
import app.labellayout.LayoutGraph;
import app.layout.grouping.NodeLayouter;
import app.layout.grouping.NodePlacer;

public class ChainedStore extends AbstractLayoutStage {
	
	private LayoutListener fallback;
	
	private NodeLayouter holder = new NodeLayouter();
	
	/**
	 * Creates an instance that delegates to a new DefaultLabelCost, which keeps the layout.
	 */
	public ChainedStore() {
		this(new DefaultLabelCost());
	}
	
	public ChainedStore(LayoutListener listener) {
		setDelegate(listener);
	}

	public boolean canLayout(LayoutGraph graph) {
		// A missing core layouter does not block layout, but a missing delegate does.
		return graph != null && (getCoreLayouter() == null || getCoreLayouter().canLayout(graph)) && getDelegate() != null;
	}

	public void doLayout(LayoutGraph graph) {
		LayoutListener listener = getCoreLayouter();
		if (listener!=null)
			listener.doLayout(graph);
		// Runs after the core layouter, so the holder sees its result.
		holder.layout(graph);
	}
	
	public NodePlacer getNodePlacer() {
		return holder.getNodePlacer();
	}

	public void setFilter(NodePlacer placer) {
		holder.setNodePlacer(placer);
	}
	
	public LayoutListener getDelegate() {
		return holder.getLayouter();
	}

	public void setDelegate(LayoutListener listener) {
		this.holder.setLayouter(listener);
	}
}
