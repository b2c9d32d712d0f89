package app.graph.flow;

import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeBase;
import app.routing2.NodeRef;

public class EdgeRouter2 {
	private PlanarEmbedder context;
	private Graph graph;
  private TreeBase ordering;
	private CutFlowSolver helper;
	
	private Edge currentNode;
	private Edge tempNode;
	private Edge edge;
	
	/**
	 * When true, one solver serves all edges and is kept updated through setRoute, so cleanup must
	 * restore it.
	 */
	private boolean reuseHelper = true;
	private EdgeList routeBuffer;
	
	public EdgeRouter2(PlanarEmbedder context) {
		this.context = context;
		this.graph = this.context.getGraph();
		this.ordering = this.context.getTypeMap();
	}
	
	/**
	 * Needed after routeEdges with reuse. Without reuse, each helper is already restored and
	 * dropped per edge.
	 */
	public void cleanup() {
		if (helper != null) helper.restore();
	}
	
	public void setReuseHelper(boolean reuseHelper) {
	  this.reuseHelper = reuseHelper;
	}
	
	public boolean isReuseHelper() {
	  return reuseHelper;
	}
	
	public static void routeEdge(PlanarEmbedder context, Edge edge) {
    EdgeRouter2 router = new EdgeRouter2(context);
    router.reuseHelper = false;
    router.routeEdges(new EdgeList(edge));
    router.cleanup();
	}
	
	/**
	 * The edge is routable when the flow cost does not exceed its current list size. With 3 listed
	 * edges, a cost of 3.0 passes and 3.5 fails.
	 */
	public static boolean isRoutable(PlanarEmbedder context, Edge edge) {
	  EdgeList flowEdges = new EdgeList();
	  EdgeList normalEdges = context.getEdgeList(edge);
	  EdgeRouter2 router = new EdgeRouter2(context);
	  boolean result = true;
	  router.helper = new CutFlowSolver(context);
	  router.reuseHelper = false;
	  double minCost = router.helper.solveEdgeFlow(edge, flowEdges);
	  router.cleanup();
	  if(minCost > normalEdges.size()) result = false;
	  return result;
	}
	
	public void routeEdges(EdgeList routingEdges) {
    EdgeCursor cur = routingEdges.edgeCursor();
    while(cur.valid()) {
      // Created lazily so that, without reuse, each edge gets a fresh solver after the previous
      // one is dropped below.
      if (helper == null) helper = new CutFlowSolver(context);
      // The create steps read this field for the routed edge's endpoints.
      edge = cur.currentNode();
      if (edge.isLoop()) {
        routeSelfLoop(edge);
      }
      else {
        routePath(helper.computeFlowEdges(edge.getSource(), edge.getTarget()));
      }
      // without reuse every edge gets a fresh helper
      if (!reuseHelper) {
        helper.restore();
        helper = null;
      }
      cur.next();
    }
  }
	
	/**
	 * A loop is subdivided, and both parts are put at the front of the node's outer list, with the
	 * subdivision first.
	 */
	private void routeSelfLoop(Edge sourceEdge) {
	  Node node = sourceEdge.getSource();
    Edge subDivEdge = context.subdivide(sourceEdge);
    EdgeList routeEdges = context.getOuterEdges(node);
    routeEdges.addFirst(sourceEdge);
    routeEdges.addFirst(subDivEdge);
    if (reuseHelper) {
      subDivEdge = routeEdges.firstEdge();
      NodeRef nRef = context.createNode(subDivEdge);
      setRoute(nRef, sourceEdge);
    }
  }
	
	/**
	 * The path must start with a mark-0 edge, since only createSourceNode creates currentNode and
	 * routeBuffer, which every other step extends. Any mark outside 0 to 4 fails.
	 */
	private void routePath(EdgeList pathEdges) {
		Edge resultEdge = null;
		
		EdgeCursor cur = pathEdges.edgeCursor();
		
		while(cur.valid()) {
			Edge pathEdge = cur.currentNode();
			int role = helper.getEdgeMark(pathEdge);
			switch(role) {
			case 0:
				resultEdge = createSourceNode(pathEdge);
				break;
			case 1:
				resultEdge = createTargetNode(pathEdge);
				break;
			case 2:
				resultEdge = routeBetweenNodes(pathEdge);
				break;
			case 3:
				resultEdge = createBendNode(pathEdge);
				break;
			case 4:
				resultEdge = createMidNode(pathEdge);
				break;
			default:
				throw new RuntimeException("Bad routing edge type!");
			}
			
			// inform the helper about the splits, except for the source edge
			if (reuseHelper && role != 0) {
			  NodeRef sourceNode = helper.nodeRefOf(pathEdge.getSource());
			  setRoute(sourceNode, resultEdge);
			}
			cur.next();
		}
	}
	
