package app.geometry;

import java.util.ArrayList;

import app.core.DataMap;
import app.core.Edge;
import app.core.Graph;
import app.core.GraphException;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;

/**
 * Computes a min cost flow with successive shortest paths and falls back
 * to a <code>FallbackRouter</code> if a predecessor cannot be resolved.
 */
public class MinCostFlowRouter implements RouteCostCalculator {
	/** Chain of each edge */
	protected Chain[] nodeGroups;
	private Graph graph;
	/** capacity of the edges */
	private int[] capacity;
	/** weights (cost for routing a flow unit) of the edges */
	private int[] weights;
	/** array for storing shortest distances inside the flow network */
	private int[] distances;
	/** offset array containing integer node dependent cost offsets */
	private int[] offsets;
	/** current flow amounts of the edges */
	private int[] flowValues;
	/** total number of edges in flow network */
	private int edgeCount;
	/** total number of nodes in flow network */
	private int nodeCount;
	private IndexedHeap queue;
	/** list of visited nodes */
	private ArrayList visitedEdges;
	/** array of mapped edges inside the flow network */
	private Edge[] mappedTargets;
	/** array of mapped edges in original graph */
	private Edge[] mappedSources;
	/** array of residual capacities */
	private int[] residual;
	/** predecessors */
	Object[] predecessors;
	/** desired flow value */
	int maxFlow;
	/** source node of flow network */
	Node source;
	/** sink node in flow network */
	Node sink;
	/** cost pointer */
	DataMap costMap;

	/** queue entries */
	QueueEntry[] queueEntries;

	/**
	 * Constructor.
	 */
	public MinCostFlowRouter() {
		super();
	}

	public int computeRouteCost(
		Graph n,
		Node start,
		Node end,
		DataMap caps,
		DataMap routing,
		int degree,
		ArrayList links,
		ArrayList vectors,
		DataMap left,
		DataMap right) {
		// Only UnknownPredecessorException leads to the fallback. solve writes routing only after
		// its loop, so the fallback starts with routing untouched by this router.
		try {
			return solve(n, start, end, caps, routing,
			             degree, links, vectors, left, right);
		} catch (UnknownPredecessorException e) {
			return new FallbackRouter().computeRouteCost(
				n, start, end, caps, routing, degree, links, vectors, left, right);
		}
	}

