package bcc;

import app.routing2.ac;
import app.core.y_2;
import app.core.z;

/**
 * Keeps a first incoming and first outgoing edge per node and a kind per edge. As a listener it
 * moves both onto replacement edges when layeredGraph splits or replaces edges.
 */
public class EdgeOrientation implements ac {
	public static final int KIND_NONE = 0;
	public static final int KIND_FORWARD = 1;
	public static final int KIND_BACKWARD = 2;
	
	protected y.d.i nodeEdgeMap; // Keeps the first incoming and first outgoing edge of every node
	protected y.d.j edgeKinds;
	protected y.c.i.h layeredGraph = null;
	protected y.d.d graph = null;
	
	public EdgeOrientation(y.d.d graph){
		this.graph = graph;
		nodeEdgeMap = graph.f();
		edgeKinds = graph.t();
	}
	
	public EdgeOrientation(y.c.i.h layeredGraph) {
		this(layeredGraph.h());
		// Registers this object as a listener on the layered graph.
		attachTo(layeredGraph);
	}

	public void attachTo(y.c.i.h layeredGraph) {
		this.layeredGraph = layeredGraph;
		layeredGraph.if__4(this);
	}
	
	public void  restoreMaps() {
		graph.a(nodeEdgeMap);
		graph.a(edgeKinds);
	}
	
	public void setFirstIncoming(y_2 node, y.d.h edge) {
		getNodeEdges(node).setIncoming(edge);
	}
	
	public void setFirstOutgoing(y_2 node, y.d.h edge) {
		getNodeEdges(node).setOutgoing(edge);
	}
	
	public y.d.h getFirstIncoming(y_2 node){
		return getNodeEdges(node).getIncoming();
	}
	
	public y.d.h getFirstOutgoing(y_2 node){
		return getNodeEdges(node).getOutgoing();
	}

	public int getKind(y.d.h edge) {
		return edgeKinds.a(edge);
	}

	public void setKind(y.d.h edge, int kind) {
		edgeKinds.a(edge, kind);
	}

