/*
 * Computes two edge chains over nodes placed by an order array, each stored as the label of one
 * edge, with integer costs read from edgeCosts. routeEdges drives the work. First, initOrder
 * splits each node's edges into incoming and outgoing lists by order. Then relaxLabels, run from
 * the second-to-last path position back to the first, fills the per-edge label lists and
 * distances. All per-edge and per-node buffers are allocated once in the constructor and reused on
 * every call.
 */
package app.routing2;

import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Builds, for the edge joining the first and last node of a path, an edge chain stored as that
 * edge's label. It does this twice, hiding the chain found in the first pass from the second;
 * the remaining edges are recorded as visited and left hidden, the chains are brought back.
 */
public class EdgeRouter {

	/**
	 * The comparators carry per-call state, set through setWeights and setSource just before each
	 * sort.
	 */
	private EarlierComparator earlierComparator;
	private LaterComparator laterComparator;
	private IndexComparator indexComparator;
	private Graph graph;
	/**
	 * Indexed by edge index: the edge chain built by relaxLabels as that edge's label, and its
	 * summed cost; cleared before each of the two passes.
	 */
	private ArrayList forwardLists[];
	private double forwardDists[];
	/**
	 * Scratch for one relaxLabels call: candidate chains for outgoing edges, each joining the best
	 * chain so far with the edge's own label.
	 */
	private ArrayList backwardLists[];
	private double backwardDists[];
	/**
	 * Path nodes by position starting at 1; slot 0 is unused.
	 */
	private Node[] nodeOrder;
	/**
	 * Per node index, rebuilt by initOrder: edges toward lower or equal order, and edges toward
	 * higher order, each sorted nearest first.
	 */
	private ArrayList incomingEdges[];
	private ArrayList outgoingEdges[];
	private ArrayList primaryPath;
	private ArrayList secondaryPath;
	/**
	 * Edges left hidden after routeEdges; cleared at its start and returned by getVisited as the
	 * same instance.
	 */
	private EdgeList visited;
	private DataMap2 edgeCosts;

	public EdgeRouter(Graph graph, DataMap2 edgeCosts) {
		this.graph = graph;
		this.edgeCosts = edgeCosts;
		int n = graph.nodeCount();
		// Edge arrays get one slot more than the current edge slots, so an edge index equal to
		// today's slot count still fits.
		int m = graph.edgeSlots() + 1;
		forwardLists = new ArrayList[m];
		forwardDists = new double[m];
		backwardLists = new ArrayList[m];
		backwardDists = new double[m];
		for (int i = 0; i < m; i++) {
			forwardLists[i] = new ArrayList(n);
			backwardLists[i] = new ArrayList(n);
		}
		// Node lists are sized by nodeCount and indexed by getIndex, so node indices are expected
		// below nodeCount.
		outgoingEdges = new ArrayList[n];
		incomingEdges = new ArrayList[n];
		for (int i = 0; i < graph.nodeCount(); i++) {
			outgoingEdges[i] = new ArrayList(n);
			incomingEdges[i] = new ArrayList(n);
		}
		visited = new EdgeList();
		nodeOrder = new Node[graph.nodeSlots() + 1];
		earlierComparator = new EarlierComparator();
		laterComparator = new LaterComparator();
		indexComparator = new IndexComparator();
	}

	/**
	 * Null until routeEdges has run.
	 */
	public ArrayList getPrimaryPath() {
		return primaryPath;
	}

	public ArrayList getSecondaryPath() {
		return secondaryPath;
	}
	
