/*
 * Tests for the graph core that check what callers of Graph can rely on. They cover node and edge
 * counts, degrees, list order and dense indices after edges and nodes are created, removed, hidden
 * and brought back, and edges that change or reverse their ends. They also cover node and edge
 * maps as the graph grows or maps are disposed, data providers, the events listeners receive, and
 * cursor movement. Each test builds its own small graph, so the tests share no state.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class GraphTest
{
  /**
   * Collects everything the cursor yields until ok() turns false, so a test can compare both the
   * members and their iteration order with one list.
   */
  private static List<Object> walk( Cursor c )
  {
    List<Object> seen = new ArrayList<>();
    for( ; c.ok(); c.next() ) seen.add( c.current() );
    return seen;
  }

  /**
   * After any change, every node and edge must sit at the array position equal to its index(), so
   * indices run from 0 with no gaps.
   */
  private static void assertDenseIndices( Graph g )
  {
    Node[] nodes = g.getNodeArray();
    for( int i = 0; i < nodes.length; i++ ) assertEquals( i, nodes[i].index() );
    Edge[] edges = g.getEdgeArray();
    for( int i = 0; i < edges.length; i++ ) assertEquals( i, edges[i].index() );
  }

  @Test
  void createRemoveHideAndReinsertKeepCountsDegreesAndIndices()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ab = g.createEdge( a, b ), ac = g.createEdge( a, c ), cb = g.createEdge( c, b );
    assertEquals( 3, g.nodeCount() );
    assertEquals( 3, g.edgeCount() );
    assertEquals( 2, a.outDegree() );
    assertEquals( 2, b.inDegree() );
    assertEquals( List.of( ab, ac ), walk( a.outEdges() ) );
    assertEquals( List.of( ab, cb ), walk( b.inEdges() ) );
    // The expected order puts c's outgoing cb before its incoming ac, although ac was created
    // first.
    assertEquals( List.of( cb, ac ), walk( c.edges() ) );
    assertSame( ac, a.getEdgeTo( c ) );
    assertNull( c.getEdgeTo( a ) );

    g.hideEdge( ab );
    assertFalse( g.contains( ab ) );
    assertEquals( 1, a.outDegree() );
    assertDenseIndices( g );
    g.reinsertEdge( ab );
    // A reinserted edge comes back at the end of its source's out list, not at its old place.
    assertEquals( List.of( ac, ab ), walk( a.outEdges() ) );
    assertDenseIndices( g );

    // Removing c also removes ac and cb, which leaves only ab, so the edge count falls from 3 to
    // 1.
    g.removeNode( c );
    assertEquals( 2, g.nodeCount() );
    assertEquals( 1, g.edgeCount() );
    assertEquals( 1, a.degree() );
    assertDenseIndices( g );
    // An edge cannot come back while one of its ends is gone, so reinsertNode(c) must come before
    // reinsertEdge(ac).
    assertThrows( GraphException.class, () -> g.reinsertEdge( ac ) );
    g.reinsertNode( c );
    g.reinsertEdge( ac );
    assertEquals( 3, g.nodeCount() );
    assertEquals( 2, g.edgeCount() );
    assertDenseIndices( g );

    // Hiding a also hides ab, which is why b's degree drops to 0.
    g.hideNode( a );
    assertEquals( 0, b.degree() );
    assertEquals( 2, g.nodeCount() );
    assertDenseIndices( g );

    // a self-loop stands in both lists of its node, but leaves and comes back once
    Edge loop = g.createEdge( b, b );
    // Hiding b takes the loop with it, and the edge count drops from 1 to 0 rather than by two.
    g.hideNode( b );
    assertEquals( 0, g.edgeCount() );
    g.reinsertNode( b );
    g.reinsertEdge( loop );
    assertEquals( List.of( loop ), walk( b.outEdges() ) );
    assertEquals( List.of( loop ), walk( b.inEdges() ) );
    g.removeNode( b );
    assertEquals( 1, g.nodeCount() );
    assertEquals( 0, g.edgeCount() );

    // removing a node without edges renumbers the nodes after it
    Node d = g.createNode();
    g.createNode();
    // The second new node was created after d, so removing d must shift it down one index.
    g.removeNode( d );
    assertDenseIndices( g );
  }

  @Test
  void changeAndReverseEdge()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge e = g.createEdge( a, b );
    // The edge leaves b entirely, with c as the new source and a as the new target.
    g.changeEdge( e, c, a );
    assertSame( c, e.getSource() );
    assertSame( a, e.getTarget() );
    assertEquals( 0, b.degree() );
    assertEquals( List.of( e ), walk( a.inEdges() ) );
    // Reversing swaps the ends back, so e moves from a's in list to its out list.
    g.reverseEdge( e );
    assertSame( a, e.getSource() );
    assertSame( c, e.getTarget() );
    assertEquals( 1, a.outDegree() );
    assertEquals( 0, a.inDegree() );
  }

  @Test
  void mapsKeepTheirValuesWhileTheGraphGrows()
  {
    Graph g = new Graph();
    Node first = g.createNode();
    AttributeAccessor names = g.createNodeMap();
    AttributeAccessor weights = g.createNodeMap();
    names.set( first, "first" );
    weights.setDouble( first, 2.5 );
    List<Node> more = new ArrayList<>();
    // Fifty extra nodes make the graph grow well past its first size while both maps already hold
    // values.
    for( int i = 0; i < 50; i++ )
    {
      Node n = g.createNode();
      more.add( n );
      weights.setInt( n, i );
      g.createEdge( first, n );
    }
    DataMap flags = g.createEdgeMap();
    Edge last = first.lastOutEdge();
    flags.setBoolean( last, true );
    assertEquals( "first", names.get( first ) );
    assertEquals( 2.5, weights.getDouble( first ) );
    assertEquals( 49, weights.getInt( more.get( 49 ) ) );
    // a later map grows the nodes' slots; the values already there stay
    AttributeAccessor later = g.createNodeMap();
    later.setInt( more.get( 49 ), 7 );
    assertEquals( 49, weights.getInt( more.get( 49 ) ) );
    g.disposeNodeMap( later );
    assertTrue( flags.getBoolean( last ) );
    assertFalse( flags.getBoolean( first.firstOutEdge() ) );

    // a hidden node keeps its values; a disposed map's slot is reused by the next map, which
    // starts empty, also for the nodes that were hidden meanwhile
    Node hidden = more.get( 1 );
    names.set( hidden, "hidden" );
    g.hideNode( hidden );
    g.disposeNodeMap( names );
    AttributeAccessor fresh = g.createNodeMap();
    g.reinsertNode( hidden );
    assertNull( fresh.get( first ) );
    assertNull( fresh.get( hidden ) );
    // The hidden node kept the weight 1 it got as loop index i = 1, even though it was hidden
    // while maps changed.
    assertEquals( 1, weights.getInt( hidden ) );
    // Only weights and fresh stay registered, since names and later were disposed.
    assertEquals( 2, g.getRegisteredNodeMaps().length );
  }

  @Test
  void dataProvidersRegisterAndUnregister()
  {
    Graph g = new Graph();
    DataMap map = g.createEdgeMap();
    g.addDataProvider( "key", map );
    assertSame( map, g.getDataProvider( "key" ) );
    assertTrue( g.getUserDataKeys().contains( "key" ) );
    g.removeDataProvider( "key" );
    assertNull( g.getDataProvider( "key" ) );
  }

  @Test
  void listenersHearRemovalsAndChanges()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode();
    Edge e = g.createEdge( a, b );
    List<Integer> types = new ArrayList<>();
    g.addListener( ev -> types.add( ev.getType() ) );
    g.reverseEdge( e );
    g.removeNode( a );
    // Reversing fires EDGE_CHANGE, and removing a fires the removal of its edge before the removal
    // of the node itself.
    assertEquals( List.of( GraphEvent.EDGE_CHANGE, GraphEvent.EDGE_REMOVAL, GraphEvent.NODE_REMOVAL ), types );
  }

  @Test
  void listenersHearAHiddenEdgeComeBack()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode();
    Edge e = g.createEdge( a, b );
    List<Integer> types = new ArrayList<>();
    g.addListener( ev -> types.add( ev.getType() ) );
    g.hideEdge( e );
    g.reinsertEdge( e );
    assertEquals( List.of( GraphEvent.EDGE_HIDING, GraphEvent.EDGE_REINSERTION ), types );
  }

  @Test
  void cursorsWalkNodesAndWrapAroundANodesEdges()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ab = g.createEdge( a, b ), ca = g.createEdge( c, a ), ac = g.createEdge( a, c );
    Segment nodes = g.nodes();
    assertEquals( 3, nodes.size() );
    assertEquals( List.of( a, b, c ), walk( nodes ) );
    nodes.toLast();
    assertSame( c, nodes.node() );
    nodes.prev();
    assertSame( b, nodes.node() );

    EdgeCursor around = a.edgesFrom( ac );
    assertSame( ac, around.edge() );
    // From ac, stepping forward with wrap reaches ab, and stepping back returns to ac.
    around.advanceWrap();
    assertSame( ab, around.edge() );
    around.retreatWrap();
    assertSame( ac, around.edge() );
    // Neighbours are listed once per edge, so c appears twice because of ca and ac.
    assertEquals( List.of( b, c, c ), walk( a.neighbors() ) );
  }
}
