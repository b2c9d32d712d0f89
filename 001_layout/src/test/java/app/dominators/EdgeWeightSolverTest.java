package app.dominators;

import static org.junit.jupiter.api.Assertions.*;

import app.core.DataMap;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import org.junit.jupiter.api.Test;

class EdgeWeightSolverTest
{
  @Test
  void oneEdgeOfACycleIsRemovedAndTheOtherPaidOffEdgeIsPutBack()
  {
    // a -> b and b -> c cost 2, c -> a costs 3: the cycle pays off both cheap edges, and b -> c,
    // taken last, closes no cycle without a -> b
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ab = g.createEdge( a, b ), bc = g.createEdge( b, c ), ca = g.createEdge( c, a );
    DataMap costs = g.createEdgeMap(), result = g.createEdgeMap();
    costs.setDouble( ab, 2 );
    costs.setDouble( bc, 2 );
    costs.setDouble( ca, 3 );

    EdgeWeightSolver.solve( g, result, costs );
    assertTrue( result.getBoolean( ab ) );
    assertFalse( result.getBoolean( bc ) );
    assertFalse( result.getBoolean( ca ) );
    assertEquals( 3, g.edgeCount() );
  }
}
