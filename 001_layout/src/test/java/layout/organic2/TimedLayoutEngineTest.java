/*
 * Runs TimedLayoutEngine on its own thread and stops it through runUntilAsleep once it reports
 * isWaiting. SpringForce objects act as step listeners, a pre-processor sets the mass of the fixed
 * node, a finalizer counts its calls, and a ThresholdCalculator limits the run to three
 * iterations.
 */
package layout.organic2;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Node;
import app.labellayout.LabelList;
import org.junit.jupiter.api.Test;

class TimedLayoutEngineTest
{
  /** Runs the engine until its stop criterion puts it to sleep, then stops it. */
  private static void runUntilAsleep( TimedLayoutEngine engine, LabelList g ) throws Exception
  {
    // doLayout keeps running until the engine is terminated, so it runs on a separate thread while
    // this one polls.
    Thread run = new Thread( () -> engine.doLayout( g ) );
    run.start();
    for( int i = 0; i < 500 && !engine.isWaiting(); i++ ) Thread.sleep( 10 );
    assertTrue( engine.isWaiting() );
    engine.terminateAndWait();
    run.join( 5000 );
    assertFalse( run.isAlive() );
  }

  @Test
  void opposedForcesCancelAFixedNodeStaysAndTheIterationLimitStops() throws Exception
  {
    LabelList g = new LabelList();
    Node free = g.createNode(), fixed = g.createNode();
    g.setCenter( free, 0, 0 );
    g.setCenter( fixed, 50, 50 );
    // The two springs mirror each other about the origin on x, with equal remaining arguments.
    SpringForce right = new SpringForce( new Point3F( 200, 0, 0 ), 50, 60 );
    SpringForce left = new SpringForce( new Point3F( -200, 0, 0 ), 50, 60 );
    int[] steps = new int[1];

    TimedLayoutEngine engine = new TimedLayoutEngine( false );
    ThresholdCalculator criterion = new ThresholdCalculator();
    criterion.setMaxIterations( 3 );
    engine.setStopCriterion( criterion );
    engine.addStepListener( right );
    engine.addStepListener( left );
    // Sets the mass of the fixed node's record to 1; the assertions below expect that node to stay
    // at (50, 50).
    engine.addPreProcessor( ( context, model ) -> model.getNodeRecord( fixed ).setMass( 1 ) );
    engine.addFinalizer( ( context, model ) -> steps[0]++ );
    runUntilAsleep( engine, g );
    // With the iteration limit at 3, the test expects the finalizer to have run exactly three
    // times.
    assertEquals( 3, steps[0] );
    // Two equal and opposite pulls cancel, so the free node stays exactly at the origin.
    assertEquals( 0, g.getCenterX( free ), 1e-9 );
    assertEquals( 0, g.getCenterY( free ), 1e-9 );
    assertEquals( 50, g.getCenterX( fixed ), 1e-9 );
    assertEquals( 50, g.getCenterY( fixed ), 1e-9 );

    // alone, the right spring pulls the free node right; the fixed node still stays
    engine = new TimedLayoutEngine( false );
    engine.addStepListener( right );
    engine.addPreProcessor( ( context, model ) -> model.getNodeRecord( fixed ).setMass( 1 ) );
    runUntilAsleep( engine, g );
    // x above 10 shows that the free node moved toward the anchor at (200, 0); y stays 0 because
    // the start and the anchor both lie on y 0.
    assertTrue( g.getCenterX( free ) > 10, "x " + g.getCenterX( free ) );
    assertEquals( 0, g.getCenterY( free ), 1e-9 );
    assertEquals( 50, g.getCenterX( fixed ), 1e-9 );
  }
}
