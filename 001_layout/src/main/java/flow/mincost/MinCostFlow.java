package flow.mincost;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.GraphException;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.dominators.MaxFlow;
import app.util.Stopwatch;
import graph.sorting.PriorityQueue;

/** The Class calculates the min cost flow for a directed graph. It
 * uses a capacity scaling successive shortest path algorithm. */
public class MinCostFlow {

	/** The graph on which the calculations take place. */
	private Graph graph;

	/** Arc lower bounds for arc with index i at entry i. */
	private  int[]  lowerBounds;

	/** Arc upper bounds for arc with index i at entry i. */
	private int[]  upperBounds;

	/** Arc costs for arc with index i at entry i. */
	private int[]  costs;

	/** Node supply for all nodes. */
	private int[] supplies;

	/** Continually updated node distances. */
	private int[] distances;

	/** Continually updated node potentials. */
	private int[] potentials;

	/** Continually updated arc flows. */
	private int[] flows;

	/** The edgeCount of the graph. */
	private int edgeCount;

	/** The nodeCount of the graph. */
	private int nodeCount;

	/** The overall required supply. */
	private int totalSupply;

	/** Statistics */
	private Statistics statistics = new Statistics();

	/** Should the solver check the solution for negative cycles. */
	private boolean checkNegativeCycles = false;

	/** Whether the stored shortest path solution is still valid. */
	private boolean valid = true;

	/** The heap used by the shortest path search. */
	private Heap heap;

	/** The heap nodes for each node. */
	private HeapNode[] nodeEntries;

	/** Indeces of scanned nodes for potential update */
	private int[] scannedNodes;
	/**
	 * Number of valid entries in scannedNodes for the current search; it is reset at the start of
	 * each search.
	 */
	private int scannedCount;

	public MinCostFlow() {
	}

	public String getStatistics() {
		return statistics.toString();
	}

	public void setCheckNegativeCycles(boolean checkNegativeCycles) {
		this.checkNegativeCycles = checkNegativeCycles;
	}

	/** Marks the stored shortest path solution as invalid. */
	public void invalidate(PriorityQueue queue) {
		valid = false;
	}

