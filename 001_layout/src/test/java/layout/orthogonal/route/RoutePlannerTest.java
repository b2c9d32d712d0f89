/*
 * Checks that RoutePlanner gives each dart of a planar embedding an angle and a shape string on a
 * NodeGraph. The first test uses K4, which has one node inside a triangle. It checks the number of
 * steps and the total shape length, then fixes one direction with assignEdges and calls finish and
 * commit. After that, the angles around each node sum to a full circle, reverse darts point in
 * opposite directions, bends are nodes, and each face's angle sum matches its corner count. The
 * second test presets shapes at a middle node and checks the resulting tail slots.
 */
package layout.orthogonal.route;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import app.geometry.MinCostFlowRouter;
import app.geometry.NodeGraph;
import app.layout.split.EdgeDirection;
import app.routing2.EdgeRef;
import app.routing2.FaceCursor;
import app.routing2.NodeRef;
import org.junit.jupiter.api.Test;

class RoutePlannerTest
{
  /**
   * JUnit creates a new instance for each test method, so each test starts from an empty graph and
   * embedding.
   */
  private final Graph g = new Graph();
  private final EdgeRef embedding = new EdgeRef( g );

  private void link( Node u, Node v )
  {
    // Both directions are created, and each is linked to the other as its reverse in the
    // embedding.
    embedding.linkEdges( g.createEdge( u, v ), g.createEdge( v, u ) );
  }

  /** out-edges of n clockwise towards the given nodes */
  private void order( Node n, Node... around )
  {
    List<Node> list = List.of( around );
    // Sorts by the index of each target in around, so order(a, b, d, c) leaves a's out-edges as
    // a->b, a->d, a->c.
    n.sortOutEdges( ( x, y ) -> list.indexOf( ( (Edge) x ).getTarget() ) - list.indexOf( ( (Edge) y ).getTarget() ) );
  }

