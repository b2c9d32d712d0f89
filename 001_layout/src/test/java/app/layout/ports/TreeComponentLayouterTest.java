package app.layout.ports;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Edge;
import app.core.Node;
import app.labellayout.EdgePath;
import app.labellayout.LabelList;
import app.layout.RandomLayouter;
import org.junit.jupiter.api.Test;

class TreeComponentLayouterTest
{
  @Test
  void aSubtreeOfAGraphWithACycleIsLaidOutByTheDelegateAndMovedToItsProxy()
  {
    // a cycle x, y, z with the tree t, u, v hanging from x
    LabelList g = new LabelList();
    Node x = g.createNode(), y = g.createNode(), z = g.createNode();
    Node t = g.createNode(), u = g.createNode(), v = g.createNode();
    for( Node n : new Node[] { x, y, z, t, u, v } ) g.setSize( n, 30, 30 );
    g.createEdge( x, y );
    g.createEdge( y, z );
    g.createEdge( z, x );
    g.createEdge( x, t );
    Edge tu = g.createEdge( t, u );
    Edge tv = g.createEdge( t, v );
    // the delegate draws the subtree with bends
    TreeLayouter2 delegate = new TreeLayouter2();
    delegate.setSpacingRatio( 0.25 );
    TreeComponentLayouter layouter = new TreeComponentLayouter( delegate );
    RandomLayouter core = new RandomLayouter();
    core.setSeed( 3 );
    layouter.setCoreLayouter( core );
    layouter.doLayout( g );

    // the proxy and its edge are gone again
    assertEquals( 6, g.nodeCount() );
    assertEquals( 6, g.edgeCount() );
    // the subtree keeps the delegate's drawing, mirrored at most: u and v a layer from t, side
    // by side the node distance apart
    assertEquals( 70, Math.abs( g.getY( u ) - g.getY( t ) ), 1e-9 );
    assertEquals( g.getY( u ), g.getY( v ), 1e-9 );
    assertEquals( 50, Math.abs( g.getX( u ) - g.getX( v ) ), 1e-9 );
    // and its bends moved with it: each edge leaves t's column and ends above its child
    for( Edge e : new Edge[] { tu, tv } )
    {
      EdgePath path = g.getEdgePath( e );
      assertEquals( 2, path.getPointCount() );
      assertEquals( g.getCenterX( t ), path.getPoint( 0 ).x, 1e-9 );
      assertEquals( g.getCenterX( e.target() ), path.getPoint( 1 ).x, 1e-9 );
    }
  }
}
