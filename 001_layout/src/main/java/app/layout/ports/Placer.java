/*
 * Contract for placers: placeNode registers a node's setup, place returns the route result of the
 * subtree at a root, and createAssistantPlacement supplies a PlacementStep for a root.
 */
package app.layout.ports;

import app.core.DataMap2;
import app.core.DirectionSink;
import app.core.Node;
import app.labellayout.LayoutGraph;

/**
 * Places the nodes of a subtree.
 */
public interface Placer {

	byte ALIGN_UNDEFINED = -2;
	byte ALIGN_AUTO = -1;
	byte ALIGN_CENTER = 0;
	byte ALIGN_START = 1;
	byte ALIGN_END = 2;
	byte ALIGN_JUSTIFY = 3;

	void placeNode(Node node, DirectionSink placers);

	EdgeRouter.RouteResult place(DataMap2 nodeMap, DataMap2 edgeMap, LayoutGraph graph,
							 Node root, byte edgeDirection);

	PlacementStep createAssistantPlacement(EdgeRouter router, LayoutGraph graph, Node root);
}
