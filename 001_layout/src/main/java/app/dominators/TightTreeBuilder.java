package app.dominators;

import app.core.Edge;
import app.core.EdgePath;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.util.NodeQueue;
import java.util.ArrayList;
import java.util.List;

/**
 * Assigns ranks so that a spanning tree of tight edges exists, where an edge is tight when the
 * rank difference across it equals its minimum length.
 */
class TightTreeBuilder {
	private EdgePath nodeList; // used to store nodes in the tight-tree
	private ListCell[] treeNodes; // to store the cell which stores the node
									// information in the list
	private List order; // stores nodes and the slack in the order they would be
						// put in the new ranking (bottom up)

	private int addedCount; // number of nodes already added to the tight-tree

	private int[] positions; // to store the rank of each node

	private int[] minLengths; // minimum length of each edge

	// to optimize the minimum delta finding
	private int[] lastVisit;
	/**
	 * Bumped whenever the candidate set restarts, so older lastVisit marks go stale without
	 * clearing the array.
	 */
	private int stamp;

	private NodeQueue frontier;

	private final static boolean verbose = false;

	public TightTreeBuilder() {
	};

	/**
	 * Build the tight tree and return the number of layers
	 */
	public int layoutTightTree(Graph graph, int[] positions, int[] minLengths) {
		this.treeNodes = new ListCell[graph.nodeCount()];
		this.nodeList = new EdgePath();
		// positions is the caller's array and is changed in place; minLengths is indexed by edge
		// index.
		this.positions = positions; // for the node ranks
		this.minLengths = minLengths;

		this.lastVisit = new int[graph.nodeCount()];
		this.stamp = 0;

		this.frontier = new NodeQueue(this.treeNodes.length);

		this.order = new ArrayList(graph.nodeCount() * 2);
		this.addedCount = 0;

		int i;

		Node node1;

		int root = (node1 = graph.firstNode()).index(); // select the first node of
														// the graph

		this.frontier.push(node1); // add this node to the queue
		ListCell lc = this.nodeList.append(node1); // add this node to the
													// node list

		this.treeNodes[root] = lc; // put in the array

		// Each pass first absorbs every node reachable over tight edges, then, if some node is
		// still outside, shifts the tree so at least one more edge becomes tight.
		while (!this.frontier.isEmpty()) { // BFS order traversal
			this.growTightSubtree(); // build the tight subtree progressively
			// nodeList holds tree nodes that still have outside neighbours and addedCount counts
			// finalized ones, so their sum is the tree size.
			if (this.nodeList.size() + this.addedCount < graph.nodeCount()) {
				this.expandTree(); // expand the tight tree
			}
		}

		// build the resulting Layout
		i = 0;
		// Finalized nodes left nodeList and missed later shifts; walking order backwards sums the
		// deltas recorded after each node. Example: order A, -2, B, -3 gives B -3 and A -5.
		for (int j = this.order.size() - 1; j >= 0; j--) {
			Object o = this.order.get(j);
			if (o instanceof Integer) {
				int delta = ((Integer) o).intValue();
				i += delta;
			} else {
				node1 = (Node) o;
				this.positions[node1.index()] += i;
			}
		}

		// find the smallest position
		int min = Integer.MAX_VALUE;
		int max = 0;
		for (int j = this.positions.length - 1; j >= 0; j--) {
			min = Math.min(min, this.positions[j]);
			max = Math.max(max, this.positions[j]);
		}

		// Normalize so the lowest rank is 0. Example: ranks 3, 5, 7 become 0, 2, 4 and the result
		// is 5.
		for (int j = positions.length - 1; j >= 0; j--) {
			positions[j] -= min;
		}

		if (verbose)
			this.checkTightTree(graph);
		this.treeNodes = null;
		this.nodeList = null;
		this.order = null;
		this.minLengths = null;
		this.frontier = null; // for garbage collecting
		this.positions = null;

		return max - min + 1; // return the depth
	}

