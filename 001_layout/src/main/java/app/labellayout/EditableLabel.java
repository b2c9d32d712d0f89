/*
 * Holds an edge label's box, label model, model parameter and preferred placement in fields set
 * through plain setters. The box starts as a new Rectangle2, the model and parameter as null, and
 * the placement as 0.
 */
package app.labellayout;

import geom.Rectangle2;

/**
 * An edge label layout whose box, model, model parameter and preferred placement can be set.
 */
public class EditableLabel implements EdgeLabelLayout {
	private Rectangle2 box = new Rectangle2();
	private PortCandidateFinder labelModel;
	private Object modelParameter;
	private byte preferredPlacement;

	public EditableLabel() {
	}

	public Rectangle2 getBox() {
		return box;
	}

	public void setBox( Rectangle2 box ) {
		this.box = box;
	}

	public PortCandidateFinder getLabelModel() {
		return labelModel;
	}

	public void setLabelModel( PortCandidateFinder labelModel ) {
		this.labelModel = labelModel;
	}

	public Object getModelParameter() {
		return modelParameter;
	}

	public void setModelParameter( Object parameter ) {
		this.modelParameter = parameter;
	}

	public byte getPreferredPlacement() {
		return preferredPlacement;
	}

	public void setPreferredPlacement( byte placement ) {
		this.preferredPlacement = placement;
	}

	/**
	 * The interface's getOrientedBox, getBounds and getPlacement defaults read these same fields,
	 * so each of these setters writes the value its matching getter alias returns.
	 */
	public void setOrientedBox( Rectangle2 box ) { setBox( box ); }
	public void setBounds( Rectangle2 box ) { setBox( box ); }
	public void setPlacement( byte placement ) { setPreferredPlacement( placement ); }
}
