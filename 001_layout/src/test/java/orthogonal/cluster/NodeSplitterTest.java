package orthogonal.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Insets;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Node;
import app.graph.flow.EdgeNormalizer;
import app.graph.flow.FlowPathExtractor;
import app.graph.flow.PlanarEmbedder;
import app.labellayout.LabelList;
import app.layout.grouping.LayoutKeys;
import app.routing2.EdgeRef;
import app.routing2.NodeRef;
import org.junit.jupiter.api.Test;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeBase;

class NodeSplitterTest
{
  private LabelList graph = new LabelList();
  private Node g = graph.createNode(), x = graph.createNode(), y = graph.createNode(), z = graph.createNode();
  private Edge zx = graph.createEdge( z, x ), zy = graph.createEdge( z, y ), xy = graph.createEdge( x, y );
  private PlanarEmbedder context;

  /**
   * Group g holds x and y, z lies outside; the edges are routed along the group tree as the
   * cluster layout does before the split step, then g is split.
   */
  private NodeSplitter split()
  {
    TreeBase tree = new TreeBase();
    GraphTreeNode root = tree.getRootNode();
    GraphTreeNode gt = tree.createNode( root, g );
    root.addChild( gt );
    root.addChild( tree.createNode( root, z ) );
    gt.addChild( tree.createNode( gt, x ) );
    gt.addChild( tree.createNode( gt, y ) );
    context = new PlanarEmbedder( graph, tree );
    EdgeRef embedding = new EdgeRef( graph );
    EdgeList edges = new EdgeList();
    for( Edge e : graph.getEdgeArray() )
    {
      embedding.registerEdge( e );
      edges.add( e );
    }
    context.setPlanarizer( embedding );
    FlowPathExtractor.buildFor( context );
    EdgeNormalizer.process( context );
    context.sortAllEdges();
    NodeSplitter splitter = new NodeSplitter( context, edges );
    splitter.execute();
    return splitter;
  }

  @Test
  void anEdgeLeavesTheGroupThroughItsBorderOnce()
  {
    NodeSplitter splitter = split();
    EdgeRef result = splitter.getLayouter();

    assertFalse( graph.contains( g ) );
    // the border: one node for each edge that crosses it, joined in a cycle of fixed edges
    EdgeList border = context.getTryEdge( g );
    assertEquals( 2, border.size() );
    Node s = border.getFirst().getSource(), t = border.getFirst().getTarget();
    assertTrue( s != t && border.getLast().getSource() == t && border.getLast().getTarget() == s );
    for( Edge e : new Edge[] { zx, zy } )
    {
      EdgeList path = context.getEdgeList( e );
      assertEquals( 2, path.size() );
      Node at = path.getFirst().getTarget();
      assertTrue( path.getFirst().getSource() == z && ( at == s || at == t ) && path.getLast().getSource() == at );
      assertSame( e.getTarget(), path.getLast().getTarget() );
    }
    assertNotSame( context.getEdgeList( zx ).getFirst().getTarget(), context.getEdgeList( zy ).getFirst().getTarget() );
    // the border parts the faces: none holds both z and a member of the group
    for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      NodeRef face = result.getFace( ec.edge() );
      boolean outside = false, inside = false;
      for( EdgeCursor fc = face.edges(); fc.ok(); fc.next() )
      {
        outside |= fc.edge().getSource() == z;
        inside |= fc.edge().getSource() == x || fc.edge().getSource() == y;
      }
      assertFalse( outside && inside );
    }
    // one edge of each pair is the reverse
    for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      assertNotEquals( result.isReversed( ec.edge() ), result.isReversed( result.getReverse( ec.edge() ) ) );
    }
  }

  @Test
  void theBorderCarriesTheInsetsOfTheGroupAlsoWhenItIsSplit()
  {
    AttributeAccessor insets = graph.createNodeMap();
    insets.set( g, new Insets( 10, 20, 30, 40 ) );
    graph.addDataProvider( LayoutKeys.INSETS_KEY, insets );
    NodeSplitter splitter = split();

    DataMap2 borderInsets = graph.getDataProvider( NodeSplitter.INSETS_KEY );
    Edge side = context.getTryEdge( g ).getFirst();
    assertEquals( new Insets( 10, 20, 30, 40 ), borderInsets.get( side ) );
    assertNull( borderInsets.get( context.getEdgeList( zx ).getFirst() ) );
    Edge[] pieces = splitter.getLayouter().splitEdge( side );
    assertEquals( new Insets( 10, 20, 30, 40 ), borderInsets.get( pieces[0] ) );
    assertEquals( new Insets( 10, 20, 30, 40 ), borderInsets.get( pieces[1] ) );
  }
}