	// find the minimal positive slack of the edges leaving the tree and shift
	// the tree nodes by it
	private void expandTree() {
		this.stamp++;
		int minDelta = Integer.MAX_VALUE; // delta of the most optimal edge
		boolean cont;
		// Candidates come from one direction only: an incoming edge is closed by moving the tree
		// down, an outgoing one by moving it up.
		boolean expandForward = true;

		for (ListCell lc = this.nodeList.firstCell(); lc != null; lc = lc
				.next()) {

			Node selectedNode = (Node) lc.getInfo();
			cont = true;

			// incoming edges
			for (Edge oe = selectedNode.firstInEdge(); oe != null; oe = oe.getNextIn()) {

				Node to = oe.getSource();
				if (this.treeNodes[to.index()] == null) { // if the opposite
																// point is not
																// in the tree
					cont = false;
					int delta = this.positions[selectedNode.index()] // calculate
																	// the
																	// edge delta
							- this.positions[to.index()]
							- this.minLengths[oe.getIndex()];
					// Zero-slack edges are skipped; only positive slack can be closed by shifting.
					if (delta > 0) {
						// A strictly smaller slack restarts the candidate set; equal slack in the
						// same direction only adds nodes not yet marked this round.
						if (delta < minDelta) {
							minDelta = delta;
							this.frontier.clear();
							this.stamp++;
							this.frontier.append(to);
							this.lastVisit[to.index()] = this.stamp;
							expandForward = true;
						} else if (expandForward && delta == minDelta
								&& this.lastVisit[to.index()] < this.stamp) {
							this.frontier.append(to);
							this.lastVisit[to.index()] = this.stamp;
						}
					}
				}
			}

			// do the same for the outgoing edges
			for (Edge ie = selectedNode.firstOutEdge(); ie != null; ie = ie.getNextOut()) {
				Node from = ie.getTarget();
				if (this.treeNodes[from.index()] == null) {
					cont = false;
					int delta = this.positions[from.index()]
							- this.positions[selectedNode.index()]
							- this.minLengths[ie.getIndex()];
					if (delta > 0) {
						if (delta < minDelta) {
							minDelta = delta;
							this.frontier.clear();
							this.stamp++;
							this.frontier.append(from);
							this.lastVisit[from.index()] = this.stamp;
							expandForward = false;
						} else if (!expandForward && delta == minDelta
								&& this.lastVisit[from.index()] < this.stamp) {
							this.frontier.append(from); // an edge with the same
													// minimum delta is found
							this.lastVisit[from.index()] = this.stamp;
						}
					}
				}
			}

			// A node with every neighbour in the tree can never yield a candidate edge, so it is
			// finalized and no longer shifted directly.
			if (cont) { // if this node is now surrounded with tight-tree nodes,
				// it should be removed from the node list
				this.order.add(selectedNode); // no need to search it again...
				this.addedCount++;
				this.nodeList.removeCell((ListCell) this.treeNodes[selectedNode
						.index()]);
			}
		}

		int delta;

		// Shifting by -minDelta closes an incoming edge's slack, +minDelta an outgoing edge's.
		if (expandForward)
			delta = -minDelta;
		else
			delta = minDelta;

		// Recorded so nodes finalized earlier receive this shift in the final replay.
		this.order.add(new Integer(delta)); // add the delta in order

		for (ListCell lc = this.nodeList.firstCell(); lc != null; lc = lc
				.next()) {
			this.positions[((Node) lc.getInfo()).index()] += delta; // shift
																	// the
																	// tree nodes
																	// by the
																	// delta
		}

		// Candidate nodes join the tree and stay in the frontier so the next growTightSubtree pass
		// continues from them.
		int m = this.frontier.size(); // add the new node frontier to the tight
										// tree
		while (m > 0) {
			Node n = (Node) this.frontier.pop();
			ListCell lc = this.nodeList.append(n);
			this.treeNodes[n.index()] = lc;
			this.frontier.append(n); // keep the node in the frontier
			m--;
		}
	}

