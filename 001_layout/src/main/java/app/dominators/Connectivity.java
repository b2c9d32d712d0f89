/*
 * Computes weakly connected, strongly connected and edge (biconnected) components of an app.core
 * graph. Each kind first writes integer labels 0..k-1 into a caller-supplied map and returns k. A
 * grouping method then turns those labels into one node path or edge list per label, so the map
 * must come from the matching labelling call. Other methods add new edges to the graph to chain
 * components together, or mark and collect the nodes reachable from given seeds, either by
 * recursion or by breadth-first layers.
 */
package app.dominators;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.util.Accessors;
import app.util.ObjectStack;

public class Connectivity {
	public static EdgePath[] connectedComponents(Graph graph) { return getComponentNodes(graph); }
	/**
	 * Two passes: label every node with its weak component id, then bucket the nodes by id, so
	 * result index i holds exactly the nodes labelled i.
	 */
	public static EdgePath[] getComponentNodes(Graph graph) {
		AttributeAccessor nodeToComponent = Accessors.nodeIntMap(
				new int[graph.nodeCount()]);
		int numOfComps = labelComponents(graph, nodeToComponent);
		return groupNodesByComponent(graph, nodeToComponent, numOfComps);
	}
	
	public static int labelComponents(Graph graph, AttributeAccessor nodeToComponent) {
		// -1 marks a node as unlabelled; the second loop relies on it to start a new component
		// only at nodes that no earlier traversal reached.
		for (Segment it = graph.nodes(); it.hasNext(); it.next())
			nodeToComponent.set(it.getHead(), -1);
		
		int numOfComps = 0;
		// A capacity of nodeCount is enough because labelComponentFrom labels each node before
		// pushing it, so a node enters the stack at most once.
		ObjectStack stack = new ObjectStack(graph.nodeCount());
		for (Segment it = graph.nodes(); it.hasNext(); it.next()) {
			Node n = it.getHead();
			// Post-increment hands out ids 0, 1, 2 and so on; e.g. a and b joined with c isolated
			// gives a,b→0 and c→1, and the method returns 2.
			if (nodeToComponent.getInt(n) == -1)
				labelComponentFrom(n, stack, nodeToComponent, numOfComps++);
		}
		return numOfComps;
	}

	/**
	 * Adds k-1 new edges to the graph for k weak components, each from the first node of component
	 * i to the last node of component i+1, which chains all components into one; a graph with zero
	 * or one component gets no edges.
	 */
	public static EdgeList connectComponentChain(Graph graph) {
		EdgeList el = new EdgeList();
		EdgePath[] compNodes = getComponentNodes(graph);
		
		for (int i = 0; i < compNodes.length-1; i++) {
			Edge e = graph.createEdge(compNodes[i].first(), 
					compNodes[i+1].last());
			el.add(e);
		}
		
		return el;
	}
	
	/**
	 * Precondition: every node's label lies in 0..numOfComps-1, since a label outside that range,
	 * such as a leftover -1, fails on the array index. Nodes appear in each path in graph.nodes()
	 * order.
	 */
	public static EdgePath[] groupNodesByComponent(Graph graph, 
			AttributeAccessor nodeToComponent, int numOfComps) {
		EdgePath[] res = new EdgePath[numOfComps];
		for (int i = 0; i < numOfComps; i++)
			res[i] = new EdgePath();
		
		for (Segment it = graph.nodes(); it.hasNext(); it.next())
			res[nodeToComponent.getInt(it.getHead())].addNode(it.getHead());
		
		return res;
	}
	
	public static boolean isConnected(Graph graph) {
		if (graph.isEmpty()) return true;
		// Quick reject: n nodes need at least n-1 edges to be connected, so 5 nodes with 3 edges
		// return false with no traversal. Passing this check proves nothing, because edges may be
		// loops or parallel.
		if (graph.edgeCount() < graph.nodeCount() - 1) return false;
		
		AttributeAccessor nodeToComponent = Accessors.nodeIntMap(
				new int[graph.nodeCount()]);
		int numOfComps = labelComponents(graph, nodeToComponent);
		
		return numOfComps <= 1;
	}

