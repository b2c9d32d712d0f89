/*
 * Checks NodeBoundsUpdater.apply, which undoes a split. It puts the group node g back with the
 * bounding box of its border edges, and restores an edge that was routed through a border node.
 * The test builds the state the split would leave behind: g and z->x removed, a group tree with x
 * under g, a context mapping g to its border edges (setTryEdge) and z->x to its path
 * (setEdgeList). It then checks the result.
 */
package orthogonal.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Node;
import app.graph.flow.PlanarEmbedder;
import app.labellayout.LabelList;
import app.routing2.EdgeRef;
import geom.Point;
import geom.Rectangle2;
import org.junit.jupiter.api.Test;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeBase;

class NodeBoundsUpdaterTest
{
  @Test
  void aGroupTakesTheBoxOfItsBorderAndARoutedEdgeComesBack()
  {
    // after the split: group g is gone, its border runs s1 -> s2 -> s1 around x; z -> x was routed via s1
    LabelList graph = new LabelList();
    Node g = graph.createNode(), x = graph.createNode(), z = graph.createNode();
    Node s1 = graph.createNode(), s2 = graph.createNode();
    graph.setCenter( x, 50, 30 );
    graph.setCenter( z, -50, 0 );
    graph.setCenter( s1, 0, 0 );
    // s1 at (0, 0) and s2 at (100, 60) are opposite corners of the border.
    graph.setCenter( s2, 100, 60 );
    Edge b1 = graph.createEdge( s1, s2 ), b2 = graph.createEdge( s2, s1 );
    graph.setBends( b1, new DoublyLinkedList( List.of( new Point( 100, 0 ) ) ) );
    // The bends (100, 0) and (0, 60) give the border cycle s1 -> s2 -> s1 the other two corners of
    // the rectangle.
    graph.setBends( b2, new DoublyLinkedList( List.of( new Point( 0, 60 ) ) ) );
    Edge zx = graph.createEdge( z, x );
    Edge p1 = graph.createEdge( z, s1 ), p2 = graph.createEdge( s1, x );
    // Removing zx and g reproduces the graph as the split leaves it.
    graph.removeEdge( zx );
    graph.removeNode( g );
    TreeBase tree = new TreeBase();
    GraphTreeNode root = tree.getRootNode();
    GraphTreeNode gt = tree.createNode( root, g );
    root.addChild( gt );
    root.addChild( tree.createNode( root, z ) );
    gt.addChild( tree.createNode( gt, x ) );
    PlanarEmbedder context = new PlanarEmbedder( graph, tree );
    context.setPlanarizer( new EdgeRef( graph ) );
    context.setTryEdge( g, new EdgeList( List.of( b1, b2 ) ) );
    context.setEdgeList( zx, new EdgeList( List.of( p1, p2 ) ) );

    NodeBoundsUpdater.apply( context, new EdgeList( zx ) );

    assertTrue( graph.contains( g ) && graph.contains( zx ) );
    Rectangle2 box = graph.getNodeBox( g );
    // The corners (0, 0) and (100, 60) give a box 100 wide and 60 high.
    assertEquals( new Rectangle2( 0, 0, 100, 60 ), box );
    assertTrue( box.contains( graph.getCenter( x ) ) && !box.contains( graph.getCenter( z ) ) );
    // The restored edge runs from z's centre to x's centre and no longer ends at s1.
    assertEquals( new Point( -50, 0 ), graph.getSourcePointAbs( zx ) );
    assertEquals( new Point( 50, 30 ), graph.getTargetPointAbs( zx ) );
  }
}