	/**
	 * Starts a route with a fresh edge from the routed edge's source to its target. It is placed
	 * in the source's outer list before the edge toward the first path node, and a new routeBuffer
	 * holds it. Returns null because no segment is finished yet.
	 */
	private Edge createSourceNode(Edge pathEdge) {
    currentNode = graph.createEdge(edge.getSource(), edge.getTarget());
    
    // find edge between source node and start of edge 
    Edge adjEdge = findEdgeBetween(edge.getSource(), pathEdge.getTarget());
    // insert new edge in the outer neighborhood of source
    context.addOuterEdgeBefore(edge.getSource(), adjEdge, currentNode);
    
    routeBuffer = new EdgeList();
    ListCell cell = routeBuffer.addLast(currentNode);
    // add new link to the buffer
    context.setNeighborList(currentNode, cell);
    // register his new link as 'next' to the source node  
    context.setNext(currentNode, edge);
    return null;
	}

	/**
	 * Ends the route by subdividing the last segment and placing its tail at the target. The
	 * buffer becomes the routed edge's list, so the next route must start a new buffer.
	 */
	private Edge createTargetNode(Edge pathEdge) {
		tempNode = context.subdivide(currentNode);
		
		// find adjacency edge
		Edge adjEdge = findEdgeBetween(edge.getTarget(), pathEdge.getSource());
    // insert edge at the spot of edge adjEdge
    context.addOuterEdgeBefore(edge.getTarget(), adjEdge, tempNode);
    
    // register the collected route for the edge
    context.setEdgeList(edge, routeBuffer); 
    return currentNode;
	}
	
	/**
	 * Cuts the current segment at the bend node. The cut-off part enters the node's inner list,
	 * and a new segment from that node to the target continues the route in its outer list.
	 */
	private Edge createBendNode(Edge pathEdge) {
    Node node = helper.getEdgeTarget(pathEdge);
    graph.reconnectEdge(currentNode, 
                        currentNode.getSource(), 
                        node);
    // subdivide and find adjacency edge
    tempNode = context.subdivide(currentNode);
    Edge adjEdge = null;
    
    adjEdge = findPredecessor(node, tempNode);
    // insert edge in the inner neighborhood
    context.addInnerEdgeBefore(node, adjEdge, tempNode);
    
    // continue the route with a new edge from the node
    Edge sourceEdge = currentNode;
    currentNode = graph.createEdge(node, edge.getTarget());
    // resolve the previous edge of the adjacency edge
    adjEdge = context.getPrevious(adjEdge);
    // The outer list is anchored on an edge that leaves node. If the previous edge does not leave
    // node, its replacement is used.
    if (adjEdge.getSource() != node) {
      adjEdge = context.getReplacement(adjEdge);
    }
    // add new edge to the outer neighborhood
    context.addOuterEdgeAfter(node, adjEdge, currentNode);
    context.setPrevious(sourceEdge, currentNode);
    ListCell cell = routeBuffer.addLast(currentNode);
    // add new link to the buffer
    context.setNeighborList(currentNode, cell);
    // register his new link as 'next' to the source node  
    context.setNext(currentNode, edge);
    
    // the former current edge is the result
    return sourceEdge;
	}
	