	/**
	 * Iterative traversal that follows out-edges to their targets and in-edges to their sources,
	 * so edge direction is ignored. Each node gets componentId when first seen, before it is
	 * pushed, which keeps duplicates off the stack. The stack is empty again on return, so the
	 * caller reuses it for the next root.
	 */
	private static void labelComponentFrom(Node root, ObjectStack stack,
			AttributeAccessor nodeToComponent, int componentId) {
		stack.push(root);
		nodeToComponent.set(root, componentId);
		
		while (!stack.isEmpty()) {
			Node n = (Node)stack.pop();
			Edge e = n.firstOutEdge();
			while (e != null) {
				Node target = e.getTarget();
				if (nodeToComponent.getInt(target) == -1) {
					nodeToComponent.set(target, componentId);
					stack.push(target);
				}
				e = e.getNextOut();
			}
			e = n.firstInEdge();
			while (e != null) {
				Node source = e.getSource();
				if (nodeToComponent.getInt(source) == -1) {
					nodeToComponent.set(source, componentId);
					stack.push(source);
				}
				e = e.getNextIn();
			}
		}
	}

	/**
	 * BiconnectedFinder labels the edges; the articulation marks go into a throwaway boolean map
	 * created by countEdgeComponents.
	 */
	public static EdgeList[] getComponentEdges(Graph g) {
		DataMap edgeToComp = Accessors.edgeIntMap(new int[g.edgeCount()]);
		int count = countEdgeComponents(g, edgeToComp);
		return groupEdgesByComponent(g, edgeToComp, count);
	}

	public static int countEdgeComponents(Graph g, DataMap edgeToComp) {
		return countEdgeComponentsMarked(g, edgeToComp, 
				Accessors.nodeBooleanMap(new boolean[g.nodeCount()]));
	}
	
	public static int countEdgeComponentsMarked(Graph g, DataMap edgeToComp,
			AttributeAccessor markedNodes) {
		// The finder writes edge labels into edgeToComp and sets true in markedNodes for
		// articulation nodes. markedNodes is not cleared here, so marks from an earlier use
		// remain.
		BiconnectedFinder biconFinder = new BiconnectedFinder(edgeToComp, markedNodes);
		biconFinder.search(g);
		
		return biconFinder.componentCount;
	}

	/**
	 * Same precondition as the node version: every edge label must lie in 0..count-1.
	 */
	public static EdgeList[]  groupEdgesByComponent(Graph g, DataMap edgeToComp, int count) {
		EdgeList[] res = new EdgeList[count];
		for (int i = 0; i < count; i++)
			res[i] = new EdgeList();
		
		for (EdgeCursor nc = g.edges(); nc.hasNext(); nc.next())
			res[edgeToComp.getInt(nc.currentNode())].add(nc.currentNode());
		
		return res;
	}

