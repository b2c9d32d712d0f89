package layout.routing;

import app.core.Edge;
import java.util.Comparator;

/**
 * Edge orders by the positions of the edge ends within their layers.
 */
public class EdgeOrder
{
  /**
   * Compares edges by the position of their source (bySource) or of their target, read from a
   * position array indexed by node index.
   */
  public static class PositionComparator implements Comparator
  {
    private final int[] position;
    private final boolean bySource;

    public PositionComparator( int[] position, boolean bySource )
    {
      this.position = position;
      this.bySource = bySource;
    }

    public int compare( Object o1, Object o2 )
    {
      Edge e1 = ( Edge )o1;
      Edge e2 = ( Edge )o2;
      if( bySource )
      {
        return Integer.compare( position[ e1.getSource().index() ], position[ e2.getSource().index() ] );
      }
      return Integer.compare( position[ e1.getTarget().index() ], position[ e2.getTarget().index() ] );
    }
  }
}
