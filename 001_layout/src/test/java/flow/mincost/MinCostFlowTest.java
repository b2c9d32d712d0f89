package flow.mincost;

import static org.junit.jupiter.api.Assertions.*;

import app.core.DataMap;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import org.junit.jupiter.api.Test;

class MinCostFlowTest
{
  @Test
  void twoUnitsTakeBothPathsCheapestFirst()
  {
    // s -> a -> t costs 1, s -> b -> t costs 3, every edge has capacity 1
    Graph g = new Graph();
    Node s = g.createNode(), a = g.createNode(), b = g.createNode(), t = g.createNode();
    DataMap caps = g.createEdgeMap(), costs = g.createEdgeMap(), flow = g.createEdgeMap();
    Edge[] edges = { g.createEdge( s, a ), g.createEdge( a, t ), g.createEdge( s, b ), g.createEdge( b, t ) };
    int[] cost = { 1, 0, 3, 0 };
    for( int i = 0; i < 4; i++ )
    {
      caps.setInt( edges[i], 1 );
      costs.setInt( edges[i], cost[i] );
    }

    // the maximum flow 2 becomes the supply of s
    assertEquals( 4, new MinCostFlow().solveSourceSink( g, s, t, caps, costs, flow, null ) );
    for( Edge e : edges ) assertEquals( 1, flow.getInt( e ) );
    assertEquals( 4, g.edgeCount() );
  }
}
