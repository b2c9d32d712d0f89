package app.layout.ports;

import app.labellayout.NodeLayout;
import app.layout.ports.AbstractOrthogonalLayouter.Direction;
import app.layout.ports.AbstractOrthogonalLayouter.OrientationMatrix;

/**
 * Wraps a node layout together with a transform; size and position of
 * the layout are stored in transformed coordinates.
 */
class LabelBox {
	/**
	 * The transform applied to size and position of the box.
	 */
	private OrientationMatrix transform;
	/**
	 * The wrapped layout.
	 */
	private NodeLayout box;
	
	/**
	 * The transformed width of the box.
	 */
	private double minX;

	/**
	 * The transformed height of the box.
	 */
	private double minY;
	
	/**
	 * The transformed X position of the box.
	 */
	private double offsetX;

	/**
	 * The transformed Y position of the box.
	 */
	private double offsetY;

	LabelBox(OrientationMatrix transform, NodeLayout box) {
		super();
		this.transform = transform;
		this.box = box;
		// The size is transformed like a direction, so a reflecting transform can make the width
		// or height negative.
		Direction d = Direction.of(box.getWidth(), box.getHeight()).transform(transform);
		minX = d.get(0); minY = d.get(1);
		d = Direction.of(box.getX(), box.getY()).transform(transform);
		offsetX = d.get(0); offsetY = d.get(1);
		// correct offsets
		if (minX < 0) {
			offsetX += minX;
			minX = -minX;
		}
		// correct offsets
		if (minY < 0) {
			offsetY += minY;
			minY = -minY;
		}
	}
	
	OrientationMatrix getTransform() {
		return transform;
	}

	NodeLayout getBox() {
		return box;
	}
	
	
	/**
	 * Returns the coordinate of the box border on the given side.
	 * @param d one of {@link Direction#NORTH}, {@link Direction#SOUTH},
	 * 		{@link Direction#WEST} and {@link Direction#EAST}
	 * @return the coordinate of that border
	 * @throws IllegalArgumentException for any other direction
	 */
	public double getCoordinate(Direction d) {
		// Directions are matched with equals, and any other value throws.
		if (d.equals(Direction.NORTH)) {
			return getOffsetY();
		} else if (d.equals(Direction.SOUTH)) {
			return getOffsetY() + getMinY();
		}else if (d.equals(Direction.WEST)) {
			return getOffsetX();
		}else if (d.equals(Direction.EAST)) {
			return getOffsetX() + getMinX();
		}
		throw new IllegalArgumentException("Invalid direction " + d);
	}
	
	/**
	 * @return the minY
	 */
	public double getMinY() {
		return minY;
	}
	/**
	 * @return the minX
	 */
	public double getMinX() {
		return minX;
	}
	
	public double getOffsetX() {
		return offsetX;
	}
	
	public double getOffsetY() {
		return offsetY;
	}
	
	public double getEndX() {
		return offsetX;
	}
	
	public double getEndY() {
		return offsetY;
	}
	
	/**
	 * The far border is the offset plus the transformed extent, which the construction above keeps
	 * non-negative.
	 */
	public double getMaxX() {
		return offsetX + minX;
	}
	
	public double getMaxY() {
		return offsetY + minY;
	}

	public double getCenterX() {
		return offsetX + minX / 2;
	}
}
