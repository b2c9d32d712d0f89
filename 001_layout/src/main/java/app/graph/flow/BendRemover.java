package app.graph.flow;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeBase;
import y.c.b.a.tree.TreeNode;

/**
 * Post-processing of the routed edges: an edge whose route can be replaced by one with fewer
 * crossings and group border passes (see {@link EdgeRouter2#isRoutable}) loses its route and is
 * routed anew. Taking out a route undoes its crossings: the two halves of each edge it crossed
 * are joined again and the crossing node goes.
 */
public class BendRemover
{
  private PlanarEmbedder context;
  private Graph graph;
  private TreeBase ordering;

  public BendRemover( PlanarEmbedder context )
  {
    this.context = context;
    this.graph = context.getGraph();
    this.ordering = context.getTypeMap();
  }

  /**
   * Reroutes, one after the other, the given edges that have a route and can do better.
   */
  public void processEdges( EdgeList edges )
  {
    for( EdgeCursor ec = edges.cursor(); ec.ok(); ec.next() )
    {
      Edge edge = ec.edge();
      // A route without crossings passes only the group borders it must, so it cannot be beaten.
      if( graph.contains( edge ) || context.getEdgeList( edge ) == null || !crosses( context.getEdgeList( edge ) ) )
      {
        continue;
      }
      // the faces walked along the inner and outer lists as they are now
      context.getPlanarizer().computeFaces();
      if( EdgeRouter2.isRoutable( context, edge ) )
      {
        removeRoute( edge );
        context.getPlanarizer().computeFaces();
        EdgeRouter2.routeEdge( context, edge );
      }
    }
    context.getPlanarizer().computeFaces();
  }

  private boolean crosses( EdgeList pieces )
  {
    for( EdgeCursor ec = pieces.cursor(); ec.ok(); ec.next() )
    {
      if( ec.edge() != pieces.last() && context.isStateOne( ec.edge().getTarget() ) )
      {
        return true;
      }
    }
    return false;
  }

  private void removeRoute( Edge edge )
  {
    Edge[] pieces = (Edge[]) context.getEdgeList( edge ).toArray( new Edge[0] );
    for( int i = 0; i + 1 < pieces.length; i++ )
    {
      Node node = pieces[i].getTarget();
      if( context.isStateOne( node ) )
      {
        joinCrossed( node, pieces[i], pieces[i + 1] );
      }
    }
    for( int i = 0; i < pieces.length; i++ )
    {
      Edge reverse = context.getReplacement( pieces[i] );
      drop( pieces[i] );
      drop( reverse );
      Node node = pieces[i].getTarget();
      if( i + 1 < pieces.length && context.isStateOne( node ) )
      {
        GraphTreeNode treeNode = ordering.getNode( node );
        ( (TreeNode) treeNode.getParent() ).removeChild( treeNode );
        graph.removeNode( node );
      }
    }
    context.setEdgeList( edge, null );
    context.setCounter( edge, 0 );
  }

  /**
   * The route runs into the crossing node by in and out of it by out; the edge it crosses runs in
   * by one piece and out by the next. That piece takes the place of both, from its source to the
   * target of the next, with the reverse of the next as its reverse.
   */
  private void joinCrossed( Node crossing, Edge in, Edge out )
  {
    Edge first = null;
    Edge next = null;
    for( EdgeCursor ec = crossing.outEdges(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      if( e == out || e == context.getReplacement( in ) )
      {
        continue;
      }
      if( context.isReplaced( e ) )
      {
        first = context.getReplacement( e );
      }
      else
      {
        next = e;
      }
    }
    Edge firstReverse = context.getReplacement( first );
    Edge nextReverse = context.getReplacement( next );
    Node target = next.getTarget();
    graph.changeEdge( first, first.getSource(), target );
    graph.changeEdge( nextReverse, target, first.getSource() );
    context.setReplacement( first, nextReverse );
    // the pairing across a group border at the far end goes with the joined piece
    if( context.getPrevious( first ) == null )
    {
      context.setPrevious( first, context.getPrevious( next ) );
    }

    Edge owner = context.getNext( next );
    EdgeList stations = context.getEdgeList( owner );
    stations.remove( context.getNeighborList( next ) );
    for( ListCell cell = stations.firstCell(); cell != null; cell = cell.next() )
    {
      if( context.getPrevious( (Edge) cell.getInfo() ) == next )
      {
        context.setPrevious( (Edge) cell.getInfo(), first );
      }
    }
    context.decrementCounter( owner );
    drop( next );
    drop( firstReverse );
  }

  /**
   * Takes the edge out of the lists of its source and out of the graph.
   */
  private void drop( Edge e )
  {
    context.getInnerEdges( e.getSource() ).remove( e );
    context.getOuterEdges( e.getSource() ).remove( e );
    if( graph.contains( e ) )
    {
      graph.removeEdge( e );
    }
  }
}
