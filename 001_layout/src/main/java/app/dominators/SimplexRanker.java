/*
 * Assigns an integer rank to every node so that each edge's target rank minus its source rank is
 * at least that edge's minimum length, using the network simplex method over a rooted spanning
 * tree whose edges all have zero slack. initialize loads weights and minimum lengths, sets
 * starting ranks and a tight tree, and fills the shared per-node and per-edge arrays. It then
 * numbers the tree and computes a cut value for every tree edge. rank repeatedly swaps a tree edge
 * that has a negative cut value for the non-tree edge of least slack that crosses the same cut.
 * Each swap updates cut values along the cycle, re-hangs the cut-off subtree and renumbers it.
 * Finally the ranks are shifted to start at zero and written back to the caller's accessor.
 */
package app.dominators;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import graph.sorting.BucketPriorityQueue;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Ranks the nodes in an acyclic directed graph using the network simplex
 * algorithm.
 */
class SimplexRanker {
	//member vars
	private Graph graph;
	/**
	 * Edge weights, indexed by edge index; each defaults to 1 when no map is given.
	 */
	private int[] weight;
	/**
	 * Minimum rank difference per edge index; slack is ranks[target] - ranks[source] - minLength.
	 */
	private int[]  minLength;
	/**
	 * Current rank per node index; it is shifted in place during each exchange and normalized only
	 * at the end.
	 */
	private int[] ranks;

	// Spanning tree
	private Node root;
	/**
	 * Running post-order number shared by dfsNumber; a renumbering restarts it at the lowOrder of
	 * the subtree root.
	 */
	private int counter;
	private int[] postOrder;
	/**
	 * Counter value on entering a node, which equals the smallest postOrder number in its subtree,
	 * so x lies in y's subtree exactly when lowOrder[y] <= postOrder[x] <= postOrder[y].
	 */
	private int[] lowOrder;
	/**
	 * Tree edge linking a node to its tree parent; the root's entry is never set.
	 */
	private Edge[] parentEdge;
	private int[] depth;
	/**
	 * Tree children of each node, held as the childNodes entries of the linking edges, with
	 * position giving the child's node index.
	 */
	private NodeList[] children;
	/**
	 * Round-robin position in cutQueue, so each search for a negative cut value resumes where the
	 * previous one stopped.
	 */
	private ListNode cursor;
	private boolean[] treeEdge;// Corresponds to the fact that the tree edges are marked
	/**
	 * Holds the cutNodes entry of every current tree edge; each exchange swaps the leaving entry
	 * for the entering one.
	 */
	private NodeList cutQueue;
	/**
	 * Cut value per edge index; it is kept up to date only for edges that are currently in the
	 * tree.
	 */
	private int[] cutValues;

	//Internal helper fields
	private int nodeCount;
	private int edgeCount;
	/**
	 * Per-edge orientation along the cycle that collectPath builds; true means the edge points
	 * against the walk from the first node to the second.
	 */
	private boolean[] direction;
	/**
	 * Parity marks DFS state: odd means entered but not finished, and each visit adds two, so
	 * finished nodes are even again.
	 */
	private int[] visitCount;
	private int[] stack;
	/**
	 * Rank shift that a node inherits from its tree parent during dfsNumber.
	 */
	private int[] offsets;

	/**
	 * edgeSource and edgeTarget hold endpoint node indices parallel to this array, so
	 * findReplacementEdge can scan it without object calls.
	 */
	private Edge[] edges;
	private int edgeSource[];
	private int edgeTarget[];//source and target nodes of edges
	/**
	 * Reused buffers for collectPath: pathEdges gets the final path, and tempEdges holds the
	 * second half before it is appended in reverse.
	 */
	private ArrayList pathEdges;
	private ArrayList tempEdges;

	/**
	 * Each edge has one entry in each array, so a tree edge can sit in a children list and in
	 * cutQueue at once without the two lists sharing next/prev links.
	 */
	private ListNode[] childNodes;
	private ListNode[] cutNodes;

