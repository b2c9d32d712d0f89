/*
 * Checks that RoutingConfig.doLayout places the nodes of a LabelList in layers running downwards
 * and routes edges orthogonally, while honouring sequence constraints, nested groups, strong side
 * ports, edge group ids and port candidates. Each test builds a fresh graph of 30 by 30 nodes,
 * registers data providers under layout keys, runs a layout, and reads positions and routes back
 * from the same graph. The nest and candidates helpers set up grouping and candidate providers,
 * and route flattens an edge into the point list that assertOrthogonal and the border checks walk.
 * Every provider and the constraint factory is set up before doLayout is called.
 */
package layout.hierarchic.sequencing;

import static org.junit.jupiter.api.Assertions.*;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.Node;
import app.labellayout.EdgePath;
import app.labellayout.LabelList;
import geom.Point;
import org.junit.jupiter.api.Test;

class RoutingConfigTest
{
  /** Groups by the grouping keys: each node given before a group is a member of it. */
  private static void nest( LabelList g, Node... memberAndGroup )
  {
    // Arguments are read in pairs, member at even index and group after it, so nest(g, k1, i, i,
    // j) records k1 in i and i in j; an odd count throws ArrayIndexOutOfBoundsException, and a
    // member given twice keeps only its last group.
    java.util.Map parents = new java.util.HashMap();
    for( int k = 0; k < memberAndGroup.length; k += 2 ) parents.put( memberAndGroup[k], memberAndGroup[k + 1] );
    g.addDataProvider( app.layout.grouping.LayoutKeys.GROUP_KEY, new app.util.MapBase()
    {
      // A node is a group exactly when some pair names it as the group, so a group needs at least
      // one member to count; containsValue scans every entry on each call.
      public boolean getBoolean( Object n ) { return parents.containsValue( n ); }
    } );
    g.addDataProvider( app.layout.grouping.LayoutKeys.ID_KEY, new app.util.MapBase()
    {
      // Each node serves as its own id, so the group nodes stored as parents match ids without any
      // lookup table.
      public Object get( Object n ) { return n; }
    } );
    g.addDataProvider( app.layout.grouping.LayoutKeys.PARENT_KEY, new app.util.MapBase()
    {
      // Nodes that never appear as a member get null and so sit at top level.
      public Object get( Object n ) { return parents.get( n ); }
    } );
  }

  /** The whole route of the edge: source port, bends, target port, in absolute coordinates. */
  private static Point[] route( LabelList g, Edge e )
  {
    EdgePath path = g.getEdgePath( e );
    // Two slots more than the bends hold the two end points, so an edge with two bends gives four
    // points and three segments.
    Point[] points = new Point[path.getPointCount() + 2];
    points[0] = g.getSourcePointAbs( e );
    for( int i = 0; i < path.getPointCount(); i++ ) points[i + 1] = path.getPoint( i );
    points[points.length - 1] = g.getTargetPointAbs( e );
    return points;
  }

  private static void assertOrthogonal( LabelList g, Edge e )
  {
    Point[] p = route( g, e );
    // A segment passes when its x or its y values differ by less than 1e-6; an edge with no bends
    // is checked as the single segment from source to target.
    for( int i = 1; i < p.length; i++ )
    {
      assertTrue( Math.abs( p[i].x - p[i - 1].x ) < 1e-6 || Math.abs( p[i].y - p[i - 1].y ) < 1e-6,
        "segment " + p[i - 1] + " - " + p[i] );
    }
  }

  @Test
  void chainGetsThreeLayersDownwardsWithOrthogonalEdgesAndKeepsItsOrderWhenANodeIsAdded()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    for( Node n : new Node[]{ a, b, c } ) g.setSize( n, 30, 30 );
    Edge ab = g.createEdge( a, b ), bc = g.createEdge( b, c );
    // The shortcut a->c must span two layers once the chain a->b->c has fixed three of them.
    Edge ac = g.createEdge( a, c );
    RoutingConfig layouter = new RoutingConfig();
    layouter.doLayout( g );
    // Adding the 30 height makes each comparison demand a gap, so the boxes of the three layers
    // may not even touch.
    assertTrue( g.getY( a ) + 30 < g.getY( b ) && g.getY( b ) + 30 < g.getY( c ), g.getY( a ) + " " + g.getY( b ) + " " + g.getY( c ) );
    for( Edge e : new Edge[]{ ab, bc, ac } ) assertOrthogonal( g, e );
    // The count stays three, so no node added during the layout is left in the graph.
    assertEquals( 3, g.nodeCount() );

