/*
 * Keeps embedding bookkeeping for a planar layout. Per-edge records and per-node state live in an
 * edge map and a node map of the graph, and each record is created lazily on first access. Face
 * and replacement queries go to the EdgeRef set as planarizer. Each node's out edges are split
 * into inner and outer lists by comparing tree nodes from the TreeBase, and sortEdges then
 * reorders the node's out edges to match. The planarizer must be set before any method that
 * consults it, and dispose must come last because it releases both maps.
 */
package app.graph.flow;

import java.util.Comparator;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.core.ListCell;
import app.labellayout.LayoutGraph;
import app.routing2.EdgeMapper;
import app.routing2.EdgeRef;
import app.routing2.FaceCursor;
import app.routing2.NodeRef;
import app.routing2.RouteInfo;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeBase;
import y.c.b.a.tree.TreeNode;

public class PlanarEmbedder extends Object {

	Graph graph;

	EdgeRef planarizer;

	private TreeBase typeMap;

	private AttributeAccessor nodeStates;
	private DataMap edgeData;

	/**
	 * Anonymous mapper that hands every edge query to mirrorEdge; registerMapper installs it on
	 * the planarizer, and splitNodeAt also passes it directly to createFace.
	 */
	private final EdgeMapper edgeMapper = new EdgeMapper() {

		public Edge mapEdge(Edge e) {
			return mirrorEdge(e);
		}

	};

	/**
	 * Both maps are allocated from the graph here and stay owned by this object until dispose
	 * releases them.
	 */
	public PlanarEmbedder(LayoutGraph graph, TreeBase typeMap) {
		this.graph = graph;
		this.typeMap = typeMap;
		nodeStates = graph.createNodeMap();
		edgeData = graph.createEdgeMap();
		
	}

	public void setPlanarizer(EdgeRef planarizer) {
		this.planarizer = planarizer;
	}

	/**
	 * Alias of setPlanarizer; both write the same field.
	 */
	public void setMonitor(EdgeRef planarizer) { setPlanarizer(planarizer); }

	/**
	 * After this the per-node and per-edge maps are released, so no accessor that reads node or
	 * edge data may be called afterwards.
	 */
	public void dispose() {
		graph.disposeNodeMap(nodeStates);
		graph.disposeEdgeMap(edgeData);
	}

	public TreeBase getTypeMap() {
		return typeMap;
	}

	public EdgeRef getPlanarizer() {
		return planarizer;
	}

	public Graph getGraph() {
		return graph;
	}

	/**
	 * These delegates forward straight to the planarizer field, which is null until setPlanarizer
	 * or setMonitor runs.
	 */
	public boolean isReplaced(Edge e) {
		return planarizer.isReplaced(e);
	}

	public void setReplaced(Edge e, boolean b) {
		planarizer.setReplaced(e, b);
	}

	/**
	 * Nothing is built here; the face the planarizer already records for e is returned.
	 */
	public NodeRef createNode(Edge e) {
		return planarizer.getFace(e);
	}

	public Edge getReplacement(Edge e) {
		return planarizer.getReplacement(e);
	}

	public void setReplacement(Edge e, Edge replace) {
		planarizer.setReplacement(e, replace);
	}

	public FaceCursor getFaces() {
		return planarizer.faces();
	}

	/**
	 * Installs the mapper on the current planarizer only; assigning a different planarizer later
	 * does not carry the mapper over.
	 */
	public void registerMapper() {
		planarizer.setEdgeMapper(edgeMapper);
	}

	/**
	 * The list goes into the shared value slot, and hasEdges records whether it is non-null, so
	 * passing null makes getEdgeList return null.
	 */
	public void setEdgeList(Edge e, EdgeList list) {
		if (list == null) {
			setHasEdges(e, false);
		} else
			setHasEdges(e, true);

		getHalfEdgeData(e).value = list;
	}

	/**
	 * When e has been replaced, the data of its replacement is read, so a list written with
	 * setEdgeList on the original edge is not seen once a replacement is registered.
	 */
	public EdgeList getEdgeList(Edge e) {
		if (planarizer.isReplaced(e)) {
			e = planarizer.getReplacement(e);
		}

		if (!hasEdges(e)) {
			return null;
		}
		return (EdgeList) getHalfEdgeData(e).value;
	}