	public EdgeList getVisited() {
		return visited;
	}
	/**
	 * order maps node index to position; relaxLabels reads orderedNodes at those values, so order
	 * positions are used as 1-based path positions.
	 */
	public void routeEdges(EdgePath path, int[] order) {
		Edge edge;
		Node w;
		Node[] orderedNodes = nodeOrder;
		Segment nodeCursor;
		int edgeIndex2;
		int edgeIndex3;
		int i;
		int m = path.size();
		Node v2;
		Node w2;
		EdgeList opEdgeList = new EdgeList();
		int mm = 0;

		// path nodes are stored by position, starting at index 1
		nodeCursor = path.nodes();
		while (nodeCursor.ok()) {
			orderedNodes[++mm] = nodeCursor.node();
			nodeCursor.next();
		}

		visited.clear();
		v2 = path.first();
		w2 = path.last();
		boolean created = false;
		// The label belongs to the edge joining the path ends in either direction; if none exists,
		// one is created and later hidden rather than kept.
		edge = v2.edgeTo(w2);
		if (edge == null)
			edge = w2.edgeTo(v2);
		if (edge == null) {
			created = true;
			edge = graph.createEdge(v2, w2);
		}

		for (i = 0; i < graph.edgeSlots(); i++) {
			forwardLists[i].clear();
			forwardDists[i] = 0;
		}
		initOrder(order);

		// Walks from position m-1 down to 1, so labels of later nodes exist before earlier nodes
		// extend them. Nodes without outgoing edges are skipped because relaxLabels reads the last
		// outgoing edge.
		for (i = m - 1; i > 0; i--) {
			w = orderedNodes[i];
			if (outgoingEdges[w.getIndex()].isEmpty()) {
				continue;
			}
			relaxLabels(w, orderedNodes, forwardLists, forwardDists, order);
		}
		// The label may contain the end-to-end edge itself; it is dropped so only the chain
		// remains.
		primaryPath = new ArrayList(forwardLists[edge.getIndex()]);
		edgeIndex2 = primaryPath.indexOf(edge);
		if (edgeIndex2 >= 0) {
			primaryPath.remove(edgeIndex2);
		}

		for (int z = 0; z < primaryPath.size(); z++) {
			Edge e = (Edge) primaryPath.get(z);
			opEdgeList.add(e);
			// Marking takes these edges out of the second pass, which can then use only other
			// edges; opEdgeList records them for reinsertion.
			graph.markEdge(e);
		}
		for (i = 0; i < graph.edgeSlots(); i++) {
			forwardLists[i].clear();
			forwardDists[i] = 0;
		}
		initOrder(order);

		for (i = m - 1; i > 0; i--) {
			w = orderedNodes[i];
			if (outgoingEdges[w.getIndex()].isEmpty()) {
				continue;
			}
			relaxLabels(w, orderedNodes, forwardLists, forwardDists, order);
		}

		secondaryPath = new ArrayList(forwardLists[edge.getIndex()]);
		// An existing end-to-end edge stays in the secondary chain and is marked and reinserted
		// with it; a created one is removed here and hidden below.
		if (created) {
			edgeIndex3 = secondaryPath.indexOf(edge);
			if (edgeIndex3 >= 0)
				secondaryPath.remove(edgeIndex3);
		}

		for (int z = 0; z < secondaryPath.size(); z++) {
			Edge e = (Edge) secondaryPath.get(z);
			opEdgeList.add(e);
			graph.markEdge(e);
		}
		if (created) {
			graph.hideEdge(edge);
		}

		// Every edge still present is recorded and marked, so no edge stays visible until the
		// chains are reinserted.
		EdgeCursor ec = graph.edges();
		while (ec.ok()) {
			Edge e = ec.edge();
			visited.add(e);
			graph.markEdge(e);
			ec.next();
		}

		// The path edges, hidden when marked, come back last, so the visited list holds only the
		// other edges.
		EdgeCursor opc = opEdgeList.cursor();
		while (opc.ok()) {
			Edge e = opc.edge();
			graph.reinsertEdge(e);
			opc.next();
		}
	}

