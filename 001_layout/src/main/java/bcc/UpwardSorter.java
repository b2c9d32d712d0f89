package bcc;

import java.util.ArrayList;

import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Node;
import app.core.Segment;
import app.layout.routing2.Chain;

/**
 * Builds a node order in which a marked node is appended only after it has been reached through
 * the ready queue and has no counted directed in-edges left. A marked node is one at either end of
 * a directed edge that the filter accepts. Unmarked nodes are picked by minimum remaining degree
 * whenever the queue runs dry.
 */
public class UpwardSorter extends UpwardSorterBase {
	boolean [] marked;
	int [] markedEdgeCount;
	int [] inDegree;
	boolean [] visited;
	boolean [] reached;
	
	ArrayList unmarkedNodes;
	boolean found;
	EdgePath ready;
	
	DataMap2 edgeFilter;
	public void setEdgeFilter(DataMap2 edgeFilter) {
		this.edgeFilter = edgeFilter;
	}
	
	private EdgePath computeOrder(EdgePath inOrder) {
		reset();
		ready = new EdgePath();
		unmarkedNodes = new ArrayList();
		EdgePath startNodes = new EdgePath();
		/* Collect marked nodes without marked edges and all unmarked nodes of the input graph */
		for (Segment iter = graph.nodes(); iter.ok(); iter.next()) {
			Node node = iter.node();
			// Start nodes are marked nodes whose accepted-directed-edge count from reset() is zero.
			// Every unmarked node goes to the candidate list instead.
			if (marked[node.getIndex()] && markedEdgeCount[node.getIndex()] == 0)
				startNodes.add(node);
			if (!marked[node.getIndex()])
				unmarkedNodes.add(node);
		}
		/* Optionally reorder the start nodes */
		Segment iter;
		if (randomized)
			iter = sortNodes(startNodes.cursor());
		else
			iter = startNodes.cursor();
		/* Put nodes to queue ready */
		for (;iter.ok(); iter.next()) {
			ready.add(iter.node());
		}
		/* initialize empty sets visited and reached */
		visited = new boolean[graph.nodeCount()];
		reached = new boolean[graph.nodeCount()];

		/* iterate until all nodes of the original graph have been visited */
		while(inOrder.size() < graph.nodeCount()) {
			/* process the nodes in queue ready */
			while (!ready.isEmpty()) {
				Node node = ready.removeFirst();
				if (visited[node.getIndex()])
					continue;
				reached[node.getIndex()] = true;
				/* check all nodes in ready if they have indegree 0 */
				if (inDegree[node.getIndex()] == 0) {
					inOrder.add(node);
					/* a node may be appended to the order only once */
					if (visited[node.getIndex()])
						throw new RuntimeException("UpwardGT: already seen node "+node);
					/* add node to set visited */
					
					visited[node.getIndex()] = true;
					/* Optionally reorder edge list of node */
					EdgeCursor nIter ;
					if (randomized)
						nIter = sortEdges(node.inEdges());
					else
						nIter = node.inEdges();
					/* Put the sources of edges accepted by the edge filter to queue ready */
					for (;nIter.ok(); nIter.next()) {
						Edge edge = nIter.edge();
						// Sources of accepted edges are only queued, which makes them reached.
						// They are appended later, once their in-degree is zero.
						if (edgeFilter.getBoolean(edge)) {
							Node lspNode = edge.getSource();
							ready.add(lspNode);
						}
					}
					/* remove edges of node from graph and optionally add new minimal vertices to ready */
					for (nIter = node.edges(); nIter.ok(); nIter.next()) {
						/* Decrement element of indegree for unvisited neighbor nodes */
						Edge edge = nIter.edge();
						Node adj = edge.getOpposite(node);
						int adjIndex = adj.getIndex();
						
						// In-degree drops only for unvisited neighbours, and only through edges
						// that isPlainEdgeOf accepts.
						if (!visited[adjIndex]) {
							if (isPlainEdgeOf(adj,edge)) {
								inDegree[adjIndex]--;
								if (isReady(adj))
									ready.add(adj);
							} 
						}
						// Remaining degree drops for every neighbour, visited or not, so
						// selectMinimalNodes compares degrees with this node's edges removed.
						degrees[adjIndex]--;
					}
				}
			}
			/* append selected vertices to ready
			 * in case no vertex has been selected, choose a vertex of min degree and add it to ready
			 */
			found = false;
			// found becomes true only when processNextNode makes a neighbour ready. Until then,
			// unmarked nodes keep being appended one at a time.
			while(!unmarkedNodes.isEmpty() && !found) {
				/* Get nodes with minimum degree in subgraph induced by unmarked nodes */
				selectMinimalNodes(candidates, minimal);
				if (minimal.isEmpty()) {
					/* Get nodes with minimum degree */
					selectMinimalNodes(unmarkedNodes, minimal);
				}
				// Reached only when no unmarked node has an in-degree of zero or less.
				if (minimal.isEmpty()) {
					/* If still nodes empty, all edges must be directed*/
					throw new RuntimeException("UpwardGT: Graph contains a directed circle");
				}
				processNextNode(unmarkedNodes, minimal, candidates, inOrder);
			}
			if (ready.isEmpty() && inOrder.size() < graph.nodeCount())
				throw new RuntimeException("UpwardGT: Graph contains a directed circle");
		}
		inOrder.reverse();
		return inOrder;
	}
	
