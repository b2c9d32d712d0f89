/*
 * Orders a graph's nodes by splitting its edges into chains. A depth-first pass numbers the nodes
 * starting from one end of a chosen edge. For each node it records the lowest number reachable and
 * the edge that gives it. A second pass walks a node list that grows as it goes. For each new edge
 * it follows either those low edges or tree-parent edges until it meets a visited node, and
 * splices the nodes it finds in after the current one. All per-node and per-edge maps are created
 * at the start of each run and disposed at its end.
 */
package app.dominators;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.EdgePath;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;

class DominatorTree {
	Graph graph;
	AttributeAccessor infoMap;
	AttributeAccessor visited;
	AttributeAccessor parents;
	AttributeAccessor idomEdges;
	AttributeAccessor tempMap;
	DataMap edgeVisited;

	public DominatorTree(Graph graph) {
		this.graph = graph;
	}

	/**
	 * Picks the first edge at the graph's first node whose two ends differ, because a loop cannot
	 * serve as the starting edge.
	 */
	public EdgePath computeDominators() {
		Node firstNode = graph.getFirstNode();
		Edge rootEdge = null;
		for (EdgeCursor i = firstNode.edges(); i.hasNext();) {
			Edge candidate = i.currentEdge();
			if (!candidate.isLoop()) {
				rootEdge = candidate;
				break;
			}
			i.next();
		}

		return computeDominatorsFrom(rootEdge);
	}

	public EdgePath computeDominatorsFrom(final Edge rootEdge) {
		EdgePath results = new EdgePath();

		visited = graph.createAccessor();
		infoMap = graph.createAccessor();
		parents = graph.createAccessor();
		idomEdges = graph.createAccessor();
		edgeVisited = graph.createDataMap();

		Edge rootEdge2 = rootEdge;
		Node rootNode = rootEdge2.getSource();
		Node sourceNode = rootEdge2.getTarget();

		// Both ends take the starting edge as their parent, so a later tree-edge test never treats
		// either end as a child reached by another edge.
		parents.set(sourceNode, rootEdge2);
		parents.set(rootNode, rootEdge2);

		for (Segment i = graph.getNodeSegment(); i.hasNext();) {
			infoMap.set(i.getHead(), new NodeInfo());
			i.next();
		}

		NodeInfo sourceInfo = (NodeInfo) infoMap.get(sourceNode);
		// The target end is numbered 1 before the search, so the search that starts at the source
		// with 2 never enters it. The source then sees it through the starting edge, takes low 1
		// and stores that edge as its low edge.
		sourceInfo.number = 1;
		sourceInfo.low = 1;

		NodeInfo rootInfo = (NodeInfo) infoMap.get(rootNode);

		numberNodes(rootNode, rootInfo, 2);

		visited.set(rootNode, true);
		visited.set(sourceNode, true);
		edgeVisited.set(rootEdge2, true);

		EdgePath queue = new EdgePath();
		queue.add(sourceNode);
		queue.add(rootNode);

		EdgePath chain = new EdgePath();

		// Each step reads next() only after the current cell is handled, so cells added after
		// current are still visited by this same loop.
		for (ListCell current = queue.head(); current != null; current = current.next()) {
			Node node = (Node) current.getContent();

			results.append(node);

			for (EdgeCursor i2 = node.edges(); i2.hasNext();) {
				Edge edge = i2.currentEdge();

				if (!edgeVisited.getBoolean(edge)) {
					edgeVisited.set(edge, true);

					Node opposite = edge.getOpposite(node);

					if (node == opposite) {
						i2.next();
						continue;
					}

					chain.clear();
					// A tree edge leads down to a child, so the walk follows low edges from there.
					// Any other edge starts a chain only when its far end was numbered later than
					// this node, and then parent edges are followed back up.
					if (parents.get(opposite) == edge) {
						collectChain(opposite, chain, idomEdges);
					} else {
						int idomNumber = ((NodeInfo) infoMap.get(opposite)).number;
						int source = ((NodeInfo) infoMap.get(node)).number;
						if (source < idomNumber) {
							collectChain(opposite, chain, parents);
						}
					}

					// The chain is inserted from its end, each node directly after current, so it
					// keeps its order: for chain a, b, c the queue reads current, a, b, c. The outer
					// loop reaches them because it walks the list while it grows.
					for (ListCell i3 = chain.lastCell(); i3 != null; i3 = i3.prev()) {
						queue.addAfter(i3.getContent(), current);
					}
				}

				i2.next();
			}
		}

		graph.dispose(visited);
		graph.dispose(infoMap);
		graph.dispose(parents);
		graph.dispose(idomEdges);
		graph.dispose(edgeVisited);

		return results;
	}

	// Depth-first numbering; low keeps the smallest number reachable from the subtree.
	private int numberNodes(Node node, NodeInfo info, int index) {
		info.number = index;
		info.low = index++;
		for (EdgeCursor i = node.edges(); i.hasNext();) {
			Edge edge = i.currentEdge();
			Node opposite = edge.getOpposite(node);
			if (opposite == node) {
				i.next();
				continue;
			}

			NodeInfo oppositeInfo = (NodeInfo) infoMap.get(opposite);
			int oppLevel = oppositeInfo.number;

			// Number 0 means the node has not been reached yet, since NodeInfo fields start at
			// zero.
			if (oppLevel == 0) {
				parents.set(opposite, edge);
				index = numberNodes(opposite, oppositeInfo, index);
				if (oppositeInfo.low < info.low) {
					info.low = oppositeInfo.low;
					idomEdges.set(node, edge);
				}
			} else if (oppLevel < info.low) {
				info.low = oppLevel;
				idomEdges.set(node, edge);
			}

			i.next();
		}
		return index;
	}

	// Follows the edges stored in cont until a visited node is reached, marking nodes and edges on the way.
	private void collectChain(Node node, EdgePath collector, AttributeAccessor cont) {
		while (true) {
			if (visited.getBoolean(node))
				break;
			Edge p2 = (Edge) cont.get(node);
			collector.add(node);
			visited.set(node, true);
			edgeVisited.set(p2, true);
			node = p2.getOpposite(node);
		}
	}

	/**
	 * Holds a node's depth-first number and the lowest number found from its subtree.
	 */
	class NodeInfo {
		int number;
		int low;
	}
}
