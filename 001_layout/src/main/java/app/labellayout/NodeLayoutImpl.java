/*
 * Keeps a node box in four plain fields with no checks: a new instance is the zero-sized box at
 * the origin, and the copy constructor copies another box's four values once.
 */
package app.labellayout;

/**
 * A node box kept in four numbers.
 */
public class NodeLayoutImpl implements NodeLayout {
	private double x;
	private double y;
	private double width;
	private double height;

	public NodeLayoutImpl() {
	}

	/** A copy of the given box. */
	public NodeLayoutImpl( NodeLayout layout ) {
		setLocation( layout.getX(), layout.getY() );
		setSize( layout.getWidth(), layout.getHeight() );
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public void setLocation( double x, double y ) {
		this.x = x;
		this.y = y;
	}

	public void setSize( double width, double height ) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Prints, for example, (10.0, 20.0, 30.0 x 40.0) for a box at (10, 20) that is 30 wide and 40
	 * high.
	 */
	public String toString() {
		return "(" + x + ", " + y + ", " + width + " x " + height + ")";
	}
}
