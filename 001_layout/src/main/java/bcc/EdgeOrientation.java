/*
 * Keeps orientation data for a graph whose edges come in twin pairs reached through getReverse: an
 * int kind per edge (none, forward or backward) and, per node, one edge recorded as first incoming
 * and one as first outgoing. Both records live in maps taken from the graph at construction and
 * released by restoreMaps, so each instance must be disposed once done. After attachTo registers
 * it as split listener, splits, path replacements and merges keep twin kinds opposite and move the
 * per-node records onto the new edges.
 */
package bcc;

import app.routing2.EdgeRef;
import app.routing2.EdgeSplitListener;
import app.routing2.NodeRef;
import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;

public class EdgeOrientation implements EdgeSplitListener {
	public static final int KIND_NONE = 0;
	public static final int KIND_FORWARD = 1;
	public static final int KIND_BACKWARD = 2;
	
	protected AttributeAccessor nodeEdgeMap; // Keeps the first incoming and first outgoing edge of every node
	protected DataMap edgeKinds;
	/**
	 * Null until attachTo; every method that calls getReverse or walks the layered graph needs it
	 * set.
	 */
	protected EdgeRef layeredGraph = null;
	protected Graph graph = null;
	
	public EdgeOrientation(Graph graph){
		this.graph = graph;
		nodeEdgeMap = graph.createNodeMap();
		edgeKinds = graph.createEdgeMap();
	}
	
	public EdgeOrientation(EdgeRef layeredGraph) {
		this(layeredGraph.getGraph());
		attachTo(layeredGraph);
	}

	public void attachTo(EdgeRef layeredGraph) {
		this.layeredGraph = layeredGraph;
		layeredGraph.addSplitListener(this);
	}
	
	/**
	 * Unregisters the listener only if one was attached, then frees both maps, so no record or
	 * kind can be read afterwards.
	 */
	public void  restoreMaps() {
		if (layeredGraph != null)
			layeredGraph.removeSplitListener(this);
		graph.disposeNodeMap(nodeEdgeMap);
		graph.disposeEdgeMap(edgeKinds);
	}
	public void dispose() { restoreMaps(); }
	
	/**
	 * The stored edge leaves the node in the graph; the name refers to its kind, as balanceEdges
	 * records a BACKWARD out-edge here and a FORWARD one through setFirstOutgoing.
	 */
	public void setFirstIncoming(Node node, Edge edge) {
		getNodeEdges(node).setIncoming(edge);
	}
	
	public void setFirstOutgoing(Node node, Edge edge) {
		getNodeEdges(node).setOutgoing(edge);
	}
	
	/**
	 * Returns null for a node whose record was never set, since getNodeEdges creates an empty
	 * record on first access.
	 */
	public Edge getFirstIncoming(Node node){
		return getNodeEdges(node).getIncoming();
	}
	
	public Edge getFirstOutgoing(Node node){
		return getNodeEdges(node).getOutgoing();
	}

	public void setFirstIn(Node node, Edge edge) { setFirstIncoming(node, edge); }
	public void setFirstOut(Node node, Edge edge) { setFirstOutgoing(node, edge); }
	public Edge getFirstIn(Node node) { return getFirstIncoming(node); }
	public Edge getFirstOut(Node node) { return getFirstOutgoing(node); }

	public int getKind(Edge edge) {
		return edgeKinds.getInt(edge);
	}

	public int attachTo(Edge edge) { return getKind(edge); }
	public int getDirection(Edge edge) { return getKind(edge); }

	public void setKind(Edge edge, int kind) {
		edgeKinds.setInt(edge, kind);
	}

