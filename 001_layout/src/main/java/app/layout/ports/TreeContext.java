package app.layout.ports;

import app.core.Edge;
import app.core.Node;
import app.core.Segment;
import app.labellayout.LayoutGraph;

/**
 * The root is the first node with in-degree 0 in the graph's node order; it stays null if there is
 * none.
 */
class TreeContext {

	LayoutGraph graph;

	Node root;


	public TreeContext(LayoutGraph graph) {
		this.graph = graph;
		findRoot();
	}


	/**
	 * Returns the parent node of the given node or <code>null</code> if none exists.
	 */
	public Node getParentNode(Node node) {
		Edge edge = getIncomingEdge(node);
		return edge == null ? null : edge.source();
	}


	/**
	 * Returns the edge that represents the uplink connection for the given node.
	 */
	public Edge getIncomingEdge(Node node) {
		// Only the current edge of the in-edge cursor is used, i.e. the first in-edge.
		return node.inEdges().currentEdge();
	}


	/**
	 * Returns <code>true</code> if the given node is the root node
	 * of the tree.
	 */
	public boolean isRoot(Node node) {
		return root == node;
	}

	/**
	 * Returns the root node of the underlying tree structure, searching for it
	 * again if none was found before. May return <code>null</code>.
	 */
	public Node getRoot() {
		// The search is repeated on each call while no root has been found.
		if (root == null) {
			findRoot();
		}
		return root;
	}


	public int getDepth() {
		if (root == null) {
			// has no root, can also have no depth...
			return -1;
		}

		return computeDepth(root);
	}


	/**
	 * Counts nodes, not edges: a leaf has depth 1, a root with one leaf child has depth 2.
	 */
	private int computeDepth(Node node) {
		int max = 0;
		for (Segment cursor = node.children(); cursor.hasNext(); cursor.advance()) {
			Node child = cursor.getHead();
			max = Math.max(max, computeDepth(child));
		}
		return max + 1;
	}


	public boolean isLeaf(Node node) {
		return node.outDegree() == 0;
	}


	private void findRoot() {
		for (Segment cursor = graph.getNodes(); cursor.hasNext(); cursor.advance()) {
			Node node = cursor.getHead();
			if (node.inDegree() == 0) {
				root = node;
				break;
			}
		}
	}
}
