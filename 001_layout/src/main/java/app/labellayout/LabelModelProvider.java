package app.labellayout;

import geom.Dimension2D;
import geom.Point;
import geom.Rectangle2;
import app.core.DoublyLinkedList;

/**
 * The label model of node labels: turns a model parameter into a label position and offers the
 * candidate positions of a label.
 */
public interface LabelModelProvider {
	/** The parameter used for a label that has none yet. */
	Object getDefaultParams();

	/** The upper-left corner of a label of the given size placed by the parameter. */
	Point getLabelPosition( Dimension2D labelSize, NodeLayout nodeLayout, Object params );

	/** The candidate placements of the label, as PlacedLabelVariants. */
	DoublyLinkedList generateCandidates( LabelPlacement2 label, NodeLayout nodeLayout );

	/** The parameter whose placement comes nearest to the given label box. */
	Object findBestParams( Rectangle2 labelBox, NodeLayout nodeLayout );
}
