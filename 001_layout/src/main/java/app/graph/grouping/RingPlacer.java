package app.graph.grouping;

import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Comparator;

import app.core.AttributeAccessor;
import app.core.EdgePath;
import app.core.Node;
import app.core.Segment;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import geom.Point;

/**
 * Places the nodes of a layout on one ring. It keeps their order by angle around the center and
 * spaces them evenly, the first at its own angle. The center is the given one when it is fixed,
 * else the center of the node bounds. With auto radius the radius is the largest distance from the
 * center, raised so that neighbours on the ring are at least the node distance apart; else the
 * radius set. Ring nodes are marked in the fixed node map.
 */
class RingPlacer implements LayoutListener
{
  private double radius;
  private double nodeDistance;
  private boolean autoRadius = true;
  private boolean fixedCenter = false;
  private Point center = new Point( 0, 0 );
  private AttributeAccessor fixedNodeMap;
  private EdgePath nodeOrder = new EdgePath();

  void setRadius( double radius )
  {
    this.radius = radius;
  }

  double getRadius()
  {
    return radius;
  }

  void setNodeDistance( double nodeDistance )
  {
    this.nodeDistance = nodeDistance;
  }

  void setAutoRadius( boolean autoRadius )
  {
    this.autoRadius = autoRadius;
  }

  void setFixedCenter( boolean fixedCenter )
  {
    this.fixedCenter = fixedCenter;
  }

  void setCenter( Point center )
  {
    this.center = center;
  }

  void setFixedNodeMap( AttributeAccessor fixedNodeMap )
  {
    this.fixedNodeMap = fixedNodeMap;
  }

  /** The ring nodes of the last run, in ring order. */
  EdgePath getNodeOrder()
  {
    return nodeOrder;
  }

  public boolean canLayout( LayoutGraph graph )
  {
    return true;
  }

  public void doLayout( final LayoutGraph graph )
  {
    nodeOrder = new EdgePath();
    if( graph.nodeCount() == 0 )
    {
      return;
    }
    if( !fixedCenter )
    {
      Rectangle2D bounds = GraphLayoutUtils.getNodesBounds( graph, graph.nodes() );
      center = new Point( bounds.getCenterX(), bounds.getCenterY() );
    }
    final double cx = center.getX();
    final double cy = center.getY();
    double maxDistance = 0;
    for( Segment nc = graph.nodes(); nc.ok(); nc.next() )
    {
      maxDistance = Math.max( maxDistance, center.distanceTo( graph.getCenter( nc.node() ) ) );
      nodeOrder.add( nc.node() );
    }
    Collections.sort( nodeOrder, new Comparator()
    {
      public int compare( Object o1, Object o2 )
      {
        double a1 = Math.atan2( graph.getCenterY( (Node) o1 ) - cy, graph.getCenterX( (Node) o1 ) - cx );
        double a2 = Math.atan2( graph.getCenterY( (Node) o2 ) - cy, graph.getCenterX( (Node) o2 ) - cx );
        return Double.compare( a1, a2 );
      }
    } );
    int count = nodeOrder.size();
    if( autoRadius )
    {
      radius = maxDistance;
      // neighbours on a ring of radius r lie 2 r sin(pi / count) apart
      if( count > 1 )
      {
        radius = Math.max( radius, nodeDistance / ( 2 * Math.sin( Math.PI / count ) ) );
      }
    }
    Node first = nodeOrder.getFirst();
    double angle = Math.atan2( graph.getCenterY( first ) - cy, graph.getCenterX( first ) - cx );
    for( Segment nc = nodeOrder.nodes(); nc.ok(); nc.next() )
    {
      Node n = nc.node();
      graph.setCenter( n, cx + radius * Math.cos( angle ), cy + radius * Math.sin( angle ) );
      if( fixedNodeMap != null )
      {
        fixedNodeMap.setBool( n, true );
      }
      angle += 2 * Math.PI / count;
    }
  }
}
