/*
 * Restricts PlacedLabel so that its model must be a LabelPlacement2; both constructors pass
 * straight through, and the shorter one leaves fixed false.
 */
package app.labellayout;

import geom.Dimension2D;
import geom.Point;

/**
 * A placed label whose model is a {@link LabelPlacement2}.
 */
public class PlacedLabelVariant extends PlacedLabel {
	public PlacedLabelVariant(Point location, Dimension2D dim, Object owner,
			LabelPlacement2 model) {
		super(location, dim, owner, model);
	}

	public PlacedLabelVariant(Point location, Dimension2D dim, Object owner,
			LabelPlacement2 model, boolean fixed) {
		super(location, dim, owner, model, fixed);
	} 
}
