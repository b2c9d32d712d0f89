/*
 * Checks the tree framework. TreeBase holds a root and a GraphTreeNode for each graph node added
 * under a parent. TreeUtils answers relations between tree nodes, and TreeVisitor walks a tree
 * post-order, breadth-first and depth-first. TreeWrapper mirrors the tree with objects made by a
 * supplied constructor, reachable through getData and getRoot.
 */
package y.c.b.a.tree;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Graph;
import app.core.Node;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class TreeFrameworkTest
{
  /**
   * An empty subclass, so populateData has a concrete type to build for each tree node.
   */
  static class Bundle extends TreeNodeBase
  {
  }

  @Test
  void treeRelationsVisitOrdersAndWrapperFollowTheTree()
  {
    Graph graph = new Graph();
    Node g = graph.createNode(), x = graph.createNode(), y = graph.createNode(), z = graph.createNode();
    TreeBase tree = new TreeBase();
    GraphTreeNode root = tree.getRootNode();
    GraphTreeNode tg = tree.createNode( root, g );
    root.addChild( tg );
    tg.addChild( tree.createNode( tg, x ) );
    tg.addChild( tree.createNode( tg, y ) );
    // The tree is root -> g -> {x, y} and root -> z.
    root.addChild( tree.createNode( root, z ) );

    GraphTreeNode tx = tree.getNode( x ), ty = tree.getNode( y ), tz = tree.getNode( z );
    // Depth counts from the root at 0: g is at 1 and x at 2.
    assertEquals( 2, tx.getDepth() );
    assertTrue( root.isSkipped() && !tg.isSkipped() && tx.isLeaf() && !tg.isLeaf() );
    assertTrue( TreeUtils.sameParent( tx, ty ) );
    assertFalse( TreeUtils.sameParent( tx, tz ) );
    // x is lifted to g so that both entries sit at z's depth.
    assertArrayEquals( new TreeElement[]{ tg, tz }, TreeUtils.alignToSameDepth( tx, tz ) );
    assertSame( tg, TreeUtils.lowestCommonAncestor( tx, ty ) );
    assertSame( root, TreeUtils.lowestCommonAncestor( tx, tz ) );
    assertSame( tg, TreeUtils.lowestCommonAncestor( tg, ty ) );

    List<Object> post = new ArrayList<>();
    TreeVisitor.visitPostOrder( e -> post.add( ( (GraphTreeNode) e ).getNodeData() ), tree );
    // Children come before their parent and the root comes last, with null node data.
    assertEquals( java.util.Arrays.asList( x, y, g, z, null ), post );

    TreeWrapper wrapper = tree.getWrapper();
    wrapper.populateData( Bundle::new );
    Bundle bx = (Bundle) wrapper.getData( tx );
    assertSame( wrapper.getData( tg ), bx.getParent() );
    assertSame( wrapper.getRoot(), bx.getParent().getParent() );
    assertTrue( bx.isVisited() );
    assertFalse( wrapper.getRoot().isVisited() );

    List<TreeElement> breadth = new ArrayList<>();
    TreeVisitor.visitBreadthFirst( breadth::add, wrapper );
    List<Object> expected = new ArrayList<>();
    // Level by level, with children in the order they were added.
    for( TreeNode t : new TreeNode[]{ root, tg, tz, tx, ty } ) expected.add( wrapper.getData( t ) );
    assertEquals( expected, breadth );

    List<TreeElement> pre = new ArrayList<>();
    TreeVisitor.visitDepthFirst( pre::add, () -> wrapper.getRoot() );
    // Pre-order: root, g, x, y, then z. Here the walk is given a supplier of the wrapper's root.
    assertEquals( List.of( expected.get( 0 ), expected.get( 1 ), expected.get( 3 ), expected.get( 4 ), expected.get( 2 ) ), pre );
  }
}