	/**
	 * Picks at most one representative node per edge component and joins consecutive
	 * representatives with new graph edges, returning only those new edges. With zero or one
	 * component, nothing is added.
	 */
	public static EdgeList findConnectingEdges(Graph g) {
		EdgeList result = new EdgeList();
		AttributeAccessor articulationNodes = Accessors.nodeBooleanMap(
				new boolean[g.nodeCount()]);
		
		DataMap edgeToComp = Accessors.edgeIntMap(new int[g.edgeCount()]);
		EdgeList[] biconComps = groupEdgesByComponent(g, edgeToComp,
				countEdgeComponentsMarked(g, edgeToComp, articulationNodes));
		
		if (biconComps.length > 1) {
			EdgePath artNodeChain = new EdgePath();
			for (int i = 0; i < biconComps.length; i++) {
				Node repNode = null;
				EdgeList comp = biconComps[i];
				// A single-edge component takes an endpoint of degree 1, preferring the source; if
				// both ends have a higher degree, it gets no representative.
				if (comp.size() == 1) {
					Edge e = comp.first();
					if (e.getSource().degree() == 1)
						repNode = e.getSource();
					else if (e.getTarget().degree() == 1)
						repNode = e.getTarget();
				} else {
					// Scans for endpoints marked as articulation nodes. A second distinct one
					// clears repNode and stops the scan, so only components touching exactly one
					// articulation node keep a candidate.
					EdgeCursor nc = comp.cursor();
					loop:
					while (nc.hasNext()) {
						Edge e = nc.currentNode();
						if (articulationNodes.getBoolean(e.getSource())) {
							if (repNode == null)
								repNode = e.getSource();
							else if (repNode != e.getSource()) {
								repNode = null;
								break loop;
							}
						}
						if (articulationNodes.getBoolean(e.getTarget())) {
							if (repNode == null)
								repNode = e.getTarget();
							else if (repNode != e.getTarget()) {
								repNode = null;
								break loop;
							}
						}
						nc.next();
					}
					// Replaces that articulation node with an endpoint of the component's first
					// edge that differs from it: the source, or the target when the source is that
					// node.
					if (repNode != null) {
						Edge e = comp.first();
						if (e.getSource() != repNode)
							repNode = e.getSource();
						else
							repNode = e.getTarget();
					}
				}
				if (repNode != null)
					artNodeChain.add(repNode);
			}
			
			// Chains in list order: representatives a, b and c yield new edges a→b and b→c, and a
			// single representative yields none.
			Node lastNode = artNodeChain.isEmpty() ? null : artNodeChain.removeFirst();
			while (!artNodeChain.isEmpty()) {
				Node n = artNodeChain.removeFirst();
				result.addEdge(g.createEdge(lastNode, n));
				lastNode = n;
			}
		}
		
		return result;
	}

	public static boolean isEdgeConnected(Graph g) {
		return countEdgeComponents(g, Accessors.edgeIntMap(new int[g.edgeCount()])) <= 1;
	}

	/**
	 * Clears markedNodes, then marks nodes reachable from root along out-edges when outEdgesFirst
	 * is set, else along edges of either direction. Indexed by node.index(); recursion depth can
	 * reach the number of reachable nodes.
	 */
	public static void markReachable(Graph g, Node root, boolean outEdgesFirst, boolean[] markedNodes) {
		for (int i = 0; i < markedNodes.length; i++)
			markedNodes[i] = false;
		
		markReachableDfs(root, outEdgesFirst, markedNodes);
	}
	
	/**
	 * Only the node marks are reset. visitedEdges is read as given, and any edge flagged there is
	 * never crossed.
	 */
	public static void markReachableWithVisited(Graph g, Node root, boolean outEdgesFirst, 
			boolean[] visitedEdges, boolean[] reverseMarkedNodes) {
		for (int i = 0; i < reverseMarkedNodes.length; i++)
			reverseMarkedNodes[i] = false;
		
		markReachableVisitedDfs(root, outEdgesFirst, visitedEdges, reverseMarkedNodes);
	}
	
	public static EdgePath expandNodesForward(Graph g, EdgePath nodes, int depth) {
		return expandNodes(g, nodes, depth, 1);
	}
	
	public static EdgePath expandNodesBackward(Graph g, EdgePath nodes, int depth) {
		return expandNodes(g, nodes, depth, -1);
	}
	
	public static EdgePath expandNodesBoth(Graph g, EdgePath nodes, int depth) {
		return expandNodes(g, nodes, depth, 0);
	}
	
