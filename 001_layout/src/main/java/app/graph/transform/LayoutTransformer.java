package app.graph.transform;

import app.core.EdgeCursor;
import app.core.Node;
import app.core.Segment;
import app.labellayout.EdgePath;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;
import app.layout.AbstractLayouter;
import geom.Point;

/**
 * Rotates a finished layout about the origin (operation 2): node centers, bends and the relative
 * ports of the edges turn counterclockwise by the rotation angle in degrees, so 90 degrees maps
 * (1, 0) to (0, 1). translate moves a whole layout.
 */
public class LayoutTransformer extends AbstractLayouter
{
  /** The operation code of the rotation. */
  public static final int ROTATE = 2;

  private int operation = ROTATE;
  private double rotationAngle;

  public void setOperation( int operation )
  {
    this.operation = operation;
  }

  public void setRotationAngle( double angle )
  {
    rotationAngle = angle;
  }

  public void doLayoutCore( LayoutGraph graph )
  {
    if( operation != ROTATE )
    {
      return;
    }
    double alpha = Math.toRadians( rotationAngle );
    double cos = Math.cos( alpha );
    double sin = Math.sin( alpha );
    for( Segment nodes = graph.nodes(); nodes.ok(); nodes.next() )
    {
      Node n = nodes.node();
      double x = graph.getCenterX( n );
      double y = graph.getCenterY( n );
      graph.setCenter( n, x * cos - y * sin, x * sin + y * cos );
    }
    for( EdgeCursor edges = graph.edges(); edges.ok(); edges.next() )
    {
      EdgePath path = graph.getEdgePath( edges.edge() );
      for( int i = 0; i < path.getPointCount(); i++ )
      {
        Point p = path.getPoint( i );
        path.setPoint( i, p.x * cos - p.y * sin, p.x * sin + p.y * cos );
      }
      Point sp = path.getSourcePoint();
      Point tp = path.getTargetPoint();
      path.setSourcePoint( new Point( sp.x * cos - sp.y * sin, sp.x * sin + sp.y * cos ) );
      path.setTargetPoint( new Point( tp.x * cos - tp.y * sin, tp.x * sin + tp.y * cos ) );
    }
  }

  /** Moves all nodes and bends by (dx, dy). */
  public static void translate( LayoutGraph graph, double dx, double dy )
  {
    GraphLayoutUtils.translateNodes( graph, graph.nodes(), dx, dy );
    GraphLayoutUtils.translateEdges( graph, graph.edges(), dx, dy );
  }
}
