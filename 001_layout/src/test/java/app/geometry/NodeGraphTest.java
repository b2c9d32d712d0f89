/*
 * Builds two rectangular boxes of nodes, joined by two east-pointing links, with
 * `SplitGraphFixture`, which records a compass direction for every link. It then orients a
 * `NodeGraph` from a1 and checks the quarter-turn angles that graph gives each edge. The angles
 * must add up to a full circle of 4 at every node, and each face's angles must match its corner
 * count.
 */
package app.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import app.layout.split.EdgeDirection;
import app.routing.SplitGraphFixture;
import app.routing2.FaceCursor;
import org.junit.jupiter.api.Test;

class NodeGraphTest
{
  private final SplitGraphFixture split = new SplitGraphFixture();
  private final Graph g = split.graph;

  @Test
  void cornerAnglesMakeFullCirclesAtNodesAndCloseEveryFace()
  {
    // box a (a1..a4) with ports p, q on its right side, linked east to ports r, t of box b
    EdgeDirection n = EdgeDirection.NORTH, e = EdgeDirection.EAST, s = EdgeDirection.SOUTH, w = EdgeDirection.WEST;
    Node a1 = g.createNode(), a2 = g.createNode(), p = g.createNode(), q = g.createNode(), a3 = g.createNode(), a4 = g.createNode();
    Node b1 = g.createNode(), b2 = g.createNode(), b3 = g.createNode(), b4 = g.createNode(), r = g.createNode(), t = g.createNode();
    // Box a runs a1 east to a2, south through p and q to a3, west to a4 and north back to a1; box
    // b is built the same way with r and t on its left side.
    split.link( a1, a2, e ); split.link( a2, p, s ); split.link( p, q, s ); split.link( q, a3, s );
    split.link( a3, a4, w ); split.link( a4, a1, n );
    split.link( b1, b2, e ); split.link( b2, b3, s ); split.link( b3, b4, w ); split.link( b4, t, n );
    split.link( t, r, n ); split.link( r, b1, n );
    split.link( p, r, e ); split.link( q, t, e );
    NodeGraph graph = split.orient( new NodeGraph( split.embedding, null, null, null ), a1 );

    for( app.core.Segment ns = g.nodes(); ns.ok(); ns.next() )
    {
      int sum = 0;
      // The angles of a node's out-edges must total 4 quarter turns, one full circle.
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
      // A 6-corner face that holds a1 has to be box a's own inside and not box b's.
      if( corners == 6 && nodes.contains( a1 ) ) assertEquals( boxA, nodes );
      faces++;
    }
    // 12 nodes and 14 edges give F = 2 - 12 + 14 = 4 faces.
    assertEquals( 4, faces );
  }
}
