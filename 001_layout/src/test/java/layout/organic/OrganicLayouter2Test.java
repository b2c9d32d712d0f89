/*
 * Runs OrganicLayouter2 with distance 10 on two cases. Two 30 by 30 nodes on one centre must end
 * far enough apart that their boxes, grown by 5 per side, no longer intersect. A graph whose nodes
 * already lie far apart must keep every centre within 1 of where it started.
 */
package layout.organic;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Node;
import app.labellayout.LabelList;
import geom.Rectangle2;
import org.junit.jupiter.api.Test;

class OrganicLayouter2Test
{
  /** The box of the node grown by half the distance on each side. */
  private static Rectangle2 grown( LabelList g, Node n, double distance )
  {
    // Grows by distance / 2 per side, so the boxes miss each other only if the nodes are at least
    // distance apart; a 30 by 30 box at (85, 85) with distance 10 becomes (80, 80, 40, 40).
    return new Rectangle2( g.getX( n ) - distance / 2, g.getY( n ) - distance / 2,
        g.getWidth( n ) + distance, g.getHeight( n ) + distance );
  }

  @Test
  void nodesOnOneCenterEndWithDisjointGrownBoxesAndASpreadGraphStays()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode();
    g.setSize( a, 30, 30 );
    g.setSize( b, 30, 30 );
    g.setCenter( a, 100, 100 );
    g.setCenter( b, 100, 100 );
    new OrganicLayouter2( 10 ).doLayout( g );
    assertFalse( Rectangle2.intersects( grown( g, a, 10 ), grown( g, b, 10 ) ) );

    LabelList spread = new LabelList();
    Node[] n = new Node[3];
    for( int i = 0; i < n.length; i++ )
    {
      n[i] = spread.createNode();
      spread.setSize( n[i], 30, 30 );
      // The centres (0, 0), (100, 50) and (200, 100) leave the boxes well clear of each other, and
      // n[2] has no edge at all.
      spread.setCenter( n[i], 100 * i, 50 * i );
    }
    spread.createEdge( n[0], n[1] );
    new OrganicLayouter2( 10 ).doLayout( spread );
    for( int i = 0; i < n.length; i++ )
    {
      assertEquals( 100 * i, spread.getCenterX( n[i] ), 1 );
      assertEquals( 50 * i, spread.getCenterY( n[i] ), 1 );
    }
  }
}
