/*
 * Detects parallel edges that join the same pair of nodes. reverseEdges keeps the first edge it
 * sees to each neighbour and records every further edge to that neighbour twice: grouped under the
 * first edge in edgeLists, and in a shared list that collectReversed copies out. restore releases
 * the grouping map, so reverseEdges must run first.
 */
package app.routing2;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;

public class EdgeOrienter {
	private EdgeList reversedEdges = new EdgeList();
	private DataMap edgeLists;
	private Graph graph;

	public void reverseEdges(Graph graph) {
		this.graph = graph;
		edgeLists = this.graph.createDataMap();
		AttributeAccessor edgeOf = this.graph.createNodeMap();
		AttributeAccessor done = this.graph.createNodeMap();
		Segment segment = this.graph.nodes();
		while (segment.valid()) {
			Node node = segment.getHead();
			EdgeCursor nodeEdges = node.edges();
			while (nodeEdges.valid()) {
				Edge edge = nodeEdges.currentNode();
				Node other = edge.getOpposite(node);
				Edge existing = (Edge)edgeOf.get(other);
				// The done check means each node pair is handled only from whichever endpoint is
				// visited first, so a parallel edge is recorded once.
				if (existing != edge && done.get(other) == null) {
					if (existing == null) {
						edgeOf.set(other, edge);
					} else {
						// further edge to the same neighbour: remember it under the first one
						if (edgeLists.get(existing)==null) {
							edgeLists.set(existing, new EdgeList());
						}
						((EdgeList)edgeLists.get(existing)).add(edge);
						reversedEdges.addReversedEdge(edge);
						graph.edgeReversed(edge);
					}
				}
				nodeEdges.next();
			}
			// Clearing this node's neighbours resets edgeOf before the next node starts collecting
			// its own first edges.
			EdgeCursor secondEdges = node.edges();
			while (secondEdges.valid()){
				Edge edge = secondEdges.currentNode();
				Node other = edge.getOpposite(node);
				edgeOf.set(other, null);
				secondEdges.next();
			}
			done.set(node, Boolean.TRUE);
			segment.next();
		}
		graph.disposeMap(edgeOf);
		graph.disposeMap(done);
	}
	/**
	 * Appends every recorded edge, in recording order, to the caller's list.
	 */
	public void collectReversed(EdgeRef edgeRef, EdgeList list) {
		EdgeCursor cursor = reversedEdges.cursor();
		while (cursor.valid()) {
			Edge edge = cursor.currentNode();
			list.add(edge);
			cursor.next();
		}
	}
	public void restore() {
		graph.disposeMap(edgeLists);

	}
}
