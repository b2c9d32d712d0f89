package app.dominators;

import static org.junit.jupiter.api.Assertions.*;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Graph;
import app.core.GraphException;
import app.core.Node;
import org.junit.jupiter.api.Test;

class ErrorPathsTest
{
  @Test
  void invalidArgumentsAreRejected()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode();
    DataMap caps = g.createEdgeMap();
    caps.setInt( g.createEdge( a, b ), -1 );
    // source equals sink, then a negative capacity
    assertThrows( GraphException.class, () -> MaxFlow.computeMaxFlow( g, a, a, caps, g.createEdgeMap() ) );
    assertThrows( GraphException.class, () -> MaxFlow.computeMaxFlow( g, a, b, caps, g.createEdgeMap() ) );

    // group bounds: minimum above maximum, minimum above the node count, maximum not positive
    AttributeAccessor groups = g.createNodeMap();
    assertThrows( IllegalArgumentException.class, () -> GraphPartitioner.partition( g, groups, false, 2, 1, null ) );
    assertThrows( IllegalArgumentException.class, () -> GraphPartitioner.partition( g, groups, false, 3, 3, null ) );
    assertThrows( IllegalArgumentException.class, () -> GraphPartitioner.partition( g, groups, false, 0, 0, null ) );

    // transitive operations need an acyclic graph
    g.createEdge( b, a );
    assertThrows( GraphException.class, () -> TransitiveEdgeUtil.reduceTransitively( g ) );
  }
}
