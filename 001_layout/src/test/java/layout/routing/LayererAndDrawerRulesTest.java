/*
 * Checks the stages of a layered layout by what they produce. A layerer fills a node map with
 * layer numbers and returns the layer count. LayerSequencer turns that map into ordered rows
 * (EdgePath), and a Drawer then places the nodes of those rows. Most tests run this chain in
 * order: attach providers under the keys a stage reads, call selectPaths, call sequence, give the
 * drawer a fresh node map through setLayerIndex, then call drawNodes. Coordinates are checked
 * against a gap of 20 between neighbours.
 */
package layout.routing;

import static org.junit.jupiter.api.Assertions.*;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Node;
import app.core.Segment;
import app.labellayout.LabelModelProvider;
import app.labellayout.LabelPlacement2;
import app.labellayout.LabelList;
import geom.Rectangle2;
import org.junit.jupiter.api.Test;

class LayererAndDrawerRulesTest
{
  @Test
  void givenLayersAreKeptWithGapsClosedAndBackEdgesReversed()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    AttributeAccessor ids = g.createNodeMap();
    // Ids 3, 3, 7 and 8 hold three distinct values with gaps between them, so they should collapse
    // to layers 0, 1 and 2.
    ids.setInt( a, 3 );
    ids.setInt( b, 3 );
    ids.setInt( c, 7 );
    ids.setInt( d, 8 );
    g.addDataProvider( GivenLayersLayerer.LAYER_ID_KEY, ids );
    g.createEdge( a, c );
    // d has id 8 and b has id 3, so this edge runs from the last layer up to the first.
    Edge up = g.createEdge( d, b );
    AttributeAccessor layer = g.createNodeMap();
    EdgeList reversed = new EdgeList();
    // The returned count is the number of distinct ids (3, 7, 8), not the largest id.
    assertEquals( 3, new GivenLayersLayerer().selectPaths( g, layer, reversed ) );
    // a and b share id 3 and land in layer 0; 7 becomes 1 and 8 becomes 2, so the gaps are closed.
    assertArrayEquals( new int[]{ 0, 0, 1, 2 },
      new int[]{ layer.getInt( a ), layer.getInt( b ), layer.getInt( c ), layer.getInt( d ) } );
    // the edge against the layers stays in the graph, turned downwards, and is turned back on restore
    assertEquals( 2, g.edgeCount() );
    assertEquals( 1, reversed.size() );
    // selectPaths turns the edge in place and records it in reversed, so b is now the source.
    assertSame( b, up.getSource() );
    // restoreEdges works from the list filled by selectPaths, which is why the same EdgeList
    // instance is passed to both.
    new EdgeReversal().restoreEdges( g, reversed );
    assertSame( d, up.getSource() );

