/*
 * Computes an st-order of a directed four-cycle through DominatorTree. It checks both the exact
 * order and the st property: every node except the first and last has a neighbour placed before it
 * and one placed after it.
 */
package app.dominators;

import static org.junit.jupiter.api.Assertions.*;

import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class DominatorTreeTest
{
  @Test
  void stOrderOfACycleGivesEveryInnerNodeAnEarlierAndALaterNeighbour()
  {
    Graph g = new Graph();
    Node[] v = new Node[4];
    for( int i = 0; i < 4; i++ ) v[i] = g.createNode();
    for( int i = 0; i < 4; i++ ) g.createEdge( v[i], v[( i + 1 ) % 4] );

    // rooted at the first edge v0 -> v1: the order runs from v1 round to v0
    Node[] order = new DominatorTree( g ).computeDominators().toNodeArray();
    assertEquals( Arrays.asList( v[1], v[2], v[3], v[0] ), Arrays.asList( order ) );
    List<Node> list = Arrays.asList( order );
    // Only inner positions are checked; the two ends are exempt from the property.
    for( int i = 1; i < order.length - 1; i++ )
    {
      boolean earlier = false, later = false;
      // A cycle node has one edge in and one edge out, so passing needs edges() to visit both of
      // them.
      for( EdgeCursor c = order[i].edges(); c.ok(); c.next() )
      {
        int p = list.indexOf( c.edge().getOpposite( order[i] ) );
        earlier |= p < i;
        later |= p > i;
      }
      assertTrue( earlier && later, "node at " + i );
    }
  }
}