	/**
	 * Like a bend, but the cut-off part goes to the outer list and the new segment to the inner
	 * list. Here the previous link runs from the new segment back to the old one.
	 */
	private Edge createMidNode(Edge pathEdge) {
    Node node = helper.getEdgeTarget(pathEdge);
    graph.reconnectEdge(currentNode, 
                        currentNode.getSource(), 
                        node);
    // subdivide and find adjacency edge
    tempNode = context.subdivide(currentNode);
    Edge adjEdge = null;
    adjEdge = findEdgeBetween(node, pathEdge.getTarget());
    Edge prevEdge = context.getPrevious(adjEdge);
    if (prevEdge.getSource() != node) {
      prevEdge = context.getReplacement(prevEdge);
    }
    // add temp edge to the outer neighborhood
    context.addOuterEdgeAfter(node, prevEdge, tempNode);
    
    // continue the route with a new edge from the node
    Edge sourceEdge = currentNode;
    currentNode = graph.createEdge(node, edge.getTarget());
    // insert edge in the inner neighborhood
    context.addInnerEdgeBefore(node, adjEdge, currentNode);
    
    // add new link to the buffer
    ListCell cell = routeBuffer.addLast(currentNode);
    context.setNeighborList(currentNode, cell);
    // register his new link as 'next' to the source node
    context.setNext(currentNode, edge);
    // register linking  
    context.setPrevious(currentNode, sourceEdge);
    
    // the former current edge is the result
    return sourceEdge;
	}
	
