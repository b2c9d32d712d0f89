package app.labellayout;

import app.core.EdgeList;
import app.core.EdgePath;
import geom.Point;
import geom.Rectangle2;

/**
 * Base of the stages that lay out a graph layer by layer: each layer is laid out on its own by the
 * core and moved afterwards to where it belongs.
 */
public abstract class AbstractLayering extends AbstractLayoutStage {
	private double gridSize;

	protected AbstractLayering() {
	}

	protected AbstractLayering( LayoutListener coreLayouter ) {
		super( coreLayouter );
	}

	/** The grid that layer positions snap to; 0 or less for none. */
	public double getGridSize() {
		return gridSize;
	}

	/**
	 * Moves the nodes and edge bends of a layer by the offset from the upper-left corner of its
	 * old box to the given point.
	 */
	protected void placeLayer( LayoutGraph graph, EdgePath nodes, EdgeList edges, Point position,
			Rectangle2 box ) {
		double dx = position.getX() - box.getX();
		double dy = position.getY() - box.getY();
		GraphLayoutUtils.translateNodes( graph, nodes.cursor(), dx, dy );
		GraphLayoutUtils.translateEdges( graph, edges.cursor(), dx, dy );
	}
}