	/**
	 * Requires a non-empty path, as path[0] is read unconditionally. Example: a FORWARD edge u to
	 * v replaced by p0 and p1 leaves p0 and p1 FORWARD and their reverses BACKWARD; if the edge
	 * was u's first outgoing, p0 takes its place, and a record at v pointing to the edge's reverse
	 * moves to the reverse of p1.
	 */
	public void copyFlagsToEdges(Edge edge, Edge[] path) {
		Node src = edge.getSource();
		Node tgt = edge.getTarget();
		int kind = edgeKinds.getInt(edge);
		int revKind = flipKind(kind);

		for (int i = 0; i < path.length; i++) {
			edgeKinds.setInt(path[i], kind);
			edgeKinds.setInt(layeredGraph.getReverse(path[i]), revKind);
		}
		Edge rEdge = layeredGraph.getReverse(edge);
		Edge first = path[0];
		Edge last = layeredGraph.getReverse(path[path.length-1]);
		
		if (edge == getFirstIncoming(src))
			setFirstIncoming(src, first);
		
		if (edge == getFirstOutgoing(src))
			setFirstOutgoing(src, first);
		
		if (rEdge != null) {
			if (rEdge == getFirstIncoming(tgt))
				setFirstIncoming(tgt, last);
			
			if (rEdge == getFirstOutgoing(tgt))
				setFirstOutgoing(tgt, last);
		}
	}

	/**
	 * Works on a two-segment chain, reading only indices 0 and 1: records at the first segment's
	 * source move to replEdge, records at the far end that pointed to the reverse of the second
	 * segment move to replEdge's reverse, and the merged pair takes the first segment's kind and
	 * its flip.
	 */
	public void mergeEdgeFlags(Edge[] addedSegments, Edge replEdge) {
		Edge lastFwd = layeredGraph.getReverse(replEdge);
		Edge forwardOld = addedSegments[0];
		Edge backwardOld  = layeredGraph.getReverse(addedSegments[1]);
		
		if (getFirstOutgoing(forwardOld.getSource()) == forwardOld)
			setFirstOutgoing(forwardOld.getSource(), replEdge);
		
		if (getFirstIncoming(forwardOld.getSource()) == forwardOld)
			setFirstIncoming(forwardOld.getSource(), replEdge);
		
		if (getFirstOutgoing(backwardOld.getSource()) == backwardOld)
			setFirstOutgoing(backwardOld.getSource(), lastFwd);
	
		if (getFirstIncoming(backwardOld.getSource()) == backwardOld)
			setFirstIncoming(backwardOld.getSource(), lastFwd);
		
		edgeKinds.setInt(replEdge, edgeKinds.getInt(forwardOld));
		edgeKinds.setInt(lastFwd, flipKind(edgeKinds.getInt(replEdge)));
	}
	
	// gives the reverse edge the flipped kind of the removed edge
	public void beforeEdgeSplit(Edge removed, NodeRef[] curSP2LG, NodeRef[] ctrPt2LG) {
		int kind = edgeKinds.getInt(removed);
		edgeKinds.setInt(layeredGraph.getReverse(removed), flipKind(kind));
	}
	
	public void afterEdgeSplit(Edge removed, NodeRef[] prevSP2LG, NodeRef[] ctrPt2LG) {
		// nothing to update
	}
	
	/**
	 * Live view: each getInt reads the current kind, so later setKind calls show through.
	 */
	public DataMap2 getKindMapper() {
		return new app.util.MapBase() {
			public int getInt(Object elem) {
				return EdgeOrientation.this.getKind((Edge) elem);
			}
		};				
	}
	
