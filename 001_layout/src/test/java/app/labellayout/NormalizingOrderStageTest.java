/*
 * Checks that NormalizingOrderStage makes a layout independent of node creation order. The helper
 * registers each node's and edge's name as its comparable key, then runs a core that places nodes
 * 100 apart in the order it walks them. The test compares the resulting x positions by name. Equal
 * results for different creation orders show that the core saw the elements sorted by those keys.
 */
package app.labellayout;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import app.core.Node;
import app.core.Segment;
import app.util.MapBase;
import org.junit.jupiter.api.Test;

class NormalizingOrderStageTest
{
  /** Lays the nodes out in their order, 100 apart; gives the keys the node names. */
  private static Map<String, Double> layout( String... names )
  {
    LabelList g = new LabelList();
    final Map<Object, String> key = new HashMap<>();
    Map<String, Node> byName = new HashMap<>();
    for( String name : names )
    {
      Node n = g.createNode();
      key.put( n, name );
      byName.put( name, n );
    }
    // Every call must name a, b and c, because both edges are looked up by those names; with a
    // name missing, createEdge would get null.
    key.put( g.createEdge( byName.get( "a" ), byName.get( "b" ) ), "ab" );
    key.put( g.createEdge( byName.get( "b" ), byName.get( "c" ) ), "bc" );
    // One map serves both keys, since node and edge objects are distinct entries in the same
    // HashMap.
    MapBase keys = new MapBase()
    {
      public Object get( Object o ) { return key.get( o ); }
    };
    g.addDataProvider( NormalizingOrderStage.COMPARABLE_NODE_KEY, keys );
    g.addDataProvider( NormalizingOrderStage.COMPARABLE_EDGE_KEY, keys );
    new NormalizingOrderStage( new LayoutListener()
    {
      public boolean canLayout( LayoutGraph graph ) { return true; }

      public void doLayout( LayoutGraph graph )
      {
        int i = 0;
        // Each node's x becomes 100 times its place in the order the core sees.
        for( Segment nc = graph.nodes(); nc.ok(); nc.next() ) graph.setLocation( nc.node(), 100 * i++, 0 );
      }
    } ).doLayout( g );
    Map<String, Double> result = new HashMap<>();
    // The positions are read after the stage has finished and are keyed by name, so the creation
    // order does not show in the result.
    for( String name : names ) result.put( name, g.getX( byName.get( name ) ) );
    return result;
  }

  @Test
  void theCoreSeesTheElementsSortedByTheirKeys()
  {
    // Created as c, a, b, the nodes still get x 0, 100 and 200 in key order a, b, c.
    assertEquals( Map.of( "a", 0.0, "b", 100.0, "c", 200.0 ), layout( "c", "a", "b" ) );
    assertEquals( layout( "a", "b", "c" ), layout( "b", "c", "a" ) );
  }
}
