package app.dominators;

import static org.junit.jupiter.api.Assertions.*;

import app.core.AttributeAccessor;
import app.core.Graph;
import app.core.Node;
import org.junit.jupiter.api.Test;

class GraphPartitionerTest
{
  @Test
  void twoCliquesJoinedByOneEdgeAreSplitIntoTheCliques()
  {
    Graph g = new Graph();
    Node[] v = new Node[10];
    for( int i = 0; i < 10; i++ ) v[i] = g.createNode();
    for( int k = 0; k < 10; k += 5 )
      for( int i = k; i < k + 5; i++ ) for( int j = i + 1; j < k + 5; j++ ) g.createEdge( v[i], v[j] );
    g.createEdge( v[4], v[5] );

    AttributeAccessor groups = g.createNodeMap();
    assertEquals( 2, GraphPartitioner.partition( g, groups, false, 2, 2, null ) );
    for( int i = 0; i < 10; i++ )
    {
      assertEquals( groups.getInt( v[i / 5 * 5] ), groups.getInt( v[i] ), "node " + i );
    }
    assertNotEquals( groups.getInt( v[0] ), groups.getInt( v[5] ) );
    assertEquals( 21, g.edgeCount() );
  }
}