	/**
	 * All arrays are indexed by node.getIndex() and sized to the node count. Both ends of an accepted
	 * directed edge are marked, while other directed edges add to inDegree.
	 */
	protected void reset() {
		marked = new boolean[graph.nodeCount()];
		degrees = new int[graph.nodeCount()];
		markedEdgeCount = new int[graph.nodeCount()];
		inDegree = new int[graph.nodeCount()];
		/* mark vertices that are adjacent to a directed edge accepted by the edge filter, count the other directed edges */
		for (Segment iter = graph.nodes(); iter.ok(); iter.next()) {
			Node node = iter.node();
			int mDegree = 0;
			int directedDegree = 0;
			for(EdgeCursor nIter = node.outEdges(); nIter.ok(); nIter.next()) {
				Edge edge = nIter.edge();
				if (isDirectional(edge)) {
					if (edgeFilter.getBoolean(edge)) {
						mDegree++;
						marked[(edge.getSource()).getIndex()] = true;
						marked[(edge.getTarget()).getIndex()] = true;
					} else {
						directedDegree++;
					}
				}
			}
			/* determine number of adjacent edges */
			degrees[node.getIndex()] = node.degree();
			markedEdgeCount[node.getIndex()] = mDegree;
			inDegree[node.getIndex()] = directedDegree;
		}
	}
	
	/**
	 * Same selection as the base class, but it filters on inDegree. Ties keep list order: degrees
	 * 3,1,1 give the last two nodes. The result is empty when no node qualifies.
	 */
	protected void selectMinimalNodes(ArrayList nodes, ArrayList mNodes) {
		mNodes.clear();
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < nodes.size(); i++)
		{
			Node node = (Node)nodes.get(i);
			int degree = degrees[node.getIndex()];
			/* Process only nodes without remaining directed incoming edges */
			if (inDegree[node.getIndex()] <= 0) {
				if (degree < min) {
					min = degree;
					mNodes.clear();
				}
				if (degree == min)
					mNodes.add(node);
			}
		}
	}
	
	public void processNextNode(ArrayList nodes, ArrayList mNodes, ArrayList tmp, EdgePath added) {
		/* Pick one of the candidate nodes */
		Node node = null;
		if (randomized)
			node = pickRandom(mNodes);
		else
			/* Otherwise take the first candidate */
			node = (Node)mNodes.get(0);

		// A candidate may be absent from nodes; indexOf then returns -1 and nothing is removed.
		int pos = nodes.indexOf(node);
		if (pos >= 0)
			nodes.remove(pos);
		added.add(node);
		visited[node.getIndex()] = true;
		tmp.clear();
		/* remove edges of node from graph and optionally add new minimal vertices to ready */
		for (EdgeCursor nIter = node.edges(); nIter.ok(); nIter.next()) {
			/* Decrement element of indegree for unvisited neighbor nodes */
			Edge edge = nIter.edge();
			Node adj = edge.getOpposite(node);
			int adjIndex = adj.getIndex();
			
			if (!visited[adjIndex]) {
				if (isPlainEdgeOf(adj,edge)) {
					inDegree[adjIndex]--;
					if (isReady(adj)) {
						ready.add(adj);
						// This ends the candidate loop in computeOrder so the queue is processed
						// again.
						found = true;
					}
				} 
				// tmp receives a neighbour once per connecting edge, so parallel edges add
				// duplicates.
				if (!marked[adjIndex])
					tmp.add(adj);
			}
			degrees[adjIndex]--;
		}
	}
	
	private EdgeCursor sortEdges(EdgeCursor iter) {
		EdgeList edgeList = new EdgeList(iter);
		Edge[] edges = edgeList.toEdgeArray();
		Chain.reorder(edges);
		// The list is rebuilt from the array passed to Chain.reorder, so the returned iterator
		// follows the array's order after the call.
		edgeList = new EdgeList(edges);
		return edgeList.cursor();
	}
	
	private Segment sortNodes(Segment iter) {
		EdgePath nodePath = new EdgePath(iter);
		Node[] nodes = nodePath.toNodeArray();
		Chain.reorder(nodes);
		nodePath = new EdgePath(nodes);
		return nodePath.cursor();
	}
	
	private boolean isDirectional(Edge edge) {
		// Only classifier value 1 counts as directed.
		boolean res = (edgeClassifier.getInt(edge) == 1)? true:false;
		return res;
	}
	
	private boolean isReady(Node node) {
		// All three conditions are required; a marked node with zero in-degree that was never
		// dequeued is not ready.
		return marked[node.getIndex()] && reached[node.getIndex()] && inDegree[node.getIndex()] == 0;
	}
	
	private boolean isPlainEdgeOf(Node adj, Edge edge){
		return !edgeFilter.getBoolean(edge) && isDirectional(edge) && (edge.getSource()) == adj;
	}
	
	public void computeOrderInto(EdgePath inOrder) {
		// Cleared first because computeOrder stops by comparing inOrder's size with the node
		// count.
		inOrder.clear();
		computeOrder(inOrder);
	}
	
}
