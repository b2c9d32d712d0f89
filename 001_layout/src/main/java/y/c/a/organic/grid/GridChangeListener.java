package y.c.a.organic.grid;

import app.core.GraphEvent;
import app.core.GraphListener;
import app.core.Node;

/**
 * Keeps a ShapeGrid in step with the nodes of a graph: a node that leaves the graph (removed or
 * hidden) leaves the grid. Positions are filed by the one who moves the nodes.
 */
public class GridChangeListener implements GraphListener
{
  private final ShapeGrid grid;

  public GridChangeListener( ShapeGrid grid )
  {
    this.grid = grid;
  }

  public void onGraphChange( GraphEvent e )
  {
    if( e.getType() == GraphEvent.NODE_REMOVAL || e.getType() == GraphEvent.NODE_HIDING )
    {
      grid.removeNode( (Node) e.getSubject() );
    }
  }
}
