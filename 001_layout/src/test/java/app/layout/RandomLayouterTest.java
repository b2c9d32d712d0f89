/*
 * Checks RandomLayouter with 30 nodes of 40x20 inside 100x100 bounds. Every center must land where
 * the whole box fits, and a repeated run with the same seed must give the same centers.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;

import app.core.Node;
import app.labellayout.LabelList;
import geom.Point;
import org.junit.jupiter.api.Test;

class RandomLayouterTest
{
  @Test
  void centersStayInsideTheBoundsShrunkByHalfANodeAndTheSeedRepeats()
  {
    LabelList g = new LabelList();
    Node[] nodes = new Node[30];
    for( int i = 0; i < nodes.length; i++ )
    {
      nodes[i] = g.createNode();
      g.setSize( nodes[i], 40, 20 );
      if( i > 0 ) g.createEdge( nodes[i - 1], nodes[i] );
    }
    RandomLayouter layouter = new RandomLayouter();
    layouter.setSeed( 7 );
    // bounds small against the nodes, so a box placed by its corner instead of its center leaves them
    layouter.setBounds( new Rectangle( 0, 0, 100, 100 ) );
    layouter.doLayout( g );
    Point[] first = new Point[nodes.length];
    for( int i = 0; i < nodes.length; i++ )
    {
      first[i] = g.getCenter( nodes[i] );
      // Half the width is 20 and half the height is 10, so a center must have x in [20,80) and y
      // in [10,90).
      assertTrue( first[i].x >= 20 && first[i].x < 80, "x " + first[i].x );
      assertTrue( first[i].y >= 10 && first[i].y < 90, "y " + first[i].y );
    }
    // Guards against a layout that puts every node on one point.
    assertTrue( first[0].distanceTo( first[1] ) > 0 );

    // The centers are reset before the second run, so matching results come from the seed and not
    // from leftover positions.
    for( Node n : nodes ) g.setCenter( n, 0, 0 );
    layouter.doLayout( g );
    for( int i = 0; i < nodes.length; i++ )
    {
      assertEquals( first[i], g.getCenter( nodes[i] ) );
    }
  }
}
