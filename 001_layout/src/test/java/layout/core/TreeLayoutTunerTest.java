package layout.core;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.Node;
import app.labellayout.LabelList;
import app.layout.grouping.LayoutKeys;
import app.util.MapBase;
import geom.Point;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TreeLayoutTunerTest
{
  private final LabelList g = new LabelList();

  private Node node()
  {
    Node n = g.createNode();
    g.setSize( n, 30, 30 );
    return n;
  }

  /** True if the box of a lies inside the box of b. */
  private boolean inside( Node a, Node b )
  {
    return g.getX( a ) >= g.getX( b ) && g.getY( a ) >= g.getY( b )
        && g.getX( a ) + g.getWidth( a ) <= g.getX( b ) + g.getWidth( b )
        && g.getY( a ) + g.getHeight( a ) <= g.getY( b ) + g.getHeight( b );
  }

  /** Makes grp the group of x and y. */
  private void group( Node grp, Node x, Node y )
  {
    Map<Object, Object> parent = new HashMap<>();
    parent.put( x, grp );
    parent.put( y, grp );
    g.addDataProvider( LayoutKeys.GROUP_KEY, new MapBase()
    {
      public boolean getBoolean( Object o ) { return o == grp; }
    } );
    g.addDataProvider( LayoutKeys.ID_KEY, new MapBase()
    {
      public Object get( Object o ) { return o; }
    } );
    g.addDataProvider( LayoutKeys.PARENT_KEY, new MapBase()
    {
      public Object get( Object o ) { return parent.get( o ); }
    } );
  }

  @Test
  void theGroupBoxHoldsItsMembersAndTheEdgesRunOrthogonally()
  {
    // group G holds x and y; z lies outside and points at x
    Node grp = node(), x = node(), y = node(), z = node();
    group( grp, x, y );
    Edge zx = g.createEdge( z, x );

    new TreeLayoutTuner().doLayout( g );

    assertEquals( 4, g.nodeCount() );
    assertEquals( 1, g.edgeCount() );
    assertTrue( g.contains( zx ) && zx.getSource() == z && zx.getTarget() == x );
    assertTrue( inside( x, grp ) && inside( y, grp ) );
    assertTrue( g.getX( z ) >= g.getX( grp ) + g.getWidth( grp ) || g.getX( z ) + g.getWidth( z ) <= g.getX( grp )
        || g.getY( z ) >= g.getY( grp ) + g.getHeight( grp ) || g.getY( z ) + g.getHeight( z ) <= g.getY( grp ), "z outside G" );
    Point from = null;
    for( Object o : g.getPathPoints( zx ) )
    {
      Point p = (Point) o;
      assertTrue( from == null || Math.abs( from.x - p.x ) < 1e-6 || Math.abs( from.y - p.y ) < 1e-6, from + " -> " + p );
      from = p;
    }
  }

  @Test
  void theInsetsOfTheGroupKeepItsBorderAwayFromItsMembers()
  {
    Node grp = node(), x = node(), y = node(), z = node();
    group( grp, x, y );
    AttributeAccessor insets = g.createNodeMap();
    insets.set( grp, new Insets( 30, 55, 80, 105 ) );
    g.addDataProvider( LayoutKeys.INSETS_KEY, insets );
    g.createEdge( z, x );

    new TreeLayoutTuner().doLayout( g );

    // each side at least its inset away from the boxes of the members
    double left = Math.min( g.getX( x ), g.getX( y ) ) - g.getX( grp );
    double top = Math.min( g.getY( x ), g.getY( y ) ) - g.getY( grp );
    double right = g.getX( grp ) + g.getWidth( grp ) - Math.max( g.getX( x ), g.getX( y ) ) - 30;
    double bottom = g.getY( grp ) + g.getHeight( grp ) - Math.max( g.getY( x ), g.getY( y ) ) - 30;
    assertTrue( top >= 30 && left >= 55 && bottom >= 80 && right >= 105, top + " " + left + " " + bottom + " " + right );
    // and less than a grid step (spacing 25 and node 30) beyond the gap of 40 without insets
    assertTrue( top < 30 + 95 && left < 55 + 95 && bottom < 80 + 95 && right < 105 + 95, top + " " + left + " " + bottom + " " + right );
  }

  @Test
  void nodesWithoutEdgesAreLaidOutAsComponentsOfTheirOwn()
  {
    // the component stage hands the core a graph of one node and no edge
    Node a = node(), b = node();
    Edge ab = g.createEdge( a, b );
    Node c = node();
    new TreeLayoutTuner().doLayout( g );
    assertEquals( 3, g.nodeCount() );
    assertEquals( 1, g.edgeCount() );
    assertTrue( orthogonal( ab ) && apart( a, b ) && apart( a, c ) && apart( b, c ) );
  }

  /** True if every segment of the path of e runs horizontally or vertically. */
  private boolean orthogonal( Edge e )
  {
    Point from = null;
    for( Object o : g.getPathPoints( e ) )
    {
      Point p = (Point) o;
      if( from != null && Math.abs( from.x - p.x ) > 1e-6 && Math.abs( from.y - p.y ) > 1e-6 ) return false;
      from = p;
    }
    return true;
  }

  /** True if the boxes of a and b do not overlap. */
  private boolean apart( Node a, Node b )
  {
    return g.getX( a ) >= g.getX( b ) + g.getWidth( b ) || g.getX( a ) + g.getWidth( a ) <= g.getX( b )
        || g.getY( a ) >= g.getY( b ) + g.getHeight( b ) || g.getY( a ) + g.getHeight( a ) <= g.getY( b );
  }

  @Test
  void aGroupThatNoEdgeLeavesGetsItsBoxToo()
  {
    // nothing joins G to x and y but the edge between them; z and w lie apart
    Node grp = node(), x = node(), y = node(), z = node(), w = node();
    group( grp, x, y );
    Edge xy = g.createEdge( x, y ), zw = g.createEdge( z, w );

    new TreeLayoutTuner().doLayout( g );

    assertEquals( 5, g.nodeCount() );
    assertEquals( 2, g.edgeCount() );
    assertTrue( inside( x, grp ) && inside( y, grp ) );
    assertTrue( apart( z, grp ) && apart( w, grp ) );
    assertTrue( orthogonal( xy ) && orthogonal( zw ) );
  }

  @Test
  void anEdgeAtTheGroupNodeEndsOnItsBorder()
  {
    Node grp = node(), x = node(), y = node(), z = node(), w = node();
    group( grp, x, y );
    Edge zx = g.createEdge( z, x ), wg = g.createEdge( w, grp );

    new TreeLayoutTuner().doLayout( g );

    assertTrue( g.contains( wg ) && wg.getSource() == w && wg.getTarget() == grp );
    assertTrue( inside( x, grp ) && inside( y, grp ) );
    assertTrue( apart( z, grp ) && apart( w, grp ) );
    assertTrue( orthogonal( zx ) && orthogonal( wg ) );
    Point end = g.getTargetPointAbs( wg );
    double left = g.getX( grp ), top = g.getY( grp ), right = left + g.getWidth( grp ), bottom = top + g.getHeight( grp );
    assertTrue( ( Math.abs( end.x - left ) < 1e-6 || Math.abs( end.x - right ) < 1e-6 ) && end.y >= top && end.y <= bottom
        || ( Math.abs( end.y - top ) < 1e-6 || Math.abs( end.y - bottom ) < 1e-6 ) && end.x >= left && end.x <= right, end.toString() );
  }

  @Test
  void anEdgeAtTheGroupNodeBesidePathsToTheSameNode()
  {
    // 3->G runs beside the paths of 2->3 and 1->3 that cross G's border
    Node grp = node(), n1 = node(), n2 = node(), n3 = node();
    group( grp, n1, n2 );
    Edge e23 = g.createEdge( n2, n3 ), e13 = g.createEdge( n1, n3 ), e3g = g.createEdge( n3, grp );

    new TreeLayoutTuner().doLayout( g );

    assertTrue( inside( n1, grp ) && inside( n2, grp ) && apart( n3, grp ) );
    assertTrue( orthogonal( e23 ) && orthogonal( e13 ) && orthogonal( e3g ) );
  }

  private final Map<Object, Object> parents = new HashMap<>();

  /** Nests the nodes given as (member, group) pairs. */
  private void nest( Node... memberAndGroup )
  {
    for( int i = 0; i < memberAndGroup.length; i += 2 )
    {
      parents.put( memberAndGroup[i], memberAndGroup[i + 1] );
    }
    g.addDataProvider( LayoutKeys.GROUP_KEY, new MapBase()
    {
      public boolean getBoolean( Object o ) { return parents.containsValue( o ); }
    } );
    g.addDataProvider( LayoutKeys.ID_KEY, new MapBase()
    {
      public Object get( Object o ) { return o; }
    } );
    g.addDataProvider( LayoutKeys.PARENT_KEY, new MapBase()
    {
      public Object get( Object o ) { return parents.get( o ); }
    } );
  }

  private boolean below( Object n, Object group )
  {
    for( Object p = parents.get( n ); p != null; p = parents.get( p ) )
    {
      if( p == group ) return true;
    }
    return false;
  }

  /** Lays out the graph: members inside their groups, all else apart, every edge orthogonal. */
  private void assertLaidOut()
  {
    int nodes = g.nodeCount(), edges = g.edgeCount();
    new TreeLayoutTuner().doLayout( g );
    assertEquals( nodes, g.nodeCount() );
    assertEquals( edges, g.edgeCount() );
    Node[] all = g.getNodeArray();
    for( int i = 0; i < all.length; i++ )
    {
      for( int j = i + 1; j < all.length; j++ )
      {
        Node a = all[i], b = all[j];
        assertTrue( below( a, b ) ? inside( a, b ) : below( b, a ) ? inside( b, a ) : apart( a, b ), i + " " + j );
      }
    }
    for( Edge e : g.getEdgeArray() )
    {
      assertTrue( orthogonal( e ), e.toString() );
    }
  }

  @ParameterizedTest
  @ValueSource( booleans = { false, true } )
  void aGroupOfThreeWithTwoEdgesOut( boolean fromM1 )
  {
    // the default split limit embeds with the graph splitter; G{m0,m1,m2} with m2->o3, m2->o4 or m1->o4
    Node grp = node(), m0 = node(), m1 = node(), m2 = node(), o3 = node(), o4 = node();
    nest( m0, grp, m1, grp, m2, grp );
    g.createEdge( m0, m1 );
    g.createEdge( m0, m2 );
    g.createEdge( m1, m2 );
    g.createEdge( m2, o3 );
    g.createEdge( fromM1 ? m1 : m2, o4 );
    assertLaidOut();
  }

  @Test
  @Timeout( value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
  void aNestedGroupWithAnEdgeAtItsGroupNodeBesidePaths()
  {
    // G2{G1{n0,n1}} and n4: n4->n0, n1->n4 and G1->n4 all leave G2 to n4
    Node g2 = node(), g1 = node(), n0 = node(), n1 = node(), n4 = node();
    nest( g1, g2, n0, g1, n1, g1 );
    g.createEdge( n4, n0 );
    g.createEdge( n1, n4 );
    g.createEdge( g1, n4 );
    assertLaidOut();
  }

  @Test
  void aNestedGroupBesideALeafWithEdgesThroughBothBorders()
  {
    // G2{G1{n0,n1,n2}, n3} and n4, n5: the edges out of G1 also leave G2, whose own edge is G1's join to n3
    Node g2 = node(), g1 = node(), n0 = node(), n1 = node(), n2 = node(), n3 = node(), n4 = node(), n5 = node();
    nest( g1, g2, n3, g2, n0, g1, n1, g1, n2, g1 );
    g.createEdge( n1, n5 );
    g.createEdge( n3, n5 );
    g.createEdge( n4, n1 );
    g.createEdge( n1, n2 );
    g.createEdge( n5, n0 );
    g.createEdge( n4, n2 );
    g.createEdge( n1, n0 );
    assertLaidOut();
  }

  @ParameterizedTest
  @ValueSource( strings = { "2 3 4 5 6 7 0 1", "7 6 5 4 3 2 1 0", "2 3 4 5 6 7 1 0" } )
  @Timeout( value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
  void aNestedGroupBesideALeafMadeInAnotherOrder( String order )
  {
    // the graph above (G2, G1, n0..n5) with the leaves made first or all nodes in reverse: G1's
    // join to n3 goes between the paths of the face it lies in, not by the order they were made in
    Node[] n = new Node[8];
    for( String i : order.split( " " ) )
    {
      n[Integer.parseInt( i )] = node();
    }
    nest( n[1], n[0], n[5], n[0], n[2], n[1], n[3], n[1], n[4], n[1] );
    int[][] ends = { { 3, 7 }, { 5, 7 }, { 6, 3 }, { 3, 4 }, { 7, 2 }, { 6, 4 }, { 3, 2 } };
    for( int[] e : ends )
    {
      g.createEdge( n[e[0]], n[e[1]] );
    }
    assertLaidOut();
  }

  /** True if both ends of e lie on the boxes of its nodes. */
  private boolean joined( Edge e )
  {
    Point s = g.getSourcePointAbs( e ), t = g.getTargetPointAbs( e );
    return onBox( s, e.getSource() ) && onBox( t, e.getTarget() );
  }

  private boolean onBox( Point p, Node n )
  {
    return p.x >= g.getX( n ) - 1e-6 && p.x <= g.getX( n ) + g.getWidth( n ) + 1e-6
        && p.y >= g.getY( n ) - 1e-6 && p.y <= g.getY( n ) + g.getHeight( n ) + 1e-6;
  }

  @ParameterizedTest
  @ValueSource( booleans = { false, true } )
  void aNodeWithMoreThanFourEdges( boolean grouped )
  {
    // c->l0..l4 without grouping maps, or G{c,m} with c->l0..l3, where the join of c and m is c's fifth edge
    Node grp = grouped ? node() : null, c = node(), m = grouped ? node() : null;
    if( grouped ) nest( c, grp, m, grp );
    for( int i = grouped ? 1 : 0; i < 5; i++ )
    {
      g.createEdge( c, node() );
    }
    assertLaidOut();
    for( Edge e : g.getEdgeArray() )
    {
      assertTrue( joined( e ), e.toString() );
    }
  }

  @Test
  void theInsetsOfAGroupAroundANodeWithFiveEdges()
  {
    // G{c,m} with c->l0..l3: the layout goes on in the ring splitter's graph, the insets with it
    Node grp = node(), c = node(), m = node();
    group( grp, c, m );
    AttributeAccessor insets = g.createNodeMap();
    insets.set( grp, new Insets( 30, 55, 80, 105 ) );
    g.addDataProvider( LayoutKeys.INSETS_KEY, insets );
    for( int i = 0; i < 4; i++ )
    {
      g.createEdge( c, node() );
    }

    new TreeLayoutTuner().doLayout( g );

    double left = Math.min( g.getX( c ), g.getX( m ) ) - g.getX( grp );
    double top = Math.min( g.getY( c ), g.getY( m ) ) - g.getY( grp );
    double right = g.getX( grp ) + g.getWidth( grp ) - Math.max( g.getX( c ), g.getX( m ) ) - 30;
    double bottom = g.getY( grp ) + g.getHeight( grp ) - Math.max( g.getY( c ), g.getY( m ) ) - 30;
    assertTrue( top >= 30 && left >= 55 && bottom >= 80 && right >= 105, top + " " + left + " " + bottom + " " + right );
  }

  @Test
  void aNodeWithSevenEdgesIntoTwoGroups()
  {
    // n0 -> n1..n7 with G8{n2,n6} and G9{n1,n4,n7}, n5->n1 and n4->n3: the ring of n0 bent round G8
    Node[] n = new Node[8];
    for( int i = 0; i < 8; i++ )
    {
      n[i] = node();
    }
    Node g8 = node(), g9 = node();
    nest( n[2], g8, n[6], g8, n[1], g9, n[4], g9, n[7], g9 );
    for( int i = 1; i < 8; i++ )
    {
      g.createEdge( n[0], n[i] );
    }
    g.createEdge( n[5], n[1] );
    g.createEdge( n[4], n[3] );
    assertLaidOut();
  }

  @Test
  @Timeout( value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
  void aPathIntoANestedGroupBetweenItsOwnEdges()
  {
    // G2{G1{n0}, n3} and n4: n4->n0 enters G1 between G1's own edges (n4->G1 and G1's join to n3)
    Node g2 = node(), g1 = node(), n0 = node(), n3 = node(), n4 = node();
    nest( g1, g2, n0, g1, n3, g2 );
    g.createEdge( n4, n0 );
    g.createEdge( n4, n3 );
    g.createEdge( n4, g1 );
    assertLaidOut();
  }

  @Test
  @Timeout( value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
  void aGroupNodeAndItsMemberOnDifferentNodesOfACycle()
  {
    // G{m}: m hangs at a, G at c of the cycle a-b-c; G must go into the face that m is in
    Node grp = node(), m = node(), b = node(), c = node(), a = node();
    nest( m, grp );
    g.createEdge( a, b );
    g.createEdge( a, m );
    g.createEdge( b, c );
    g.createEdge( grp, c );
    g.createEdge( c, a );
    assertLaidOut();
  }

  @Test
  @Timeout( value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
  void aMemberPlacedOnACycleBeforeItsGroupNode()
  {
    // G{m}: m hangs at a of the cycle a-c-d, b hangs at c, G at b; m comes in before G, and must go
    // into the face that b is in, the only face G can join
    Node grp = node(), a = node(), b = node(), c = node(), d = node(), m = node();
    nest( m, grp );
    g.createEdge( grp, b );
    g.createEdge( m, a );
    g.createEdge( c, a );
    g.createEdge( d, a );
    g.createEdge( d, c );
    g.createEdge( c, b );
    assertLaidOut();
  }

  @Test
  void aMemberJoinedToTwoNodesOfACycleBeforeItsGroupNode()
  {
    // G{m}: m joins a and b of the cycle a-b-c, d hangs at c, G at d; of the nodes joined to G, b
    // lies on both faces at a, and only d tells the face G can join
    Node grp = node(), b = node(), d = node(), e = node(), c = node(), a = node(), m = node();
    nest( m, grp );
    g.createEdge( c, a );
    g.createEdge( d, grp );
    g.createEdge( a, b );
    g.createEdge( a, m );
    g.createEdge( d, c );
    g.createEdge( e, d );
    g.createEdge( b, m );
    g.createEdge( b, c );
    assertLaidOut();
  }

  @Test
  @Timeout( value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
  void aNestedGroupNodeAndItsMemberOnOneSideOfEachEdgeFromOutside()
  {
    // G0{G1{m}, a, b}: the cycle a-b-m, G1 hangs at a, o outside joined to m, G1, b and a; an edge
    // from o must not close a face that holds G1 without m, or m without G1
    Node g0 = node(), g1 = node(), a = node(), b = node(), o = node(), m = node();
    nest( g1, g0, a, g0, b, g0, m, g1 );
    g.createEdge( m, o );
    g.createEdge( a, b );
    g.createEdge( o, g1 );
    g.createEdge( a, g1 );
    g.createEdge( o, b );
    g.createEdge( a, o );
    g.createEdge( a, m );
    g.createEdge( m, b );
    assertLaidOut();
  }

  @Test
  @Timeout( value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
  void aNestedGroupNodeJoinedFromOutsideIntoTheFaceOfItsMember()
  {
    // G0{G1{x}, a, b, c}: the path c-x-a-b, and o outside on the cycle o-a-b with p hanging at it;
    // G1 hangs at o and must go into the face that x is in, not only one that holds G0's nodes
    Node g0 = node(), g1 = node(), x = node(), p = node(), a = node(), o = node(), b = node(), c = node();
    nest( g1, g0, x, g1, a, g0, b, g0, c, g0 );
    g.createEdge( c, x );
    g.createEdge( o, p );
    g.createEdge( x, a );
    g.createEdge( b, a );
    g.createEdge( o, a );
    g.createEdge( g1, o );
    g.createEdge( b, o );
    assertLaidOut();
  }

  @Test
  void aPathIntoANestedGroupWhoseNodeIsOnACycle()
  {
    // G0{G1{n4}} with the cycle n2-n3-G1 and n2->n4: the piece of n2->n4 that leaves G1 for G0 goes
    // at the corner of its face before G1's first edge, that is at the end of G1's list
    Node g0 = node(), g1 = node(), n2 = node(), n3 = node(), n4 = node();
    nest( g1, g0, n4, g1 );
    g.createEdge( n2, n4 );
    g.createEdge( n3, n2 );
    g.createEdge( g1, n2 );
    g.createEdge( n3, g1 );
    assertLaidOut();
  }

  @Test
  void anEdgeAtANestedGroupNodeBetweenPathsWhoseOrderTurnsRound()
  {
    // G0{G1{n2,n4}} and n3, n5 with n4->n5, G1->n5, n2->n3, n4->n3: G1's new outer list runs the
    // other way round from the old one its own edge G1->n5 has its corner in
    Node g0 = node(), g1 = node(), n2 = node(), n3 = node(), n4 = node(), n5 = node();
    nest( g1, g0, n2, g1, n4, g1 );
    g.createEdge( n4, n5 );
    g.createEdge( g1, n5 );
    g.createEdge( n2, n3 );
    g.createEdge( n4, n3 );
    assertLaidOut();
  }

  @Test
  @Timeout( value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
  void ownEdgesOfANestedGroupWhoseOrderTurnsRound()
  {
    // G0{G2{n4,n5,n7,n8}, n9}, G1{n6} and n3: a group node's new outer list runs the other way
    // round from its old one, and its kept edges go back to their corners read backwards
    Node[] n = new Node[10];
    for( int i = 0; i < n.length; i++ ) n[i] = node();
    nest( n[2], n[0], n[9], n[0], n[4], n[2], n[5], n[2], n[7], n[2], n[8], n[2], n[6], n[1] );
    int[][] ends = { { 3, 7 }, { 5, 1 }, { 2, 1 }, { 6, 9 }, { 8, 6 }, { 2, 6 } };
    for( int[] e : ends )
    {
      g.createEdge( n[e[0]], n[e[1]] );
    }
    assertLaidOut();
  }

  @Test
  @Timeout( value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
  void twoSiblingGroupsWithOwnEdgesAmongThePathsBetweenThem()
  {
    // G0{n3}, G1{n2,n4} with G0->G1, n4->G0, n3->n2, n4->n3, G0->n2: five edges run between the two
    // group nodes, three of them G0's own, and an own edge's place is after another own edge
    Node g0 = node(), g1 = node(), n2 = node(), n3 = node(), n4 = node();
    nest( n3, g0, n2, g1, n4, g1 );
    g.createEdge( g0, g1 );
    g.createEdge( n4, g0 );
    g.createEdge( n3, n2 );
    g.createEdge( n4, n3 );
    g.createEdge( g0, n2 );
    assertLaidOut();
  }

  @Test
  void theOwnEdgesOfANestedGroupBesidePathsThroughItsParent()
  {
    // G0{G1{n4}} and n2, n3 with n2->G1, n3->n4, n3->n2, n2->n4, G1->n3: G1's own edges and the
    // paths into G1 all cross G0's border, whose order is not known yet when G1's is made
    Node g0 = node(), g1 = node(), n2 = node(), n3 = node(), n4 = node();
    nest( g1, g0, n4, g1 );
    g.createEdge( n2, g1 );
    g.createEdge( n3, n4 );
    g.createEdge( n3, n2 );
    g.createEdge( n2, n4 );
    g.createEdge( g1, n3 );
    assertLaidOut();
  }

  @Test
  void aPathFromOutsideBesideTheOwnEdgeOfANestedGroup()
  {
    // G0{G1{n3,n5,n6}, n2} and n4 with G1->n2, n4->G0, n4->n5, n6->n2, n5->n2, n3->n2 (seed 3078 of
    // the random tries): the piece of n4->n5 that leaves G1 goes right before G1's own edge, also
    // when that edge is first in G1's list, where the other paths' pieces are sorted in later
    Node g0 = node(), g1 = node(), n2 = node(), n3 = node(), n4 = node(), n5 = node(), n6 = node();
    nest( g1, g0, n2, g0, n3, g1, n5, g1, n6, g1 );
    g.createEdge( g1, n2 );
    g.createEdge( n4, g0 );
    g.createEdge( n4, n5 );
    g.createEdge( n6, n2 );
    g.createEdge( n5, n2 );
    g.createEdge( n3, n2 );
    assertLaidOut();
  }

  @Test
  void aLeafJoinedToTheGroupNodeOfAnotherGroupMeetsItsMembers()
  {
    // G0{n5} and G1{n3} with G1->n5 (seed 2004 of the random tries): n5 is joined to n4 before
    // G1->n5 comes, and went into a face of n4 that G1's member n3 is not on
    Node[] n = new Node[7];
    for( int i = 0; i < n.length; i++ )
    {
      n[i] = node();
    }
    nest( n[3], n[1], n[5], n[0] );
    int[][] ends = { { 1, 5 }, { 6, 4 }, { 5, 4 }, { 3, 4 }, { 0, 2 }, { 2, 4 }, { 6, 2 }, { 6, 5 } };
    for( int[] e : ends )
    {
      g.createEdge( n[e[0]], n[e[1]] );
    }
    assertLaidOut();
  }

  @Test
  void aFailedRunGivesTheEdgesBack()
  {
    // G0{n4, n5, G6{n7}} and G1{n2} with n3 (seed 2042 of the random tries), a graph whose split
    // embedding is not planar for the groups: the run fails after the split step has moved edges
    // onto group borders; its error comes out, not one of the clean-up, every edge is back at its
    // own ends, and the joins the run added (of G0's members, and of the closed group G6{n7} in
    // G0) are gone
    Node[] nodes = new Node[8];
    for( int i = 0; i < nodes.length; i++ )
    {
      nodes[i] = node();
    }
    nest( nodes[2], nodes[1], nodes[4], nodes[0], nodes[5], nodes[0], nodes[6], nodes[0], nodes[7], nodes[6] );
    int[][] ends = { { 4, 3 }, { 0, 3 }, { 0, 2 }, { 2, 3 }, { 2, 4 }, { 0, 1 }, { 3, 1 } };
    for( int[] e : ends )
    {
      g.createEdge( nodes[e[0]], nodes[e[1]] );
    }
    Edge[] edges = g.getEdgeArray();
    try
    {
      new TreeLayoutTuner().doLayout( g );
    }
    catch( app.core.GraphException ex )
    {
      fail( ex.toString() );
    }
    catch( RuntimeException ex )
    {
      // the layout's own error
    }
    for( int i = 0; i < ends.length; i++ )
    {
      assertTrue( g.contains( edges[i] ) && edges[i].getSource() == nodes[ends[i][0]] && edges[i].getTarget() == nodes[ends[i][1]], edges[i].toString() );
    }
    assertEquals( nodes.length, g.nodeCount() );
    assertEquals( ends.length, g.edgeCount() );
  }
}
