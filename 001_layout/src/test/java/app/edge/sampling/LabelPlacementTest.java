/*
 * Runs the label placers on small hand-built `LabelList` graphs and checks the positions they
 * choose. Each test sizes and locates nodes and attaches node labels with a `PortPlacer` model or
 * edge labels with a `LabelPositionModel`. It then calls `doLayout` and reads back the model
 * parameter the placer stored on each label. The final box is rebuilt by passing that parameter to
 * the label's own model, so each assertion tests geometry and not the raw flag. The last tests
 * check rejection of zero-height nodes and the cost arithmetic of `LabelCostCalculator` and
 * `EnergyModel`.
 */
package app.edge.sampling;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.Node;
import app.labellayout.CopiedNodeLabel;
import app.labellayout.EdgeLabelLayout;
import app.labellayout.EditableLabel;
import app.labellayout.LabelList;
import app.labellayout.LabelPlacement2;
import app.labellayout.LabelPositionModel;
import app.labellayout.PlacedLabel;
import app.labellayout.PlacedLabelVariant;
import app.labellayout.PortPlacer;
import app.layout.grouping.LayoutKeys;
import app.util.Accessors;
import geom.Point;
import geom.Rectangle2;
import geom.Segment;
import org.junit.jupiter.api.Test;

class LabelPlacementTest
{
  /**
   * The same graph is built from scratch for each placer, so nothing a run writes onto labels or
   * the graph carries into the next placer.
   */
  @Test
  void nodeAndEdgeLabelsEndOffTheNodesAndEachOtherAtPositionsTheirModelsAllow()
  {
    Annealer annealer = new Annealer();
    annealer.setFixedSeed( true );
    // the fixed style counts conflicts instead of weighing them
    Annealer counting = new Annealer();
    counting.setFixedSeed( true );
    counting.setStyle( AbstractAnnealer.STYLE_FIXED );
    // `counting` runs with `STYLE_FIXED`, while `annealer` keeps its default style, so these two
    // differ only in that setting.
    AbstractAnnealer[] placers = { annealer, new GreedyLayout(), counting };
    for( AbstractAnnealer placer : placers )
    {
      LabelList g = new LabelList();
      Node[] nodes = new Node[3];
      for( int i = 0; i < nodes.length; i++ )
      {
        nodes[i] = g.createNode();
        // Every node is 40 by 40, so its border runs from its location to its location plus 40 on
        // each axis.
        g.setSize( nodes[i], 40, 40 );
        CopiedNodeLabel label = new CopiedNodeLabel();
        // a box inside its node would mark the label as an inner one that keeps its place
        label.setBox( new Rectangle2( -100, -100, 30, 10 ) );
        label.setLabelModel( new PortPlacer( PortPlacer.OUTSIDE ) );
        g.setNodeLabels( nodes[i], new LabelPlacement2[] { label } );
      }
      // two nodes side by side, the third below the first
      g.setLocation( nodes[0], 0, 0 );
      // Node 0 spans 0..40 on both axes, node 1 spans 60..100 across and node 2 spans 60..100
      // down, which leaves 20-unit gaps between them for the 30 by 10 and 20 by 8 labels.
      g.setLocation( nodes[1], 60, 0 );
      g.setLocation( nodes[2], 0, 60 );
      Edge[] edges = { g.createEdge( nodes[0], nodes[1] ), g.createEdge( nodes[0], nodes[2] ) };
      for( Edge e : edges )
      {
        EditableLabel label = new EditableLabel();
        label.setBox( new Rectangle2( 0, 0, 20, 8 ) );
        label.setLabelModel( new LabelPositionModel() );
        g.setEdgeLabels( e, new EdgeLabelLayout[] { label } );
      }

      // `canLayout` must accept the graph before `doLayout` runs; the zero-height test below shows
      // a graph it refuses.
      assertTrue( placer.canLayout( g ) );
      placer.doLayout( g );

      List<Rectangle2> boxes = new ArrayList<>();
      for( Node n : nodes )
      {
        LabelPlacement2 label = g.getNodeLabels( n )[0];
        // The node label's parameter is an `Integer` of side bits; exactly one bit may be set, and
        // it must be one of the `OUTSIDE` bits.
        int side = (Integer) label.getModelParameter();
        assertTrue( ( side & PortPlacer.OUTSIDE ) != 0 && Integer.bitCount( side ) == 1, "side " + side );
        // The position is recomputed from the label size, the node's layout and the stored side,
        // so a wrong parameter shows up as a wrong box.
        Point p = label.getLabelModel().getLabelPosition( label.getBox(), g.getLayout( n ), side );
        boxes.add( new Rectangle2( p, label.getBox() ) );
      }
      for( Edge e : edges )
      {
        EdgeLabelLayout label = g.getEdgeLabels( e )[0];
        int flag = (Integer) label.getModelParameter();
        // An edge label's flag must be a single bit inside the `POS_ALL_LOW` mask.
        assertTrue( ( flag & LabelPositionModel.POS_ALL_LOW ) != 0 && Integer.bitCount( flag ) == 1, "flag " + flag );
        Point p = label.getLabelModel().computePortPoint( label.getBox(), g.getPath( e ),
            g.getLayout( e.getSource() ), g.getLayout( e.getTarget() ), flag );
        boxes.add( new Rectangle2( p, label.getBox() ) );
      }
      // With 5 boxes this makes 15 box-node checks and, because j stays below i, each of the 10
      // box pairs is tested once.
      for( int i = 0; i < boxes.size(); i++ )
      {
        for( Node n : nodes )
        {
          assertFalse( Rectangle2.intersects( boxes.get( i ), g.getNodeBox( n ) ), placer + " label " + i + " on a node" );
        }
        for( int j = 0; j < i; j++ )
        {
          assertFalse( Rectangle2.intersects( boxes.get( i ), boxes.get( j ) ), placer + " labels " + j + " and " + i );
        }
      }
    }
  }

