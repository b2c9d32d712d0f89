package app.layout.routing2;

import java.util.ArrayList;
import java.util.List;

import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import app.labellayout.LayoutGraph;
import app.layout.orthogonal.split.SplitLayouter;
import app.routing2.EdgeRef;
import geom.Point;

/**
 * The embedding stage of the compact orthogonal layout: the split graph keeps the embedding of
 * the drawing as it stands (the out-edges of each node in the clockwise order of their angles),
 * where each crossing of two edges becomes a node. With marked edges, the edges whose ends lie on one point, and
 * so have no angle in the drawing, are marked in the edge map.
 */
public class ChainBuilder implements Chain
{
  private EdgeRef graph;
  private boolean markEdges;
  private DataMap edgeMap;

  public void setGraph( EdgeRef graph )
  {
    this.graph = graph;
  }

  public void setMarkEdges( boolean markEdges )
  {
    this.markEdges = markEdges;
  }

  public void setEdgeMap( DataMap edgeMap )
  {
    this.edgeMap = edgeMap;
  }

  public void embed()
  {
    LayoutGraph layout = (LayoutGraph) graph.getGraph();
    planarize( layout );
    SplitLayouter.embedDrawing( layout, layout.getNodeArray(), graph );
    if ( markEdges )
    {
      for ( EdgeCursor ec = layout.edges(); ec.ok(); ec.next() )
      {
        edgeMap.setBoolean( ec.edge(), layout.getEdgeX( ec.edge() ) == 0 && layout.getEdgeY( ec.edge() ) == 0 );
      }
    }
  }

  /**
   * Puts a node where two edges of the drawing (straight from centre to centre) cross, and runs
   * both edges through it, until no edges cross.
   */
  private void planarize( LayoutGraph layout )
  {
    for ( boolean crossed = true; crossed; )
    {
      crossed = false;
      Edge[] edges = layout.getEdgeArray();
      // a node on an edge (drawn through a node, or through a crossing) has no side of it: it is
      // moved a little off the edge, which then crosses the node's edges on the other side
      for ( Node n : layout.getNodeArray() ) for ( int i = 0; i < edges.length && !crossed; i++ ) crossed = !graph.isReversed( edges[i] ) && moveOff( layout, n, edges[i] );
      for ( int i = 0; i < edges.length && !crossed; i++ )
      {
        for ( int j = i + 1; j < edges.length && !crossed; j++ )
        {
          Point p = graph.isReversed( edges[i] ) || graph.isReversed( edges[j] ) ? null : crossing( layout, edges[i], edges[j] );
          if ( p != null )
          {
            // parallel edges lie on one line in the drawing: each edge parallel to the one crosses
            // each edge parallel to the other, at points a little apart, as if they were drawn
            // side by side
            Edge[] as = parallels( edges, edges[i] ), bs = parallels( edges, edges[j] );
            Point na = across( layout, edges[i], edges[j] ), nb = across( layout, edges[j], edges[i] );
            // as[k] runs 0.01 k beside edges[i] (along na), bs[l] 0.01 l beside edges[j]: each
            // crossing lies where both lines meet (off them, the pieces of edges cut before from
            // the same parallels, which run 0.01 apart, could cross each other)
            double c = na.x * nb.y - na.y * nb.x;
            Node[][] crossings = new Node[as.length][bs.length];
            for ( int k = 0; k < as.length; k++ )
            {
              boolean same = as[k].getSource() == edges[i].getSource();
              Edge[] pieces = graph.splitEdge( as[k], bs.length );
              for ( int l = 0; l < bs.length; l++ ) crossings[k][l] = pieces[same ? l : bs.length - 1 - l].getTarget();
            }
            for ( int l = 0; l < bs.length; l++ )
            {
              boolean same = bs[l].getSource() == edges[j].getSource();
              Edge[] pieces = graph.splitEdge( bs[l], as.length );
              for ( int k = 0; k < as.length; k++ )
              {
                Node at = crossings[k][l], other = pieces[same ? k : as.length - 1 - k].getTarget();
                for ( EdgeCursor ec = other.edges(); ec.ok(); ec.next() )
                {
                  Edge e = ec.edge();
                  layout.changeEdge( e, e.getSource() == other ? at : e.getSource(), e.getTarget() == other ? at : e.getTarget() );
                }
                layout.removeNode( other );
                layout.setCenter( at, p.x + 0.01 * ( k * nb.y - l * na.y ) / c, p.y + 0.01 * ( l * na.x - k * nb.x ) / c );
              }
            }
            crossed = true;
          }
        }
      }
    }
  }

