/*
 * Stacks the labels of a node's first incoming edge on one side of a route result and adds the
 * node's own labels to that route. Node and graph are fixed at construction. Each edge label moves
 * the route with advanceTo and adds or sets the route's four side segments, so the route grows to
 * enclose the labels.
 */
package app.layout.ports;

import java.awt.geom.Point2D;

import app.core.DataMap2;
import app.core.Edge;
import app.core.Node;
import app.labellayout.LabelLayoutKeys;
import app.labellayout.LabelPlacement;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import geom.Rectangle2;
import geom.Segment2;

// Places the labels of a node and of its incoming edge relative to a route result.
class EdgeLabelPlacer {

	private LayoutGraph graph;
	private Node node;

	EdgeLabelPlacer(Node node, LayoutGraph graph) {
		this.node = node;
		this.graph = graph;
	}

	// side selects one of four directions (0..3) in which the labels are stacked;
	// a negative value derives it from the port constraint of the incoming edge.
	void placeEdgeLabels(EdgeRouter.RouteResult route,
						 byte side,
						 double space) {
		// Only the first incoming edge is used, so a node without one gets no edge labels.
		final Edge edge = node.firstInEdge();
		if (edge == null)
			return;

		final DataMap2 edgeLabelMap = graph.getDataMap(LabelLayoutKeys.edgeLabelKey);
		if (edgeLabelMap == null)
			return;

		LabelPlacement[] placements = (LabelPlacement[]) edgeLabelMap.get(edge);
		if (placements == null)
			return;
		if (placements.length == 0)
			return;
		// A lone label whose x offset is zero is left unchanged, as are missing or empty label
		// arrays.
		if (placements.length == 1 && placements[0].getOffsetX() == 0)
			return;

		// Flags 2, 4 and 8 map to sides 2, 1 and 3. A missing constraint is treated as flags 0,
		// and that or any other flag value gives side 0.
		if (side<0) {
			LayerPosition constraint = LayerPosition.lookup(graph, edge);
			if (constraint==null) {
				constraint = LayerPosition.ofFlags((byte) 0);
			}
			switch (constraint.getFlags()) {
				case 2:
					side = 2;
					break;
				case 4:
					side = 1;
					break;
				case 8:
					side = 3;
					break;
				default:
					side = 0;
					break;
			}
		}

		// The route's x and y are read once, while its top, right, bottom and left are re-read for
		// each label, so any change made by advanceTo reaches the next label.
		double x = route.getX();
		double y = route.getY();

		NodeLayout layout = graph.layoutOf(node);
		for (int i=0; i<placements.length; i++) {
			LabelPlacement lpl = placements[i];
			Rectangle2 place = lpl.toPoint();
			double width = place.getWidth();
			double height = place.getHeight();
			Point2D.Double point = null;
			// Within each side, placement value 16 puts the label on one side of the route's x or
			// y, and any other value puts it on the opposite side.
			switch (side) {
				case 0:
					if (lpl.getPlacement() == 16) {
						point = new Point2D.Double(x + space, route.getBottom() - height - space);
					} else {
						point = new Point2D.Double(x - width - space, route.getBottom() - height - space);
					}
					route.advanceTo(x, route.getBottom() - height - space);
					break;
				case 1:
					if (lpl.getPlacement() == 16) {
						point = new Point2D.Double(route.getRight() + space, y + space);
					} else {
						point = new Point2D.Double(route.getRight() + space, y - height - space);
					}
					route.advanceTo(route.getRight() + width + space, y);
					break;
				case 2:
					if (lpl.getPlacement() == 16) {
						point = new Point2D.Double(x - width - space, route.getTop() + space);
					} else {
						point = new Point2D.Double(x + space, route.getTop() + space);
					}
					route.advanceTo(x, route.getTop() + height + space);
					break;
				case 3:
					if (lpl.getPlacement() == 16) {
						point = new Point2D.Double(route.getLeft() - width - space, y - height - space);
					} else {
						point = new Point2D.Double(route.getLeft() - width - space, y + space);
					}
					route.advanceTo(route.getLeft() - width - space, y);
					break;
				default:
					throw new IllegalStateException("Should not reach");
			}
			// The label is stored relative to the node's x and y: a label at (120, 40) on a node
			// at (100, 30) is stored at (20, 10).
			lpl.fromPoint(new Rectangle2(point.getX() - layout.getX(),
								  point.getY() - layout.getY(),
								  width,
								  height));
			Point2D rect[] = new Point2D.Double[4];
			rect[0] = new Point2D.Double(point.getX(), point.getY());
			rect[1] = new Point2D.Double(point.getX() + width, point.getY());
			rect[2] = new Point2D.Double(point.getX() + width, point.getY() + height);
			rect[3] = new Point2D.Double(point.getX(), point.getY() + height);

			// Each segment takes its start, its end and its fixed coordinate: top spans x to x +
			// width at y, and right spans y to y + height at x + width.
			Segment2 top = new Segment2(rect[0].getX(), rect[1].getX(), rect[0].getY());
			Segment2 right = new Segment2(rect[1].getY(), rect[2].getY(), rect[1].getX());
			Segment2 bottom = new Segment2(rect[3].getX(), rect[2].getX(), rect[2].getY());
			Segment2 left = new Segment2(rect[0].getY(), rect[3].getY(), rect[3].getX());

			// Top and left keep earlier segments through addSegment, while right and bottom are
			// replaced by the latest label's segment.
			route.getSide(0).addSegment(top);
			route.getSide(1).setSegment(right);
			route.getSide(2).setSegment(bottom);
			route.getSide(3).addSegment(left);
		}
	}

	void placeNodeLabels(EdgeRouter.RouteResult route){
		NodeLayout layout = graph.layoutOf(this.node);
		DataMap2 nodeLabelMap = graph.getDataMap(LabelLayoutKeys.nodeLabelKey);
		if (nodeLabelMap != null) {
			LabelPlacement[] lpls = (LabelPlacement[]) nodeLabelMap.get(this.node);
			if (lpls != null) {
				// Node label rectangles are offsets from the node center. A node at (100, 40) of
				// size 100 x 40 has center (150, 60), so a label at (-20, -5) is added at (130,
				// 55).
				double centerX = layout.getX() + layout.getWidth() / 2.0;
				double centerY = layout.getY() + layout.getHeight() / 2.0;

				for (int i = 0; i < lpls.length; i++) {
					Rectangle2 place = lpls[i].toPoint();
					route.addLabel(place.x + centerX,
								 place.y + centerY,
								 place.width,
								 place.height);
				}
			}
		}
	}
}
