package app.routing2;

import java.util.ArrayList;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;

/**
 * A face of an {@link EdgeRef} embedding: the cycle of directed edges that bound it, in the
 * order they are walked.
 */
public class NodeRef
{
  /**
   * The boundary edges in walking order.
   */
  ArrayList edges = new ArrayList();

  /**
   * Position of this face in the faces of its embedding.
   */
  int index;

  NodeRef( int index )
  {
    this.index = index;
  }

  /**
   * Returns a cursor over the boundary edges in walking order.
   */
  public EdgeCursor edges()
  {
    return new EdgeList( edges ).cursor();
  }

  public EdgeCursor getCursor() { return edges(); }
  public EdgeCursor getEdges() { return edges(); }
  public EdgeCursor incidentEdges() { return edges(); }
  public EdgeCursor cursor() { return edges(); }

  /**
   * Puts the edges into the boundary right after the edge at, in the given order.
   */
  public void insertEdges( Edge at, Edge first, Edge second )
  {
    int i = edges.indexOf( at );
    edges.add( i + 1, first );
    edges.add( i + 2, second );
  }

  public String toString()
  {
    String s = "Face " + index + ":";
    for( int i = 0; i < edges.size(); i++ )
    {
      Edge e = (Edge) edges.get( i );
      s += " " + e.getSource().getIndex() + "->" + e.getTarget().getIndex();
    }
    return s;
  }
}