	public void setNext(Edge e, Edge N) {
		getHalfEdgeData(e).next = N;
	}

	public Edge getNext(Edge e) {
		if (planarizer.isReplaced(e)) {
			e = planarizer.getReplacement(e);
		}
		return getHalfEdgeData(e).next;
	}

	/**
	 * Follows the next pointer of e or its replacement and returns that edge's list, which is
	 * itself looked up through replacement; null when no next edge is stored.
	 */
	public EdgeList getNextEdgeList(Edge e) {
		if (planarizer.isReplaced(e)) {
			e = planarizer.getReplacement(e);
		}
		Edge next = getNext(e);
		if (next != null)
			return getEdgeList(next);
		else
			return null;
	}

	/**
	 * The stored cell is e's own place in a neighbor list. The first neighbor is the cell before
	 * it and the last neighbor the cell after it, and either result is null when the cell is
	 * missing or sits at that end of the list.
	 */
	public Edge getFirstNeighbor(Edge e) {
		if (planarizer.isReplaced(e)) {
			e = planarizer.getReplacement(e);
		}
		ListCell n = getHalfEdgeData(e).neighborCell;
		if (n == null)
			return null;

		n = n.previous();
		if (n == null)
			return null;

		return (Edge) n.getInfo();
	}

	public Edge getLastNeighbor(Edge e) {
		if (planarizer.isReplaced(e)) {
			e = planarizer.getReplacement(e);
		}

		ListCell n = getHalfEdgeData(e).neighborCell;
		if (n == null)
			return null;

		n = n.next();
		if (n == null)
			return null;
		return (Edge) n.getInfo();
	}

	/**
	 * Setters like this write to e itself, while getPrevious reads from the replacement when one
	 * exists, so values meant to be read back must be written on the replacement.
	 */
	public void setPrevious(Edge e, Edge previous) {
		getHalfEdgeData(e).previous = previous;
	}

	public Edge getPrevious(Edge e) {
		if (planarizer.isReplaced(e)) {
			e = planarizer.getReplacement(e);
		}
		return getHalfEdgeData(e).previous;
	}

	public void setNeighborList(Edge e, ListCell n) {
		getHalfEdgeData(e).neighborCell = n;
	}

	public ListCell getNeighborList(Edge e) {
		return getHalfEdgeData(e).neighborCell;
	}

	/**
	 * Creates an edge from e's target to e's source, records it as e's replacement and registers
	 * it with the planarizer, so later replacement-aware lookups on e resolve to the new edge.
	 */
	public Edge subdivide(Edge e) {
		planarizer.getReplacement(e);
		Edge newEdge = graph.createEdge(e.getTarget(), e.getSource());
		planarizer.setReplacement(e, newEdge);
		planarizer.registerEdge(newEdge);

		return newEdge;
	}

	/**
	 * Locates e's replacement in one of the edge lists of e's target u and returns its cyclic
	 * successor. Example: with list [r, a, b] and replacement r the result is a, while with [a, b,
	 * r] the lookup wraps around to a.
	 */
	public Edge mirrorEdge(Edge e) {
		Node u = e.getTarget(), v = e.getSource();

		TreeNode tu = typeMap.getNode(u);
		GraphTreeNode tv = typeMap.getNode(v);
		Edge reverse = planarizer.getReplacement(e);

		EdgeList edges;
		// Same test partitionEdges applies to an edge from u to v, so the replacement is searched
		// in the list that edge would have been filed in.
		if (tu == tv.getParent())
			edges = getInnerEdges(u);
		else
			edges = getOuterEdges(u);

		// the edge that follows the reverse edge in the cyclic order at u
		return (Edge) edges.cyclicNext(edges.findCell(reverse)).getInfo();
	}

	/**
	 * The flags below start false on a new record, and this class only ever sets them to true;
	 * none of their accessors resolve replacements.
	 */
	public void setMarked(Edge e) {
		getHalfEdgeData(e).marked = true;
	}