	// computes edge labels for the nodes between v and the far end of its
	// last outgoing edge
	private void relaxLabels(Node v, Node[] orderedNodes, ArrayList[] lists,
			double[] dists, int[] order) {
		ArrayList inEdges;
		ArrayList outEdges;
		Edge edge;
		ArrayList edgeList;
		Node w;
		int edgeIndex;
		Node[] oNodes = orderedNodes;
		EdgePath ab;
		// m is v's position, and n is the position of the far end of v's last outgoing edge, which
		// is the farthest because outgoing edges are sorted nearest first; an empty list would
		// throw here.
		int m = order[v.getIndex()];

		int n = order[((Edge) outgoingEdges[v.getIndex()]
				.get(outgoingEdges[v.getIndex()].size() - 1)).getOpposite(v)
				.getIndex()];
		double maxDist = 0;
		EdgeCursor ec;

		ArrayList tempList = new ArrayList();

		ab = new EdgePath();

		// Backward candidates are cleared for every edge so each call starts empty.
		ec = graph.edges();
		while (ec.ok()) {
			Edge x = ec.edge();
			int xIn = x.getIndex();
			backwardLists[xIn].clear();
			backwardDists[xIn] = 0;
			ec.next();
		}
		// Collects each node in the window [m, n] that is adjacent to a window node; a node
		// without such a neighbour is not processed.
		for (int i = m; i <= n; i++) {
			Node x = oNodes[i];
			EdgeCursor ec2 = x.edges();
			while (ec2.ok()) {
				Edge ee = ec2.edge();
				Node y = ee.getOpposite(x);
				int j = order[y.getIndex()];
				if (j > n || j < m) {
					ec2.next();
					continue;
				}

				if (ab.findNode(y) == null)
					ab.add(y);
				ec2.next();
			}
		}
		// process the collected nodes by their order
		indexComparator.setWeights(order);
		ab.sort(indexComparator);

		Segment nodeCursor = ab.nodes();
		while (nodeCursor.ok()) {
			w = nodeCursor.node();

			// find best shortcut
			ArrayList bestShortcut = null;
			double bestLen = 0;
			inEdges = incomingEdges[w.getIndex()];

			// Incoming edges are nearest first, so the scan stops at the first one reaching back
			// to position m or earlier. Only shortcuts from inside the window compete, and the
			// largest backward distance wins.
			int kut = 0;
			for (; kut < inEdges.size(); kut++) {
				edge = (Edge) inEdges.get(kut);
				Node ot = edge.getOpposite(w);
				int pp = order[ot.getIndex()];
				if (pp <= m)
					break;
				edgeIndex = edge.getIndex();

				if (bestLen < backwardDists[edgeIndex]) {
					bestShortcut = backwardLists[edgeIndex];
					bestLen = backwardDists[edgeIndex];
				}
			}

			// maxDist only grows, so tempList keeps the costliest chain seen so far in this
			// window.
			if (bestLen > maxDist) {
				tempList = bestShortcut;
				maxDist = bestLen;
			}

			if (kut < inEdges.size()) {
				edge = (Edge) inEdges.get(kut);
				Node ppp = edge.getOpposite(w);

				// an incoming edge from v's position closes the label
				if (order[ppp.getIndex()] == m) {
					edgeIndex = edge.getIndex();

					// The closing edge is appended and the chain copied into its label, replacing
					// any earlier label for that edge.
					tempList.add(edge);
					edgeList = lists[edgeIndex];
					edgeList.clear();
					edgeList.addAll(tempList);

					// Example: with a best backward distance of 5, maxDist becomes 5; an incoming
					// edge of cost 3 from position m then gets label distance 8.
					maxDist += edgeCosts.getInt(edge);
					dists[edgeIndex] = maxDist;
				}
			}

			// expand edges of w
			outEdges = outgoingEdges[w.getIndex()];
			for (int k = 0; k < outEdges.size(); k++) {
				edge = (Edge) outEdges.get(k);
				Node op = edge.getOpposite(w);
				int posi = order[op.getIndex()];
				// outgoing edges are incident to nodes which come later
				if (posi > n)
					break;

				// The first collected node seeds no backward candidates.
				if (w == ab.first())
					continue;
				edgeIndex = edge.getIndex();

				// A candidate for an outgoing edge is the best chain so far followed by that
				// edge's own label, with their costs added.
				ArrayList bc2 = new ArrayList(tempList);
				bc2.addAll(lists[edgeIndex]);
				backwardLists[edgeIndex] = bc2;
				backwardDists[edgeIndex] = maxDist + dists[edgeIndex];
			}
			nodeCursor.next();
		}
	}

