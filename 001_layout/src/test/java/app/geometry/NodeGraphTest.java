package app.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import app.layout.split.EdgeDirection;
import app.routing2.EdgeRef;
import app.routing2.FaceCursor;
import org.junit.jupiter.api.Test;

class NodeGraphTest
{
  private static final EdgeDirection[] SIDES = { EdgeDirection.NORTH, EdgeDirection.EAST, EdgeDirection.SOUTH, EdgeDirection.WEST };

  private final Graph g = new Graph();
  private final EdgeRef embedding = new EdgeRef( g );
  private final Map<Edge, EdgeDirection> wanted = new HashMap<>();

  private void link( Node u, Node v, EdgeDirection dir )
  {
    Edge e = g.createEdge( u, v ), r = g.createEdge( v, u );
    embedding.linkEdges( e, r );
    wanted.put( e, dir );
    wanted.put( r, dir.getOpposite() );
  }

  private static int side( EdgeDirection d )
  {
    for( int i = 0; i < 4; i++ ) if( SIDES[i].isSameAs( d ) ) return i;
    throw new IllegalArgumentException();
  }

  @Test
  void cornerAnglesMakeFullCirclesAtNodesAndCloseEveryFace()
  {
    // box a (a1..a4) with ports p, q on its right side, linked east to ports r, s of box b
    EdgeDirection n = EdgeDirection.NORTH, e = EdgeDirection.EAST, s = EdgeDirection.SOUTH, w = EdgeDirection.WEST;
    Node a1 = g.createNode(), a2 = g.createNode(), p = g.createNode(), q = g.createNode(), a3 = g.createNode(), a4 = g.createNode();
    Node b1 = g.createNode(), b2 = g.createNode(), b3 = g.createNode(), b4 = g.createNode(), r = g.createNode(), t = g.createNode();
    link( a1, a2, e ); link( a2, p, s ); link( p, q, s ); link( q, a3, s ); link( a3, a4, w ); link( a4, a1, n );
    link( b1, b2, e ); link( b2, b3, s ); link( b3, b4, w ); link( b4, t, n ); link( t, r, n ); link( r, b1, n );
    link( p, r, e ); link( q, t, e );
    DataMap slots = g.createEdgeMap();
    for( app.core.Segment ns = g.nodes(); ns.ok(); ns.next() )
    {
      ns.node().sortOutEdges( ( x, y ) -> side( wanted.get( x ) ) - side( wanted.get( y ) ) );
    }
    for( EdgeCursor ec = g.edges(); ec.ok(); ec.next() )
    {
      Edge edge = ec.edge();
      Edge next = edge.getNextOut() != null ? edge.getNextOut() : edge.getSource().firstOutEdge();
      slots.setInt( edge, ( side( wanted.get( next ) ) - side( wanted.get( edge ) ) + 4 ) % 4 );
    }
    embedding.computeFaces();
    NodeGraph graph = new NodeGraph( embedding, null, null );
    graph.setEdgeDirection( slots, a1.firstOutEdge(), wanted.get( a1.firstOutEdge() ) );

    for( app.core.Segment ns = g.nodes(); ns.ok(); ns.next() )
    {
      int sum = 0;
      for( EdgeCursor ec = ns.node().outEdges(); ec.ok(); ec.next() ) sum += graph.getAngle( ec.edge() );
      assertEquals( 4, sum );
    }
    Set<Node> boxA = Set.of( a1, a2, p, q, a3, a4 );
    int faces = 0;
    for( FaceCursor fc = graph.nodes(); fc.ok(); fc.next() )
    {
      int corners = 0, sum = 0;
      Set<Node> nodes = new HashSet<>();
      for( EdgeCursor ec = fc.getFace().edges(); ec.ok(); ec.next() )
      {
        corners++;
        sum += graph.getAngle( ec.edge() );
        nodes.add( ec.edge().getSource() );
      }
      // the inside of a face has 2n - 4 quarter turns, the outer face 2n + 4
      boolean outer = corners == 12;
      assertEquals( outer ? 2 * corners + 4 : 2 * corners - 4, sum );
      if( corners == 6 && nodes.contains( a1 ) ) assertEquals( boxA, nodes );
      faces++;
    }
    assertEquals( 4, faces );
  }
}
