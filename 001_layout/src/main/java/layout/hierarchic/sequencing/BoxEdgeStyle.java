package layout.hierarchic.sequencing;

import app.core.DataMap2;
import app.core.Node;
import app.core.Segment;
import app.labellayout.LabelLayoutKeys;
import app.labellayout.LabelPlacement;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import geom.Segment2;

/**
	Marks the space taken by stored placements on the sides of a node's style.
*/
class BoxEdgeStyle {
	public BoxEdgeStyle() {
	}

	/**
		Applies the style to every node whose port constraint lies on the given
		side, or which has no port constraint if defaultSide is set.
	*/
	public void applyToEdges(LayoutGraph graph, LayoutDataProvider ld, byte side, boolean defaultSide) {
		for (Segment nc = graph.getNodeCursor(); nc.ok(); nc.next()) {
			PortConstraintSettings ps = ld.getEdgeStyle(nc.currentNode()).getPortAssigner();
			// A node constrained to a different side is skipped even when defaultSide is set.
			if ((ps != null && ps.getSide() == side) ||
				(ps == null && defaultSide)) {
				applyEdgeStyle(graph, nc.currentNode(), ld);
			}
		}
	}

	/**
		Apply edge style to distances specified by ld.
	*/
	public void applyEdgeStyle(LayoutGraph graph, Node n, LayoutDataProvider ld) {
		LayoutContext bs = ld.getEdgeStyle(n);
		// Only mode 0 has side segments to mark, the same condition EdgeRouter checks.
		if (bs.getMode() == 0) {
			LabelPlacement[] pl_array = getEdgeSections(graph, n);
			if (pl_array == null || pl_array.length <= 0) {
				return;
			}
			NodeLayout nl = graph.getNodeLayout(n);
			double reference_x = nl.getX();
			double reference_y = nl.getY();
			// Boxes are marked relative to the origin, then the saved location is restored.
			nl.setLocation(0, 0);
			for (int i = 0; i < pl_array.length; i++) {
				LabelPlacement pl = pl_array[i];
				// Placements are relative to the node center. Example: on a 40 by 20 node, a
				// placement at (-5, 3) is marked from (15, 13).
				double wx = nl.getWidth() * 0.5;
				double wy = nl.getHeight() * 0.5;
				drawEdgeBox(bs, nl, pl.getX() + wx, pl.getY() + wy, pl.getOffsetX(), pl.getOffsetY(), true);
			}
			nl.setLocation(reference_x, reference_y);
		}
	}

	/**
		Returns the placements stored for the node, or null if there are none.
	*/
	protected LabelPlacement[] getEdgeSections(LayoutGraph graph, Node n) {
		// Null when no placements are registered under this key.
		DataMap2 dp = graph.getDataProvider(LabelLayoutKeys.nodeLabelKey);
		if (dp != null)
			return (LabelPlacement[])dp.get(n);
		else
			return null;
	}

	/** Marks a box with the given position and size on the four sides of the style */
	public void drawEdgeBox(LayoutContext ps, NodeLayout nl, double source_x, double source_y, double padding, double width, boolean useRelative) {
		// padding is the box extent in x and width its extent in y. Sides 0 and 2 take the x range
		// at the top and bottom edge; sides 1 and 3 take the y range at the right and left edge.
		Segment2 s = (useRelative) ? ps.getLabelBoxInLayout(0, nl) :
			ps.getLabelBox(0);
		if (s != null)
			s.horizontal(source_x, source_x + padding, source_y);
		s = (useRelative) ? ps.getLabelBoxInLayout(1, nl) : ps.getLabelBox(1);
		if (s != null)
			s.vertical(source_y, source_y + width, source_x + padding);
		s = (useRelative) ? ps.getLabelBoxInLayout(2, nl) : ps.getLabelBox(2);
		if (s != null)
			s.vertical(source_x, source_x + padding, source_y + width);
		s = (useRelative) ? ps.getLabelBoxInLayout(3, nl) : ps.getLabelBox(3);
		if (s != null)
			s.horizontal(source_y, source_y + width, source_x);
	}
}