	/**
	 * Uses unit weights and lengths, computes its own starting ranks and tight tree, and takes the
	 * first node as root.
	 */
	public int rank(Graph graph, AttributeAccessor initialRanks, DataMap2 weights, DataMap2 minLength) {
		return rank(graph, initialRanks, weights, minLength, null, null, false);
	}

	/**
	 * Returns the number of layers, i.e. the rank span; ranks are written back only after the
	 * optimization loop ends.
	 */
	public int rank(Graph graph, AttributeAccessor initialRanks, DataMap2 weights, DataMap2 minLength, DataMap2 treeEdges, Node root, boolean keepRanks) {
		// Empty and single-node graphs return here, before any arrays are built.
		if(graph.nodeCount() < 1) {
			return 0;
		}
		if(graph.nodeCount() == 1) {
			initialRanks.setValue(graph.firstNode(), 0);
			return 1;
		}
		this.graph = graph;
		initialize(initialRanks, weights, minLength, keepRanks, root, treeEdges);

		Edge negativeCutEdge;

		// A null result means no tree edge has a negative cut value, so the current tree is
		// optimal.
		while((negativeCutEdge = pollNegativeEdge()) != null) {
			Edge enteringEdge = findReplacementEdge(negativeCutEdge);
			exchangeEdges(negativeCutEdge, enteringEdge);
		}
		int rankSpan = normalizeRanks();
		Segment nodes = graph.nodes();
		Node n;
		while(nodes.valid()) {
			n = nodes.getHead();
			initialRanks.setValue(n, ranks[n.index()]);
			nodes.next();
		}
		return rankSpan;
	}


	private void initialize(AttributeAccessor initialRanks, DataMap2 weights, DataMap2 minLength, boolean keepRanks, Node supplRoot, DataMap2 treeEdges) {
		nodeCount = graph.nodeCount();
		edgeCount = graph.edgeCount();
		int i;
		weight = new int[edgeCount];
		// Weights and minimum lengths are copied into arrays so the loops below can index them by
		// edge index.
		if(weights != null) {
			EdgeCursor nodes = graph.edgeCursor();
			while(nodes.valid()) {
				Edge e = (Edge) nodes.currentNode();
				weight[e.getIndex()] = weights.getInt(e);
				nodes.next();
			}
		} else {
			for(i = 0; i < weight.length; i++) {
				weight[i] = 1;
			}
		}
		this.minLength = new int[edgeCount];
		if(minLength != null) {
			EdgeCursor nodes = graph.edgeCursor();
			while(nodes.valid()) {
				Edge e = (Edge) nodes.currentNode();
				this.minLength[e.getIndex()] = minLength.getInt(e);
				nodes.next();
			}
		} else {
			for(i = 0; i < this.minLength.length; i++) {
				this.minLength[i] = 1;
			}
		}
		ranks = new int[nodeCount];
		// With keepRanks the caller's ranks are used as is, and they must already satisfy every
		// minimum length.
		if(keepRanks) {
			Segment nodes = graph.nodes();
			Node n;
			while(nodes.valid()) {
				n = nodes.getHead();
				ranks[n.index()] = initialRanks.getInt(n);
				nodes.next();
			}
		} else {
			// Ranks must exist before markTightTree runs, because tightness is measured from them.
			computeInitialRanks();
		}

		postOrder = new int[nodeCount];
		lowOrder = new int[nodeCount];
		depth = new int[nodeCount];
		parentEdge = new Edge[nodeCount];
		cutValues = new int[edgeCount];
		cutQueue = new NodeList();
		// Without a supplied root, the first node of the graph is used.
		if(supplRoot == null) {
			root = graph.nodes().getHead();
		} else {
			root = supplRoot;
		}
		childNodes = new ListNode[edgeCount];
		cutNodes = new ListNode[edgeCount];
		EdgeCursor nodes = graph.edgeCursor();
		Edge e;
		int ei;
		while(nodes.valid()) {
			e = nodes.currentNode();
			ei = e.getIndex();
			childNodes[ei] = new ListNode(ei, e);
			cutNodes[ei] = new ListNode(ei, e);
			nodes.next();
		}
		children = new NodeList[nodeCount];
		for(i = 0; i < children.length; i++)
			children[i] = new NodeList();
		treeEdge = new boolean[edgeCount];
		// Supplied tree edges are taken as given; buildSpanningTree only follows marked edges that
		// it can reach from root.
		if(treeEdges != null) {
			EdgeCursor eC = graph.edgeCursor();
			while(eC.valid()) {
				e = eC.currentNode();
				if(treeEdges.test(e)) {
					treeEdge[e.getIndex()] = true;
				}
				eC.next();
			}
		} else {
			markTightTree();
		}
		buildSpanningTree();
		// Set after buildSpanningTree has filled cutQueue.
		cursor = cutQueue.head;

		direction = new boolean[edgeCount];
		visitCount = new int[nodeCount];
		offsets = new int[nodeCount];
		edgeSource = new int[edgeCount];
		edgeTarget = new int[edgeCount];
		edges= graph.edgeArray();
		for(i = 0; i < edgeCount; i++) {
			e = edges[i];
			edgeSource[i] = e.getSource().index();
			edgeTarget[i] = e.getTarget().index();
		}
		pathEdges = new ArrayList(nodeCount);
		tempEdges = new ArrayList(nodeCount);
		stack = new int[nodeCount];

		// Must come last, since dfsNumber needs stack, offsets and visitCount allocated above.
		computeCutValues();
	}

