package bcc;

import java.util.ArrayList;

import app.core.x;
import app.core.y_2;
import app.core.z;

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
	x ready;
	
	y.d.k edgeFilter;
	public void setEdgeFilter(y.d.k edgeFilter) {
		this.edgeFilter = edgeFilter;
	}
	
	private x computeOrder(x inOrder) {
		a();
		ready = new x();
		unmarkedNodes = new ArrayList();
		x startNodes = new x();
		/* Collect marked nodes without marked edges and all unmarked nodes of the input graph */
		for (y.d.e iter = byte_.b(); iter.do_(); iter.if_()) {
			y_2 node = iter.void_();
			// Start nodes are marked nodes whose accepted-directed-edge count from a() is zero.
			// Every unmarked node goes to the candidate list instead.
			if (marked[node.e()] && markedEdgeCount[node.e()] == 0)
				startNodes.add(node);
			if (!marked[node.e()])
				unmarkedNodes.add(node);
		}
		/* Optionally reorder the start nodes */
		y.d.e iter;
		if (int_)
			iter = sortNodes(startNodes.f());
		else
			iter = startNodes.f();
		/* Put nodes to queue ready */
		for (;iter.do_(); iter.if_()) {
			ready.if__4(iter.void_());
		}
		/* initialize empty sets visited and reached */
		visited = new boolean[byte_.new__3()];
		reached = new boolean[byte_.new__3()];

		/* iterate until all nodes of the original graph have been visited */
		while(inOrder.size() < byte_.new__3()) {
			/* process the nodes in queue ready */
			while (!ready.isEmpty()) {
				y_2 node = ready.g();
				reached[node.e()] = true;
				/* check all nodes in ready if they have indegree 0 */
				if (inDegree[node.e()] == 0) {
					inOrder.add(node);
					/* a node may be appended to the order only once */
					if (visited[node.e()])
						throw new RuntimeException("UpwardGT: already seen node "+node);
					/* add node to set visited */
					
					visited[node.e()] = true;
					/* Optionally reorder edge list of node */
					z nIter ;
					if (int_)
						nIter = sortEdges(node.long_());
					else
						nIter = node.long_();
					/* Put the sources of edges accepted by the edge filter to queue ready */
					for (;nIter.do_(); nIter.if_()) {
						y.d.h edge = nIter.c();
						// Sources of accepted edges are only queued, which makes them reached.
						// They are appended later, once their in-degree is zero.
						if (edgeFilter.if_(edge)) {
							y_2 lspNode = edge.j();
							ready.if__4(lspNode);
						}
					}
					/* remove edges of node from graph and optionally add new minimal vertices to ready */
					for (nIter = node.char_(); nIter.do_(); nIter.if_()) {
						/* Decrement element of indegree for unvisited neighbor nodes */
						y.d.h edge = nIter.c();
						y_2 adj = edge.for_(node);
						int adjIndex = adj.e();
						
						// In-degree drops only for unvisited neighbours, and only through edges
						// that isPlainEdgeOf accepts.
						if (!visited[adjIndex]) {
							if (isPlainEdgeOf(adj,edge)) {
								inDegree[adjIndex]--;
								if (isReady(adj))
									ready.if__4(adj);
							} 
						}
						// Remaining degree drops for every neighbour, visited or not, so
						// selectMinimalNodes compares degrees with this node's edges removed.
						if_[adjIndex]--;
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
				selectMinimalNodes(case_, new_);
				if (new_.isEmpty()) {
					/* Get nodes with minimum degree */
					selectMinimalNodes(unmarkedNodes, new_);
				}
				// Reached only when no unmarked node has an in-degree of zero or less.
				if (new_.isEmpty()) {
					/* If still nodes empty, all edges must be directed*/
					throw new RuntimeException("UpwardGT: Graph contains a directed circle");
				}
				processNextNode(unmarkedNodes, new_, case_, inOrder);
			}
		}
		inOrder.for__3();
		return inOrder;
	}
	
	/**
	 * All arrays are indexed by node.e() and sized to the node count. Both ends of an accepted
	 * directed edge are marked, while other directed edges add to inDegree.
	 */
	protected void a() {
		marked = new boolean[byte_.new__3()];
		if_ = new int[byte_.new__3()];
		markedEdgeCount = new int[byte_.new__3()];
		inDegree = new int[byte_.new__3()];
		/* mark vertices that are adjacent to a directed edge accepted by the edge filter, count the other directed edges */
		for (y.d.e iter = byte_.b(); iter.do_(); iter.if_()) {
			y_2 node = iter.void_();
			int mDegree = 0;
			int directedDegree = 0;
			for(z nIter = node.byte_(); nIter.do_(); nIter.if_()) {
				y.d.h edge = nIter.c();
				if (isDirectional(edge)) {
					if (edgeFilter.if_(edge)) {
						mDegree++;
						marked[(edge.j()).e()] = true;
						marked[(edge.h()).e()] = true;
					} else {
						directedDegree++;
					}
				}
			}
			/* determine number of adjacent edges */
			if_[node.e()] = node.void_();
			markedEdgeCount[node.e()] = mDegree;
			inDegree[node.e()] = directedDegree;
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
			y_2 node = (y_2)nodes.get(i);
			int degree = if_[node.e()];
			/* Process only nodes without remaining directed incoming edges */
			if (inDegree[node.e()] <= 0) {
				if (degree < min) {
					min = degree;
					mNodes.clear();
				}
				if (degree == min)
					mNodes.add(node);
			}
		}
	}
	
	public void processNextNode(ArrayList nodes, ArrayList mNodes, ArrayList tmp, x added) {
		/* Pick one of the candidate nodes */
		y_2 node = null;
		if (int_)
			node = a(mNodes);
		else
			/* Otherwise take the first candidate */
			node = (y_2)mNodes.get(0);

		// A candidate may be absent from nodes; indexOf then returns -1 and nothing is removed.
		int pos = nodes.indexOf(node);
		if (pos >= 0)
			nodes.remove(pos);
		added.add(node);
		visited[node.e()] = true;
		tmp.clear();
		/* remove edges of node from graph and optionally add new minimal vertices to ready */
		for (z nIter = node.char_(); nIter.do_(); nIter.if_()) {
			/* Decrement element of indegree for unvisited neighbor nodes */
			y.d.h edge = nIter.c();
			y_2 adj = edge.for_(node);
			int adjIndex = adj.e();
			
			if (!visited[adjIndex]) {
				if (isPlainEdgeOf(adj,edge)) {
					inDegree[adjIndex]--;
					if (isReady(adj)) {
						ready.if__4(adj);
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
			if_[adjIndex]--;
		}
	}
	
	private z sortEdges(z iter) {
		y.d.a edgeList = new y.d.a(iter);
		y.d.h[] edges = edgeList.goto_();
		Stage.reorder(edges);
		// The list is rebuilt from the array passed to Stage.reorder, so the returned iterator
		// follows the array's order after the call.
		edgeList = new y.d.a(edges);
		return edgeList.c();
	}
	
	private y.d.e sortNodes(y.d.e iter) {
		x nodePath = new x(iter);
		y_2[] nodes = nodePath.h();
		Stage.reorder(nodes);
		nodePath = new x(nodes);
		return nodePath.f();
	}
	
	private boolean isDirectional(y.d.h edge) {
		// Only classifier value 1 counts as directed.
		boolean res = (edgeClassifier.a(edge) == 1)? true:false;
		return res;
	}
	
	private boolean isReady(y_2 node) {
		// All three conditions are required; a marked node with zero in-degree that was never
		// dequeued is not ready.
		return marked[node.e()] && reached[node.e()] && inDegree[node.e()] == 0;
	}
	
	private boolean isPlainEdgeOf(y_2 adj, y.d.h edge){
		return !edgeFilter.if_(edge) && isDirectional(edge) && (edge.j()) == adj;
	}
	
	public void computeOrderInto(x inOrder) {
		// Cleared first because computeOrder stops by comparing inOrder's size with the node
		// count.
		inOrder.clear();
		computeOrder(inOrder);
	}
	
}
