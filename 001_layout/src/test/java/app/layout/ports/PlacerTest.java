package app.layout.ports;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Node;
import app.labellayout.LabelList;
import app.layout.ports.AbstractOrthogonalLayouter.OrientationMatrix;
import app.util.MapBase;
import org.junit.jupiter.api.Test;

class PlacerTest
{
  private LabelList g;
  private Node root, a, b, c;

  /** A root with three 30x30 children, the second 60 wide, laid out by the router with one placer for all nodes. */
  private void layout( final Placer placer )
  {
    g = new LabelList();
    root = g.createNode();
    a = g.createNode();
    b = g.createNode();
    c = g.createNode();
    for( Node n : new Node[] { root, a, b, c } ) g.setSize( n, 30, 30 );
    g.setSize( b, 60, 30 );
    g.createEdge( root, a );
    g.createEdge( root, b );
    g.createEdge( root, c );
    g.addDataProvider( EdgeRouter.PLACER_KEY, new MapBase()
    {
      public Object get( Object o ) { return placer; }
    } );
    new EdgeRouter().layout( g );
  }

  @Test
  void theLayeredPlacerPutsChildrenInARowBelowOrBesideTheParentByItsOrientation()
  {
    OrientedTreeLayouter placer = new OrientedTreeLayouter( OrientationMatrix.IDENTITY, OrientationMatrix.IDENTITY );
    layout( placer );
    // one row a layer below, in edge order, the node distance apart, the parent centered above
    for( Node n : new Node[] { a, b, c } ) assertEquals( g.getY( root ) + 30 + 40, g.getY( n ), 1e-9 );
    assertEquals( 20, g.getX( b ) - (g.getX( a ) + 30), 1e-9 );
    assertEquals( 20, g.getX( c ) - (g.getX( b ) + 60), 1e-9 );
    assertEquals( (g.getCenterX( a ) + g.getCenterX( c )) / 2, g.getCenterX( root ), 1e-9 );

    // turned a quarter: the row runs upwards right of the parent
    layout( new OrientedTreeLayouter( OrientationMatrix.ROTATE_90, OrientationMatrix.ROTATE_90 ) );
    for( Node n : new Node[] { a, b, c } ) assertEquals( g.getX( root ) + 30 + 40, g.getX( n ), 1e-9 );
    assertEquals( 20, g.getY( a ) - (g.getY( b ) + 30), 1e-9 );
    assertEquals( 20, g.getY( b ) - (g.getY( c ) + 30), 1e-9 );
    assertEquals( (g.getCenterY( a ) + g.getCenterY( c )) / 2, g.getCenterY( root ), 1e-9 );

    // an alignment that mirrors the orientation reverses the row
    layout( new OrientedTreeLayouter( OrientationMatrix.IDENTITY, OrientationMatrix.MIRROR_X ) );
    assertTrue( g.getX( c ) < g.getX( b ) && g.getX( b ) < g.getX( a ) );
  }

  @Test
  void thePortLabelLayoutPutsChildrenInARowAcrossALineBelowTheCenteredParent()
  {
    layout( new PortLabelLayout() );
    // the parent above the line, the children below it, verticalGap between them
    for( Node n : new Node[] { a, b, c } ) assertEquals( g.getY( root ) + 30 + 40, g.getY( n ), 1e-9 );
    // horizontalGap between neighbouring children, the parent centered on their span
    assertEquals( 40, g.getX( b ) - (g.getX( a ) + 30), 1e-9 );
    assertEquals( 40, g.getX( c ) - (g.getX( b ) + 60), 1e-9 );
    assertEquals( (g.getX( a ) + g.getX( c ) + 30) / 2, g.getCenterX( root ), 1e-9 );
    // each edge runs along the line to above its child's corner
    double line = g.getY( root ) + 30 + 20;
    assertEquals( line, g.getEdgePath( root.getEdgeTo( b ) ).getPoint( 1 ).y, 1e-9 );
    assertEquals( g.getX( b ), g.getEdgePath( root.getEdgeTo( b ) ).getPoint( 1 ).x, 1e-9 );

    // placement 1: the parent right of a vertical line, the children in a column left of it
    layout( new PortLabelLayout( (byte) 1, 40, 40 ) );
    for( Node n : new Node[] { a, b, c } ) assertEquals( g.getX( root ) - 40, g.getX( n ) + g.getWidth( n ), 1e-9 );
    assertEquals( 40, g.getY( b ) - (g.getY( a ) + 30), 1e-9 );
    assertEquals( 40, g.getY( c ) - (g.getY( b ) + 30), 1e-9 );
  }

