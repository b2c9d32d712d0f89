package app.graph.flow;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import org.junit.jupiter.api.Test;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeBase;

class ConnectionRouterTest
{
  @Test
  void eachGroupIsJoinedInsideItselfAndTheGraphComesBackWhole()
  {
    // group g holds a and b, which share no edge; z sits outside and points at a
    Graph graph = new Graph();
    Node g = graph.createNode();
    Node a = graph.createNode();
    Node b = graph.createNode();
    Node z = graph.createNode();
    Edge za = graph.createEdge( z, a );
    TreeBase tree = new TreeBase();
    GraphTreeNode root = tree.getRootNode();
    GraphTreeNode gt = tree.createNode( root, g );
    root.addChild( gt );
    root.addChild( tree.createNode( root, z ) );
    gt.addChild( tree.createNode( gt, a ) );
    gt.addChild( tree.createNode( gt, b ) );

    assertFalse( ConnectionRouter.isBalanced( graph, tree ) );
    EdgeList added = ConnectionRouter.routeForward( graph, tree );

    assertEquals( 1, added.size() );
    Edge ab = added.getFirst();
    assertTrue( ab.getSource() == a && ab.getTarget() == b || ab.getSource() == b && ab.getTarget() == a, "" + ab );
    // the edge across the group border is back, its stand-in between z and g is gone
    assertEquals( 4, graph.nodeCount() );
    assertEquals( 2, graph.edgeCount() );
    assertTrue( graph.contains( za ) && graph.contains( ab ) );
    assertTrue( ConnectionRouter.isBalanced( graph, tree ) );
  }
}