    // two children of a, swapped by hand after a layout; a new third child, marked as the node to
    // place, leaves the swapped order of the first two as it is
    g = new LabelList();
    a = g.createNode();
    b = g.createNode();
    c = g.createNode();
    for( Node n : new Node[]{ a, b, c } ) g.setSize( n, 30, 30 );
    g.createEdge( a, b );
    g.createEdge( a, c );
    layouter.doLayout( g );
    // Exchanging the centres of b and c reverses the order the first layout chose; bLeft records
    // the reversed order the second layout must keep.
    double bx = g.getCenterX( b ), by = g.getCenterY( b );
    g.setCenter( b, g.getCenterX( c ), g.getCenterY( c ) );
    g.setCenter( c, bx, by );
    boolean bLeft = g.getX( b ) < g.getX( c );
    Node d = g.createNode();
    g.setSize( d, 30, 30 );
    g.createEdge( a, d );
    // Only d is set true in the map, so b and c are not marked and only their hand-made positions
    // carry their order.
    AttributeAccessor added = g.createNodeMap();
    added.setBoolean( d, true );
    g.setDataProvider( LayoutKeys.FIXED_KEY, added );
    layouter.doLayout( g );
    assertEquals( bLeft, g.getX( b ) < g.getX( c ) );
    // With both nodes 30 wide, this allows touching boxes but no horizontal overlap between b and
    // c.
    assertTrue( g.getX( b ) + 30 <= g.getX( c ) || g.getX( c ) + 30 <= g.getX( b ) );
    // d has the same parent as b, so it must land in b's layer with an equal top.
    assertEquals( g.getY( b ), g.getY( d ), 1e-6 );

    // two layers {a, b}, {c, d} with edges a->d and b->c (and a->c, which keeps the graph in one
    // piece) end without a crossing, though the start order by x has one
    g = new LabelList();
    a = g.createNode();
    b = g.createNode();
    c = g.createNode();
    d = g.createNode();
    for( Node n : new Node[]{ a, b, c, d } ) g.setSize( n, 30, 30 );
    // The start order puts a left of b and c left of d, so a->d and b->c would cross if both
    // layers kept it.
    g.setCenter( a, 0, 0 );
    g.setCenter( b, 100, 0 );
    g.setCenter( c, 0, 100 );
    g.setCenter( d, 100, 100 );
    g.createEdge( a, d );
    g.createEdge( b, c );
    g.createEdge( a, c );
    layouter.doLayout( g );
    assertEquals( g.getY( a ), g.getY( b ), 1e-6 );
    assertEquals( g.getY( c ), g.getY( d ), 1e-6 );
    // The edges a->d and b->c avoid a crossing only when the bottom order is the mirror of the top
    // order: a left of b exactly when d is left of c.
    assertEquals( g.getX( a ) < g.getX( b ), g.getX( d ) < g.getX( c ) );

    // an edge against the layering is routed reversed and turned back: it leaves the top of its
    // source and enters the bottom of its target
    g = new LabelList();
    a = g.createNode();
    b = g.createNode();
    g.setSize( a, 30, 30 );
    g.setSize( b, 30, 30 );
    g.createEdge( a, b );
    // Together with a->b this forms a two-cycle, and the assertions expect a in the upper layer,
    // so b->a runs upwards.
    Edge back = g.createEdge( b, a );
    layouter.doLayout( g );
    Point[] r = route( g, back );
    assertTrue( g.getY( a ) < g.getY( b ) );
    // Half of the 30 height is 15, so centre y minus 15 is b's top border and centre y plus 15
    // below is a's bottom border.
    assertEquals( g.getCenterY( b ) - 15, r[0].y, 1e-6 );
    assertEquals( g.getCenterY( a ) + 15, r[r.length - 1].y, 1e-6 );
    assertOrthogonal( g, back );

