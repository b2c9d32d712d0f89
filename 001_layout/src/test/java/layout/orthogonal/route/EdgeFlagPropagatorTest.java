/*
 * Splits one edge of a two-node embedding whose edge pair is linked as reverses, with
 * EdgeFlagPropagator registered as split listener, and checks four edge maps on the pieces and
 * their reverses.
 */
package layout.orthogonal.route;

import static org.junit.jupiter.api.Assertions.*;

import app.core.DataMap;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import app.routing2.EdgeRef;
import org.junit.jupiter.api.Test;

class EdgeFlagPropagatorTest
{
  @Test
  void splitPiecesKeepTheSidesAndKindAndOnlyTheEndPiecesTheMark()
  {
    Graph g = new Graph();
    EdgeRef embedding = new EdgeRef( g );
    Node u = g.createNode(), v = g.createNode();
    Edge e = g.createEdge( u, v ), r = g.createEdge( v, u );
    embedding.linkEdges( e, r );
    embedding.computeFaces();
    // left holds on e, right on r, mid on both, and key 7 on e alone, so any value found on a
    // reverse piece was copied there.
    DataMap left = g.createEdgeMap(), right = g.createEdgeMap(), mid = g.createEdgeMap(), key = g.createEdgeMap();
    left.setBool( e, true );
    right.setBool( r, true );
    mid.setBool( e, true );
    mid.setBool( r, true );
    key.setInt( e, 7 );
    embedding.addSplitListener( new EdgeFlagPropagator( embedding, left, right, mid, key ) );

    // Two pieces come back here; the test takes the first as leaving u and the second as reaching
    // v.
    Edge[] pieces = embedding.splitEdge( e );
    Edge first = pieces[0], last = pieces[1];
    Edge firstBack = embedding.getReverse( first ), lastBack = embedding.getReverse( last );
    for( Edge piece : pieces )
    {
      Edge back = embedding.getReverse( piece );
      assertTrue( left.getBool( piece ) && !right.getBool( piece ) );
      assertTrue( right.getBool( back ) && !left.getBool( back ) );
      assertEquals( 7, key.getInt( piece ) );
      assertEquals( 7, key.getInt( back ) );
    }
    // the mark stays at the source end of each direction: the first piece, and the reverse of
    // the last piece, which leaves v
    assertTrue( mid.getBool( first ) );
    assertFalse( mid.getBool( last ) );
    assertTrue( mid.getBool( lastBack ) );
    assertFalse( mid.getBool( firstBack ) );
  }
}
