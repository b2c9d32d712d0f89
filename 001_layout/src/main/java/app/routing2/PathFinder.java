/*
 * Finds shortest paths with Dijkstra's method over out-edges with integer costs. init creates the
 * node maps and the priority queue, and findPath requires them; dispose releases them, after which
 * init may run again. findPath sets every distance to Integer.MAX_VALUE, pops the nearest node,
 * relaxes its out-edges and stores each node's predecessor edge, then walks those edges back from
 * the target.
 */
package app.routing2;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import graph.sorting.OrderedMap;
import graph.sorting.PriorityQueue;

public class PathFinder {
	private Graph graph;
	private PriorityQueue queue;
	private AttributeAccessor nodeData;
	private boolean initialized = false;
	private AttributeAccessor distances;
	private AttributeAccessor predecessorEdges;

	public void init(Graph graph) {
		if (initialized) {
			throw new RuntimeException("IntDSP.init(): already initialized !");
		}
		this.graph = graph;
		nodeData = this.graph.createNodeMap();
		queue = new OrderedMap(this.graph, nodeData);
		distances = this.graph.createNodeMap();
		predecessorEdges = this.graph.createNodeMap();
		initialized = true;
	}

	public void dispose() {
		if (!initialized) {
			throw new RuntimeException("IntDSP.dispose(): not initialized !");
		}
		queue.dispose();
		graph.disposeMap(nodeData);
		graph.disposeMap(distances);
		graph.disposeMap(predecessorEdges);
		initialized = false;
	}

	/**
	 * Computes a shortest path from source to target using integer edge costs.
	 * Returns null if the target cannot be reached.
	 */
	public EdgeList findPath(Node source, Node target, DataMap2 costs) {
		if (!initialized) {
			throw new RuntimeException("IntDSP.start(): not initialized !");
		}

		graph.resetVisited();

		{
			Segment segment = graph.nodes();
			while (segment.valid()) {
				Node node = segment.getHead();
				distances.set(node, Integer.MAX_VALUE);
				segment.next();
			}
		}

		distances.set(source, 0);

		queue.clear();
		queue.put(source, 0);

		while (!queue.isEmpty()) {
			Node node = queue.pop();
			int dist = distances.getInt(node);
			// A node popped at Integer.MAX_VALUE means none of the remaining nodes can be reached.
			if (dist == Integer.MAX_VALUE) {
				return null;
			} else if (node == target) {
				break;
			}
			for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
				Node other = edge.getOpposite(node);
				int candidate = dist + costs.cost(edge);
				// For example, dist 3 plus cost 2 gives 5, which replaces a stored 7 and repoints
				// the predecessor edge.
				if (candidate < distances.getInt(other)) {
					if (queue.contains(other)) {
						queue.update(other, candidate);  // reposition node
					} else {
						queue.put(other, candidate);
					}
					distances.set(other, candidate);
					predecessorEdges.set(other, edge);
				}
			}
		}
		// Covers a queue that empties without ever reaching the target.
		if (distances.getInt(target) == Integer.MAX_VALUE) {
			return null;
		}
		EdgeList path = new EdgeList();
		// No predecessor edge exists when source equals target, so the path is empty.
		if (source == target) {
			return path;
		}
		// Prepending each predecessor edge keeps the list ordered from source to target.
		Node node = target;
		Edge edge = (Edge) predecessorEdges.get(node);
		path.add(edge);
		while (edge.getOpposite(node) != source) {
			node = edge.getOpposite(node);
			edge = (Edge) predecessorEdges.get(node);
			path.prepend(edge);
		}
		return path;
	}
}
