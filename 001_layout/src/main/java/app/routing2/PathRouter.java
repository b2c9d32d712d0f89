package app.routing2;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import java.util.HashSet;

/**
 * Lays a path through all nodes of a graph: the order in which a planarization adds the nodes.
 * Each connected part is walked depth-first from its first node, so every node but the first of
 * its part follows one of its neighbours. Subclasses put such paths together from several graphs.
 */
public class PathRouter
{
  private Graph graph;

  public void setGraph( Graph graph )
  {
    this.graph = graph;
  }

  /**
   * Appends the nodes of the graph given to {@link #setGraph} to the path, each once.
   */
  public void routePath( EdgePath path )
  {
    HashSet seen = new HashSet();
    EdgePath stack = new EdgePath();
    for( Segment s = graph.nodes(); s.ok(); s.next() )
    {
      if( !seen.contains( s.node() ) )
      {
        stack.push( s.node() );
      }
      while( !stack.isEmpty() )
      {
        Node n = stack.pop();
        if( seen.add( n ) )
        {
          path.add( n );
          // pushed in reverse, so the first neighbour is walked first
          EdgePath next = new EdgePath();
          for( EdgeCursor ec = n.edges(); ec.ok(); ec.next() )
          {
            Edge e = ec.edge();
            if( !seen.contains( e.opposite( n ) ) )
            {
              next.push( e.opposite( n ) );
            }
          }
          while( !next.isEmpty() )
          {
            stack.push( next.pop() );
          }
        }
      }
    }
  }
}
