/*
 * Checks stages that rewrite edge paths: rounding bends, turning bends into dummy nodes, pruning
 * unmarked nodes, removing collinear bends, clipping ports, and GraphLayoutUtils' edge helpers.
 * Most cases start from twoNodes, two 10x10 nodes on the x axis. Where a stage wraps a core, the
 * core records what it sees, such as node and edge counts, bends or port constraints, and may move
 * every node through shift. Afterwards the test checks the graph the stage leaves behind.
 */
package app.labellayout;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import app.core.Segment;
import app.layout.LayoutKeys;
import geom.Point;
import layout.orthogonal.BendBoundsClipper;
import layout.orthogonal.CollinearBendRemover;
import org.junit.jupiter.api.Test;

class PathCleanupStagesTest
{
  /**
   * Builds two 10x10 nodes centered at (x0,0) and (x1,0) with no edges. The tests fetch them again
   * with firstNode and lastNode in creation order.
   */
  private static LabelList twoNodes( double x0, double x1 )
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode();
    g.setSize( a, 10, 10 );
    g.setSize( b, 10, 10 );
    g.setCenter( a, x0, 0 );
    g.setCenter( b, x1, 0 );
    return g;
  }

  /** A core that moves every node by (dx, 0). */
  private static LayoutListener shift( final double dx )
  {
    // Moving by a delta rather than to a place means dummy nodes shift by the same amount as real
    // ones. That is why the converted bends come back 10 further right.
    return new LayoutListener()
    {
      public boolean canLayout( LayoutGraph graph ) { return true; }

      public void doLayout( LayoutGraph graph )
      {
        for( Segment nc = graph.nodes(); nc.ok(); nc.next() ) graph.moveBy( nc.node(), dx, 0 );
      }
    };
  }

  @Test
  void eachStageChangesThePathsAsItsCodeSays()
  {
    // BendRounder: a bend that is collinear after rounding to two digits is removed, others stay
    LabelList g = twoNodes( 0, 100 );
    Node a = g.firstNode(), b = g.lastNode();
    Edge e = g.createEdge( a, b );
    // The bend (50,0.001) rounds to (50,0), on the line from (0,0) to (100,0). The bend (50,30) on
    // f stays off that line.
    g.addBend( e, new Point( 50, 0.001 ) );
    Edge f = g.createEdge( a, b );
    g.addBend( f, new Point( 50, 30 ) );
    new BendRounder().doLayout( g );
    assertEquals( 0, g.getBends( e ).size() );
    assertEquals( 1, g.getBends( f ).size() );

    // BendConverter: the core moves the dummy nodes that stand for the bends, and the bends follow
    g = twoNodes( 0, 100 );
    a = g.firstNode();
    b = g.lastNode();
    e = g.createEdge( a, b );
    g.addBend( e, new Point( 30, 40 ) );
    g.addBend( e, new Point( 70, 40 ) );
    g.setSourcePoint( e, new Point( 0, 5 ) );
    g.setTargetPoint( e, new Point( 0, -3 ) );
    BendConverter converter = new BendConverter();
    final int[] seen = new int[2];
    converter.setCoreLayouter( new LayoutListener()
    {
      public boolean canLayout( LayoutGraph graph ) { return true; }

      public void doLayout( LayoutGraph graph )
      {
        // The core sees 4 nodes, the two real ones plus one dummy per bend. It sees 3 edges,
        // because the two dummies split e into a chain.
        seen[0] = graph.nodeCount();
        seen[1] = graph.edgeCount();
        shift( 10 ).doLayout( graph );
      }
    } );
    converter.doLayout( g );
    assertArrayEquals( new int[] { 4, 3 }, seen );
    assertEquals( 2, g.nodeCount() );
    assertTrue( g.contains( e ) );
    assertEquals( 1, g.edgeCount() );
    // The bends (30,40) and (70,40) moved with their dummies by 10 in x. The relative ports are
    // unchanged because the end nodes moved too.
    assertEquals( List.of( new Point( 40, 40 ), new Point( 80, 40 ) ), g.getBends( e ) );
    assertEquals( new Point( 0, 5 ), g.getSourcePoint( e ) );
    assertEquals( new Point( 0, -3 ), g.getTargetPoint( e ) );

    // LabelGraphPruner: the core sees only the marked nodes; all comes back afterwards
    g = twoNodes( 0, 100 );
    a = g.firstNode();
    b = g.lastNode();
    Node c = g.createNode();
    g.createEdge( a, b );
    g.createEdge( b, c );
    // Only a and b are marked, so the core sees 2 nodes and only the edge a->b; b->c has an
    // unmarked end.
    AttributeAccessor marks = g.createNodeMap();
    marks.setBoolean( a, true );
    marks.setBoolean( b, true );
    g.addDataProvider( LayoutListener.MARK_KEY, marks );
    new LabelGraphPruner( new LayoutListener()
    {
      public boolean canLayout( LayoutGraph graph ) { return true; }

      public void doLayout( LayoutGraph graph )
      {
        seen[0] = graph.nodeCount();
        seen[1] = graph.edgeCount();
        shift( 10 ).doLayout( graph );
      }
    } ).doLayout( g );
    assertArrayEquals( new int[] { 2, 1 }, seen );
    assertEquals( 3, g.nodeCount() );
    assertEquals( 2, g.edgeCount() );
    // Node a was moved by the core to x 10. Node c kept its center at x 0 because the core never
    // saw it.
    assertEquals( 10, g.getCenterX( a ) );
    assertEquals( 0, g.getCenterX( c ) );
  }

  @Test
  void bendConverterGivesThePortConstraintsOnlyToTheEndsOfTheChain()
  {
    LabelList g = twoNodes( 0, 100 );
    Edge e = g.createEdge( g.firstNode(), g.lastNode() );
    g.addBend( e, new Point( 30, 40 ) );
    g.addBend( e, new Point( 70, 40 ) );
    DataMap ports = g.createEdgeMap();
    // The same map is registered for both port keys, so e carries a constraint at its source and
    // its target.
    ports.set( e, LayerPosition.of( LayerPosition.EAST ) );
    g.addDataProvider( LayoutKeys.SOURCE_PORT_KEY, ports );
    g.addDataProvider( LayoutKeys.TARGET_PORT_KEY, ports );
    final StringBuilder seen = new StringBuilder();
    BendConverter converter = new BendConverter();
    converter.setCoreLayouter( new LayoutListener()
    {
      public boolean canLayout( LayoutGraph graph ) { return true; }

      public void doLayout( LayoutGraph graph )
      {
        for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
        {
          seen.append( LayerPosition.getSourcePosition( graph, ec.edge() ) != null ? "s" : "-" );
          seen.append( LayerPosition.getTargetPosition( graph, ec.edge() ) != null ? "t " : "- " );
        }
      }
    } );
    converter.doLayout( g );
    // The chain has three edges. Only the first keeps the source constraint and only the last the
    // target one, which gives "s- -- -t ".
    assertEquals( "s- -- -t ", seen.toString() );
  }

  @Test
  void stagesThatReadTheWholePathTakeTheEndsWithTheBends()
  {
    // CollinearBendRemover: a straight edge and one with a single bend pass through; of three
    // collinear bends the middle ones go for the core and come back offset from the source port
    LabelList g = twoNodes( 0, 100 );
    Node a = g.firstNode(), b = g.lastNode();
    Edge straight = g.createEdge( a, b ), bent = g.createEdge( a, b ), line = g.createEdge( a, b );
    // Line runs from (0,0) through (20,0) and (40,0) to (100,0), all on y 0. The core therefore
    // sees line without bends, while bent's single bend passes through.
    g.addBend( bent, new Point( 50, 40 ) );
    g.addBend( line, new Point( 20, 0 ) );
    g.addBend( line, new Point( 40, 0 ) );
    final int[] bendsSeen = new int[1];
    new CollinearBendRemover( new LayoutListener()
    {
      public boolean canLayout( LayoutGraph graph ) { return true; }
      public void doLayout( LayoutGraph graph ) { bendsSeen[0] = graph.getBends( line ).size(); }
    } ).doLayout( g );
    assertEquals( 0, bendsSeen[0] );
    // The core moved nothing, so line's bends return at their old absolute places.
    assertEquals( List.of( new Point( 20, 0 ), new Point( 40, 0 ) ), g.getBends( line ) );
    assertEquals( List.of( new Point( 50, 40 ) ), g.getBends( bent ) );

    // BendBoundsClipper: the ports of a straight edge are clipped into their nodes' boxes
    g.setSourcePointAbs( straight, new Point( -20, 0 ) );
    new BendBoundsClipper().doLayout( g );
    assertEquals( new Point( -5, 0 ), g.getSourcePointAbs( straight ) );
    assertEquals( new Point( 100, 0 ), g.getTargetPointAbs( straight ) );

    // GraphLayoutUtils: a single bend on the source port is dropped; a straight edge crosses a box
    g.addBend( straight, new Point( -5, 0 ) );
    GraphLayoutUtils.simplifyEdge( g, straight );
    assertEquals( 0, g.getBends( straight ).size() );
    // The rectangle spans x 40 to 50 and y -5 to 5, so it straddles the straight segment along y
    // 0.
    assertTrue( GraphLayoutUtils.intersectsEdge( g, straight, new java.awt.geom.Rectangle2D.Double( 40, -5, 10, 10 ) ) );
  }

  @Test
  void simplifyEdgeDropsABendOnTheTargetPort()
  {
    LabelList g = twoNodes( 0, 100 );
    Edge e = g.createEdge( g.firstNode(), g.lastNode() );
    g.addBend( e, new Point( 50, 40 ) );
    // The second bend equals the absolute target port (100,0). Only that bend is dropped, and
    // (50,40) stays.
    g.addBend( e, g.getTargetPointAbs( e ) );
    GraphLayoutUtils.simplifyEdge( g, e );
    assertEquals( List.of( new Point( 50, 40 ) ), g.getBends( e ) );
  }
}
