package bcc;

import java.util.Vector;

import app.routing2.aa;
import app.core.y_2;
import app.core.z;

/**
 * Calculates the shortest path between the source and the target of an edge
 * in a routing graph built from the grid points of the hierarchy model and
 * reroutes the edge along this path.
 *
 */

public class EdgeRouter {
	private y.c.i.h hierarchy;		// Hierarchy Model
	private EdgeOrientation orientation;		// Represents the orientation for an intermediate edge routing step
	private y_2 sourceNode, targetNode;			// Source/target node of edge to be routed
	private y.d.j edgeMap = null, portMap = null;		// Mappings passed to the routing graph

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
	public EdgeRouter(y.c.i.h hierarchy, EdgeOrientation orientation,
			y_2 sourceNode, y_2 targetNode) {
		this.hierarchy = hierarchy;
		this.orientation = orientation;
		this.sourceNode = sourceNode;
		this.targetNode = targetNode;
	}

	public void setEdgeMap(y.d.j edgeMap) {
		this.edgeMap = edgeMap;
	}

	public void setPortMap(y.d.j portMap) {
		this.portMap = portMap;
	}

	/**
	 * Returns the original edges crossed by the shortest path. The path must start and end on
	 * connection edges, because only those have entries in edgeMapping.
	 */
	protected y.d.a routeEdge(y.d.h edge, y.d.a bendNodes,
			y.d.a referenceEdges) {
		y.d.h firstIncoming = null, firstOutgoing = null;
		// Calculate shortest path
		y.a.n.a(this, 0, "Create Routing graph: ");
		Item routing = new Item(
				hierarchy, orientation);
		routing.setEdgeMap(edgeMap);
		routing.setPortMap(portMap);
		routing.createGraph(edge, bendNodes);
		y.d.d routeGraph = routing.getGraph();

		// Connect the common node of the current edge
		int startPosition = routing.getPosition(edge.j());
		int endPosition = routing.getPosition(edge.h()) - 1;
		y_2 shortestAdjNode = routeGraph.try__2();
		routing
				.setLabel(shortestAdjNode, "S" + startPosition);
		y_2 shortestAdjEnd = routeGraph.try__2();
		routing.setLabel(shortestAdjEnd, "E" + endPosition);
		y.d.j edgeMapping = routeGraph.t();
		y.a.n.a(this, 0, 
			"Connect start and endnode: ");
		
		z outIter = edge.j().byte_();
		while (outIter.do_()) {
			y.c.i.n nC = hierarchy.if__2(outIter.c());
			Vector cPs = routing.getPoints(outIter.c());
			// A grid point vector covers positions offset to offset+size-1. Offset 4 with 3 points
			// covers 4, 5 and 6, so position 7 is skipped. The iterator is advanced before
			// continue, or the loop would never end.
			if (routing.getOffset(nC) > startPosition
					|| routing.getOffset(nC) + cPs.size() <= startPosition) {
				outIter.if_();
				continue;
			}

			int offset = startPosition - routing.getOffset(nC);
			y.d.h e = routeGraph.a(shortestAdjNode, (y_2) cPs
					.elementAt(offset));
			// Connection edges cost nothing, so they never decide between routes.
			routing.setCost(e, 0.0);
			edgeMapping.a(e, outIter.c());

			if (edge.j() == sourceNode
					&& routing.hasMirror(cPs)) {
				// Only the primary connection is remembered. The mirrored one lets the path start
				// on either side, but leaves the first outgoing edge unchanged.
				firstOutgoing = e;
				y.d.h e3 = routeGraph.a(shortestAdjNode,
						(y_2) routing.getMirror(cPs)
								.elementAt(offset));
				routing.setCost(e3, 0.0);
				edgeMapping.a(e3, outIter.c());
			}
			outIter.if_();
		}

		z inIter = edge.h().byte_();
		while (inIter.do_()) {
			y.c.i.n nC = hierarchy.if__2(inIter.c());
			Vector cPs = routing.getPoints(inIter.c());
			if (routing.getOffset(nC) > endPosition
					|| routing.getOffset(nC) + cPs.size() <= endPosition) {
				inIter.if_();
				continue;
			}

			int offset = endPosition - routing.getOffset(nC);
			y.d.h e = routeGraph.a((y_2) cPs.elementAt(offset),
					shortestAdjEnd);
			routing.setCost(e, 0.0);
			edgeMapping.a(e, inIter.c());

			if (edge.h() == targetNode
					&& routing.hasMirror(cPs)) {
				firstIncoming = e;
				y.d.h e3 = routeGraph.a((y_2) routing
						.getMirror(cPs).elementAt(offset), shortestAdjEnd);
				routing.setCost(e3, 0.0);
				edgeMapping.a(e3, inIter.c());
			}

			inIter.if_();
		}

		y.a.n.a(this, 0, 
			"Calculate shortest path: ");
		y.d.a path = y.e.f.a(
				routeGraph, shortestAdjNode, shortestAdjEnd, true,
				(y.d.k) routing.getCosts());
		y.d.a crossEdges = new y.d.a();
		for (z pathIter = path.c(); pathIter.do_();
				pathIter.if_()) {
			y.d.h tmpEdge = routing.getCrossedEdge(pathIter.c());
			if (tmpEdge != null) {
				crossEdges.add(tmpEdge);
				y.a.n.a(this, 0,
						"Cross Edge: " + tmpEdge);
			}
		}

		aa block = new aa(hierarchy);

		// Both lookups must come before edgeMapping is handed back to routeGraph.
		y.d.h firstRef = (y.d.h) edgeMapping.for_(path
				.b());
		z inFirst = edge.j().if__3(firstRef);
		inFirst.long_();
		y.d.h firstCopy = hierarchy.byte_(inFirst
				.c());
		y.d.h lastRef = (y.d.h) edgeMapping.for_(path.void_());
		z inLast = edge.h().if__3(lastRef);
		inLast.long_();
		y.d.h lastCopy = hierarchy.byte_(inLast.c());

		y.d.a addedSegments = block.a(crossEdges, firstCopy, lastCopy,
				edge);

		routeGraph.a(edgeMapping);
		// The stored edge must start at sourceNode, so the first segment's reverse is used when
		// the segment points the other way.
		if (path.b() == firstOutgoing) {
			y.d.h firstEdge = addedSegments.b();
			if (firstEdge.j() == sourceNode)
				orientation.setFirstOutgoing(sourceNode, firstEdge);
			else
				orientation.setFirstOutgoing(sourceNode, hierarchy
						.byte_(firstEdge));
		}
		if (path.void_() == firstIncoming) {
			y.d.h lastEdge = addedSegments.void_();
			if (lastEdge.j() == targetNode)
				orientation.setFirstIncoming(targetNode, lastEdge);
			else
				orientation
						.setFirstIncoming(targetNode, hierarchy
								.byte_(lastEdge));
		}

		hierarchy.goto_();
		hierarchy.a(hierarchy.if__2(orientation
				.getFirstOutgoing(sourceNode)));
		return crossEdges;

	}

}
