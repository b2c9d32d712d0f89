package bcc;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import app.routing2.EdgeRef;
import app.routing2.GraphPreparer;
import org.junit.jupiter.api.Test;

class DefaultRerouteStrategyTest
{
  /**
   * A directed K4 fits on the two sides of its node order: no edge is left out, no block is
   * needed, and the embedding is plane with the first node of the order on the outer face. Asking
   * for the results before planarizing is an error.
   */
  @Test
  void aPlanarDirectedGraphKeepsAllItsEdges()
  {
    Graph g = new Graph();
    EdgeRef ref = new EdgeRef( g );
    EdgeOrientation orientation = new EdgeOrientation( g );
    Node[] n = new Node[4];
    for( int i = 0; i < 4; i++ ) n[i] = g.createNode();
    for( int i = 0; i < 4; i++ )
      for( int j = i + 1; j < 4; j++ ) orientation.setKind( g.createEdge( n[i], n[j] ), EdgeOrientation.KIND_FORWARD );

    DefaultRerouteStrategy strategy = new DefaultRerouteStrategy();
    strategy.setChooser( orientation );
    assertThrows( RuntimeException.class, strategy::getBlocks );

    new GraphPreparer( ref ).prepare();
    strategy.setGraph( ref );

    assertEquals( 0, strategy.getEdges().size() );
    assertEquals( 0, strategy.getBlocks().size() );
    assertEquals( 12, g.edgeCount() );
    assertTrue( ref.isPlanar() );
    assertSame( n[0], strategy.chooseTarget() );
    assertSame( n[3], strategy.chooseSource() );
    boolean outer = false;
    for( app.core.EdgeCursor ec = ref.getOuterFace().edges(); ec.ok(); ec.next() )
      outer |= ec.edge().getSource() == n[0];
    assertTrue( outer, "first node on the outer face" );
  }
}
