package layout.routing;

import app.core.AttributeAccessor;
import app.core.EdgePath;
import app.labellayout.LayoutGraph;

/**
 * Orders the nodes within each layer of a layered graph.
 */
public interface NodeSequencer
{
  /**
   * Returns one list of nodes per layer, in their order within the layer.
   */
  public EdgePath[] sequence( LayoutGraph graph, AttributeAccessor layerIndex, int layerCount );
}
