/*
 * Declares one operation that yields path arrays for a layered graph from a start layer.
 */
package layout.routing;

import app.core.AttributeAccessor;
import app.core.EdgePath;
import app.labellayout.LayoutGraph;

public interface RouteProvider {
   public EdgePath[] computeRoutes(LayoutGraph g, AttributeAccessor layering, int start_layer);
}