	/**
	 * @param left left edge DataMap
	 * @param right right edge DataMap
	 */
	protected int solve(
		Graph n,
		Node start,
		Node end,
		DataMap caps,
		DataMap routing,
		int degree,
		ArrayList links,
		ArrayList vectors,
		DataMap left,
		DataMap right)
		throws UnknownPredecessorException {
		int i;
		Edge current;
		maxFlow = degree;
		source = start;
		sink = end;
		edgeCount = n.edgeCount();
		nodeCount = n.nodeCount();
		this.graph = n;

		// All arrays are indexed by getIndex, so edge and node indices must run densely from zero
		// for this graph.
		capacity = new int[edgeCount];
		weights = new int[edgeCount];
		distances = new int[nodeCount];
		offsets = new int[nodeCount];
		flowValues = new int[edgeCount];
		predecessors = new Object[nodeCount];

		residual = new int[edgeCount];
		mappedTargets = new Edge[edgeCount];
		mappedSources = new Edge[edgeCount];
		costMap = caps;

		nodeGroups = new Chain[edgeCount];

		// node list
		visitedEdges = new ArrayList(n.nodeCount());

		// use heap with integer keys
		queue = new IndexedHeap(nodeCount);

		// store the chain and its capacity for each edge of the links
		for (int j = 0; j < links.size(); j++) {
			// Edges in no chain keep capacity 0 and never carry forward flow.
			Chain nl = (Chain) links.get(j);
			EdgeCursor ncc = nl.edgeCursor();

			for (;ncc.valid(); ncc.next()) {
				current = ncc.currentNode();
				i = current.getIndex();

				nodeGroups[current.getIndex()] = nl;

				// save link capacity to flow capacities
				capacity[i] = nl.getCapacity();

				if (capacity[i] < 0)
					throw new GraphException("found negative capacity");
			}
		}

		// save the right and left edges of each edge
		for (EdgeCursor ncc = graph.edgeCursor(); ncc.valid(); ncc.next()) {
			current = ncc.currentNode();
			// mappedTargets comes from right and mappedSources from left; the walks below step
			// backwards through mappedSources.
			mappedTargets[current.getIndex()] = (Edge) right.get(current);
			mappedSources[current.getIndex()] = (Edge) left.get(current);
		}

		// create queue entries
		queueEntries = new QueueEntry[nodeCount];

		for (Segment s = graph.nodeSegment(); s.valid(); s.next()) {
			Node sp = s.getHead();
			// The entry's distance field holds the node index, which findShortestPaths reads back.
			queueEntries[sp.getIndex()] = new QueueEntry(sp, sp.getIndex());
		}

		int value;
		int lefts;

		// solve flow first
		do {
			// start solving process
			value = augmentFlow();

			lefts = 0;

			for (i = 0; i < vectors.size(); i++) {
				ArrayList nh = (ArrayList) vectors.get(i);

				// already marked ?
				boolean restricted = false;
				int sumLeft = 0;
				int sumRight = 0;

				for (int j = 0; j < nh.size(); j++) {
					// given node list
					Chain nl = (Chain) nh.get(j);
					
					// was the current group part of the current flow ?
					if ((flowValues[nl.ends[0].getIndex()] == 1) &&
						(flowValues[nl.ends[1].getIndex()] == 1)) {

						lefts++;
						
						// trace the path backwards to check for sums of costs 
						// on both sides
						
						// left
						current = mappedSources[nl.ends[0].getIndex()];

						// Walks back while flow is 1, adding the cost of each chain edge. It then
						// adds the cost of the first edge without flow.
						int leftCost = 0;

						while (flowValues[current.getIndex()] == 1) {
							leftCost += costMap.getInt(
								nodeGroups[current.getIndex()].getChainEdge(
									current));
							current = mappedSources[current.getIndex()];
						}

						leftCost +=
							costMap.getInt(
								nodeGroups[current.getIndex()].getChainEdge(
									current));
									
						// right
						current = mappedSources[nl.ends[1].getIndex()];

						int rightCost = 0;

						while (flowValues[current.getIndex()] == 1) {
							rightCost += costMap.getInt(
								nodeGroups[current.getIndex()].getChainEdge(
									current));
							current = mappedSources[current.getIndex()];
						}

						rightCost +=
							costMap.getInt(
								nodeGroups[current.getIndex()].getChainEdge(
									current));
									
						// If either side costs more than 400, the costlier side is disabled, and
						// the right side on a tie. The group then skips the sum comparison below.
						if ((rightCost > 400) || (leftCost > 400)) {
							if (rightCost < leftCost) {
								resetLeftSide(nl);
							} else {
								resetRightSide(nl);
							}

							restricted = true;
						}

						sumLeft += leftCost;
						sumRight += rightCost;
					}
				}

				// Otherwise, for every group with both ends used, the side with the larger group
				// sum is disabled, and the right side on a tie.
				if (!restricted) {
					for (int j = 0; j < nh.size(); j++) {
						// given node list
						Chain nl = (Chain) nh.get(j);

						// got the path ?
						if ((flowValues[nl.ends[0].getIndex()] == 1)
							&& (flowValues[nl.ends[1].getIndex()] == 1)) {

							// eliminate the configuration with the larger sum
							if (sumRight < sumLeft) {
								resetLeftSide(nl);
							} else {
								resetRightSide(nl);
							}
						}
					}
				}
			}
		} while (lefts > 0);

		// store flow values back to graph

		for (EdgeCursor ncc = graph.edgeCursor(); ncc.valid(); ncc.next()) {
			current = ncc.currentNode();
			i = current.getIndex();
			routing.put(current, flowValues[i]);
		}

		// Returns the cost of the last round's flow only.
		return value;
	}

	/**
	 * Disables edges on all paths attached to both chain ends.
	 * @param nl chain data
	 */
	protected void resetBothSides(Chain nl) {
		// backwards from the first side
		Edge current = nl.ends[0];

		// Zeroes the capacity of the chain edge of each edge walked back while flow is 1. The
		// second walk starts one step behind ends[1].
		while (flowValues[current.getIndex()] == 1) {
			capacity[nodeGroups[current.getIndex()].getChainEdge(
					current).getIndex()] = 0;
			current = mappedSources[current.getIndex()];
		}

		// backwards from the second side of the chain
		current = mappedSources[nl.ends[1].getIndex()];

		while (flowValues[current.getIndex()] == 1) {
			capacity[nodeGroups[current.getIndex()].getChainEdge(
					current).getIndex()] = 0;
			current = mappedSources[current.getIndex()];
		}
	}