  /**
   * The edge and the edges with the same two ends (not reversed ones), the edge first.
   */
  private Edge[] parallels( Edge[] edges, Edge edge )
  {
    List<Edge> result = new ArrayList<>();
    result.add( edge );
    for ( int k = 0; k < edges.length; k++ )
    {
      Edge e = edges[k];
      if ( e != edge && !graph.isReversed( e ) && ( e.getSource() == edge.getSource() && e.getTarget() == edge.getTarget()
          || e.getSource() == edge.getTarget() && e.getTarget() == edge.getSource() ) )
      {
        result.add( e );
      }
    }
    return result.toArray( new Edge[0] );
  }

  /**
   * The unit normal of edge a that points along edge b.
   */
  private static Point across( LayoutGraph layout, Edge a, Edge b )
  {
    Point s = layout.getCenter( a.getSource() ), t = layout.getCenter( a.getTarget() );
    Point u = layout.getCenter( b.getSource() ), v = layout.getCenter( b.getTarget() );
    double x = s.y - t.y, y = t.x - s.x, length = Math.hypot( x, y );
    double sign = x * ( v.x - u.x ) + y * ( v.y - u.y ) < 0 ? -1 : 1;
    return new Point( sign * x / length, sign * y / length );
  }

  /**
   * Moves the node 0.01 off the edge when it lies on it between its ends (and is none of them);
   * tells whether it did.
   */
  private static boolean moveOff( LayoutGraph layout, Node n, Edge e )
  {
    Point s = layout.getCenter( e.getSource() ), t = layout.getCenter( e.getTarget() ), c = layout.getCenter( n );
    double x = s.y - t.y, y = t.x - s.x, length = Math.hypot( x, y );
    double along = ( c.x - s.x ) * y - ( c.y - s.y ) * x, off = ( ( c.x - s.x ) * x + ( c.y - s.y ) * y ) / length;
    if ( e.getSource() == n || e.getTarget() == n || along <= 0 || along >= length * length || Math.abs( off ) >= 1e-6 )
    {
      return false;
    }
    // a node right on the edge goes to the side where its own edges run (on the other, they all
    // cross the edge, one drawn square to it where the node was, as does any other edge there)
    double side = 0;
    for ( EdgeCursor ec = n.edges(); ec.ok() && off == 0; ec.next() )
    {
      Point o = layout.getCenter( ec.edge().opposite( n ) );
      side += ( ( o.x - c.x ) * x + ( o.y - c.y ) * y ) / length / Math.hypot( o.x - c.x, o.y - c.y );
    }
    double sign = off < 0 || side < -1e-6 ? -1 : 1;
    layout.setCenter( n, c.x + 0.01 * sign * x / length, c.y + 0.01 * sign * y / length );
    return true;
  }

  /**
   * The point where the two edges cross between their ends, or null; edges with a common end
   * do not cross.
   */
  private static Point crossing( LayoutGraph layout, Edge a, Edge b )
  {
    if ( a.getSource() == b.getSource() || a.getSource() == b.getTarget() || a.getTarget() == b.getSource() || a.getTarget() == b.getTarget() )
    {
      return null;
    }
    // measured along both edges (Segment.intersection bounds a steep edge by its x range only,
    // and so missed a crossing near the top of an edge moved 0.01 off a node)
    Point s = layout.getCenter( a.getSource() ), t = layout.getCenter( a.getTarget() );
    Point u = layout.getCenter( b.getSource() ), v = layout.getCenter( b.getTarget() );
    double rx = t.x - s.x, ry = t.y - s.y, qx = v.x - u.x, qy = v.y - u.y, d = rx * qy - ry * qx;
    double ka = ( ( u.x - s.x ) * qy - ( u.y - s.y ) * qx ) / d, kb = ( ( u.x - s.x ) * ry - ( u.y - s.y ) * rx ) / d;
    // (pieces of one edge, cut at crossings, are parallel up to rounding)
    boolean parallel = Math.abs( d ) <= 1e-9 * Math.hypot( rx, ry ) * Math.hypot( qx, qy );
    return parallel || !( ka > 0 && ka < 1 && kb > 0 && kb < 1 ) ? null : new Point( s.x + ka * rx, s.y + ka * ry );
  }
}
