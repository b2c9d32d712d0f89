/*
 * Lays out a directed tree by placing each node's children below and to the right of it, either in
 * a row (the default) or in a column for nodes marked vertical. doLayoutCore runs two recursive
 * passes: measureSubtree stores each subtree's extent in a temporary node map, then placeSubtree
 * positions children from their parent's coordinates and draws straight edge paths. The graph,
 * node map and tree context are fields set in doLayoutCore, so the measure and place methods rely
 * on it. Finally the collected edges are reversed together with their paths.
 */
package app.layout.ports;

import java.util.Comparator;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.GraphException;
import app.core.Node;
import app.core.Segment;
import app.dominators.GraphUtils;
import app.labellayout.EdgePath;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;
import app.layout.AbstractLayouter;

public class HVTreeLayouter extends AbstractLayouter {

	/**
	 * Node data provider key to specify the subtree orientation.
	 */
	public static final Object SUBTREE_ORIENTATION = "y.layout.tree.HVTreeLayouter.SUBTREE_ORIENTATION";

	/**
	 * Value for {@link #SUBTREE_ORIENTATION} that marks a horizontal subtree.
	 */
	public static final Object HORIZONTAL_SUBTREE = "y.layout.tree.HVTreeLayouter.HORIZONTAL_SUBTREE";
	/**
	 * Value for {@link #SUBTREE_ORIENTATION} that marks a vertical subtree.
	 */
	public static final Object VERTICAL_SUBTREE = "y.layout.tree.HVTreeLayouter.VERTICAL_SUBTREE";

	/**
	 * Extent of a node together with all its measured descendants, stored per node in nodeInfos.
	 */
	static class SubtreeInfo {

		double width;
		double height;
		double offsetX;
		double offsetY;
	}
	;


	/**
	 * In both subtree modes, siblingGap is always horizontal spacing and subtreeGap is always
	 * vertical spacing; both default to 10.
	 */
	private double siblingGap = 10;
	private double subtreeGap = 10;
	private Comparator comparator;
	private AttributeAccessor nodeInfos;
	protected LayoutGraph graph;
	private TreeContext treeContext;

	public void setSiblingGap(double siblingGap) {
		this.siblingGap = siblingGap;
	}

	public double getSiblingGap() {
		return siblingGap;
	}

	public void setSubtreeGap(double subtreeGap) {
		this.subtreeGap = subtreeGap;
	}

	public double getSubtreeGap() {
		return subtreeGap;
	}


	public void doLayoutCore(LayoutGraph g) {

		// A graph that is not a directed tree is rejected with a GraphException; canLayoutCore
		// applies the same test.
		if (!GraphUtils.isDirectedTree(g))
			throw new GraphException("Graph is not a tree");

		GraphLayoutUtils.resetAllEdgeLayouts(g);

		this.graph = g;

		// The edge list is taken before layout; each of its edges is reversed back with its path, last
		// collected first.
		EdgeList bottomUp = GraphUtils.collectFromRoot(g);

		treeContext = new TreeContext(g);
		Node root = treeContext.getRoot();
		nodeInfos = g.createNodeMap();

		// Measuring must run first, because placement reads each child's SubtreeInfo; the map is
		// disposed right after placement.
		measureSubtree(root);
		placeSubtree(root);

		g.disposeNodeMap(nodeInfos);

		while (!bottomUp.isEmpty()) {

			Edge edge = bottomUp.pollLast();
			GraphLayoutUtils.reversePath(g.getEdgePath(edge));
			g.reverseEdge(edge);
		}
	}

	public boolean canLayoutCore(LayoutGraph g) {

		return GraphUtils.isDirectedTree(g);
	}

	protected boolean isVerticalSubtree(Node node) {
		DataMap2 orientationMap = graph.getDataMap(SUBTREE_ORIENTATION);

		if (orientationMap == null) {
			return false;
		}

		// Only a value identical to VERTICAL_SUBTREE counts, and without an orientation map every
		// node is horizontal.
		return orientationMap.get(node) == VERTICAL_SUBTREE;
	}

	protected boolean isHorizontalSubtree(Node node) {
		DataMap2 orientationMap = graph.getDataMap(SUBTREE_ORIENTATION);

		if (orientationMap == null) {
			return true;
		}

		return orientationMap.get(node) == HORIZONTAL_SUBTREE;
	}


	/**
	 * With an orientation map, a node marked with neither value is placed as a horizontal subtree.
	 */
	void placeSubtree(Node node){

		if (isVerticalSubtree(node)) {
			placeVerticalSubtree(node);
		} else {
			placeHorizontalSubtree(node);
		}
	}


	void measureSubtree(Node node){

		if (isVerticalSubtree(node)) {
			measureVerticalSubtree(node);
		} else {
			measureHorizontalSubtree(node);
		}
	}