	/**
	 * Computes an initial rank for all nodes.
	 * Only uses the edge minimum lengths
	 */
	private void computeInitialRanks() {
		// Longest-path layering over a topological order, starting from the zero-filled array; for
		// example, edges a->b, b->c and a->c with length 1 give a=0, b=1, c=max(1,2)=2.
		Segment sorted = Acyclic.topologicalSort(graph).cursor();
		Node n, t;
		int sourceIndex, targetIndex;
		while(sorted.valid()) {
			n = (Node) sorted.getHead();
			sourceIndex = n.index();
			EdgeCursor succ = n.outEdges();
			while(succ.valid()) {
				Edge e = (Edge) succ.currentNode();
				t = (Node) e.getTarget();
				targetIndex = t.index();
				if(ranks[sourceIndex] + minLength[e.getIndex()] > ranks[targetIndex]) {
					ranks[targetIndex] = ranks[sourceIndex] + minLength[e.getIndex()];
				}
				succ.next();
			}
			sorted.next();
		}
	}

	/**
	 * Layout really tight tree to obtain an spanning tree.
	 */
	private void markTightTree() {
		// ranks are handed to TightTreeBuilder before the zero-slack search below reads them.
		new TightTreeBuilder().layoutTightTree(graph, ranks, minLength);
		Stack s = new Stack();
		s.push(root);
		Node n;
		boolean[] visited = new boolean[nodeCount];
		EdgeCursor[] edges = new EdgeCursor[nodeCount];
		Segment nodes = graph.nodes();
		while(nodes.valid()) {
			edges[nodes.getHead().index()] = nodes.getHead().incidentEdges();
			nodes.next();
		}
		// Iterative DFS: each node keeps its own incident-edge cursor in edges[], so a resumed
		// node continues after the last edge it tried, and it is popped only when it adds no new
		// child.
		while(!s.isEmpty()) {
			n = (Node) s.peek();
			visited[n.index()] = true;
			EdgeCursor cursor = edges[n.index()];
			
			while(cursor.valid()) {
				Edge e = (Edge) cursor.currentNode();
				Node t = e.getOpposite(n);
				// Zero slack means a tight edge, e.g. ranks 2 and 5 with minimum length 3; such an
				// edge may be followed in either direction.
				if(!visited[t.index()] && (ranks[e.getTarget().index()] - ranks[e.getSource().index()] - minLength[e.getIndex()]) == 0) {
					treeEdge[e.getIndex()] = true;
					s.push(t);
					break;
				}
				cursor.next();
			}
			if(s.peek() == n) {
				s.pop();
			}
		}
	}

