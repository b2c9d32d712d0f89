/*
 * Scores the nodes of a star with one centre and four leaves under closeness, graph centrality and
 * degree, all written into a shared node map. Each call overwrites the previous values, so every
 * assertion reads the most recent call.
 */
package app.dominators;

import static org.junit.jupiter.api.Assertions.*;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import org.junit.jupiter.api.Test;

class CentralityTest
{
  @Test
  void centreOfAStarScoresHighest()
  {
    Graph g = new Graph();
    Node centre = g.createNode();
    Node[] leaves = new Node[4];
    for( int i = 0; i < 4; i++ )
    {
      leaves[i] = g.createNode();
      g.createEdge( centre, leaves[i] );
    }
    DataMap unit = g.createEdgeMap();
    for( Edge e : g.getEdgeArray() ) unit.setDouble( e, 1 );
    AttributeAccessor value = g.createNodeMap();

    // closeness 1 / (sum of distances): the centre is 1 away from 4 leaves, a leaf 1 + 3 * 2
    GraphValues.setNodeValues( g, value, false, null );
    assertEquals( 0.25, value.getDouble( centre ), 1e-9 );
    assertEquals( 1.0 / 7, value.getDouble( leaves[0] ), 1e-9 );
    // Unit edge costs make every step count 1, so the weighted results match the unweighted ones.
    GraphValues.setNodeValues( g, value, false, unit );
    assertEquals( 0.25, value.getDouble( centre ), 1e-9 );
    assertEquals( 1.0 / 7, value.getDouble( leaves[2] ), 1e-9 );

    // graph centrality 1 / (largest distance)
    GraphValues.setNodeValuesOrdered( g, value, false, unit );
    // The centre's farthest node is 1 away, which gives 1.0; a leaf's farthest node is another
    // leaf 2 away, which gives 0.5.
    assertEquals( 1.0, value.getDouble( centre ), 1e-9 );
    assertEquals( 0.5, value.getDouble( leaves[1] ), 1e-9 );

    // The centre has four out edges, and the leaves score 0, so only edges leaving a node are
    // counted here.
    GraphValues.setNodeDegrees( g, value, false, null );
    assertEquals( 4.0, value.getDouble( centre ) );
    assertEquals( 0.0, value.getDouble( leaves[3] ) );
  }
}
