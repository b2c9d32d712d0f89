/*
 * Checks NodeSplitter, which removes a group node. A cycle of fixed border edges replaces it, with
 * one border node for each edge that crosses the group, and each crossing edge becomes a two-edge
 * path through its border node. split() builds the group tree, registers every edge with the
 * embedding, prepares the context, and runs execute. The tests then read the border and paths from
 * the context, and faces and reverses from the splitter's EdgeRef. JUnit creates a new instance
 * for each test, so each test gets fresh fields.
 */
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
  private Node g = graph.createNode(), x = graph.createNode(), y = graph.createNode(), z = graph.createNode(), w = graph.createNode();
  /**
   * zx, zy and wy each join a group member (x or y) to an outside node (z or w) and so cross the
   * border. xy lies inside and zw outside.
   */
  private Edge zx = graph.createEdge( z, x ), zy = graph.createEdge( z, y ), xy = graph.createEdge( x, y ), wy = graph.createEdge( w, y ), zw = graph.createEdge( z, w );
  private PlanarEmbedder context;

  /**
   * Group g holds x and y, z and w lie outside; the edges are routed along the group tree as the
   * cluster layout does before the split step, then g is split.
   */
  private NodeSplitter split()
  {
    TreeBase tree = new TreeBase();
    GraphTreeNode root = tree.getRootNode();
    GraphTreeNode gt = tree.createNode( root, g );
    root.addChild( gt );
    root.addChild( tree.createNode( root, z ) );
    root.addChild( tree.createNode( root, w ) );
    gt.addChild( tree.createNode( gt, x ) );
    gt.addChild( tree.createNode( gt, y ) );
    context = new PlanarEmbedder( graph, tree );
    EdgeRef embedding = new EdgeRef( graph );
    EdgeList edges = new EdgeList();
    for( Edge e : graph.getEdgeArray() )
    {
      // Every edge is registered with the embedding and also collected as the edge list handed to
      // the splitter.
      embedding.registerEdge( e );
      edges.add( e );
    }
    context.setPlanarizer( embedding );
    // The context is prepared in this order before the splitter is built and executed.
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
    // Three crossing edges give three border edges.
    assertEquals( 3, border.size() );
    for( EdgeCursor ec = border.cursor(); ec.ok(); ec.next() )
    {
      // Each border edge is fixed, and the next edge in the list (wrapping with % 3) starts where
      // this one ends, so the list is a closed cycle.
      assertTrue( context.isFixed( ec.edge() ) && border.get( ( border.indexOf( ec.edge() ) + 1 ) % 3 ).getSource() == ec.edge().getTarget() );
    }
    for( Edge e : new Edge[] { zx, zy, wy } )
    {
      EdgeList path = context.getEdgeList( e );
      // Each crossing edge is now a path of two edges that meet at a node, at.
      assertEquals( 2, path.size() );
      Node at = path.getFirst().getTarget();
      assertTrue( path.getFirst().getSource() == e.getSource() && path.getLast().getSource() == at && path.getLast().getTarget() == e.getTarget() );
      // The meeting node is one of the border nodes.
      assertTrue( border.get( 0 ).getSource() == at || border.get( 1 ).getSource() == at || border.get( 2 ).getSource() == at );
    }
    // still plane, the border parting the faces: V - E + F = 2 (each edge counted with its
    // reverse) and no face holds both an outside node and a member of the group
    assertEquals( 2, graph.nodeCount() - graph.edgeCount() / 2 + result.getFaces().size() );
    for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      // Every edge is checked through the face it bounds.
      NodeRef face = result.getFace( ec.edge() );
      boolean outside = false, inside = false;
      for( EdgeCursor fc = face.edges(); fc.ok(); fc.next() )
      {
        outside |= fc.edge().getSource() == z || fc.edge().getSource() == w;
        inside |= fc.edge().getSource() == x || fc.edge().getSource() == y;
      }
      assertFalse( outside && inside );
    }
    // one edge of each pair is the reverse
    for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      // Of each edge and its reverse, exactly one is flagged as reversed.
      assertNotEquals( result.isReversed( ec.edge() ), result.isReversed( result.getReverse( ec.edge() ) ) );
    }
  }

  @Test
  void theBorderCarriesTheInsetsOfTheGroupAlsoWhenItIsSplit()
  {
    AttributeAccessor insets = graph.createNodeMap();
    insets.set( g, new Insets( 10, 20, 30, 40 ) );
    // The insets are set on g under the layout key before the split.
    graph.addDataProvider( LayoutKeys.INSETS_KEY, insets );
    NodeSplitter splitter = split();

    // After the split, the insets are found under the splitter's own key, keyed by border edge.
    DataMap2 borderInsets = graph.getDataProvider( NodeSplitter.INSETS_KEY );
    Edge side = context.getTryEdge( g ).getFirst();
    assertEquals( new Insets( 10, 20, 30, 40 ), borderInsets.get( side ) );
    // Path edges of crossing edges carry no insets.
    assertNull( borderInsets.get( context.getEdgeList( zx ).getFirst() ) );
    // Splitting a border edge after the split gives two pieces, and both keep the group's insets.
    Edge[] pieces = splitter.getLayouter().splitEdge( side );
    assertEquals( new Insets( 10, 20, 30, 40 ), borderInsets.get( pieces[0] ) );
    assertEquals( new Insets( 10, 20, 30, 40 ), borderInsets.get( pieces[1] ) );
  }
}
