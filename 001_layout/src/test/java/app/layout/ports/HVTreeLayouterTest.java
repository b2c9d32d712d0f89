/*
 * Tests HVTreeLayouter on small trees. Without an orientation map, children are laid out in a row
 * below and right of their parent. SUBTREE_ORIENTATION turns a node's children into a column
 * instead, and a node with no entry falls back to a row. Positions are checked relative to the
 * root, because the layout may move the root itself. With 20x20 boxes and default settings, the
 * expected offsets of 30 and 60 are box sizes plus a gap of 10.
 */
package app.layout.ports;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import app.core.Edge;
import app.core.Node;
import app.labellayout.LabelList;
import app.util.MapBase;
import org.junit.jupiter.api.Test;

class HVTreeLayouterTest
{
  @Test
  void childrenGoRightOfAndBelowTheParentInARowOrAColumn()
  {
    LabelList g = new LabelList();
    Node root = g.createNode(), a = g.createNode(), b = g.createNode();
    for( Node n : new Node[] { root, a, b } ) g.setSize( n, 20, 20 );
    g.createEdge( root, a );
    g.createEdge( root, b );
    HVTreeLayouter layouter = new HVTreeLayouter();
    // Row: a at 20 + 10 = 30 right of the root, and b after a's box at 30 + 20 + 10 = 60, both 20
    // + 10 below.
    layouter.doLayout( g );
    // a row: both children one gap below the root, side by side
    double dx = g.getX( root ), dy = g.getY( root );
    assertEquals( 30, g.getX( a ) - dx, 1e-9 );
    assertEquals( 30, g.getY( a ) - dy, 1e-9 );
    assertEquals( 60, g.getX( b ) - dx, 1e-9 );
    assertEquals( 30, g.getY( b ) - dy, 1e-9 );

    final Map<Object, Object> orientation = new HashMap<>();
    orientation.put( root, HVTreeLayouter.VERTICAL_SUBTREE );
    orientation.put( a, HVTreeLayouter.HORIZONTAL_SUBTREE );
    orientation.put( b, HVTreeLayouter.HORIZONTAL_SUBTREE );
    g.addDataProvider( HVTreeLayouter.SUBTREE_ORIENTATION, new MapBase()
    {
      public Object get( Object o ) { return orientation.get( o ); }
    } );
    // The same layouter runs again on the same graph, now with the orientation map, so the column
    // comes from the map and not from a fresh layouter.
    layouter.doLayout( g );
    // a column: both children one gap right of the root, one below the other
    dx = g.getX( root );
    dy = g.getY( root );
    assertEquals( 30, g.getX( a ) - dx, 1e-9 );
    assertEquals( 30, g.getY( a ) - dy, 1e-9 );
    assertEquals( 30, g.getX( b ) - dx, 1e-9 );
    assertEquals( 60, g.getY( b ) - dy, 1e-9 );
  }

  @Test
  void aNodeMarkedWithNeitherOrientationIsLaidOutAsARow()
  {
    LabelList g = new LabelList();
    Node root = g.createNode(), a = g.createNode(), c = g.createNode();
    for( Node n : new Node[] { root, a, c } ) g.setSize( n, 20, 20 );
    g.createEdge( root, a );
    g.createEdge( a, c );
    g.addDataProvider( HVTreeLayouter.SUBTREE_ORIENTATION, new MapBase()
    {
      // Only the root has an orientation; a's null entry lays c out as a row under a.
      public Object get( Object o ) { return o == root ? HVTreeLayouter.VERTICAL_SUBTREE : null; }
    } );
    new HVTreeLayouter().doLayout( g );
    assertEquals( 30, g.getX( c ) - g.getX( a ), 1e-9 );
    assertEquals( 30, g.getY( c ) - g.getY( a ), 1e-9 );
  }

  @Test
  void aTreeWithTwoRootsKeepsItsEdgesAsGivenAndTheirPathsJoinTheirNodes()
  {
    LabelList g = new LabelList();
    Node p = g.createNode(), q = g.createNode(), s = g.createNode();
    for( Node n : new Node[] { p, q, s } ) g.setSize( n, 30, 30 );
    // Two roots share the child s; neither edge may be turned around to fit a single-root tree.
    Edge ps = g.createEdge( p, s ), qs = g.createEdge( q, s );
    new HVTreeLayouter().doLayout( g );
    for( Edge e : new Edge[] { ps, qs } )
    {
      assertSame( s, e.getTarget() );
      // Both edge ends sit at the centers of their nodes.
      assertEquals( g.getCenter( e.getSource() ), g.getSourcePointAbs( e ) );
      assertEquals( g.getCenter( s ), g.getTargetPointAbs( e ) );
    }
  }

  @Test
  void canLayoutBeforeTheLayoutLeavesTheResultAsItIs()
  {
    LabelList g = new LabelList();
    Node r = g.createNode(), x = g.createNode(), x1 = g.createNode(), x2 = g.createNode(), y = g.createNode();
    g.setSize( r, 40, 20 );
    g.setSize( x, 20, 30 );
    g.setSize( x1, 30, 10 );
    g.setSize( x2, 20, 20 );
    g.setSize( y, 10, 10 );
    g.createEdge( r, x );
    g.createEdge( x, x1 );
    g.createEdge( x, x2 );
    g.createEdge( r, y );
    g.addDataProvider( HVTreeLayouter.SUBTREE_ORIENTATION, new MapBase()
    {
      public Object get( Object o ) { return o == x ? HVTreeLayouter.VERTICAL_SUBTREE : HVTreeLayouter.HORIZONTAL_SUBTREE; }
    } );
    HVTreeLayouter layouter = new HVTreeLayouter();
    layouter.setSiblingGap( 5 );
    layouter.setSubtreeGap( 15 );
    // canLayout runs before doLayout on purpose; the expected numbers are the same as without the
    // check.
    assertTrue( layouter.canLayout( g ) );
    layouter.doLayout( g );
    // as without the check: x and y in a row right of and below r, x1 and x2 in a column right of x
    assertEquals( 45, g.getX( x ) - g.getX( r ), 1e-9 );
    assertEquals( 35, g.getY( x ) - g.getY( r ), 1e-9 );
    assertEquals( 105, g.getX( y ) - g.getX( r ), 1e-9 );
    assertEquals( 70, g.getX( x1 ) - g.getX( r ), 1e-9 );
    assertEquals( 80, g.getY( x1 ) - g.getY( r ), 1e-9 );
    assertEquals( 105, g.getY( x2 ) - g.getY( r ), 1e-9 );
  }
}
