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

  @Test
  void zeroCostsLowerBoundsAndANegativeCycleOnUnboundedArcs()
  {
    // all costs zero: s -> a capacity 3, a -> t capacity 2
    Graph g = new Graph();
    Node s = g.createNode(), a = g.createNode(), t = g.createNode();
    DataMap low = g.createEdgeMap(), caps = g.createEdgeMap(), costs = g.createEdgeMap(), flow = g.createEdgeMap();
    app.core.AttributeAccessor supply = g.createNodeMap();
    Edge sa = g.createEdge( s, a ), at = g.createEdge( a, t );
    caps.setInt( sa, 3 );
    caps.setInt( at, 2 );
    assertEquals( 0, new MinCostFlow().solveSourceSink( g, s, t, caps, costs, flow, null ) );
    assertEquals( 2, flow.getInt( at ) );

    // p -> q 0..unbounded cost 1, q -> p 2..2 cost 3, supplies p +2, q -2: p -> q carries 4
    g = new Graph();
    Node p = g.createNode(), q = g.createNode();
    low = g.createEdgeMap();
    caps = g.createEdgeMap();
    costs = g.createEdgeMap();
    flow = g.createEdgeMap();
    supply = g.createNodeMap();
    Edge pq = g.createEdge( p, q ), qp = g.createEdge( q, p );
    caps.setInt( pq, Integer.MAX_VALUE );
    costs.setInt( pq, 1 );
    low.setInt( qp, 2 );
    caps.setInt( qp, 2 );
    costs.setInt( qp, 3 );
    supply.setInt( p, 2 );
    supply.setInt( q, -2 );
    assertEquals( 10, new MinCostFlow().solve( g, low, caps, costs, supply, flow, null ) );
    assertEquals( 4, flow.getInt( pq ) );
    // q -> p sits at its lower bound and cannot give flow back: the negative cycle check accepts it
    MinCostFlow checked = new MinCostFlow();
    checked.setCheckNegativeCycles( true );
    assertEquals( 10, checked.solve( g, low, caps, costs, supply, g.createEdgeMap(), null ) );

    // u -> v 0..4 cost 1, v -> u 0..unbounded cost -3: the cycle takes 4 units
    g = new Graph();
    Node u = g.createNode(), v = g.createNode();
    caps = g.createEdgeMap();
    costs = g.createEdgeMap();
    flow = g.createEdgeMap();
    supply = g.createNodeMap();
    Edge uv = g.createEdge( u, v ), vu = g.createEdge( v, u );
    caps.setInt( uv, 4 );
    costs.setInt( uv, 1 );
    caps.setInt( vu, Integer.MAX_VALUE );
    costs.setInt( vu, -3 );
    assertEquals( -8, new MinCostFlow().solveWithDefaultLowerBounds( g, caps, costs, supply, flow, null ) );
    assertEquals( 4, flow.getInt( vu ) );
  }
}
