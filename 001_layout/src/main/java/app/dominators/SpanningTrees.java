/*
 * Builds edge sets that span a graph. Union-find trees are built from edges taken either in graph
 * order or in weight-sorted order, and a shortest-path forest is grown from a node queue keyed by
 * distance. Each method returns a new EdgeList of the graph's existing edges, and sumEdgeWeights
 * totals the weights of any such list.
 */
package app.dominators;

import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.util.Comparators;
import graph.sorting.DoubleNodeQueue;
import graph.sorting.IndexedDoubleQueue;
import java.util.Arrays;

public class SpanningTrees {
	public static EdgeList getShortestPathTree(Graph g, DataMap2 edgeWeights) {
		return computeShortestPathTree(g, edgeWeights);
	}
	
	public static EdgeList getMinimumSpanningTree(Graph g, DataMap2 edgeWeights) {
		EdgeList resultEdges = new EdgeList();
		
		NodeUnionFind unionFind = new NodeUnionFind(g);
		int nodeCount = g.nodeCount();
		int edgeCount = g.edgeCount();

		EdgeList edges = new EdgeList(g.edges());
		kruskalAddEdges(edges, edgeWeights, unionFind, resultEdges);
		
		return resultEdges;
	}

	private static void kruskalAddEdges(EdgeList edges, DataMap2 weights, NodeUnionFind unionFind, EdgeList resultEdges) {
		// After sorting by weight, an edge is kept only when its endpoints are not yet in one set,
		// and then the two sets merge, so the kept edges never close a cycle.
		edges.sort(Comparators.doubleComparator(weights));
		
		for (EdgeCursor nc = edges.cursor(); nc.hasNext(); nc.next()) {
			Edge e = nc.currentNode();
			Node source = e.getSource();
			Node target = e.getTarget();
			if (!unionFind.sameSet(source, target)) {
				resultEdges.add(e);
				unionFind.union(source, target);
			}
		}
	}

	public static EdgeList getSpanningTree(Graph g) {
		EdgeList resultEdges = new EdgeList();
		
		NodeUnionFind unionFind = new NodeUnionFind(g);
		
		// Same union-find rule without sorting, so which edges are kept depends on g.edges()
		// order, and each weak component contributes one tree.
		for (EdgeCursor nc = g.edges(); nc.hasNext(); nc.next()) {
			Edge e = nc.currentNode();
			Node source = e.getSource();
			Node target = e.getTarget();
			if (!unionFind.sameSet(source, target)) {
				resultEdges.add(e);
				unionFind.union(source, target);
			}
		}
		
		return resultEdges;
	}
	
	public static double sumEdgeWeights(EdgeList spanningTree, DataMap2 edgeWeights) {
		double result = 0;
		
		for (EdgeCursor nc = spanningTree.cursor(); nc.hasNext(); nc.next())
			result += edgeWeights.getDouble(nc.currentNode());
		
		return result;
	}
	
	/**
	 * A node's key is the length of its shortest path from the root of its tree, so this grows a
	 * Dijkstra tree and ignores edge direction.
	 */
	public static EdgeList computeShortestPathTree(Graph g, DataMap2 edgeWeights) {
		EdgeList spt = new EdgeList();
		DoubleNodeQueue queue = new IndexedDoubleQueue(g);
		double[] dist = new double[g.nodeCount()];
		Arrays.fill(dist, Double.POSITIVE_INFINITY);
		Edge[] parents = new Edge[g.nodeCount()];
		
		// Every node starts with an infinite key, so once a tree is exhausted the next polled node
		// is an unreached one.
		for (Segment seg = g.nodes(); seg.hasNext(); seg.next()) 
			queue.insert(seg.getHead(), Double.POSITIVE_INFINITY);
		
		while (!queue.isEmpty()) {
			Node source = queue.poll();
			int sourceIndex = source.index();
			// An unreached node starts a new tree at distance 0 and adds no edge; a reached one
			// adds the edge that last lowered its distance. E.g. with root r and edge r–a of
			// weight 2, a gets key 2 and parent r–a, and polling a adds that edge.
			if (dist[sourceIndex] != Double.POSITIVE_INFINITY)
				spt.add(parents[sourceIndex]);
			double sourceDist = dist[sourceIndex] == Double.POSITIVE_INFINITY ? 0 : dist[sourceIndex];
			// Negative infinity marks a polled node; no path length is lower, so it is never
			// updated again.
			dist[sourceIndex] = Double.NEGATIVE_INFINITY;
			
			Edge e = source.firstOutEdge();
			while (e != null) {
				Node target = e.getTarget();
				int targetIndex = target.index();
				double edgeWeight = edgeWeights.getDouble(e);
				// The key is lowered in the queue first, then the distance and the parent edge are
				// recorded to match, so the queue order and dist stay in step.
				if (sourceDist + edgeWeight < dist[targetIndex]) {
					queue.decreaseKey(target, sourceDist + edgeWeight);
					dist[targetIndex] = sourceDist + edgeWeight;
					parents[targetIndex] = e;
				}
				e = e.getNextOut();
			}
			e = source.firstInEdge();
			while (e != null) {
				Node tail = e.getSource();
				int tailIndex = tail.index();
				double edgeWeight = edgeWeights.getDouble(e);
				if (sourceDist + edgeWeight < dist[tailIndex]) {
					queue.decreaseKey(tail, sourceDist + edgeWeight);
					dist[tailIndex] = sourceDist + edgeWeight;
					parents[tailIndex] = e;
				}
				e = e.getNextIn();
			}
		}
		
		return spt;
	}
}