  @Test
  void refinementMovesALabelLeftOnAnotherNodeToAFreePositionOfItsModel()
  {
    // Without refinement the label is expected to stay on b, and with refinement it is expected to
    // leave b; in both cases it must stay off a.
    for( boolean refine : new boolean[] { false, true } )
    {
      LabelList g = new LabelList();
      Node a = g.createNode();
      Node b = g.createNode();
      g.setSize( a, 40, 40 );
      g.setSize( b, 40, 40 );
      // b covers the north-east position, the default of a's label
      g.setLocation( b, 44, -30 );
      CopiedNodeLabel label = new CopiedNodeLabel();
      label.setBox( new Rectangle2( -100, -100, 30, 10 ) );
      label.setLabelModel( new PortPlacer( PortPlacer.OUTSIDE ) );
      g.setNodeLabels( a, new LabelPlacement2[] { label } );
      GreedyLayout placer = new GreedyLayout();
      // disabled node labels keep their default position; refinement still looks at all labels
      placer.setNodeLabelsEnabled( false );
      placer.setEnableRefinement( refine );

      placer.doLayout( g );

      Point p = label.getLabelModel().getLabelPosition( label.getBox(), g.getLayout( a ), label.getModelParameter() );
      Rectangle2 box = new Rectangle2( p, label.getBox() );
      // `assertEquals` with `!refine` checks both outcomes in one line: overlap is required when
      // refine is false and forbidden when it is true.
      assertEquals( !refine, Rectangle2.intersects( box, g.getNodeBox( b ) ), "refine " + refine + " " + box );
      assertFalse( Rectangle2.intersects( box, g.getNodeBox( a ) ) );
    }
  }

