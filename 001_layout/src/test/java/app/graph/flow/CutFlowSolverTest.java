package app.graph.flow;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Comparator;

import app.core.Edge;
import app.core.EdgeList;
import app.core.Node;
import app.labellayout.LabelList;
import app.routing2.EdgeRef;
import org.junit.jupiter.api.Test;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeBase;

class CutFlowSolverTest
{
  LabelList graph = new LabelList();
  Node[] n = new Node[6];
  EdgeRef embedding = new EdgeRef( graph );
  PlanarEmbedder context;

  /**
   * Hub n0 inside the square n1 n2 n3 n4 with a spoke to each corner; n5 outside, tied to n1.
   * Every edge has its reverse, the out-edges run counter-clockwise, all nodes are top level.
   */
  CutFlowSolverTest()
  {
    double[][] at = { { 5, 5 }, { 0, 0 }, { 10, 0 }, { 10, 10 }, { 0, 10 }, { -10, -10 } };
    for( int i = 0; i < n.length; i++ )
    {
      n[i] = graph.createNode();
    }
    for( int i = 1; i <= 4; i++ )
    {
      embedding.registerEdge( graph.createEdge( n[i], n[i % 4 + 1] ) );
      embedding.registerEdge( graph.createEdge( n[0], n[i] ) );
    }
    embedding.registerEdge( graph.createEdge( n[5], n[1] ) );
    for( int i = 0; i < n.length; i++ )
    {
      final double[] p = at[i];
      n[i].sortOutEdges( new Comparator()
      {
        public int compare( Object o1, Object o2 )
        {
          return Double.compare( angle( (Edge) o1 ), angle( (Edge) o2 ) );
        }

        double angle( Edge e )
        {
          double[] q = at[e.getTarget().getIndex()];
          return Math.atan2( q[1] - p[1], q[0] - p[0] );
        }
      } );
    }
    embedding.computeFaces();
    TreeBase tree = new TreeBase();
    GraphTreeNode root = tree.getRootNode();
    for( int i = 0; i < n.length; i++ )
    {
      root.addChild( tree.createNode( root, n[i] ) );
    }
    context = new PlanarEmbedder( graph, tree );
    context.setPlanarizer( embedding );
    context.partitionAllEdges();
  }

  @Test
  void aRouteCrossesTheFewestEdgesOfTheEmbedding()
  {
    CutFlowSolver solver = new CutFlowSolver( context );
    // from the source, into its face, across one edge of the square, out of a face of the target
    EdgeList route = solver.computeFlowEdges( n[0], n[5] );
    assertEquals( 3, route.size() );
    assertEquals( CutFlowSolver.SIDE_NONE, solver.getEdgeMark( route.getFirst() ) );
    assertEquals( CutFlowSolver.SIDE_SOURCE, solver.getEdgeMark( route.getLast() ) );
    Edge crossed = solver.mapEdge( route.get( 1 ) );
    assertTrue( crossed.getSource() != n[0] && crossed.getTarget() != n[0] && crossed.getTarget() != n[5], "" + crossed );
    // neighbours on a common face need no crossing; the previous query's terminal edges are gone
    assertEquals( 2, solver.computeFlowEdges( n[1], n[5] ).size() );
    solver.restore();
  }

  @Test
  void anEdgeRoutedIntoTheEmbeddingGetsOneCrossingNodeAndTheEmbeddingStaysPlane()
  {
    Edge routed = graph.createEdge( n[0], n[5] );
    graph.removeEdge( routed );
    EdgeRouter2 router = new EdgeRouter2( context );
    router.routeEdges( new EdgeList( routed ) );
    router.cleanup();
    context.sortAllEdges();

    assertEquals( 7, graph.nodeCount() );
    EdgeList pieces = context.getEdgeList( routed );
    assertEquals( 2, pieces.size() );
    Node crossing = pieces.getFirst().getTarget();
    assertTrue( pieces.getFirst().getSource() == n[0] && pieces.getLast().getSource() == crossing && pieces.getLast().getTarget() == n[5] );
    assertTrue( context.isStateOne( crossing ) );
    assertEquals( 8, crossing.degree() );
    // V - E + F = 2, each edge counted once with its reverse
    embedding.computeFaces();
    assertTrue( embedding.isPlanar() );
    assertEquals( 2 - 7 + graph.edgeCount() / 2, embedding.getFaces().size() );
  }
}
