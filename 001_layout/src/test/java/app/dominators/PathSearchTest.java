/*
 * Exercises shortest paths with array costs indexed by edge index, distances with negative costs
 * and negative-cycle detection, k shortest paths with DataMap costs, and a bounded breadth-first
 * search. Paths come back as lists running from the target to the source. The length helper adds
 * up a path's edge costs for the k-path checks.
 */
package app.dominators;

import static org.junit.jupiter.api.Assertions.*;

import app.core.DataMap;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.util.MapBase;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class PathSearchTest
{
  /**
   * Each element is an edge used as a key into the cost map; an empty path sums to 0.
   */
  private static double length( EdgeList path, DataMap costs )
  {
    double sum = 0;
    for( Object e : path ) sum += costs.getDouble( e );
    return sum;
  }

  @Test
  void shortestPathTakesTheCheaperDetour()
  {
    Graph g = new Graph();
    Node s = g.createNode(), a = g.createNode(), t = g.createNode();
    Edge sa = g.createEdge( s, a ), at = g.createEdge( a, t ), st = g.createEdge( s, t );
    // Cost arrays are indexed by each edge's index().
    double[] costs = new double[3];
    costs[sa.index()] = 1;
    costs[at.index()] = 1;
    costs[st.index()] = 5;

    // Sized three, which is both the node count and the edge count here.
    Edge[] preds = new Edge[3];
    // s->a->t costs 1 + 1 = 2, which beats the direct edge at 5.
    assertEquals( 2.0, PathSearch.shortestPathLength( g, s, t, true, costs, preds ) );
    // edges and nodes are listed from the target back to the source
    assertEquals( List.of( at, sa ), new ArrayList<Object>( PathSearch.shortestPath( g, s, t, true, costs ) ) );
    // The predecessor edges are followed from t back to s.
    assertEquals( List.of( t, a, s ), new ArrayList<Object>( PathSearch.pathFromEdges( s, t, preds ) ) );
  }

  @Test
  void shortestDistancesAcceptNegativeCostsOnADagAndReportANegativeCycle()
  {
    Graph g = new Graph();
    Node s = g.createNode(), a = g.createNode(), b = g.createNode();
    Edge sa = g.createEdge( s, a ), ab = g.createEdge( a, b ), sb = g.createEdge( s, b );
    // There is room for four costs, because edge ba, created later, takes index 3.
    double[] costs = new double[4];
    costs[sa.index()] = 2;
    costs[ab.index()] = -3;
    costs[sb.index()] = 0;
    double[] dist = new double[3];
    assertTrue( PathSearch.shortestDistances( g, s, true, costs, dist ) );
    // a is 2 away; b is min(0, 2 - 3) = -1 away through a.
    assertArrayEquals( new double[] { 0, 2, -1 }, dist );

    // b -> a closes the cycle a -> b -> a of total cost -1
    Edge ba = g.createEdge( b, a );
    costs[ba.index()] = 2;
    // With a negative cycle reachable, both calls return false instead of distances.
    assertFalse( PathSearch.shortestDistances( g, s, true, costs, dist ) );
    assertFalse( PathSearch.allPairsDistances( g, true, costs, new double[3][3] ) );
  }

  @Test
  void kShortestPathsComeShortestFirst()
  {
    Graph g = new Graph();
    Node s = g.createNode(), a = g.createNode(), b = g.createNode(), t = g.createNode();
    DataMap costs = g.createEdgeMap();
    costs.setDouble( g.createEdge( s, a ), 1 );
    costs.setDouble( g.createEdge( a, t ), 1 );
    costs.setDouble( g.createEdge( s, b ), 2 );
    costs.setDouble( g.createEdge( b, t ), 2 );
    costs.setDouble( g.createEdge( s, t ), 5 );

    // Asking for three paths gives s-a-t at 2, s-b-t at 4, then s-t at 5.
    DoublyLinkedList paths = PathSearch.restrictedPathBetween( g, costs, s, t, 3 );
    List<Double> lengths = new ArrayList<>();
    for( Object p : paths ) lengths.add( length( (EdgeList) p, costs ) );
    assertEquals( List.of( 2.0, 4.0, 5.0 ), lengths );
    // the search leaves the graph's edges as they were
    assertSame( s, g.firstEdge().getSource() );
  }

  @Test
  void kShortestPathsKeepTheirOrderWhenTheCandidateHeapGrows()
  {
    // 0 -> 1 -> 2 -> 3 over 2, 3 and 2 parallel edges, beside 0 -> 3: 13 paths, whose candidates
    // fill the heap several levels deep
    Graph g = new Graph();
    Node[] v = new Node[4];
    for( int i = 0; i < 4; i++ ) v[i] = g.createNode();
    DataMap costs = g.createEdgeMap();
    // Each triple is source, target and cost. The chains 0-1-2-3 combine 2 × 3 × 2 = 12 paths,
    // from 2+3+3 = 8 to 3+7+8 = 18, and the direct edge adds 6.
    int[][] edges = { { 0, 1, 3 }, { 0, 1, 2 }, { 1, 2, 3 }, { 1, 2, 7 }, { 1, 2, 4 }, { 2, 3, 3 }, { 2, 3, 8 }, { 0, 3, 6 } };
    for( int[] e : edges ) costs.setDouble( g.createEdge( v[e[0]], v[e[1]] ), e[2] );

    List<Double> lengths = new ArrayList<>();
    for( Object p : PathSearch.restrictedPathBetween( g, costs, v[0], v[3], 13 ) ) lengths.add( length( (EdgeList) p, costs ) );
    assertEquals( List.of( 6.0, 8.0, 9.0, 9.0, 10.0, 12.0, 13.0, 13.0, 14.0, 14.0, 15.0, 17.0, 18.0 ), lengths );
  }

  @Test
  void levelPathsToAcceptedNodesLeaveOutNodesTheSearchNeverReached()
  {
    // a -> s -> b, searched along out edges from s: a is never reached
    Graph g = new Graph();
    Node a = g.createNode(), s = g.createNode(), b = g.createNode();
    g.createEdge( a, s );
    Edge sb = g.createEdge( s, b );
    EdgeList edges = new EdgeList();
    EdgePath path = new EdgePath();
    // The anonymous map accepts only b as a target.
    PathSearch.boundedBfsLevels( g, s, new MapBase()
    {
      public boolean getBoolean( Object o ) { return o == b; }
    }, true, 5, edges, path );
    // The path runs from b back to s and leaves out a.
    assertEquals( List.of( b, s ), new ArrayList<Object>( path ) );
    assertEquals( List.of( sb ), new ArrayList<Object>( edges ) );
  }
}