  @Test
  void anEastInsideLabelLiesAgainstTheRightBorderAndAWestInsideOneAgainstTheLeft()
  {
    for( int side : new int[] { PortPlacer.EAST_INSIDE, PortPlacer.WEST_INSIDE } )
    {
      LabelList g = new LabelList();
      Node n = g.createNode();
      // With a 100 by 50 node and a 20 by 10 label, east gives x = 100 - 20 - 4 = 76, west gives x
      // = 4, and y = (50 - 10) / 2 = 20.
      g.setSize( n, 100, 50 );
      CopiedNodeLabel label = new CopiedNodeLabel();
      label.setBox( new Rectangle2( -100, -100, 20, 10 ) );
      label.setLabelModel( new PortPlacer( side ) );
      g.setNodeLabels( n, new LabelPlacement2[] { label } );

      // The expected values take the node's corner as 0,0, since no location is set.
      new GreedyLayout().doLayout( g );

      Point p = label.getLabelModel().getLabelPosition( label.getBox(), g.getLayout( n ), label.getModelParameter() );
      // 4 in from the border the side names, centered vertically
      assertEquals( side == PortPlacer.EAST_INSIDE ? 76.0 : 4.0, p.x, "side " + side );
      assertEquals( 20.0, p.y, "side " + side );
    }
  }

  @Test
  void anEdgeLabelGoesOnTheSegmentItsModelPicksWhereABendLiesCloseToTheNode()
  {
    LabelList g = new LabelList();
    Node a = g.createNode();
    Node b = g.createNode();
    g.setSize( a, 30, 30 );
    g.setSize( b, 30, 30 );
    // a spans 0..30 and b spans x 200..230, so a label 20 wide fits between them when its x lies
    // in 30..180.
    g.setLocation( b, 200, 20 );
    Edge e = g.createEdge( a, b );
    // a bend 5 below a: the first segment is gone from the path the model picks segments on
    g.addBend( e, new Point( 15, 35 ) );
    EditableLabel label = new EditableLabel();
    label.setBox( new Rectangle2( 0, 0, 20, 8 ) );
    label.setLabelModel( new LabelPositionModel() );
    g.setEdgeLabels( e, new EdgeLabelLayout[] { label } );

    new GreedyLayout().doLayout( g );

    Point p = label.getLabelModel().computePortPoint( label.getBox(), g.getPath( e ), g.getLayout( a ), g.getLayout( b ),
        label.getModelParameter() );
    // every position lies along the long segment between the nodes, none on the stub at a
    assertTrue( p.x >= 30 && p.x + 20 <= 200, p.toString() );
  }

  @Test
  void anEdgeLabelBetweenOverlappingNodesIsPlaced()
  {
    LabelList g = new LabelList();
    Node a = g.createNode();
    Node b = g.createNode();
    g.setSize( a, 30, 30 );
    g.setSize( b, 30, 30 );
    // overlapping nodes: the path clipped at them has no segment
    g.setLocation( b, 20, 0 );
    EditableLabel label = new EditableLabel();
    label.setBox( new Rectangle2( 0, 0, 20, 8 ) );
    label.setLabelModel( new LabelPositionModel() );
    g.setEdgeLabels( g.createEdge( a, b ), new EdgeLabelLayout[] { label } );

    new GreedyLayout().doLayout( g );

    assertNotNull( label.getModelParameter() );
  }

  @Test
  void anEdgeLabelIsPlacedWhenEdgeOverlapsAreConsideredWithoutGroupIds()
  {
    LabelList g = new LabelList();
    Node a = g.createNode();
    Node b = g.createNode();
    g.setSize( a, 30, 30 );
    g.setSize( b, 30, 30 );
    g.setLocation( b, 200, 200 );
    EditableLabel label = new EditableLabel();
    label.setBox( new Rectangle2( 0, 0, 20, 8 ) );
    label.setLabelModel( new LabelPositionModel() );
    g.setEdgeLabels( g.createEdge( a, b ), new EdgeLabelLayout[] { label } );
    GreedyLayout placer = new GreedyLayout();
    // No group-id data provider is added to this graph, so the edge-overlap option has to cope
    // without one.
    placer.setConsiderEdgeOverlaps( true );

    placer.doLayout( g );

    assertNotNull( label.getModelParameter() );
  }

