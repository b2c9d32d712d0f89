package bcc;

import java.util.Vector;

import app.dominators.PathSearch;
import app.routing2.EdgeInserter;
import app.routing2.EdgeRef;
import app.routing2.NodeRef;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.util.Log;

/**
 * Calculates the shortest path between the source and the target of an edge
 * in a routing graph built from the grid points of the hierarchy model and
 * reroutes the edge along this path.
 *
 */

public class EdgeRouter {
	private EdgeRef hierarchy;		// Hierarchy Model
	private EdgeOrientation orientation;		// Represents the orientation for an intermediate edge routing step
	private Node sourceNode, targetNode;			// Source/target node of edge to be routed
	private DataMap edgeMap = null, portMap = null;		// Mappings passed to the routing graph

	/**
	 * Creates a new EdgeRouter for the given parameters EdgeRouter takes edge
	 * and moves it to its new position in the hierarchy model.
	 * 
	 * @param hierarchy
	 *            Hierarchy Model in which the process takes place
	 * @param orientation
	 *            EdgeOrientation to use during the process
	 * @param sourceNode
	 *            Source node of the current edge
	 * @param targetNode
	 *            Target node of the current edge
	 */
	public EdgeRouter(EdgeRef hierarchy, EdgeOrientation orientation,
			Node sourceNode, Node targetNode) {
		this.hierarchy = hierarchy;
		this.orientation = orientation;
		this.sourceNode = sourceNode;
		this.targetNode = targetNode;
	}

	public void setEdgeMap(DataMap edgeMap) {
		this.edgeMap = edgeMap;
	}

	public void setPortMap(DataMap portMap) {
		this.portMap = portMap;
	}