	/**
	 * Builds up a spanning tree for the rank layout.
	 * It needs to run after the initial ranking algorithm as
	 * it assumes that slack = 0 for every tree edge.
	 */
	private void buildSpanningTree() {
		// Turns the marked edges into a rooted tree: it records parentEdge, appends each edge to
		// its parent's children list, and enqueues it in cutQueue.
		Stack s = new Stack();
		s.push(root);
		Node n;
		boolean[] visited = new boolean[nodeCount];
		EdgeCursor[] edges = new EdgeCursor[nodeCount];
		Segment nodes = graph.nodes();
		while(nodes.valid()) {
			edges[nodes.getHead().index()] = nodes.getHead().incidentEdges();
			nodes.next();
		}
		//Iterative dfs implementation
		while(!s.isEmpty()) {
			n = (Node) s.peek();
			visited[n.index()] = true;
			EdgeCursor cursor = edges[n.index()];
			while(cursor.valid()) {
				Edge e = (Edge) cursor.currentNode();
				Node t = e.getOpposite(n);
				if(!visited[t.index()] && treeEdge[e.getIndex()]) {
					// position is set to the child end, because the edge may be traversed against
					// its direction.
					ListNode l = childNodes[e.getIndex()];
					l.position = t.index();
					children[n.index()].append2(l);
					parentEdge[t.index()] = e;
					
					
					cutQueue.append2(cutNodes[e.getIndex()]);

					s.push(t);
					break;
				}
				cursor.next();
			}
			if(s.peek() == n) {
				s.pop();
			}
		}
	}

	/**
	 * Numbering runs first with no parent node, so every offset is 0 and ranks stay unchanged.
	 */
	private void computeCutValues() {
		startDfs(root, null, 1, 0);
		Node n;

		int nc = graph.nodeCount();

		//By ordering the nodes after their depth in the 
		//spanning tree, computing the cut value is reducable
		//to summing up the tree leaves to the root in 
		//an specific order
		BucketPriorityQueue cutValueQueue = new BucketPriorityQueue(graph, nc + 1);
		Segment nodes = graph.nodes();
		while(nodes.valid()) {
			n = (Node) nodes.getHead();
			// Depths range over 0..nc-1, so priorities fall in 1..nc, inside the nc+1 buckets; a
			// node's cut value needs those of all its child edges first.
			cutValueQueue.insert(n, nc - depth[n.index()]);
			nodes.next();
		}
		while(!cutValueQueue.isEmpty()) {
			n = (Node) cutValueQueue.poll();
			computeCutValue(n);
		}
		cutValueQueue.dispose();
	}

	/**
	 * The cut value of n's parent edge e is built from the edges incident to n only, because each
	 * child tree edge's cut value already covers the edges deeper in its subtree.
	 */
	private void computeCutValue(Node n) {
		//Compute cut value for edge connecting n to
		//his parent

		if(n == root) {
			return;
		}

		Edge e = parentEdge[n.index()];

		int v = weight[e.getIndex()];
		//TODO what about loops ???

		EdgeCursor cursor = n.incidentEdges();
		while(cursor.valid()) {
			Edge t = (Edge) cursor.currentNode();
			int ti = t.getIndex();
			if(treeEdge[ti]) {
				//Tree edges
				if(t != e) {//Don't take cut value of edge between n and his parent
					// areOpposite is true when one edge enters n and the other leaves it, so it
					// crosses the cut in the opposite sense to e.
					if(areOpposite(t, e)) { //This edge points in the opposite direction
						v += cutValues[ti] - weight[ti];
					} else {//Both edges have the same orientation
						v += weight[ti] - cutValues[ti];
					}
				}
			} else {
				//Non-tree edges
				if(areOpposite(e, t)) {
					// For example, e has weight 1 and a non-tree edge of weight 2 crosses the same
					// way, giving v = 3, but crossing the opposite way gives v = -1.
					v -= weight[ti];
				} else {
					v += weight[ti];
				}
			}
			cursor.next();
		}
		cutValues[e.getIndex()] = v;
	}

