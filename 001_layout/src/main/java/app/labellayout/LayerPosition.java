/*
 * Models a constraint on where an edge end meets its node as an immutable pair of a side code and
 * a strong flag, built only through the static factories and read back from the graph's data
 * providers. Each lookup fetches the provider for the source or target key on every call and casts
 * what it stores, so that provider must hold LayerPosition objects or nothing for each edge. The
 * many one-line methods forward to the side, strength and lookup methods and add no behavior of
 * their own.
 */
package app.labellayout;

import app.core.DataMap2;
import app.core.Edge;
import app.core.Graph;
import app.layout.LayoutKeys;

/**
 * A port constraint: the side of the node an edge end must attach to (0 any side, 1 top, 2
 * bottom, 4 right, 8 left) and whether it is strong, i.e. the current port point is kept.
 * Constraints are registered per edge under LayoutKeys.SOURCE_PORT_KEY and TARGET_PORT_KEY.
 */
public final class LayerPosition {
	/**
	 * The side codes are distinct single bits, but the side tests below compare with ==, so a
	 * combined value such as 3 passed to create answers false to every side test, the any-side
	 * test included.
	 */
	public static final byte ANY_SIDE = 0;
	public static final byte NORTH = 1;
	public static final byte SOUTH = 2;
	public static final byte EAST = 4;
	public static final byte WEST = 8;

	private final byte side;
	private final boolean strong;

	private LayerPosition( byte side, boolean strong ) {
		this.side = side;
		this.strong = strong;
	}

	/**
	 * Returns a new object on each call, with no caching and no check of the side value, so
	 * instances must be compared with equals rather than ==.
	 */
	public static LayerPosition create( byte side, boolean strong ) {
		return new LayerPosition( side, strong );
	}

	/** A weak constraint for the side. */
	public static LayerPosition of( byte side ) {
		return create( side, false );
	}

	public static LayerPosition create( byte side ) { return of( side ); }
	public static LayerPosition ofSide( byte side ) { return of( side ); }
	public static LayerPosition fromByte( byte side ) { return of( side ); }
	public static LayerPosition fromValue( byte side ) { return of( side ); }
	public static LayerPosition ofFlags( byte side ) { return of( side ); }

	/** The constraint registered for the source end of the edge, or null. */
	public static LayerPosition getSourcePosition( Graph graph, Edge edge ) {
		// Yields null when the graph has no provider under the key; otherwise the stored value is
		// cast, so an entry that is not a LayerPosition throws ClassCastException here.
		DataMap2 map = graph.getDataProvider( LayoutKeys.SOURCE_PORT_KEY );
		return map != null ? (LayerPosition) map.get( edge ) : null;
	}

	/** The constraint registered for the target end of the edge, or null. */
	public static LayerPosition getTargetPosition( Graph graph, Edge edge ) {
		DataMap2 map = graph.getDataProvider( LayoutKeys.TARGET_PORT_KEY );
		return map != null ? (LayerPosition) map.get( edge ) : null;
	}

	public static LayerPosition sourcePositionOf( Graph graph, Edge edge ) { return getSourcePosition( graph, edge ); }
	public static LayerPosition sourcePosition( Graph graph, Edge edge ) { return getSourcePosition( graph, edge ); }
	public static LayerPosition ofSource( Graph graph, Edge edge ) { return getSourcePosition( graph, edge ); }
	/**
	 * Like the other seven aliases in this group, this two-argument of reads the source end, not
	 * the target; only getTargetPosition and its three aliases below read the target key.
	 */
	public static LayerPosition of( Graph graph, Edge edge ) { return getSourcePosition( graph, edge ); }
	public static LayerPosition lookup( Graph graph, Edge edge ) { return getSourcePosition( graph, edge ); }
	public static LayerPosition locate( Graph graph, Edge edge ) { return getSourcePosition( graph, edge ); }
	public static LayerPosition find( Graph graph, Edge edge ) { return getSourcePosition( graph, edge ); }
	public static LayerPosition ofEdge( Graph graph, Edge edge ) { return getSourcePosition( graph, edge ); }
	public static LayerPosition targetPositionOf( Graph graph, Edge edge ) { return getTargetPosition( graph, edge ); }
	public static LayerPosition targetPosition( Graph graph, Edge edge ) { return getTargetPosition( graph, edge ); }
	public static LayerPosition ofTarget( Graph graph, Edge edge ) { return getTargetPosition( graph, edge ); }

	public byte getSide() {
		return side;
	}

	public byte getMask() { return getSide(); }
	public byte getDirection() { return getSide(); }
	public byte getPositionFlags() { return getSide(); }
	public byte getPosition() { return getSide(); }
	public byte getFlags() { return getSide(); }

	/** Whether the port point of the edge end is kept as it is. */
	public boolean isStrong() {
		return strong;
	}

	public boolean isFixed() { return isStrong(); }
	public boolean isPinned() { return isNorth(); }
	public boolean isLocked() { return isSouth(); }
	public boolean hasOffset() { return isStrong(); }
	public boolean hasFixedPoint() { return isStrong(); }
	public boolean isEnabled() { return isStrong(); }
	public boolean isFlagged() { return isStrong(); }
	public boolean isBlocked() { return isStrong(); }
	public boolean isOnEdge() { return isStrong(); }
	/** A port that keeps its point, not handed to a side's spreader (EdgeOrderer). */
	public boolean isFlexible() { return isStrong(); }

	public boolean isAtAnySide() {
		return side == ANY_SIDE;
	}

	public boolean isUndefined() { return isAtAnySide(); }
	public boolean isNone() { return isAtAnySide(); }
	public boolean isAnySide() { return isAtAnySide(); }
	public boolean isFree() { return isAtAnySide(); }
	public boolean isUnresolved() { return isAtAnySide(); }
	public boolean isDummy() { return isAtAnySide(); }

	public boolean isNorth() {
		return side == NORTH;
	}

	public boolean isTop() { return isNorth(); }
	public boolean isTopSide() { return isNorth(); }
	public boolean atTop() { return isNorth(); }

	public boolean isSouth() {
		return side == SOUTH;
	}

	public boolean isBottom() { return isSouth(); }
	public boolean isBottomSide() { return isSouth(); }
	public boolean atBottom() { return isSouth(); }

	public boolean isEast() {
		return side == EAST;
	}

	public boolean isRight() { return isEast(); }
	public boolean isRightSide() { return isEast(); }
	public boolean atRight() { return isEast(); }
	public boolean isPositive() { return isEast(); }

	public boolean isWest() {
		return side == WEST;
	}

	public boolean isLeft() { return isWest(); }
	public boolean isLeftSide() { return isWest(); }
	public boolean atLeft() { return isWest(); }
	public boolean isNegative() { return isWest(); }

	/**
	 * Both fields must match, so a weak and a strong constraint for the same side are not equal.
	 */
	public boolean equals( Object o ) {
		return o instanceof LayerPosition && ( (LayerPosition) o ).side == side && ( (LayerPosition) o ).strong == strong;
	}

	public int hashCode() {
		// Doubling the side leaves the low bit for the strong flag, so distinct pairs hash apart,
		// matching equals: a strong EAST gives 4 * 2 + 1 = 9, a weak WEST gives 8 * 2 + 0 = 16.
		return side * 2 + ( strong ? 1 : 0 );
	}

	public String toString() {
		// For example a weak constraint on the east side prints as LayerPosition(side 4, weak).
		return "LayerPosition(side " + side + ( strong ? ", strong)" : ", weak)" );
	}
}
