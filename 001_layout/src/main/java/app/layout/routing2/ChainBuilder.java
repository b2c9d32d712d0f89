package app.layout.routing2;

import app.core.DataMap;
import app.core.EdgeCursor;
import app.labellayout.LayoutGraph;
import app.layout.orthogonal.split.SplitLayouter;
import app.routing2.EdgeRef;

/**
 * The embedding stage of the compact orthogonal layout: the split graph keeps the embedding of
 * the drawing as it stands (the out-edges of each node in the clockwise order of their angles),
 * which must have no crossing. With marked edges, the edges whose ends lie on one point, and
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
    SplitLayouter.embedDrawing( layout, layout.getNodeArray(), graph );
    if ( markEdges )
    {
      for ( EdgeCursor ec = layout.edges(); ec.ok(); ec.next() )
      {
        edgeMap.setBoolean( ec.edge(), layout.getEdgeX( ec.edge() ) == 0 && layout.getEdgeY( ec.edge() ) == 0 );
      }
    }
  }
}