  @Test
  void thePortLabelLayoutEdgesLeaveStraightFromTheParentsPortToTheLine()
  {
    for( byte placement : new byte[] { 0, 1 } )
    {
      layout( new PortLabelLayout( placement, 40, 40 ) );
      for( Node n : new Node[] { a, b, c } )
      {
        geom.Point port = g.getSourcePointAbs( root.getEdgeTo( n ) ), first = g.getEdgePath( root.getEdgeTo( n ) ).getPoint( 0 );
        assertEquals( placement == 0 ? port.x : port.y, placement == 0 ? first.x : first.y, 1e-9 );
      }
    }
  }

  @Test
  void theBusLayouterPutsChildrenInColumnsRightOfTheirBusLines()
  {
    layout( new BusLabelLayouter() );
    // the wide b above a in the first column, margin apart; c in the next column, past b and the
    // gap
    assertEquals( g.getX( a ), g.getX( b ), 1e-9 );
    assertEquals( 40, g.getY( a ) - (g.getY( b ) + 30), 1e-9 );
    assertEquals( 40, g.getX( c ) - (g.getX( b ) + 60), 1e-9 );
    assertEquals( g.getY( b ), g.getY( c ), 1e-9 );
    // the parent above and left of the first column, half a gap and half a margin off its box
    assertEquals( 40, g.getX( b ) - g.getX( root ), 1e-9 );
    assertEquals( 40, g.getY( b ) - g.getY( root ), 1e-9 );
    // each edge ends on its column's bus line, half a gap left of its child, at the child's middle
    for( Node n : new Node[] { a, b, c } )
    {
      app.labellayout.EdgePath path = g.getEdgePath( root.getEdgeTo( n ) );
      assertEquals( g.getX( n ) - 20, path.getPoint( 1 ).x, 1e-9 );
      assertEquals( g.getCenterY( n ), path.getPoint( 1 ).y, 1e-9 );
    }
  }

  @Test
  void theBusEdgeIntoAChildWithChildrenLeavesLevelWithThePortAndEndsLevelWithTheChildsCenter()
  {
    for( final boolean horizontal : new boolean[] { false, true } )
    {
      layout( new BusLabelLayouter( horizontal, 1, BusLabelLayouter.SIDE_LEFT, 40, 40 ) );
      g.setSize( g.createNode(), 30, 30 );
      g.createEdge( a, g.lastNode() );
      new EdgeRouter().layout( g );
      app.labellayout.EdgePath path = g.getEdgePath( root.getEdgeTo( a ) );
      geom.Point source = g.getSourcePointAbs( root.getEdgeTo( a ) ), first = path.getPoint( 0 ), second = path.getPoint( 1 );
      assertEquals( horizontal ? source.x : source.y, horizontal ? first.x : first.y, 1e-9 );
      assertEquals( horizontal ? g.getCenterX( a ) : g.getCenterY( a ), horizontal ? second.x : second.y, 1e-9 );
    }
  }

  @Test
  void thePortConstraintAssignerMovesALeafByTheSideOfItsParentEdge()
  {
    g = new LabelList();
    root = g.createNode();
    a = g.createNode();
    g.setSize( a, 30, 30 );
    final app.core.Edge edge = g.createEdge( root, a );
    app.core.AttributeAccessor shapes = app.util.Accessors.newAccessor();
    PortConstraintAssigner placer = new PortConstraintAssigner();

    // entered from the east (direction 1) without a constraint: one box width to the right
    shapes.set( a, new EdgeRouter.RouteResult( g, a ) );
    EdgeRouter.RouteResult shape = placer.place( shapes, null, g, a, (byte) 1 );
    assertEquals( 30, g.getX( a ), 1e-9 );
    assertEquals( 0, g.getY( a ), 1e-9 );
    assertEquals( 30, shape.getMinX(), 1e-9 );

    // entered from the north with a south constraint: past its right side and the offset of 20
    g.addDataProvider( app.layout.LayoutKeys.SOURCE_PORT_KEY, new MapBase()
    {
      public Object get( Object o ) { return o == edge ? app.labellayout.LayerPosition.of( app.labellayout.LayerPosition.SOUTH ) : null; }
    } );
    g.setLocation( a, 0, 0 );
    shapes.set( a, new EdgeRouter.RouteResult( g, a ) );
    placer.place( shapes, null, g, a, (byte) 0 );
    assertEquals( 50, g.getX( a ), 1e-9 );
    assertEquals( 0, g.getY( a ), 1e-9 );
  }