	/** Calculates the minimal cost to find a flow in graph that
	* satisfies all node supplies. Requires that the sum of the
	* nodes' supplies is zero.
	*
	* @param graph the min cost flow problem's graph
	* @param lowerBoundMap map containing the edges' lower capacity bounds
	* @param upperBoundMap map containing the edges' upper capacity bounds
	* @param costMap map containing the edges' costs
	* @param supplyMap map containing the nodes supplies
	* @param flowMap map under which to store the edges' flows
	* @param potentialMap map under which to store the nodes' potentials, may be null
	*/
	 public int solve(
		Graph              graph,
		DataMap2         lowerBoundMap,
		DataMap2         upperBoundMap,
		DataMap2         costMap,
		DataMap2         supplyMap,
		DataMap          flowMap,
		AttributeAccessor  potentialMap) {

		statistics.reset();

		/* store problem data */
		initialize( graph, lowerBoundMap, upperBoundMap,costMap, supplyMap);

		/* compute maximum cost and capacity */
		int maxCost = 0, maxCapacity = 0;
		EdgeCursor edgeIter = graph.edges();
		while (edgeIter.valid()) {
			int eDex  = edgeIter.currentNode().getIndex();
			int absCst = Math.abs(costs[eDex]);
			if (absCst > maxCost) { maxCost = absCst; }
			if (upperBounds[eDex] > maxCapacity)  maxCapacity = upperBounds[eDex];
			edgeIter.next();
		}

		/* maximum possible cost of an augmenting path */
		if (Integer.MAX_VALUE / nodeCount < maxCost)
			throw new RuntimeException("Internal error: maxPathCost overflow!");

		// One more than the costliest simple path, so a hub route never ties with one (all costs 0).
		int maxPathCost = maxCost * nodeCount + 1;

		/* construct additional arcs for finding feasible flow*/
		EdgeList auxiliaryArcs = new EdgeList();
		// The first node is the hub: an arc each way to every other node, with unbounded capacity
		// and cost maxPathCost, means some flow always exists. Any route through the hub costs
		// more than a simple path over the caller's arcs, so hub arcs carry flow only when those
		// arcs cannot meet the supplies.
		Node hub = graph.firstNode();
		Segment nodeIter = graph.nodes();
		while (nodeIter.valid()) {
			Node n = nodeIter.getHead();
			if (n != hub) {
				auxiliaryArcs.add(graph.createEdge(n, hub));
				auxiliaryArcs.add(graph.createEdge(hub, n));
			}
			nodeIter.next();
		}

		/* Internal graph data */
		int m = edgeCount = graph.edgeCount();
		potentials = new int[nodeCount];
		flows = new int[m];

		/* Internal data for the used edges: auxiliary arcs + graph's arcs */
		int[]    excess  = new int[nodeCount];
		Edge[] pathEdges = new Edge[nodeCount];
		int[] residualCaps     = new int[m];
		int[]  arcCost        = new int[m];
		int[]  residualCap    = new int[m];

		nodeIter = graph.nodes();
		while (nodeIter.valid()) {
			int nDex = nodeIter.getHead().getIndex();
			int supply = supplies[nDex];

			int absSupply = Math.abs(supply);
			if (absSupply > maxCapacity)
				maxCapacity = absSupply;

			excess[nDex] = supply;

			nodeIter.next();
		}

		/* initial costs and residual caps for auxiliary arcs */
		EdgeCursor arcIter = auxiliaryArcs.cursor();

		while (arcIter.valid()) {
			int eDex = arcIter.currentNode().getIndex();

			residualCaps[eDex] = Integer.MAX_VALUE;
			arcCost[eDex]        = maxPathCost;
			residualCap[eDex]    = Integer.MAX_VALUE;

			arcIter.next();
		}

		/* initialize residual graph */
		EdgeList reverseArcs = new EdgeList();

		EdgeCursor edgeIter2 = graph.edges();
		while (edgeIter2.valid()) {
			Edge e = edgeIter2.currentNode();
			int eDex = e.getIndex();

			int nSource = e.getSource().getIndex();
			int nTarget = e.getTarget().getIndex();

			// Auxiliary arcs were marked with Integer.MAX_VALUE just above, so this test skips
			// them and keeps their cost and capacity; only the caller's arcs are set up here.
			if (residualCaps[eDex] != Integer.MAX_VALUE) {
				residualCaps[eDex] = upperBounds[eDex];
				arcCost[eDex]        = costs[eDex];

				int lCapEDex = lowerBounds[eDex] ;
				// A lower bound is sent up front and taken off the residual capacity, and it is
				// added back to the flow at the end. Bounds 2..5 leave a residual of 3; a found
				// flow of 1 is reported as 3.
				if (lCapEDex != 0) {
					excess[nSource] -= lCapEDex;
					excess[nTarget] += lCapEDex;
					residualCaps[eDex]  -= lCapEDex;
				}

				residualCap[eDex] = residualCaps[eDex];

				// A negative-cost arc is saturated up front and reversed with its cost negated, so
				// every arc cost is nonnegative. For example, capacity 5 and cost -3 push 5 units
				// now; the arc then has cost 3 in the opposite direction.
				if (arcCost[eDex] < 0) {
					reverseArcs.add(e);
					excess[nSource] -= residualCaps[eDex];
					excess[nTarget] += residualCaps[eDex];

					arcCost[eDex] = -arcCost[eDex];

					graph.reverse(e);
				}
			}
			edgeIter2.next();
		}

		/* find initial delta */
		int delta = 1, U = maxCapacity * m / (nodeCount * nodeCount);
		while (U >= delta)
			delta *= 2;

		/* main loop */
		while (delta > 0) {

			statistics.scalings++;

			/* saturate arcs with negative reduced cost */
			EdgeCursor edgeIter3 = graph.edges();
			while (edgeIter3.valid()) {
				Edge e = edgeIter3.currentNode();
				int eDex  = e.getIndex();
				int nS = e.getSource().getIndex();
				int nT = e.getTarget().getIndex();
				int redCost =
					arcCost[eDex] + potentials[nS] - potentials[nT];

				// After the potentials change, any delta-residual arc with negative reduced cost
				// is saturated and any arc with positive reduced cost is emptied. This keeps
				// reduced costs nonnegative for the shortest path search in this phase.
				if (residualCap[eDex] >= delta && redCost < 0) {
					excess[nT] += residualCap[eDex];
					excess[nS] -= residualCap[eDex];
					flows[eDex]     = residualCaps[eDex];
					residualCap[eDex] = 0;
				} else if (flows[eDex] >= delta && redCost > 0) {
					excess[nS] += flows[eDex];
					excess[nT] -= flows[eDex];
					flows[eDex]     = 0;
					residualCap[eDex] = residualCaps[eDex];
				}
				edgeIter3.next();
			}

			Segment nodeIter3 = graph.nodes();
			while (nodeIter3.valid()) {
				Node n = nodeIter3.getHead();
				int nDex = n.getIndex();
				while (excess[nDex] >= delta) {
					statistics.augmentations++;

					/* find augmenting path */
					Node s = findAugmentingPath(
						n, delta, arcCost,
						residualCap, flows, excess, pathEdges);
					// No deficit node of at least delta can be reached, so this node's leftover
					// excess waits for a smaller delta.
					if (s == null) break; // no more paths

					int sDex = s.getIndex();

					/* initialize bottle neck cap. */
					int cap = excess[nDex];

					/* find minimal capacity along found path */
					Node v = s;
					// The path is walked back from s through pathEdges. Reaching v as an arc's
					// target means the arc is used forward and is limited by residualCap;
					// otherwise the arc is used backward and is limited by its flow.
					while (v != n) {
						Edge e = pathEdges[v.getIndex()];
						int eDex = e.getIndex();
						if (v == e.getTarget()) {
							if (residualCap[eDex] < cap)
								cap = residualCap[eDex];
							v = e.getSource();
						} else {
							if (flows[eDex] < cap)
								cap = flows[eDex];
							v = e.getTarget();
						}
					}

					/* limit flow with deficit */
					if (cap > -excess[sDex])
						cap = -excess[sDex];

					/* augment on the path */
					Node w = s;
					while (w != n) {
						Edge e = pathEdges[w.getIndex()];
						int eDex = e.getIndex();
						if (w == e.getTarget()) {
							flows[eDex] += cap;
							residualCap[eDex] -= cap;
							w = e.getSource();
						} else {
							flows[eDex] -= cap;
							residualCap[eDex] += cap;
							w = e.getTarget();
						}
					}

					excess[nDex] -= cap;
					excess[sDex] += cap;
				}
				nodeIter3.next();

			}

			delta /= 2;
		}

		// restore reversed arcs and their flows
		EdgeCursor reverseArcIter = reverseArcs.cursor();
		while (reverseArcIter.valid()) {
			Edge e = reverseArcIter.currentNode();
			int eDex = e.getIndex();
			// Flow on a reversed arc counts how much of the initial saturation was undone. With
			// capacity 5 and 2 units on the reversed arc, the original arc carries 5 - 2 = 3.
			flows[eDex] = (residualCaps[eDex] - flows[eDex]);
			graph.reverse(e);

			reverseArcIter.next();
		}

		/* check for feasibility of the original problem */
		boolean isFeasible = true;
		EdgeCursor arcIter2 = auxiliaryArcs.cursor();
		// Flow still on any hub arc means the supplies could not be met with the caller's arcs
		// alone.
		while (arcIter2.valid()) {
			Edge e = arcIter2.currentNode();
			if (flows[e.getIndex()] != 0)
				isFeasible = false;
			arcIter2.next();
		}

		/* delete additional arcs */
		EdgeCursor arcIter3 = auxiliaryArcs.cursor();
		while (arcIter3.valid()) {
			Edge e = arcIter3.currentNode();
			graph.removeEdge(e);
			arcIter3.next();
		}

		if (!isFeasible) { // no feasible flow found!
			throw new RuntimeException("Internal error: no feasible flow found!");
		}

		/* transform from general to default version (zero lower bounds) */
		int result = 0;
		EdgeCursor edgeIter4 = graph.edges();
		while (edgeIter4.valid()) {
			Edge e = edgeIter4.currentNode();
			int eDex = e.getIndex();
			flows[eDex] += lowerBounds[eDex];
			result += (flows[eDex] * costs[eDex]);

			flowMap.set(e, flows[eDex]);

			edgeIter4.next();
		}

		// find minimum potential
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < nodeCount; i++) {
			if (potentials[i] < min)
			min = potentials[i];
		}

