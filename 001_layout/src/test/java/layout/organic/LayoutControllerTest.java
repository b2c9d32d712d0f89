/*
 * Each test drives LayoutController on a background thread through runUntilAsleep or its own loop:
 * start with layoutInBackground, poll isWaiting every 10 ms for at most 500 rounds (about five
 * seconds), then call terminateAndWait and join. The first test checks that stacked nodes are
 * moved into a rectangular cage and pulled apart. Two tests check GraphCopier2: it must pick up
 * nodes and edges added to the source, whether through syncAll or while a background run holds the
 * copy. The last test checks that per-node mobility and size settings given to the controller are
 * honoured.
 */
package layout.organic;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Node;
import app.labellayout.GraphCopier2;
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
      // All five nodes share the centre (500, 500), which lies outside the cage set below, so the
      // controller has to both move them in and separate them.
      g.setCenter( n[i], 500, 500 );
    }
    g.createEdge( n[0], n[1] );
    g.createEdge( n[1], n[2] );
    LayoutController controller = new LayoutController();
    controller.setMode( OutputRestriction.rectangularCage( 0, 0, 300, 300 ) );
    runUntilAsleep( controller, g );
    assertTrue( controller.isTerminated() );

    for( int i = 0; i < n.length; i++ )
    {
      Point c = g.getCenter( n[i] );
      // A 30 by 30 node sits fully inside the 0..300 cage only if its centre keeps 15 from every
      // wall, hence the range 15..285.
      assertTrue( c.x >= 15 && c.x <= 285 && c.y >= 15 && c.y <= 285, "center " + c );
      for( int j = 0; j < i; j++ )
      {
        // Distances above 1 show that the nodes, which started on one point, were pulled apart.
        assertTrue( c.distanceTo( g.getCenter( n[j] ) ) > 1, i + " meets " + j );
      }
    }
  }

  @Test
  void aCopiedGraphSynchronisedAfterTheSourceGrewHoldsTheSourceElementsOnce()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode();
    g.createEdge( a, b );
    // The copy is taken while the source holds two nodes and one edge, so the later growth is what
    // syncAll has to bring over.
    GraphCopier2 copy = new GraphCopier2( g );
    g.createEdge( b, g.createNode() );
    copy.syncAll();
    // After the growth the source has 3 nodes and 2 edges; equal counts in the copy mean the
    // elements it already held were not added a second time.
    assertEquals( 3, copy.nodeCount() );
    assertEquals( 2, copy.edgeCount() );
  }

  @Test
  void theCopyOfABackgroundRunFollowsANodeAddedToTheSourceAndOneRemovedFromIt() throws Exception
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode();
    g.createEdge( a, b );
    GraphCopier2 copy = new GraphCopier2( g );
    LayoutController controller = new LayoutController();
    controller.setUseCopy( true );
    Thread run = controller.layoutInBackground( copy );
    // Waiting until the engine idles makes the source change below happen while the run sleeps.
    for( int i = 0; i < 500 && !controller.isWaiting(); i++ ) Thread.sleep( 10 );
    Node c = g.createNode();
    g.createEdge( a, c );
    // Removing b must also take away the edge a-b for the copy to end with one edge, a-c.
    g.removeNode( b );
    // The engine is woken so it picks up the changed source.
    controller.wakeEngine();
    // Polls until the copy holds c and exactly two nodes, which means the removal of b has also
    // arrived.
    for( int i = 0; i < 500 && ( copy.getCopiedNode( c ) == null || copy.nodeCount() != 2 ); i++ ) Thread.sleep( 10 );
    Node cCopy = copy.getCopiedNode( c );
    // The counts are read while the background run is still alive.
    int nodes = copy.nodeCount(), edges = copy.edgeCount();
    controller.terminateAndWait();
    run.join( 5000 );
    assertNotNull( cCopy );
    assertEquals( 2, nodes );
    assertEquals( 1, edges );
  }

  /** Runs the controller in the background until the engine goes to sleep (the layout has cooled down), then stops it. */
  private static void runUntilAsleep( LayoutController controller, LabelList g ) throws Exception
  {
    Thread run = controller.layoutInBackground( g );
    for( int i = 0; i < 500 && !controller.isWaiting(); i++ ) Thread.sleep( 10 );
    // Fails if the layout did not cool down within the roughly five seconds of polling.
    assertTrue( controller.isWaiting() );
    controller.terminateAndWait();
    run.join( 5000 );
    // join waits at most 5000 ms, so this checks that terminateAndWait really ended the thread.
    assertFalse( run.isAlive() );
  }

  @Test
  void aNodeMadeImmobileBeforeTheRunStaysAndASizeChangeIsLaidOut() throws Exception
  {
    LabelList g = new LabelList();
    Node[] n = new Node[5];
    for( int i = 0; i < n.length; i++ )
    {
      n[i] = g.createNode();
      g.setSize( n[i], 30, 30 );
      // Centres lie 3 apart on y 100, so the 30-wide nodes overlap heavily and most of them have
      // to move.
      g.setCenter( n[i], 100 + 3 * i, 100 );
    }
    for( int i = 0; i < 3; i++ ) g.createEdge( n[i], n[i + 1] );
    LayoutController controller = new LayoutController();
    // Mobility 0 for n[0]; the assertions below expect its centre to stay exactly at (100, 100).
    controller.setNodeMobility( n[0], 0 );
    runUntilAsleep( controller, g );
    assertEquals( 100, g.getCenterX( n[0] ), 1e-9 );
    assertEquals( 100, g.getCenterY( n[0] ), 1e-9 );

    // a path whose middle node the engine is told to grow to 60 by 60; at 30 by 30 the neighbours
    // settle about 97 away from it
    LabelList path = new LabelList();
    Node[] p = new Node[3];
    for( int i = 0; i < p.length; i++ )
    {
      p[i] = path.createNode();
      path.setSize( p[i], 30, 30 );
      path.setCenter( p[i], 100 + 50 * i, 100 );
    }
    path.createEdge( p[0], p[1] );
    path.createEdge( p[1], p[2] );
    controller = new LayoutController();
    // The size 60 by 60 is given to the controller only; the graph keeps the node at 30 by 30.
    controller.setNodeSize( p[1], 60, 60 );
    runUntilAsleep( controller, path );
    for( int i = 0; i < 2; i++ )
    {
      double d = path.getCenter( p[i] ).distanceTo( path.getCenter( p[i + 1] ) );
      // 105 lies above the distance of about 97 reached at 30 by 30, so this only passes if the
      // engine laid out with the larger size.
      assertTrue( d > 105, "distance " + d );
    }
  }
}
