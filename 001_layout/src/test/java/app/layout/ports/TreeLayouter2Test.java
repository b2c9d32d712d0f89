/*
 * Tests for TreeLayouter2 built around a shared four-node tree (a→b, a→c, b→d, all 30 by 30),
 * which tree() creates again for each test that needs it. assertLayered checks layers 40 apart,
 * siblings at least 20 apart and each parent centered over its children. The other tests cover
 * cycle rejection, the spread label and child styles, the generic core reached through a
 * non-default spacing ratio, a node with two parents, and where edge ends land on their nodes.
 */
package app.layout.ports;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Edge;
import app.core.GraphException;
import app.core.Node;
import app.labellayout.LabelList;
import org.junit.jupiter.api.Test;

class TreeLayouter2Test
{
  /**
   * These fields are overwritten by tree(); tests that build their own graph assign g directly.
   */
  private LabelList g;
  private Node a, b, c, d;

  private void tree()
  {
    g = new LabelList();
    a = g.createNode();
    b = g.createNode();
    c = g.createNode();
    d = g.createNode();
    for( Node n : new Node[] { a, b, c, d } ) g.setSize( n, 30, 30 );
    g.createEdge( a, b );
    g.createEdge( a, c );
    g.createEdge( b, d );
  }

  private void assertLayered()
  {
    // a above b and c, b and c on one level at least the node distance apart, d a layer below b
    assertTrue( g.getY( b ) >= g.getY( a ) + 30 + 40, "b below a" );
    // b and c must share one top coordinate, which puts them on the same layer.
    assertEquals( g.getY( b ), g.getY( c ), 1e-9 );
    // 30 is the node width and 20 the gap, so the two x coordinates differ by at least 50.
    assertTrue( Math.abs( g.getX( b ) - g.getX( c ) ) >= 30 + 20, "b and c apart" );
    assertTrue( g.getY( d ) >= g.getY( b ) + 30 + 40, "d below b" );
    // a centered above its children
    assertEquals( (g.getCenterX( b ) + g.getCenterX( c )) / 2, g.getCenterX( a ), 1e-9 );
  }

  @Test
  void aTreeIsLaidOutInLayersAndACycleIsRejected()
  {
    tree();
    new TreeLayouter2().doLayout( g );
    assertLayered();

    // d→a closes the cycle a→b→d→a, so the graph is no longer a tree.
    Edge back = g.createEdge( d, a );
    assertThrows( GraphException.class, () -> new TreeLayouter2().doLayout( g ) );
    // Removing the back edge restores the tree for anything that runs afterwards.
    g.removeEdge( back );
  }

  @Test
  void theEdgesOfANodeWithTwoChildrenAndAParentSpreadUnderItAndBendOnlyAboveTheirTarget()
  {
    tree();
    Node e = g.createNode();
    g.setSize( e, 30, 30 );
    // Adding e gives b a parent and two children, the case that the test name describes.
    g.createEdge( b, e );
    TreeLayouter2 layouter = new TreeLayouter2();
    layouter.setLabelPlacement( TreeLayouter2.LABEL_PLACEMENT_SPREAD );
    layouter.setChildLabelStyle( TreeLayouter2.CHILD_STYLE_SPREAD );
    layouter.doLayout( g );
    Edge ab = a.getEdgeTo( b ), bd = b.getEdgeTo( d );
    assertEquals( 2, g.getEdgePath( ab ).getPointCount() );
    // The second bend of a→b lies above b's top edge, so the edge bends before it reaches b.
    assertTrue( g.getEdgePath( ab ).getPoint( 1 ).y < g.getY( b ) );
    // d's edge leaves b 7.5 left of b's center, which is a quarter of b's width of 30.
    assertEquals( g.getCenterX( b ) - 7.5, g.getEdgePath( bd ).getPoint( 0 ).x, 1e-9 );
  }