	/**
	 * Returns the original edges crossed by the shortest path. The path must start and end on
	 * connection edges, because only those have entries in edgeMapping.
	 */
	protected EdgeList routeEdge(Edge edge, EdgeList bendNodes,
			EdgeList referenceEdges) {
		Edge firstIncoming = null, firstOutgoing = null;
		// Calculate shortest path
		Log.log(this, 0, "Create Routing graph: ");
		OuterFaceRouter routing = new OuterFaceRouter(
				hierarchy, orientation);
		routing.setAvoidedEdges(edgeMap);
		routing.setPreferredEdges(portMap);
		routing.routeEdge(edge, bendNodes);
		Graph routeGraph = routing.getGraph();

		// Connect the common node of the current edge
		int startPosition = routing.getNodeIndex(edge.getSource());
		int endPosition = routing.getNodeIndex(edge.getTarget()) - 1;
		Node shortestAdjNode = routeGraph.createNode();
		routing
				.setNodeLabel(shortestAdjNode, "S" + startPosition);
		Node shortestAdjEnd = routeGraph.createNode();
		routing.setNodeLabel(shortestAdjEnd, "E" + endPosition);
		DataMap edgeMapping = routeGraph.createEdgeMap();
		Log.log(this, 0, 
			"Connect start and endnode: ");
		
		EdgeCursor outIter = edge.getSource().outEdges();
		while (outIter.ok()) {
			NodeRef nC = hierarchy.getFace(outIter.edge());
			Vector cPs = routing.getEdgeSequence(outIter.edge());
			// A grid point vector covers positions offset to offset+size-1. Offset 4 with 3 points
			// covers 4, 5 and 6, so position 7 is skipped. The iterator is advanced before
			// continue, or the loop would never end.
			if (routing.getMinIndex(nC) > startPosition
					|| routing.getMinIndex(nC) + cPs.size() <= startPosition) {
				outIter.next();
				continue;
			}

			int offset = startPosition - routing.getMinIndex(nC);
			Edge e = routeGraph.createEdge(shortestAdjNode, (Node) cPs
					.elementAt(offset));
			// Connection edges cost nothing, so they never decide between routes.
			routing.setEdgeWeight(e, 0.0);
			edgeMapping.set(e, outIter.edge());

			if (edge.getSource() == sourceNode
					&& routing.isOuterFace(cPs)) {
				// Only the primary connection is remembered. The mirrored one lets the path start
				// on either side, but leaves the first outgoing edge unchanged.
				firstOutgoing = e;
				Edge e3 = routeGraph.createEdge(shortestAdjNode,
						(Node) routing.getOppositeFace(cPs)
								.elementAt(offset));
				routing.setEdgeWeight(e3, 0.0);
				edgeMapping.set(e3, outIter.edge());
			}
			outIter.next();
		}

		EdgeCursor inIter = edge.getTarget().outEdges();
		while (inIter.ok()) {
			NodeRef nC = hierarchy.getFace(inIter.edge());
			Vector cPs = routing.getEdgeSequence(inIter.edge());
			if (routing.getMinIndex(nC) > endPosition
					|| routing.getMinIndex(nC) + cPs.size() <= endPosition) {
				inIter.next();
				continue;
			}

			int offset = endPosition - routing.getMinIndex(nC);
			Edge e = routeGraph.createEdge((Node) cPs.elementAt(offset),
					shortestAdjEnd);
			routing.setEdgeWeight(e, 0.0);
			edgeMapping.set(e, inIter.edge());

			if (edge.getTarget() == targetNode
					&& routing.isOuterFace(cPs)) {
				firstIncoming = e;
				Edge e3 = routeGraph.createEdge((Node) routing
						.getOppositeFace(cPs).elementAt(offset), shortestAdjEnd);
				routing.setEdgeWeight(e3, 0.0);
				edgeMapping.set(e3, inIter.edge());
			}

			inIter.next();
		}

		Log.log(this, 0, 
			"Calculate shortest path: ");
		EdgeList path = PathSearch.shortestPathWithCosts(
				routeGraph, shortestAdjNode, shortestAdjEnd, true,
				(DataMap2) routing.getEdgeWeights());
		// PathSearch lists the path from the end back to the start.
		path.reverse();
		EdgeList crossEdges = new EdgeList();
		for (EdgeCursor pathIter = path.cursor(); pathIter.ok();
				pathIter.next()) {
			Edge tmpEdge = routing.getMirroredEdge(pathIter.edge());
			if (tmpEdge != null) {
				crossEdges.add(tmpEdge);
				Log.log(this, 0,
						"Cross Edge: " + tmpEdge);
			}
		}

		EdgeInserter block = new EdgeInserter(hierarchy);

		// Both lookups must come before edgeMapping is handed back to routeGraph.
		Edge firstRef = (Edge) edgeMapping.get(path
				.getFirst());
		// The edge before the reference in the cyclic order of the outgoing edges; its reverse
		// enters the end node on the face of the reference.
		Edge inFirst = firstRef.getPrevOut() != null ? firstRef.getPrevOut() : edge.getSource().lastOutEdge();
		Edge firstCopy = hierarchy.getReverse(inFirst);
		Edge lastRef = (Edge) edgeMapping.get(path.getLast());
		Edge inLast = lastRef.getPrevOut() != null ? lastRef.getPrevOut() : edge.getTarget().lastOutEdge();
		Edge lastCopy = hierarchy.getReverse(inLast);

		EdgeList addedSegments = block.insertEdge(crossEdges, firstCopy, lastCopy,
				edge);

		routeGraph.disposeEdgeMap(edgeMapping);
		routing.dispose();
		// The stored edge must start at sourceNode, so the first segment's reverse is used when
		// the segment points the other way.
		if (path.getFirst() == firstOutgoing) {
			Edge firstEdge = addedSegments.getFirst();
			if (firstEdge.getSource() == sourceNode)
				orientation.setFirstOutgoing(sourceNode, firstEdge);
			else
				orientation.setFirstOutgoing(sourceNode, hierarchy
						.getReverse(firstEdge));
		}
		if (path.getLast() == firstIncoming) {
			Edge lastEdge = addedSegments.getLast();
			if (lastEdge.getSource() == targetNode)
				orientation.setFirstIncoming(targetNode, lastEdge);
			else
				orientation
						.setFirstIncoming(targetNode, hierarchy
								.getReverse(lastEdge));
		}

		hierarchy.computeFaces();
		hierarchy.setOuterFace(hierarchy.getFace(orientation
				.getFirstOutgoing(sourceNode)));
		return crossEdges;

	}

}
