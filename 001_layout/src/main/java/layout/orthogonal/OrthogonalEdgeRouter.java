package layout.orthogonal;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeSet;

import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import app.labellayout.AbstractLayoutStage;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.labellayout.NodeLayout;
import app.layout.grouping.LayoutKeys;
import geom.Point;
import geom.PointPath;

/**
 * Routes edges orthogonally around the nodes. Each edge gets a cheapest path of horizontal and
 * vertical segments on a grid through its two ports and along the node borders widened by the
 * minimum distance to nodes; the cost is the length plus a penalty per bend and per crossing with
 * the paths of the other edges. Running through the widened box of a node other than the edge's
 * own ends costs so much that a path does so only where it cannot avoid it, e.g. to leave a box
 * that holds a port. The ports stay where they are, except at a group node, where the path ends on
 * the group's border. The sphere of action (also called mode)
 * selects the edges: 0 all, 2 those marked under SELECTED_EDGES, 4 those at a node marked under
 * SELECTED_NODES; the edges are routed one after the other, each crossing the unselected edges
 * and those routed before it as little as it can. With rerouting every edge is routed a second
 * time, once all others have their new paths. The core layouter is not run here; subclasses run
 * it through checkGraph.
 */
public class OrthogonalEdgeRouter extends AbstractLayoutStage
{
  private byte sphereOfAction = 0;

  private int minimumDistance = 10;

  private double minimumDistanceToNode = 10;

  private boolean rerouting = false;

  private final Map options = new HashMap();

  public boolean canLayout( LayoutGraph graph )
  {
    return true;
  }

