package layout.routing;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.EdgePath;
import app.core.Node;
import app.core.Segment;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import app.util.MapBase;

/**
 * Drawer that lets the wrapped drawer place the nodes and then aligns the
 * nodes of each path at a common coordinate given by their alignment points.
 * 
 */
public class AlignmentStage implements Drawer {

	public static final Object ALIGNMENT_POINT_KEY =
		"y.layout.hierarchic.AlignmentDrawer.NODE_ALIGNMENT_POINT_DPKEY";

	private Drawer delegate;

	/**
	 * Creates a new instance using the given Drawer stage.
	 */
	public AlignmentStage(Drawer delegate) {
		if (delegate == null)
			throw new NullPointerException();
		this.delegate = delegate;
	}

	/**
	 * Aligns the nodes of each path at their alignment points and shifts the
	 * following paths by the extra space this needs.
	 */
	protected void alignChains(LayoutGraph graph, EdgePath[] paths) {
		double lastSegmentWidth = 0;

		for (int i = 0; i < paths.length; i++) {
			Segment segment = paths[i].getSegments();
			double alignmentLeft = 0, alignmentRight = 0;
			// Extreme start values so the first node always replaces them.
			double left = Double.MAX_VALUE;
			double right = -Double.MAX_VALUE;

			segment.rewind();
			while (segment.hasNext()) {
				Node node = segment.getHead();
				NodeLayout nl = graph.getNodeLayout(node);
				left = Math.min(left, nl.getY());
				right = Math.max(right, nl.getY() + nl.getHeight());
				double offset = alignmentOffset(node);
				// The space needed left and right of the alignment line is the largest over all
				// nodes of the path.
				alignmentLeft = Math.max(alignmentLeft, nl.getHeight() * 0.5
						+ offset);
				alignmentRight = Math.max(alignmentRight, nl.getHeight() * 0.5
						- offset);
				segment.next();
			}

			double pathWidth = alignmentLeft + alignmentRight;
			double chainLeft = left + lastSegmentWidth
					+ alignmentLeft;

			segment.rewind();
			while (segment.hasNext()) {
				Node node = segment.getHead();
				double offset = alignmentOffset(node);
				// Keeps the center x and sets the center y so that it plus the node's offset
				// equals chainLeft for every node of the path.
				graph.setCenter(node, graph.getCenterX(node), chainLeft
						- offset);
				segment.next();
			}

			// Adds how much wider this path became than its original extent, so every later path
			// moves right by the sum. For example, nodes of width 40 (offset 10) and 20 (offset
			// -5) spanning 0..40 give 30 + 15 = 45, so later paths move by 5.
			lastSegmentWidth += pathWidth - (right - left);
		}
	}

	private final static double alignmentOffset(Node node) {
		DataMap2 axp = node.getGraph().getDataMap(ALIGNMENT_POINT_KEY);
		// Without the map every offset is 0, so the nodes align at their centres.
		if (axp == null)
			return 0;
		else
			return axp.getDouble(node);
	}

	// Drawer interface implementation.

	public void drawNodes(LayoutGraph graph, EdgePath[] edgePaths,
			DataMap2 crossings) {
		// The delegate must place the nodes first, because the alignment reads and shifts those
		// positions.
		delegate.drawNodes(graph, edgePaths, crossings);
		alignChains(graph, edgePaths);
	}

	public void setLayerIndex(AttributeAccessor layerIndex) {
		delegate.setLayerIndex(layerIndex);
	}

	public void setBorderRight(double b) {
		delegate.setBorderRight(b);
	}

	public void setBorderBottom(double b) {
		delegate.setBorderBottom(b);
	}

	public void setBorderTop(double b) {
		delegate.setBorderTop(b);
	}

	public void setBorderLeft(double b) {
		delegate.setBorderLeft(b);
	}

	/**
	 * These maps give offsets of plus or minus half a node's height or depth, for use as alignment
	 * points.
	 */
	public static final class PositiveHalfHeight extends MapBase {
		public double getDouble(Object key) {
			Node node = (Node) key;
			LayoutGraph graph = (LayoutGraph) node.getGraph();
			return 0.5 * graph.getHeight(node);
		}
	}

	public static final class NegativeHalfDepth extends MapBase {
		public double getDouble(Object key) {
			Node node = (Node) key;
			LayoutGraph graph = (LayoutGraph) node.getGraph();
			return -0.5 * graph.getDepth(node);
		}
	}

	public static final class NegativeHalfDepthSecond extends MapBase {
		public double getDouble(Object key) {
			Node node = (Node) key;
			LayoutGraph graph = (LayoutGraph) node.getGraph();
			return -0.5 * graph.getDepth(node);
		}
	}

	public static final class NegativeHalfHeight extends MapBase {
		public double getDouble(Object key) {
			Node node = (Node) key;
			LayoutGraph graph = (LayoutGraph) node.getGraph();
			return -0.5 * graph.getHeight(node);
		}
	}
}
