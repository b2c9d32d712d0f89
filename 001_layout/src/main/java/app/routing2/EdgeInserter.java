package app.routing2;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;

/**
 * Inserts an edge into an {@link EdgeRef} embedding along a route through its faces: every edge
 * the route crosses is split by a new node, and the edge is replaced by a chain of segments, each
 * splitting the face it runs through.
 */
public class EdgeInserter
{
  private EdgeRef embedding;

  public EdgeInserter( EdgeRef embedding )
  {
    this.embedding = embedding;
  }

  /**
   * Routes the edge, which is not in the graph, from its source to its target crossing the given
   * edges in order. firstIn and lastIn are the boundary edges entering the source and the target
   * on the faces where the route starts and ends. Returns the segments from the source to the
   * target; they become the pieces of the edge (see {@link EdgeRef#edgesOf}) and the listeners
   * hear the edge split into them.
   */
  public EdgeList insertEdge( EdgeList crossed, Edge firstIn, Edge lastIn, Edge edge )
  {
    Graph graph = embedding.getGraph();
    EdgeList segments = new EdgeList();
    Edge in = firstIn;
    Node at = edge.getSource();
    for( EdgeCursor ec = crossed.cursor(); ec.ok(); ec.next() )
    {
      NodeRef face = embedding.getFace( in );
      Edge[] parts = embedding.splitEdge( ec.edge() );
      Node crossing = parts[0].getTarget();
      // the piece entering the crossing on this face, and the one entering it on the other side
      Edge enter = embedding.getFace( parts[0] ) == face ? parts[0] : embedding.getReverse( parts[1] );
      Edge leave = enter == parts[0] ? embedding.getReverse( parts[1] ) : parts[0];
      segments.add( addSegment( graph, face, at, in, crossing, enter ) );
      in = leave;
      at = crossing;
    }
    segments.add( addSegment( graph, embedding.getFace( in ), at, in, edge.getTarget(), lastIn ) );

    EdgeList reverses = new EdgeList();
    for( EdgeCursor ec = segments.cursor(); ec.ok(); ec.next() )
    {
      reverses.addFirst( embedding.getReverse( ec.edge() ) );
      embedding.originals.put( ec.edge(), edge );
    }
    embedding.pieces.put( edge, segments );
    Edge reverse = embedding.getReverse( edge );
    if( reverse != null )
    {
      for( EdgeCursor ec = reverses.cursor(); ec.ok(); ec.next() )
      {
        embedding.originals.put( ec.edge(), reverse );
      }
      embedding.pieces.put( reverse, reverses );
    }
    embedding.fireSplit( edge, segments.toEdgeArray() );
    if( reverse != null && graph.contains( reverse ) )
    {
      graph.removeEdge( reverse );
    }
    if( graph.contains( edge ) )
    {
      graph.removeEdge( edge );
    }
    return segments;
  }

  private Edge addSegment( Graph graph, NodeRef face, Node from, Edge fromIn, Node to, Edge toIn )
  {
    Edge segment = graph.createEdge( from, to );
    embedding.registerEdge( segment );
    embedding.splitFace( face, segment, fromIn, toIn );
    return segment;
  }
}
