package app.graph.flow;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Node;
import app.core.Segment;
import app.labellayout.LabelList;
import app.routing2.EdgeRef;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeBase;

class EdgeRoutingLayouterTest
{
  LabelList graph = new LabelList();
  Node g = graph.createNode();
  Node[] k = new Node[5];
  EdgeList original = new EdgeList();
  TreeBase tree = new TreeBase();

  /**
   * A K5 whose nodes k0 and k1 lie in group g, k2 to k4 outside it.
   */
  EdgeRoutingLayouterTest()
  {
    GraphTreeNode root = tree.getRootNode();
    GraphTreeNode gt = tree.createNode( root, g );
    root.addChild( gt );
    for( int i = 0; i < k.length; i++ )
    {
      k[i] = graph.createNode();
      GraphTreeNode parent = i < 2 ? gt : root;
      parent.addChild( tree.createNode( parent, k[i] ) );
      for( int j = 0; j < i; j++ )
      {
        original.add( graph.createEdge( k[j], k[i] ) );
      }
    }
  }

  @ParameterizedTest
  @ValueSource( ints = { EdgeRoutingLayouter.EDGE_ROUTER, EdgeRoutingLayouter.GRAPH_SPLITTER } )
  void everyEdgeComesBackAsARouteAndTheOneCrossingOfTheK5IsMarked( int algorithm )
  {
    // as the orthogonal group layout joins it, with its defaults
    PlanarEmbedder context = new PlanarEmbedder( graph, tree );
    for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      context.setMarked( ec.edge() );
    }
    ConnectionRouter.routeForward( graph, tree );
    EdgeRoutingLayouter layouter = new EdgeRoutingLayouter( context );
    layouter.setAlgorithm( algorithm );
    layouter.setPostProcess( true );
    EdgeRef embedding = new EdgeRef( graph );
    layouter.setMonitor( embedding );
    layouter.routeEdges();

    // each edge is still there, or a chain of pieces runs from its source to its target
    for( EdgeCursor ec = original.cursor(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      EdgeList pieces = context.getEdgeList( e );
      assertTrue( graph.contains( e ) != ( pieces != null ), "" + e );
      Node at = e.getSource();
      for( EdgeCursor pc = pieces != null ? pieces.cursor() : new EdgeList( e ).cursor(); pc.ok(); pc.next() )
      {
        assertSame( at, pc.edge().getSource() );
        at = pc.edge().getTarget();
      }
      assertSame( e.getTarget(), at );
    }
    // k0 -> k4 leaves the group through g
    assertSame( g, context.getEdgeList( original.get( 6 ) ).getFirst().getTarget() );
    // one node more, where one edge of the K5 crosses another
    assertEquals( 7, graph.nodeCount() );
    Node crossing = graph.lastNode();
    assertTrue( context.isStateOne( crossing ) && crossing.degree() == 8 );
    // plane: V - E + F = 2 counting each edge once with its reverse, plus 1 as the faces inside
    // the group are walked apart from those outside
    embedding.computeFaces();
    assertEquals( 3, graph.nodeCount() - graph.edgeCount() / 2 + embedding.getFaces().size() );
  }

  @Test
  void postProcessingTakesOutACrossingThatIsNotNeeded()
  {
    for( int post = 0; post < 2; post++ )
    {
      // group g holds group h, which holds n0, n1, n2 and n5; n3, n4 and n6 lie outside. The first
      // routing takes two edges out of h over a crossing in g that another route avoids.
      LabelList graph = new LabelList();
      TreeBase tree = new TreeBase();
      GraphTreeNode root = tree.getRootNode();
      GraphTreeNode g = tree.createNode( root, graph.createNode() );
      root.addChild( g );
      GraphTreeNode h = tree.createNode( g, graph.createNode() );
      g.addChild( h );
      GraphTreeNode[] parents = { h, h, h, root, root, h, root };
      Node[] n = new Node[parents.length];
      for( int i = 0; i < n.length; i++ )
      {
        n[i] = graph.createNode();
        parents[i].addChild( tree.createNode( parents[i], n[i] ) );
      }
      int[][] ends = { { 1, 6 }, { 0, 5 }, { 3, 6 }, { 0, 4 }, { 3, 6 }, { 0, 1 }, { 4, 6 }, { 6, 3 }, { 2, 3 }, { 5, 3 } };
      for( int i = 0; i < ends.length; i++ )
      {
        graph.createEdge( n[ends[i][0]], n[ends[i][1]] );
      }
      PlanarEmbedder context = new PlanarEmbedder( graph, tree );
      for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
      {
        context.setMarked( ec.edge() );
      }
      ConnectionRouter.routeForward( graph, tree );
      EdgeRoutingLayouter layouter = new EdgeRoutingLayouter( context );
      layouter.setPostProcess( post == 1 );
      EdgeRef embedding = new EdgeRef( graph );
      layouter.setMonitor( embedding );
      layouter.routeEdges();

      // two group nodes, seven nodes, and the crossing node until post-processing drops it
      assertEquals( post == 1 ? 9 : 10, graph.nodeCount() );
      for( Segment s = graph.nodes(); s.ok(); s.next() )
      {
        assertEquals( post == 0 && s.node() == graph.lastNode(), context.isStateOne( s.node() ) );
      }
      // still plane, each group's inside walked apart from its outside
      embedding.computeFaces();
      assertEquals( 2 + 2, graph.nodeCount() - graph.edgeCount() / 2 + embedding.getFaces().size() );
    }
  }
}
