package app.routing;

import java.util.HashMap;
import java.util.Map;

import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import app.layout.split.EdgeDirection;
import app.layout.split.SplitContext;
import app.routing2.EdgeRef;

/**
 * A split graph made in a test: links are pairs of reverse edges with the wanted directions, the
 * out-edges of each node run clockwise, and orient() hands the directions to a split context
 * through the quarter turns between neighbouring out-edges, as a shape step would.
 */
public class SplitGraphFixture
{
  private static final EdgeDirection[] SIDES = { EdgeDirection.NORTH, EdgeDirection.EAST, EdgeDirection.SOUTH, EdgeDirection.WEST };

  public final Graph graph = new Graph();
  public final EdgeRef embedding = new EdgeRef( graph );
  public final Map<Edge, EdgeDirection> wanted = new HashMap<>();

  public void link( Node u, Node v, EdgeDirection dir )
  {
    Edge e = graph.createEdge( u, v ), r = graph.createEdge( v, u );
    embedding.linkEdges( e, r );
    wanted.put( e, dir );
    wanted.put( r, dir.getOpposite() );
  }

  /** a closed run of links, one per direction */
  public Node[] cycle( EdgeDirection... dirs )
  {
    Node[] nodes = new Node[dirs.length];
    for( int i = 0; i < nodes.length; i++ ) nodes[i] = graph.createNode();
    for( int i = 0; i < nodes.length; i++ ) link( nodes[i], nodes[( i + 1 ) % nodes.length], dirs[i] );
    return nodes;
  }

  public <T extends SplitContext> T orient( T context, Node start )
  {
    for( app.core.Segment ns = graph.nodes(); ns.ok(); ns.next() )
    {
      ns.node().sortOutEdges( ( x, y ) -> side( wanted.get( x ) ) - side( wanted.get( y ) ) );
    }
    DataMap slots = graph.createEdgeMap();
    for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      Edge edge = ec.edge();
      Edge next = edge.getNextOut() != null ? edge.getNextOut() : edge.getSource().firstOutEdge();
      slots.setInt( edge, next == edge ? 4 : ( side( wanted.get( next ) ) - side( wanted.get( edge ) ) + 4 ) % 4 );
    }
    embedding.computeFaces();
    context.setEdgeDirection( slots, start.firstOutEdge(), wanted.get( start.firstOutEdge() ) );
    return context;
  }

  private static int side( EdgeDirection d )
  {
    for( int i = 0; i < 4; i++ ) if( SIDES[i].isSameAs( d ) ) return i;
    throw new IllegalArgumentException();
  }
}
