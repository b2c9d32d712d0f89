package app.routing;

import java.util.Vector;

import app.layout.split.SplitContext;

/**
 * Keeps apart the segments that the compaction may still let meet: the dependency builder applies
 * every separation that is the only one possible, then each remaining dependency gets one of its
 * separations, and both segment maps are compacted again. A separation is only known to be
 * possible from the distances in the maps, so the choice is as good as the constraints the rules
 * stage has put in before.
 */
public class Extension implements Link
{
  /** Separate along either axis. */
  public static final int MODE_ANY = 0;
  /** Prefer separations in the first (source side) segment map. */
  public static final int MODE_SOURCE = 1;
  /** Prefer separations in the second (target side) segment map. */
  public static final int MODE_TARGET = 2;

  private int mode = MODE_ANY;

  public void setMode( int mode )
  {
    this.mode = mode;
  }

  public void apply( SplitContext graph, SegmentMap sideA, SegmentMap sideB )
  {
    DependencyBuilder builder = new DependencyBuilder( sideA, sideB );
    builder.setGraph( graph );
    builder.build();
    for ( Object o : builder.getDependencies() )
    {
      Segment[] dependency = (Segment[]) o;
      // an earlier separation may already keep the two apart
      if ( builder.conflicts( dependency[0], dependency[1] ) )
      {
        continue;
      }
      Vector possibilities = builder.possibilities( dependency[0], dependency[1] );
      if ( possibilities.isEmpty() )
      {
        continue;
      }
      choose( possibilities, sideA, sideB ).apply();
    }
    new SimplexCompactor().apply( graph, sideA, sideB );
  }

  private Separation choose( Vector possibilities, SegmentMap sideA, SegmentMap sideB )
  {
    SegmentMap preferred = mode == MODE_SOURCE ? sideA : mode == MODE_TARGET ? sideB : null;
    for ( Object o : possibilities )
    {
      Separation separation = (Separation) o;
      if ( preferred == null || separation.getMap() == preferred )
      {
        return separation;
      }
    }
    return (Separation) possibilities.firstElement();
  }
}
