package app.labellayout;

/**
 * The box of a node in a layout graph: its upper-left corner, its width and its height.
 */
public interface NodeLayout {
	double getX();

	double getY();

	double getWidth();

	double getHeight();

	/** Moves the upper-left corner to (x, y); the size stays. */
	void setLocation( double x, double y );

	void setSize( double width, double height );

	default void setPosition( double x, double y ) { setLocation( x, y ); }
	default void setCoordinates( double x, double y ) { setLocation( x, y ); }
}