	public boolean isMarked(Edge e) {
		return getHalfEdgeData(e).marked;
	}

	public void setVisited(Edge e) {
		getHalfEdgeData(e).visited = true;
	}

	public boolean isVisited(Edge e) {
		return getHalfEdgeData(e).visited;
	}

	public void setProcessed(Edge e) {
		getHalfEdgeData(e).processed = true;
	}

	public boolean isProcessed(Edge e) {
		return getHalfEdgeData(e).processed;
	}

	public void setFixed(Edge e) {
		getHalfEdgeData(e).fixed = true;
	}

	public boolean isFixed(Edge e) {
		return getHalfEdgeData(e).fixed;
	}

	public void setInvalid(Edge e) {
		getHalfEdgeData(e).invalid = true;
	}

	public boolean isInvalid(Edge e) {
		return getHalfEdgeData(e).invalid;
	}

	public void setHasEdges(Edge e, boolean b) {
		getHalfEdgeData(e).hasEdges = b;
	}

	public boolean hasEdges(Edge e) {
		return getHalfEdgeData(e).hasEdges;
	}

	public void setLinked(Edge e, boolean b) {
		getHalfEdgeData(e).linked = b;
	}

	public boolean isLinked(Edge e) {
		return getHalfEdgeData(e).linked;
	}

	/**
	 * value is shared by setNextLink, setEdgeList and setEdgeListIfPresent, each gated by its own
	 * flag, and no setter clears the other flags. Only one of the three uses may be live for a
	 * given edge, or a getter may cast the wrong kind of object.
	 */
	public void setNextLink(Edge e, Edge next) {
		if (next == null)
			getHalfEdgeData(e).linked = false;
		else
			getHalfEdgeData(e).linked = true;

		getHalfEdgeData(e).value = next;
	}

	public Edge getNextLink(Edge e) {
		if (!getHalfEdgeData(e).linked) {
			return null;
		}
		return (Edge) getHalfEdgeData(e).value;
	}

	public void setHasList(Edge e, boolean b) {
		getHalfEdgeData(e).hasList = b;
	}

	public boolean hasList(Edge e) {
		return getHalfEdgeData(e).hasList;
	}

	/**
	 * Uses the same shared slot as setEdgeList but is gated by hasList, and unlike getEdgeList its
	 * getter does not resolve replacements.
	 */
	public void setEdgeListIfPresent(Edge e, EdgeList list) {

		if (list == null) {
			getHalfEdgeData(e).hasList = false;
		} else
			getHalfEdgeData(e).hasList = true;

		getHalfEdgeData(e).value = list;
	}

	public EdgeList getEdgeListIfPresent(Edge e) {

		if (!getHalfEdgeData(e).hasList) {
			return null;
		}
		return (EdgeList) getHalfEdgeData(e).value;
	}

	/**
	 * The counter starts at zero and is changed without bounds, so it goes negative if decrements
	 * outnumber increments.
	 */
	public void incrementCounter(Edge e) {
		getHalfEdgeData(e).counter++;
	}

	public void decrementCounter(Edge e) {
		getHalfEdgeData(e).counter--;
	}

	public void setCounter(Edge e, int counter) {
		getHalfEdgeData(e).counter = counter;
	}

	public int getCounter(Edge e) {
		return getHalfEdgeData(e).counter;
	}
	
	/**
	 * Every lookup allocates and stores an empty record for an edge that has none, so reading a
	 * fresh edge yields false, null or zero rather than failing.
	 */
	private HalfEdgeData getHalfEdgeData(Edge edge){
        HalfEdgeData result = (HalfEdgeData) edgeData.get(edge);
        
        if (result == null) {
            result = createHalfEdgeData();
            edgeData.set(edge, result);
        }
        
        return result;
    }
    
    private HalfEdgeData createHalfEdgeData(){
        return new HalfEdgeData();
    }

	/**
	 * Returns the list object held in the node state, so changes made through it update the stored
	 * order directly.
	 */
	public EdgeList getOuterEdges(Node n) {
		return getNodeState(n).outerEdges;
	}

