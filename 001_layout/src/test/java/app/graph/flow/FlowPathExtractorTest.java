package app.graph.flow;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Edge;
import app.core.EdgeList;
import app.core.Node;
import app.labellayout.LabelList;
import app.routing2.EdgeRef;
import org.junit.jupiter.api.Test;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeBase;

class FlowPathExtractorTest
{
  @Test
  void anEdgeIntoAGroupPassesItsBorderOnceAndEdgesInsideStay()
  {
    // group g holds x and y; z outside points at x, x points at y inside g
    LabelList graph = new LabelList();
    Node g = graph.createNode();
    Node x = graph.createNode();
    Node y = graph.createNode();
    Node z = graph.createNode();
    Edge zx = graph.createEdge( z, x );
    Edge xy = graph.createEdge( x, y );
    TreeBase tree = new TreeBase();
    GraphTreeNode root = tree.getRootNode();
    GraphTreeNode gt = tree.createNode( root, g );
    root.addChild( gt );
    root.addChild( tree.createNode( root, z ) );
    gt.addChild( tree.createNode( gt, x ) );
    gt.addChild( tree.createNode( gt, y ) );
    PlanarEmbedder context = new PlanarEmbedder( graph, tree );
    EdgeRef embedding = new EdgeRef( graph );
    Edge xz = embedding.registerEdge( zx );
    embedding.registerEdge( xy );
    context.setPlanarizer( embedding );

    EdgeList replaced = FlowPathExtractor.buildFor( context );

    assertEquals( 1, replaced.size() );
    assertSame( zx, replaced.getFirst() );
    assertFalse( graph.contains( zx ) || graph.contains( xz ) );
    assertTrue( graph.contains( xy ) );
    // z -> g -> x: the route enters the group through g once, each piece knows the edge and has a reverse
    EdgeList path = context.getEdgeList( zx );
    assertEquals( 2, path.size() );
    Edge in = path.getFirst();
    Edge on = path.getLast();
    assertTrue( in.getSource() == z && in.getTarget() == g && on.getSource() == g && on.getTarget() == x );
    assertSame( zx, context.getNext( in ) );
    assertSame( zx, context.getNext( on ) );
    assertSame( in, context.getPrevious( on ) );
    assertSame( g, context.getReplacement( on ).getTarget() );
    // the end nodes list the path ends in place of the edge and its reverse
    assertTrue( context.getOuterEdges( z ).contains( in ) && !context.getOuterEdges( z ).contains( zx ) );
    assertTrue( context.getOuterEdges( x ).contains( context.getReplacement( on ) ) );
  }
}