	/**
	 * Disables edges on all paths attached to the first chain end.
	 * @param nl chain data
	 */
	protected void resetLeftSide(Chain nl) {
		// backwards from the first side
		Edge current = nl.ends[0];

		while (flowValues[current.getIndex()] == 1) {
			capacity[nodeGroups[current.getIndex()].getChainEdge(
					current).getIndex()] = 0;
			current = mappedSources[current.getIndex()];
		}

		// and forward from the first side
		current = mappedTargets[nl.ends[0].getIndex()];

		// The forward walk tests the flow of the chain edge, not of the mapped edge itself.
		while (flowValues[nodeGroups[current.getIndex()].getChainEdge(
				   current).getIndex()] == 1) {
			capacity[nodeGroups[current.getIndex()].getChainEdge(
					current).getIndex()] = 0;
			current = mappedTargets[current.getIndex()];
		}
	}

	/**
	 * Disables edges on all paths attached to the second chain end.
	 * @param nl chain data
	 */
	protected void resetRightSide(Chain nl) {
		// backwards from the second side of the chain
		Edge current = nl.ends[1];

		while (flowValues[current.getIndex()] == 1) {
			capacity[nodeGroups[current.getIndex()].getChainEdge(
					current).getIndex()] = 0;
			current = mappedSources[current.getIndex()];
		}

		// and forward from itself
		current = mappedTargets[nl.ends[1].getIndex()];

		while (flowValues[nodeGroups[current.getIndex()].getChainEdge(
				   current).getIndex()] == 1) {
			capacity[nodeGroups[current.getIndex()].getChainEdge(
					current).getIndex()] = 0;
			current = mappedTargets[current.getIndex()];
		}
	}

	protected int augmentFlow() throws UnknownPredecessorException {
		int bottleneckFlow;
		int remainingFlow = maxFlow;
		Node node;
		// index of the current edge
		int eI, i;
		int value = 0;
		Edge current;

		// Weights are reloaded from costMap, and residuals start at the current, possibly zeroed,
		// capacities.
		for (EdgeCursor ncc = graph.edgeCursor(); ncc.valid(); ncc.next()) {
			current = ncc.currentNode();
			i = current.getIndex();
			weights[i] = costMap.getInt(current);
			residual[i] = capacity[i];
			flowValues[i] = 0;
		}

		for (i = 0; i < nodeCount; i++)
			offsets[i] = 0;

		while (remainingFlow >= 1) {
			findShortestPaths(source, sink, weights, residual, flowValues, predecessors);

			// The bottleneck is the minimum of the remaining flow, the residuals on forward edges
			// and the flows on backward edges. For example, remaining 3 with residuals 2 and 1
			// gives 1.
			bottleneckFlow = remainingFlow;
			node = sink;

			// find a bottlenecks
			while (node != source) {

				Object currentInfo = predecessors[node.getIndex()];

				// A null predecessor means the sink was not reached in the residual graph.
				if (!(currentInfo instanceof Edge)) {
					throw new UnknownPredecessorException(this);
				}

				current = (Edge) currentInfo;
				eI = current.getIndex();
				int delta;

				if (node == current.getTarget()) {
					// upwards edge...
					delta = residual[eI];
					node = current.getSource();
				} else {
					// downwards edge
					delta = flowValues[eI];
					node = current.getTarget();
				}

				if (delta < bottleneckFlow) {
					bottleneckFlow = delta;
				}
			}

			// traverse the visited paths
			// and augment flow
			// via predecessor edges
			node = sink;
			while (node != source) {
				eI = node.getIndex();
				current = (Edge) predecessors[eI];
				i = current.getIndex();

				// An edge reached at its target was used forward; otherwise flow is pushed back
				// along it.
				if (node == current.getTarget()) {
					// upwards edge !
					flowValues[i] += bottleneckFlow;
					residual[i] -= bottleneckFlow;
					node = current.getSource();
				} else {
					// downwards!
					flowValues[i] -= bottleneckFlow;
					residual[i] += bottleneckFlow;
					node = current.getTarget();
				}
			}

			remainingFlow -= bottleneckFlow;

		}

		for (EdgeCursor ncc = graph.edgeCursor(); ncc.valid(); ncc.next()) {
			i = ncc.currentNode().getIndex();
			value += flowValues[i] * weights[i];
		}

		return value;
	}

