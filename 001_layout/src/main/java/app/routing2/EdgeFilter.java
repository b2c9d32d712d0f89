package app.routing2;

import app.core.EdgeList;
import app.core.Graph;
import app.graph.chain.EdgeSelector;

/**
 * Filters a graph with respect to a path and answers questions concerning paths.
 */

public class EdgeFilter {
	/**
	 * Every query is passed straight to this one EdgeSelector, so they all share its state.
	 */
	EdgeSelector delegate = new EdgeSelector();

	public boolean acceptGraph(Graph graph) {
		return delegate.acceptGraph(graph);
	}

	public boolean acceptEdge(EdgeRef ref) {
		return delegate.acceptEdge(ref);
	}

	public EdgeList getPath() {
		return delegate.getPath();
	}

	public boolean isOnPath(EdgeRef ref) {
		return delegate.isOnPath(ref);
	}
}