	private boolean areOpposite(Edge a, Edge b) {
		// For two edges that share a node, this tests whether one ends where the other starts.
		return (a.getSource() == b.getTarget() || a.getTarget() == b.getSource());
	}

	/**
	 * Computes post order numbering, lowOrder numbering, depth and ranks
	 */
	private void dfsNumber(Node subTreeRoot, Node parent, int startCounter, int startDepth) {
		// Post-order numbers continue from startCounter, so renumbering a subtree from its old
		// lowOrder reuses exactly its old range of numbers.
		counter = startCounter;
		int tos = 0, node, pN = parent == null ? -1 : parent.index(), sN;

		int o = 0;
		sN = subTreeRoot.index();
		int dep = startDepth;//Set initial depth for subTreeRoot to startDepth
		stack[0] = sN;
		offsets[sN] = 0;
		while(tos >= 0) {
			node = stack[tos];
			if((visitCount[node] % 2) == 0) {
				//Start visiting node
				o = offsets[node];
				Node source;
				Edge e;
				visitCount[node]++;
				lowOrder[node] = counter;
				depth[node] = dep;
				// Reaching parent, whose parentEdge is the new entering edge, sets an offset that
				// makes that edge tight, using its other endpoint's current rank; all of parent's
				// descendants inherit the same offset, so the re-hung component moves as a whole.
				if(node == pN) {
					e = parentEdge[pN];
					source = e.getSource();
					if(source == parent) {
						o = -minLength[e.getIndex()] - ranks[source.index()] + ranks[e.getTarget().index()];
					} else {
						o = minLength[e.getIndex()] + ranks[source.index()] - ranks[e.getTarget().index()];
					}
				}
				ranks[node] += o;
				dep++;
				//Code to add children to stack
				ListNode c1 = children[node].head;
				// Children are pushed in list order, so the last child is visited first.
				while(c1 != null) {
					offsets[c1.position] = o;
					tos++;
					stack[tos] = c1.position;
					c1 = c1.next;
				}
			} else {
				//Finish visiting node
				visitCount[node]++;
				// For a root with two leaf children and a counter starting at 1, the leaves get 1
				// and 2 and the root gets 3, with lowOrder 1.
				postOrder[node] = counter++;
				tos--;
				dep--;
			}
		}
	}

	private void startDfs(Node subTreeRoot, Node parent, int startCounter, int startDepth) {
		dfsNumber(subTreeRoot, parent, startCounter, startDepth);
	}

	private void initSubtree(Node entering, Node leaving, int counterStart, int depthStart) {
		counter = counterStart;
		numberSubtree(entering.index(), leaving.index(), depthStart, 0);
	}

	private void numberSubtree(int node, int leaving, int d, int o) {
		lowOrder[node] = counter;
		depth[node] = d;
		if(node == leaving) {
			Node source;
			Edge e = parentEdge[leaving];
			source = e.getSource();
			if(source.index() == leaving) {
				o = -minLength[e.getIndex()] - ranks[source.index()] + ranks[e.getTarget().index()];
			} else {
				o = minLength[e.getIndex()] + ranks[source.index()] - ranks[e.getTarget().index()];
			}
		}
		ranks[node] += o;
		d++;
		ListNode l = children[node].head;
		while(l != null) {
			numberSubtree(l.position, leaving, d, o);
			l = l.next;
		}
		postOrder[node] = counter++;
	}

	private boolean isOnRootSide(Edge forbidden, Node otherSide) {
		// The root is on the same side of the cut as otherSide when the edge does not separate the
		// two.
		return !separatesSubtree(forbidden, otherSide, root);
	}

