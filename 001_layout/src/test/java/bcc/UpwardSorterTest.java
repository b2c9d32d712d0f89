/*
 * Checks that UpwardSorter orders all nodes so that each edge the classifier marks as directed
 * runs from an earlier node to a later one. Edges classified 0 are left unconstrained. A directed
 * cycle makes the sort throw. The sort is rerun after setGraph.
 */
package bcc;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.util.MapBase;
import org.junit.jupiter.api.Test;

class UpwardSorterTest
{
  @Test
  void directedEdgesPointForwardInTheNodeOrderAndACycleIsRejected()
  {
    Graph g = new Graph();
    Node[] n = new Node[5];
    for( int i = 0; i < n.length; i++ ) n[i] = g.createNode();
    // a diamond 3 -> {1, 4} -> 0 and an undirected edge 2 - 0
    Edge undirected = g.createEdge( n[2], n[0] );
    g.createEdge( n[3], n[1] );
    g.createEdge( n[3], n[4] );
    g.createEdge( n[1], n[0] );
    g.createEdge( n[4], n[0] );
    // Classifies the 2-0 edge as 0 and every other edge as 1.
    MapBase kinds = new MapBase()
    {
      public int getInt( Object e ) { return e == undirected ? 0 : 1; }
    };
    // The filter accepts no edge in the first test.
    MapBase none = new MapBase()
    {
      public boolean getBoolean( Object e ) { return false; }
    };
    UpwardSorter sorter = new UpwardSorter();
    sorter.setGraph( g );
    sorter.setEdgeClassifier( kinds );
    sorter.setEdgeFilter( none );
    EdgePath order = new EdgePath();
    sorter.computeOrderInto( order );

    assertEquals( 5, order.size() );
    int[] position = new int[5];
    int p = 0;
    // position maps a node index to its place in the order: for example, 3 must come before 1 and
    // 4, and both of those before 0.
    for( app.core.Segment s = order.cursor(); s.ok(); s.next() ) position[s.node().getIndex()] = p++;
    for( EdgeCursor ec = g.edges(); ec.ok(); ec.next() )
      if( ec.edge() != undirected )
        assertTrue( position[ec.edge().getSource().getIndex()] < position[ec.edge().getTarget().getIndex()], "edge " + ec.edge() );

    // n0 to n3 closes the cycle 3-1-0-3, so no forward order exists.
    g.createEdge( n[0], n[3] );
    sorter.setGraph( g );
    assertThrows( RuntimeException.class, () -> sorter.computeOrderInto( new EdgePath() ) );
  }

  @Test
  void aNodeWithTwoAcceptedOutEdgesIsOrderedOnce()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge( a, b );
    g.createEdge( a, c );
    MapBase all = new MapBase()
    {
      // Here every edge is classified directed and accepted by the filter.
      public int getInt( Object e ) { return 1; }

      public boolean getBoolean( Object e ) { return true; }
    };
    UpwardSorter sorter = new UpwardSorter();
    sorter.setGraph( g );
    sorter.setEdgeClassifier( all );
    sorter.setEdgeFilter( all );
    EdgePath order = new EdgePath();
    sorter.computeOrderInto( order );

    // a has two accepted out-edges yet is listed once, so there are 3 entries for 3 nodes. a has
    // no incoming edge, so it comes first.
    assertEquals( 3, order.size() );
    assertSame( a, order.first() );
  }
}