		// potentialMap may be null, in which case potentials are not written out.
		if (potentialMap != null) {

			// adjust potentials
			Segment nodeIter4 = graph.nodes();
			while (nodeIter4.valid()) {
				Node n = nodeIter4.getHead();
				potentialMap.set(n, potentials[n.getIndex()] - min);

				nodeIter4.next();
			}
		}

		// check for negative cost cycles
		if (checkNegativeCycles) {
			int[] scannedNodes = new int[nodeCount];

			// The check throws when the search reports a cycle; hasNegativeCycleFrom returns true
			// when none is found.
			for (int i = 0; i < nodeCount; i++)
				if (scannedNodes[i] == 0 && !hasNegativeCycleFrom(i, scannedNodes))
					throw new RuntimeException("Internal error: negative cost cycle found!");
		}

		statistics.stop();

		return result;
	}

	public int solveWithDefaultLowerBounds(
		Graph       graph,
		DataMap2  upperBoundMap,
		DataMap2  costMap,
		DataMap2  supplyMap,
		DataMap  flowMap,
		AttributeAccessor  potentials
	) {

		return solve(
			graph, null,
			upperBoundMap, costMap,
			supplyMap, flowMap, potentials);
	}

	/** Computes the flow between source and sink, uses it as the
	* supply of the source (and its negative as the supply of the
	* sink) and solves the resulting min cost flow problem.
	*
	* @param graph the min cost flow problem's graph
	* @param source the node that gets the positive supply
	* @param sink the node that gets the negative supply
	* @param upperBoundMap map containing the edges' upper capacity bounds
	* @param costMap map containing the edges' costs
	* @param flowMap map under which to store the edges' flows
	* @param potentialMap map under which to store the nodes' potentials
	*/
	public int solveSourceSink(
		Graph       graph,
		Node             source,
		Node             sink,
		DataMap2  upperBoundMap,
		DataMap2  costMap,
		DataMap  flowMap,
		AttributeAccessor  potentialMap
	) {

		/* get required st-flow for zero-lower bounds problem */
		int flow = MaxFlow.computeMaxFlow(graph,source,sink, upperBoundMap, flowMap);

		/* store problem data */
		AttributeAccessor defaultSupplyMap = graph.createAttributeAccessor();
		// The max flow value becomes the source's supply and its negative the sink's. solve then
		// overwrites flowMap for every edge.
		defaultSupplyMap.set(source, flow );
		defaultSupplyMap.set(sink,  -flow );

		/* solve for default case */
		int result = solveWithDefaultLowerBounds(
			graph, upperBoundMap, costMap,
			defaultSupplyMap, flowMap, potentialMap);

		return result;
	}

	/** @param graph Graph for which the min cost flow will be calculated.
	* @param lowerBoundMap Map from each edge to its lower bound, may be null
	* @param upperBoundMap Map from each edge to its upper bound
	* @param costMap Map from each edge to its cost
	* @param supplyMap Map from each node to its supply */
	private void initialize(
		Graph     graph,
		DataMap2 lowerBoundMap,
		DataMap2 upperBoundMap,
		DataMap2 costMap,
		DataMap2 supplyMap
	) {
		/* storing problem data */
		this.graph  = graph;
		edgeCount  = graph.edgeCount();
		nodeCount  = graph.nodeCount();

		/* allocate arrays */
		int n = nodeCount;

		lowerBounds = new int[edgeCount];
		upperBounds          = new int[edgeCount];
		costs          = new int[edgeCount];
		supplies        = new int[nodeCount];
		distances       = new int[n];

		this.heap =  new Heap(nodeCount);
		nodeEntries = new HeapNode[nodeCount];

		scannedNodes = new int[nodeCount];

		/* internal computations */
		int supplySum = 0;
		// Starting at 1 makes totalSupply one more than the sum of positive supplies; supplies {4,
		// 3, -7} give 8. The finite upper bounds are added below: lower bounds and cycles may need
		// more than the supplies on an unbounded arc, but never more than that sum.
		totalSupply = 1;

		Segment iterNodes= graph.nodes();
		while (iterNodes.valid()) {
			Node node = iterNodes.getHead();
			int nDex = node.getIndex();

			nodeEntries[nDex] = new HeapNode(node, nDex);

			/* Distill given supplies to internal array */
			supplies[nDex] = supplyMap.getInt(node);
			supplySum += supplies[nDex];

			if (supplies[nDex] > 0)
				totalSupply += supplies[nDex];

			iterNodes.next();
		}

		// A nonzero supply sum only prints a warning, and solving continues.
		if (0 != supplySum) {
			System.err.println("Warning: supply constraint broken!");
		}

		EdgeCursor iterEdges= graph.edges();
		while (iterEdges.valid()) {
			Edge edge = iterEdges.currentNode();
			int eDex = edge.getIndex();

			/* Distill given costs to internal array */
			costs[eDex] = costMap.getInt(edge);

			/* Distill given lower bounds to internal array */
			if (lowerBoundMap!= null)
				lowerBounds[eDex] = lowerBoundMap.getInt(edge);

			/* Distill given upper bounds to internal array */
			upperBounds[eDex] = upperBoundMap.getInt(edge);

			/* Check if upper and lower bounds are consistent */
			if (lowerBounds[eDex] < 0 || upperBounds[eDex] < 0)
				throw new GraphException("found negative capacity");
			// This check comes before the MAX_VALUE replacement, so a lower bound of MAX_VALUE
			// passes it only together with an upper bound of MAX_VALUE, which is rejected below.
			if (lowerBounds[eDex] > upperBounds[eDex])
				throw new GraphException("found lCap > uCap");

			if (Integer.MAX_VALUE == upperBounds[eDex]) {
				if (Integer.MAX_VALUE == lowerBounds[eDex])
					throw new GraphException("found infinite lCap");
			} else {
				totalSupply += upperBounds[eDex];
			}

			iterEdges.next();
		}

		/* Change 'infinite' capacities to totalSupply as we don't have infinite integers */
		for (int i = 0; i < edgeCount; i++)
			if (Integer.MAX_VALUE == upperBounds[i])
				upperBounds[i] = totalSupply;
	}

	/** Flow augmentation along shortest residual capacity path.
	* Uses only nodes excess for finding tails of paths.
	* Uses reduced costs with node potentials and a heap.
	*
	* @return pathTail (found neg. node), null (if no such path exists)
	*/
	private Node findAugmentingPath(
		Node            head,
		int                         delta,
		int[]                    arcCost,
		int[]                    residualCap,
		int[]                   flows,
		int[]                   excess,
		Edge[]                  pathEdges
	) {
		/* set all distances to INF */
		for (int i = 0; i < nodeCount; i++)
			distances[i] = Integer.MAX_VALUE;

		Node pathTail = null;
		Node v, u;
		Edge e;
		int  oldValue, newValue, vDex, uDex, nDex, eDex;

		/* start at node with excess >= delta */
		nDex = head.getIndex();
		distances[nDex] = 0;

		heap.clear();
		heap.insert(0, nodeEntries[nDex]);

		scannedCount = 0;

		while (!heap.isEmpty()) {
			statistics.extractMins++;

			HeapNode fheap = heap.peek();
			heap.remove(fheap);
			u = fheap.node;
			uDex = fheap.nodeIndex;

			scannedNodes[scannedCount++] = uDex;

			// Nodes leave the heap in distance order, so the first deficit node reached is the
			// nearest one.
			if (excess[uDex] <= -delta) {
				pathTail = u;
				break; // scanning done
			}

			// Keys are distances under reduced cost, cost + potential(tail) - potential(head). A
			// backward residual arc uses the negated cost.
			oldValue = distances[uDex] + potentials[uDex];

			for (e = u.firstOutEdge(); e != null; e = e.getNextOut()) {
				eDex =  e.getIndex();

				if (residualCap[eDex] >= delta) {
					v = e.getTarget();
					vDex = v.getIndex();

					newValue = oldValue - potentials[vDex] + arcCost[eDex];

					if (newValue < distances[vDex]) {
						// A distance of Integer.MAX_VALUE means the node was not reached in this
						// search and is not in the heap. decreaseKey expects the node to still be
						// in the heap; with nonnegative reduced costs, an extracted node is never
						// improved again.
						if (distances[vDex] == Integer.MAX_VALUE) {
							heap.insert(newValue, nodeEntries[vDex]);
						} else
							heap.decreaseKey(nodeEntries[vDex], newValue);

						distances[vDex] = newValue;
						pathEdges[vDex] = e;
					}
				}
			}

			for (e = u.firstInEdge(); e != null; e = e.getNextIn()) {
				eDex = e.getIndex();

				if (flows[eDex] >= delta) {
					v = e.getSource();
					vDex = v.getIndex();

					newValue = oldValue - potentials[vDex] - arcCost[eDex];

					if (newValue < distances[vDex]) {
						if (distances[vDex] == Integer.MAX_VALUE) {
							heap.insert(newValue, nodeEntries[vDex]);
						} else
							heap.decreaseKey(nodeEntries[vDex], newValue);

						distances[vDex] = newValue;
						pathEdges[vDex] = e;
					}

				}
			}
		}
		if (pathTail != null) {
			/* correct potentials with full shortest-path costs */
			int pt = distances[pathTail.getIndex()];
			// Only scanned nodes are moved, each by its distance minus the tail's distance; for
			// instance, distance 3 with tail distance 7 lowers the potential by 4. This keeps
			// reduced costs nonnegative for the next search.
			for (int i = scannedCount - 1; i >= 0; i--) {
				int nodeIndex = scannedNodes[i];
				potentials[nodeIndex] += distances[nodeIndex] - pt;
			}
		}

		return pathTail;
	}

	/** Checks if a search starting in the given node finds a
	* negative cycle.
	*
	* @param nodeDex the start node from which a negative cycle
	* should be searched.
	*
	* @return true if no negative cycle was found, false otherwise.
	**/
	private boolean hasNegativeCycleFrom(int nodeDex, int[] scannedNodes) {
		for (int i = 0; i < nodeCount; i++)
			distances[i] = Integer.MAX_VALUE;
		distances[nodeDex] = 0;
		// Marking every reached node lets the caller skip starts already covered by an earlier
		// search.
		scannedNodes[nodeDex] = 1;

		// Bellman-Ford over the residual graph: forward arcs below their upper bound, backward
		// arcs with flow above their lower bound. After nodeCount rounds, an arc that can still relax lies on a
		// negative cycle.
		for (int j = 0; j <= graph.nodeCount() - 1; j++) {
			EdgeCursor iterEdges = graph.edges();
			while (iterEdges.valid()) {
				Edge e = iterEdges.currentNode();
				int eDex = e.getIndex();
				int sourceDex = e.getSource().getIndex();
				int targetDex = e.getTarget().getIndex();

				if (distances[sourceDex] != Integer.MAX_VALUE &&
					flows[eDex] < upperBounds[eDex]) {
					int helpDist = distances[sourceDex] + costs[eDex];
					if (distances[targetDex] > helpDist) {
						distances[targetDex] = helpDist;
						scannedNodes[targetDex] = 1;
					}
				}

				if (distances[targetDex] != Integer.MAX_VALUE &&
					flows[eDex] > lowerBounds[eDex]) {
					int helpDist = distances[targetDex] - costs[eDex];
					if (distances[sourceDex] > helpDist) {
						distances[sourceDex] = helpDist;
						scannedNodes[sourceDex] = 1;
					}
				}
				iterEdges.next();
			}
		}
		EdgeCursor iterEdges = graph.edges();
		while (iterEdges.valid()) {
			Edge e = iterEdges.currentNode();
			int eDex = e.getIndex();
			int sourceDex = e.getSource().getIndex();
			int targetDex = e.getTarget().getIndex();
			if (distances[sourceDex] != Integer.MAX_VALUE &&
				flows[eDex] < upperBounds[eDex] &&
				distances[targetDex] > distances[sourceDex]+ costs[eDex]) {
				return false;
			}
			if (distances[targetDex] != Integer.MAX_VALUE &&
				flows[eDex] > lowerBounds[eDex] &&
				distances[sourceDex] > distances[targetDex]- costs[eDex]) {
				return false;
			}
			iterEdges.next();
		}
		return true;
	}

	/**
	* Class to analyse the algorithms and display this information.
	*/
	private class Statistics {

		/** Time of last operation. */
		private String time;

		/** Stopwatch to time search */
		private Stopwatch timer = new Stopwatch();

		/** Number of scalings.*/
		int scalings;

		/** Number of shortest-path-based flow augmentations. */
		int augmentations;

		/** Number of nodes extracted from priority queue */
		int extractMins;

		public Statistics() {
		}

		/** Reset all data. */
		public void reset() {
			scalings = augmentations = extractMins = 0;
			time = "0";
			timer.start();
			timer.reset();
		}

		public void stop() {
			time = timer.toString();
		}

		/** Returns a String displaying the collected statistics. */
		public String toString() {
			return
				"\nMinCostFlow-Statistics:"
				+"\n   Time: "              +time
				+"\n   Scalings: "          +scalings
				+"\n   Augmentations : "    +augmentations
				+"\n   ExtractMins: "       +extractMins;
		}
	}

	class Heap {
		private HeapNode[] nodes;
		private int size;

		public Heap(int size) {
			// Slot 0 is the siftUp sentinel, slots 1..n hold entries, and siftDown writes slot
			// size + 1, hence size + 2 slots.
			nodes = new HeapNode[size + 2];
			this.size = 0;
		}

		public void insert(int key, HeapNode node) {
			++size;
			node.key = key;
			node.heapPos = size;
			siftUp(size, node);
		}

		public void clear() {
			for (int i = 1; i <= size; i++)
				nodes[i] = null;
			size = 0;
		}

		public void siftUp(int pos, HeapNode node) {
			// Putting the node in slot 0 stops the loop at the root, where parent becomes 0 and
			// the key comparison fails, without a bounds test.
			nodes[0] = node;
			int parent = pos / 2;
			HeapNode p = nodes[parent];
			while (p.key > node.key) {
				nodes[pos] = p;
				p.heapPos = pos;
				pos = parent;
				parent = parent >> 1;
				p = nodes[parent];
			}
			nodes[pos] = node;
			node.heapPos = pos;
		}

		public void siftDown(int pos, HeapNode node) {
			int child = pos << 1;
			nodes[size + 1] = nodes[size];
			while (child <= size) {
				HeapNode smallest = nodes[child];
				if (child < size && nodes[child + 1].key < smallest.key) {
					smallest = nodes[++child];
				}
				if (node.key <= smallest.key)
					break;
				nodes[pos] = smallest;
				smallest.heapPos = pos;
				pos = child;
				child = child << 1;
			}
			nodes[pos] = node;
			node.heapPos = pos;
		}

		public void remove(HeapNode node) {
			HeapNode last = nodes[size];
			nodes[size] = null;
			--size;
			if (node != last) {
				// The last entry fills the freed slot and moves down if its key is larger,
				// otherwise up. Peek followed by remove extracts the minimum.
				if (last.key > node.key) {
					siftDown(node.heapPos, last);
				} else
					siftUp(node.heapPos, last);
			}
		}

		public void decreaseKey(HeapNode node, int newKey) {
			node.key = newKey;
			siftUp(node.heapPos, node);
		}


		public HeapNode peek() {
			return nodes[1];
		}

		public boolean isEmpty() {
			return size == 0;
		}

		public int getSize() {
			return size;
		}
	}

	static class HeapNode {

		int key;

		Node node;

		int nodeIndex;

		/**
		 * heapPos is the entry's 1-based slot in nodes, kept in step by the sift methods, so
		 * remove and decreaseKey find the entry directly.
		 */
		int heapPos;

		HeapNode(Node node, int nodeIndex) {
			this.node = node;
			this.nodeIndex = nodeIndex;
		}
	}
}