  @Test
  void thePortAssignerOfTheRootKeepsTheWholeSubtreeWhereItIsAndStraightensItsEdges()
  {
    g = new LabelList();
    root = g.createNode();
    a = g.createNode();
    b = g.createNode();
    c = g.createNode();
    g.setLocation( a, 100, 100 );
    g.setLocation( b, 200, 100 );
    g.setLocation( c, 200, 200 );
    app.core.Edge[] edges = { g.createEdge( root, a ), g.createEdge( root, b ), g.createEdge( b, c ) };
    for( app.core.Edge e : edges ) g.getEdgePath( e ).addPoint( 50, 50 );
    // only the root is given the placer; it hands itself to every node below
    final PortAssigner placer = new PortAssigner();
    g.addDataProvider( EdgeRouter.PLACER_KEY, new MapBase()
    {
      public Object get( Object o ) { return o == root ? placer : null; }
    } );
    new EdgeRouter().layout( g );
    assertEquals( 0, g.getX( root ), 1e-9 );
    assertEquals( 100, g.getX( a ), 1e-9 );
    assertEquals( 100, g.getY( a ), 1e-9 );
    assertEquals( 200, g.getX( b ), 1e-9 );
    assertEquals( 200, g.getX( c ), 1e-9 );
    assertEquals( 200, g.getY( c ), 1e-9 );
    for( app.core.Edge e : edges ) assertEquals( 0, g.getEdgePath( e ).getPointCount() );
  }

  @Test
  void theTreeNodePlacerPutsChildrenInARowBelowAndTheParentByItsRoutingStyle()
  {
    layout( new TreeNodePlacer() );
    // the row the spacing apart, its tops the spacing below the parent, the parent right of it
    for( Node n : new Node[] { a, b, c } ) assertEquals( g.getY( root ) + 30 + 20, g.getY( n ), 1e-9 );
    assertEquals( 20, g.getX( b ) - (g.getX( a ) + 30), 1e-9 );
    assertEquals( 20, g.getX( c ) - (g.getX( b ) + 60), 1e-9 );
    assertEquals( g.getX( c ) + 30 + 20, g.getX( root ), 1e-9 );
    // each edge runs level with the parent's center and turns down above its child
    for( Node n : new Node[] { a, b, c } )
    {
      geom.Point bend = g.getEdgePath( root.getEdgeTo( n ) ).getPoint( 0 );
      assertEquals( g.getCenterX( n ), bend.x, 1e-9 );
      assertEquals( g.getCenterY( root ), bend.y, 1e-9 );
    }
    assertMovedWithTheRoot();

    // compact and centered: the parent over the middle of the row, two spacings above it, the
    // edges turning on a line between them
    TreeNodePlacer compact = new TreeNodePlacer( OrientationMatrix.IDENTITY, AbstractOrthogonalLayouter.Alignment.CENTER );
    compact.setCompact( true );
    layout( compact );
    for( Node n : new Node[] { a, b, c } ) assertEquals( g.getY( root ) + 30 + 40, g.getY( n ), 1e-9 );
    assertEquals( (g.getX( a ) + g.getX( c ) + 30) / 2, g.getCenterX( root ), 1e-9 );
    assertEquals( g.getY( root ) + 30 + 20, g.getEdgePath( root.getEdgeTo( b ) ).getPoint( 0 ).y, 1e-9 );
    assertMovedWithTheRoot();
  }

  /** Laid out again with the root at (1000, 500) instead of the origin, nodes and bends move by as much. */
  private void assertMovedWithTheRoot()
  {
    double[] before = coordinates();
    g.setLocation( root, 1000, 500 );
    new EdgeRouter().layout( g );
    double[] after = coordinates();
    for( int i = 0; i < before.length; i++ ) assertEquals( before[i] + (i % 2 == 0 ? 1000 : 500), after[i], 1e-9 );
  }

