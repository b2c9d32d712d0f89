/*
 * Holds a node label's box, label model and model parameter in plain fields that the setters
 * overwrite; the box starts as a new Rectangle2 rather than null.
 */
package app.labellayout;

import geom.Rectangle2;

/**
 * A node label layout whose box, model and model parameter can be set.
 */
public class CopiedNodeLabel implements LabelPlacement2 {
	private Rectangle2 box = new Rectangle2();
	private LabelModelProvider labelModel;
	private Object modelParameter;

	public CopiedNodeLabel() {
	}

	public Rectangle2 getBox() {
		return box;
	}

	public void setBox( Rectangle2 box ) {
		this.box = box;
	}

	public LabelModelProvider getLabelModel() {
		return labelModel;
	}

	public void setLabelModel( LabelModelProvider labelModel ) {
		this.labelModel = labelModel;
	}

	/**
	 * Stays null until setModelParameter is called.
	 */
	public Object getModelParameter() {
		return modelParameter;
	}

	public void setModelParameter( Object parameter ) {
		this.modelParameter = parameter;
	}
}
