/*
 * Checks that partitioning splits two bridged cliques along the bridge, and that component
 * grouping gives one group per separate piece. The groups helper turns any grouping map into sets
 * of node indices, so results compare as plain collections.
 */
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
    // k takes the values 0 and 5; each block of five nodes gets all 10 of its pairs, and with the
    // bridge v4-v5 that makes 21 edges.
    for( int k = 0; k < 10; k += 5 )
      for( int i = k; i < k + 5; i++ ) for( int j = i + 1; j < k + 5; j++ ) g.createEdge( v[i], v[j] );
    g.createEdge( v[4], v[5] );

    AttributeAccessor groups = g.createNodeMap();
    // A minimum and maximum of 2 ask for exactly two groups; the return value is the group count.
    assertEquals( 2, GraphPartitioner.partition( g, groups, false, 2, 2, null ) );
    for( int i = 0; i < 10; i++ )
    {
      // i / 5 * 5 maps each node to the first node of its clique, v0 or v5.
      assertEquals( groups.getInt( v[i / 5 * 5] ), groups.getInt( v[i] ), "node " + i );
    }
    assertNotEquals( groups.getInt( v[0] ), groups.getInt( v[5] ) );
    // All 21 edges remain, so partitioning does not remove the bridge from the graph.
    assertEquals( 21, g.edgeCount() );
  }

  /** The groups as sets of node indices, in node order. */
  private static java.util.Collection<java.util.Set<Integer>> groups( Graph g, AttributeAccessor groups )
  {
    // A TreeMap keyed by group number orders the groups, so the list comparison also requires
    // nodes 0 and 1 to get the lower number.
    java.util.Map<Integer, java.util.Set<Integer>> byGroup = new java.util.TreeMap<>();
    for( Node n : g.getNodeArray() ) byGroup.computeIfAbsent( groups.getInt( n ), k -> new java.util.TreeSet<>() ).add( n.getIndex() );
    return new java.util.ArrayList<>( byGroup.values() );
  }

  @Test
  void componentsAreGroupedByTheirConnections()
  {
    // two disjoint edges a->b, c->d
    Graph g = new Graph();
    Node[] v = new Node[4];
    for( int i = 0; i < 4; i++ ) v[i] = g.createNode();
    g.createEdge( v[0], v[1] );
    g.createEdge( v[2], v[3] );
    AttributeAccessor grouping = g.createNodeMap();
    GraphPartitioner.assignComponents( g, grouping );
    assertEquals( java.util.List.of( java.util.Set.of( 0, 1 ), java.util.Set.of( 2, 3 ) ), groups( g, grouping ) );

    // a triangle beside an edge d->e
    g = new Graph();
    v = new Node[5];
    for( int i = 0; i < 5; i++ ) v[i] = g.createNode();
    g.createEdge( v[0], v[1] );
    g.createEdge( v[1], v[2] );
    g.createEdge( v[2], v[0] );
    g.createEdge( v[3], v[4] );
    grouping = g.createNodeMap();
    GraphPartitioner.assignComponents( g, grouping );
    // Only the separate edge's group is pinned down; how the triangle is grouped is left open.
    assertTrue( groups( g, grouping ).contains( java.util.Set.of( 3, 4 ) ), groups( g, grouping ).toString() );

    // two disjoint cycles, of four and of five nodes each, give one group per cycle
    for( int len : new int[] { 4, 5 } )
    {
      g = new Graph();
      v = new Node[2 * len];
      for( int i = 0; i < v.length; i++ ) v[i] = g.createNode();
      // k is 0 and then len, so each half of the nodes forms its own directed cycle.
      for( int k = 0; k < v.length; k += len )
        for( int i = 0; i < len; i++ ) g.createEdge( v[k + i], v[k + ( i + 1 ) % len] );
      grouping = g.createNodeMap();
      GraphPartitioner.assignComponents( g, grouping );
      assertEquals( 2, groups( g, grouping ).size(), len + "-cycles: " + groups( g, grouping ) );
    }
  }

  @Test
  void aSingleNodeIsOneGroup()
  {
    Graph g = new Graph();
    g.createNode();
    // A lone node with no edges still makes one group.
    assertEquals( 1, GraphPartitioner.assignComponents( g, g.createNodeMap() ) );
  }
}
