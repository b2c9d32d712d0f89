package app.layout;

import java.util.ArrayList;
import java.util.List;

import app.core.Node;
import app.core.Segment;
import app.graph.LabelLayouter;
import app.labellayout.AbstractLayoutStage;
import app.labellayout.ComponentLayouter;
import app.labellayout.EdgeDistributor;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.labellayout.LayoutStage;
import app.labellayout.MirrorTransform;
import app.layout.grouping.GroupHierarchy;
import app.util.GraphPruner;

/**
 * Base of the layouters that run their own algorithm, doLayoutCore, inside a chain of stages.
 * From outside in: the stages added with addStage (the last added outermost), the label stage,
 * the orientation stage, the group node hider, the component layouter and the edge distributor.
 * The label stage and the group node hider can be replaced; they and the component layouter can
 * be switched off. The label stage is off by default.
 */
public abstract class AbstractLayouter implements LayoutListener {
	private LayoutListener coreLayouter;

	private LayoutStage labelStage = new LabelLayouter();
	private boolean labelStageEnabled = false;

	private LayoutStage orientationStage = new MirrorTransform();
	private boolean orientationEnabled = true;

	private LayoutStage groupNodeHider = new GroupNodeHider();
	private boolean groupNodeHidingEnabled = true;

	private LayoutStage componentLayouter = new ComponentLayouter();
	private boolean componentLayouterEnabled = true;

	private LayoutStage edgeDistributor = new EdgeDistributor();
	private boolean edgeDistributorEnabled = true;

	private final List stages = new ArrayList();

	protected AbstractLayouter() {
	}

	/** The algorithm of the layouter, run on the graph the stages hand on. */
	protected abstract void doLayoutCore( LayoutGraph graph );

	/** Whether the algorithm of the layouter can lay out the graph the stages hand on; any graph by default. */
	protected boolean canLayoutCore( LayoutGraph graph ) {
		return true;
	}

	public void doLayout( LayoutGraph graph ) {
		buildChain().doLayout( graph );
	}

	public boolean canLayout( LayoutGraph graph ) {
		return buildChain().canLayout( graph );
	}

	/** Joins the enabled stages around the core and returns the outermost. */
	private LayoutListener buildChain() {
		LayoutListener chain = new LayoutListener() {
			public boolean canLayout( LayoutGraph graph ) {
				return canLayoutCore( graph );
			}

			public void doLayout( LayoutGraph graph ) {
				doLayoutCore( graph );
			}
		};
		chain = wrap( edgeDistributorEnabled ? edgeDistributor : null, chain );
		chain = wrap( componentLayouterEnabled ? componentLayouter : null, chain );
		chain = wrap( groupNodeHidingEnabled ? groupNodeHider : null, chain );
		chain = wrap( orientationEnabled ? orientationStage : null, chain );
		chain = wrap( labelStageEnabled ? labelStage : null, chain );
		for( int i = 0; i < stages.size(); i++ ) {
			chain = wrap( (LayoutStage) stages.get( i ), chain );
		}
		return chain;
	}

	private static LayoutListener wrap( LayoutStage stage, LayoutListener core ) {
		if( stage == null ) {
			return core;
		}
		stage.setCoreLayouter( core );
		return stage;
	}

	/** The layouter a subclass delegates its algorithm to, if it does. */
	public LayoutListener getCoreLayouter() {
		return coreLayouter;
	}

	public void setCoreLayouter( LayoutListener coreLayouter ) {
		this.coreLayouter = coreLayouter;
	}

	// ---- additional stages

	/** Adds a stage around all stages added before. */
	public void addStage( LayoutStage stage ) {
		stages.add( stage );
	}

	/** The stage added last, or null. */
	public LayoutStage getLastStage() {
		return stages.isEmpty() ? null : (LayoutStage) stages.get( stages.size() - 1 );
	}

	// ---- the fixed stages

	public LayoutStage getLabelStage() {
		return labelStage;
	}

	public void setLabelStage( LayoutStage stage ) {
		labelStage = stage;
	}

	public boolean isLabelStageEnabled() {
		return labelStageEnabled && labelStage != null;
	}

	public void setLabelStageEnabled( boolean enabled ) {
		labelStageEnabled = enabled;
	}

	public void setLabelLayoutEnabled( boolean enabled ) { setLabelStageEnabled( enabled ); }

	/** The orientation stage, by default a MirrorTransform that leaves the layout as it is. */
	public LayoutStage getOrientationStage() {
		return orientationStage;
	}

	/** Switches the orientation stage on or off. */
	public void setSorted( boolean enabled ) {
		orientationEnabled = enabled;
	}

	/** Replaces the stage that hides the group nodes while the core runs. */
	public void setStage( LayoutStage stage ) {
		groupNodeHider = stage;
	}

	public void setOrderer( LayoutStage stage ) { setStage( stage ); }

	/** The stage that the group nodes pass while the core runs. */
	public LayoutStage getOrderer() {
		return groupNodeHider;
	}

	public void setGroupNodeHidingEnabled( boolean enabled ) {
		groupNodeHidingEnabled = enabled;
	}

	public void setComponentLayouterEnabled( boolean enabled ) {
		componentLayouterEnabled = enabled;
	}

	/** The stage that routes parallel edges beside each other. */
	public LayoutStage getEdgeDistributorStage() {
		return edgeDistributor;
	}

	/** Whether the orientation stage runs; a layouter that orients the layout itself turns it off. */
	public void setOrderer( boolean enabled ) { setSorted( enabled ); }

	public LayoutStage getRouter() { return getEdgeDistributorStage(); }
	public LayoutStage getEdgeLayouter() { return getEdgeDistributorStage(); }

	/** Replaces the stage that routes parallel edges beside each other. */
	public void setEdgeLayouter( LayoutStage stage ) {
		edgeDistributor = stage;
	}

	/** Whether the edge distributor runs, which routes parallel edges beside each other. */
	public void setBalanced( boolean enabled ) {
		edgeDistributorEnabled = enabled;
	}

	/**
	 * Hides the group nodes (see app.layout.grouping.LayoutKeys) with their edges while the core
	 * runs and brings them back afterwards.
	 */
	static class GroupNodeHider extends AbstractLayoutStage {
		public boolean canLayout( LayoutGraph graph ) {
			if( !GroupHierarchy.hasGroupKeys( graph ) ) {
				return canLayoutCore( graph );
			}
			GraphPruner pruner = hideGroups( graph );
			try {
				return canLayoutCore( graph );
			} finally {
				pruner.flushAll();
			}
		}

		public void doLayout( LayoutGraph graph ) {
			if( !GroupHierarchy.hasGroupKeys( graph ) ) {
				doLayoutCore( graph );
				return;
			}
			GraphPruner pruner = hideGroups( graph );
			try {
				doLayoutCore( graph );
			} finally {
				pruner.flushAll();
			}
		}

		private GraphPruner hideGroups( LayoutGraph graph ) {
			GroupHierarchy hierarchy = new GroupHierarchy( graph );
			GraphPruner pruner = new GraphPruner( graph );
			for( Segment nc = graph.nodes(); nc.ok(); nc.next() ) {
				Node n = nc.node();
				if( hierarchy.isGroup( n ) ) {
					pruner.removeNodeWithEdges( n );
				}
			}
			hierarchy.dispose();
			return pruner;
		}
	}
}
