package app.dominators;

import static org.junit.jupiter.api.Assertions.*;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import org.junit.jupiter.api.Test;

class RankingTest
{
  @Test
  void diamondIsRankedInThreeLayers()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    g.createEdge( a, b );
    g.createEdge( a, c );
    g.createEdge( b, d );
    g.createEdge( c, d );
    g.createEdge( a, d );
    DataMap ones = g.createEdgeMap();
    for( Edge e : g.getEdgeArray() ) ones.setInt( e, 1 );

    AttributeAccessor rank = g.createNodeMap();
    assertEquals( 3, RankingFacade.rank( g, rank, ones, ones ) );
    assertArrayEquals( new int[] { 0, 1, 1, 2 },
      new int[] { rank.getInt( a ), rank.getInt( b ), rank.getInt( c ), rank.getInt( d ) } );

    // breadth-first layers from a: the shortcut a -> d puts d beside b and c
    EdgePath[] layers = BfsLayering.bfsLayersDirected( g, new EdgePath( a ), true, g.createNodeMap() );
    assertEquals( 2, layers.length );
    assertEquals( 3, layers[1].size() );
  }

  @Test
  void networkSimplexShortensTheLongEdgeThatCarriesWeight()
  {
    // a -> b -> e -> c beside a -> d -> c whose edge d -> c weighs 5: longest-path ranks put d at
    // 1 and stretch d -> c over two ranks, the pivots move d down next to c
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    Node e = g.createNode();
    DataMap weight = g.createEdgeMap(), length = g.createEdgeMap();
    Edge[] edges = { g.createEdge( a, b ), g.createEdge( b, e ), g.createEdge( e, c ), g.createEdge( a, d ),
      g.createEdge( d, c ) };
    int[] w = { 1, 1, 1, 1, 5 };
    for( int i = 0; i < edges.length; i++ )
    {
      weight.setInt( edges[i], w[i] );
      length.setInt( edges[i], 1 );
    }
    AttributeAccessor rank = g.createNodeMap();
    assertEquals( 4, RankingFacade.rank( g, rank, weight, length ) );
    assertEquals( 2, rank.getInt( d ) );
    assertEquals( 3, rank.getInt( c ) );
  }
}