  @Test
  void theGenericCoreRunsTheNodePlacerOfEveryNode()
  {
    tree();
    TreeLayouter2 layouter = new TreeLayouter2();
    // any spacing ratio but the default sends the layout through the generic core
    layouter.setSpacingRatio( 0.25 );
    layouter.doLayout( g );
    assertLayered();
    // the edge to the outer child bends a quarter of the layer distance below its parent
    Edge ac = a.getEdgeTo( c );
    assertEquals( 2, g.getEdgePath( ac ).getPointCount() );
    assertEquals( g.getY( a ) + 30 + 10, g.getEdgePath( ac ).getPoint( 0 ).y, 1e-9 );
    // The second bend lies directly above c's center, so the last segment drops straight into c.
    assertEquals( g.getCenterX( c ), g.getEdgePath( ac ).getPoint( 1 ).x, 1e-9 );
  }

  @Test
  void aTreeWithTwoRootsKeepsItsEdgesAsGivenAlsoInTheGenericCore()
  {
    // Both ratios are tried, and 0.25 is the value the generic-core test also uses.
    for( double ratio : new double[] { 0.5, 0.25 } )
    {
      g = new LabelList();
      Node p = g.createNode(), q = g.createNode(), s = g.createNode();
      for( Node n : new Node[] { p, q, s } ) g.setSize( n, 30, 30 );
      // s has two parents, so no single root reaches both edges; the checks below make sure that
      // neither edge was turned round.
      Edge ps = g.createEdge( p, s ), qs = g.createEdge( q, s );
      TreeLayouter2 layouter = new TreeLayouter2();
      layouter.setSpacingRatio( ratio );
      layouter.doLayout( g );
      assertEquals( 2, g.edgeCount() );
      assertSame( p, ps.getSource() );
      assertSame( q, qs.getSource() );
      // The 30-wide boxes of p and q must be at least 30 apart along one axis, which means they do
      // not overlap.
      assertTrue( Math.abs( g.getX( p ) - g.getX( q ) ) >= 30 || Math.abs( g.getY( p ) - g.getY( q ) ) >= 30 );
      for( Edge e : new Edge[] { ps, qs } )
      {
        // The absolute end points of each edge path must lie inside the node boxes of its ends.
        assertTrue( g.getNodeBox( e.source() ).contains( g.getSourcePointAbs( e ) ), "path starts on its source" );
        assertTrue( g.getNodeBox( e.target() ).contains( g.getTargetPointAbs( e ) ), "path ends on its target" );
      }
    }
  }

  @Test
  void theSpreadStyleSpreadsTheSourcePortsOfAllChildren()
  {
    g = new LabelList();
    Node r = g.createNode();
    // The root is 60 wide and 30 high, so its edge ports can sit across a wider bottom side.
    g.setSize( r, 60, 30 );
    for( int i = 0; i < 3; i++ ) g.setSize( g.createNode(), 30, 30 );
    // Indices 1 to 3 are the three children created on the line before.
    for( int i = 1; i < 4; i++ ) g.createEdge( r, g.getNodeArray()[i] );
    TreeLayouter2 layouter = new TreeLayouter2();
    layouter.setChildLabelStyle( TreeLayouter2.CHILD_STYLE_SPREAD );
    layouter.doLayout( g );
    // Source points are relative to r's center, so the expected points are (-20, 15), (0, 15) and
    // (20, 15): the 60-wide bottom side split into thirds, with 15 being half the height.
    double x = -20;
    for( Edge e = r.firstOutEdge(); e != null; e = e.nextOutEdge(), x += 20 )
    {
      assertEquals( new geom.Point( x, 15 ), g.getSourcePoint( e ) );
    }
  }

  @Test
  void theGenericCoreEndsTheEdgeIntoAChildWithChildrenOnTheChildsTop()
  {
    for( int style : new int[] { TreeLayouter2.CHILD_STYLE_CENTERED, TreeLayouter2.CHILD_STYLE_SPREAD } )
    {
      tree();
      // b and d get sizes unlike the others, so the edge end must follow b's own top edge and not
      // a layer-wide value.
      g.setSize( b, 60, 20 );
      g.setSize( d, 30, 40 );
      TreeLayouter2 layouter = new TreeLayouter2();
      layouter.setSpacingRatio( 0.25 );
      layouter.setChildLabelStyle( style );
      layouter.doLayout( g );
      // The absolute target point of a→b must have exactly b's top y coordinate.
      assertEquals( g.getY( b ), g.getTargetPointAbs( a.getEdgeTo( b ) ).y, 1e-9 );
    }
  }
}