	public void setOuterEdges(Node n, EdgeList list) {
		getNodeState(n).outerEdges = list;
	}

	public void removeOuterEdge(Node n, Edge e) {
		EdgeList outEdges = getOuterEdges(n);
		outEdges.remove(e);
	}

	public void addOuterEdgeAfter(Node n, Edge after_e, Edge e) {
		EdgeList outEdges = getOuterEdges(n);

		ListCell position = outEdges.findCell(after_e);
		outEdges.insertAfter(e, position);
	}

	public void addOuterEdgeBefore(Node n, Edge before_e, Edge e) {
		EdgeList outEdges = getOuterEdges(n);

		ListCell position = outEdges.findCell(before_e);
		outEdges.insertBefore(e, position);
	}

	/**
	 * Inserting by_e after e and only then removing e leaves by_e at e's former position; removing
	 * first would leave no cell to insert after.
	 */
	public void replaceOuterEdge(Node n, Edge e, Edge by_e) {
		EdgeList outEdges = getOuterEdges(n);

		ListCell position = outEdges.findCell(e);

		outEdges.insertAfter(by_e, position);
		outEdges.remove(e);
	}

	// Lookup the inner edges for node n
	public EdgeList getInnerEdges(Node n) {
		return getNodeState(n).innerEdges;
	}

	// Set the inner edges for node n
	public void setInnerEdges(Node n, EdgeList list) {
		getNodeState(n).innerEdges = list;
	}

	// Remove the edge e from the inner edges for node n
	public void removeInnerEdge(Node n, Edge e) {
		EdgeList innerEdges = getInnerEdges(n);
		innerEdges.remove(e);
	}

	// Add the edge e to the inner edges for node n, after edge after_e
	public void addInnerEdgeAfter(Node n, Edge after_e, Edge e) {
		EdgeList innerEdges = getInnerEdges(n);

		ListCell position = innerEdges.findCell(after_e);
		innerEdges.insertAfter(e, position);
	}

	// Add the edge e to the inner edges for node n, before edge before_e
	public void addInnerEdgeBefore(Node n, Edge before_e, Edge e) {
		EdgeList innerEdges = getInnerEdges(n);

		ListCell position = innerEdges.findCell(before_e);
		innerEdges.insertBefore(e, position);
	}

	/**
	 * Same position-preserving swap as replaceOuterEdge, applied to the inner list.
	 */
	public void replaceInnerEdge(Node n, Edge e, Edge by_e) {
		EdgeList innerEdges = getInnerEdges(n);

		ListCell position = innerEdges.findCell(e);

		innerEdges.insertAfter(by_e, position);
		innerEdges.remove(e);
	}

	/**
	 * The states map to 0 (initial), 1 (active) and 2 (done); a node never touched reads as
	 * initial because getNodeState creates it that way.
	 */
	public void setStateOne(Node n) {
		getNodeState(n).state = NodeState.STATE_ACTIVE;
	}

	public boolean isStateOne(Node n) {
		return getNodeState(n).state == NodeState.STATE_ACTIVE;
	}

	public boolean isStateZero(Node n) {
		return getNodeState(n).state == NodeState.STATE_INITIAL;
	}

	public void setStateTwo(Node n) {
		getNodeState(n).state = NodeState.STATE_DONE;
	}

	public boolean isStateTwo(Node n) {
		return getNodeState(n).state == NodeState.STATE_DONE;
	}

	/**
	 * Alias that moves the node to the done state.
	 */
	public void markNormalized(Node n) { setStateTwo(n); }

	public int getState(Node n) {
		return getNodeState(n).state;
	}

	public void setTryEdge(Node n, EdgeList e) {
		getNodeState(n).tryEdges = e;
	}

	public EdgeList getTryEdge(Node n) {
		return getNodeState(n).tryEdges;
	}
	
