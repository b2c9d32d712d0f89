/*
 * Runs Triangulator on graphs whose node map holds a Point per node and whose edge map, for
 * triangulate and triangulateFrom, points each directed edge at its reverse twin. nodesAt rebuilds
 * the graph and both maps together, so every map a test passes belongs to the current graph.
 * undirectedEdges checks the twin links and folds each twin pair into one "a|b" key, while
 * managedEdges only folds edges into keys, for triangulateManaged, which is given no twin map.
 * Tests compare these key sets against the expected triangulations.
 */
package geom;

import static org.junit.jupiter.api.Assertions.*;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class TriangulatorTest
{
  private Graph g;
  private AttributeAccessor points;
  private DataMap opposite;

  private void nodesAt( double[][] xy )
  {
    g = new Graph();
    points = g.createNodeMap();
    opposite = g.createEdgeMap();
    for( double[] p : xy ) points.set( g.createNode(), new Point( p[0], p[1] ) );
  }

  /** The undirected edges as "a|b" with a before b; every edge must have its reverse twin. */
  private Set<String> undirectedEdges()
  {
    Set<String> s = new HashSet<>();
    for( Edge e : g.getEdgeArray() )
    {
      // Each edge and its twin must run between the same two nodes in opposite directions and name
      // each other, or the assertions fail here.
      Edge twin = (Edge) opposite.get( e );
      assertSame( e.getSource(), twin.getTarget() );
      assertSame( e.getTarget(), twin.getSource() );
      assertSame( e, opposite.get( twin ) );
      Point a = (Point) points.get( e.getSource() ), b = (Point) points.get( e.getTarget() );
      // Ordering the endpoints by Point.compareTo gives both twins the same key, so the set holds
      // one entry per undirected edge.
      s.add( a.compareTo( b ) < 0 ? key( a, b ) : key( b, a ) );
    }
    // If one pair of nodes had two twin pairs, the set would shrink while the edge count would
    // not, and this check fails.
    assertEquals( 2 * s.size(), g.edgeCount(), "each undirected edge is one pair of twins" );
    return s;
  }

  private static String key( Point a, Point b )
  {
    // Coordinates are cast to int, so keys are exact only for integer points, e.g. (1, -10) and
    // (1, 10) give "1,-10|1,10".
    return (int) a.x + "," + (int) a.y + "|" + (int) b.x + "," + (int) b.y;
  }

  @Test
  void fourConvexPointsGiveFiveEdges()
  {
    nodesAt( new double[][] { { 10, 10 }, { 0, 0 }, { 0, 10 }, { 10, 0 } } );
    // This edge joins (10,10) and (0,0); the expected set holds the other diagonal, 0,10|10,0, and
    // not this one.
    g.createEdge( g.firstNode(), g.lastNode() ); // an old edge is dropped first

    Edge lead = Triangulator.triangulate( g, points, opposite );

    assertEquals( Set.of( "0,0|0,10", "0,0|10,0", "0,10|10,10", "10,0|10,10", "0,10|10,0" ), undirectedEdges() );
    assertEquals( 4, g.nodeCount() );
    // the returned edge lies on the outer face: all points are on one side of it
    Point a = (Point) points.get( lead.getSource() ), b = (Point) points.get( lead.getTarget() );
    // An orientation of at most 0 for every node means no point lies to the left of the returned
    // edge.
    for( Node n : g.getNodeArray() ) assertTrue( Geometry.orientation( a, b, (Point) points.get( n ) ) <= 0 );
  }

  @Test
  void rhombusGetsItsShortDiagonalOnlyWithFlips()
  {
    // The diagonals have lengths 2, from (0,0) to (2,0), and 20, from (1,-10) to (1,10).
    double[][] rhombus = { { 0, 0 }, { 1, -10 }, { 2, 0 }, { 1, 10 } };
    nodesAt( rhombus );
    Triangulator.triangulate( g, points, opposite );
    assertTrue( undirectedEdges().contains( "1,-10|1,10" ), "the sweep alone keeps the long diagonal" );

    nodesAt( rhombus );
    Triangulator.triangulateManaged( g, points, null );
    assertEquals( Set.of( "0,0|1,-10", "0,0|1,10", "1,-10|2,0", "1,10|2,0", "0,0|2,0" ), managedEdges() );

    // two flips in a row: the second walks the out-lists the first one changed
    nodesAt( new double[][] { { 2, 6 }, { 3, 0 }, { 0, 0 }, { 1, 6 }, { 3, 3 } } );
    Triangulator.triangulateManaged( g, points, null );
    assertEquals( Set.of( "0,0|1,6", "0,0|3,0", "0,0|3,3", "1,6|2,6", "1,6|3,3", "2,6|3,3", "3,0|3,3" ), managedEdges() );
  }

  /** The undirected edges left by triangulateManaged, which keeps no twin map. */
  private Set<String> managedEdges()
  {
    Set<String> edges = new HashSet<>();
    for( Edge e : g.getEdgeArray() )
    {
      Point p = (Point) points.get( e.getSource() ), q = (Point) points.get( e.getTarget() );
      edges.add( p.compareTo( q ) < 0 ? key( p, q ) : key( q, p ) );
    }
    return edges;
  }

  @Test
  void triangulateFromBuildsNodesAndSkipsRepeatedPoints()
  {
    g = new Graph();
    g.createNode(); // cleared first
    points = g.createNodeMap();
    opposite = g.createEdgeMap();
    DoublyLinkedList source = new DoublyLinkedList();
    source.add( new Point( 5, 5 ) );
    source.add( new Point( 0, 0 ) );
    source.add( new Point( 5, 5 ) );
    source.add( new Point( 10, 0 ) );

    // Four nodes are expected, one per list entry including the repeated (5,5), while the edges
    // join only the three distinct points.
    Triangulator.triangulateFrom( source, g, points, opposite );

    assertEquals( 4, g.nodeCount() );
    assertEquals( Set.of( "0,0|5,5", "0,0|10,0", "5,5|10,0" ), undirectedEdges() );

    // a graph without nodes, or with one point only, gets no edge
    nodesAt( new double[][] {} );
    // Both an empty graph and two equal points give null instead of an edge.
    assertNull( Triangulator.triangulate( g, points, opposite ) );
    nodesAt( new double[][] { { 1, 1 }, { 1, 1 } } );
    assertNull( Triangulator.triangulate( g, points, opposite ) );
  }
}
