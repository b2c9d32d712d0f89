package app.routing2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.PriorityQueue;

import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;

/**
 * Inserts edges into an embedding along the cheapest route through its faces: crossing an edge
 * costs its weight (1 when no weigher is set). Each crossed edge is split by a crossing node (see
 * {@link EdgeInserter}). Inserted edges can be rerouted: an edge is taken out again, its
 * crossings are undone, and it is inserted anew.
 */
public class EdgeSelector
{
  private EdgeRef embedding;

  private DataMap2 weigher;

  public EdgeSelector( EdgeRef embedding )
  {
    this.embedding = embedding;
  }

  public void setWeigher( DataMap2 weigher )
  {
    this.weigher = weigher;
  }

  /**
   * Inserts the edges, which are not in the graph, one after the other.
   */
  public void setEdges( EdgeList edges )
  {
    for( EdgeCursor ec = edges.cursor(); ec.ok(); ec.next() )
    {
      insert( ec.edge() );
    }
  }

  /**
   * Reroutes the inserted edges, one after the other, in rounds; a round that makes the crossings
   * no cheaper ends the rerouting. At most the given number of rounds is run, or any number when
   * it is -1.
   */
  public void reroute( int iterations, EdgeList edges )
  {
    for( int round = 0; iterations < 0 || round < iterations; round++ )
    {
      int saved = 0;
      for( EdgeCursor ec = edges.cursor(); ec.ok(); ec.next() )
      {
        int before = takeOut( ec.edge() );
        embedding.computeFaces();
        saved += before - insert( ec.edge() );
      }
      if( saved <= 0 )
      {
        return;
      }
    }
  }

  private int weight( Edge e )
  {
    return weigher == null ? 1 : weigher.getInt( e );
  }

  /**
   * The boundary edge of the face of the given outgoing edge that enters its source.
   */
  private Edge entering( Edge out )
  {
    Edge prev = out.getPrevOut() != null ? out.getPrevOut() : out.getSource().lastOutEdge();
    return embedding.getReverse( prev );
  }

  /**
   * Inserts the edge along a cheapest route from a face at its source to a face at its target and
   * returns the cost of the edges crossed.
   */
  private int insert( Edge edge )
  {
    HashMap targets = new HashMap();
    for( EdgeCursor ec = edge.getTarget().outEdges(); ec.ok(); ec.next() )
    {
      targets.put( embedding.getFace( ec.edge() ), ec.edge() );
    }
    HashMap dist = new HashMap();
    HashMap starts = new HashMap();
    HashMap previous = new HashMap();
    HashMap crossing = new HashMap();
    PriorityQueue queue = new PriorityQueue( 11, ( a, b ) -> Integer.compare( (Integer) ( (Object[]) a )[0], (Integer) ( (Object[]) b )[0] ) );
    for( EdgeCursor ec = edge.getSource().outEdges(); ec.ok(); ec.next() )
    {
      NodeRef face = embedding.getFace( ec.edge() );
      if( !dist.containsKey( face ) )
      {
        dist.put( face, Integer.valueOf( 0 ) );
        starts.put( face, ec.edge() );
        queue.add( new Object[] { Integer.valueOf( 0 ), face } );
      }
    }
    NodeRef end = null;
    while( !queue.isEmpty() )
    {
      Object[] entry = (Object[]) queue.poll();
      NodeRef face = (NodeRef) entry[1];
      int d = ( (Integer) entry[0] ).intValue();
      if( d > ( (Integer) dist.get( face ) ).intValue() )
      {
        continue;
      }
      if( targets.containsKey( face ) )
      {
        end = face;
        break;
      }
      for( int i = 0; i < face.edges.size(); i++ )
      {
        Edge b = (Edge) face.edges.get( i );
        NodeRef next = embedding.getFace( embedding.getReverse( b ) );
        int nd = d + weight( b );
        if( next != face && ( !dist.containsKey( next ) || nd < ( (Integer) dist.get( next ) ).intValue() ) )
        {
          dist.put( next, Integer.valueOf( nd ) );
          previous.put( next, face );
          crossing.put( next, b );
          queue.add( new Object[] { Integer.valueOf( nd ), next } );
        }
      }
    }
    if( end == null )
    {
      throw new RuntimeException( "No route for edge " + edge );
    }
    EdgeList crossed = new EdgeList();
    NodeRef face = end;
    while( previous.containsKey( face ) )
    {
      crossed.addFirst( (Edge) crossing.get( face ) );
      face = (NodeRef) previous.get( face );
    }
    new EdgeInserter( embedding ).insertEdge( crossed, entering( (Edge) starts.get( face ) ),
        entering( (Edge) targets.get( end ) ), edge );
    return ( (Integer) dist.get( end ) ).intValue();
  }

