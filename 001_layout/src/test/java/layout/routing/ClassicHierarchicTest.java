/*
 * Tests a layered (hierarchic) drawing pipeline. The first path chains a PathSelector layerer, a
 * LayerSequencer, a CoordinateAssigner and EdgeReversal by hand. The second adds the
 * OrthogonalEdgeRouter steps around sequencing and drawing. The last path runs HierarchicLayouter
 * end to end. The shared helpers check that every route is made of horizontal and vertical
 * segments, that its ports lie on its end nodes, that it misses all other node boxes, and that
 * non-loop edges run downwards.
 */
package layout.routing;

import static org.junit.jupiter.api.Assertions.*;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Node;
import app.core.ListCell;
import app.core.DoublyLinkedList;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LabelList;
import geom.Point;
import org.junit.jupiter.api.Test;

class ClassicHierarchicTest
{
  /** The stages as a caller chains them: layerer, sequencer, drawer, then the reversed edges back. */
  private static EdgePath[] layout( LabelList g, PathSelector layerer, AttributeAccessor layer, EdgeList reversed,
    LayerSequencer sequencer )
  {
    // selectPaths fills the layer map, collects the edges it reversed to break cycles, and returns
    // the number of layers.
    int count = layerer.selectPaths( g, layer, reversed );
    // The sequencer orders the nodes inside each layer and returns one EdgePath per layer.
    EdgePath[] layers = sequencer.sequence( g, layer, count );
    Drawer drawer = new CoordinateAssigner();
    // The drawer gets a fresh node map as its layer index before drawNodes is called.
    drawer.setLayerIndex( g.createNodeMap() );
    drawer.drawNodes( g, layers, layer );
    // Reversed edges are turned back only after drawing, so layering and coordinates are computed
    // on the edge directions without cycles.
    new EdgeReversal().restoreEdges( g, reversed );
    return layers;
  }

  @Test
  void chainCycleAndCrossingGetLayeredOrderedAndDrawn()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    for( Node n : new Node[]{ a, b, c } ) g.setSize( n, 30, 30 );
    g.createEdge( a, b );
    g.createEdge( b, c );
    AttributeAccessor layer = g.createNodeMap();
    EdgeList reversed = new EdgeList();
    EdgePath[] layers = layout( g, new DefaultPathSelector(), layer, reversed, new LayerSequencer() );
    assertEquals( 3, layers.length );
    assertEquals( 0, reversed.size() );
    assertArrayEquals( new int[]{ 0, 1, 2 }, new int[]{ layer.getInt( a ), layer.getInt( b ), layer.getInt( c ) } );
    // Nodes are 30 high, so each layer must start strictly below the bottom of the one above.
    assertTrue( g.getY( a ) + 30 < g.getY( b ) && g.getY( b ) + 30 < g.getY( c ) );

    // a 2-cycle: the second edge is reversed for the layering and restored afterwards
    g = new LabelList();
    a = g.createNode();
    b = g.createNode();
    g.createEdge( a, b );
    Edge back = g.createEdge( b, a );
    reversed = new EdgeList();
    layer = g.createNodeMap();
    layers = layout( g, new DefaultPathSelector(), layer, reversed, new LayerSequencer() );
    assertEquals( 2, layers.length );
    // In the 2-cycle, the edge created second is the one reversed; after restoring, its source is
    // b again and b is still drawn below a.
    assertEquals( 1, reversed.size() );
    assertSame( back, reversed.first() );
    assertSame( b, back.getSource() );
    assertTrue( g.getY( a ) < g.getY( b ) );

