package app.graph.routing2;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import app.routing2.EdgeRef;
import app.routing2.NodeRef;
import app.routing2.PathRouter;

/**
 * Finds a planar subgraph of a graph together with its embedding. The nodes are taken in the
 * order of the path that {@link #router} lays through the graph, and each edge is put back, with
 * its reverse, once both its ends are reached: always when it joins two parts not joined yet,
 * else only into a face that both its ends bound. The edges that fit nowhere stay out of the
 * graph; {@link #collectResults} hands them out.
 */
public abstract class RoutingBase
{
  protected PathRouter router;

  private EdgeList results = new EdgeList();

  /**
   * Embeds the graph of the given embedding as far as it stays planar. The reverse edges made here
   * are marked pending in the embedding, in the order they are made.
   */
  protected void prepare( EdgeRef edgeRef )
  {
    Graph graph = edgeRef.getGraph();
    results.clear();
    EdgePath path = new EdgePath();
    router.routePath( path );
    // nodes the path misses come after it
    final HashMap rank = new HashMap();
    for( Segment s = path.cursor(); s.ok(); s.next() )
    {
      if( !rank.containsKey( s.node() ) )
      {
        rank.put( s.node(), Integer.valueOf( rank.size() ) );
      }
    }
    for( Segment s = graph.nodes(); s.ok(); s.next() )
    {
      if( !rank.containsKey( s.node() ) )
      {
        rank.put( s.node(), Integer.valueOf( rank.size() ) );
      }
    }
    // an edge comes when its later end is reached, and before the longer ones among those
    Edge[] edges = graph.getEdgeArray();
    Arrays.sort( edges, new Comparator()
    {
      public int compare( Object o1, Object o2 )
      {
        int[] r1 = ranks( (Edge) o1 );
        int[] r2 = ranks( (Edge) o2 );
        return r1[1] != r2[1] ? r1[1] - r2[1] : r2[0] - r1[0];
      }

      int[] ranks( Edge e )
      {
        int a = ( (Integer) rank.get( e.getSource() ) ).intValue();
        int b = ( (Integer) rank.get( e.getTarget() ) ).intValue();
        return new int[] { Math.min( a, b ), Math.max( a, b ) };
      }
    } );
    for( int i = 0; i < edges.length; i++ )
    {
      graph.removeEdge( edges[i] );
    }
    // the part of each node, as a union-find forest
    HashMap part = new HashMap();
    for( int i = 0; i < edges.length; i++ )
    {
      Edge e = edges[i];
      Node u = e.getSource();
      Node v = e.getTarget();
      if( u == v )
      {
        results.add( e );
      }
      else if( find( part, u ) != find( part, v ) )
      {
        part.put( find( part, u ), find( part, v ) );
        graph.addEdge( e );
        reverse( edgeRef, e );
        edgeRef.computeFaces();
      }
      else
      {
        Edge[] corners = findCorners( edgeRef, u, v );
        if( corners == null )
        {
          results.add( e );
        }
        else
        {
          NodeRef face = edgeRef.getFace( corners[0] );
          graph.addEdge( e );
          reverse( edgeRef, e );
          edgeRef.splitFace( face, e, corners[0], corners[1] );
        }
      }
    }
  }

  /**
   * The edges left out of the planar subgraph by the last {@link #prepare}, self-loops included.
   */
  protected EdgeList collectResults()
  {
    return new EdgeList( results.cursor() );
  }

  /**
   * Puts the reverse of an edge in the graph and marks it pending; a reverse the embedding knows
   * from before is put back instead of made anew.
   */
  private static void reverse( EdgeRef edgeRef, Edge e )
  {
    Edge r = edgeRef.getReverse( e );
    if( r != null && !edgeRef.getGraph().contains( r ) )
    {
      edgeRef.getGraph().addEdge( r );
    }
    else
    {
      r = edgeRef.registerEdge( e );
    }
    edgeRef.setPending( r, true );
  }

  /**
   * Looks for a face that both nodes bound, and returns an edge of it that enters u and one that
   * enters v; null if there is none.
   */
  private static Edge[] findCorners( EdgeRef edgeRef, Node u, Node v )
  {
    for( EdgeCursor ec = u.outEdges(); ec.ok(); ec.next() )
    {
      Edge inU = null;
      Edge inV = null;
      for( EdgeCursor fc = edgeRef.getFace( ec.edge() ).edges(); fc.ok(); fc.next() )
      {
        if( fc.edge().getTarget() == u )
        {
          inU = fc.edge();
        }
        else if( fc.edge().getTarget() == v )
        {
          inV = fc.edge();
        }
      }
      if( inU != null && inV != null )
      {
        return new Edge[] { inU, inV };
      }
    }
    return null;
  }

  private static Object find( HashMap part, Object n )
  {
    Object p = part.get( n );
    if( p == null )
    {
      return n;
    }
    Object root = find( part, p );
    part.put( n, root );
    return root;
  }
}
