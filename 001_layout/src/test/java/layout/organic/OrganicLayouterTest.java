/*
 * Runs OrganicLayouter on small graphs, mostly with deterministic set so the results repeat. The
 * tests check that the original positions are kept when the simulation takes no step, that edges
 * come near the ideal length and that a per-edge length from EDGE_LENGTH_KEY is honoured. Further
 * tests check that separate components end packed, that style 2 with a sphere map moves only the
 * marked nodes, and that group keys leave the edges in place. The helper node creates 30 by 30
 * nodes by centre, and groupOf registers the three grouping providers for one group.
 */
package layout.organic;

import static org.junit.jupiter.api.Assertions.*;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.Node;
import app.labellayout.LabelList;
import app.layout.grouping.LayoutKeys;
import app.util.MapBase;
import geom.Point;
import geom.Rectangle2;
import org.junit.jupiter.api.Test;

class OrganicLayouterTest
{
  @Test
  void startingFromTheCurrentPositionsANodeThatDoesNotMoveKeepsItsBox()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode();
    g.setSize( a, 40, 20 );
    g.setSize( b, 40, 20 );
    g.setLocation( a, 100, 100 );
    g.setLocation( b, 300, 100 );
    OrganicLayouter organic = new OrganicLayouter();
    organic.setDeterministic( true );
    organic.setInitMode( OrganicLayouter.INIT_ORIGINAL );
    // a threshold this large stops the simulation before its first step
    organic.setConvergenceThreshold( 1e9 );
    // the component stage would pack the two single nodes side by side
    organic.setComponentLayouterEnabled( false );
    organic.doLayout( g );
    // Exact equality within 1e-9: with INIT_ORIGINAL and no step taken, a's box stays at (100,
    // 100).
    assertEquals( 100, g.getX( a ), 1e-9 );
    assertEquals( 100, g.getY( a ), 1e-9 );
    assertEquals( 300, g.getX( b ), 1e-9 );
  }

  private static double length( LabelList g, Edge e )
  {
    // Measures centre to centre, so the result includes two node radii; for 30 by 30 nodes that
    // adds 30.
    return Point.distance( g.getCenter( e.source() ), g.getCenter( e.target() ) );
  }

  @Test
  void aPathGetsEdgesNearTheIdealLengthAndALongerEdgeLengthStretchesItsEdge()
  {
    LabelList g = new LabelList();
    Node[] n = new Node[3];
    for( int i = 0; i < n.length; i++ )
    {
      n[i] = g.createNode();
      g.setSize( n[i], 30, 30 );
      // Top-left corners (0, 0), (10, 5) and (20, 10) make the three boxes overlap at the start.
      g.setLocation( n[i], 10 * i, 5 * i );
    }
    Edge e0 = g.createEdge( n[0], n[1] ), e1 = g.createEdge( n[1], n[2] );
    OrganicLayouter organic = new OrganicLayouter();
    organic.setDeterministic( true );
    organic.doLayout( g );
    for( Edge e : new Edge[] { e0, e1 } )
    {
      // node sizes count by default: the ideal length is measured between the node radii of 15
      assertEquals( 80, length( g, e ) - 30, 24, "edge length" );
    }
    for( int i = 0; i < n.length; i++ )
    {
      for( int j = i + 1; j < n.length; j++ )
      {
        // Boxes must not intersect, so the start-up overlap has to be resolved.
        assertFalse( Rectangle2.intersects( g.getNodeBox( n[i] ), g.getNodeBox( n[j] ) ), i + " overlaps " + j );
      }
    }

    DataMap lengths = g.createEdgeMap();
    // Only e1 gets an entry of 200; e0 has no value in the map.
    lengths.setDouble( e1, 200 );
    g.addDataProvider( OrganicLayouter.EDGE_LENGTH_KEY, lengths );
    // The same layouter runs a second time, now with the length map registered on the graph.
    organic.doLayout( g );
    // Requiring e1 to exceed 1.5 times e0 shows that the per-edge length stretched e1 against its
    // neighbour.
    assertTrue( length( g, e1 ) > 1.5 * length( g, e0 ), length( g, e1 ) + " vs " + length( g, e0 ) );
  }

  private static Node node( LabelList g, double x, double y )
  {
    Node n = g.createNode();
    g.setSize( n, 30, 30 );
    g.setCenter( n, x, y );
    return n;
  }

  @Test
  void componentsEndPackedNearEachOtherAndAPathAtItsIdealLengthStaysNearby()
  {
    // three single nodes
    LabelList g = new LabelList();
    // Centres 0, 10 and 20 on one line make the three single nodes overlap.
    for( int i = 0; i < 3; i++ ) node( g, 10 * i, 0 );
    // a path whose edges have the ideal length 80 between the node radii, started where it is
    LabelList path = new LabelList();
    // Centres lie 110 apart: 110 - 30 = 80, the ideal length between radii, so the path starts
    // already at rest.
    path.createEdge( node( path, 0, 0 ), node( path, 110, 0 ) );
    path.createEdge( path.lastNode(), node( path, 220, 0 ) );
    for( LabelList l : new LabelList[] { g, path } )
    {
      OrganicLayouter organic = new OrganicLayouter();
      organic.setDeterministic( true );
      // Only the path keeps its start positions; the single nodes use the default initial
      // placement.
      if( l == path ) organic.setInitMode( OrganicLayouter.INIT_ORIGINAL );
      organic.doLayout( l );
      java.awt.Rectangle box = l.getBoundingBox();
      // A box under 400 each way and near x 0 shows the components ended close to each other and
      // to the origin.
      assertTrue( box.width < 400 && box.height < 400 && Math.abs( box.x ) < 400, "box " + box );
    }
  }

  @Test
  void styleTwoMovesOnlyTheNodesItsSphereMapMarks()
  {
    // the sphere map stores false for q and r: only p may move
    LabelList g = new LabelList();
    Node p = node( g, 0, 0 ), q = node( g, 200, 0 ), r = node( g, 200, 200 );
    g.createEdge( p, q );
    g.createEdge( q, r );
    AttributeAccessor sphere = g.createNodeMap();
    sphere.setBool( p, true );
    sphere.setBool( q, false );
    sphere.setBool( r, false );
    g.addDataProvider( OrganicLayouter.SPHERE_OF_ACTION_NODES_KEY, sphere );
    OrganicLayouter organic = new OrganicLayouter();
    organic.setDeterministic( true );
    // Style 2 is the style under test; the sphere map above marks only p as movable.
    organic.setLayoutStyle( (byte) 2 );
    organic.setComponentLayouterEnabled( false );
    organic.doLayout( g );
    // Exact equality: q and r must not move at all, not merely stay close.
    assertEquals( new Point( 200, 0 ), g.getCenter( q ) );
    assertEquals( new Point( 200, 200 ), g.getCenter( r ) );
  }

  @Test
  void groupKeysLeaveTheEdgesAsGiven()
  {
    // group G holds p and q; r and s lie outside
    LabelList g = new LabelList();
    // grp is centred at (20, 0) and, once sized 100 by 100, spans -30..70, so it covers p at (0,
    // 0) and q at (40, 0); r and s lie outside.
    Node grp = node( g, 20, 0 ), p = node( g, 0, 0 ), q = node( g, 40, 0 ), r = node( g, 200, 0 ), s = node( g, 200, 100 );
    g.setSize( grp, 100, 100 );
    groupOf( g, grp, p, q );
    Edge[] edges = { g.createEdge( p, q ), g.createEdge( q, r ), g.createEdge( r, s ) };
    OrganicLayouter organic = new OrganicLayouter();
    organic.setDeterministic( true );
    // the component stage would hide what the core leaves in the graph
    organic.setComponentLayouterEnabled( false );
    organic.doLayout( g );
    // The count and the contains checks together mean every edge that was given is still in the
    // graph and no other edge is left behind.
    assertEquals( 3, g.edgeCount() );
    for( Edge e : edges ) assertTrue( g.contains( e ) );
  }

  @Test
  void theSimpleStyleWithNoSphereNodeLeavesAGroupedGraphsEdgesAsGiven()
  {
    LabelList g = new LabelList();
    Node grp = node( g, 20, 0 ), p = node( g, 0, 0 ), q = node( g, 40, 0 );
    g.setSize( grp, 100, 100 );
    groupOf( g, grp, p, q );
    Edge e = g.createEdge( p, q );
    // An empty node map is registered, so no node is marked as a sphere node.
    g.addDataProvider( OrganicLayouter.SPHERE_OF_ACTION_NODES_KEY, g.createNodeMap() );
    OrganicLayouter organic = new OrganicLayouter();
    organic.setLayoutStyle( (byte) 1 );
    organic.setComponentLayouterEnabled( false );
    organic.doLayout( g );
    assertEquals( 1, g.edgeCount() );
    assertTrue( g.contains( e ) );
  }

  @Test
  void groupingKeepsTheNodesOfEachComponentApart()
  {
    // a path a0-a1-a2 and a pair b0-b1, all on one point
    LabelList g = new LabelList();
    Node[] n = new Node[5];
    // All five nodes start on the origin.
    for( int i = 0; i < n.length; i++ ) n[i] = node( g, 0, 0 );
    g.createEdge( n[0], n[1] );
    g.createEdge( n[1], n[2] );
    g.createEdge( n[3], n[4] );
    OrganicLayouter organic = new OrganicLayouter();
    organic.setDeterministic( true );
    organic.setUseGrouping( true );
    organic.doLayout( g );
    for( int i = 0; i < n.length; i++ )
    {
      for( int j = i + 1; j < n.length; j++ )
      {
        // Every pair must end more than 1 apart, including nodes from different components.
        assertTrue( Point.distance( g.getCenter( n[i] ), g.getCenter( n[j] ) ) > 1, i + " meets " + j );
      }
    }
  }

  /** Registers the grouping maps: grp is a group node holding p and q. */
  private static void groupOf( LabelList g, Node grp, Node p, Node q )
  {
    g.addDataProvider( LayoutKeys.GROUP_KEY, new MapBase()
    {
      // Only grp is flagged as a group node.
      public boolean getBoolean( Object o ) { return o == grp; }
    } );
    g.addDataProvider( LayoutKeys.ID_KEY, new MapBase()
    {
      // Each element is its own id, so the parents returned by PARENT_KEY, which are node objects,
      // match the ids directly.
      public Object get( Object o ) { return o; }
    } );
    g.addDataProvider( LayoutKeys.PARENT_KEY, new MapBase()
    {
      // p and q get grp as parent; every other node gets null.
      public Object get( Object o ) { return o == p || o == q ? grp : null; }
    } );
  }
}