	void measureHorizontalSubtree(Node node){

		SubtreeInfo bounds = new SubtreeInfo();
		bounds.width = graph.getWidth(node);
		bounds.height = graph.getHeight(node);
		nodeInfos.set(node, bounds);

		if (!treeContext.isLeaf(node)) {
			double maxChildHeight = 0;
			double childrenWidth = 0;
			Segment children = getChildEdges(node);
			while (children.hasNext()) {
				Node child = children.getHead();
				measureSubtree(child);
				SubtreeInfo childBounds = (SubtreeInfo)nodeInfos.get(child);
				maxChildHeight = Math.max(maxChildHeight, childBounds.height);
				childrenWidth += (childBounds.width + siblingGap);
				children.advance();
			}

			// Example: a node of 30 x 20 with children of widths 20 and 40 and heights 15 and 25,
			// both gaps 10, gets width 30 + 30 + 50 = 110 and height 20 + 10 + 25 = 55.
			bounds.height = bounds.height + subtreeGap + maxChildHeight;
			bounds.width += childrenWidth;
		}
	}


	void measureVerticalSubtree(Node node){

		SubtreeInfo bounds = new SubtreeInfo();
		bounds.width = graph.getWidth(node);
		bounds.height = graph.getHeight(node);
		nodeInfos.set(node, bounds);

		if (!treeContext.isLeaf(node)) {
			double maxChildWidth = 0;
			double childrenHeight = 0;
			Segment children = getChildEdges(node);
			while (children.hasNext()) {
				Node child = children.getHead();
				measureSubtree(child);
				SubtreeInfo childBounds = (SubtreeInfo)nodeInfos.get(child);
				maxChildWidth = Math.max(maxChildWidth, childBounds.width);
				childrenHeight += (childBounds.height + subtreeGap);
				children.advance();
			}

			// Example: a node of 30 x 20 with children of heights 20 and 40 and widths 15 and 25,
			// both gaps 10, gets width 30 + 10 + 25 = 65 and height 20 + 30 + 50 = 100.
			bounds.width = bounds.width + siblingGap + maxChildWidth;
			bounds.height += childrenHeight;
		}
	}

	/**
	 * Sorts the node's children with the comparator when one is set; with none, the graph's own
	 * child order is kept.
	 */
	protected Segment getChildEdges(Node n) {
		if(comparator != null) {
			n.sortChildren(comparator);
		}
		return n.children();
	}

	public Comparator getComparator() {
		return comparator;
	}

	public void setComparator(Comparator comparator) {
		this.comparator = comparator;
	}



	void placeVerticalSubtree(Node node) {

		SubtreeInfo parentBounds = (SubtreeInfo)nodeInfos.get(node);

		// Example: for a parent at (0, 0) of size 30 x 20 with both gaps 10, the first child goes
		// to (40, 30). If that child's subtree is 50 high, the next child goes to (40, 90).
		double x2 = graph.getX(node) + graph.getWidth(node) + siblingGap;
		double yPos = graph.getY(node) + graph.getHeight(node) + subtreeGap;

		for (EdgeCursor children = node.outEdges(); children.hasNext();)
		{
			Edge edge = children.currentEdge();
			Node child = edge.target();
			SubtreeInfo childBounds = (SubtreeInfo)nodeInfos.get(child);
			// Each child is positioned before placeSubtree recurses into it, because that call
			// reads the child's coordinates to place the child's own children.
			graph.setNodeCoordinates(child, x2, yPos);

			yPos += childBounds.height + subtreeGap;
			placeSubtree(child);

			EdgePath elp = graph.getEdgePath(edge);
			elp.clearPoints();
			// Set after the child is moved, so the path runs from the child's anchor at its new
			// position.
			elp.setEndpoints(graph.getOutAnchor(node), graph.getInAnchor(child));
			children.advance();
		}
	}


	void placeHorizontalSubtree(Node node){

		SubtreeInfo parentBounds = (SubtreeInfo)nodeInfos.get(node);

		// Example: for a parent at (0, 0) of size 30 x 20 with both gaps 10, the first child goes
		// to (40, 30). If that child's subtree is 60 wide, the next child goes to (110, 30).
		double xPos = graph.getX(node) + graph.getWidth(node) + siblingGap;
		double y2 = graph.getY(node) + graph.getHeight(node) + subtreeGap;

		for (EdgeCursor children = node.outEdges(); children.hasNext();)
		{
			Edge edge = children.currentEdge();
			Node child = edge.target();
			SubtreeInfo childBounds = (SubtreeInfo)nodeInfos.get(child);
			graph.setNodeCoordinates(child,
										   xPos,
										   y2);

			xPos += childBounds.width + siblingGap;
			placeSubtree(child);

			EdgePath elp = graph.getEdgePath(edge);
			elp.clearPoints();
			// Endpoints run from parent to child here, as in placeVerticalSubtree.
			elp.setEndpoints(graph.getOutAnchor(node),
							  graph.getInAnchor(child));
			children.advance();
		}
	}
}
