package app.layout;

import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;

/**
 * A layouter that runs its core layouter and then hands the drawing to two strategies: the node
 * strategy moves the nodes, then the edge strategy moves the edge paths. A strategy added with
 * addStrategy takes the slot of each kind it is; one added later replaces it.
 */
public abstract class ScalableLayouterBase extends AbstractLayouter {
	/** A strategy that moves the nodes of a finished drawing. */
	public interface NodeStrategy extends LayoutListener {
	}

	/** A strategy that moves the edge paths of a finished drawing. */
	public interface EdgeStrategy extends LayoutListener {
	}

	private NodeStrategy nodeStrategy;
	private EdgeStrategy edgeStrategy;

	public void addStrategy( LayoutListener strategy ) {
		if( strategy instanceof NodeStrategy ) {
			nodeStrategy = (NodeStrategy) strategy;
		}
		if( strategy instanceof EdgeStrategy ) {
			edgeStrategy = (EdgeStrategy) strategy;
		}
	}

	public NodeStrategy getNodeStrategy() {
		return nodeStrategy;
	}

	public EdgeStrategy getEdgeStrategy() {
		return edgeStrategy;
	}

	protected boolean canLayoutCore( LayoutGraph graph ) {
		return getCoreLayouter() == null || getCoreLayouter().canLayout( graph );
	}

	protected void doLayoutCore( LayoutGraph graph ) {
		if( getCoreLayouter() != null ) {
			getCoreLayouter().doLayout( graph );
		}
		if( nodeStrategy != null ) {
			nodeStrategy.doLayout( graph );
		}
		if( edgeStrategy != null ) {
			edgeStrategy.doLayout( graph );
		}
	}
}