    // a self-loop's bends lie outside its node
    g = new LabelList();
    a = g.createNode();
    b = g.createNode();
    g.setSize( a, 30, 30 );
    g.setSize( b, 30, 30 );
    g.createEdge( a, b );
    Edge loop = g.createEdge( a, a );
    layouter.doLayout( g );
    EdgePath path = g.getEdgePath( loop );
    // A loop with no bends would leave the loop over the box unchecked, so at least one bend is
    // required first.
    assertTrue( path.getPointCount() > 0 );
    for( int i = 0; i < path.getPointCount(); i++ )
    {
      Point p = path.getPoint( i );
      // The comparisons are strict, so a bend on the border passes and only a bend inside the box
      // fails.
      assertFalse( p.x > g.getX( a ) && p.x < g.getX( a ) + 30 && p.y > g.getY( a ) && p.y < g.getY( a ) + 30, "bend " + p );
    }
  }

  @Test
  void sequenceConstraintsOfTheFactoryOrderTheLayer()
  {
    // k1 starts left of k2; k2 is constrained before k1
    LabelList g = new LabelList();
    Node o = g.createNode(), k1 = g.createNode(), k2 = g.createNode();
    for( Node n : new Node[]{ o, k1, k2 } ) g.setSize( n, 30, 30 );
    g.setCenter( k1, 0, 100 );
    g.setCenter( k2, 100, 100 );
    g.createEdge( o, k1 );
    g.createEdge( o, k2 );
    RoutingConfig layouter = new RoutingConfig();
    // The factory is bound to g and filled before doLayout; the assertion expects k2 at least a
    // node width left of k1, the reverse of the start centres at 0 and 100.
    layouter.createConstraintFactory( g ).constrainBefore( k1, k2 );
    layouter.doLayout( g );
    assertTrue( g.getX( k2 ) + 30 <= g.getX( k1 ), g.getX( k1 ) + " " + g.getX( k2 ) );
  }

  @Test
  void sequenceConstraintsBetweenMembersOfNestedGroupsKeepTheGroups()
  {
    // O{o, J{k2, I{k1}}}, o->k1, o->k2, k2 constrained before k1: the constraint is lifted to k2
    // before I, and the groups still end around their members
    LabelList g = new LabelList();
    Node lane = g.createNode(), j = g.createNode(), i = g.createNode(), o = g.createNode(), k1 = g.createNode(), k2 = g.createNode();
    for( Node n : new Node[]{ lane, j, i, o, k1, k2 } ) g.setSize( n, 30, 30 );
    g.setCenter( k1, 0, 100 );
    g.setCenter( k2, 100, 100 );
    g.createEdge( o, k1 );
    g.createEdge( o, k2 );
    // The pairs give k1 in i, i in j, k2 in j, j in lane and o in lane.
    nest( g, k1, i, i, j, k2, j, j, lane, o, lane );
    RoutingConfig layouter = new RoutingConfig();
    layouter.createConstraintFactory( g ).constrainBefore( k1, k2 );
    layouter.doLayout( g );
    java.awt.geom.Rectangle2D inner = new java.awt.geom.Rectangle2D.Double( g.getX( i ), g.getY( i ), g.getWidth( i ), g.getHeight( i ) );
    java.awt.geom.Rectangle2D outer = new java.awt.geom.Rectangle2D.Double( g.getX( j ), g.getY( j ), g.getWidth( j ), g.getHeight( j ) );
    // Containment uses the 30 by 30 boxes of the members, and the inner group box must lie wholly
    // inside the outer one.
    assertTrue( inner.contains( g.getX( k1 ), g.getY( k1 ), 30, 30 ) && outer.contains( inner ) && outer.contains( g.getX( k2 ), g.getY( k2 ), 30, 30 ) );
    // k2 may not even touch the inner group, and o may not touch the outer one, though all three
    // share the lane group.
    assertFalse( inner.intersects( g.getX( k2 ), g.getY( k2 ), 30, 30 ) || outer.intersects( g.getX( o ), g.getY( o ), 30, 30 ) );
  }

  @Test
  void sequenceConstraintsGiveWayToTheLanesOfTheRootGroups()
  {
    // G{k1}, o->k1, o->k2, k2 constrained before k1: the lanes (ungrouped nodes left of G) win
    LabelList g = new LabelList();
    Node group = g.createNode(), o = g.createNode(), k1 = g.createNode(), k2 = g.createNode();
    for( Node n : new Node[]{ group, o, k1, k2 } ) g.setSize( n, 30, 30 );
    g.createEdge( o, k1 );
    g.createEdge( o, k2 );
    // Only k1 is a member; group becomes a group through it, while o and k2 stay at top level.
    nest( g, k1, group );
    RoutingConfig layouter = new RoutingConfig();
    layouter.createConstraintFactory( g ).constrainBefore( k1, k2 );
    layouter.doLayout( g );
    // The expected order is k2, then the group's left border, then k1, so the constraint is kept
    // only as far as the group allows.
    assertTrue( g.getX( k2 ) + 30 <= g.getX( group ) && g.getX( group ) <= g.getX( k1 ), g.getX( k2 ) + " " + g.getX( group ) + " " + g.getX( k1 ) );
  }

  @Test
  void selfLoopsTakeRoomBetweenTheLayers()
  {
    // four loops at t, between a3 above and y2 below: both ends on t's border, no bend on or in
    // t's box, no segment through a3 or y2
    LabelList g = new LabelList();
    Node a3 = g.createNode(), t = g.createNode(), y2 = g.createNode();
    for( Node n : new Node[]{ a3, t, y2 } ) g.setSize( n, 30, 30 );
    g.createEdge( a3, t );
    g.createEdge( t, y2 );
    Edge[] loops = new Edge[4];
    // Four parallel loops at one node must share the room above and below t without running into
    // a3 or y2.
    for( int i = 0; i < 4; i++ ) loops[i] = g.createEdge( t, t );
    new RoutingConfig().doLayout( g );
    for( Edge loop : loops )
    {
      Point[] p = route( g, loop );
      double x = g.getX( t ), y = g.getY( t );
      // An end passes when it lies in t's closed box and on one of its four sides, compared
      // exactly; x and y are t's top-left corner.
      for( Point q : new Point[]{ p[0], p[p.length - 1] } )
      {
        assertTrue( q.x >= x && q.x <= x + 30 && q.y >= y && q.y <= y + 30 && ( q.x == x || q.x == x + 30 || q.y == y || q.y == y + 30 ), "end " + q );
      }
      for( int i = 1; i < p.length; i++ )
      {
        // Requiring i below the last index skips the target end, and starting at one skips the
        // source end, so only bends are tested against the closed box.
        assertFalse( i < p.length - 1 && p[i].x >= x && p[i].x <= x + 30 && p[i].y >= y && p[i].y <= y + 30, "bend " + p[i] );
        for( Node n : new Node[]{ a3, y2 } )
        {
          // A segment stays clear of a node when its extent lies wholly left of, right of, above
          // or below the node box; touching a border counts as clear.
          boolean apart = Math.max( p[i].x, p[i - 1].x ) <= g.getX( n ) || Math.min( p[i].x, p[i - 1].x ) >= g.getX( n ) + 30
            || Math.max( p[i].y, p[i - 1].y ) <= g.getY( n ) || Math.min( p[i].y, p[i - 1].y ) >= g.getY( n ) + 30;
          assertTrue( apart, p[i - 1] + " - " + p[i] + " through " + g.getX( n ) + "," + g.getY( n ) );
        }
      }
    }
  }

  @Test
  void strongEastAndWestSourcePortsLeaveAtTheirSide()
  {
    // The same two-node graph is laid out once for each side, each time with a fresh graph and a
    // fresh port map.
    for( byte side : new byte[]{ app.labellayout.LayerPosition.EAST, app.labellayout.LayerPosition.WEST } )
    {
      LabelList g = new LabelList();
      Node a2 = g.createNode(), b2 = g.createNode();
      g.setSize( a2, 30, 30 );
      g.setSize( b2, 30, 30 );
      Edge e = g.createEdge( a2, b2 );
      app.core.DataMap ports = g.createEdgeMap();
      ports.set( e, app.labellayout.LayerPosition.create( side, true ) );
      g.addDataProvider( app.layout.LayoutKeys.SOURCE_PORT_KEY, ports );
      new RoutingConfig().doLayout( g );
      Point source = g.getSourcePointAbs( e );
      // For EAST the source x must equal the right border (left plus 30) and for WEST the left
      // border itself.
      assertEquals( g.getX( a2 ) + ( side == app.labellayout.LayerPosition.EAST ? 30 : 0 ), source.x, 1e-6, "side " + side );
      // Strict bounds keep the source point off the corners and inside the node's vertical extent.
      assertTrue( source.y > g.getY( a2 ) && source.y < g.getY( a2 ) + 30, "" + source );
      assertOrthogonal( g, e );
    }

    // the same port on an edge against the layering (b2 above a2), beside an edge without one
    LabelList g = new LabelList();
    Node b2 = g.createNode(), a2 = g.createNode();
    g.setSize( a2, 30, 30 );
    g.setSize( b2, 30, 30 );
    // b2->a2 is created first and the assertion expects b2 above, so back runs against the
    // layering.
    g.createEdge( b2, a2 );
    Edge back = g.createEdge( a2, b2 );
    app.core.DataMap ports = g.createEdgeMap();
    ports.set( back, app.labellayout.LayerPosition.create( app.labellayout.LayerPosition.EAST, true ) );
    g.addDataProvider( app.layout.LayoutKeys.SOURCE_PORT_KEY, ports );
    new RoutingConfig().doLayout( g );
    assertTrue( g.getY( a2 ) > g.getY( b2 ) );
    // Even on the reversed edge the strong EAST port puts the source on a2's right border, plus
    // 30.
    assertEquals( g.getX( a2 ) + 30, g.getSourcePointAbs( back ).x, 1e-6 );
  }

  @Test
  void edgesWithOneGroupIdAtAnEndShareTheirSegmentThere()
  {
    // a->b, a->c, a->d with one group id at their source leave a on one segment
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    for( Node n : new Node[]{ a, b, c, d } ) g.setSize( n, 30, 30 );
    Edge[] edges = { g.createEdge( a, b ), g.createEdge( a, c ), g.createEdge( a, d ) };
    app.core.DataMap ids = g.createEdgeMap();
    // Every edge gets the same id under GROUP_ID_KEY, so all three share one id at their source a.
    for( Edge e : edges ) ids.set( e, "G" );
    g.addDataProvider( app.layout.LayoutKeys.GROUP_ID_KEY, ids );
    new RoutingConfig().doLayout( g );
    Point[] first = route( g, edges[0] );
    // The first segment leaves a downwards, since its second point has a larger y.
    assertTrue( first[1].y > first[0].y, first[0] + " " + first[1] );
    for( Edge e : edges )
    {
      Point[] p = route( g, e );
      // The first two points of every route equal those of edges[0], so the three edges share
      // their start and their first bend, which is the shared segment.
      assertEquals( first[0], p[0] );
      assertEquals( first[1], p[1] );
      assertOrthogonal( g, e );
    }
    assertEquals( 4, g.nodeCount() );

    // b->t, c->t, d->t with one group id at their target enter t on one segment
    g = new LabelList();
    Node t = g.createNode();
    b = g.createNode();
    c = g.createNode();
    d = g.createNode();
    for( Node n : new Node[]{ t, b, c, d } ) g.setSize( n, 30, 30 );
    edges = new Edge[]{ g.createEdge( b, t ), g.createEdge( c, t ), g.createEdge( d, t ) };
    ids = g.createEdgeMap();
    for( Edge e : edges ) ids.set( e, "G" );
    // The id sits under PEER_GROUP_ID_KEY here, so the grouping applies at the target t rather
    // than the source.
    g.addDataProvider( app.layout.LayoutKeys.PEER_GROUP_ID_KEY, ids );
    new RoutingConfig().doLayout( g );
    Point[] last = route( g, edges[0] );
    for( Edge e : edges )
    {
      Point[] p = route( g, e );
      // The last two points of every route match, so the three edges share their final segment
      // into t.
      assertEquals( last[last.length - 1], p[p.length - 1] );
      assertEquals( last[last.length - 2], p[p.length - 2] );
      assertOrthogonal( g, e );
    }
    assertEquals( 4, g.nodeCount() );
  }

  @Test
  void edgesBundledAtTheirSourceLeaveTheNodesOfALayerApart()
  {
    // a->b, a->c, a->d share a group id at a (a->b, a->d also one at their target); b->e, a->f,
    // b->d, d->c: the bundle fans out over the layers below a, and the placer chained each branch
    // to the bundle's node, so that b and f got one box
    LabelList g = new LabelList();
    Node[] n = new Node[6];
    // Each node is created inside the setSize call and stored in the array at the same time.
    for( int i = 0; i < 6; i++ ) g.setSize( n[i] = g.createNode(), 30, 30 );
    // Only n[1] gets a start centre; the other five keep their start positions.
    g.setCenter( n[1], 100, 0 );
    app.core.DataMap sources = g.createEdgeMap(), targets = g.createEdgeMap();
    Edge ab = g.createEdge( n[0], n[1] ), ac = g.createEdge( n[0], n[2] );
    g.createEdge( n[1], n[4] );
    g.createEdge( n[0], n[5] );
    g.createEdge( n[1], n[3] );
    Edge ad = g.createEdge( n[0], n[3] );
    g.createEdge( n[3], n[2] );
    // ab, ac and ad share S at n[0]; only ab and ad also share T, even though their targets
    // differ.
    for( Edge e : new Edge[]{ ab, ac, ad } ) sources.set( e, "S" );
    targets.set( ab, "T" );
    targets.set( ad, "T" );
    g.addDataProvider( app.layout.LayoutKeys.GROUP_ID_KEY, sources );
    g.addDataProvider( app.layout.LayoutKeys.PEER_GROUP_ID_KEY, targets );
    new RoutingConfig().doLayout( g );
    // All 15 pairs are checked: two boxes pass when one lies wholly beside or above the other, so
    // touching borders are allowed.
    for( int i = 0; i < 6; i++ )
    {
      for( int j = i + 1; j < 6; j++ )
      {
        boolean apart = g.getX( n[i] ) + 30 <= g.getX( n[j] ) || g.getX( n[j] ) + 30 <= g.getX( n[i] )
          || g.getY( n[i] ) + 30 <= g.getY( n[j] ) || g.getY( n[j] ) + 30 <= g.getY( n[i] );
        assertTrue( apart, i + " at " + g.getX( n[i] ) + "," + g.getY( n[i] ) + ", " + j + " at " + g.getX( n[j] ) + "," + g.getY( n[j] ) );
      }
    }
  }

  @Test
  void aGroupEndsAroundItsMembersAndNotAroundOtherNodes()
  {
    // G{g1, g2}, g1->g2, g2->g3 with g3 outside G
    LabelList g = new LabelList();
    Node group = g.createNode(), g1 = g.createNode(), g2 = g.createNode(), g3 = g.createNode();
    for( Node n : new Node[]{ group, g1, g2, g3 } ) g.setSize( n, 30, 30 );
    g.createEdge( g1, g2 );
    g.createEdge( g2, g3 );
    // g1 and g2 are members of group; g3 stays at top level.
    nest( g, g1, group, g2, group );
    new RoutingConfig().doLayout( g );
    java.awt.geom.Rectangle2D box = new java.awt.geom.Rectangle2D.Double( g.getX( group ), g.getY( group ), g.getWidth( group ), g.getHeight( group ) );
    for( Node n : new Node[]{ g1, g2 } )
    {
      assertTrue( box.contains( g.getX( n ), g.getY( n ), 30, 30 ), box + " around " + g.getX( n ) + "," + g.getY( n ) );
    }
    // g3 may not even touch the group box, so the box must not grow to cover a node outside the
    // group.
    assertFalse( box.intersects( g.getX( g3 ), g.getY( g3 ), 30, 30 ), box + " beside " + g.getX( g3 ) + "," + g.getY( g3 ) );
    // The chain g1->g2->g3 keeps its downward layering across the group border.
    assertTrue( g.getY( g1 ) < g.getY( g2 ) && g.getY( g2 ) < g.getY( g3 ) );
  }

  @Test
  void aNestedGroupEndsAroundItsMembersInsideItsParent()
  {
    // O{I{a, b}, c}, a->b, b->c, c->d with d outside both
    LabelList g = new LabelList();
    Node o = g.createNode(), i = g.createNode(), a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    for( Node n : new Node[]{ a, b, c, d } ) g.setSize( n, 30, 30 );
    // The groups start at 10 by 10, so boxes large enough to hold the 30 by 30 members can only
    // come from the layout.
    g.setSize( o, 10, 10 );
    g.setSize( i, 10, 10 );
    g.setLocation( i, 390, 390 );
    g.createEdge( a, b );
    g.createEdge( b, c );
    g.createEdge( c, d );
    // The pairs give a and b in i, i in o, and c in o.
    nest( g, a, i, b, i, i, o, c, o );
    new RoutingConfig().doLayout( g );
    java.awt.geom.Rectangle2D inner = new java.awt.geom.Rectangle2D.Double( g.getX( i ), g.getY( i ), g.getWidth( i ), g.getHeight( i ) );
    java.awt.geom.Rectangle2D outer = new java.awt.geom.Rectangle2D.Double( g.getX( o ), g.getY( o ), g.getWidth( o ), g.getHeight( o ) );
    for( Node n : new Node[]{ a, b } ) assertTrue( inner.contains( g.getX( n ), g.getY( n ), 30, 30 ), inner + " around " + g.getX( n ) + "," + g.getY( n ) );
    // The outer box must contain the whole inner box and c's box as well.
    assertTrue( outer.contains( inner ) && outer.contains( g.getX( c ), g.getY( c ), 30, 30 ), outer + " around " + inner + " and c" );
    for( Node n : new Node[]{ c, d } ) assertFalse( inner.intersects( g.getX( n ), g.getY( n ), 30, 30 ), inner + " beside " + g.getX( n ) + "," + g.getY( n ) );
    assertFalse( outer.intersects( g.getX( d ), g.getY( d ), 30, 30 ), outer + " beside d" );
  }

  @Test
  void anEdgeToAGroupIsRoutedOrthogonallyToTheGroupsBorder()
  {
    // G{g1}, x->G with x outside G
    LabelList g = new LabelList();
    Node group = g.createNode(), g1 = g.createNode(), x = g.createNode();
    for( Node n : new Node[]{ group, g1, x } ) g.setSize( n, 30, 30 );
    // The edge ends at the group node itself, not at its member g1.
    Edge e = g.createEdge( x, group );
    nest( g, g1, group );
    new RoutingConfig().doLayout( g );
    assertOrthogonal( g, e );
    Point end = g.getTargetPointAbs( e );
    double left = g.getX( group ), right = left + g.getWidth( group ), top = g.getY( group ), bottom = top + g.getHeight( group );
    // The target must lie in the group's closed box and exactly on one of its four sides.
    assertTrue( end.x >= left && end.x <= right && end.y >= top && end.y <= bottom
      && ( end.x == left || end.x == right || end.y == top || end.y == bottom ), end + " on " + g.getX( group ) + "," + top + " " + g.getWidth( group ) + "x" + g.getHeight( group ) );
  }

  @Test
  void anEdgeToANestedGroupIsRoutedOrthogonallyToTheGroupsBorder()
  {
    // O{I{a}, x}, x->I
    LabelList g = new LabelList();
    Node o = g.createNode(), i = g.createNode(), a = g.createNode(), x = g.createNode();
    for( Node n : new Node[]{ o, i, a, x } ) g.setSize( n, 30, 30 );
    Edge e = g.createEdge( x, i );
    nest( g, a, i, i, o, x, o );
    new RoutingConfig().doLayout( g );
    assertOrthogonal( g, e );
    Point end = g.getTargetPointAbs( e );
    double left = g.getX( i ), right = left + g.getWidth( i ), top = g.getY( i ), bottom = top + g.getHeight( i );
    assertTrue( end.x >= left && end.x <= right && end.y >= top && end.y <= bottom
      && ( end.x == left || end.x == right || end.y == top || end.y == bottom ), end + " on " + left + "," + top + " " + right + "," + bottom );
  }

  @Test
  void edgesReorderedAtTheirNodesKeepTheirEnds()
  {
    // 1->2, 2->0, 3->0 twice (one with a strong SOUTH source port), 1->0 (strong NORTH target
    // port): the sequencer moves edges within the lists of their nodes
    LabelList g = new LabelList();
    Node[] n = new Node[4];
    for( int i = 0; i < 4; i++ ) g.setSize( n[i] = g.createNode(), 30, 30 );
    app.core.DataMap sources = g.createEdgeMap(), targets = g.createEdgeMap();
    // Edges one and three are parallel edges from n[3] to n[0], so an edge with the right ends but
    // wrong identity would not be noticed by the ends table alone.
    Edge[] edges = { g.createEdge( n[2], n[0] ), g.createEdge( n[3], n[0] ), g.createEdge( n[1], n[2] ), g.createEdge( n[3], n[0] ), g.createEdge( n[1], n[0] ) };
    sources.set( edges[1], app.labellayout.LayerPosition.create( app.labellayout.LayerPosition.SOUTH, true ) );
    targets.set( edges[4], app.labellayout.LayerPosition.create( app.labellayout.LayerPosition.NORTH, true ) );
    g.addDataProvider( app.layout.LayoutKeys.SOURCE_PORT_KEY, sources );
    g.addDataProvider( app.layout.LayoutKeys.TARGET_PORT_KEY, targets );
    new RoutingConfig().doLayout( g );
    // Each row holds the source and target indices of the edge created at the same position.
    int[][] ends = { { 2, 0 }, { 3, 0 }, { 1, 2 }, { 3, 0 }, { 1, 0 } };
    for( int i = 0; i < edges.length; i++ )
    {
      // assertSame checks the original node objects, so any edge the layout reverses must end with
      // its ends restored.
      assertSame( n[ends[i][0]], edges[i].getSource() );
      assertSame( n[ends[i][1]], edges[i].getTarget() );
    }
  }

  /** A set of port candidates for the node, registered under PortCandidateSet.DP_KEY. */
  private static void candidates( LabelList g, Node node, app.labellayout.Bend... bends )
  {
    // Bends are added in argument order, so each candidate keeps the offset it was created with.
    app.labellayout.PortCandidateSet set = new app.labellayout.PortCandidateSet();
    for( app.labellayout.Bend b : bends ) set.addCandidate( b );
    // The node map sets only the given node, so every other node reads no candidate set.
    AttributeAccessor sets = g.createNodeMap();
    sets.set( node, set );
    g.addDataProvider( app.labellayout.PortCandidateSet.DP_KEY, sets );
  }

  @Test
  void theOnePortCandidateOfANodeIsWhereItsEdgeStarts()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    for( Node n : new Node[]{ a, b, c } ) g.setSize( n, 30, 30 );
    Edge ab = g.createEdge( a, b );
    g.createEdge( b, c );
    candidates( g, a, app.labellayout.Bend.create( 15, 0, 4 ) );
    new RoutingConfig().doLayout( g );
    // The candidate offset (15, 0) from a's centre lands on the middle of its right border.
    assertEquals( g.getCenterX( a ) + 15, g.getSourcePointAbs( ab ).x, 1e-6 );
    assertEquals( g.getCenterY( a ), g.getSourcePointAbs( ab ).y, 1e-6 );
    assertOrthogonal( g, ab );
  }

  @Test
  void anEdgeToATopLevelGroupKeepsTheCandidateAtItsOtherEnd()
  {
    // G{g1}, x->G with x outside G and its one candidate on its right side
    LabelList g = new LabelList();
    Node group = g.createNode(), g1 = g.createNode(), x = g.createNode();
    for( Node n : new Node[]{ group, g1, x } ) g.setSize( n, 30, 30 );
    Edge e = g.createEdge( x, group );
    nest( g, g1, group );
    candidates( g, x, app.labellayout.Bend.create( 15, -6, 4 ) );
    new RoutingConfig().doLayout( g );
    // getSourcePoint is compared directly with the candidate offset, unlike the absolute point
    // used elsewhere.
    assertEquals( new Point( 15, -6 ), g.getSourcePoint( e ) );
    assertOrthogonal( g, e );
  }

  @Test
  void anEdgeToANestedGroupInItsLayerKeepsTheCandidateOrSideAtItsOtherEnd()
  {
    // O{I{a, b}, x}, a->b, x->I: x lies in a's layer, where the edge ends in I; x's one candidate
    // is on its right side
    LabelList g = new LabelList();
    Node o = g.createNode(), i = g.createNode(), a = g.createNode(), b = g.createNode(), x = g.createNode();
    for( Node n : new Node[]{ o, i, a, b, x } ) g.setSize( n, 30, 30 );
    g.createEdge( a, b );
    Edge e = g.createEdge( x, i );
    nest( g, a, i, b, i, i, o, x, o );
    candidates( g, x, app.labellayout.Bend.create( 15, 5, 4 ) );
    new RoutingConfig().doLayout( g );
    // Equal tops put x in a's layer, which is the case the test comment sets up.
    assertEquals( g.getY( a ), g.getY( x ), 1e-6 );
    assertEquals( new Point( 15, 5 ), g.getSourcePoint( e ) );
    assertOrthogonal( g, e );

    // the same edge with a strong port on x's left side leaves at that side
    g.removeDataProvider( app.labellayout.PortCandidateSet.DP_KEY );
    app.core.DataMap ports = g.createEdgeMap();
    ports.set( e, app.labellayout.LayerPosition.create( app.labellayout.LayerPosition.WEST, true ) );
    g.addDataProvider( app.layout.LayoutKeys.SOURCE_PORT_KEY, ports );
    new RoutingConfig().doLayout( g );
    // The relative point (-15, 0) is the middle of x's left border, half of the 30 width from the
    // centre.
    assertEquals( new Point( -15, 0 ), g.getSourcePoint( e ) );
    assertOrthogonal( g, e );
  }

  @Test
  void eachEdgeTakesOneOfTheCandidatesOfItsNode()
  {
    LabelList g = new LabelList();
    Node a = g.createNode();
    g.setSize( a, 30, 30 );
    // The offsets list the three candidates' positions in the order they are registered.
    Point[] offsets = { new Point( 15, 0 ), new Point( 0, 15 ), new Point( -15, 0 ) };
    candidates( g, a, app.labellayout.Bend.create( 15, 0, 4 ), app.labellayout.Bend.create( 0, 15, 2 ), app.labellayout.Bend.create( -15, 0, 8 ) );
    Edge[] edges = new Edge[3];
    for( int i = 0; i < 3; i++ )
    {
      Node t = g.createNode();
      g.setSize( t, 30, 30 );
      edges[i] = g.createEdge( a, t );
    }
    new RoutingConfig().doLayout( g );
    boolean[] taken = new boolean[3];
    for( Edge e : edges )
    {
      Point p = g.getSourcePoint( e );
      int k = 0;
      while( k < 3 && ( Math.abs( p.x - offsets[k].x ) > 1e-6 || Math.abs( p.y - offsets[k].y ) > 1e-6 ) ) k++;
      // Three edges and three candidates with none used twice means every candidate is taken
      // exactly once.
      assertTrue( k < 3 && !taken[k], "" + p );
      taken[k] = true;
    }
  }

  @Test
  void twoCandidatesOnOneSideGiveTheirEdgesTheirOwnPoints()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    for( Node n : new Node[]{ a, b, c } ) g.setSize( n, 30, 30 );
    Edge[] edges = { g.createEdge( a, b ), g.createEdge( a, c ) };
    // Both candidates lie on a's right side, at y offsets -8 and 8.
    candidates( g, a, app.labellayout.Bend.create( 15, -8, 4 ), app.labellayout.Bend.create( 15, 8, 4 ) );
    new RoutingConfig().doLayout( g );
    Point p = g.getSourcePoint( edges[0] ), q = g.getSourcePoint( edges[1] );
    assertEquals( 15, p.x, 1e-6 );
    assertEquals( 15, q.x, 1e-6 );
    // Each edge keeps distance 8 from the centre line, and its partner sits at the mirrored y, so
    // the two edges split the candidates and share no point.
    assertEquals( 8, Math.abs( p.y ), 1e-6 );
    assertEquals( -p.y, q.y, 1e-6 );
    for( Edge e : edges ) assertOrthogonal( g, e );
  }
}
