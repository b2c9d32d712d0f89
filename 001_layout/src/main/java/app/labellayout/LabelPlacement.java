package app.labellayout;

import geom.Rectangle2;

/**
 * A label with a position, a size and a placement policy.
 */
public class LabelPlacement implements Placeable, LabelLayoutKeys {
	/**
	 * Creates a new LabelPlacement with the given size and placement policy 0.
	 */
	public LabelPlacement( double w, double h ) {
		// Placement 0 is listed as PLACE_ANYWHERE.
		this( w, h, (byte) 0 );
	}

	/**
	 * Creates a new LabelPlacement with the given size and placement
	 * policy.
	 */
	public LabelPlacement( double w, double h, byte plc ) {
		// The position stays (0, 0) until setPosition is called.
		setOffset( w, h );
		setPlacement( plc );
	}

	/**
	 * Initializes the position and the size from the given rectangle.
	 */
	public void fromPoint( Rectangle2 nl ) {
		x = nl.getX();
		y = nl.getY();
		offsetX = nl.getWidth();
		offsetY = nl.getHeight();
	}

	/**
	 * Returns a rectangle with the position and the size of this label.
	 */
	public Rectangle2 toPoint() {
		// The position becomes the rectangle's origin, and offsetX and offsetY become its width
		// and height; fromPoint is the inverse.
		return new Rectangle2( (x), (y), (offsetX), (offsetY) );
	}

	/**
	 * Sets the size (w, h) of the label.
	 */
	public void setOffset( double x, double y ) {
		// Despite the name, these values are the label's width and height.
		offsetX = x;
		offsetY = y;
	}

	/**
	 * Returns the width of the label.
	 */
	public double getOffsetX() {
		return offsetX;
	}

	/**
	 * Returns the height of the label.
	 */
	public double getOffsetY() {
		return offsetY;
	}

	/**
	 * Sets the position of the label.
	 */
	public void setPosition( double x, double y ) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Returns the horizontal position of the label.
	 */
	public double getX() {
		return x;
	}

	/**
	 * Returns the vertical position of the label.
	 */
	public double getY() {
		return y;
	}

	/**
	 * Sets the placement policy for this label.
	 * Known values are 0 (anywhere), 1 (at source), 2 (at target) and 4 (at center).
	 */
	public void setPlacement( byte placement ) {
		// The value is not checked. Values other than 0, 1, 2 and 4 are stored and only show up in
		// toString.
		this.placement = placement;
	}

	/**
	 * Returns the placement policy identifier.
	 */
	public byte getPlacement() {
		return placement;
	}

	/**
	 * Returns a text representation of this instance for debugging purposes.
	 */
	public String toString() {
		return toPoint().toString() + " " + placementName();
	}

	private String placementName() {
		switch( placement ) {
			case 0:
				return "PLACE_ANYWHERE";
			case 1:
				return "PLACE_AT_SOURCE";
			case 2:
				return "PLACE_AT_TARGET";
			case 4:
				return "PLACE_AT_CENTER";
			// Any other value, for example 3, prints as ILLEGAL_PLACEMENT: 3.
			default:
				return "ILLEGAL_PLACEMENT: " + placement;
		}
	}

	private double x;
	private double y;
	private double offsetX;
	private double offsetY;
	private byte placement;
}