	/**
	 * Breadth-first expansion in layers from the seed nodes: direction 1 follows out-edges, -1
	 * follows in-edges and 0 follows both. Seeds are marked visited up front and are never added
	 * to the result.
	 */
	private static EdgePath expandNodes(Graph g, EdgePath nodes, int depth, int direction) {
		EdgePath result = new EdgePath();
		AttributeAccessor visited = Accessors.nodeBooleanMap(new boolean[g.nodeCount()]);
		
		if (g.isEmpty() || nodes.isEmpty())
			return result;

		EdgePath currentFront = new EdgePath();
		for (Segment si = nodes.segment(); si.hasNext(); si.next()) {
			Node n = si.getHead();
			visited.set(n, true);
			currentFront.addNode(n);
		}

		boolean firstIter = true;
		while (!currentFront.isEmpty()) {
			// With depth d the loop runs at most d+1 times; pass j computes layer j and adds layer
			// j-1, so the result holds the nodes 1..d hops out. E.g. depth 2 returns layers 1 and
			// 2, while depth 0 returns nothing even though layer 1 is still computed.
			if (depth-- < 0)
				break;
			// newFront holds the layer being expanded, while currentFront is refilled with the
			// next layer.
			EdgePath newFront = currentFront;
			currentFront = new EdgePath();
			for (Segment si = newFront.segment(); si.hasNext(); si.next()) {
				Node n = si.getHead();
				if (direction >= 0) {
					Edge e = n.firstOutEdge();
					while (e != null) {
						Node target = e.getTarget();
						if (!visited.getBoolean(target)) {
							visited.set(target, true);
							currentFront.addNode(target);
						}
						e = e.getNextOut();
					}
				}
				if (direction <= 0) {
					Edge e = n.firstInEdge();
					while (e != null) {
						Node source = e.getSource();
						if (!visited.getBoolean(source)) {
							visited.set(source, true);
							currentFront.addNode(source);
						}
						e = e.getNextIn();
					}
				}
			}
			
			// On the first pass newFront is the seed set, which is skipped.
			if (firstIter)
				firstIter = false;
			else
				result.addAll(newFront);
		}
		
		return result;
	}
	
	/**
	 * Recursive DFS. With outEdgesFirst set, only out-edges are followed; otherwise every incident
	 * edge is crossed to its opposite end. Edges flagged in visitedEdges are skipped, and nothing
	 * here sets those flags.
	 */
	private static void markReachableVisitedDfs(Node node, boolean outEdgesFirst,
			boolean[] visitedEdges, boolean[] visitedNodes) {
		visitedNodes[node.index()] = true;
		EdgeCursor adjacentEdges = outEdgesFirst ? node.outEdges() : node.edges();
		while (adjacentEdges.hasNext()) {
			Edge edge = adjacentEdges.currentNode();
			if (!visitedEdges[edge.getIndex()]) {
				Node next = edge.getOpposite(node);
				
				if (!visitedNodes[next.index()])
					markReachableVisitedDfs(next, outEdgesFirst, visitedEdges, visitedNodes);
			}
			adjacentEdges.next();
		}
	}

	/**
	 * Same walk over successors or all neighbours, with no edge filter; recursion depth grows with
	 * the longest chain of first visits.
	 */
	private static void markReachableDfs(Node node, boolean outEdgesFirst, boolean[] visited) {
		visited[node.index()] = true;
		Segment neighbours = outEdgesFirst ? node.successors() : node.neighbors();
		while (neighbours.hasNext()) {
			Node subNode = neighbours.getHead();
			if (!visited[subNode.index()])
				markReachableDfs(subNode, outEdgesFirst, visited);
			neighbours.next();
		}
	}

	/**
	 * Marks the node, then recurses to in-edge sources with depth lowered by one. Depth 1 marks
	 * only the start node, and depth 0 or less marks nothing.
	 */
	private static void markDownwardDepth(Node node, boolean[] visited, int depth) {
		if (depth <= 0)
			return;
		visited[node.index()] = true;
		Edge e = node.firstInEdge();
		while (e != null) {
			Node reachable = e.getSource();
			if (!visited[reachable.index()])
				markDownwardDepth(reachable, visited, depth-1);
			e = e.getNextIn();
		}
	}
	
	/**
	 * Same rule as markDownwardDepth, but it walks out-edges to their targets.
	 */
	private static void markUpwardDepth(Node node, boolean[] visited, int depth) {
		if (depth <= 0) return;
		visited[node.index()] = true;
		Edge e = node.firstOutEdge();
		while (e != null) {
			Node reachable = e.getTarget();
			if (!visited[reachable.index()])
				markUpwardDepth(reachable, visited, depth-1);
			e = e.getNextOut();
		}
	}
	
