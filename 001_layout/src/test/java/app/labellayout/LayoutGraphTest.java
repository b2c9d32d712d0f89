/*
 * Checks how LabelList keeps node geometry and edge ports: a node's location is its upper-left
 * corner and its center lies half its size further on. Edge ports are stored relative to the node
 * center, and bends are absolute points. Each test builds its own fresh graph.
 */
package app.labellayout;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Edge;
import app.core.Node;
import geom.Point;
import org.junit.jupiter.api.Test;

class LayoutGraphTest
{
  @Test
  void nodeGeometrySettersAndGettersAgree()
  {
    LabelList g = new LabelList();
    Node n = g.createNode();
    g.setSize( n, 40, 20 );
    g.setLocation( n, 10, 30 );
    // A 40x20 node with its corner at (10,30) has its center at (10+20, 30+10) = (30,40).
    assertEquals( new Point( 30, 40 ), g.getCenter( n ) );
    g.setCenter( n, 100, 100 );
    // Setting the center to (100,100) puts the corner half the size back, at (100-20, 100-10) =
    // (80,90).
    assertEquals( new Point( 80, 90 ), g.getLocation( n ) );
    assertEquals( 80, g.getNodeLayout( n ).getX() );
    // a new size keeps the upper-left corner
    g.setSize( n, 10, 10 );
    // The corner stays at (80,90), so the 10x10 node centers at (85,95).
    assertEquals( new Point( 85, 95 ), g.getCenter( n ) );
    assertEquals( 10, g.getNodeBox( n ).getWidth() );
  }

  @Test
  void portsAreRelativeToTheNodeCenterAndFollowTheNode()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode();
    g.setSize( a, 20, 20 );
    g.setSize( b, 20, 20 );
    g.setCenter( a, 0, 0 );
    g.setCenter( b, 100, 0 );
    Edge e = g.createEdge( a, b );
    // a new edge starts and ends at the node centers
    assertEquals( new Point( 100, 0 ), g.getTargetPointAbs( e ) );
    // Node a is centered at the origin, so the absolute point (10,5) and the relative port (10,5)
    // coincide.
    g.setSourcePointAbs( e, new Point( 10, 5 ) );
    assertEquals( new Point( 10, 5 ), g.getSourcePoint( e ) );
    g.setTargetPoint( e, new Point( -10, 0 ) );
    // The relative port (-10,0) is added to b's center (100,0), giving the absolute point (90,0).
    assertEquals( new Point( 90, 0 ), g.getTargetPointAbs( e ) );
    // moving a node moves its ports, not the bends
    g.addBend( e, new Point( 50, 50 ) );
    g.setCenter( a, 0, 30 );
    // The stored relative port (10,5) is added to a's new center (0,30), giving (10,35).
    assertEquals( new Point( 10, 35 ), g.getSourcePointAbs( e ) );
    assertEquals( new Point( 50, 50 ), g.getBends( e ).getFirst() );
    // The box spans x from a's left side at -10 to b's right side at 110, a width of 120. It spans
    // y from b's top at -10 to the bend at 50, a height of 60.
    assertEquals( new java.awt.Rectangle( -10, -10, 120, 60 ), g.getBoundingBox() );
  }
}
