package app.layout.grouping;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import app.core.Node;
import app.labellayout.LabelList;
import app.layout.ports.HVTreeLayouter;
import app.util.MapBase;
import org.junit.jupiter.api.Test;

class GroupLayeringTest
{
  private static Rectangle2D box( LabelList g, Node n )
  {
    return new Rectangle2D.Double( g.getX( n ), g.getY( n ), g.getWidth( n ), g.getHeight( n ) );
  }

  @Test
  void groupContentsAreLaidOutFirstAndEndInsideTheirGroupNodes()
  {
    // two groups of two linked nodes each; the groups themselves are linked at the top level
    LabelList g = new LabelList();
    Node g1 = g.createNode(), g2 = g.createNode();
    Node a1 = g.createNode(), a2 = g.createNode(), b1 = g.createNode(), b2 = g.createNode();
    for( Node n : new Node[] { g1, g2, a1, a2, b1, b2 } ) g.setSize( n, 30, 30 );
    g.createEdge( g1, g2 );
    g.createEdge( a1, a2 );
    g.createEdge( b1, b2 );
    final Map<Object, Object> parent = new HashMap<>();
    parent.put( a1, g1 );
    parent.put( a2, g1 );
    parent.put( b1, g2 );
    parent.put( b2, g2 );
    g.addDataProvider( LayoutKeys.GROUP_KEY, new MapBase()
    {
      public boolean getBoolean( Object o ) { return o == g1 || o == g2; }
    } );
    g.addDataProvider( LayoutKeys.ID_KEY, new MapBase()
    {
      public Object get( Object o ) { return o; }
    } );
    g.addDataProvider( LayoutKeys.PARENT_KEY, new MapBase()
    {
      public Object get( Object o ) { return parent.get( o ); }
    } );

    HVTreeLayouter core = new HVTreeLayouter();
    // each layer holds group nodes as plain nodes
    core.setGroupNodeHidingEnabled( false );
    new GroupLayering( core ).doLayout( g );

    Rectangle2D r1 = box( g, g1 ), r2 = box( g, g2 );
    // a group is sized to its laid-out content plus the insets of 15
    assertEquals( 30 + 10 + 30 + 30, r1.getWidth(), 1e-9 );
    assertEquals( 30 + 10 + 30 + 30, r1.getHeight(), 1e-9 );
    for( Node n : new Node[] { a1, a2 } ) assertTrue( r1.contains( box( g, n ) ), "a in group 1" );
    for( Node n : new Node[] { b1, b2 } ) assertTrue( r2.contains( box( g, n ) ), "b in group 2" );
    assertFalse( r1.intersects( r2 ), r1 + " " + r2 );
    // the contents keep their own layout: a2 right of and below a1
    assertEquals( 40, g.getX( a2 ) - g.getX( a1 ), 1e-9 );
    assertEquals( 40, g.getY( a2 ) - g.getY( a1 ), 1e-9 );
  }

  @Test
  void groupingsWithoutIdsAreRejectedAndGroupsWithCrossingEdgesGetNoLayerOfTheirOwn()
  {
    LabelList g = new LabelList();
    Node group = g.createNode(), inner = g.createNode(), outer = g.createNode();
    for( Node n : new Node[] { group, inner, outer } ) g.setSize( n, 30, 30 );
    g.createEdge( group, outer );
    g.createEdge( outer, inner );
    g.addDataProvider( LayoutKeys.GROUP_KEY, new MapBase()
    {
      public boolean getBoolean( Object o ) { return o == group; }
    } );
    g.addDataProvider( LayoutKeys.PARENT_KEY, new MapBase()
    {
      public Object get( Object o ) { return o == inner ? group : null; }
    } );
    // a node without an id
    g.addDataProvider( LayoutKeys.ID_KEY, new MapBase()
    {
      public Object get( Object o ) { return o == outer ? null : o; }
    } );
    HVTreeLayouter core = new HVTreeLayouter();
    core.setGroupNodeHidingEnabled( false );
    assertThrows( IllegalArgumentException.class, () -> new GroupLayering( core ).doLayout( g ) );

    // with ids, the edge entering the group keeps its content in the top layer: the group is not
    // sized to its content
    g.addDataProvider( LayoutKeys.ID_KEY, new MapBase()
    {
      public Object get( Object o ) { return o; }
    } );
    new GroupLayering( core ).doLayout( g );
    assertEquals( 30, g.getWidth( group ), 1e-9 );
    assertEquals( 30, g.getHeight( group ), 1e-9 );
  }
}