	/**
	 * Walks out-edges and then in-edges, lowering depth by one per step in either direction.
	 */
	private static void markBothDepth(Node node, boolean[] visited, int depth) {
		if (depth <= 0) return;
		visited[node.index()] = true;
		Edge e = node.firstOutEdge();
		while (e != null) {
			Node reachable = e.getTarget();
			if (!visited[reachable.index()])
				markBothDepth(reachable, visited, depth-1);
			e = e.getNextOut();
		}
		e = node.firstInEdge();
		while (e != null) {
			Node reachable = e.getSource();
			if (!visited[reachable.index()])
				markBothDepth(reachable, visited, depth-1);
			e = e.getNextIn();
		}
	}
	
	public static EdgePath[] getStronglyConnectedComponents(Graph graph) {
		AttributeAccessor nodeToComponent = Accessors.nodeIntMap(
				new int[graph.nodeCount()]);
		int numOfComps = labelStronglyConnected(graph, nodeToComponent);
		return groupNodesByComponent(graph, nodeToComponent, numOfComps);
	}

	public static int labelStronglyConnected(Graph graph, AttributeAccessor nodeToComponent) {
		for (Segment it = graph.nodes(); it.hasNext(); it.next())
			nodeToComponent.set(it.getHead(), -1);
		
		return tarjanLabel(graph, nodeToComponent);
	}

	public static boolean isStronglyConnected(Graph graph) {
		AttributeAccessor compIds = Accessors.nodeIntMap(new int[graph.nodeCount()]);
		// An empty graph yields zero components and so counts as strongly connected.
		return labelStronglyConnected(graph, compIds) <= 1;
	}
	
	/**
	 * number[] holds preorder numbers from 1, where 0 means unseen; isInterior marks nodes still
	 * on dfsStack; isVisited marks nodes pushed on stackedNodes that have no component yet;
	 * leadingNodes holds candidate component roots; nextOutput[] keeps each node's last tried
	 * out-edge, so a node can resume after its child finishes.
	 */
	private static int tarjanLabel(Graph g, AttributeAccessor components) {
		boolean[] isInterior = new boolean[g.nodeCount()];
		boolean[] isVisited = new boolean[g.nodeCount()];
		int[] number = new int[g.nodeCount()];
		Edge[] nextOutput = new Edge[g.nodeCount()];

		ObjectStack dfsStack = new ObjectStack(g.nodeCount());
		ObjectStack leadingNodes = new ObjectStack(g.nodeCount());
		ObjectStack stackedNodes = new ObjectStack(g.nodeCount());
		
		int visitCounter = 1;
		int componentId = 0;
		for (Segment it = g.nodes(); it.hasNext(); it.next()) {
			Node root = it.getHead();
			int rootIndex = root.index();
			if (number[rootIndex] == 0) {  // start DFS
				number[rootIndex] = visitCounter++;
				dfsStack.push(root);
                isInterior[rootIndex] = true;
                
                leadingNodes.push(root);
                stackedNodes.push(root);
                isVisited[rootIndex] = true;

                while (!dfsStack.isEmpty()) {
            		Node v = (Node)dfsStack.peek();
            		int vIndex = v.index();
            		
            		Edge nextEdge;
            		// A null cursor means no edge has been tried yet, so take the first out-edge;
            		// otherwise advance past the one tried last.
            		if (nextOutput[vIndex] == null)
            			nextEdge = nextOutput[vIndex] = v.firstOutEdge();
            		else
            			nextEdge = nextOutput[vIndex] = nextOutput[vIndex].getNextOut();
            		if (nextEdge == null) {
            			v = (Node)dfsStack.pop();
            			vIndex = v.index();
            			isInterior[vIndex] = false;
            			// v is still the top candidate root, so every stacked node numbered at or
            			// above v belongs to v's component; those nodes get the current id and
            			// leave stackedNodes.
            			if (v == leadingNodes.peek()) {  // component root
            				leadingNodes.pop();
            				while (!stackedNodes.isEmpty() && 
            						number[vIndex] <= 
            						number[((Node)stackedNodes.peek()).index()]) {
        						Node endV = (Node)stackedNodes.pop();
        						isVisited[endV.index()] = false;
        						components.set(endV, componentId);
            				}
            				componentId++;
            			}
            		} else {
            			// For an edge to an already numbered w that is either on dfsStack with
            			// number[w] ≤ number[v], or off it with a lower number but still
            			// unassigned, candidate roots numbered above w are popped, which merges
            			// them into w's component. Edges to finished components and forward edges
            			// change nothing.
            			Node w = nextEdge.getTarget();
            			int wIndex = w.index();
            			
            			if (number[wIndex] == 0) {
                			number[wIndex] = visitCounter++;
                			dfsStack.push(w);
                			isInterior[wIndex] = true;
                			
                			stackedNodes.push(w);
                			isVisited[wIndex] = true;
                			leadingNodes.push(w);
            			} else if (isInterior[wIndex] && 
            					number[wIndex] <= number[vIndex])
            				while (number[wIndex] < 
            						number[((Node)leadingNodes.peek()).index()])
            					leadingNodes.pop();
            			else if (!isInterior[wIndex] && 
            					number[wIndex] < number[vIndex] &&
            					isVisited[wIndex])
            				while (number[wIndex] < 
            						number[((Node)leadingNodes.peek()).index()])
            					leadingNodes.pop();
            		}
            	}
			}
		}
		
		// Ids run from 0 to componentId-1; a component gets its id only when its root finishes,
		// after every component it can reach.
		return componentId;
	}
	
