package y.c.h;

import app.core.Node;
import app.core.Segment;
import app.labellayout.LayoutGraph;

/**
 * Moves the nodes of a graph into a rectangle.
 */
public final class BoundsFitter
{
  private BoundsFitter() { }

  /**
   * Shifts the nodes so that the box around them is centred on the rectangle. On an axis where the
   * box is larger than the rectangle, the distances from the centre shrink by the ratio of the two
   * while each node keeps its rounded-up half size, so the nodes end inside the rectangle.
   */
  public static void fit( LayoutGraph graph, double x, double y, double width, double height )
  {
    Segment nodes = graph.nodes();
    if( !nodes.ok() ) return;
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    for( ; nodes.ok(); nodes.next() )
    {
      Node n = nodes.node();
      double w2 = graph.getWidth( n ) / 2, h2 = graph.getHeight( n ) / 2;
      minX = Math.min( minX, graph.getCenterX( n ) - w2 );
      maxX = Math.max( maxX, graph.getCenterX( n ) + w2 );
      minY = Math.min( minY, graph.getCenterY( n ) - h2 );
      maxY = Math.max( maxY, graph.getCenterY( n ) + h2 );
    }
    double cx = x + width / 2, cy = y + height / 2;
    double shiftX = cx - ( minX + maxX ) / 2, shiftY = cy - ( minY + maxY ) / 2;
    double scaleX = width / ( maxX - minX ), scaleY = height / ( maxY - minY );
    for( nodes = graph.nodes(); nodes.ok(); nodes.next() )
    {
      Node n = nodes.node();
      double newX = graph.getCenterX( n ) + shiftX;
      double newY = graph.getCenterY( n ) + shiftY;
      if( scaleX < 1 ) newX = shrink( newX, cx, Math.ceil( graph.getWidth( n ) / 2 ), scaleX );
      if( scaleY < 1 ) newY = shrink( newY, cy, Math.ceil( graph.getHeight( n ) / 2 ), scaleY );
      graph.setCenter( n, newX, newY );
    }
  }

  /** Scales the distance of the node's outer side from the centre and puts the node back inside it. */
  private static double shrink( double v, double centre, double half, double scale )
  {
    return v < centre ? centre + ( v - half - centre ) * scale + half : centre + ( v + half - centre ) * scale - half;
  }
}
