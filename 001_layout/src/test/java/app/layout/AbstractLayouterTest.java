/*
 * Checks that AbstractLayouter wraps its core in a component stage by default. A core that stacks
 * every node at the origin still leaves the boxes of the two connected components apart. Once the
 * stage is switched off, the core's result stands, with every center at the origin.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;

import app.core.Node;
import app.core.Segment;
import app.labellayout.LabelList;
import app.labellayout.LayoutGraph;
import geom.Point;
import org.junit.jupiter.api.Test;

class AbstractLayouterTest
{
  /**
   * Builds the union of the two nodes' boxes, from their corners and sizes, as the bounding box of
   * one component.
   */
  private static Rectangle2D box( LabelList g, Node a, Node b )
  {
    return new Rectangle2D.Double( g.getX( a ), g.getY( a ), g.getWidth( a ), g.getHeight( a ) )
        .createUnion( new Rectangle2D.Double( g.getX( b ), g.getY( b ), g.getWidth( b ), g.getHeight( b ) ) );
  }

  @Test
  void theComponentStageRunsByDefaultAndCanBeSwitchedOff()
  {
    // a core that stacks every node at the origin
    AbstractLayouter stacker = new AbstractLayouter()
    {
      protected void doLayoutCore( LayoutGraph graph )
      {
        for( Segment nc = graph.nodes(); nc.ok(); nc.next() ) graph.setCenter( nc.node(), 0, 0 );
      }
    };
    LabelList g = new LabelList();
    Node[] n = new Node[4];
    for( int i = 0; i < n.length; i++ )
    {
      n[i] = g.createNode();
      g.setSize( n[i], 30, 30 );
    }
    // The two edges make two components, {n0,n1} and {n2,n3}.
    g.createEdge( n[0], n[1] );
    g.createEdge( n[2], n[3] );

    stacker.doLayout( g );
    // The stacking core puts every center at 0, so only the component stage can keep these boxes
    // from overlapping.
    assertFalse( box( g, n[0], n[1] ).intersects( box( g, n[2], n[3] ) ) );

    stacker.setComponentLayouterEnabled( false );
    stacker.doLayout( g );
    for( Node node : n ) assertEquals( new Point( 0, 0 ), g.getCenter( node ) );
  }
}