	/**
	 * Creates the node record with two empty edge lists, the initial state and no try list, so
	 * callers can append to the lists without null checks.
	 */
	private NodeState getNodeState(Node node){
        NodeState result = (NodeState) nodeStates.get(node);
        if (result == null) {
            result = new NodeState();
            result.innerEdges = new EdgeList();
            result.outerEdges = new EdgeList();
            result.state = NodeState.STATE_INITIAL;
            result.tryEdges = null;
            nodeStates.set(node, result);
        }
        return result;
    }

	public void partitionAllEdges() {

		Segment comp = graph.nodes();

		while (comp.ok()) {
			Node u = comp.getHead();
			partitionEdges(u);
			comp.next();
		}
	}

	/**
	 * Clearing both lists first makes repeated calls rebuild them rather than append duplicates.
	 * Example: for out edges a, b, c where only b's target has u's tree node as parent, inner
	 * becomes [b] and outer [a, c].
	 */
	public void partitionEdges(Node u) {

		EdgeList outEdges = getOuterEdges(u);
		outEdges.clear();

		EdgeList inEdges = getInnerEdges(u);
		inEdges.clear();

		EdgeCursor nc = u.outEdges();
		while (nc.ok()) {
			Edge e = nc.currentNode();
			Node f = e.getTarget();
			GraphTreeNode tf = typeMap.getNode(f);
			if (typeMap.getNode(u) != tf.getParent())
				outEdges.addLast(nc.currentNode());
			else
				inEdges.addLast(nc.currentNode());
			nc.next();
		}
	}

	public void sortAllEdges() {
		Segment comp = graph.nodes();

		while (comp.ok()) {
			Node u = comp.getHead();
			sortEdges(u);
			comp.next();
		}
	}

	/**
	 * Sorts u's out edges by their position in the inner list followed by the outer list; with
	 * inner [b] and outer [a, c] the order becomes b, a, c. partitionEdges should run first so
	 * that both lists hold u's current out edges.
	 */
	public void sortEdges(Node u) {
		EdgeList orderedEdges = new EdgeList();

		orderedEdges.addAll(getInnerEdges(u).edges());
		orderedEdges.addAll(getOuterEdges(u).edges());
		u.sortOutEdges(new EdgeOrderComparator(orderedEdges));
	}

	/**
	 * Drops the old face and builds two new ones starting from e and from its replacement. The
	 * same visited array, sized to the current edge count, goes to both calls, so marks left by
	 * the first walk are seen by the second.
	 */
	public NodeRef[] splitNodeAt(NodeRef node, Edge e) {

		planarizer.removeFace(node);

		NodeRef[] subNode = new NodeRef[2];
		boolean visited[] = new boolean[graph.edgeCount()];
		subNode[0] = planarizer.createFace(e, edgeMapper, visited);
		subNode[1] = planarizer.createFace(getReplacement(e), edgeMapper, visited);
		return subNode;

	}

	/**
	 * When e points into face, its replacement is looked up in face's outer list instead. e2 is
	 * the replacement of the entry after it and e1 the entry three cells after it, wrapping
	 * cyclically: with [s, n, p, q] and splitEdge s, e2 comes from n and e1 is q, while with [s,
	 * n, p] e1 wraps back to s.
	 */
	public NodeRef[] splitFace(NodeRef node, Edge e, Node face) {
		Edge splitEdge = e;

		if (e.getTarget() == face)
			splitEdge = getReplacement(e);

		EdgeList row = getOuterEdges(face);
		ListCell outerCell = row.findCell(splitEdge);

		ListCell cell = row.cyclicNext(outerCell);
		Edge next = (Edge) cell.getInfo();
		Edge e2 = getReplacement(next);

		ListCell backCell = row.cyclicNext(row.cyclicNext(cell));
		Edge back = (Edge) backCell.getInfo();
		Edge e1 = back;

		// Searches node's edges for one running from e1's target to e2's source.
		EdgeCursor nc = node.edges();
		Edge neighbour = null;

		while (nc.ok()) {
			neighbour = nc.currentNode();
			if (neighbour.getSource() == e1.getTarget()
					&& neighbour.getTarget() == e2.getSource())
				break;

			nc.next();
		}

		// Reset needed because after a full scan neighbour still holds the last edge examined,
		// which did not match.
		if (!nc.ok())
			neighbour = null;

		if (neighbour == null)
			System.out.println("Error in splitFace!");

		// The face recorded for the found edge's replacement receives faceEdge, e2 and e1, and
		// both e2 and e1 are pointed at it before splitNodeAt rebuilds faces from e.
		Edge faceEdge = getReplacement(neighbour);

		NodeRef newFace = createNode(faceEdge);
		newFace.insertEdges(faceEdge, e2, e1);
		planarizer.setFace(e2, newFace);
		planarizer.setFace(e1, newFace);

		return splitNodeAt(node, e);
	}

