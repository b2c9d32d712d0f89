/*
 * Checks a cheapest-path search over directed edges weighted by an integer edge map. init binds
 * the finder to a graph, findPath returns the list of edges or null, and dispose releases the
 * finder, so a second dispose is expected to throw.
 */
package app.routing2;

import static org.junit.jupiter.api.Assertions.*;

import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import org.junit.jupiter.api.Test;

class PathFinderTest
{
  @Test
  void findsTheCheapestDirectedPathAndNullWhenTheTargetIsOutOfReach()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    DataMap costs = g.createEdgeMap();
    Edge ab = g.createEdge( a, b ), ac = g.createEdge( a, c ), cb = g.createEdge( c, b ), bd = g.createEdge( b, d );
    costs.setInt( ab, 5 );
    costs.setInt( ac, 1 );
    costs.setInt( cb, 1 );
    costs.setInt( bd, 1 );
    PathFinder finder = new PathFinder();
    finder.init( g );
    // The direct edge ab costs 5, so a-b-d costs 6, while a-c-b-d costs 1+1+1 = 3; the cheaper
    // route has three edges, starting with ac and ending with bd.
    EdgeList path = finder.findPath( a, d, costs );
    assertEquals( 3, path.size() );
    assertSame( ac, path.getFirst() );
    assertSame( bd, path.getLast() );
    // Edges are followed only along their direction, and d has no outgoing edge, so d to a has no
    // path and the result is null rather than an empty list.
    assertNull( finder.findPath( d, a, costs ) );
    finder.dispose();
    assertThrows( RuntimeException.class, finder::dispose );
  }

  @Test
  void aPathFromANodeToItselfIsEmpty()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode();
    DataMap costs = g.createEdgeMap();
    costs.setInt( g.createEdge( a, b ), 1 );
    PathFinder finder = new PathFinder();
    finder.init( g );
    // When source and target are the same node, the result is an empty list, not null.
    assertEquals( 0, finder.findPath( a, a, costs ).size() );
    finder.dispose();
  }
}
