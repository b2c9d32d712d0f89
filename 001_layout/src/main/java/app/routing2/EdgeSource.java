/*
 * Declares a visit over edge references and an edge list accessor.
 */
package app.routing2;

import app.core.EdgeList;

public interface EdgeSource {
	public void visit(EdgeRef edgeRef);
	public EdgeList getEdges();
}
