package y.c.a.organic.grid;

import app.core.Node;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A grid cell that also sums up its nodes as one body: their number, their centre and the extent
 * around the centre that they cover. The grid lies in the plane z = 0.
 */
public class ShapeCell extends GridCell
{
  private final double extentLimit;
  /** Position and size of each node of the cell: {x, y, size}. */
  private final Map shapes = new HashMap();
  private double sumX;
  private double sumY;

  ShapeCell( int column, int row, double extentLimit )
  {
    super( column, row );
    this.extentLimit = extentLimit;
  }

  void add( Node node, double x, double y, double size )
  {
    item.add( node );
    shapes.put( node, new double[]{ x, y, size } );
    sumX += x;
    sumY += y;
  }

  void remove( Node node )
  {
    double[] shape = (double[]) shapes.remove( node );
    if( shape == null ) return;
    item.remove( node );
    sumX -= shape[0];
    sumY -= shape[1];
  }

  public int getNodeCount()
  {
    return shapes.size();
  }

  /** Mean x of the nodes; 0 for an empty cell. */
  public double getCenterX()
  {
    return shapes.isEmpty() ? 0 : sumX / shapes.size();
  }

  public double getCenterY()
  {
    return shapes.isEmpty() ? 0 : sumY / shapes.size();
  }

  public double getCenterZ()
  {
    return 0;
  }

  /** Radius around the centre that covers every node of the cell with its size; 0 when empty. */
  public double getExtent()
  {
    double cx = getCenterX();
    double cy = getCenterY();
    double extent = 0;
    for( Iterator i = shapes.values().iterator(); i.hasNext(); )
    {
      double[] shape = (double[]) i.next();
      extent = Math.max( extent, Math.hypot( shape[0] - cx, shape[1] - cy ) + shape[2] );
    }
    return extent;
  }

  /** Half the shorter side of the cell: up to this extent the nodes may be taken as one body. */
  public double getExtentLimit()
  {
    return extentLimit;
  }
}
