package app.labellayout;

import geom.Dimension2D;
import geom.Point;

/**
 * A placed label whose model is an {@link EdgeLabelLayout}: a candidate position of an edge label.
 */
public class LabelCandidate extends PlacedLabel {
	public LabelCandidate( Point location, Dimension2D dim, Object owner, EdgeLabelLayout model ) {
		super( location, dim, owner, model );
	}

	public LabelCandidate( Point location, Dimension2D dim, Object owner, EdgeLabelLayout model, boolean fixed ) {
		super( location, dim, owner, model, fixed );
	}
}
