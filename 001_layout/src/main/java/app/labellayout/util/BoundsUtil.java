package app.labellayout.util;

import app.core.Node;
import app.core.Segment;
import app.labellayout.LayoutGraph;
import java.awt.geom.Rectangle2D;

/**
 * Keeps the nodes of a graph inside a rectangle.
 */
public final class BoundsUtil
{
  private BoundsUtil()
  {
  }

  /**
   * Moves the nodes into the rectangle: a graph that is too wide or too high has its node centers
   * drawn together about their least corner until the largest node fits, then the centers are
   * shifted as little as needed. Nodes that are inside already stay.
   */
  public static void confine( LayoutGraph graph, Rectangle2D rect )
  {
    if( graph.nodeCount() == 0 )
    {
      return;
    }
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    double maxW = 0, maxH = 0;
    for( Segment s = graph.nodes(); s.ok(); s.next() )
    {
      Node n = s.node();
      minX = Math.min( minX, graph.getCenterX( n ) );
      maxX = Math.max( maxX, graph.getCenterX( n ) );
      minY = Math.min( minY, graph.getCenterY( n ) );
      maxY = Math.max( maxY, graph.getCenterY( n ) );
      maxW = Math.max( maxW, graph.getWidth( n ) );
      maxH = Math.max( maxH, graph.getHeight( n ) );
    }
    double[] x = fit( minX, maxX, rect.getX() + maxW / 2, rect.getMaxX() - maxW / 2 );
    double[] y = fit( minY, maxY, rect.getY() + maxH / 2, rect.getMaxY() - maxH / 2 );
    for( Segment s = graph.nodes(); s.ok(); s.next() )
    {
      Node n = s.node();
      graph.setCenter( n, x[0] + ( graph.getCenterX( n ) - minX ) * x[1],
          y[0] + ( graph.getCenterY( n ) - minY ) * y[1] );
    }
  }

  /** The new least value and the scale that bring [min, max] into [low, high]. */
  private static double[] fit( double min, double max, double low, double high )
  {
    if( high < low )
    {
      return new double[] { ( low + high ) / 2, 0 };
    }
    double scale = max - min > high - low ? ( high - low ) / ( max - min ) : 1;
    double start = Math.max( low, Math.min( min, high - ( max - min ) * scale ) );
    return new double[] { start, scale };
  }

  public static void fitInto( LayoutGraph graph, double x, double y, double width, double height ) { confine( graph, new Rectangle2D.Double( x, y, width, height ) ); }
}