  @Test
  void shapeOfK4GivesFullCirclesAtNodesClosesEveryFaceAndSplitsItsBends()
  {
    // a on top, b bottom right, c bottom left, d in the middle
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    link( a, b ); link( b, c ); link( c, a ); link( a, d ); link( b, d ); link( c, d );
    order( a, b, d, c ); order( b, c, d, a ); order( c, a, d, b ); order( d, a, b, c );
    // Faces are computed after the orders are set, because a face is traced by following the
    // out-edge order at each node.
    embedding.computeFaces();
    for( FaceCursor fc = embedding.getFaces(); fc.ok(); fc.next() )
    {
      boolean touchesD = false;
      // In this drawing, the triangle a-b-c traced on the outside is the only face with no dart
      // leaving d, so it becomes the outer face.
      for( EdgeCursor ec = fc.getFace().edges(); ec.ok(); ec.next() ) touchesD |= ec.edge().getSource() == d;
      if( !touchesD ) embedding.setOuterFace( fc.getFace() );
    }
    NodeGraph context = new NodeGraph( embedding, null, null, null );
    DataMap costs = g.createEdgeMap(), slots = g.createEdgeMap();
    // Every edge gets a cost of 1 in the map passed as target map; the tail map stays empty for
    // the planner to fill.
    for( EdgeCursor ec = g.edges(); ec.ok(); ec.next() ) costs.setInt( ec.edge(), 1 );

    RoutePlanner planner = new RoutePlanner();
    planner.setContext( context );
    planner.setTargetMap( costs );
    planner.setTailMap( slots );
    planner.setCostModel( new MinCostFlowRouter() );
    planner.assign();
    // K4 cannot be drawn without bends, and the planner reports 4 steps for it.
    assertEquals( 4, planner.getStepCount() );
    int pieces = 0;
    for( EdgeCursor ec = g.edges(); ec.ok(); ec.next() ) pieces += context.getShape( ec.edge() ).length();
    // There are 12 darts (6 edges times 2). The 8 characters beyond one per dart go with the 4
    // steps; after commit, each shape is one character long and there are 4 bend nodes.
    assertEquals( 12 + 2 * 4, pieces );

    // assignEdges sets the direction of a's first out-edge to EAST, and its shape then starts with
    // '>'.
    context.assignEdges( slots, a.firstOutEdge(), EdgeDirection.EAST );
    assertTrue( EdgeDirection.EAST.isSameAs( context.getDirection( a.firstOutEdge() ) ) );
    assertEquals( '>', context.getShape( a.firstOutEdge() ).charAt( 0 ) );
    context.finish();
    // commit turns the bends into nodes, so the graph grows from 4 to 8 nodes.
    context.commit();

    int bends = 0;
    for( app.core.Segment ns = g.nodes(); ns.ok(); ns.next() )
    {
      Node n = ns.node();
      if( context.isBend( n ) ) bends++;
      int sum = 0;
      for( EdgeCursor ec = n.outEdges(); ec.ok(); ec.next() )
      {
        Edge e = ec.edge();
        sum += context.getAngle( e );
        assertTrue( context.getDirection( e ).getOpposite().isSameAs( context.getDirection( context.getReverse( e ) ) ) );
        assertEquals( 1, context.getShape( e ).length() );
      }
      // Angles are counted in quarter turns, so 4 is a full circle around each node, bend nodes
      // included.
      assertEquals( 4, sum, n.toString() );
    }
    assertEquals( 4, bends );
    assertEquals( 8, g.nodeCount() );
    for( FaceCursor fc = embedding.getFaces(); fc.ok(); fc.next() )
    {
      NodeRef face = fc.getFace();
      int corners = 0, sum = 0;
      for( EdgeCursor ec = face.edges(); ec.ok(); ec.next() )
      {
        corners++;
        sum += context.getAngle( ec.edge() );
      }
      // For a face with k corners, an inner face sums to 2k-4 and the outer face to 2k+4; for
      // example, an inner rectangle has 4 corners of 1 each, giving 4 = 2*4-4.
      assertEquals( face == embedding.getOuterFace() ? 2 * corners + 4 : 2 * corners - 4, sum );
    }
  }

  @Test
  void presetFirstSidesKeepTheirAnglesAndTheCirclesStayFull()
  {
    // a path a - b - c whose shapes leave b southwards to a and eastwards to c
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    link( a, b ); link( b, c );
    embedding.computeFaces();
    NodeGraph context = new NodeGraph( embedding, null, null, null );
    // The test does not depend on which out-edge of b comes first: ba is whichever one points to
    // a.
    Edge ba = b.firstOutEdge().getTarget() == a ? b.firstOutEdge() : b.firstOutEdge().getNextOut();
    // bc is the other out-edge of b, wrapping round to the first edge when ba is the last.
    Edge bc = ba.getNextOut() != null ? ba.getNextOut() : b.firstOutEdge();
    // The preset shapes make b's edge to a leave southwards and its edge to c leave eastwards.
    context.setShape( ba, "_" );
    context.setShape( bc, ">" );
    DataMap costs = g.createEdgeMap(), slots = g.createEdgeMap();
    for( EdgeCursor ec = g.edges(); ec.ok(); ec.next() ) costs.setInt( ec.edge(), 1 );
    RoutePlanner planner = new RoutePlanner();
    planner.setContext( context );
    planner.setTargetMap( costs );
    planner.setTailMap( slots );
    // No cost model is set here; the shapes are already fixed, so the planner only has to fill the
    // tail map.
    planner.assign();
    // clockwise from south to east are three quarter turns, from east back to south one
    assertEquals( 3, slots.getInt( ba ) );
    assertEquals( 1, slots.getInt( bc ) );
    // The reverse of ba is a's only out-edge, so it takes a full circle of 4.
    assertEquals( 4, slots.getInt( context.getReverse( ba ) ) );
    // A straight path with preset sides needs no extra steps.
    assertEquals( 0, planner.getStepCount() );
  }
}
