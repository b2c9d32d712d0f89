package app.labellayout;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import app.core.Edge;
import app.core.Node;
import geom.Point;
import org.junit.jupiter.api.Test;

class LayoutStageTest
{
  /** A core that records the calls it gets and the center of the first node it sees. */
  static class RecordingCore implements LayoutListener
  {
    final List<String> calls;
    Point seen;

    RecordingCore( List<String> calls )
    {
      this.calls = calls;
    }

    public boolean canLayout( LayoutGraph graph )
    {
      calls.add( "canLayout" );
      return true;
    }

    public void doLayout( LayoutGraph graph )
    {
      calls.add( "core" );
      seen = graph.getCenter( graph.firstNode() );
    }
  }

  @Test
  void aStageRunsItsCoreBetweenItsPreAndPostSteps()
  {
    final List<String> calls = new ArrayList<>();
    AbstractLayoutStage stage = new AbstractLayoutStage( new RecordingCore( calls ) )
    {
      public boolean canLayout( LayoutGraph graph )
      {
        return canLayoutCore( graph );
      }

      public void doLayout( LayoutGraph graph )
      {
        calls.add( "pre" );
        doLayoutCore( graph );
        calls.add( "post" );
      }
    };
    LabelList g = new LabelList();
    g.createNode();
    assertTrue( stage.canLayout( g ) );
    stage.doLayout( g );
    assertEquals( List.of( "canLayout", "pre", "core", "post" ), calls );

    // without a core the stage still runs its own steps
    calls.clear();
    stage.setCoreLayouter( null );
    stage.doLayout( g );
    assertEquals( List.of( "pre", "post" ), calls );
  }

  @Test
  void mirrorTransformMirrorsAndRestores()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode();
    g.setSize( a, 20, 10 );
    g.setSize( b, 20, 10 );
    g.setCenter( a, 10, 20 );
    g.setCenter( b, 110, 40 );
    Edge e = g.createEdge( a, b );
    g.addBend( e, new Point( 60, 20 ) );
    g.setSourcePoint( e, new Point( 5, 2 ) );

    // mask 1 mirrors x: centers, bends and relative ports change sign in x
    MirrorTransform mirror = new MirrorTransform( (byte) 1 );
    mirror.apply( g );
    assertEquals( new Point( -10, 20 ), g.getCenter( a ) );
    assertEquals( new Point( -60, 20 ), g.getBends( e ).getFirst() );
    assertEquals( new Point( -5, 2 ), g.getSourcePoint( e ) );
    mirror.restore( g );
    assertEquals( new Point( 10, 20 ), g.getCenter( a ) );
    assertEquals( new Point( 60, 20 ), g.getBends( e ).getFirst() );
    assertEquals( new Point( 5, 2 ), g.getSourcePoint( e ) );

    // with a core the core sees the mirrored graph (mask 3: both axes) and the result is mirrored back
    RecordingCore core = new RecordingCore( new ArrayList<>() );
    mirror = new MirrorTransform( (byte) 3 );
    mirror.setCoreLayouter( core );
    mirror.doLayout( g );
    assertEquals( new Point( -10, -20 ), core.seen );
    assertEquals( new Point( 10, 20 ), g.getCenter( a ) );
    assertEquals( new Point( 110, 40 ), g.getCenter( b ) );
  }
}