	private boolean separatesSubtree(Edge forbidden, Node otherSide, Node side) {
		int a, b, c, d;
		a = forbidden.getTarget().index();
		b = forbidden.getSource().index();//forbidden edge
		c = otherSide.index();
		d = side.index();
		return intervalsCross(a, b, c, d);
	}

	/**
	 * The endpoint with the lower postOrder is the child, and its interval [lowOrder, postOrder]
	 * covers its subtree; the result is true when exactly one of c and d lies inside it.
	 */
	private boolean intervalsCross(int a, int b, int c, int d) {
		int pl, ph;
		if(postOrder[a] > postOrder[b]) {
			ph = postOrder[b];
			pl = lowOrder[b];
		} else {
			ph = postOrder[a];
			pl = lowOrder[a];
		}
		int pC, pD;
		pC = postOrder[c];
		pD = postOrder[d];
		return !((pl <= pC && pl <= pD && ph >= pC && ph >= pD) || (pl > pC || ph < pC) && (pl > pD || ph < pD));
	}

	/**
	 * Returns the lowest common ancestor; path runs from n1 up to it and then down to n2, with
	 * direction filled in for each edge.
	 */
	private Node collectPath(Node n1, Node n2, ArrayList path, boolean[] direction) {
		int ni1, ni2;
		ni1 = n1.index();
		ni2 = n2.index();
		Edge e;
		tempEdges.clear();
		//First shorten the one path with higher depth, so he is in the same level as the second one
		while(depth[ni1] < depth[ni2]) {
			e = parentEdge[ni2];
			tempEdges.add(e);
			direction[e.getIndex()] = (e.getTarget() != n2);
			n2 = e.getOpposite(n2);
			ni2 = n2.index();
		}
		while(depth[ni1] > depth[ni2]) {
			e = parentEdge[ni1];
			path.add(e);
			direction[e.getIndex()] = (e.getSource() != n1);
			n1 = e.getOpposite(n1);
			ni1 = n1.index();
		}
		//Then proceed up tree until they meet
		while(n1 != n2) {
			//write to path: cut from both in the same level, until they meet
			e = parentEdge[ni1];
			path.add(e);
			direction[e.getIndex()] = (e.getSource() != n1);
			n1 = e.getOpposite(n1);
			ni1 = n1.index();
			
			e = parentEdge[ni2];
			tempEdges.add(e);
			direction[e.getIndex()] = (e.getTarget() != n2);
			n2 = e.getOpposite(n2);
			ni2 = n2.index();
		}
		//Add second part of path, paths edge directions must also point from entering to leaving
		int i = tempEdges.size() - 1;
		while(i >= 0) {
			path.add(tempEdges.get(i));
			i--;
		}
		return n1;
	}

	private Edge pollNegativeEdge() {
		Edge out = null;
		int runs = 0;
		// At most nodeCount entries are examined, wrapping at the tail; the tree has nodeCount - 1
		// edges, so every tree edge is checked in one call.
		while(runs++ < nodeCount) {
			if(cursor == null) {
				cursor = cutQueue.head;
			}
			out = cursor.edge;
			int i = cursor.index;
			cursor = cursor.next;
			if(cutValues[i] < 0) {
				return out;
			}
		}
		return null;
	}

