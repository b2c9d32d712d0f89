/*
 * Tests the grouping support on small LabelList graphs. Each test marks which nodes are groups,
 * gives every node an id and names each node's parent through three data providers keyed by
 * LayoutKeys. It then checks what GroupHierarchy, NodeLayouter or GroupLayouter make of that
 * grouping. The sizing tests place one 20x20 node at (100, 100) and read back the boxes of the
 * groups around it.
 */
package app.layout.grouping;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Node;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.labellayout.LabelList;
import app.util.MapBase;
import org.junit.jupiter.api.Test;

class GroupHierarchyTest
{
  /**
   * Walks the list's cursor into a java List, so assertEquals compares edges by content and by
   * cursor order; expected lists must follow that order.
   */
  private static List<Edge> edges( EdgeList list )
  {
    List<Edge> result = new ArrayList<>();
    for( EdgeCursor ec = list.getCursor(); ec.ok(); ec.next() ) result.add( ec.edge() );
    return result;
  }

  @Test
  void interEdgesAreTheEdgesCrossingAGroupBoundary()
  {
    // group g holds x and the group c, c holds y; outside is a top-level node
    LabelList graph = new LabelList();
    Node g = graph.createNode(), c = graph.createNode(), x = graph.createNode(), y = graph.createNode(), outside = graph.createNode();
    final Map<Object, Object> parent = new HashMap<>();
    parent.put( c, g );
    parent.put( x, g );
    parent.put( y, c );
    // Only g and c are groups; x, y and outside are plain nodes.
    graph.addDataProvider( LayoutKeys.GROUP_KEY, new MapBase()
    {
      public boolean getBoolean( Object o ) { return o == g || o == c; }
    } );
    // Each node is its own id, so the parent map's values, which are nodes, can serve directly as
    // parent ids.
    graph.addDataProvider( LayoutKeys.ID_KEY, new MapBase()
    {
      public Object get( Object o ) { return o; }
    } );
    graph.addDataProvider( LayoutKeys.PARENT_KEY, new MapBase()
    {
      public Object get( Object o ) { return parent.get( o ); }
    } );
    Edge leaving = graph.createEdge( x, outside );
    Edge entering = graph.createEdge( outside, y );
    Edge inside = graph.createEdge( x, y );

    GroupHierarchy h = new GroupHierarchy( graph );
    // entering runs from outside to y, and y lies in c inside g, so it crosses g's boundary
    // inward; x -> y starts and ends within g, so it is in neither of g's lists.
    assertEquals( List.of( entering ), edges( h.getInEdges( g ) ) );
    assertEquals( List.of( leaving ), edges( h.getOutEdges( g ) ) );
    // x -> y stays inside g but enters c
    assertEquals( List.of( entering, inside ), edges( h.getInEdges( c ) ) );
    // y, c's only member, is only ever a target, so no edge leaves c.
    assertTrue( edges( h.getOutEdges( c ) ).isEmpty() );
  }

  /** Puts the three grouping maps on the graph: the groups, and the parent of each node (id = node). */
  private static void group( LabelList graph, Map<Object, Object> parent )
  {
    graph.addDataProvider( LayoutKeys.GROUP_KEY, new MapBase()
    {
      // A node is a group exactly when it is some node's parent, so a group without members is not
      // a group here.
      public boolean getBoolean( Object o ) { return parent.containsValue( o ); }
    } );
    graph.addDataProvider( LayoutKeys.ID_KEY, new MapBase()
    {
      public Object get( Object o ) { return o; }
    } );
    graph.addDataProvider( LayoutKeys.PARENT_KEY, new MapBase()
    {
      public Object get( Object o ) { return parent.get( o ); }
    } );
  }

  @Test
  void nestedGroupsAreSizedFromTheInnermostOutwards()
  {
    // group o holds group i, i holds the node t; both groups start 0x0 at the origin
    LabelList graph = new LabelList();
    Node o = graph.createNode(), i = graph.createNode(), t = graph.createNode();
    graph.setSize( t, 20, 20 );
    graph.setLocation( t, 100, 100 );
    group( graph, Map.of( i, o, t, i ) );
    new NodeLayouter().doLayout( graph );
    // Each level adds 15 on every side: t spans 100..120, so i is 85..135 (width 20 + 2 * 15 = 50)
    // and o is 70..150 (width 50 + 30 = 80).
    assertEquals( new geom.Rectangle2( 85, 85, 50, 50 ), graph.getNodeBox( i ) );
    assertEquals( new geom.Rectangle2( 70, 70, 80, 80 ), graph.getNodeBox( o ) );
  }

  @Test
  void theGroupLayouterSizesTheGroupsWhenItRestoresTheGroupedGraph()
  {
    LabelList graph = new LabelList();
    Node o = graph.createNode(), t = graph.createNode();
    graph.setSize( t, 20, 20 );
    graph.setLocation( t, 100, 100 );
    group( graph, Map.of( t, o ) );
    GroupLayouter layouter = new GroupLayouter();
    layouter.layoutGroupedGraph( graph );
    layouter.restoreGroupedGraph( graph );
    // One level of grouping gives o the same box that i gets in the nested test.
    assertEquals( new geom.Rectangle2( 85, 85, 50, 50 ), graph.getNodeBox( o ) );
  }

  @Test
  void aNestedGroupingIsValid()
  {
    LabelList graph = new LabelList();
    Node o = graph.createNode(), i = graph.createNode(), t = graph.createNode();
    group( graph, Map.of( i, o, t, i ) );
    assertTrue( GroupHierarchy.isValidGrouping( graph ) );
  }

  @Test
  void anEdgeBetweenTwoGroupsKeepsItsEndsThroughTheInnerLayouter()
  {
    LabelList graph = new LabelList();
    Node g2 = graph.createNode(), h2 = graph.createNode(), p2 = graph.createNode(), q2 = graph.createNode();
    graph.setSize( p2, 10, 10 );
    graph.setSize( q2, 10, 10 );
    graph.setLocation( q2, 50, 0 );
    Edge e = graph.createEdge( p2, q2 );
    group( graph, Map.of( p2, g2, q2, h2 ) );
    // The inner layouter does nothing, so any change to the edges comes from NodeLayouter itself.
    LayoutListener inner = new LayoutListener()
    {
      public boolean canLayout( LayoutGraph g ) { return true; }
      public void doLayout( LayoutGraph g ) { }
    };
    new NodeLayouter( inner ).doLayout( graph );
    assertSame( p2, e.getSource() );
    assertSame( q2, e.getTarget() );
    // After the layout, e is again the only edge at p2 and at q2, and neither group node keeps an
    // edge.
    assertEquals( List.of( e ), edges( new EdgeList( p2.getEdgeCursor() ) ) );
    assertEquals( List.of( e ), edges( new EdgeList( q2.getEdgeCursor() ) ) );
    assertEquals( 0, g2.degree() + h2.degree() );
  }
}
