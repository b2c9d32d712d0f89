package app.layout.routing2;

import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import app.labellayout.LayoutGraph;
import app.layout.orthogonal.split.SplitLayouter;
import app.routing2.EdgeRef;
import geom.Point;
import geom.Segment;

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
      for ( int i = 0; i < edges.length && !crossed; i++ )
      {
        for ( int j = i + 1; j < edges.length && !crossed; j++ )
        {
          Point p = graph.isReversed( edges[i] ) || graph.isReversed( edges[j] ) ? null : crossing( layout, edges[i], edges[j] );
          if ( p != null )
          {
            Node at = graph.splitEdge( edges[i] )[0].getTarget();
            Node other = graph.splitEdge( edges[j] )[0].getTarget();
            for ( EdgeCursor ec = other.edges(); ec.ok(); ec.next() )
            {
              Edge e = ec.edge();
              layout.changeEdge( e, e.getSource() == other ? at : e.getSource(), e.getTarget() == other ? at : e.getTarget() );
            }
            layout.removeNode( other );
            layout.setCenter( at, p.x, p.y );
            crossed = true;
          }
        }
      }
    }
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
    return Segment.intersection( new Segment( layout.getCenter( a.getSource() ), layout.getCenter( a.getTarget() ) ),
        new Segment( layout.getCenter( b.getSource() ), layout.getCenter( b.getTarget() ) ) );
  }
}
