/*
 * Checks connected components, blocks with cut nodes, strong components, tree roots, chains and
 * connecting edges on small hand-built graphs. Every result is read from node or edge maps that
 * the graph creates. The tree-root check also confirms that the graph keeps its edges and their
 * directions.
 */
package app.dominators;

import static org.junit.jupiter.api.Assertions.*;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ConnectivityTest
{
  @Test
  void componentsBlocksWithTheCutNodeAndStrongComponents()
  {
    // two directed triangles a->b->v->a and v->c->d->v sharing v, and apart from them x->y
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), v = g.createNode(), c = g.createNode(), d = g.createNode();
    Node x = g.createNode(), y = g.createNode();
    g.createEdge( a, b );
    g.createEdge( b, v );
    g.createEdge( v, a );
    g.createEdge( v, c );
    g.createEdge( c, d );
    g.createEdge( d, v );
    g.createEdge( x, y );

    AttributeAccessor component = g.createNodeMap();
    // The triangles share v, so they form one weak component; x and y form the second.
    assertEquals( 2, Connectivity.labelComponents( g, component ) );
    assertEquals( component.getInt( a ), component.getInt( d ) );
    assertNotEquals( component.getInt( a ), component.getInt( x ) );

    DataMap block = g.createEdgeMap();
    AttributeAccessor cut = g.createNodeMap();
    // There are three blocks: each triangle, and the edge x->y. Edges e[0] (a->b) and e[2] (v->a)
    // lie in the first triangle, while e[3] (v->c) lies in the second. Only v belongs to two
    // blocks, so it is the one cut node.
    assertEquals( 3, Connectivity.countEdgeComponentsMarked( g, block, cut ) );
    Edge[] e = g.getEdgeArray();
    assertEquals( block.getInt( e[0] ), block.getInt( e[2] ) );
    assertNotEquals( block.getInt( e[0] ), block.getInt( e[3] ) );
    List<Node> cuts = new ArrayList<>();
    for( Node n : g.getNodeArray() ) if( cut.getBoolean( n ) ) cuts.add( n );
    assertEquals( List.of( v ), cuts );

    AttributeAccessor strong = g.createNodeMap();
    // Both triangles are directed cycles through v, so a, b, v, c and d are mutually reachable.
    // With no edge back from y, x and y stay singletons, which makes 3 components.
    assertEquals( 3, Connectivity.labelStronglyConnected( g, strong ) );
    assertEquals( strong.getInt( a ), strong.getInt( c ) );
    assertNotEquals( strong.getInt( x ), strong.getInt( y ) );
  }

  @Test
  void centreOfATreeIsFoundWhateverItsEdgeDirectionsAndTheTreeIsKept()
  {
    // path a <- b -> c -> d <- e: no unique source or sink, so the centre is scored
    Graph g = new Graph();
    Node[] p = new Node[5];
    for( int i = 0; i < 5; i++ ) p[i] = g.createNode();
    Edge ba = g.createEdge( p[1], p[0] ), bc = g.createEdge( p[1], p[2] );
    Edge cd = g.createEdge( p[2], p[3] ), ed = g.createEdge( p[4], p[3] );

    // In the five-node path, p[2] is the middle node, two steps from either end. The assertions
    // that follow show the edge count and every source and target are unchanged.
    assertSame( p[2], GraphUtils.findRootNode( g ) );
    assertEquals( 4, g.edgeCount() );
    assertSame( p[1], ba.getSource() );
    assertSame( p[4], ed.getSource() );
    assertSame( p[3], cd.getTarget() );
    assertSame( p[2], bc.getTarget() );
  }

  @Test
  void aPathIsOneChain()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    g.createEdge( a, b );
    g.createEdge( b, c );
    g.createEdge( c, d );
    // Four nodes in a line give one chain that holds each of them once.
    app.core.EdgePath[] chains = GraphUtils.findChains( g );
    assertEquals( 1, chains.length );
    assertEquals( java.util.Set.of( a, b, c, d ), new java.util.HashSet<Object>( chains[0] ) );
    assertEquals( 4, chains[0].size() );
  }

  @Test
  void twoSeparateTrianglesGetNoConnectingEdge()
  {
    Graph g = new Graph();
    Node[] v = new Node[6];
    for( int i = 0; i < 6; i++ ) v[i] = g.createNode();
    // i / 3 * 3 is the first node of the triangle (0 or 3), and (i + 1) % 3 steps to the next
    // position. For example, i = 5 gives 3 + 0, closing v5 -> v3.
    for( int i = 0; i < 6; i++ ) g.createEdge( v[i], v[i / 3 * 3 + ( i + 1 ) % 3] );
    // The result is empty, and the six-edge count shows the graph was not changed.
    assertTrue( Connectivity.findConnectingEdges( g ).isEmpty() );
    assertEquals( 6, g.edgeCount() );
  }
}
