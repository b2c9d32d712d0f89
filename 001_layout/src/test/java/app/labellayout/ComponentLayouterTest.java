/*
 * Checks that ComponentLayouter moves connected components apart while keeping each one's shape.
 * The tests cover the default alignment, a single row, and keep-positions with overlap removal,
 * and also check that all nodes and edges stay in the graph when the core layouter throws.
 * twoStackedTriangles builds two identical triangles at the same coordinates, so the components
 * start fully overlapped. box unions node rectangles to give each component's bounds.
 */
package app.labellayout;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;

import app.core.Node;
import app.core.Segment;
import org.junit.jupiter.api.Test;

class ComponentLayouterTest
{
  /** Two triangles of 30 x 30 nodes placed on top of each other. */
  private static Node[][] twoStackedTriangles( LabelList g )
  {
    Node[][] triangles = new Node[2][3];
    // With 30 x 30 nodes, each triangle's box spans x from -15 to 75 and y from -15 to 65.
    double[][] centers = { { 0, 0 }, { 60, 0 }, { 30, 50 } };
    for( Node[] t : triangles )
    {
      for( int i = 0; i < 3; i++ )
      {
        t[i] = g.createNode();
        g.setSize( t[i], 30, 30 );
        g.setCenter( t[i], centers[i][0], centers[i][1] );
      }
      g.createEdge( t[0], t[1] );
      g.createEdge( t[1], t[2] );
      g.createEdge( t[2], t[0] );
    }
    return triangles;
  }

  private static Rectangle2D box( LabelList g, Node[] nodes )
  {
    Rectangle2D r = null;
    for( Node n : nodes )
    {
      Rectangle2D b = new Rectangle2D.Double( g.getX( n ), g.getY( n ), g.getWidth( n ), g.getHeight( n ) );
      // The first node's rectangle seeds the union. The result stays null only if nodes is empty.
      r = r == null ? b : r.createUnion( b );
    }
    return r;
  }

  @Test
  void aFailedCoreLayoutGivesTheOtherComponentsBack()
  {
    LabelList g = new LabelList();
    twoStackedTriangles( g );
    ComponentLayouter layouter = new ComponentLayouter( new LayoutListener()
    {
      public boolean canLayout( LayoutGraph graph ) { return true; }
      // A core that always throws shows whether the layouter returns the components it took out
      // before the exception propagates.
      public void doLayout( LayoutGraph graph ) { throw new IllegalStateException(); }
    } );
    assertThrows( IllegalStateException.class, () -> layouter.doLayout( g ) );
    assertEquals( 6, g.nodeCount() );
    // Both triangles' 6 nodes and 6 edges must be back in the graph despite the exception.
    assertEquals( 6, g.edgeCount() );
  }

  @Test
  void stackedComponentsEndWithDisjointBoxesAndASingleRowRunsLeftToRight()
  {
    LabelList g = new LabelList();
    Node[][] t = twoStackedTriangles( g );
    // Precondition: the components overlap before layout, so the disjointness checked afterwards
    // comes from the layouter.
    assertTrue( box( g, t[0] ).intersects( box( g, t[1] ) ) );
    new ComponentLayouter().doLayout( g );
    Rectangle2D first = box( g, t[0] ), second = box( g, t[1] );
    assertFalse( first.intersects( second ), first + " " + second );
    // each component keeps its shape
    assertEquals( 60, g.getCenterX( t[0][1] ) - g.getCenterX( t[0][0] ), 1e-9 );

    g = new LabelList();
    t = twoStackedTriangles( g );
    ComponentLayouter row = new ComponentLayouter();
    row.setAlignment( ComponentLayouter.MODE_SINGLE_ROW );
    row.doLayout( g );
    first = box( g, t[0] );
    second = box( g, t[1] );
    // Touching boxes are allowed, since the check uses <=.
    assertTrue( first.getMaxX() <= second.getMinX(), first + " " + second );
    assertEquals( first.getCenterY(), second.getCenterY(), 1e-9 );
  }

  @Test
  void keepPositionsWithRemoveOverlapsSeparatesOverlappingComponentsAndKeepsThemNearTheirPlace()
  {
    LabelList g = new LabelList();
    Node[][] t = twoStackedTriangles( g );
    ComponentLayouter keep = new ComponentLayouter();
    // Mode and flag are combined with a bitwise OR and cast back to byte, as setAlignment takes a
    // byte.
    keep.setAlignment( (byte) ( ComponentLayouter.MODE_KEEP_POSITIONS | ComponentLayouter.MODE_FLAG_REMOVE_OVERLAPS ) );
    keep.doLayout( g );
    Rectangle2D first = box( g, t[0] ), second = box( g, t[1] );
    assertFalse( first.intersects( second ), first + " " + second );
    assertEquals( 60, g.getCenterX( t[1][1] ) - g.getCenterX( t[1][0] ), 1e-9 );

    // two single 40 x 40 nodes overlapping by 30 move apart, each by less than 60
    g = new LabelList();
    Node a = g.createNode(), b = g.createNode();
    g.setSize( a, 40, 40 );
    g.setSize( b, 40, 40 );
    g.setLocation( a, 0, 0 );
    // a spans x from 0 to 40 and b spans 10 to 50, so they overlap by 30.
    g.setLocation( b, 10, 0 );
    keep.doLayout( g );
    first = box( g, new Node[] { a } );
    second = box( g, new Node[] { b } );
    assertFalse( first.intersects( second ), first + " " + second );
    // The top-left corner may move at most 60 from where it started, measured as straight-line
    // distance.
    assertTrue( Math.hypot( g.getX( a ), g.getY( a ) ) <= 60, first.toString() );
    assertTrue( Math.hypot( g.getX( b ) - 10, g.getY( b ) ) <= 60, second.toString() );
  }
}
