package app.layout.ports;

import app.core.Edge;
import app.core.Node;
import app.labellayout.EdgePath;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import geom.Point;

/**
 * Places the ports of the edges at a node. In {@link #ORIENTED} mode the port is put
 * on the side of the node given by the edge's port constraint; otherwise it is put
 * at the node center.
 */

public class PortPlacer implements LayoutCallback {
	/**
	 * Any mode value other than ORIENTED falls through to the DEFAULT behavior.
	 */
	public static final byte ORIENTED = 1;
	public static final byte DEFAULT = 0;

	/**
	 * Creates a new instance in {@link #DEFAULT} mode.
	 */
	public PortPlacer() {
		this(DEFAULT);
	}

	public PortPlacer(byte mode) {
		this.mode = mode;
	}

	/**
	 * Calls <code>placeEdgePorts</code> for the first in-edge and <code>placeEdgePort</code> for each of the node's out-edges.
	 */
	public void apply(LayoutGraph lg, Node n) {
		// Only the first in-edge gets a port point; further in-edges are left alone.
		if (n.firstInEdge() != null)
			placeEdgePorts(lg, n, n.firstInEdge());
		// ctr is the position of the edge in the node's out-edge order and is passed as edgeIndex.
		int ctr = 0;
		for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge(), ctr++)
			placeEdgePort(lg, n, e, ctr);
	}


	/**
	 * Places the port of the given in-edge at the specified node by inserting
	 * a point at the start of the edge path.
	 */
	protected void placeEdgePorts(LayoutGraph lg, Node node, Edge edge) {
		EdgePath elp = lg.getEdgePathLayout(edge);
		switch (mode) {
			case ORIENTED: {
				LayerPosition constraint = getPortConstraint(lg, edge);
				// A NONE constraint adds no point at all; a missing or fixed constraint puts the
				// port at the node center.
				if (constraint == null || !constraint.isNone()) {
					if (constraint != null && !constraint.isFixed()) {
						NodeLayout layout = lg.layoutOf(node);
						// place this as described by the orientation specification
						if (constraint.isTop()) {
							// Points are relative to the node center; for a node 40 high the top
							// port is at (0, -20).
							elp.insertPoint(new Point(0, -layout.getHeight() * 0.5));
						} else if (constraint.isRight()) {
							elp.insertPoint(new Point(layout.getWidth() * 0.5, 0));
						} else if (constraint.isBottom()) {
							elp.insertPoint(new Point(0, layout.getHeight() * 0.5));
						} else {
							// Any side that is not top, right or bottom is treated as left.
							elp.insertPoint(new Point(-layout.getWidth() * 0.5, 0));
						}
					} else {
						elp.insertPoint(Point.ORIGIN);
					}
				}
				break;
			}
			case DEFAULT:
			default: {
				elp.insertPoint(Point.ORIGIN);
				break;
			}
		}
	}

	/**
	 * Places the port of the given out-edge at the specified node by appending
	 * a point to the edge path.
	 */
	protected void placeEdgePort(LayoutGraph lg, Node node, Edge edge, int edgeIndex) {
		EdgePath elp = lg.getEdgePathLayout(edge);
		switch (mode) {
			case ORIENTED: {
				LayerPosition constraint = getPortConstraintAt(lg, edge, edgeIndex);
				if (constraint == null || !constraint.isNone()) {
					if (constraint != null && !constraint.isFixed()) {
						NodeLayout layout = lg.layoutOf(node);
						// place this as described by the orientation specification
						if (constraint.isTop()) {
							elp.appendPoint(new Point(0, -layout.getHeight() * 0.5));
						} else if (constraint.isRight()) {
							elp.appendPoint(new Point(layout.getWidth() * 0.5, 0));
						} else if (constraint.isBottom()) {
							elp.appendPoint(new Point(0, layout.getHeight() * 0.5));
						} else {
							elp.appendPoint(new Point(-layout.getWidth() * 0.5, 0));
						}
					} else {
						elp.appendPoint(Point.ORIGIN);
					}
				}
				break;
			}
			case DEFAULT:
			default: {
				elp.appendPoint(Point.ORIGIN);
				break;
			}
		}
	}
	/**
	 * Returns the port constraint for the specified edge, or <code>null</code> if there is none.
	 *
	 * @param lg Represents the graph this layouter operates on.
	 * @param edge edge for which a port constraint will be returned.
	 * @return The port constraint for the specified edge.
	 */
	protected LayerPosition getPortConstraint(LayoutGraph lg, Edge edge) {
		return LayerPosition.lookup(lg, edge);
	}

	/**
	 * The index is not used here; ofEdge reads the constraint of the edge alone, unlike lookup in
	 * getPortConstraint.
	 */
	protected LayerPosition getPortConstraintAt(LayoutGraph lg, Edge edge, int index) {
		return LayerPosition.ofEdge(lg, edge);
	}

	public byte getMode() {
		return mode;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	private byte mode;
}