    g.removeDataProvider( GivenLayersLayerer.LAYER_ID_KEY );
    // With the id provider removed, GivenLayersLayerer has nothing to read and refuses the graph.
    assertThrows( IllegalArgumentException.class, () -> new GivenLayersLayerer().selectPaths( g, layer, reversed ) );
  }

  @Test
  void constraintLayererHonoursAboveBelowAndSameLayerConstraints()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode(), e = g.createNode();
    g.createEdge( a, b );
    // e fills the layer below a: the layerer closes layers left empty
    g.createEdge( a, e );
    // The factory is bound to g before any constraint is added, and selectPaths below reads the
    // constraints through the graph.
    HierarchicLayerer.ConstraintFactory factory = HierarchicLayerer.createConstraintFactory( g );
    // Going by the assertion below, this puts d above b, that is, on a smaller layer number.
    factory.addAboveConstraint( b, d );
    // c must lie at least 2 layers below a.
    factory.addBelowConstraint( c, a, 2 );
    factory.addSameLayerConstraint( c, d );
    AttributeAccessor layer = g.createNodeMap();
    // Trace: a->b puts a above b, and c must be at least two layers below a. Because c shares d's
    // layer and d is above b, b is pushed to layer 3 or lower. Without e, layer 1 could be left
    // empty.
    new HierarchicLayerer().selectPaths( g, layer, new EdgeList() );
    assertTrue( layer.getInt( d ) < layer.getInt( b ), "d above b" );
    assertTrue( layer.getInt( c ) >= layer.getInt( a ) + 2, "c two below a" );
    assertEquals( layer.getInt( c ), layer.getInt( d ) );
    assertTrue( layer.getInt( a ) < layer.getInt( b ) );

    // constraints that contradict each other are refused
    factory.addAboveConstraint( d, b );
    assertThrows( IllegalArgumentException.class, () -> new HierarchicLayerer().selectPaths( g, layer, new EdgeList() ) );
    // The factory is disposed only after its last use in selectPaths.
    factory.dispose();
  }

  @Test
  void drawersKeepTheNodeDistanceWithinALayer()
  {
    // two layered graphs: edges crossing between two layers; a wide node right of a narrow one
    // that both want to move right
    int[][] widths = { { 40, 40, 40, 40, 40, 40, 40 }, { 30, 30, 10, 100, 30 } };
    // The first graph has 3 nodes in layer 0 and 4 in layer 1. The second has 2, 2 and 1.
    int[][] layerIds = { { 0, 0, 0, 1, 1, 1, 1 }, { 0, 0, 1, 1, 2 } };
    int[][][] edges = { { { 0, 4 }, { 1, 3 }, { 2, 3 }, { 0, 5 }, { 2, 5 }, { 1, 6 }, { 0, 3 }, { 2, 4 } },
      { { 1, 2 }, { 1, 3 }, { 3, 4 } } };
    for( int k = 0; k < widths.length; k++ )
    {
      // The list is built anew for each graph, so no drawer carries state from one graph to the
      // next. Several entries wrap another drawer.
      Drawer[] drawers = { new CoordinateAssigner(), new LayerBalancer(), new PolylineLayouter(), new RowCompactor(),
        new DummyNodeInserter( new CoordinateAssigner() ), new SpacingDecorator( new RowCompactor() ),
        new AlignmentStage( new LayerBalancer() ), new TreeDrawer() };
      for( Drawer drawer : drawers )
      {
        LabelList g = new LabelList();
        Node[] n = new Node[widths[k].length];
        AttributeAccessor ids = g.createNodeMap();
        for( int i = 0; i < n.length; i++ )
        {
          n[i] = g.createNode();
          // Heights of 10 + 5 * i make nodes in a row differ in height, so the layer check below
          // must use each row's tallest node.
          g.setSize( n[i], widths[k][i], 10 + 5 * i );
          ids.setInt( n[i], layerIds[k][i] );
        }
        for( int[] e : edges[k] ) g.createEdge( n[e[0]], n[e[1]] );
        g.addDataProvider( GivenLayersLayerer.LAYER_ID_KEY, ids );
        AttributeAccessor layer = g.createNodeMap();
        int count = new GivenLayersLayerer().selectPaths( g, layer, new EdgeList() );
        EdgePath[] layers = new LayerSequencer().sequence( g, layer, count );
        // Each drawer gets its own fresh node map before drawNodes.
        drawer.setLayerIndex( g.createNodeMap() );
        drawer.drawNodes( g, layers, layer );

        String name = k + " " + drawer.getClass().getSimpleName();
        // No drawer may add or remove nodes.
        assertEquals( n.length, g.nodeCount(), name );
        // Starting at -Double.MAX_VALUE lets the first row pass the "layers apart" check
        // unconditionally.
        double previousBottom = -Double.MAX_VALUE;
        for( EdgePath l : layers )
        {
          Node left = null;
          double top = Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
          for( Segment s = l.nodes(); s.ok(); s.next() )
          {
            Node v = s.node();
            // The gap from the right side of one node to the left side of the next in row order
            // must be at least 20, with 1e-9 allowed for rounding.
            if( left != null ) assertTrue( g.getX( v ) - g.getX( left ) - g.getWidth( left ) >= 20 - 1e-9, name + " distance" );
            left = v;
            top = Math.min( top, g.getY( v ) );
            bottom = Math.max( bottom, g.getY( v ) + g.getHeight( v ) );
          }
          // Each row's top must lie strictly below the previous row's lowest bottom, so rows keep
          // the order of the layers array.
          assertTrue( top > previousBottom, name + " layers apart" );
          previousBottom = bottom;
        }
      }
    }
  }

  @Test
  void treeDrawerPutsParentsOverTheirChildrenAndSubtreesTheNodeDistanceApart()
  {
    // r over a, b, c; a over d, e; c over f
    LabelList g = new LabelList();
    Node r = g.createNode(), a = g.createNode(), b = g.createNode(), c = g.createNode();
    Node d = g.createNode(), e = g.createNode(), f = g.createNode();
    for( Node v : new Node[]{ r, a, b, c, d, e, f } ) g.setSize( v, 30, 30 );
    g.createEdge( r, a );
    g.createEdge( r, b );
    g.createEdge( r, c );
    g.createEdge( a, d );
    g.createEdge( a, e );
    g.createEdge( c, f );
    AttributeAccessor layer = g.createNodeMap();
    // With the tree r, {a, b, c}, {d, e, f}, DefaultPathSelector yields three layers.
    int count = new DefaultPathSelector().selectPaths( g, layer, new EdgeList() );
    EdgePath[] layers = new LayerSequencer().sequence( g, layer, count );
    Drawer drawer = new TreeDrawer();
    drawer.setLayerIndex( g.createNodeMap() );
    drawer.drawNodes( g, layers, layer );

    assertEquals( 3, count );
    // Consecutive rows are more than the node height of 30 apart.
    assertTrue( g.getY( r ) + 30 < g.getY( a ) && g.getY( a ) == g.getY( c ) && g.getY( c ) + 30 < g.getY( f ) );
    // an odd number of children: over the middle one; an even number: over the middle of the two middle ones
    assertEquals( g.getCenterX( b ), g.getCenterX( r ), 1e-9 );
    assertEquals( ( g.getCenterX( d ) + g.getCenterX( e ) ) / 2, g.getCenterX( a ), 1e-9 );
    assertEquals( g.getCenterX( f ), g.getCenterX( c ), 1e-9 );
    // neighbouring subtrees are the node distance apart where they come closest
    assertEquals( 20, g.getX( e ) - g.getX( d ) - 30, 1e-9 );
    assertEquals( 20, g.getX( b ) - g.getX( a ) - 30, 1e-9 );
    assertEquals( 20, g.getX( c ) - g.getX( b ) - 30, 1e-9 );
    // Worked example: if d is at x0, then e is at x0+50 and a at x0+25. b is at x0+75, c at
    // x0+125, and f is under c at x0+125. That gives f - e - 30 = 45.
    assertTrue( g.getX( f ) - g.getX( e ) - 30 >= 20 );
  }

  @Test
  void alignmentStageLinesUpTheNodeBottomsOfEachLayer()
  {
    LabelList g = new LabelList();
    Node[] n = new Node[4];
    AttributeAccessor ids = g.createNodeMap();
    for( int i = 0; i < n.length; i++ )
    {
      n[i] = g.createNode();
      // Heights are 10, 30, 50 and 70.
      g.setSize( n[i], 30, 10 + 20 * i );
      // i / 2 puts n0 and n1 in layer 0, and n2 and n3 in layer 1.
      ids.setInt( n[i], i / 2 );
    }
    g.createEdge( n[0], n[2] );
    g.createEdge( n[1], n[3] );
    g.addDataProvider( GivenLayersLayerer.LAYER_ID_KEY, ids );
    // The assertions below show that this provider lines up the bottoms (y + height) within each
    // layer.
    g.addDataProvider( AlignmentStage.ALIGNMENT_POINT_KEY, new AlignmentStage.PositiveHalfHeight() );
    AttributeAccessor layer = g.createNodeMap();
    int count = new GivenLayersLayerer().selectPaths( g, layer, new EdgeList() );
    EdgePath[] layers = new LayerSequencer().sequence( g, layer, count );
    Drawer drawer = new AlignmentStage( new CoordinateAssigner() );
    drawer.setLayerIndex( g.createNodeMap() );
    drawer.drawNodes( g, layers, layer );
    assertEquals( g.getY( n[0] ) + 10, g.getY( n[1] ) + 30, 1e-9 );
    assertEquals( g.getY( n[2] ) + 50, g.getY( n[3] ) + 70, 1e-9 );
    // Row 0's bottom stays above row 1's top after alignment.
    assertTrue( g.getY( n[1] ) + 30 < g.getY( n[3] ) );
    // the x placement of the wrapped drawer stays
    assertEquals( 30 + 20, Math.abs( g.getX( n[1] ) - g.getX( n[0] ) ), 1e-9 );
  }

  @Test
  void spacingDecoratorKeepsTheDistanceFromALabelStickingOutOfItsNode()
  {
    final LabelList g = new LabelList();
    Node a = g.createNode();
    final Node b = g.createNode();
    g.setSize( a, 30, 30 );
    g.setSize( b, 30, 30 );
    // b's label reaches 25 to the left of b, wherever b is placed
    g.setNodeLabels( b, new LabelPlacement2[]{ new LabelPlacement2()
    {
      // The box is recomputed from b's current x on each call, so it runs from x(b) - 25 to x(b) +
      // 30 wherever the drawer moves b.
      public Rectangle2 getBox() { return new Rectangle2( g.getX( b ) - 25, g.getY( b ), 55, 10 ); }
      public LabelModelProvider getLabelModel() { return null; }
      public Object getModelParameter() { return null; }
      public void setModelParameter( Object parameter ) { }
    } } );
    AttributeAccessor layer = g.createNodeMap();
    layer.setInt( a, 0 );
    layer.setInt( b, 0 );
    // The row is built by hand with a before b, so no layerer or sequencer is involved.
    EdgePath row = new EdgePath();
    row.add( a );
    row.add( b );
    Drawer drawer = new SpacingDecorator( new RowCompactor() );
    drawer.setLayerIndex( g.createNodeMap() );
    drawer.drawNodes( g, new EdgePath[]{ row }, layer );
    // Width of a (30) plus label overhang (25) plus distance (20) is 75.
    assertEquals( 30 + 25 + 20, g.getX( b ) - g.getX( a ), 1e-9 );
  }

  @Test
  void sequencerKeepsTheNodesOfAGroupTogether()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    AttributeAccessor ids = g.createNodeMap();
    AttributeAccessor groups = g.createNodeMap();
    // Only d gets an id. a, b and c end up together in the first row, and d alone after them.
    ids.setInt( d, 1 );
    groups.set( a, 0 );
    groups.set( b, 1 );
    groups.set( c, 0 );
    groups.set( d, 0 );
    g.addDataProvider( GivenLayersLayerer.LAYER_ID_KEY, ids );
    // a, c and d are in group 0, and b is in group 1.
    g.addDataProvider( LayerSequencer.groupKey, groups );
    AttributeAccessor layer = g.createNodeMap();
    int count = new GivenLayersLayerer().selectPaths( g, layer, new EdgeList() );
    EdgePath[] layers = new LayerSequencer().sequence( g, layer, count );
    // b, of the other group, is moved out from between a and c
    assertEquals( 3, layers[0].size() );
    // b is not in the middle slot of the three, so a and c sit next to each other.
    assertNotSame( b, layers[0].toNodeArray()[1] );

    // so is b without a group: it counted as a member of group 0
    groups.set( b, null );
    // A new sequencer reuses the same layer map and count.
    layers = new LayerSequencer().sequence( g, layer, count );
    assertNotSame( b, layers[0].toNodeArray()[1] );
  }

  @Test
  void layerBalancerMovesTheFirstAndLastRowOverTheirMedianNeighbour()
  {
    // r over x, y, z; then x, y, z over r
    for( boolean down : new boolean[]{ true, false } )
    {
      LabelList g = new LabelList();
      Node r = g.createNode();
      g.setSize( r, 30, 30 );
      double[] x = new double[3];
      Node[] leaves = new Node[3];
      for( int i = 0; i < 3; i++ )
      {
        leaves[i] = g.createNode();
        g.setSize( leaves[i], 30, 30 );
        if( down ) g.createEdge( r, leaves[i] ); else g.createEdge( leaves[i], r );
      }
      AttributeAccessor layer = g.createNodeMap();
      // Both shapes give two layers.
      int count = new DefaultLayerer().selectPaths( g, layer, new EdgeList() );
      EdgePath[] layers = new LayerSequencer().sequence( g, layer, count );
      Drawer drawer = new LayerBalancer();
      drawer.setLayerIndex( g.createNodeMap() );
      drawer.drawNodes( g, layers, layer );
      for( int i = 0; i < 3; i++ ) x[i] = g.getCenterX( leaves[i] );
      java.util.Arrays.sort( x );
      // After sorting, x[1] is the median of the three leaf centres, and r is centred on it.
      assertEquals( x[1], g.getCenterX( r ), 1e-9, down ? "down" : "up" );
    }
  }

  @Test
  void layerAssignerReturnsTheNumberOfLayersItFills()
  {
    // a-b-c plus a-c fills layers 0..2; the chain a-b-c-d fills 0..3
    int[][][] edges = { { { 0, 1 }, { 1, 2 }, { 0, 2 } }, { { 0, 1 }, { 1, 2 }, { 2, 3 } } };
    for( int k = 0; k < edges.length; k++ )
    {
      LabelList g = new LabelList();
      // The first graph has 3 nodes and the second 4.
      Node[] n = new Node[k + 3];
      for( int i = 0; i < n.length; i++ ) n[i] = g.createNode();
      for( int[] e : edges[k] ) g.createEdge( n[e[0]], n[e[1]] );
      // LayerAssigner reads a provider under this key. Here it is constant, so every node gets the
      // same object.
      g.addDataProvider( "groupingSupport", app.util.Accessors.constant( new layout.hierarchic.sequencing.OrthogonalRouter( g, null, null ) ) );
      AttributeAccessor layer = g.createNodeMap();
      // In the first graph a-b-c forces c to layer 2, so the edge a-c spans two layers and the
      // count is still 3.
      assertEquals( n.length, new LayerAssigner().selectPaths( g, layer, new EdgeList() ) );
      // The last node of each graph lands on the deepest layer, n.length - 1.
      assertEquals( n.length - 1, layer.getInt( n[n.length - 1] ) );
    }
  }

  @Test
  void constraintLayererRanksAroundASelfLoop()
  {
    // the default inner layerer ranks by network simplex, which threw on the self-loop b-b
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode();
    g.createEdge( a, b );
    g.createEdge( b, b );
    AttributeAccessor layer = g.createNodeMap();
    // The self-loop adds no layer: a is at 0, b at 1, and the count is 2.
    assertEquals( 2, new HierarchicLayerer().selectPaths( g, layer, new EdgeList() ) );
    assertArrayEquals( new int[]{ 0, 1 }, new int[]{ layer.getInt( a ), layer.getInt( b ) } );
    // The self-loop is still in the graph after layering.
    assertEquals( 2, g.edgeCount() );
  }
}
