package app.labellayout;

/**
 * A port candidate: the sides of a node an edge end may attach to (bits 1 top, 2 bottom, 4
 * right, 8 left), optionally at a fixed offset from the node center, and whether the candidate is
 * strong. Collections of candidates are registered per edge under SOURCE_KEY and TARGET_KEY.
 */
public final class Bend {
	public static final Object SOURCE_KEY = "app.labellayout.Bend.SOURCE_KEY";
	public static final Object TARGET_KEY = "app.labellayout.Bend.TARGET_KEY";

	private final double x;
	private final double y;
	private final int sides;
	private final boolean strong;
	private final boolean hasPosition;

	private Bend( double x, double y, int sides, boolean strong, boolean hasPosition ) {
		this.x = x;
		this.y = y;
		this.sides = sides;
		this.strong = strong;
		this.hasPosition = hasPosition;
	}

	/** A candidate at the offset (x, y) from the node center. */
	public static Bend create( double x, double y, int sides, boolean strong ) {
		return new Bend( x, y, sides, strong, true );
	}

	public static Bend create( double x, double y, int sides ) {
		return create( x, y, sides, true );
	}

	/** A candidate anywhere on the given sides. */
	public static Bend create( int sides, boolean strong ) {
		return new Bend( 0, 0, sides, strong, false );
	}

	public static Bend create( int sides ) {
		return create( sides, false );
	}

	/** The candidate standing for a port constraint; any side becomes all four sides. */
	public static Bend create( LayerPosition position ) {
		return create( position.isAtAnySide() ? 15 : position.getSide(), position.isStrong() );
	}

	public static Bend ofSides( int sides ) { return create( sides ); }

	/** The offset of the port from the node center. */
	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/** The x offset after the layout is mirrored by the given MirrorTransform mask. */
	public double getXOffset( int mirrorMask ) {
		return ( mirrorMask & 1 ) != 0 ? -x : x;
	}

	/** The y offset after the layout is mirrored by the given MirrorTransform mask. */
	public double getYOffset( int mirrorMask ) {
		return ( mirrorMask & 2 ) != 0 ? -y : y;
	}

	public double getOffset( int mirrorMask ) { return getXOffset( mirrorMask ); }
	public double getCrossOffset( int mirrorMask ) { return getYOffset( mirrorMask ); }

	public int getSides() {
		return sides;
	}

	public int getDirection() { return getSides(); }

	/** The sides after the layout is mirrored by the given MirrorTransform mask. */
	public int getDirectionFor( int mirrorMask ) {
		int result = sides;
		if( ( mirrorMask & 1 ) != 0 ) {
			result = ( result & ~12 ) | ( ( result & 4 ) << 1 ) | ( ( result & 8 ) >> 1 );
		}
		if( ( mirrorMask & 2 ) != 0 ) {
			result = ( result & ~3 ) | ( ( result & 1 ) << 1 ) | ( ( result & 2 ) >> 1 );
		}
		return result;
	}

	public boolean hasSide( int side ) {
		return ( sides & side ) != 0;
	}

	public boolean hasDirection( int side ) { return hasSide( side ); }
	public boolean accepts( int side ) { return hasSide( side ); }

	public boolean isStrong() {
		return strong;
	}

	/** A weak candidate only names the preferred sides. */
	public boolean isPreferred() {
		return !strong;
	}

	/** Whether the candidate has a fixed offset. */
	public boolean hasPosition() {
		return hasPosition;
	}

	public boolean isFixed() { return hasPosition(); }
	public boolean isActive() { return hasPosition(); }
	public boolean isFeasible() { return hasPosition(); }

	/** Candidates carry no cost of their own. */
	public double getCost() {
		return 0;
	}

	public String toString() {
		return "Bend(sides " + sides + ( hasPosition ? ", at " + x + "," + y : "" ) + ( strong ? ", strong)" : ")" );
	}
}
