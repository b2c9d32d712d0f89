/*
 * Builds a fixed upward plane embedding of six nodes from string tables, then routes a new edge c
 * to d through it. Each connection is created as two directed darts. Every pair is linked as
 * reverses and gets forward and backward kinds, and faces are computed before s-d marks the outer
 * face. The test then checks that routing adds one crossing node and splits cd into two upward
 * pieces.
 */
package bcc;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.routing2.EdgeRef;
import org.junit.jupiter.api.Test;

class EdgeRouterTest
{
  /**
   * An upward plane graph: s at the bottom, t at the top, a, c, b in a row between them and d to
   * the right; each row of order lists the neighbours of a node counter-clockwise.
   */
  static final String NAMES = "sacbdt";
  /**
   * ORDER[i] lists the dart targets of node NAMES[i], so each of the 8 connections appears once
   * from each end, giving 16 darts.
   */
  static final String[] ORDER = { "dbca", "ts", "ts", "ts", "ts", "acbd" };

  Graph g = new Graph();
  Node[] n = new Node[6];
  EdgeRef ref = new EdgeRef( g );
  EdgeOrientation orientation;

  Node node( char name )
  {
    // An unknown letter gives index -1, and the array access throws.
    return n[NAMES.indexOf( name )];
  }

  void build()
  {
    for( int i = 0; i < n.length; i++ ) n[i] = g.createNode();
    for( int i = 0; i < n.length; i++ )
      for( char c : ORDER[i].toCharArray() ) g.createEdge( n[i], node( c ) );
    orientation = new EdgeOrientation( ref );
    // In each pair the first letter is the lower end: the dart going up is forward and its reverse
    // is backward.
    for( String up : new String[] { "sa", "sc", "sb", "sd", "at", "ct", "bt", "dt" } )
    {
      Edge e = node( up.charAt( 0 ) ).getEdgeTo( node( up.charAt( 1 ) ) );
      Edge r = node( up.charAt( 1 ) ).getEdgeTo( node( up.charAt( 0 ) ) );
      ref.linkEdges( e, r );
      orientation.setKind( e, EdgeOrientation.KIND_FORWARD );
      orientation.setKind( r, EdgeOrientation.KIND_BACKWARD );
    }
    orientation.setFirstOutgoing( node( 's' ), node( 's' ).getEdgeTo( node( 'd' ) ) );
    ref.computeFaces();
    ref.markOuterEdge( node( 's' ).getEdgeTo( node( 'd' ) ) );
  }

  @Test
  void anEdgeBetweenTwoFacesIsRoutedUpwardThroughOneCrossing()
  {
    build();
    assertTrue( ref.isPlanar() );
    // The graph has 6 nodes and 8 connections, so by Euler's formula it has 8 - 6 + 2 = 4 faces.
    assertEquals( 4, ref.getFaces().size() );

    Edge cd = g.createEdge( node( 'c' ), node( 'd' ) );
    orientation.setKind( cd, EdgeOrientation.KIND_FORWARD );
    // cd is created only so it can get its kind, then removed so that the router inserts it again.
    g.removeEdge( cd );

    EdgeRouter router = new EdgeRouter( ref, orientation, node( 's' ), node( 't' ) );
    EdgeList crossed = router.routeEdge( cd, new EdgeList(), new EdgeList() );

    assertEquals( 1, crossed.size() );
    Edge x = crossed.getFirst();
    assertTrue( x.getSource() == node( 'b' ) || x.getTarget() == node( 'b' ), "crossed " + x );
    // The one crossing adds a seventh node.
    assertEquals( 7, g.nodeCount() );
    assertTrue( ref.isPlanar() );
    // The crossed edge and cd each become two pieces, so there are 10 connections: 10 - 7 + 2 =
    // 5... plus cd's split gives 11 - 7 + 2 = 6 faces.
    assertEquals( 6, ref.getFaces().size() );

    // the routed edge maps to two pieces from c over the crossing to d, both pointing up
    EdgeCursor pieces = ref.edgesOf( cd );
    assertEquals( 2, pieces.size() );
    Edge first = pieces.edge();
    pieces.next();
    Edge second = pieces.edge();
    assertSame( node( 'c' ), first.getSource() );
    assertSame( first.getTarget(), second.getSource() );
    assertSame( node( 'd' ), second.getTarget() );
    for( EdgeCursor ec = g.edges(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      // Sum 3 checks that each dart and its reverse carry a forward and a backward kind, including
      // the darts made at the crossing.
      assertEquals( 3, orientation.getKind( e ) + orientation.getKind( ref.getReverse( e ) ), "kinds of " + e );
    }
    assertEquals( EdgeOrientation.KIND_FORWARD, orientation.getKind( first ) );
    assertEquals( EdgeOrientation.KIND_FORWARD, orientation.getKind( second ) );
  }
}