	/**
	 * Splits the mapped edge pair at a new tree node between its ends, ends the current segment at
	 * that node and continues the route from it. Returns the finished segment.
	 */
	private Edge routeBetweenNodes(Edge pathEdge) {
		Edge previousEdge = helper.mapEdge2(pathEdge);
		// the replacement of the mapped edge in the embedding
		Edge between = context.getReplacement(previousEdge);
		Node node = null;
		
		Edge resultEdge = null;
		Edge e1, e2, e3, e4;
		
		Node source = previousEdge.getTarget();
		Node target = previousEdge.getSource();
		
		GraphTreeNode lcaSource = ordering.getNode(source);
		GraphTreeNode lcaTarget = ordering.getNode(target);
		boolean swapped = false;
		// check for parent-child relationships
		if (lcaTarget == lcaSource.getParent()) {
			swapped = true;
			Node tmpNode = source;
			source = target;
			target = tmpNode;
			GraphTreeNode tmpTreeNode = lcaSource;
			lcaSource = lcaTarget;
			lcaTarget = tmpTreeNode;
			Edge tmpEdge = between;
			between = previousEdge;
			previousEdge = tmpEdge;
		}
		
		// For a parent-child pair, the new node becomes a child of the parent. For any other pair,
		// it goes under the parent of the source's tree node.
		if (lcaSource == lcaTarget.getParent()) {
			node = graph.createNode();
			context.setStateOne(node);
			lcaSource.addChild(ordering.createNode(lcaSource, node));
			
			// the split depends on whether the edge was replaced before
			if (!context.isReplaced(between)) {
				// get origin edge pointer
				Edge inEdge = context.getLastNeighbor(between);
				// get last outgoing edge
				Edge outEdge = context.getPrevious(between);
				Edge nextEdge = context.getNext(between);
				EdgeList stations = context.getEdgeList(nextEdge);
				context.incrementCounter(nextEdge);
				// create two temporary edges
				e1 = graph.createEdge(source, node);
				e2 = context.subdivide(e1);
				e3 = graph.createEdge(node, target);
				e4 = context.subdivide(e3);
				context.setNext(e1, nextEdge);
				context.setNext(e3, nextEdge);
				// Each new edge is inserted before the old edge's cell, and then the old edge is
				// removed, so the pair takes its slot in order: [old] becomes [e1, e3]. The old
				// cell must be read before the remove.
				ListCell cell = stations.insertBefore(e1, context.getNeighborList(between));
				context.setNeighborList(e1, cell); 
				ListCell cell2 = stations.insertBefore(e3, context.getNeighborList(between));
				context.setNeighborList(e3, cell2);
				stations.remove(between);
				context.setPrevious(e1, outEdge);
				if(inEdge != null && context.getPrevious(inEdge) != null) {
					context.setPrevious(inEdge, e3);
				}
			}
			else {
				// get origin edge pointer
				Edge inEdge = context.getFirstNeighbor(previousEdge);
				// get last outgoing edge
				Edge outEdge = context.getPrevious(previousEdge);
				Edge nextEdge = context.getNext(previousEdge);
				EdgeList stations = context.getEdgeList(nextEdge);
				context.incrementCounter(nextEdge);
				// create two temporary edges in opposite direction
				e2 = graph.createEdge(node, source);
				e1 = context.subdivide(e2);
				e4 = graph.createEdge(target, node);
				e3 = context.subdivide(e4);
				context.setNext(e2, nextEdge);
				context.setNext(e4, nextEdge);
				// This is the same slot swap, but e4 goes in first, so [old] becomes [e4, e2].
				ListCell cell = stations.insertBefore(e4, context.getNeighborList(previousEdge));
				context.setNeighborList(e4, cell); 
				ListCell cell2 = stations.insertBefore(e2, context.getNeighborList(previousEdge));
				context.setNeighborList(e2, cell2);
				stations.remove(previousEdge);
				context.setPrevious(e2, outEdge);
				if(inEdge != null && context.getPrevious(inEdge) != null) {
					context.setPrevious(inEdge, e4);
				}
			}
			// In either direction, e1 stands in for between at source and e4 for previousEdge at
			// target, and both e2 and e3 are added to the new node's outer list.
			context.replaceInnerEdge(source, between, e1);
			context.getOuterEdges(node).add(e2);
			context.replaceOuterEdge(target, previousEdge, e4);
			context.getOuterEdges(node).add(e3);
			removeRoutedEdge(between);
			removeRoutedEdge(previousEdge);
		}
		else {
			node = graph.createNode();
			context.setStateOne(node);
			GraphTreeNode lca = (GraphTreeNode)lcaSource.getParent();
			lca.addChild(ordering.createNode(lca, node));
			// the split depends on whether the edge was replaced before
			if (!context.isReplaced(between)) {
				// create two temporary edges
				e1 = graph.createEdge(source, node);
				e2 = context.subdivide(e1);
				e3 = graph.createEdge(node, target);
				e4 = context.subdivide(e3);
				Edge nextEdge = context.getNext(between);
				// Without a next edge there is no shared station list yet, so between becomes the
				// owner of a new one holding both halves, and its own counter is bumped.
				if (nextEdge == null) {
					EdgeList newStations = new EdgeList();
					context.setEdgeList(between, newStations);
					ListCell cell = newStations.addLast(e1);
					context.setNeighborList(e1, cell); 
					ListCell cell2 = newStations.addLast(e3);
					context.setNeighborList(e3, cell2);
					context.setNext(e1, between);
					context.setNext(e3, between);
					context.incrementCounter(between);
				}
				else {
					context.incrementCounter(nextEdge);
					EdgeList stations = context.getEdgeList(nextEdge);
					// get last and first outgoing edges
					Edge outLast = context.getLastNeighbor(between);
					Edge outFirst = context.getFirstNeighbor(between);
					ListCell cell = stations.insertBefore(e1, context.getNeighborList(between));
					context.setNeighborList(e1, cell); 
					ListCell cell2 = stations.insertBefore(e3, context.getNeighborList(between));
					context.setNeighborList(e3, cell2);
					stations.remove(between);
					context.setNext(e1, nextEdge);
					context.setNext(e3, nextEdge);
					
					// Only previous links that pointed at the removed edge are moved to its
					// halves. The last neighbor goes to e3 and the first to e1.
					if (outLast != null && context.getPrevious(outLast) == between) {
						context.setPrevious(outLast, e3);
					}
					
					if (outFirst != null && context.getPrevious(outFirst) == between) {
						context.setPrevious(outFirst, e1);
					}
				}
			}
			else {
				// create two temporary edges in opposite direction
				e4 = graph.createEdge(target, node);
				e3 = context.subdivide(e4);
				e2 = graph.createEdge(node, source);
				e1 = context.subdivide(e2);
				Edge nextEdge = context.getNext(previousEdge);
				
				if (nextEdge == null) {
					EdgeList newStations = new EdgeList();
					context.setEdgeList(previousEdge, newStations);
					ListCell cell = newStations.addLast(e4);
					context.setNeighborList(e4, cell);
					ListCell cell2 = newStations.addLast(e2);
					context.setNeighborList(e2, cell2); 
					context.setNext(e4, previousEdge);
					context.setNext(e2, previousEdge);
					context.incrementCounter(previousEdge);
				}
				else {
					context.incrementCounter(nextEdge);
					EdgeList stations = context.getEdgeList(nextEdge);
					// get last and first outgoing edges
					Edge outLast = context.getLastNeighbor(previousEdge);
					Edge outFirst = context.getFirstNeighbor(previousEdge);
					
					ListCell cell = stations.insertBefore(e4, context.getNeighborList(previousEdge));
					context.setNeighborList(e4, cell);
					ListCell cell2 = stations.insertBefore(e2, context.getNeighborList(previousEdge));
					context.setNeighborList(e2, cell2); 
					stations.remove(previousEdge);
					context.setNext(e4, nextEdge);
					context.setNext(e2, nextEdge);
					
					if (outLast != null && context.getPrevious(outLast) == previousEdge) {
						context.setPrevious(outLast, e2);
					}
					
					if (outFirst != null && context.getPrevious(outFirst) == previousEdge) {
						context.setPrevious(outFirst, e4);
					}
				}
			}
			context.replaceOuterEdge(source, between, e1);
			context.getOuterEdges(node).add(e2);
			context.replaceOuterEdge(target, previousEdge, e4);
			context.getOuterEdges(node).add(e3);
			// remove the edges that were replaced by the split
			removeRoutedEdge(between);
			removeRoutedEdge(previousEdge);
		}
		context.incrementCounter(edge);
		// now we reconnect the edge to point to the routing node
		graph.reconnectEdge(currentNode, 
				                  currentNode.getSource(), 
				                  node);
		// now we subdivide yet again to get the final shape
		Edge sourceEdge = currentNode;
		Edge tempEdge = context.subdivide(sourceEdge);
		// now add the corresponding former outgoing edges to our newly created node
		if (swapped) {
			context.addOuterEdgeAfter(node, e2, tempEdge);
		}
		else {
			context.addOuterEdgeAfter(node, e3, tempEdge);
		}
		// now we need to introduce another edge for the node
		currentNode = graph.createEdge(node, edge.getTarget());
		if (swapped) {
			context.addOuterEdgeAfter(node, e3, currentNode);
		}
		else {
			context.addOuterEdgeAfter(node, e2, currentNode);
		}
		context.setNext(currentNode, edge);
        // add new link to the buffer
		ListCell cell = routeBuffer.addLast(currentNode);
		context.setNeighborList(currentNode, cell);
	    resultEdge = sourceEdge;
	    return resultEdge;
	}