	/**
	 * Counts kinds on each node's out-edges: a node whose classified out-edges are all BACKWARD
	 * counts as a source, all FORWARD as a sink, and mixed or unclassified nodes count as neither.
	 * True only for exactly one of each.
	 */
	public boolean hasSingleSourceAndSink() {
		int sources = 0, sinks = 0;
		for (Segment nodeIter = graph.nodes(); nodeIter.ok(); nodeIter.next()) {
			Node node = nodeIter.node();
			int outgoing = 0;
			int incoming = 0;
			EdgeCursor adjIter;
			for (adjIter = node.outEdges() ; adjIter.ok() ; adjIter.next()) {
				Edge edge = adjIter.edge();
				int kind = getKind(edge);
				if (kind == KIND_FORWARD)
					outgoing++;
				else if (kind == KIND_BACKWARD)
					incoming++;
			}
			
			if (outgoing == 0 && incoming > 0)
				sources++;
			else if (outgoing > 0 && incoming == 0)
				sinks++;
		}
		if (sources == 1 && sinks == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Moves both records of every node except src and tgt to the start of each kind's run in
	 * cyclic out-edge order. Example: kinds F,F,B,B,F at positions 0 to 4 start the scan at 0,
	 * stop at 2 for the B run, then wrap on to 4, the start of the F run 4,0,1, which becomes
	 * first outgoing.
	 */
	public void balanceEdges(Node src, Node tgt) {
		// Iterate over all nodes of the layered graph
		for (Segment iter = layeredGraph.getGraph().nodes(); iter.ok(); iter.next()) {
			// Exclude pseudo nodes
			if (src.equals(iter.node()) || tgt.equals(iter.node()))
				continue;
			EdgeCursor nodeIter = iter.node().outEdges();
			while (nodeIter.ok() && getKind(nodeIter.edge()) == KIND_NONE)
				nodeIter.advanceWrap();
			int firstKind = getKind(nodeIter.edge());
			int oppositeKind = (firstKind == KIND_BACKWARD) ? KIND_FORWARD : KIND_BACKWARD;
			// Go to first edge of opposite direction
			while (nodeIter.ok() && getKind(nodeIter.edge()) != oppositeKind)
				nodeIter.advanceWrap();
			if (edgeKinds.getInt(nodeIter.edge()) == KIND_BACKWARD) {
				setFirstIncoming(iter.node(), nodeIter.edge());
			}
			else {	// KIND_FORWARD
				setFirstOutgoing(iter.node(), nodeIter.edge());
			}
			// Go to first edge of first grouping again
			while (nodeIter.ok() && getKind(nodeIter.edge()) != firstKind)
				nodeIter.advanceWrap();
			if (edgeKinds.getInt(nodeIter.edge()) == KIND_BACKWARD) {
				setFirstIncoming(iter.node(), nodeIter.edge());
			}
			else {	// KIND_FORWARD
				setFirstOutgoing(iter.node(), nodeIter.edge());
			}
		}
	}
	
	public String toDebugString() {
		StringBuffer temp = new StringBuffer("\n");
		for (Segment nodeIter = layeredGraph.getGraph().nodes(); nodeIter.ok(); nodeIter.next()) {
			Node node = nodeIter.node();
			temp.append("Node: "+node+" First Incoming: "+getFirstIncoming(node)+" First Outgoing: "+getFirstOutgoing(node)+"\n");
		}
		return temp.toString();
	}
	
	/**
	 * Unknown kinds map to -1, which matches no KIND constant.
	 */
	private static int flipKind(int kind) {
		switch (kind) {
		case KIND_NONE:
			return KIND_NONE;
		case KIND_FORWARD:
			return KIND_BACKWARD;
		case KIND_BACKWARD:
			return KIND_FORWARD;
		default:
			return -1;
		}
	}
	
	/**
	 * Creates the record on first access, so callers never get a null record; createNodeEdges lets
	 * subclasses supply their own record type.
	 */
	protected NodeEdges getNodeEdges(Node node) {
		NodeEdges ne = (NodeEdges)nodeEdgeMap.get(node);
		if (ne == null){
			ne = createNodeEdges();
			nodeEdgeMap.set(node, ne);
		}
		return ne;
	}
	
	protected NodeEdges createNodeEdges() {
		return new NodeEdges();
	}

	public static class  NodeEdges{
		private Edge incoming, outgoing;
		
		void setIncoming(Edge incoming){
			this.incoming=incoming;
		}
		void setOutgoing(Edge outgoing){
			this.outgoing=outgoing;
		}
		Edge getIncoming(){
			return incoming;
		}
		Edge getOutgoing(){
			return outgoing;
		}
	}

}