  @Test
  void aNodeWithoutSizeIsRejectedAndCalledAGroupNodeOnlyWhenTheGroupMapSaysSo()
  {
    LabelList g = new LabelList();
    // A node of height 0 makes `canLayout` false, and `doLayout` throws an
    // `IllegalArgumentException` instead of placing anything.
    g.setSize( g.createNode(), 40, 0 );
    GreedyLayout placer = new GreedyLayout();
    assertFalse( placer.canLayout( g ) );
    IllegalArgumentException e = assertThrows( IllegalArgumentException.class, () -> placer.doLayout( g ) );
    assertTrue( e.getMessage().startsWith( "Graph contains nodes" ), e.getMessage() );

    // The constant accessor answers TRUE for every node, so the same zero-size node now counts as
    // a group node and the message changes.
    g.addDataProvider( LayoutKeys.GROUP_KEY, Accessors.constant( Boolean.TRUE ) );
    e = assertThrows( IllegalArgumentException.class, () -> placer.doLayout( g ) );
    assertTrue( e.getMessage().startsWith( "Graph contains group nodes" ), e.getMessage() );
  }

  @Test
  void overlapsCostMoreThanFreePositions()
  {
    Rectangle2 box = new Rectangle2( 0, 0, 10, 10 );
    // A 4 by 4 box wholly inside the 10 by 10 one gives 1.0 whichever order the two are passed in.
    assertEquals( 1.0, LabelCostCalculator.overlapRatio( box, new Rectangle2( 2, 2, 4, 4 ) ) );
    assertEquals( 1.0, LabelCostCalculator.overlapRatio( new Rectangle2( 2, 2, 4, 4 ), box ) );
    // the larger share: half of the 10 x 10 box, a quarter of the 20 x 10 one
    assertEquals( 0.5, LabelCostCalculator.overlapRatio( box, new Rectangle2( 5, 0, 20, 10 ) ) );
    // The boxes only share the border at x = 10, and that counts as no overlap.
    assertEquals( 0.0, LabelCostCalculator.overlapRatio( box, new Rectangle2( 10, 0, 10, 10 ) ) );

    // EnergyModel scores the quality of a candidate: one on a node or on an edge scores less
    LabelList g = new LabelList();
    Node n = g.createNode();
    g.setSize( n, 40, 40 );
    CopiedNodeLabel label = new CopiedNodeLabel();
    label.setBox( new Rectangle2( 0, 0, 30, 10 ) );
    label.setLabelModel( new PortPlacer( PortPlacer.OUTSIDE ) );
    g.setNodeLabels( n, new LabelPlacement2[] { label } );
    // The three candidates share the label and differ only in x, so any cost difference comes from
    // what is accumulated on each one.
    PlacedLabel free = new PlacedLabelVariant( new Point( 100, 0 ), label.getBox(), null, label );
    PlacedLabel onNode = new PlacedLabelVariant( new Point( 200, 0 ), label.getBox(), null, label );
    PlacedLabel onEdge = new PlacedLabelVariant( new Point( 300, 0 ), label.getBox(), null, label );
    DoublyLinkedList candidates = new DoublyLinkedList();
    candidates.add( free );
    candidates.add( onNode );
    candidates.add( onEdge );
    // The one step holds all three candidates, and the `EnergyModel` is built over that step and
    // the graph.
    Step step = new EdgeStep( 0, label );
    step.setResults( candidates );
    EnergyModel model = new EnergyModel( new Step[] { step }, g );
    // The rectangle spans x 215..255 and y -20..20, which covers part of `onNode`'s box at x
    // 200..230, y 0..10.
    model.accumulateCrossing( onNode, n, new Rectangle2( 215, -20, 40, 40 ) );
    // The vertical segment at x = 305 runs from y -10 to 20 and cuts through `onEdge`'s box at x
    // 300..330, y 0..10.
    model.accumulateSpacing( onEdge, null, new Segment( new Point( 305, -10 ), new Point( 305, 20 ) ) );
    assertTrue( model.cost( onNode ) < model.cost( free ), model.cost( onNode ) + " " + model.cost( free ) );
    assertTrue( model.cost( onEdge ) < model.cost( free ), model.cost( onEdge ) + " " + model.cost( free ) );
  }
}