	private Edge findReplacementEdge(Edge leaving) {
		int follower = -1;
		int slack = Integer.MAX_VALUE;
		int slack2;
		int pl, ph, c, d, e;
		Node target = leaving.getTarget();
		Node source = leaving.getSource();
		int si = source.index();
		int ti = target.index();
		// [pl, ph] is the subtree interval of the leaving edge's child endpoint, and c is the
		// leaving target's postOrder.
		c = postOrder[ti];
		if(postOrder[si] > postOrder[ti]) {
			ph = postOrder[ti];
			pl = lowOrder[ti];
		} else {
			ph = postOrder[si];
			pl = lowOrder[si];
		}
		//From highest index to zero
		int asi, ati;
		boolean p1, p2, p3, p4;
		for(int i = edgeCount - 1; i >= 0; i--) {
			asi = edgeSource[i];
			ati = edgeTarget[i];

			d = postOrder[asi];
			e = postOrder[ati];
			// p1 and p2 say exactly one endpoint of the candidate is in the subtree; p3 and p4 say
			// the candidate target lies on the opposite side from the leaving target, so the
			// candidate crosses the cut the other way.
			p1 = (pl > d || pl > e || ph < d || ph < e);
			p2 = (pl <= d && ph >= d) || (pl <= e && ph >= e);
			p3 = (pl > c || pl > e || ph < c || ph < e);
			p4 = (pl <= c && ph >= c) || (pl <= e && ph >= e);

			if(p1 && p2 && p3 && p4) {
				slack2 = ranks[ati] - ranks[asi] - minLength[i];
				//Take minimum value of slack for all edges of cut
				if(slack > slack2) {
					slack = slack2;
					follower = i;
				}
			}
		}
		return edges[follower];
	}

	private void exchangeEdges(Edge leaving, Edge entering) {
		//Save common cutValue value for edges from leaving
		//to entering
		pathEdges.clear();
		int cutValue;
		boolean dir;
		int li = leaving.getIndex();
		int ei = entering.getIndex();

		ListNode l;
		Node n, node;
		//Path from entering to leaving
		Edge e = entering;
		Edge t;
		Node source = entering.getSource();
		Node target = entering.getTarget();
		// n becomes the entering endpoint inside the cut-off subtree, so the first part of the
		// path climbs from n to the leaving edge.
		if(isOnRootSide(leaving, target)) {
			n = source;
			direction[ei] = true;
			node = collectPath(source, target, pathEdges, direction);
		} else {
			n = target;
			direction[ei] = false;
			node = collectPath(target, source, pathEdges, direction);
		}
		boolean first = true;
		cutValue = cutValues[li];
		dir = direction[li];
		int ni = n.index();
		int tI;
		for(int i = 0; i < pathEdges.size(); i++) {
			t = (Edge) pathEdges.get(i);
			tI = t.getIndex();
			// Each path edge's cut value moves by the leaving cut value, with its sign set by
			// whether it runs the same way around the cycle as the leaving edge.
			if(direction[tI] == dir) {//Same direction
				cutValues[tI] -= cutValue;
			} else {// Other direction
				cutValues[tI] += cutValue;
			}
			// Up to the leaving edge, parent links are reversed: each node on the path takes the
			// edge below it as its new parent edge, and the child entry moves to the lower node.
			if(first) {
				/*
				 * Reverse the parent edges along the path until the leaving edge is reached
				 */
				parentEdge[ni] = e;
				int oldNi = ni;
				l = childNodes[tI];
				n = t.getOpposite(n);
				ni = n.index();
				//Old child list remove edge t
				children[ni].remove(l);
				if(t != leaving) {
					//Swap
					children[oldNi].append2(l);
					l.position = ni;
					e = t;
				} else {
					first = false;
				}
			}
		}
		// The entering edge gets the leaving value with the sign of its orientation relative to
		// the leaving edge.
		cutValues[ei] = (dir == direction[ei]) ? -cutValue : cutValue;
		treeEdge[li] = false;
		treeEdge[ei] = true;
		cutQueue.remove(cutNodes[li]);
		cutQueue.append2(cutNodes[ei]);
		int z = node.index();
		l = childNodes[ei];
		// Still the old tree's numbering; the entering edge is hung under its root-side endpoint.
		if(isOnRootSide(leaving, source)) {
			l.position = target.index();
			children[source.index()].append2(l);
			// Only the common ancestor's subtree changed, so it alone is renumbered from its old
			// lowOrder and depth, and the cut-off component's ranks are shifted to make the
			// entering edge tight.
			startDfs(node, target, lowOrder[z], depth[z]);
		} else {
			l.position = source.index();
			children[target.index()].append2(l);
			startDfs(node, source, lowOrder[z], depth[z]);
		}
	}

