/*
 * Holds a label's box at a fixed location together with an owner value and a model. commit writes
 * the owner into the model's user data and marks the label as placed. The x and y offsets are
 * stored separately from the box.
 */
package app.labellayout;

import geom.Boundable;
import geom.Dimension2D;
import geom.Point;
import geom.Rectangle2;

/**
 * A label box at a given location, with its owner value, its model and offsets.
 */
public class PlacedLabel implements Boundable {
	/**
	 * getBounds and getBox both return this same instance, so a change made through either one
	 * moves the label.
	 */
	private Rectangle2 box;

	private Object owner;

	private UserDataHolder model;

	private boolean placed = false;

	private double offsetX = 0;

	private double offsetY = 0;

	private boolean fixed = false;

	public PlacedLabel(Point location, Dimension2D dim, Object owner,
			UserDataHolder model) {
		this(location, dim, owner, model, false);
	}

	public PlacedLabel(Point location, Dimension2D dim, Object owner,
			UserDataHolder model, boolean fixed) {
		this.box = new Rectangle2(location, dim);
		this.owner = owner;
		this.model = model;
		this.fixed = fixed;
	}

	public Object getOwner() {
		return owner;
	}

	public Point getLocation() {
		return box.getLocation();
	}

	public Rectangle2 getBounds() {
		return box;
	}

	public double getX() {
		return getLocation().getX();
	}

	public double getY() {
		return getLocation().getY();
	}

	public double getWidth() {
		return getBounds().getWidth();
	}

	public double getHeight() {
		return getBounds().getHeight();
	}

	public Rectangle2 getBox() {
		return box;
	}

	public UserDataHolder getModel() {
		return model;
	}

	public boolean isFixed() {
		return fixed;
	}

	/**
	 * model must be non-null here; the placed flag only changes through this call.
	 */
	public void commit() {
		model.setUserData(owner);
		placed = true;
	}

	public void setOffsetX(double offsetX) {
		this.offsetX = offsetX;
	}

	public void setOffsetY(double offsetY) {
		this.offsetY = offsetY;
	}

	public double getOffsetX() {
		return offsetX;
	}

	public double getOffsetY() {
		return offsetY;
	}

	public double getTotalOffset() {
		// This is a plain sum, not a distance, so offsets 3 and -3 give 0.
		return offsetX + offsetY;
	}

	public Object getOwnerValue() {
		return owner;
	}

	public boolean isPlaced() {
		return placed;
	}

	public String toString() {
		// Calls toString on model, so a null model throws here.
		return "Label: " + model.toString() + " Location: " + getLocation().toString();
	}
}