    // given layers {a,b},{c,d}, created so that a-d and b-c cross; the sequencer uncrosses them
    g = new LabelList();
    a = g.createNode();
    b = g.createNode();
    c = g.createNode();
    Node d = g.createNode();
    AttributeAccessor ids = g.createNodeMap();
    ids.setInt( a, 0 );
    ids.setInt( b, 0 );
    ids.setInt( c, 1 );
    ids.setInt( d, 1 );
    // GivenLayersLayerer reads the layer ids from the data provider registered under its key, so a
    // and b form one layer and c and d the next.
    g.addDataProvider( GivenLayersLayerer.LAYER_ID_KEY, ids );
    g.createEdge( a, d );
    g.createEdge( b, c );
    for( Node n : new Node[]{ a, b, c, d } ) g.setSize( n, 30, 30 );
    LayerSequencer sequencer = new LayerSequencer();
    layer = g.createNodeMap();
    layers = layout( g, new GivenLayersLayerer(), layer, new EdgeList(), sequencer );
    assertEquals( 0, sequencer.getCrossingCount() );
    // a-d and b-c do not cross exactly when a lies on the same side of b as d lies of c.
    assertEquals( g.getX( a ) < g.getX( b ), g.getX( d ) < g.getX( c ) );
    assertEquals( g.getY( a ), g.getY( b ) );
    assertTrue( g.getY( a ) < g.getY( c ) );
  }

  /** The stages with the orthogonal router's steps around sequencing and drawing, as a caller chains them. */
  private static void route( LabelList g, PathSelector layerer )
  {
    AttributeAccessor layer = g.createNodeMap();
    EdgeList reversed = new EdgeList();
    // The layer count from selectPaths is reused and then replaced by the router's own count
    // before sequencing.
    int count = layerer.selectPaths( g, layer, reversed );
    app.core.DataMap flags = g.createEdgeMap();
    // The router gets the reversed edges as boolean flags on an edge map, as well as in the list
    // itself.
    for( ListCell c = reversed.firstNode(); c != null; c = c.getNext() ) flags.setBoolean( c.getValue(), true );
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter( g, layer, g.createNodeMap(), flags, new DoublyLinkedList() );
    // Compact mode is set before any routing step runs.
    router.setCompactMode( true );
    router.finishPorts();
    // The calls nest, so they run in a fixed order: applyEdgeOrder, expandLayerCount,
    // finishLayering, then computeLength, which gives the layer count for sequencing.
    count = router.computeLength( router.finishLayering( router.expandLayerCount( router.applyEdgeOrder( count, reversed ) ) ) );
    // The sequenced layers pass through routeGroups and then routeEdges before the nodes are
    // drawn.
    EdgePath[] layers = router.routeEdges( router.routeGroups( new LayerSequencer().sequence( g, layer, count ) ) );
    new CoordinateAssigner().drawNodes( g, layers, layer );
    // setupRouting runs after drawing, because the bends need the node coordinates; groups are
    // cleaned up and the router disposed before edges are restored.
    router.setupRouting( layers );
    router.cleanupGroups();
    router.dispose();
    new EdgeReversal().restoreEdges( g, reversed );
    // Restoring a reversed edge does not reverse its bend list, so each path is reversed here to
    // run from the restored source to the target.
    for( ListCell c = reversed.firstNode(); c != null; c = c.getNext() ) GraphLayoutUtils.reversePath( g.getEdgeLayout( ( Edge )c.getValue() ) );
  }

  /** Every segment from the source port over the bends to the target port is horizontal or vertical, and the ports lie on their nodes. */
  private static void assertOrthogonalAndJoined( LabelList g )
  {
    for( Edge e : g.getEdgeArray() )
    {
      Point prev = g.getSourceCoord( e );
      app.labellayout.EdgePath path = g.getEdgeLayout( e );
      // The loop goes one step past the last bend so that the final segment into the target port
      // is also checked.
      for( int i = 0; i <= path.getPointCount(); i++ )
      {
        Point p = i < path.getPointCount() ? path.getPoint( i ) : g.getTargetCoord( e );
        // A segment counts as orthogonal when its x or its y changes by less than 1e-6.
        assertTrue( Math.abs( p.x - prev.x ) < 1e-6 || Math.abs( p.y - prev.y ) < 1e-6, e + " bends at " + prev + " " + p );
        prev = p;
      }
      assertOnBox( g, e.getSource(), g.getSourceCoord( e ) );
      assertOnBox( g, e.getTarget(), g.getTargetCoord( e ) );
    }
  }

  private static void assertOnBox( LabelList g, Node n, Point p )
  {
    // The port may lie anywhere inside the box or on its border, within a tolerance of 1e-6.
    assertTrue( p.x >= g.getX( n ) - 1e-6 && p.x <= g.getX( n ) + g.getWidth( n ) + 1e-6
      && p.y >= g.getY( n ) - 1e-6 && p.y <= g.getY( n ) + g.getHeight( n ) + 1e-6, n + " misses " + p );
  }

  @Test
  void routedEdgesAreOrthogonalAndJoinTheirNodes()
  {
    // a back edge d-a puts d in the layer of b and c: b-d and c-d run on tracks above that layer
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    for( Node n : new Node[]{ a, b, c, d } ) g.setSize( n, 30, 30 );
    g.createEdge( a, b );
    g.createEdge( a, c );
    Edge bd = g.createEdge( b, d );
    Edge cd = g.createEdge( c, d );
    // The back edge d->a closes a cycle, so one edge of that cycle is reversed during layering.
    g.createEdge( d, a );
    route( g, new DefaultPathSelector() );
    assertEquals( 5, g.edgeCount() );
    assertOrthogonalAndJoined( g );
    assertEquals( g.getY( b ), g.getY( d ) );
    // The first bend of each of b-d and c-d must lie between the bottom of a and the top of d, on
    // two different tracks.
    double low = g.getEdgeLayout( bd ).getPoint( 0 ).y, high = g.getEdgeLayout( cd ).getPoint( 0 ).y;
    assertTrue( g.getY( a ) + 30 < Math.min( low, high ) && Math.max( low, high ) < g.getY( d ) && low != high );

    // a self-loop goes around its node
    g = new LabelList();
    a = g.createNode();
    b = g.createNode();
    for( Node n : new Node[]{ a, b } ) g.setSize( n, 30, 30 );
    g.createEdge( a, b );
    Edge loop = g.createEdge( b, b );
    route( g, new DefaultPathSelector() );
    assertEquals( 2, g.edgeCount() );
    assertOrthogonalAndJoined( g );
    // A self-loop needs at least two bends to leave and re-enter its node orthogonally.
    assertTrue( g.getEdgeLayout( loop ).getPointCount() >= 2 );

    // two self-loops on c beside b: the drawer kept only the node distance, and the outer loop ran through b
    g = new LabelList();
    b = g.createNode();
    c = g.createNode();
    for( Node n : new Node[]{ b, c } ) g.setSize( n, 30, 30 );
    g.createEdge( c, c );
    g.createEdge( c, c );
    HierarchicLayouter layouter = new HierarchicLayouter();
    // With the component layouter off, b and c, which are not connected, are laid out together as
    // one drawing.
    layouter.setComponentLayouterEnabled( false );
    layouter.doLayout( g );
    assertOrthogonalAndJoined( g );
    assertAroundOtherNodes( g );

    // two edges of one source group leave their source as one
    g = new LabelList();
    a = g.createNode();
    b = g.createNode();
    c = g.createNode();
    for( Node n : new Node[]{ a, b, c } ) g.setSize( n, 30, 30 );
    Edge ab = g.createEdge( a, b ), ac = g.createEdge( a, c );
    app.core.DataMap groups = g.createEdgeMap();
    groups.set( ab, "group" );
    groups.set( ac, "group" );
    // Edges sharing a value under LEFT_SIDE_KEY form a source group; the node and edge counts show
    // that no helper nodes or edges remain.
    g.addDataProvider( app.layout.LayoutKeys.LEFT_SIDE_KEY, groups );
    route( g, new DefaultPathSelector() );
    assertEquals( 3, g.nodeCount() );
    assertEquals( 2, g.edgeCount() );
    assertOrthogonalAndJoined( g );
    // A source group shares both its source port and its first bend.
    assertEquals( g.getSourceCoord( ab ), g.getSourceCoord( ac ) );
    assertEquals( g.getEdgeLayout( ab ).getPoint( 0 ), g.getEdgeLayout( ac ).getPoint( 0 ) );

    // two edges of one target group enter their target as one
    g = new LabelList();
    a = g.createNode();
    b = g.createNode();
    c = g.createNode();
    for( Node n : new Node[]{ a, b, c } ) g.setSize( n, 30, 30 );
    ac = g.createEdge( a, c );
    Edge bc = g.createEdge( b, c );
    groups = g.createEdgeMap();
    groups.set( ac, "group" );
    groups.set( bc, "group" );
    // RIGHT_SIDE_KEY groups edges at their target, so both edges must end in the same target port.
    g.addDataProvider( app.layout.LayoutKeys.RIGHT_SIDE_KEY, groups );
    route( g, new DefaultPathSelector() );
    assertEquals( 3, g.nodeCount() );
    assertOrthogonalAndJoined( g );
    assertEquals( g.getTargetCoord( ac ), g.getTargetCoord( bc ) );
  }

  /** Every path misses the boxes of the nodes it does not join. */
  private static void assertAroundOtherNodes( LabelList g )
  {
    for( Edge e : g.getEdgeArray() )
    {
      Point prev = g.getSourceCoord( e );
      app.labellayout.EdgePath path = g.getEdgeLayout( e );
      for( int i = 0; i <= path.getPointCount(); i++ )
      {
        Point p = i < path.getPointCount() ? path.getPoint( i ) : g.getTargetCoord( e );
        for( Node n : g.getNodeArray() )
        {
          // Overlap is checked strictly inside each box, shrunk by 1e-6, so a segment running
          // along a box border does not count as crossing it.
          boolean crossesX = Math.max( p.x, prev.x ) > g.getX( n ) + 1e-6 && Math.min( p.x, prev.x ) < g.getX( n ) + g.getWidth( n ) - 1e-6;
          boolean crossesY = Math.max( p.y, prev.y ) > g.getY( n ) + 1e-6 && Math.min( p.y, prev.y ) < g.getY( n ) + g.getHeight( n ) - 1e-6;
          // Only nodes other than the two ends of the edge count.
          assertFalse( n != e.getSource() && n != e.getTarget() && crossesX && crossesY, e + " crosses " + n );
        }
        prev = p;
      }
      // Non-loop edges must end at a node whose center is lower than the source's; a loop is
      // exempt.
      assertTrue( e.isLoop() || g.getCenterY( e.getSource() ) < g.getCenterY( e.getTarget() ), e + " runs up" );
    }
  }

  @Test
  void layouterSplitsLongEdgesAndRoutesThemAroundTheNodes()
  {
    // a-c spans two layers and runs around the wide b; LayerAssigner reads the registered group support
    for( PathSelector layerer : new PathSelector[]{ new DefaultLayerer(), new LayerAssigner() } )
    {
      LabelList g = new LabelList();
      Node a = g.createNode(), b = g.createNode(), c = g.createNode();
      for( Node n : new Node[]{ a, b, c } ) g.setSize( n, 30, 30 );
      // b is 100 wide, so the long edge a-c has to pass beside b to avoid it.
      g.setSize( b, 100, 30 );
      g.createEdge( a, b );
      g.createEdge( b, c );
      g.createEdge( a, c );
      HierarchicLayouter layouter = new HierarchicLayouter();
      layouter.setLayerer( layerer );
      layouter.doLayout( g );
      // The node count shows that any nodes added to split long edges are gone after layout.
      assertEquals( 3, g.nodeCount() );
      assertOrthogonalAndJoined( g );
      assertAroundOtherNodes( g );
    }

    // an isolated node beside a long edge, drawn by the coordinate assigner in one component
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Node d = g.createNode();
    for( Node n : new Node[]{ a, b, c, d } ) g.setSize( n, 30, 30 );
    g.createEdge( a, b );
    g.createEdge( b, d );
    g.createEdge( a, d );
    HierarchicLayouter layouter = new HierarchicLayouter();
    layouter.setComponentLayouterEnabled( false );
    layouter.doLayout( g );
    assertOrthogonalAndJoined( g );
    assertAroundOtherNodes( g );
    // c has no edges and ends up in a's layer.
    assertEquals( g.getCenterY( a ), g.getCenterY( c ) );
    // c keeps at least one node width from a and stays within 1000 of the origin.
    assertTrue( Math.abs( g.getX( a ) - g.getX( c ) ) >= 30 && Math.abs( g.getX( c ) ) < 1000 );

    // long edges c-d and e-f beside the short ones of b
    g = new LabelList();
    Node[] n = new Node[6];
    for( int i = 0; i < n.length; i++ )
    {
      n[i] = g.createNode();
      g.setSize( n[i], 30, 30 );
    }
    g.createEdge( n[0], n[1] );
    g.createEdge( n[1], n[3] );
    g.createEdge( n[1], n[5] );
    g.createEdge( n[2], n[3] );
    g.createEdge( n[4], n[5] );
    // n[0], n[2] and n[4] have no in-edges and share the top layer; n[3] and n[5] end up in the
    // same layer, making n[2]-n[3] and n[4]-n[5] long edges.
    new HierarchicLayouter().doLayout( g );
    assertEquals( 6, g.nodeCount() );
    assertOrthogonalAndJoined( g );
    assertAroundOtherNodes( g );
    assertEquals( g.getCenterY( n[0] ), g.getCenterY( n[2] ) );
    assertEquals( g.getCenterY( n[0] ), g.getCenterY( n[4] ) );
    assertEquals( g.getCenterY( n[3] ), g.getCenterY( n[5] ) );
  }

  @Test
  void layouterRoutesUngroupedEdgesThroughTheGroupLayers()
  {
    // a-b and a-c in one source group, a-d beside them; then a-c and b-c in one target group, d-c beside
    for( Object key : new Object[]{ app.layout.LayoutKeys.LEFT_SIDE_KEY, app.layout.LayoutKeys.RIGHT_SIDE_KEY } )
    {
      LabelList g = new LabelList();
      Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
      for( Node n : new Node[]{ a, b, c, d } ) g.setSize( n, 30, 30 );
      boolean source = key == app.layout.LayoutKeys.LEFT_SIDE_KEY;
      // For the source key, a-b and a-c are grouped and a-d is the extra edge; for the target key,
      // a-c and b-c are grouped and d-c is the extra edge.
      Edge first = source ? g.createEdge( a, b ) : g.createEdge( a, c ), second = source ? g.createEdge( a, c ) : g.createEdge( b, c );
      if( source ) g.createEdge( a, d ); else g.createEdge( d, c );
      app.core.DataMap groups = g.createEdgeMap();
      groups.set( first, "group" );
      groups.set( second, "group" );
      g.addDataProvider( key, groups );
      new HierarchicLayouter().doLayout( g );
      assertEquals( 4, g.nodeCount() );
      assertOrthogonalAndJoined( g );
      assertAroundOtherNodes( g );
    }
  }

  @Test
  void layouterKeepsParallelEdgesOnTheirNodes()
  {
    // a has five out-edges, two of them to b: the parallel-edge stage shifted the second off a's box
    LabelList g = new LabelList();
    Node[] n = new Node[5];
    for( int i = 0; i < n.length; i++ )
    {
      n[i] = g.createNode();
      g.setSize( n[i], 30, 30 );
    }
    g.createEdge( n[0], n[1] );
    // The two a-b edges are parallel; only orthogonality and ports on the end boxes are checked
    // for them.
    g.createEdge( n[0], n[1] );
    for( int i = 2; i < n.length; i++ ) g.createEdge( n[0], n[i] );
    new HierarchicLayouter().doLayout( g );
    assertEquals( 5, g.edgeCount() );
    assertOrthogonalAndJoined( g );
  }

  @Test
  void layouterLeavesSelfLoopsOutOfTheLayering()
  {
    // LayerAssigner took the loop b-b for an in-edge: b went on top and a-b ran diagonally upwards
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode();
    for( Node n : new Node[]{ a, b } ) g.setSize( n, 30, 30 );
    g.createEdge( a, b );
    // The loop must not count as an in-edge of b during layering, or b would not stay below a.
    g.createEdge( b, b );
    HierarchicLayouter layouter = new HierarchicLayouter();
    layouter.setLayerer( new LayerAssigner() );
    layouter.doLayout( g );
    assertEquals( 2, g.edgeCount() );
    assertOrthogonalAndJoined( g );
    assertTrue( g.getY( a ) + 30 < g.getY( b ) );
  }
}
