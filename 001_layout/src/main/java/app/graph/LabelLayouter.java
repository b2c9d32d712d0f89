package app.graph;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import app.core.Segment;
import app.labellayout.AbstractLayoutStage;
import app.labellayout.EdgeLabelLayout;
import app.labellayout.LabelPlacement2;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.labellayout.PlacedLabel;
import geom.Rectangle2;

/**
 * A label stage: after the core has run, each label takes the first candidate of its label model
 * that overlaps no node box, or the first candidate when all overlap. The labeling mode selects
 * the labels: bit 32 node labels, bit 64 edge labels.
 */
public class LabelLayouter extends AbstractLayoutStage {
	private static final byte NODE_LABELS = 32;
	private static final byte EDGE_LABELS = 64;

	private byte labelingMode = NODE_LABELS | EDGE_LABELS;

	public LabelLayouter() {
	}

	public LabelLayouter( LayoutListener core ) {
		super( core );
	}

	public void setLabelingMode( byte mode ) {
		labelingMode = mode;
	}

	public boolean canLayout( LayoutGraph graph ) {
		return canLayoutCore( graph );
	}

	public void doLayout( LayoutGraph graph ) {
		doLayoutCore( graph );
		if( ( labelingMode & NODE_LABELS ) != 0 ) {
			for( Segment nc = graph.nodes(); nc.ok(); nc.next() ) {
				Node n = nc.node();
				LabelPlacement2[] labels = graph.getNodeLabels( n );
				for( int i = 0; i < labels.length; i++ ) {
					if( labels[i].getLabelModel() != null ) {
						place( graph, labels[i].getLabelModel().generateCandidates( labels[i], graph.getNodeLayout( n ) ) );
					}
				}
			}
		}
		if( ( labelingMode & EDGE_LABELS ) != 0 ) {
			for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() ) {
				Edge e = ec.edge();
				EdgeLabelLayout[] labels = graph.getEdgeLabels( e );
				for( int i = 0; i < labels.length; i++ ) {
					if( labels[i].getLabelModel() != null ) {
						place( graph, labels[i].getLabelModel().computePortPoints( labels[i], graph.getEdgePath( e ),
								graph.getNodeLayout( e.getSource() ), graph.getNodeLayout( e.getTarget() ) ) );
					}
				}
			}
		}
	}

	/** Commits the first candidate free of node boxes, else the first one. */
	private void place( LayoutGraph graph, DoublyLinkedList candidates ) {
		PlacedLabel chosen = null;
		for( Object o : candidates ) {
			PlacedLabel candidate = (PlacedLabel) o;
			if( chosen == null ) {
				chosen = candidate;
			}
			if( !overlapsNode( graph, candidate.getBox() ) ) {
				chosen = candidate;
				break;
			}
		}
		if( chosen != null ) {
			chosen.commit();
		}
	}

	private boolean overlapsNode( LayoutGraph graph, Rectangle2 box ) {
		for( Segment nc = graph.nodes(); nc.ok(); nc.next() ) {
			if( Rectangle2.intersects( box, graph.getNodeBox( nc.node() ) ) ) {
				return true;
			}
		}
		return false;
	}
}