	/**
	 * Shifts all ranks that the minimum rank is zero
	 * @return rank span of graph
	 */
	private int normalizeRanks() {
		int min = Integer.MAX_VALUE;
		int max = -2147483647;
		for(int i = 0; i < ranks.length; i++) {
			int r = ranks[i];
			if(r < min) {
				min = r;
			}
			if(r > max) {
				max = r;
			}
		}
		//Normalize ranks to start of zero
		//(i.e. raise all ranks by absolute minimum value)
		if(min != 0) {
			// For ranks {-2, 0, 3}, min is -2, so they become {0, 2, 5} and the method returns 6.
			for(int i = 0; i < ranks.length; i++) {
				ranks[i] -= min;
			}
			max -= min;
		}
		return max + 1;
	}

	private void checkConsistency() {
		EdgePath s = new EdgePath();
		s.add(root);
		Node n;
		ListNode l;
		boolean c = true;
		boolean[] visited = new boolean[nodeCount];
		while(!s.isEmpty()) {
			n = s.poll();
			visited[n.index()] = true;
			l = children[n.index()].head;
			Edge e;
			Node t;
			while(l != null) {
				e = edges[l.index];
				t = e.getOpposite(n);
				s.push(t);
				if(parentEdge[(t.index())] != e) {
					c = false;
					System.out.println("Parent inconsistent");
				}
				if(!treeEdge[l.index]) {
					c = false;
					System.out.println("treeEdge mark inconsistent");
				}
				if(visited[t.index()]) {
					c = false;
					System.out.println("Loop !");
				}
				if(!((ranks[e.getTarget().index()] - ranks[e.getSource().index()] - minLength[e.getIndex()]) == 0)) {
					c = false;
					System.out.println("Slack int Tree != 0");
				}
				l = l.next;
			}
		}
		EdgeCursor c1 = graph.edgeCursor();
		Edge e;
		while(c1.valid()) {
			e = c1.currentNode();
			if(!((ranks[e.getTarget().index()] - ranks[e.getSource().index()] - minLength[e.getIndex()]) >= 0)) {
				c = false;
				System.out.println("Slack < 0");
			}
			c1.next();
		}
		for(int i = 0; i < nodeCount; i++) {
			if(visited[i] == false) {
				c = false;
				System.out.println("Node not visited !");
			}
		}
		System.out.println("Conistent:" + c);
	}

	/**
	 * Holds ListNodes in a doubly linked list.
	 */
	final static class NodeList {

		public ListNode head, tail;

		/**
		 * Links are reset first, so an entry that was removed elsewhere can be appended again
		 * safely.
		 */
		public void append2(ListNode l) {
			l.prev = null;
			l.next = null;
			if(tail == null) {
				tail = l;
				head = l;
			} else {
				tail.next = l;
				l.prev = tail;
				tail = l;
			}
		}
		/** Removes ListNode from list. **/
		public void remove(ListNode l) {
			//Remove l from list with complexity O(1)
			if(l != head) {
				// l must currently be in this list; its own prev and next are left stale until the
				// next append2.
				l.prev.next = l.next;
			} else {
				head = l.next;
			}
			if(l != tail) {
				l.next.prev = l.prev;
			} else {
				tail = l.prev;
			}
		}

		public void clear() {
			tail = null;
			head = null;
		}
	}

	// Nodes for Linked List
	final static class ListNode {

		ListNode next, prev;
		/**
		 * Edge index, shared with cutValues, treeEdge and the per-edge arrays.
		 */
		final int index;
		/**
		 * In a children list, the node index of the child end of the edge.
		 */
		int position;
		final Edge edge;

		ListNode(int i, Edge e) {
			index = i;
			edge = e;
		}
	}
}
