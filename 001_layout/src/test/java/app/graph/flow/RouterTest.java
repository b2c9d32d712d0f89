package app.graph.flow;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Node;
import app.labellayout.LabelList;
import app.routing2.EdgeRef;
import org.junit.jupiter.api.Test;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeBase;

class RouterTest
{
  @Test
  void bothRoutersEmbedAPlanarPartAndLeaveOutTheRest()
  {
    Router[] routers = { new EdgeRouter(), new GraphSplitter() };
    for( int r = 0; r < routers.length; r++ )
    {
      // a K5 with a second edge k0 -> k1 and a self-loop at k2, all top level
      LabelList graph = new LabelList();
      TreeBase tree = new TreeBase();
      GraphTreeNode root = tree.getRootNode();
      Node[] k = new Node[5];
      for( int i = 0; i < k.length; i++ )
      {
        k[i] = graph.createNode();
        root.addChild( tree.createNode( root, k[i] ) );
        for( int j = 0; j < i; j++ )
        {
          graph.createEdge( k[j], k[i] );
        }
      }
      Edge parallel = graph.createEdge( k[0], k[1] );
      Edge loop = graph.createEdge( k[2], k[2] );
      PlanarEmbedder context = new PlanarEmbedder( graph, tree );
      EdgeRef embedding = new EdgeRef( graph );
      context.setPlanarizer( embedding );

      routers[r].route( context );

      EdgeList left = routers[r].getEdges();
      assertSame( loop, left.getFirst() );
      // the splitter takes parallel edges out as well, ahead of the edge the K5 cannot keep
      assertEquals( r == 0 ? 2 : 3, left.size() );
      assertTrue( r == 0 ? graph.contains( parallel ) : left.get( 1 ) == parallel );
      // every edge left in has its reverse, and the embedding is plane
      for( EdgeCursor ec = left.cursor(); ec.ok(); ec.next() )
      {
        assertFalse( graph.contains( ec.edge() ) );
      }
      assertEquals( 2 * ( 12 - left.size() ), graph.edgeCount() );
      embedding.computeFaces();
      assertTrue( embedding.isPlanar(), "router " + r );
    }
  }
}
