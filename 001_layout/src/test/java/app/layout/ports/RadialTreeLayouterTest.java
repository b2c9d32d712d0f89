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
    double r = Math.hypot( g.getCenterX( leaves[0] ) - cx, g.getCenterY( leaves[0] ) - cy );
    assertTrue( r >= 40, "radius " + r );
    for( int i = 0; i < leaves.length; i++ )
    {
      assertEquals( r, Math.hypot( g.getCenterX( leaves[i] ) - cx, g.getCenterY( leaves[i] ) - cy ), 1e-6 );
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

  private static Rectangle2D box( LabelList g, Node n )
  {
    return new Rectangle2D.Double( g.getX( n ), g.getY( n ), g.getWidth( n ), g.getHeight( n ) );
  }

  @Test
  void aChainRootedAtItsFirstOrLastNodeKeepsItsEdgesAsGiven()
  {
    for( byte mode : new byte[] { RadialTreeLayouter.ROOT_MODE_FIRST, RadialTreeLayouter.ROOT_MODE_LAST } )
    {
      LabelList g = new LabelList();
      Node a = g.createNode(), b = g.createNode(), c = g.createNode();
      for( Node n : new Node[] { a, b, c } ) g.setSize( n, 30, 30 );
      Edge ab = g.createEdge( a, b ), bc = g.createEdge( b, c );
      RadialTreeLayouter layouter = new RadialTreeLayouter();
      layouter.setRootSelectionMode( mode );
      layouter.doLayout( g );
      assertEquals( 2, g.edgeCount() );
      assertSame( a, ab.getSource() );
      assertSame( c, bc.getTarget() );
    }
  }
}
