/*
 * Tests for the radial tree layouter. Each test builds a small graph of 30 by 30 nodes in a
 * LabelList, runs doLayout and then measures the result. The angle and box helpers turn node
 * centers and bounds into the numbers that are checked. The tests cover equal leaf distances and
 * non-overlapping boxes in a star, rejection of a cycle, matching turns for identical subtrees
 * with and without sorting by angle, and unchanged edge directions under both root modes.
 */
package app.layout.ports;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;

import app.core.Edge;
import app.core.GraphException;
import app.core.Node;
import app.labellayout.LabelList;
import org.junit.jupiter.api.Test;

class RadialTreeLayouterTest
{
  @Test
  void aStarsLeavesLieAtOneDistanceFromTheRootWithDisjointBoxes()
  {
    LabelList g = new LabelList();
    Node root = g.createNode();
    g.setSize( root, 30, 30 );
    Node[] leaves = new Node[6];
    for( int i = 0; i < leaves.length; i++ )
    {
      leaves[i] = g.createNode();
      g.setSize( leaves[i], 30, 30 );
      g.createEdge( root, leaves[i] );
    }
    new RadialTreeLayouter().doLayout( g );
    double cx = g.getCenterX( root ), cy = g.getCenterY( root );
    // The radius is taken from the first leaf, and every other leaf must match it to within 1e-6.
    double r = Math.hypot( g.getCenterX( leaves[0] ) - cx, g.getCenterY( leaves[0] ) - cy );
    // The layout must keep the leaf centers at least 40 from the root center.
    assertTrue( r >= 40, "radius " + r );
    for( int i = 0; i < leaves.length; i++ )
    {
      assertEquals( r, Math.hypot( g.getCenterX( leaves[i] ) - cx, g.getCenterY( leaves[i] ) - cy ), 1e-6 );
      // Comparing only with j < i checks each pair of leaves once; Rectangle2D.intersects needs
      // overlapping area, so boxes that only touch pass.
      for( int j = 0; j < i; j++ ) assertFalse( box( g, leaves[i] ).intersects( box( g, leaves[j] ) ), i + " " + j );
      assertFalse( box( g, leaves[i] ).intersects( box( g, root ) ) );
    }
  }

  @Test
  void aGraphThatIsNoTreeIsRejected()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge( a, b );
    g.createEdge( b, c );
    g.createEdge( c, a );
    assertThrows( GraphException.class, () -> new RadialTreeLayouter().doLayout( g ) );
  }

  @Test
  void identicalSubtreesAreTurnedAlikeAwayFromTheRootAlsoWhenSortedByAngle()
  {
    for( boolean sortByAngle : new boolean[] { false, true } )
    {
      LabelList g = new LabelList();
      Node root = g.createNode();
      g.setSize( root, 30, 30 );
      for( int i = 0; i < 9; i++ )
      {
        Node n = g.createNode();
        g.setSize( n, 30, 30 );
        // Start positions lie on a parabola, so the nodes begin at differing angles; for example i
        // = 2 starts at (74, -92).
        g.setLocation( n, 37 * i, -23 * i * i );
        // The first three nodes hang from the root; the rest hang from node array index 1 + (i -
        // 3) / 2, so i = 3,4 go to index 1, 5,6 to 2 and 7,8 to 3, giving each child two leaves.
        g.createEdge( i < 3 ? root : g.getNodeArray()[1 + (i - 3) / 2], n );
      }
      RadialTreeLayouter layouter = new RadialTreeLayouter();
      layouter.setSortByAngle( sortByAngle );
      layouter.doLayout( g );
      double[] turns = null;
      for( Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge() )
      {
        Node m = e.getTarget();
        double out = angle( g, root, m );
        double[] t = new double[2];
        int k = 0;
        for( Edge f = m.firstOutEdge(); f != null; f = f.nextOutEdge() )
        {
          Node leaf = f.getTarget();
          // IEEEremainder wraps each leaf angle, measured against the root-to-child direction,
          // into [-π, π], so turns from different subtrees can be compared.
          t[k++] = Math.IEEEremainder( angle( g, m, leaf ) - out, 2 * Math.PI );
          assertFalse( box( g, leaf ).intersects( box( g, root ) ) );
        }
        // Sorting makes the comparison independent of the order of the out-edges.
        java.util.Arrays.sort( t );
        // The first subtree sets the reference turns, and every later subtree must repeat them.
        if( turns != null ) assertArrayEquals( turns, t, 1e-6 );
        turns = t;
      }
    }
  }

  private static double angle( LabelList g, Node from, Node to )
  {
    // atan2 of the center difference gives the direction from one center to the other in [-π, π].
    return Math.atan2( g.getCenterY( to ) - g.getCenterY( from ), g.getCenterX( to ) - g.getCenterX( from ) );
  }

  private static Rectangle2D box( LabelList g, Node n )
  {
    // The rectangle starts at the node's x and y and spans its width and height.
    return new Rectangle2D.Double( g.getX( n ), g.getY( n ), g.getWidth( n ), g.getHeight( n ) );
  }

  @Test
  void aChainRootedAtItsFirstOrLastNodeKeepsItsEdgesAsGiven()
  {
    // The same chain a→b→c is laid out once per root selection mode.
    for( byte mode : new byte[] { RadialTreeLayouter.ROOT_MODE_FIRST, RadialTreeLayouter.ROOT_MODE_LAST } )
    {
      LabelList g = new LabelList();
      Node a = g.createNode(), b = g.createNode(), c = g.createNode();
      for( Node n : new Node[] { a, b, c } ) g.setSize( n, 30, 30 );
      Edge ab = g.createEdge( a, b ), bc = g.createEdge( b, c );
      RadialTreeLayouter layouter = new RadialTreeLayouter();
      layouter.setRootSelectionMode( mode );
      layouter.doLayout( g );
      // The edge count and both endpoints must be unchanged, so no edge was reversed or replaced.
      assertEquals( 2, g.edgeCount() );
      assertSame( a, ab.getSource() );
      assertSame( c, bc.getTarget() );
    }
  }
}
