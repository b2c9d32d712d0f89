package bcc;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import app.routing2.EdgeRef;
import org.junit.jupiter.api.Test;

class PlanarEmbedderTest
{
  Graph g = new Graph();
  EdgeRef ref = new EdgeRef( g );
  EdgeOrientation orientation = new EdgeOrientation( g );

  PlanarEmbedder embedder()
  {
    PlanarEmbedder embedder = new PlanarEmbedder();
    embedder.setGraph( ref );
    embedder.process( orientation );
    embedder.setBendMap( g.createEdgeMap() );
    embedder.setNestedMap( g.createEdgeMap() );
    embedder.setInfoMap( g.createEdgeMap() );
    embedder.setSideNodes( g.createEdgeMap() );
    embedder.setOrientationMap( g.createNodeMap() );
    return embedder;
  }

  /**
   * The pieces of the edge run from its source over crossing nodes to its target.
   */
  void assertMapsBack( Edge e )
  {
    Node at = e.getSource();
    for( EdgeCursor ec = ref.edgesOf( e ); ec.ok(); ec.next() )
    {
      assertTrue( g.contains( ec.edge() ), "piece of " + e );
      assertSame( at, ec.edge().getSource() );
      at = ec.edge().getTarget();
    }
    assertSame( e.getTarget(), at );
  }

  @Test
  void aDirectedK33GetsOneCrossingAndAnUpwardEmbedding()
  {
    Node[] n = new Node[6];
    for( int i = 0; i < 6; i++ ) n[i] = g.createNode();
    Edge[] original = new Edge[9];
    for( int i = 0; i < 9; i++ )
    {
      original[i] = g.createEdge( n[i / 3], n[3 + i % 3] );
      orientation.setKind( original[i], EdgeOrientation.KIND_FORWARD );
    }

    embedder().embed();

    assertTrue( ref.isPlanar() );
    assertEquals( 7, g.nodeCount(), "one crossing node" );
    for( Edge e : original )
    {
      assertMapsBack( e );
      for( EdgeCursor ec = ref.edgesOf( e ); ec.ok(); ec.next() )
        assertEquals( EdgeOrientation.KIND_FORWARD, orientation.getKind( ec.edge() ) );
    }
    // every edge points one way: its reverse points back, and around each node the edges leaving
    // upward stand together in the cyclic order
    for( Segment s = g.nodes(); s.ok(); s.next() )
    {
      int changes = 0;
      Edge[] out = new EdgeList( s.node().outEdges() ).toEdgeArray();
      for( int i = 0; i < out.length; i++ )
      {
        int kind = orientation.getKind( out[i] );
        assertEquals( 3, kind + orientation.getKind( ref.getReverse( out[i] ) ) );
        if( kind != orientation.getKind( out[( i + 1 ) % out.length] ) ) changes++;
      }
      assertTrue( changes <= 2, "bimodal at " + s.node() );
    }
  }
}