	/**
	 * Every path segment takes the replaced edge's kind, and each reverse edge takes the flipped
	 * kind. The path must be non-empty. The source's entries move to path[0], the target's to the
	 * reverse of the last segment, and the target is skipped when the edge has no reverse.
	 */
	public void a(y.d.h edge, y.d.h[] path) {
		y_2 src = edge.j();
		y_2 tgt = edge.h();
		int kind = edgeKinds.a(edge);
		int revKind = flipKind(kind);

		for (int i = 0; i < path.length; i++) {
			edgeKinds.a(path[i], kind);
			edgeKinds.a(layeredGraph.byte_(path[i]), revKind);
		}
		y.d.h rEdge = layeredGraph.byte_(edge);
		y.d.h first = path[0];
		y.d.h last = layeredGraph.byte_(path[path.length-1]);
		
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
	 * addedSegments needs at least two entries. References to either old segment move to replEdge
	 * or its reverse.
	 */
	public void a(y.d.h[] addedSegments, y.d.h replEdge) {
		y.d.h lastFwd = layeredGraph.byte_(replEdge);
		y.d.h forwardOld = addedSegments[0];
		y.d.h backwardOld  = layeredGraph.byte_(addedSegments[1]);
		
		if (getFirstOutgoing(forwardOld.j()) == forwardOld)
			setFirstOutgoing(forwardOld.j(), replEdge);
		
		if (getFirstIncoming(forwardOld.j()) == forwardOld)
			setFirstIncoming(forwardOld.j(), replEdge);
		
		if (getFirstOutgoing(backwardOld.j()) == backwardOld)
			setFirstOutgoing(backwardOld.j(), lastFwd);
	
		if (getFirstIncoming(backwardOld.j()) == backwardOld)
			setFirstIncoming(backwardOld.j(), lastFwd);
		
		edgeKinds.a(replEdge, edgeKinds.a(forwardOld));
		// The reverse must be set after replEdge, since it reads replEdge's new kind.
		edgeKinds.a(lastFwd, flipKind(edgeKinds.a(replEdge)));
	}
	
	// gives the reverse edge the flipped kind of the removed edge
	public void a(y.d.h removed, y.c.i.n[] curSP2LG, y.c.i.n[] ctrPt2LG) {
		int kind = edgeKinds.a(removed);
		edgeKinds.a(layeredGraph.byte_(removed), flipKind(kind));
	}
	
	public void if_(y.d.h removed, y.c.i.n[] prevSP2LG, y.c.i.n[] ctrPt2LG) {
		// nothing to update
	}
	
	public y.d.k getKindMapper() {
		// The mapper reads kinds on each call, so later setKind calls show through it.
		return new y.a.d() {
			public int a(Object elem) {
				return EdgeOrientation.this.getKind((y.d.h) elem);
			}
		};				
	}
	
	/**
	 * Nodes with only BACKWARD edges count as sources, and those with only FORWARD edges as sinks.
	 * A node with 2 BACKWARD and 1 NONE edge is a source. Nodes with both kinds or neither count
	 * as neither.
	 */
	public boolean hasSingleSourceAndSink() {
		int sources = 0, sinks = 0;
		for (y.d.e nodeIter = graph.b(); nodeIter.do_(); nodeIter.if_()) {
			y_2 node = nodeIter.void_();
			int outgoing = 0;
			int incoming = 0;
			z adjIter;
			for (adjIter = node.byte_() ; adjIter.do_() ; adjIter.if_()) {
				y.d.h edge = adjIter.c();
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
	
	public void balanceEdges(y_2 src, y_2 tgt) {
		// Iterate over all nodes of the layered graph
		for (y.d.e iter = layeredGraph.h().b(); iter.do_(); iter.if_()) {
			// Exclude pseudo nodes
			if (src.equals(iter.void_()) || tgt.equals(iter.void_()))
				continue;
			z nodeIter = iter.void_().byte_();
			while (nodeIter.do_() && getKind(nodeIter.c()) == KIND_NONE)
				nodeIter.b();
			int firstKind = getKind(nodeIter.c());
			// firstKind cannot be NONE here, since those edges were skipped.
			int oppositeKind = (firstKind == KIND_BACKWARD) ? KIND_FORWARD : KIND_BACKWARD;
			// Go to first edge of opposite direction
			while (nodeIter.do_() && getKind(nodeIter.c()) != oppositeKind)
				nodeIter.b();
			if (edgeKinds.a(nodeIter.c()) == KIND_BACKWARD) {
				setFirstIncoming(iter.void_(), nodeIter.c());
			}
			else {	// KIND_FORWARD
				setFirstOutgoing(iter.void_(), nodeIter.c());
			}
			// Go to first edge of first grouping again
			while (nodeIter.do_() && getKind(nodeIter.c()) != firstKind)
				nodeIter.b();
			if (edgeKinds.a(nodeIter.c()) == KIND_BACKWARD) {
				setFirstIncoming(iter.void_(), nodeIter.c());
			}
			else {	// KIND_FORWARD
				setFirstOutgoing(iter.void_(), nodeIter.c());
			}
		}
	}
	
	public String toDebugString() {
		StringBuffer temp = new StringBuffer("\n");
		for (y.d.e nodeIter = layeredGraph.h().b(); nodeIter.do_(); nodeIter.if_()) {
			y_2 node = nodeIter.void_();
			temp.append("Node: "+node+" First Incoming: "+getFirstIncoming(node)+" First Outgoing: "+getFirstOutgoing(node)+"\n");
		}
		return temp.toString();
	}
	
	private static int flipKind(int kind) {
		switch (kind) {
		case KIND_NONE:
			return KIND_NONE;
		case KIND_FORWARD:
			return KIND_BACKWARD;
		case KIND_BACKWARD:
			return KIND_FORWARD;
		// Unknown kinds map to -1.
		default:
			return -1;
		}
	}
	
	protected NodeEdges getNodeEdges(y_2 node) {
		// Entries are created lazily, so a node never set reports null for both first edges.
		NodeEdges ne = (NodeEdges)nodeEdgeMap.for_(node);
		if (ne == null){
			ne = createNodeEdges();
			nodeEdgeMap.a(node, ne);
		}
		return ne;
	}
	
	protected NodeEdges createNodeEdges() {
		return new NodeEdges();
	}

	public static class  NodeEdges{
		private y.d.h incoming, outgoing;
		
		void setIncoming(y.d.h incoming){
			this.incoming=incoming;
		}
		void setOutgoing(y.d.h outgoing){
			this.outgoing=outgoing;
		}
		y.d.h getIncoming(){
			return incoming;
		}
		y.d.h getOutgoing(){
			return outgoing;
		}
	}

}
