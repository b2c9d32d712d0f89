package app.graph.flow;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Comparator;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Node;
import app.labellayout.LabelList;
import app.routing2.EdgeRef;
import org.junit.jupiter.api.Test;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeBase;

class CutFlowSolverTest
{
  @Test
  void aRouteCrossesTheFewestEdgesOfTheEmbedding()
  {
    // hub h inside the square a b c d with a spoke to each corner; x outside, tied to a
    LabelList graph = new LabelList();
    double[][] at = { { 5, 5 }, { 0, 0 }, { 10, 0 }, { 10, 10 }, { 0, 10 }, { -10, -10 } };
    Node[] n = new Node[at.length];
    for( int i = 0; i < n.length; i++ )
    {
      n[i] = graph.createNode();
    }
    Node h = n[0], a = n[1], x = n[5];
    EdgeRef embedding = new EdgeRef( graph );
    for( int i = 1; i <= 4; i++ )
    {
      embedding.registerEdge( graph.createEdge( n[i], n[i % 4 + 1] ) );
      embedding.registerEdge( graph.createEdge( h, n[i] ) );
    }
    embedding.registerEdge( graph.createEdge( x, a ) );
    // out-edges counter-clockwise by angle: a plane rotation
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
    assertTrue( embedding.isPlanar() );
    TreeBase tree = new TreeBase();
    GraphTreeNode root = tree.getRootNode();
    for( int i = 0; i < n.length; i++ )
    {
      root.addChild( tree.createNode( root, n[i] ) );
    }
    PlanarEmbedder context = new PlanarEmbedder( graph, tree );
    context.setPlanarizer( embedding );
    context.partitionAllEdges();

    CutFlowSolver solver = new CutFlowSolver( context );
    // into a face of the source, across one edge of the square, out of a face of the target
    EdgeList route = solver.computeFlowEdges( h, x );
    assertEquals( 3, route.size() );
    Edge crossed = solver.mapEdge( route.get( 1 ) );
    assertTrue( crossed.getSource() != h && crossed.getTarget() != h && crossed.getSource() != x && crossed.getTarget() != x, "" + crossed );
    assertNull( solver.mapEdge( route.getFirst() ) );
    // neighbours on a common face need no crossing; the previous query's terminal edges are gone
    assertEquals( 2, solver.computeFlowEdges( a, x ).size() );
    solver.restore();
  }
}