	/**
	 * Debug output to standard output of each node's out edges in their current order.
	 */
	public void printNodes() {
		Segment comp = graph.nodes();

		while (comp.ok()) {
			Node u = comp.getHead();
			System.out.println("\nNode [" + u + "]: ");
			EdgeCursor nc = u.outEdges();
			while (nc.ok()) {
				System.out.println("\t" + nc.currentNode());
				nc.next();
			}
			comp.next();
		}
	}

	public void printEdgeOrders() {

		System.out.println("\nEdgeorders: \n-----------");
		Segment comp = graph.nodes();

		while (comp.ok()) {
			Node u = comp.getHead();
			System.out.println("\nNode [" + u + "]: ");
			System.out.println("Inner edges: ");

			printEdgeList(getInnerEdges(u));
			System.out.println("Outer edges: ");

			printEdgeList(getOuterEdges(u));
			comp.next();
		}
	}

	/**
	 * Prints each out edge next to the edge stored as its next pointer.
	 */
	public void printOutEdges() {
		Segment comp = graph.nodes();

		while (comp.ok()) {
			Node u = comp.getHead();
			System.out.println("\nNode [" + u + "]: ");
			System.out.println("Outedges: ");
			EdgeCursor nc = u.outEdges();
			while (nc.ok()) {
				System.out.println("\t" + nc.currentNode() + "\t"
						+ getNext(nc.currentNode()));
				nc.next();
			}
			comp.next();
		}
	}

	private void printEdgeList(EdgeList edges) {
		EdgeCursor nc = edges.edges();
		while (nc.ok()) {
			System.out.println(nc.currentNode() + "\t"
					+ getNext(nc.currentNode()));
			nc.next();
		}
	}

	public void printFaces() {
		System.out.println("\nFaces: \n------");
		FaceCursor fc = planarizer.faces();

		while (fc.ok()) {
			System.out.println((fc.currentFace()));
			fc.next();
		}

	}

	/**
	 * Per-edge record created on demand by getHalfEdgeData; value holds an EdgeList or an Edge
	 * depending on which of hasEdges, linked or hasList was set.
	 */
	private static class HalfEdgeData extends RouteInfo.Entry{

		Object value;
		Edge next;
		Edge previous;
		ListCell neighborCell;
		boolean marked;
		boolean visited;
		boolean processed;
		boolean fixed;
		boolean invalid;
		boolean hasEdges;
		boolean linked;
		boolean hasList;
		int counter = 0;

	}

	/**
	 * Per-node record whose state is read and written only through the enclosing class, with
	 * getState exposing the raw value.
	 */
	private static class NodeState {

		private static final int STATE_INITIAL = 0;
		private static final int STATE_ACTIVE = 1;
		private static final int STATE_DONE = 2;

		int state;
		EdgeList outerEdges;
		EdgeList innerEdges;

		EdgeList tryEdges;

	}

	/**
	 * Orders edges by their index in the given list. Example: with list [b, a, c], compare(c, b)
	 * gives 2 - 0 = 2, so b sorts before c.
	 */
	class EdgeOrderComparator implements Comparator {

		private EdgeList edges;

		public EdgeOrderComparator(EdgeList edges) {
			this.edges = edges;
		}

		// Pre: parameters Object o1, o2 are of Edge type
		public int compare(Object o1, Object o2) {
			Edge e1 = (Edge) o1;
			Edge e2 = (Edge) o2;

			int index1 = edges.indexOf(e1);
			int index2 = edges.indexOf(e2);
			return index1 - index2;
		}
	}

}