  /** x and y of the root, the children and the first bend of each child's edge. */
  private double[] coordinates()
  {
    Node[] n = { root, a, b, c };
    double[] xy = new double[14];
    for( int i = 0; i < 4; i++ )
    {
      xy[2 * i] = g.getX( n[i] );
      xy[2 * i + 1] = g.getY( n[i] );
    }
    for( int i = 1; i < 4; i++ )
    {
      geom.Point bend = g.getEdgePath( root.getEdgeTo( n[i] ) ).getPoint( 0 );
      xy[6 + 2 * i] = bend.x;
      xy[7 + 2 * i] = bend.y;
    }
    return xy;
  }

  @Test
  void theBendIntoAChildWithChildrenLinesUpWithTheChildsCenterNotItsSubtreesCenter()
  {
    for( final Placer placer : new Placer[] { new TreeNodePlacer(), new SequentialPortLayouter() } )
    {
      layout( placer );
      g.setSize( g.createNode(), 30, 30 );
      g.createEdge( a, g.lastNode() );
      new EdgeRouter().layout( g );
      geom.Point bend = g.getEdgePath( root.getEdgeTo( a ) ).getPoint( 0 );
      if( placer instanceof TreeNodePlacer ) assertEquals( g.getCenterX( a ), bend.x, 1e-9 );
      else assertEquals( g.getCenterY( a ), bend.y, 1e-9 );
    }
  }

  @Test
  void theSequentialPlacerPutsChildrenLeftAndRightOfThePortLineAndTheLastBelowThem()
  {
    layout( new SequentialPortLayouter() );
    // the line runs down through the root's port; a second run with the root away from the origin
    // and its ports off its center moves the children with the line
    for( int run = 0; run < 2; run++ )
    {
      double line = g.getCenterX( root ) + g.getSourcePoint( root.getEdgeTo( a ) ).x;
      assertEquals( line - 20, g.getX( a ) + 30, 1e-9 );
      assertEquals( line + 20, g.getX( b ), 1e-9 );
      // both half a spacing plus a spacing below the root; the last one a spacing below both
      assertEquals( g.getY( root ) + 30 + 10 + 20, g.getY( a ), 1e-9 );
      assertEquals( g.getY( root ) + 30 + 10 + 20, g.getY( b ), 1e-9 );
      assertEquals( line, g.getX( c ), 1e-9 );
      assertEquals( g.getY( a ) + 30 + 20, g.getY( c ), 1e-9 );
      // the side children's edges run down the line and turn to them at their middle
      for( Node n : new Node[] { a, b } )
      {
        app.labellayout.EdgePath path = g.getEdgePath( root.getEdgeTo( n ) );
        assertEquals( line, path.getPoint( 0 ).x, 1e-9 );
        assertEquals( g.getCenterY( n ), path.getPoint( 0 ).y, 1e-9 );
      }
      assertEquals( 0, g.getEdgePath( root.getEdgeTo( c ) ).getPointCount() );
      g.setLocation( root, 1000, 500 );
      for( Node n : new Node[] { a, b, c } ) g.setSourcePoint( root.getEdgeTo( n ), new geom.Point( 5, 10 ) );
      new EdgeRouter().layout( g );
    }
  }

  @Test
  void theNodeSpacingModelPutsChildrenTheSiblingDistanceApartUnderTheCenteredParent()
  {
    layout( new NodeSpacingModel() );
    assertEquals( 30, g.getX( b ) - (g.getX( a ) + 30), 1e-9 );
    assertEquals( 30, g.getX( c ) - (g.getX( b ) + 60), 1e-9 );
    assertEquals( (g.getX( a ) + g.getX( c ) + 30) / 2, g.getCenterX( root ), 1e-9 );
    // the children on one level, the subtree distance between the parent's box and theirs
    assertEquals( g.getY( a ), g.getY( b ), 1e-9 );
    assertEquals( g.getY( a ), g.getY( c ), 1e-9 );
    assertEquals( 30, g.getY( a ) - (g.getY( root ) + 30), 1e-9 );

    // a subtree entered from a side keeps its bottom when it is closed: the next child on that
    // side stacks a spacing below it
    g = new LabelList();
    g.setSize( root = g.createNode(), 30, 30 );
    Node[] n = new Node[6];
    for( int i = 0; i < n.length; i++ ) g.setSize( n[i] = g.createNode(), 30, 30 );
    for( int i = 0; i < 4; i++ ) g.createEdge( root, n[i] );
    g.createEdge( n[0], n[4] );
    g.createEdge( n[0], n[5] );
    final Placer side = new SequentialPortLayouter(), spacing = new NodeSpacingModel();
    g.addDataProvider( EdgeRouter.PLACER_KEY, new MapBase()
    {
      public Object get( Object o ) { return o == root ? side : spacing; }
    } );
    new EdgeRouter().layout( g );
    assertEquals( g.getY( n[4] ) + 30 + 20, g.getY( n[2] ), 1e-9 );
  }

