package app.dominators;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;

/** Facade to the ranking algorithm. */
public class RankingFacade
{
	/**
	 * Compute the rank layout based upon  
	 * a spanning tree construction algorithm.
	 * @param g the graph to lay out.
	 * @param layers receives the resulting layers (out)
	 * @param minLengths the minimal rank difference of edge ends (in)
	 * @return number of layers (or 0 if g has no nodes).
	 */
	public static int rank(Graph g, AttributeAccessor layers, DataMap2 edgeWeights, DataMap2 minLengths) {
		return rank(g, layers, edgeWeights, minLengths, null, null, false);
	}
	
	/**
	 * When initialized is true, the values in layers are used as starting ranks instead of being
	 * computed.
	 */
	public static int rank(Graph g, AttributeAccessor layers, DataMap2 edgeWeights, 
			DataMap2 minLengths, DataMap tightTreeEdges, Node root, boolean initialized) {
		return new SimplexRanker().rank(g, layers, edgeWeights, minLengths, tightTreeEdges, root, initialized);
	}
	
	/**
	 * Runs only TightTreeBuilder on the current values of layers, without the simplex pivots, then
	 * writes the adjusted ranks back.
	 */
	public static int rankWithInitialValues(Graph g, AttributeAccessor layers, DataMap minLengths) {
		TightTreeBuilder ttb = new TightTreeBuilder();
		int[] ranks = new int[g.nodeCount()];
		Segment nodes = g.nodes();
		while(nodes.valid()) {
			Node n = (Node) nodes.getHead();
			ranks[n.index()] = layers.getInt(n);
			nodes.next();
		}
		int[] minLengthR = new int[g.edgeCount()];
		EdgeCursor edges = g.edgeCursor();
		while(edges.valid()) {
			Edge n = (Edge) edges.currentNode();
			minLengthR[n.getIndex()] = minLengths.getInt(n);
			edges.next();
		}
		int r = ttb.layoutTightTree(g, ranks, minLengthR);
		Segment nodes2 = g.nodes();
		while(nodes2.valid()) {
			Node n = (Node) nodes2.getHead();
			layers.setValue(n, ranks[n.index()]);
			nodes2.next();
		}
		return r;
	}
	
	/**
	 * Compute ranking of graph.
	 * @param g the graph to lay out.
	 * @param layers the array of resulting layers (in, out)
	 * @param minLengths the minimal rank difference of edge ends (in)
	 */
	public static int rank(Graph g, int[] layers, int[] minLengths) {
		// layers is read and overwritten in place.
		return new TightTreeBuilder().layoutTightTree(g ,layers, minLengths);
	}
}
