package app.routing2;

import app.graph.flow.PlanarEmbedder;

/**
 * A step that routes the edges of a planarization context into the embedding it is given.
 */
public interface RoutingStage
{
  void initialize( PlanarEmbedder context );

  void setMonitor( EdgeRef monitor );

  void routeEdges();

  void reset();
}
