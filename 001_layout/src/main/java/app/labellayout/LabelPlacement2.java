package app.labellayout;

import geom.Rectangle2;

/**
 * The layout of a node label: its box, its label model and the model parameter that places it.
 */
public interface LabelPlacement2 extends UserDataHolder {
	/** The box of the label; its size is the label size. */
	Rectangle2 getBox();

	LabelModelProvider getLabelModel();

	Object getModelParameter();

	void setModelParameter( Object parameter );

	default Rectangle2 getSize() { return getBox(); }
	default Rectangle2 getLabelContext() { return getBox(); }
	default Rectangle2 getLayoutBox() { return getBox(); }
	default LabelModelProvider getProvider() { return getLabelModel(); }
	default LabelModelProvider getModel() { return getLabelModel(); }
	default Object getUserData() { return getModelParameter(); }
	default void setUserData( Object parameter ) { setModelParameter( parameter ); }
	default Object getPosition() { return getModelParameter(); }
	default void setPosition( Object parameter ) { setModelParameter( parameter ); }
}
