package app.labellayout;

import geom.Rectangle2;

/**
 * The layout of an edge label: its box, its label model, the model parameter that places it and
 * its preferred placement (bit flags).
 */
public interface EdgeLabelLayout extends UserDataHolder {
	/** The box of the label; its size is the label size. */
	Rectangle2 getBox();

	PortCandidateFinder getLabelModel();

	Object getModelParameter();

	void setModelParameter( Object parameter );

	/** The preferred placement of the label, as bit flags. */
	byte getPreferredPlacement();

	default Rectangle2 getSize() { return getBox(); }
	default Rectangle2 getLabelContext() { return getBox(); }
	default Rectangle2 getOrientedBox() { return getBox(); }
	default Rectangle2 getBounds() { return getBox(); }
	default PortCandidateFinder getFinder() { return getLabelModel(); }
	default PortCandidateFinder getModel() { return getLabelModel(); }
	default Object getUserData() { return getModelParameter(); }
	default void setUserData( Object parameter ) { setModelParameter( parameter ); }
	default byte getPlacement() { return getPreferredPlacement(); }
	default byte getStyle() { return getPreferredPlacement(); }
	default byte getFlags() { return getPreferredPlacement(); }
}
