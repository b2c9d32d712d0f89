/*
 * Scales a finished layout about the origin by one factor, as a LayoutListener run through
 * doLayout. Nodes are handled first, then edges. Node centers and bends, which are absolute, are
 * always multiplied. Node sizes and edge ports, which are relative to node centers, change only
 * when scaleNodeSize is set, so a port stays on the same spot of its resized node.
 */
package app.graph.transform;

import app.core.EdgeCursor;
import app.core.Node;
import app.core.Segment;
import app.labellayout.EdgePath;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import geom.Point;

/**
 * Scales a finished layout about the origin: node centers and bends are multiplied by the scale;
 * the node sizes and the relative ports only when scaleNodeSize is set.
 */
public class GraphScaler implements LayoutListener
{
  /**
   * The default 1 leaves every coordinate as it is.
   */
  private double scale = 1;
  private boolean scaleNodeSize = false;

  public void setScale( double scale )
  {
    this.scale = scale;
  }

  public void setScaleNodeSize( boolean scaleNodeSize )
  {
    this.scaleNodeSize = scaleNodeSize;
  }

  public boolean canLayout( LayoutGraph graph )
  {
    return true;
  }

  public void doLayout( LayoutGraph graph )
  {
    for( Segment nodes = graph.nodes(); nodes.ok(); nodes.next() )
    {
      Node n = nodes.node();
      double x = graph.getCenterX( n );
      double y = graph.getCenterY( n );
      // The center is read before resizing and set afterwards, so however setSize places the box,
      // the node ends up centered at the scaled point, e.g. (10, 5) at scale 2 becomes (20, 10).
      if( scaleNodeSize )
      {
        graph.setSize( n, graph.getWidth( n ) * scale, graph.getHeight( n ) * scale );
      }
      graph.setCenter( n, x * scale, y * scale );
    }
    for( EdgeCursor edges = graph.edges(); edges.ok(); edges.next() )
    {
      EdgePath path = graph.getEdgePath( edges.edge() );
      for( int i = 0; i < path.getPointCount(); i++ )
      {
        Point p = path.getPoint( i );
        // Bends are absolute, so with scale 2 a bend at (3, 4) moves to (6, 8).
        path.setPoint( i, p.x * scale, p.y * scale );
      }
      if( scaleNodeSize )
      {
        Point sp = path.getSourcePoint();
        Point tp = path.getTargetPoint();
        path.setSourcePoint( new Point( sp.x * scale, sp.y * scale ) );
        path.setTargetPoint( new Point( tp.x * scale, tp.y * scale ) );
      }
    }
  }
}
