package app.layout.grouping;

import app.labellayout.AbstractLayoutStage;
import app.labellayout.LayoutGraph;

/**
 * The group stage of a layouter that lays out the group nodes itself: in place of the stage that
 * hides them, it leaves the group nodes and their edges in the graph while the core runs.
 */
public class GroupNodeKeeper extends AbstractLayoutStage
{
  public boolean canLayout( LayoutGraph graph )
  {
    return canLayoutCore( graph );
  }

  public void doLayout( LayoutGraph graph )
  {
    doLayoutCore( graph );
  }
}