  /**
   * Takes the pieces of the inserted edge and their reverses out of the graph. At each crossing
   * node on its way the two pieces of the crossed edge are merged into one edge again, in their
   * places in the cyclic orders, and the crossing node goes. Returns the cost of the crossings.
   */
  private int takeOut( Edge edge )
  {
    Graph graph = embedding.getGraph();
    EdgeList route = new EdgeList( embedding.edgesOf( edge ) );
    int cost = 0;
    ArrayList crossings = new ArrayList();
    for( EdgeCursor ec = route.cursor(); ec.ok(); ec.next() )
    {
      if( ec.edge() != route.getLast() )
      {
        crossings.add( ec.edge().getTarget() );
      }
      embedding.originals.remove( ec.edge() );
      embedding.originals.remove( embedding.getReverse( ec.edge() ) );
      graph.removeEdge( embedding.getReverse( ec.edge() ) );
      graph.removeEdge( ec.edge() );
    }
    embedding.pieces.remove( edge );
    if( embedding.getReverse( edge ) != null )
    {
      embedding.pieces.remove( embedding.getReverse( edge ) );
    }
    for( int i = 0; i < crossings.size(); i++ )
    {
      Node crossingNode = (Node) crossings.get( i );
      // the two outgoing edges left at the crossing node: the reverse of the first piece of the
      // crossed edge and its second piece
      Edge out1 = crossingNode.firstOutEdge();
      Edge out2 = out1.getNextOut();
      Edge first = embedding.isReversed( out1 ) ? embedding.getReverse( out1 ) : embedding.getReverse( out2 );
      Edge second = first == embedding.getReverse( out1 ) ? out2 : out1;
      cost += weight( first );
      Edge merged = graph.insertEdge( first.getSource(), first, second.getTarget(), second, 0, 0 );
      Edge mergedReverse = graph.insertEdge( second.getTarget(), embedding.getReverse( second ),
          first.getSource(), embedding.getReverse( first ), 0, 0 );
      if( embedding.isReversed( first ) )
      {
        embedding.linkEdges( mergedReverse, merged );
      }
      else
      {
        embedding.linkEdges( merged, mergedReverse );
      }
      mergePieces( first, second, merged );
      mergePieces( embedding.getReverse( second ), embedding.getReverse( first ), mergedReverse );
      embedding.fireMerge( new Edge[] { first, second }, merged );
      graph.removeNode( crossingNode );
    }
    return cost;
  }

  /**
   * Puts the merged edge in the place of the two pieces among the pieces of their original edge.
   */
  private void mergePieces( Edge first, Edge second, Edge merged )
  {
    Edge original = (Edge) embedding.originals.remove( first );
    embedding.originals.remove( second );
    EdgeList list = original == null ? null : (EdgeList) embedding.pieces.get( original );
    if( list == null )
    {
      return;
    }
    EdgeList replaced = new EdgeList();
    for( EdgeCursor ec = list.cursor(); ec.ok(); ec.next() )
    {
      if( ec.edge() == first )
      {
        replaced.add( merged );
      }
      else if( ec.edge() != second )
      {
        replaced.add( ec.edge() );
      }
    }
    embedding.originals.put( merged, original );
    embedding.pieces.put( original, replaced );
  }
}
