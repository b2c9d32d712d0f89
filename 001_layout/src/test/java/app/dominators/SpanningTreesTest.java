/*
 * Checks a minimum spanning tree and a shortest path tree on small weighted graphs. Edge weights
 * are supplied in a DataMap, and the tree comes back as an EdgeList that can be searched for
 * particular edges.
 */
package app.dominators;

import static org.junit.jupiter.api.Assertions.*;

import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SpanningTreesTest
{
  @Test
  void minimumSpanningTreeOfAWeightedCycleDropsTheHeaviestEdge()
  {
    Graph g = new Graph();
    Node[] v = new Node[4];
    for( int i = 0; i < 4; i++ ) v[i] = g.createNode();
    DataMap weights = g.createEdgeMap();
    List<Edge> edges = new ArrayList<>();
    for( int i = 0; i < 4; i++ )
    {
      Edge e = g.createEdge( v[i], v[( i + 1 ) % 4] );
      // Edges 0 to 3 weigh 4, 3, 2 and 1. The tree drops the weight 4 edge and keeps 3 + 2 + 1 =
      // 6.
      weights.setDouble( e, 4 - i );
      edges.add( e );
    }

    EdgeList tree = SpanningTrees.getMinimumSpanningTree( g, weights );
    // Four nodes need three tree edges.
    assertEquals( 3, tree.size() );
    assertEquals( 6.0, SpanningTrees.sumEdgeWeights( tree, weights ) );
    assertFalse( tree.contains( edges.get( 0 ) ) );
  }

  @Test
  void shortestPathTreeTakesTheShorterPathNotTheCheaperEdge()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    DataMap weights = g.createEdgeMap();
    Edge ab = g.createEdge( a, b ), bc = g.createEdge( b, c ), ac = g.createEdge( a, c );
    weights.setDouble( ab, 2 );
    weights.setDouble( bc, 2 );
    weights.setDouble( ac, 3 );

    // from a, c is 3 away over ac but 4 over ab and bc, though bc is the cheaper edge
    EdgeList tree = SpanningTrees.getShortestPathTree( g, weights );
    // Three nodes need two edges: ab reaches b at 2, and ac reaches c at 3.
    assertEquals( 2, tree.size() );
    assertTrue( tree.contains( ab ) );
    assertTrue( tree.contains( ac ) );
  }
}
