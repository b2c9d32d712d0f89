package layout.routing;

import static org.junit.jupiter.api.Assertions.*;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Node;
import app.labellayout.LabelList;
import org.junit.jupiter.api.Test;

class ClassicHierarchicTest
{
  /** The stages as a caller chains them: layerer, sequencer, drawer, then the reversed edges back. */
  private static EdgePath[] layout( LabelList g, PathSelector layerer, AttributeAccessor layer, EdgeList reversed,
    LayerSequencer sequencer )
  {
    int count = layerer.selectPaths( g, layer, reversed );
    EdgePath[] layers = sequencer.sequence( g, layer, count );
    Drawer drawer = new CoordinateAssigner();
    drawer.setLayerIndex( g.createNodeMap() );
    drawer.drawNodes( g, layers, layer );
    new EdgeReversal().restoreEdges( g, reversed );
    return layers;
  }

  @Test
  void chainCycleAndCrossingGetLayeredOrderedAndDrawn()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    for( Node n : new Node[]{ a, b, c } ) g.setSize( n, 30, 30 );
    g.createEdge( a, b );
    g.createEdge( b, c );
    AttributeAccessor layer = g.createNodeMap();
    EdgeList reversed = new EdgeList();
    EdgePath[] layers = layout( g, new DefaultPathSelector(), layer, reversed, new LayerSequencer() );
    assertEquals( 3, layers.length );
    assertEquals( 0, reversed.size() );
    assertArrayEquals( new int[]{ 0, 1, 2 }, new int[]{ layer.getInt( a ), layer.getInt( b ), layer.getInt( c ) } );
    assertTrue( g.getY( a ) + 30 < g.getY( b ) && g.getY( b ) + 30 < g.getY( c ) );

    // a 2-cycle: the second edge is reversed for the layering and restored afterwards
    g = new LabelList();
    a = g.createNode();
    b = g.createNode();
    g.createEdge( a, b );
    Edge back = g.createEdge( b, a );
    reversed = new EdgeList();
    layer = g.createNodeMap();
    layers = layout( g, new DefaultPathSelector(), layer, reversed, new LayerSequencer() );
    assertEquals( 2, layers.length );
    assertEquals( 1, reversed.size() );
    assertSame( back, reversed.first() );
    assertSame( b, back.getSource() );
    assertTrue( g.getY( a ) < g.getY( b ) );

    // given layers {a,b},{c,d}, created so that a-d and b-c cross; the sequencer uncrosses them
    g = new LabelList();
    a = g.createNode();
    b = g.createNode();
    c = g.createNode();
    Node d = g.createNode();
    AttributeAccessor ids = g.createNodeMap();
    ids.setInt( a, 0 );
    ids.setInt( b, 0 );
    ids.setInt( c, 1 );
    ids.setInt( d, 1 );
    g.addDataProvider( GivenLayersLayerer.LAYER_ID_KEY, ids );
    g.createEdge( a, d );
    g.createEdge( b, c );
    for( Node n : new Node[]{ a, b, c, d } ) g.setSize( n, 30, 30 );
    LayerSequencer sequencer = new LayerSequencer();
    layer = g.createNodeMap();
    layers = layout( g, new GivenLayersLayerer(), layer, new EdgeList(), sequencer );
    assertEquals( 0, sequencer.getCrossingCount() );
    assertEquals( g.getX( a ) < g.getX( b ), g.getX( d ) < g.getX( c ) );
    assertEquals( g.getY( a ), g.getY( b ) );
    assertTrue( g.getY( a ) < g.getY( c ) );
  }
}