  @Test
  void theAssistantPlacerKeepsAssistantsBesideTheRootAndTheOtherChildrenInARowBelow()
  {
    g = new LabelList();
    root = g.createNode();
    a = g.createNode();
    b = g.createNode();
    c = g.createNode();
    for( Node n : new Node[] { root, a, b, c } ) g.setSize( n, 30, 30 );
    g.createEdge( root, a );
    g.createEdge( root, b );
    g.createEdge( root, c );
    final AssistantPlacer placer = new AssistantPlacer();
    g.addDataProvider( EdgeRouter.PLACER_KEY, new MapBase()
    {
      public Object get( Object o ) { return placer; }
    } );
    g.addDataProvider( AssistantPlacer.ASSISTANT_DPKEY, new MapBase()
    {
      public Object get( Object o ) { return o == a ? Boolean.TRUE : null; }
    } );
    new EdgeRouter().layout( g );
    // the assistant left of the root's port line, as the root's first side child
    assertEquals( g.getCenterX( root ) - 20, g.getX( a ) + 30, 1e-9 );
    assertEquals( 30 + 10 + 20, g.getY( a ), 1e-9 );
    // b and c in a row below it, the spacing apart; the dummy node above them is gone again
    assertEquals( g.getY( b ), g.getY( c ), 1e-9 );
    assertTrue( g.getY( b ) > g.getY( a ) + 30 );
    assertEquals( 20, g.getX( c ) - (g.getX( b ) + 30), 1e-9 );
    assertEquals( 4, g.nodeCount() );
    // their edges are the root's again and start through the dummy's center
    app.labellayout.EdgePath pb = g.getEdgePath( root.getEdgeTo( b ) ), pc = g.getEdgePath( root.getEdgeTo( c ) );
    assertEquals( pb.getPoint( 0 ), pc.getPoint( 0 ) );
    assertTrue( pb.getPoint( 0 ).y < g.getY( b ) );
  }
  @Test
  void theInEdgeLabelsStackBeyondTheNodeOnTheSideTheyAreGiven()
  {
    g = new LabelList();
    Node p = g.createNode(), n = g.createNode();
    g.setSize( n, 30, 30 );
    app.core.Edge e = g.createEdge( p, n );
    for( byte side : new byte[] { 0, 2 } )
    {
      app.labellayout.LabelPlacement first = new app.labellayout.LabelPlacement( 20, 10 ), second = new app.labellayout.LabelPlacement( 20, 10 );
      app.core.DataMap labels = g.createEdgeMap();
      labels.set( e, new app.labellayout.LabelPlacement[] { first, second } );
      g.addDataProvider( app.labellayout.LabelLayoutKeys.edgeLabelKey, labels );
      EdgeRouter.RouteResult shape = new EdgeRouter.RouteResult( g, n );
      new EdgeLabelPlacer( n, g ).placeEdgeLabels( shape, side, 2 );
      g.removeDataProvider( app.labellayout.LabelLayoutKeys.edgeLabelKey );
      // north: above the 30x30 node at y 0, 2 apart, the shape grown over both; south: below it
      assertEquals( side == 0 ? -12 : 32, first.getY(), 1e-9 );
      assertEquals( side == 0 ? -24 : 44, second.getY(), 1e-9 );
      assertEquals( side == 0 ? -24 : 0, shape.getMinY(), 1e-9 );
      assertEquals( side == 0 ? 30 : 54, shape.getMaxY(), 1e-9 );
    }
  }
}