	/**
	 * Rebuilds both lists for every node from order; an edge whose ends have equal order lands in
	 * the incoming list of both ends.
	 */
	private void initOrder(int[] order) {

		laterComparator.setWeights(order);
		earlierComparator.setWeights(order);

		Segment nodeCursor = graph.nodes();
		while (nodeCursor.ok()) {
			Node v = nodeCursor.node();
			int vIndex = v.getIndex();

			// initialize incoming edge list
			ArrayList inEdges = incomingEdges[vIndex];
			inEdges.clear();

			// initialize outgoing edge list
			ArrayList outEdges = outgoingEdges[vIndex];
			outEdges.clear();

			// copy adjacent edges into edge lists
			EdgeCursor edgeCursor = v.edges();
			while (edgeCursor.ok()) {
				Edge e = edgeCursor.edge();

				if (order[v.getIndex()] < order[e.getOpposite(v).getIndex()])
					outEdges.add(e);
				else
					inEdges.add(e);

				edgeCursor.next();
			}

			// sort incoming edges
			earlierComparator.setSource(v);
			Collections.sort(inEdges, earlierComparator);

			// sort outgoing edges
			laterComparator.setSource(v);
			Collections.sort(outEdges, laterComparator);

			nodeCursor.next();
		}
	}

	/**
	 * Holds nothing to clear; the buffers are cleared inside routeEdges and its helpers.
	 */
	public void reset() {
		// nothing to reset
	}

	/**
	 * Orders edges by how far past the source the opposite node lies in weights, nearest first;
	 * used for outgoing edges.
	 */
	class LaterComparator implements Comparator {
		private Node source;
		private int[] weights;

		public void setSource(Node source) {
			this.source = source;
		}

		public void setWeights(int[] ws) {
			weights = ws;
		}

		public int compare(Object o1, Object o2) {
			Edge e1 = (Edge) o1;
			Edge e2 = (Edge) o2;
			int sourceIndex = weights[source.getIndex()];
			int targetIndex1 = weights[e1.getOpposite(source).getIndex()];
			int targetIndex2 = weights[e2.getOpposite(source).getIndex()];
			int d1 = targetIndex1 - sourceIndex;
			int d2 = targetIndex2 - sourceIndex;

			if (d1 < d2)
				return -1;
			else if (d1 > d2)
				return 1;
			else
				return 0;
		}
	}// LaterComparator class

	/**
	 * Orders edges by how far before the source the opposite node lies, nearest first; ties
	 * compare equal, so the stable Collections.sort keeps their adjacency order.
	 */
	class EarlierComparator implements Comparator {
		private Node source;
		private int[] weights;

		public void setSource(Node source) {
			this.source = source;
		}

		public void setWeights(int[] ws) {
			weights = ws;
		}

		public int compare(Object o1, Object o2) {
			Edge e1 = (Edge) o1;
			Edge e2 = (Edge) o2;
			int sourceIndex = weights[source.getIndex()];
			int targetIndex1 = weights[e1.getOpposite(source).getIndex()];
			int targetIndex2 = weights[e2.getOpposite(source).getIndex()];
			int d1 = sourceIndex - targetIndex1;
			int d2 = sourceIndex - targetIndex2;

			if (d1 < d2)
				return -1;
			else if (d1 > d2)
				return 1;
			else
				return 0;
		}
	}// EarlierComparator class

	/**
	 * Orders nodes by ascending weight, so collected nodes are processed by position.
	 */
	class IndexComparator implements Comparator {
		private int[] weights;

		public void setWeights(int[] ws) {
			weights = ws;
		}

		public int compare(Object o1, Object o2) {
			Node n1 = (Node) o1;
			Node n2 = (Node) o2;
			int i1 = n1.getIndex();
			int i2 = n2.getIndex();
			int ind1 = weights[i1];
			int ind2 = weights[i2];
			return ind1 - ind2;
		}
	}
}
