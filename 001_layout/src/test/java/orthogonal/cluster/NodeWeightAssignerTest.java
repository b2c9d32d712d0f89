package orthogonal.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Node;
import app.graph.flow.PlanarEmbedder;
import app.labellayout.LabelList;
import app.layout.split.SplitContext;
import app.routing2.EdgeRef;
import org.junit.jupiter.api.Test;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeBase;

class NodeWeightAssignerTest
{
  @Test
  void theBendATriangleNeedsAvoidsTheBorderEdgesOfATreeNode()
  {
    // border a-b and c-a: the bend goes between b and c; border b-c and c-a: between a and b
    assertEquals( Set.of( 1, 2 ), bendNeighbours( 0, 2 ) );
    assertEquals( Set.of( 0, 1 ), bendNeighbours( 1, 2 ) );
  }

  /**
   * Shapes the triangle 0-1-2 whose links i and j (link i runs from node i to node i + 1) are the
   * border of the tree node of node 0, and returns the indices of the nodes next to its bend.
   */
  private static Set<Integer> bendNeighbours( int i, int j )
  {
    LabelList g = new LabelList();
    Node[] n = { g.createNode(), g.createNode(), g.createNode() };
    EdgeRef embedding = new EdgeRef( g );
    EdgeList border = new EdgeList();
    for( int k = 0; k < 3; k++ )
    {
      Edge e = g.createEdge( n[k], n[( k + 1 ) % 3] ), r = g.createEdge( n[( k + 1 ) % 3], n[k] );
      embedding.linkEdges( e, r );
      if( k == i || k == j )
      {
        border.add( e );
        border.add( r );
      }
    }
    embedding.computeFaces();
    TreeBase tree = new TreeBase();
    GraphTreeNode t0 = tree.createNode( tree.getRootNode(), n[0] );
    tree.getRootNode().addChild( t0 );
    t0.addChild( tree.createNode( t0, n[1] ) );
    PlanarEmbedder work = new PlanarEmbedder( g, tree );
    work.setTryEdge( n[0], border );

    NodeWeightAssigner stage = new NodeWeightAssigner();
    stage.setGraph( work );
    stage.setOrderer( tree );
    stage.initialize( new SplitContext( embedding ) );
    stage.applyLayout();

    assertEquals( 4, g.nodeCount() );
    Node bend = g.lastNode();
    Set<Integer> next = new HashSet<>();
    for( EdgeCursor ec = bend.outEdges(); ec.ok(); ec.next() )
    {
      for( int k = 0; k < 3; k++ ) if( ec.edge().getTarget() == n[k] ) next.add( k );
    }
    return next;
  }
}
