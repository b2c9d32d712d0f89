package app.layout.orthogonal.geometry;

import java.util.HashSet;

import app.core.AttributeAccessor;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import app.labellayout.LayoutGraph;
import app.routing2.EdgeRef;
import geom.Point;

/**
 * The finishing stage of the orthogonal layout: it turns the grid positions of the split graph
 * into coordinates of the layout graph, gives each edge the bends where its pieces meet and takes
 * the split graph's own nodes and edges out of the graph again.
 */
public class RouteFinisher
{
  /**
   * The length of one grid step: wide enough for the largest of the nodes and the spacing.
   */
  public static double gridStep( LayoutGraph graph, Node[] nodes, int spacing )
  {
    double largest = 0;
    for ( int i = 0; i < nodes.length; i++ )
    {
      largest = Math.max( largest, Math.max( graph.getWidth( nodes[i] ), graph.getHeight( nodes[i] ) ) );
    }
    return spacing + largest;
  }

  /**
   * @param nodes the nodes of the graph before it was split
   * @param edges the edges of the graph before it was split
   * @param positions the grid position of every node of the split graph
   * @param spacing the free space between two grid lines that carry nodes
   */
  public void finish( LayoutGraph graph, EdgeRef embedding, Node[] nodes, Edge[] edges, AttributeAccessor positions,
      int spacing )
  {
    double step = gridStep( graph, nodes, spacing );

    for ( int i = 0; i < nodes.length; i++ )
    {
      Point p = (Point) positions.get( nodes[i] );
      graph.setCenter( nodes[i], p.x * step, p.y * step );
    }
    DoublyLinkedList[] bends = new DoublyLinkedList[edges.length];
    for ( int i = 0; i < edges.length; i++ )
    {
      bends[i] = new DoublyLinkedList();
      for ( EdgeCursor ec = embedding.edgesOf( edges[i] ); ec.ok(); ec.next() )
      {
        Node at = ec.edge().getTarget();
        if ( at != edges[i].getTarget() )
        {
          Point p = (Point) positions.get( at );
          bends[i].add( new Point( p.x * step, p.y * step ) );
        }
      }
    }

    HashSet kept = new HashSet();
    for ( int i = 0; i < nodes.length; i++ )
    {
      kept.add( nodes[i] );
    }
    for ( int i = 0; i < edges.length; i++ )
    {
      kept.add( edges[i] );
    }
    Edge[] all = graph.getEdgeArray();
    for ( int i = 0; i < all.length; i++ )
    {
      if ( !kept.contains( all[i] ) )
      {
        graph.removeEdge( all[i] );
      }
    }
    Node[] added = graph.getNodeArray();
    for ( int i = 0; i < added.length; i++ )
    {
      if ( embedding.isKept( added[i] ) )
      {
        // a node the split keeps, such as the node of an edge label, stays with its place
        Point p = (Point) positions.get( added[i] );
        graph.setCenter( added[i], p.x * step, p.y * step );
      }
      else if ( !kept.contains( added[i] ) )
      {
        graph.removeNode( added[i] );
      }
    }
    for ( int i = 0; i < edges.length; i++ )
    {
      if ( !graph.contains( edges[i] ) )
      {
        graph.reinsertEdge( edges[i] );
      }
      graph.setSourcePoint( edges[i], new Point( 0, 0 ) );
      graph.setTargetPoint( edges[i], new Point( 0, 0 ) );
      graph.setBends( edges[i], bends[i] );
    }
  }
}