  /**
   * Precondition: repeated mirrorEdge from tmpEdge reaches an edge starting at node, because the
   * loop has no other exit.
   */
  private Edge findPredecessor(Node node, Edge tmpEdge) {
    Edge adjEdge;
    adjEdge = context.mirrorEdge(tmpEdge);
    while (adjEdge.getSource() != node) {
      adjEdge = context.mirrorEdge(adjEdge);
    }
    return adjEdge;
  }
	
	/**
	 * Returns the first edge into target, per the helper's node reference, that starts at source,
	 * or null when there is none.
	 */
	private Edge findEdgeBetween(Node source, Node target) {
		EdgeCursor cur2;
		Edge adjEdge = null;
		cur2 = helper.nodeRefOf(target).cursor();
		while(cur2.valid()) {
		  if (cur2.currentNode().getSource() == source) {
				adjEdge = cur2.currentNode();
				break;
			}
			cur2.next();
		}
		return adjEdge;
	}
	
	/**
	 * Targets in state one, as created by routeBetweenNodes, split a face, and any other target
	 * splits the node. Either way the helper learns the new clusters.
	 */
	private void setRoute(NodeRef node, Edge pathEdge) {
	  NodeRef nRef = node;
    
    Node node2 = pathEdge.getTarget();
    NodeRef[] traces = null;
    if (context.isStateOne(node2)) {
      traces = context.splitFace(nRef, pathEdge, node2);
    }
    else {
      traces = context.splitNodeAt(nRef, pathEdge);
    }
    // tell the helper about the split clusters
    helper.splitCluster(nRef, traces);
  }
	
	/**
	 * Marked edges are removed from the graph, and all others are disposed of.
	 */
	private void removeRoutedEdge(Edge previousEdge) {
	  if (context.isMarked(previousEdge)) {
	    graph.removeEdge(previousEdge);
    } 
    else {
      graph.disposeEdge(previousEdge);
    }
  }
}
