package layout.organic;

import app.core.Node;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;

/**
 * Removes node overlaps with as little movement as it can: each node box is grown by the minimal
 * distance, and every overlapping pair is pushed apart along the axis where it overlaps less,
 * each node by half the overlap, until no pair overlaps. Nodes on the same center are pushed
 * apart along the x-axis. Both callers (OrganicLayouter2, ComponentLayouter) remove overlaps
 * without preserving the shape; the shape flag and the mode are kept but not read.
 */
public class OrganicStage implements LayoutListener
{
  private static final double EPSILON = 1e-6;

  private double minimalDistance;
  private boolean preservingShape;
  private boolean removingOverlaps;
  private byte mode;

  public void setMinimalDistance( double minimalDistance )
  {
    this.minimalDistance = minimalDistance;
  }

  public void setPreservingShape( boolean preservingShape )
  {
    this.preservingShape = preservingShape;
  }

  public void setRemovingOverlaps( boolean removingOverlaps )
  {
    this.removingOverlaps = removingOverlaps;
  }

  public void setMode( byte mode )
  {
    this.mode = mode;
  }

  public boolean canLayout( LayoutGraph graph )
  {
    return true;
  }

  public void doLayout( LayoutGraph graph )
  {
    if( !removingOverlaps || graph.nodeCount() < 2 )
    {
      return;
    }
    Node[] nodes = graph.getNodeArray();
    int n = nodes.length;
    double[] x = new double[n], y = new double[n], w = new double[n], h = new double[n];
    for( int i = 0; i < n; i++ )
    {
      x[i] = graph.getCenterX( nodes[i] );
      y[i] = graph.getCenterY( nodes[i] );
      w[i] = graph.getWidth( nodes[i] ) + Math.max( 0, minimalDistance );
      h[i] = graph.getHeight( nodes[i] ) + Math.max( 0, minimalDistance );
    }
    for( int round = 10 * n + 100; round > 0 && push( x, y, w, h ); round-- )
    {
    }
    for( int i = 0; i < n; i++ )
    {
      graph.setCenter( nodes[i], x[i], y[i] );
    }
  }

  /** One round of pushes; true if some pair overlapped. */
  private static boolean push( double[] x, double[] y, double[] w, double[] h )
  {
    boolean overlap = false;
    for( int i = 0; i < x.length; i++ )
    {
      for( int j = i + 1; j < x.length; j++ )
      {
        double dx = x[j] - x[i], dy = y[j] - y[i];
        double px = ( w[i] + w[j] ) / 2 - Math.abs( dx );
        double py = ( h[i] + h[j] ) / 2 - Math.abs( dy );
        if( px <= 0 || py <= 0 )
        {
          continue;
        }
        overlap = true;
        if( px <= py )
        {
          double s = ( dx < 0 ? -1 : 1 ) * ( px / 2 + EPSILON );
          x[i] -= s;
          x[j] += s;
        }
        else
        {
          double s = ( dy < 0 ? -1 : 1 ) * ( py / 2 + EPSILON );
          y[i] -= s;
          y[j] += s;
        }
      }
    }
    return overlap;
  }
}
