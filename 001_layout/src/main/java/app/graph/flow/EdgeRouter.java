package app.graph.flow;

import app.core.EdgeList;
import app.graph.routing2.RoutingBase;
import app.routing2.PathRouter;

/**
 * The default router of {@link EdgeRoutingLayouter}: embeds the whole graph of the context at
 * once, in the embedding of the context, group by group from the innermost, taking the nodes
 * depth-first. The edges left out, and the self-loops, are the ones to insert afterwards.
 */
public class EdgeRouter extends RoutingBase implements Router
{
  private EdgeList edges = new EdgeList();

  public void route( PlanarEmbedder context )
  {
    router = new PathRouter();
    router.setGraph( context.getGraph() );
    tree = context.getTypeMap();
    prepare( context.getPlanarizer() );
    edges = collectResults();
  }

  public EdgeList getEdges()
  {
    return edges;
  }
}
