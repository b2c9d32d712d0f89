package layout.organic;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Node;
import app.labellayout.LabelList;
import geom.Point;
import org.junit.jupiter.api.Test;

class LayoutControllerTest
{
  @Test
  void stackedNodesEndDistinctInsideTheCageAndTheBackgroundRunStopsWhenAsked() throws Exception
  {
    LabelList g = new LabelList();
    Node[] n = new Node[5];
    for( int i = 0; i < n.length; i++ )
    {
      n[i] = g.createNode();
      g.setSize( n[i], 30, 30 );
      g.setCenter( n[i], 500, 500 );
    }
    g.createEdge( n[0], n[1] );
    g.createEdge( n[1], n[2] );
    LayoutController controller = new LayoutController();
    controller.setMode( OutputRestriction.rectangularCage( 0, 0, 300, 300 ) );
    Thread run = controller.layoutInBackground( g );
    // the engine goes to sleep once the layout has cooled down
    for( int i = 0; i < 500 && !controller.isWaiting(); i++ ) Thread.sleep( 10 );
    assertTrue( controller.isWaiting() );
    controller.terminateAndWait();
    run.join( 5000 );
    assertFalse( run.isAlive() );
    assertTrue( controller.isTerminated() );

    for( int i = 0; i < n.length; i++ )
    {
      Point c = g.getCenter( n[i] );
      assertTrue( c.x >= 15 && c.x <= 285 && c.y >= 15 && c.y <= 285, "center " + c );
      for( int j = 0; j < i; j++ )
      {
        assertTrue( c.distanceTo( g.getCenter( n[j] ) ) > 1, i + " meets " + j );
      }
    }
  }
}
