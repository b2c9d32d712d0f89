package app.routing2;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Graph;

/**
 * Lets the graph of an embedding hold one edge per pair while it is planarized: prepare gives
 * every edge a reverse (see {@link EdgeRef#registerEdge}) and hides the reverse edges; restore
 * brings back those whose edge is in the graph while they are not.
 */
public class GraphPreparer
{
  private EdgeRef embedding;

  private EdgeList hidden = new EdgeList();

  public GraphPreparer( EdgeRef embedding )
  {
    this.embedding = embedding;
  }

  public void prepare()
  {
    Graph graph = embedding.getGraph();
    Edge[] edges = graph.getEdgeArray();
    for( int i = 0; i < edges.length; i++ )
    {
      if( !embedding.isReversed( edges[i] ) )
      {
        embedding.registerEdge( edges[i] );
      }
    }
    for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      if( embedding.isReversed( ec.edge() ) )
      {
        hidden.add( ec.edge() );
        graph.hideEdge( ec.edge() );
      }
    }
  }

  public void restore()
  {
    Graph graph = embedding.getGraph();
    for( EdgeCursor ec = hidden.cursor(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      // an edge split meanwhile has no reverse any more
      Edge partner = embedding.getReverse( e );
      if( partner != null && !graph.contains( e ) && graph.contains( partner ) )
      {
        graph.reinsertEdge( e );
      }
    }
    hidden.clear();
  }
}