	// search and add all possible nodes for the tight tree, and remove it also
	// from the current list
	private void growTightSubtree() {

		// Drains the frontier, adding every outside neighbour joined by a zero-slack edge; newly
		// added nodes are queued and explored in turn.
		while (!frontier.isEmpty()) { // while there is nodes in the frontier
									// that
			boolean cont = true; // are added to the tight tree
			Node selectedNode = (Node) frontier.pop();
			int selectedNodeIndex = selectedNode.index();

			// outgoing edges
			for (Edge oe = selectedNode.firstOutEdge(); oe != null; oe = oe
					.getNextOut()) {
				Node to = oe.getTarget();
				if (this.treeNodes[to.index()] == null) { // if the
															// opposite point
															// is not in the
															// tree
					int delta = (this.positions[to.index()]) // calculate the
															// edge delta
							- this.positions[selectedNodeIndex]
							- this.minLengths[oe.getIndex()];
					if (delta == 0) {

						// add this node to the queue
						this.frontier.append(to);

						// add this node to the node list
						this.treeNodes[to.index()] = this.nodeList.append(to);

					} else
						cont = false;

				}
			}

			// do the same for the incoming edges
			for (Edge ie = selectedNode.firstInEdge(); ie != null; ie = ie.getNextIn()) {

				Node from = ie.getSource();
				if (this.treeNodes[from.index()] == null) {

					int delta = this.positions[selectedNodeIndex]
							- this.positions[from.index()]
							- this.minLengths[ie.getIndex()];
					if (delta == 0) {
						this.frontier.append(from);
						this.treeNodes[from.index()] = this.nodeList.append(from);
					} else
						cont = false;
				}

			}

			// cont stays true when every neighbour is already in the tree, including nodes added
			// in this pass.
			if (cont) { // if there is no slacked edge with this point, then it
						// is a tight-tree node which
				// should be removed from the node list
				this.order.add(selectedNode);
				this.addedCount++;
				this.nodeList.removeCell((ListCell) this.treeNodes[selectedNodeIndex]);
			}
		}
	}

	// checks to see if the tree is valid. (debug purpose only)
	private void checkTightTree(Graph graph) {

		// Clears membership so the recount starts fresh; only reached when verbose is set.
		for (int i = this.treeNodes.length - 1; i >= 0; i--)
			this.treeNodes[i] = null;

		if ((graph.nodeCount() - this
				.countTightSubtree(graph.firstNode())) != 0)
			System.err.println("TightTree Check failed! ");
	}

	// build the tight subtree to see if all the nodes are included in the tree
	private int countTightSubtree(Node node) {
		// Counts nodes reachable from node over tight edges, recursing once per newly reached
		// node.
		int count = 1;
		this.treeNodes[node.index()] = this.nodeList.append(node);

		EdgeCursor n1;
		for (n1 = node.outEdges(); n1.ok(); n1.next()) { // look up in the
																// forward
																// direction

			Node next = n1.edge().getOpposite(node);
			if (this.treeNodes[next.index()] == null
					&& this.positions[next.index()]
							- this.positions[node.index()]
							- this.minLengths[n1
									.edge().getIndex()] == 0) { // tight
																// edge
				count += this.countTightSubtree(next);
			}
		}

		for (n1 = node.inEdges(); n1.ok(); n1.next()) { // look up in the
																// backward
																// direction

			Node next = n1.edge().getOpposite(node);
			if (this.treeNodes[next.index()] == null
					&& this.positions[node.index()]
							- this.positions[next.index()]
							- this.minLengths[n1
									.edge().getIndex()] == 0) { // tight
																// edge
				count += this.countTightSubtree(next);
			}
		}
		return count;
	}
}