	/**
	 * Depth-first hooks: discovery values go into discoveryOrder and lowLink, every reported edge
	 * is pushed on edgeStack, and onEdgeSkipped closes a component when prevNode's lowLink is not
	 * below the discovery value of the opposite node.
	 */
	static class BiconnectedFinder extends DepthFirstSearch {
		int[] lowLink;
		int[] discoveryOrder;

		ObjectStack edgeStack;
		DataMap componentIds;
		AttributeAccessor articulationNodes;
		/**
		 * An empty stack after popping means the component reached back to a search root. A root
		 * separates components only when it closes two or more of them, so the first such closing
		 * per root only sets this flag.
		 */
		boolean rootSeen;
		/**
		 * Next component id; it starts at 0 and ends as the number of components.
		 */
		int componentCount;

		BiconnectedFinder(DataMap edgeToComponent, AttributeAccessor markedNodes) {
			articulationNodes = markedNodes;
			componentIds = edgeToComponent;
			rootSeen = false;
		}

		public void search(Graph g) {
			// Sized by nodeIndexLimit because entries are indexed by node.index().
			lowLink = new int[g.nodeIndexLimit()];
			discoveryOrder = new int[g.nodeIndexLimit()];
			edgeStack = new ObjectStack(g.edgeCount());

			super.search(g);
		}

		protected void onNodeDiscovered(Node info, int depth) {
			// Both arrays start at the value passed as depth, and lowLink only decreases
			// afterwards through Math.min.
			lowLink[info.index()] = discoveryOrder[info.index()] = depth;
		}

		protected void onEdgeTraversed(Edge edge, Node prevNode, boolean isExit) {
			edgeStack.push(edge);
			
			if (!isExit) {
				Node next = edge.getOpposite(prevNode);
				lowLink[next.index()] = Math.min(lowLink[next.index()], 
						discoveryOrder[prevNode.index()]);
			}
		}

		protected void onRootStarted(Node info) {
			rootSeen = false;
		}

		protected void onEdgeSkipped(Edge edge, Node prevNode) {
			Node conf = edge.getOpposite(prevNode);
			// Pops the edges down to and including edge and gives them one id, so edge must
			// already be on the stack.
			if (lowLink[prevNode.index()] >= discoveryOrder[conf.index()]) {
				while (edgeStack.peek() != edge)
					componentIds.set(edgeStack.pop(), componentCount);
				componentIds.set(edgeStack.pop(), componentCount);
				componentCount++;
				
				// with an empty edge stack, mark only from the second such component on
				if (edgeStack.isEmpty())
					if (rootSeen)
						articulationNodes.set(conf, true);
					else
						rootSeen = true;
				else
					articulationNodes.set(conf, true);
			}
			// Carries prevNode's lowLink over to conf, so later tests at conf see the lowest value
			// reached through prevNode.
			lowLink[conf.index()] = Math.min(lowLink[conf.index()], 
					lowLink[prevNode.index()]);
		}
	}
	
}