  public void doLayout( LayoutGraph graph )
  {
    SelectionHandler selection = new SelectionHandler( graph, this );
    selection.checkProviders();
    selection.installFilter();
    DataMap2 selected = graph.getDataProvider( LayoutListener.SELECTED_EDGES );
    // the loops at the border nodes GroupNodeRouterStage puts in for hidden groups draw the group
    // borders; they stay as they are, whatever the selection
    DataMap2 border = graph.getDataProvider( GroupNodeRouterStage.GROUP_BORDER_NODE_DBKEY );

    List edges = new ArrayList();
    Map paths = new HashMap();
    for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      Edge e = ec.currentEdge();
      if( selected.getBool( e ) && ( border == null || !border.getBool( e.getSource() ) ) )
      {
        edges.add( e );
      }
      else
      {
        paths.put( e, graph.getPathPoints( e ).toArray( new Point[0] ) );
      }
    }
    for( int pass = rerouting ? 2 : 1; pass > 0; pass-- )
    {
      for( int i = 0; i < edges.size(); i++ )
      {
        Edge e = (Edge) edges.get( i );
        paths.remove( e );
        Point[] path = clipAtGroups( graph, e, findPath( graph, e, minimumDistanceToNode, paths.values() ) );
        graph.setEndPoints( e, path[0], path[path.length - 1] );
        DoublyLinkedList bends = new DoublyLinkedList();
        for( int j = 1; j < path.length - 1; j++ )
        {
          bends.add( path[j] );
        }
        graph.setBends( e, bends );
        paths.put( e, graph.getPathPoints( e ).toArray( new Point[0] ) );
      }
    }
    selection.restore();
  }

  /**
   * Returns the cheapest path of e from its source port to its target port, both included and
   * without collinear points.
   */
  private Point[] findPath( LayoutGraph graph, Edge e, double gap, java.util.Collection others )
  {
    Point s = graph.getSourcePointAbs( e );
    Point t = graph.getTargetPointAbs( e );
    if( e.isLoop() )
    {
      // around the upper right corner of the node
      NodeLayout nl = graph.getLayout( e.getSource() );
      double top = nl.getY() - gap, right = nl.getX() + nl.getWidth() + gap;
      return new Point[] { s, new Point( s.x, top ), new Point( right, top ), new Point( right, t.y ), t };
    }
    TreeSet xSet = new TreeSet(), ySet = new TreeSet();
    xSet.add( s.x );
    xSet.add( t.x );
    ySet.add( s.y );
    ySet.add( t.y );
    List boxes = new ArrayList();
    for( Segment nc = graph.nodes(); nc.ok(); nc.next() )
    {
      NodeLayout nl = graph.getLayout( nc.getHead() );
      double[] box = { nl.getX() - gap, nl.getY() - gap, nl.getX() + nl.getWidth() + gap, nl.getY() + nl.getHeight() + gap };
      xSet.add( box[0] );
      xSet.add( box[2] );
      ySet.add( box[1] );
      ySet.add( box[3] );
      if( nc.getHead() != e.getSource() && nc.getHead() != e.getTarget() )
      {
        boxes.add( box );
      }
    }
    double[] xs = toArray( xSet ), ys = toArray( ySet );
    int nx = xs.length, ny = ys.length;

    // cost of each step between neighbouring grid points, worked out when the search first needs
    // it; the grid lines run along all box borders, so a step runs through a box if and only if
    // its middle does
    double[] stepX = new double[nx * ny], stepY = new double[nx * ny];
    Arrays.fill( stepX, Double.NaN );
    Arrays.fill( stepY, Double.NaN );

    // Dijkstra over (grid point, direction of arrival); directions 0 +x, 1 +y, 2 -x, 3 -y
    double bendCost = 5.0 * minimumDistance;
    double[] dist = new double[nx * ny * 4];
    int[] prev = new int[nx * ny * 4];
    Arrays.fill( dist, Double.POSITIVE_INFINITY );
    Arrays.fill( prev, -1 );
    int start = ( Arrays.binarySearch( xs, s.x ) * ny + Arrays.binarySearch( ys, s.y ) ) * 4;
    int goal = ( Arrays.binarySearch( xs, t.x ) * ny + Arrays.binarySearch( ys, t.y ) ) * 4;
    PriorityQueue queue = new PriorityQueue( 16, ( a, b ) -> Double.compare( ( (double[]) a )[0], ( (double[]) b )[0] ) );
    for( int d = 0; d < 4; d++ )
    {
      dist[start + d] = 0;
      queue.add( new double[] { 0, start + d } );
    }
    int reached = goal;
    while( !queue.isEmpty() )
    {
      double[] entry = (double[]) queue.poll();
      int state = (int) entry[1];
      if( entry[0] > dist[state] )
      {
        continue;
      }
      int point = state / 4, dir = state % 4, i = point / ny, j = point % ny;
      if( point * 4 == goal )
      {
        reached = state;
        break;
      }
      for( int d = 0; d < 4; d++ )
      {
        if( d == ( dir + 2 ) % 4 )
        {
          continue;
        }
        int ni = i + ( d == 0 ? 1 : d == 2 ? -1 : 0 ), nj = j + ( d == 1 ? 1 : d == 3 ? -1 : 0 );
        if( ni < 0 || nj < 0 || ni >= nx || nj >= ny )
        {
          continue;
        }
        int si = Math.min( i, ni ), sj = Math.min( j, nj );
        double[] steps = d % 2 == 0 ? stepX : stepY;
        if( Double.isNaN( steps[si * ny + sj] ) )
        {
          steps[si * ny + sj] = stepCost( xs[si], ys[sj], xs[si + ( d % 2 == 0 ? 1 : 0 )], ys[sj + ( d % 2 == 0 ? 0 : 1 )], boxes, others );
        }
        double step = steps[si * ny + sj];
        double cost = entry[0] + step + ( d != dir ? bendCost : 0 );
        int next = ( ni * ny + nj ) * 4 + d;
        if( cost < dist[next] )
        {
          dist[next] = cost;
          prev[next] = state;
          queue.add( new double[] { cost, next } );
        }
      }
    }
    List points = new ArrayList();
    for( int state = reached; state >= 0; state = prev[state] )
    {
      int point = state / 4;
      Point p = new Point( xs[point / ny], ys[point % ny] );
      int last = points.size() - 1;
      if( last > 0 && ( ( (Point) points.get( last ) ).x == p.x && ( (Point) points.get( last - 1 ) ).x == p.x
          || ( (Point) points.get( last ) ).y == p.y && ( (Point) points.get( last - 1 ) ).y == p.y ) )
      {
        points.set( last, p );
      }
      else if( last < 0 || !p.equals( points.get( last ) ) )
      {
        points.add( p );
      }
    }
    Point[] path = new Point[points.size()];
    for( int k = 0; k < path.length; k++ )
    {
      path[k] = (Point) points.get( path.length - 1 - k );
    }
    if( path.length == 1 )
    {
      path = new Point[] { path[0], path[0] };
    }
    return path;
  }

  /**
   * An edge at a group node (marked under LayoutKeys.GROUP_DPKEY) ends on the group's border: the
   * path is cut where it enters the group's box from outside.
   */
  private static Point[] clipAtGroups( LayoutGraph graph, Edge e, Point[] path )
  {
    DataMap2 groups = graph.getDataProvider( LayoutKeys.GROUP_DPKEY );
    if( groups != null && groups.getBool( e.getTarget() ) )
    {
      path = clipAt( graph.getLayout( e.getTarget() ), path );
    }
    if( groups != null && groups.getBool( e.getSource() ) )
    {
      path = new PointPath( clipAt( graph.getLayout( e.getSource() ), new PointPath( path ).reversed().toArray() ) ).reversed().toArray();
    }
    return path;
  }

  /** The path up to the point where it first enters the box from outside, or the path itself. */
  private static Point[] clipAt( NodeLayout box, Point[] path )
  {
    double x0 = box.getX(), y0 = box.getY(), x1 = x0 + box.getWidth(), y1 = y0 + box.getHeight();
    for( int k = 1; k < path.length; k++ )
    {
      Point a = path[k - 1], b = path[k];
      boolean aInside = a.x >= x0 && a.x <= x1 && a.y >= y0 && a.y <= y1;
      if( !aInside && b.x >= x0 && b.x <= x1 && b.y >= y0 && b.y <= y1 )
      {
        // the step is axis-parallel, so moving a into the box gives the point where it enters
        Point[] clipped = Arrays.copyOf( path, k + 1 );
        clipped[k] = new Point( Math.max( x0, Math.min( x1, a.x ) ), Math.max( y0, Math.min( y1, a.y ) ) );
        return clipped;
      }
    }
    return path;
  }

  /**
   * Length of the axis-parallel step from (x1, y1) to (x2, y2) plus a penalty for each segment of
   * the other paths it crosses and a far higher one, per unit of length, when its middle lies
   * inside a box.
   */
  private double stepCost( double x1, double y1, double x2, double y2, List boxes, java.util.Collection others )
  {
    double mx = ( x1 + x2 ) / 2, my = ( y1 + y2 ) / 2;
    double cost = ( x2 - x1 ) + ( y2 - y1 );
    for( int k = 0; k < boxes.size(); k++ )
    {
      double[] box = (double[]) boxes.get( k );
      if( mx > box[0] && mx < box[2] && my > box[1] && my < box[3] )
      {
        cost += 1000.0 * ( x2 - x1 + y2 - y1 );
      }
    }
    for( java.util.Iterator it = others.iterator(); it.hasNext(); )
    {
      Point[] path = (Point[]) it.next();
      for( int k = 0; k + 1 < path.length; k++ )
      {
        Point a = path[k], b = path[k + 1];
        boolean crosses = y1 == y2
            ? a.x == b.x && a.x >= x1 && a.x < x2 && y1 > Math.min( a.y, b.y ) && y1 < Math.max( a.y, b.y )
            : a.y == b.y && a.y >= y1 && a.y < y2 && x1 > Math.min( a.x, b.x ) && x1 < Math.max( a.x, b.x );
        // a slanted segment (a group border loop from its border node's centre) is crossed too
        crosses |= a.x != b.x && a.y != b.y && Line2D.linesIntersect( x1, y1, x2, y2, a.x, a.y, b.x, b.y );
        if( crosses )
        {
          cost += 3.0 * minimumDistance;
        }
      }
    }
    return cost;
  }

  private static double[] toArray( TreeSet values )
  {
    double[] result = new double[values.size()];
    int k = 0;
    for( java.util.Iterator it = values.iterator(); it.hasNext(); )
    {
      result[k++] = ( (Double) it.next() ).doubleValue();
    }
    return result;
  }

  /**
   * Whether the node lies in the sphere of action: any node for 0, a node marked under
   * SELECTED_NODES for 4, a node at an edge marked under SELECTED_EDGES for 2.
   */
  public boolean contains( Node node )
  {
    Graph graph = node.getGraph();
    if( sphereOfAction == 4 )
    {
      DataMap2 nodes = graph.getDataProvider( LayoutListener.SELECTED_NODES );
      return nodes != null && nodes.getBool( node );
    }
    if( sphereOfAction == 2 )
    {
      DataMap2 edges = graph.getDataProvider( LayoutListener.SELECTED_EDGES );
      for( EdgeCursor ec = node.edges(); edges != null && ec.ok(); ec.next() )
      {
        if( edges.getBool( ec.currentEdge() ) )
        {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  public byte getSphereOfAction()
  {
    return sphereOfAction;
  }

  public void setSphereOfAction( byte sphereOfAction )
  {
    this.sphereOfAction = sphereOfAction;
  }

  public byte getMode() { return getSphereOfAction(); }
  public byte getRoutingMode() { return getSphereOfAction(); }
  public void setMode( byte mode ) { setSphereOfAction( mode ); }

  /** Minimum distance between edge segments; it scales the bend and crossing penalties. */
  public int getMinimumDistance()
  {
    return minimumDistance;
  }

  /** Distance the paths keep from the nodes they pass. */
  public double getMinimumDistanceToNode()
  {
    return minimumDistanceToNode;
  }

  public void setRerouting( boolean rerouting )
  {
    this.rerouting = rerouting;
  }

  /** Stores a named option; none of them is read by this router. */
  public void setOption( String name, Boolean value )
  {
    options.put( name, value );
  }
}
