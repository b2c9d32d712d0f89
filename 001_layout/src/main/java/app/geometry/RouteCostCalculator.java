package app.geometry;

import java.util.ArrayList;

import app.core.DataMap;
import app.core.Graph;
import app.core.Node;

/**
 * Implementations write a flow value per edge into routing and return the cost of that flow.
 * MinCostFlowRouter delegates to FallbackRouter when its own search fails.
 */
public interface RouteCostCalculator {

	/**
	 * Computes a min cost flow of the given amount from start to end.
	 * @param n input graph
	 * @param start source node
	 * @param end target node
	 * @param caps integer edge cost DataMap
	 * @param routing integer edge flow DataMap to be filled
	 * @param degree amount of flow to route
	 * @param links list of Chain objects providing the edge capacities
	 * @param vectors list of lists of Chain objects whose flow is restricted
	 * @param left left edge DataMap
	 * @param right right edge DataMap
	 * @return the cost of the computed flow
	 */
	public int computeRouteCost(
		Graph n,
		Node start,
		Node end,
		DataMap caps,
		DataMap routing,
		int degree,
		ArrayList links,
		ArrayList vectors,
		DataMap left,
		DataMap right);
}
