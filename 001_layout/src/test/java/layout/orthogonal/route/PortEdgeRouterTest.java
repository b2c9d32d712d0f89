/*
 * Checks how PortEdgeRouter cuts the cyclic order of out-edges around a node into runs, stored per
 * node as a DoublyLinkedList of RoutePath in the node map given to routeEdges. Each test builds a
 * split graph, orients it, assigns port sides with a fixed flag through the SplitContext and first
 * outgoing edges through an EdgeOrientation. It then calls setContext, setPortInfo and routeEdges
 * in that order. The first test also checks which port sides survive routing and the step count
 * and penalty of each run.
 */
package layout.orthogonal.route;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import app.core.AttributeAccessor;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.Node;
import app.layout.orthogonal.geometry.RoutePath;
import app.layout.split.EdgeDirection;
import app.layout.split.SplitContext;
import app.routing.SplitGraphFixture;
import bcc.EdgeOrientation;
import org.junit.jupiter.api.Test;

class PortEdgeRouterTest
{
  @Test
  void aNodeIsCutIntoRunsOfOnePortSideAndOnlyFixedPortsKeepTheirSide()
  {
    SplitGraphFixture split = new SplitGraphFixture();
    Node v = split.graph.createNode(), a = split.graph.createNode(), b = split.graph.createNode();
    Node c = split.graph.createNode(), d = split.graph.createNode();
    split.link( v, a, EdgeDirection.NORTH );
    split.link( v, b, EdgeDirection.EAST );
    split.link( v, c, EdgeDirection.SOUTH );
    split.link( v, d, EdgeDirection.WEST );
    // The next line reads v's out-edges as north, east, south, west, so it relies on orient
    // leaving them in the order they were linked.
    SplitContext context = split.orient( new SplitContext( split.embedding ), v );
    Edge north = v.firstOutEdge(), east = north.getNextOut(), south = east.getNextOut(), west = south.getNextOut();
    // The third argument marks a port as fixed; east is the only free one, and south and west
    // share the side "_".
    context.setPortSide( north, "^", true );
    context.setPortSide( east, ">", false );
    context.setPortSide( south, "_", true );
    context.setPortSide( west, "_", true );
    // Only v and b get a first outgoing edge; a gets none, which is why its list stays empty at
    // the end.
    EdgeOrientation kinds = new EdgeOrientation( split.embedding );
    kinds.setFirstOutgoing( v, north );
    Edge back = b.firstOutEdge();
    // b's only out-edge is the one created by linking v to b, and it has no port side set.
    kinds.setFirstOutgoing( b, back );

    PortEdgeRouter router = new PortEdgeRouter();
    router.setContext( context );
    router.setPortInfo( kinds );
    AttributeAccessor paths = split.graph.createNodeMap();
    router.routeEdges( paths );

    // The free side of east is cleared by routing, while the fixed side of west is kept.
    assertNull( context.getPortSide( east ) );
    assertEquals( "_", context.getPortSide( west ) );
    DoublyLinkedList quads = (DoublyLinkedList) paths.get( v );
    // Each run starts and ends at an edge with a fixed port, and the end of one run is the start
    // of the next, so the three runs go once around v. The free east edge lies inside the first
    // run.
    assertEquals( 3, quads.size() );
    // north to the first south port, the two south ports, the last south port back to north
    Edge[][] runs = { { north, east, south }, { south, west }, { west, north } };
    int[] steps = { 1, 2, 2 };
    for( int i = 0; i < 3; i++ )
    {
      RoutePath quad = (RoutePath) quads.get( i );
      assertEquals( List.of( runs[i] ), List.of( quad.getEdges().toEdgeArray() ) );
      assertEquals( steps[i], quad.getSteps() );
      assertEquals( 0, quad.getPenalty() );
    }
    // a node without ports is one run round the whole node; one without a first edge gets none
    RoutePath round = (RoutePath) ( (DoublyLinkedList) paths.get( b ) ).get( 0 );
    assertEquals( List.of( back, back ), List.of( round.getEdges().toEdgeArray() ) );
    assertEquals( 3, round.getSteps() );
    assertEquals( 5000, round.getPenalty() );
    assertTrue( ( (DoublyLinkedList) paths.get( a ) ).isEmpty() );
  }

  @Test
  void aNodeWhoseFirstEdgeHasNoFixedPortIsCutAtItsFixedPorts()
  {
    SplitGraphFixture split = new SplitGraphFixture();
    Node v = split.graph.createNode(), a = split.graph.createNode(), b = split.graph.createNode();
    split.link( v, a, EdgeDirection.NORTH );
    split.link( v, b, EdgeDirection.SOUTH );
    SplitContext context = split.orient( new SplitContext( split.embedding ), v );
    Edge north = v.firstOutEdge(), south = north.getNextOut();
    // Here the first edge is free and only south is fixed.
    context.setPortSide( north, "^", false );
    context.setPortSide( south, "_", true );
    EdgeOrientation kinds = new EdgeOrientation( split.embedding );
    kinds.setFirstOutgoing( v, north );

    PortEdgeRouter router = new PortEdgeRouter();
    router.setContext( context );
    router.setPortInfo( kinds );
    AttributeAccessor paths = split.graph.createNodeMap();
    router.routeEdges( paths );

    // the run starts at the free first edge and is cut at the south port
    DoublyLinkedList quads = (DoublyLinkedList) paths.get( v );
    // There are two runs even though only one port is fixed, because the run also starts at v's
    // first edge north.
    assertEquals( 2, quads.size() );
    assertEquals( List.of( north, south ), List.of( ( (RoutePath) quads.get( 0 ) ).getEdges().toEdgeArray() ) );
    assertEquals( List.of( south, north ), List.of( ( (RoutePath) quads.get( 1 ) ).getEdges().toEdgeArray() ) );
  }
}
