package layout.routing;

import app.core.AttributeAccessor;
import app.core.EdgeList;
import app.labellayout.LayoutGraph;

/**
 * The layer of each node is written through layering.
 */
public interface PathSelector {
   /**
    * Assigns a layer to each node of the graph and reverses the edges that
    * point against that layering.
    * @return the number of layers.
    */
   public int selectPaths(LayoutGraph g, AttributeAccessor layering, EdgeList order);
}
