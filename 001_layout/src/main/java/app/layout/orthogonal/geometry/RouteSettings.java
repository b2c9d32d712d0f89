package app.layout.orthogonal.geometry;

import app.core.AttributeAccessor;
import app.geometry.NodeGraph;
import app.geometry.OrthogonalCompactor;
import app.routing.Router;
import app.routing.SimplexCompactor;

/**
 * The drawing stage of the orthogonal layout: it compacts the orthogonal representation into
 * grid positions, a whole number of grid steps for every split node.
 */
public class RouteSettings
{
  /** The key under which the orthogonal layout registers its node state map on the graph. */
  public static final Object NODE_STATE_KEY = "app.layout.orthogonal.geometry.RouteSettings.NODE_STATE_KEY";

  private boolean fixedBends;
  private int spacing = 25;
  private short targetSide;
  private short targetPortSide;
  private short gridStyle;
  private boolean optimize;

  public void setFixedBends( boolean fixedBends )
  {
    this.fixedBends = fixedBends;
  }

  /**
   * The free space between two grid lines that carry nodes.
   */
  public void setSpacing( int spacing )
  {
    this.spacing = spacing;
  }

  public int getSpacing()
  {
    return spacing;
  }

  public void setTargetSide( short side )
  {
    targetSide = side;
  }

  public void setTargetPortSide( short side )
  {
    targetPortSide = side;
  }

  public void setGridStyle( short style )
  {
    gridStyle = style;
  }

  /**
   * Whether the faces are cut into rectangles before the compaction, so that it may pull the
   * drawing together without making edges meet.
   */
  public void setOptimize( boolean optimize )
  {
    this.optimize = optimize;
  }

  /**
   * Writes the grid position (a Point in grid steps) of every node of the split graph into
   * positions.
   */
  public void draw( NodeGraph context, AttributeAccessor positions )
  {
    Router router = new Router();
    router.setGraph( context );
    if ( optimize )
    {
      router.setRule( new OrthogonalCompactor() );
    }
    router.setLink( new SimplexCompactor() );
    router.route( positions );
  }
}
