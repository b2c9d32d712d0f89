/*
 * Checks that transitive reduction removes the edges implied by a chain, and that closure then
 * adds every implied pair. The pairs helper reduces the graph to a set of source-target strings so
 * the two states can be compared.
 */
package app.dominators;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

class TransitiveEdgeUtilTest
{
  /**
   * Each edge becomes the source index followed by the target index, which stays unambiguous only
   * while indices are single digits. The set would merge parallel edges.
   */
  private static Set<String> pairs( Graph g )
  {
    Set<String> s = new TreeSet<>();
    for( Edge e : g.getEdgeArray() ) s.add( e.getSource().index() + "" + e.getTarget().index() );
    return s;
  }

  @Test
  void reductionDropsImpliedEdgesAndClosureAddsThemBack()
  {
    // chain 0 -> 1 -> 2 -> 3 with the implied edges 0 -> 2 and 0 -> 3
    Graph g = new Graph();
    Node[] v = new Node[4];
    for( int i = 0; i < 4; i++ ) v[i] = g.createNode();
    g.createEdge( v[0], v[1] );
    g.createEdge( v[1], v[2] );
    g.createEdge( v[2], v[3] );
    g.createEdge( v[0], v[2] );
    g.createEdge( v[0], v[3] );

    // Edges 0->2 and 0->3 follow from the chain, so they are removed.
    TransitiveEdgeUtil.reduceTransitively( g );
    assertEquals( Set.of( "01", "12", "23" ), pairs( g ) );

    TransitiveEdgeUtil.addMissingTransitiveEdges( g );
    // Closure adds 02, 03 and 13, including 13, which the graph never had before.
    assertEquals( Set.of( "01", "02", "03", "12", "13", "23" ), pairs( g ) );
    // The edge count shows there are no duplicate edges hiding behind the set.
    assertEquals( 6, g.edgeCount() );
  }
}
