package layout.orthogonal.route;

import app.core.Edge;

/**
 * Hears GroupRouter replace an edge by its traces and restore it.
 */
public interface RouteListener
{
  void beforeRoute( Edge edge, Edge[] traces );

  void afterRoute( Edge[] traces, Edge edge );
}