	/**
	 * Finds the shortest distances from source to all other nodes in the
	 * residual graph for the current flow.
	 * Uses node offset values added to the Dijkstra implementation.
	 *
	 * @param source source node of solution network
	 * @param sink sink node of solution network
	 * @param weights integer edge weights/ costs
	 * @param resres residual capacities
	 * @param flow current flow amount
	 * @param prededges predecessor array
	 */
	private void findShortestPaths(
		Node source,
		Node sink,
		int[] weights,
		int[] resres,
		int[] flow,
		Object[] prededges) {
		int i;

		// initialize heap
		queue.clear();

		// initialize distance array
		for (i = 0; i < nodeCount; i++) {
			// MAX_VALUE marks a node that has not been reached yet and decides insert versus
			// decreaseKey.
			distances[i] = Integer.MAX_VALUE;
			prededges[i] = null;
		}

		// clear list of visited nodes
		visitedEdges.clear();

		// start of Dijkstra Algorithm

		distances[source.getIndex()] = 0;

		queue.insert(0, queueEntries[source.getIndex()]);

		int si;
		int bound, currentBound;
		Node currentNode;
		Edge edge;

		while (!queue.isEmpty()) {
			QueueEntry qe = (QueueEntry) queue.poll();
			// delete the closest node from queue
			queue.remove(qe);
			currentNode = qe.node;
			i = qe.distance;

			visitedEdges.add(currentNode);

			// Stopping at the sink leaves later nodes out of visitedEdges, so their offsets stay
			// unchanged.
			if (sink == currentNode)
				break;

			// Reduced costs add the current node's offset and subtract the target's, so later
			// rounds work with offset-adjusted costs.
			currentBound = distances[i] + offsets[i];

			// check all outgoing edges to compute
			// the shortest distances to their targets

			edge = currentNode.firstOutEdge();

			while (edge != null) {
				si = edge.getIndex();

				if (resres[si] < 1) {
					// no further routing !
					edge = edge.getNextOut();
					continue;
				}

				i = edge.getTarget().getIndex();

				// distance in residual network using the offset values
				bound = currentBound - offsets[i] + weights[si];

				if (bound < distances[i]) {
					if (distances[i] == Integer.MAX_VALUE) {
						// first insertion must be symbolized by insert
						queue.insert(bound, queueEntries[i]);
					} else {
						// if already inserted, a simple decreaseKey ia
						// sufficient
						queue.decreaseKey(queueEntries[i], bound);
					}
					distances[i] = bound;

					prededges[i] = edge;
				}

				edge = edge.getNextOut();
			}

			// check all incoming edges with flow to compute
			// the shortest distances to their sources
			edge = currentNode.firstInEdge();

			while (edge != null) {
				si = edge.getIndex();

				// Backward residual edges need flow of at least 1, and their weight counts
				// negatively.
				if (flow[si] < 1) {
					// no further routing !
					edge = edge.getNextIn();
					continue;
				}

				i = edge.getSource().getIndex();

				// distance in residual network using the offset values
				bound = currentBound - offsets[i] - weights[si];

				if (bound < distances[i]) {
					if (distances[i] == Integer.MAX_VALUE) {
						// first insertion must be symbolized by insert
						queue.insert(bound, queueEntries[i]);
					} else {
						// if already inserted, a simple decreaseKey ia
						// sufficient
						queue.decreaseKey(queueEntries[i], bound);
					}
					distances[i] = bound;
					prededges[i] = edge;
				}

				edge = edge.getNextIn();
			}
		}

		// add all found shortest distances of the visited nodes
		// to the offset array (d(s,v) - d(s,t))

		int sinkInfo;

		// Offsets change by d(v) - d(sink) for each visited node; they are left untouched when the
		// sink distance is 0.
		if ((sinkInfo = distances[sink.getIndex()]) == 0)
			return;

		for (int y = 0; y < visitedEdges.size(); y++) {
			i = ((Node) visitedEdges.get(y)).getIndex();
			offsets[i] += distances[i] - sinkInfo;
		}
	}

	/**
	 * Carries the router only to signal the fallback case.
	 */
	static class UnknownPredecessorException extends Exception {
		private final MinCostFlowRouter outer;
		UnknownPredecessorException(MinCostFlowRouter outer) {
			super("Unknown predecessor type !");
			this.outer = outer;
		}
	}
}
