package app.graph.chain;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;

import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import app.dominators.NetworkChecks;
import app.routing2.EdgeFilter;
import app.routing2.EdgeRef;
import app.routing2.NodeRef;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class EdgeSelectorTest
{
  /** The graph on n nodes with the given edges (source, target), each with its reverse. */
  static EdgeRef planarization( int n, int[][] edges, ArrayList originals )
  {
    Graph g = new Graph();
    Node[] nodes = new Node[n];
    for( int i = 0; i < n; i++ )
    {
      nodes[i] = g.createNode();
    }
    EdgeRef ref = new EdgeRef( g );
    for( int i = 0; i < edges.length; i++ )
    {
      originals.add( g.createEdge( nodes[edges[i][0]], nodes[edges[i][1]] ) );
    }
    for( int i = 0; i < originals.size(); i++ )
    {
      ref.registerEdge( (Edge) originals.get( i ) );
    }
    return ref;
  }

  static int[][] complete( int n )
  {
    ArrayList l = new ArrayList();
    for( int i = 0; i < n; i++ )
    {
      for( int j = i + 1; j < n; j++ )
      {
        l.add( new int[]{ i, j } );
      }
    }
    return (int[][]) l.toArray( new int[0][] );
  }

  /** Embeds; true if embedded with a face on each side of every edge and F = E - V + 2. */
  static boolean embedsPlane( int n, int[][] edges )
  {
    ArrayList originals = new ArrayList();
    EdgeRef ref = planarization( n, edges, originals );
    if( !new EdgeSelector().embedPlanarization( ref ) )
    {
      return false;
    }
    for( int i = 0; i < originals.size(); i++ )
    {
      Edge e = (Edge) originals.get( i );
      assertNotNull( ref.getFace( e ) );
      assertNotNull( ref.getFace( ref.getReverse( e ) ) );
    }
    assertTrue( ref.isPlanar() );
    return true;
  }

  @Test
  void k4EmbedsWithFourTriangularFacesAndK5IsNotEmbedded()
  {
    ArrayList originals = new ArrayList();
    EdgeRef ref = planarization( 4, complete( 4 ), originals );
    assertTrue( new EdgeSelector().embedPlanarization( ref ) );
    assertEquals( 6 - 4 + 2, ref.getFaces().size() );
    for( int i = 0; i < originals.size(); i++ )
    {
      Edge e = (Edge) originals.get( i );
      NodeRef left = ref.getFace( e );
      NodeRef right = ref.getFace( ref.getReverse( e ) );
      assertNotSame( left, right );
      assertEquals( 3, left.edges().size() );
      assertEquals( 3, right.edges().size() );
    }
    assertTrue( ref.isPlanar() );

    Graph k5 = planarization( 5, complete( 5 ), new ArrayList() ).getGraph();
    assertFalse( new EdgeSelector().embed( k5 ) );
    assertFalse( new EdgeSelector().embedPlanarization( planarization( 5, complete( 5 ), new ArrayList() ) ) );
  }

  @Test
  void embedsExactlyThePlanarGraphs()
  {
    // K4 less one edge; a back connection taken on the side not chosen (0-2 beside 3-1); a node
    // whose child part must be walked before the node is closed in (the 4-0 edge)
    assertTrue( embedsPlane( 4, new int[][]{ { 0, 1 }, { 0, 2 }, { 0, 3 }, { 1, 2 }, { 1, 3 } } ) );
    assertTrue( embedsPlane( 4, new int[][]{ { 1, 2 }, { 3, 1 }, { 1, 0 }, { 3, 2 }, { 0, 3 }, { 2, 0 } } ) );
    assertTrue( embedsPlane( 5, new int[][]{ { 4, 3 }, { 2, 0 }, { 1, 0 }, { 4, 0 }, { 4, 2 }, { 3, 2 }, { 3, 1 } } ) );
    // K3,3 is refused
    assertFalse( embedsPlane( 6, new int[][]{ { 0, 3 }, { 0, 4 }, { 0, 5 }, { 1, 3 }, { 1, 4 }, { 1, 5 }, { 2, 3 }, { 2, 4 }, { 2, 5 } } ) );

    Random random = new Random( 12 );
    for( int t = 0; t < 400; t++ )
    {
      int n = 3 + random.nextInt( 7 );
      double p = 0.2 + 0.7 * random.nextDouble();
      ArrayList l = new ArrayList();
      for( int i = 0; i < n; i++ )
      {
        for( int j = i + 1; j < n; j++ )
        {
          if( random.nextDouble() < p )
          {
            l.add( random.nextBoolean() ? new int[]{ i, j } : new int[]{ j, i } );
          }
        }
      }
      int[][] edges = (int[][]) l.toArray( new int[0][] );
      Graph plain = new Graph();
      Node[] nodes = new Node[n];
      for( int i = 0; i < n; i++ )
      {
        nodes[i] = plain.createNode();
      }
      for( int i = 0; i < edges.length; i++ )
      {
        plain.createEdge( nodes[edges[i][0]], nodes[edges[i][1]] );
      }
      assertEquals( NetworkChecks.isPlanar( plain ), embedsPlane( n, edges ), "graph " + t );
    }
  }

  @Test
  void edgeFilterEmbedsK4AndLeavesEdgesOfK5Out()
  {
    // EdgeFilter.isOnPath runs the checked embedding (embedAndRefresh); it threw on every graph
    ArrayList originals = new ArrayList();
    EdgeRef ref = planarization( 4, complete( 4 ), originals );
    EdgeFilter filter = new EdgeFilter();
    assertTrue( filter.isOnPath( ref ) );
    assertTrue( filter.getPath().isEmpty() );
    assertEquals( 4, ref.getFaces().size() );
    for( int i = 0; i < originals.size(); i++ )
    {
      Edge e = (Edge) originals.get( i );
      assertNotSame( ref.getFace( e ), ref.getFace( ref.getReverse( e ) ) );
      assertEquals( 3, ref.getFace( e ).edges().size() );
      assertEquals( 3, ref.getFace( ref.getReverse( e ) ).edges().size() );
    }
    assertTrue( ref.isPlanar() );

    // K5: false, the edges of the paths that failed are given by getPath, the rest is embedded plane
    ref = planarization( 5, complete( 5 ), new ArrayList() );
    filter = new EdgeFilter();
    assertFalse( filter.isOnPath( ref ) );
    assertFalse( filter.getPath().isEmpty() );
    assertTrue( ref.isPlanar() );

    // A planar graph whose restored segment 3^4 still counted as a child of 3: the walk for 0 was
    // closed at 3, an edge was left out and the faces of the corrupt embedding never closed
    ref = planarization( 6, new int[][]{ { 0, 3 }, { 0, 4 }, { 1, 2 }, { 3, 1 }, { 5, 1 }, { 4, 2 }, { 2, 5 }, { 4, 5 } },
                         new ArrayList() );
    EdgeFilter planar = new EdgeFilter();
    EdgeRef six = ref;
    assertTrue( assertTimeoutPreemptively( Duration.ofSeconds( 5 ), () -> planar.isOnPath( six ) ) );
    assertTrue( planar.getPath().isEmpty() );
    assertTrue( ref.isPlanar() );
  }

  @Test
  @Timeout( value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
  void failedCheckedWalksLeaveEveryDroppedEdgeReportedAndThePlaneRest()
  {
    // A segment cancelled by a walk that failed was never restored (its tree edge was dropped, or
    // kept without its reverse and the face walk hung); connections the walk had put on nodes
    // stayed in their chains (the rest was not plane); the last graph had a left-out edge reported
    // twice (the walk sent the same side list to pending twice)
    int[][][] graphs = {
        { { 1, 0 }, { 0, 2 }, { 0, 4 }, { 5, 0 }, { 1, 3 }, { 1, 5 }, { 3, 2 }, { 4, 2 }, { 2, 5 }, { 4, 3 }, { 4, 5 } },
        { { 1, 0 }, { 0, 6 }, { 1, 2 }, { 1, 3 }, { 4, 1 }, { 3, 2 }, { 2, 4 }, { 2, 6 }, { 3, 5 }, { 3, 6 }, { 4, 5 }, { 6, 4 } },
        { { 0, 2 }, { 0, 4 }, { 7, 0 }, { 0, 8 }, { 5, 2 }, { 6, 2 }, { 3, 5 }, { 3, 7 }, { 8, 3 }, { 6, 4 }, { 8, 4 }, { 7, 5 },
          { 6, 7 } },
        { { 1, 0 }, { 2, 0 }, { 0, 4 }, { 0, 5 }, { 2, 1 }, { 4, 1 }, { 1, 6 }, { 2, 3 }, { 2, 4 }, { 2, 6 }, { 3, 4 }, { 3, 5 },
          { 3, 6 }, { 6, 4 }, { 5, 6 } } };
    int[] n = { 6, 7, 9, 7 };
    for( int k = 0; k < graphs.length; k++ )
    {
      ArrayList originals = new ArrayList();
      EdgeRef ref = planarization( n[k], graphs[k], originals );
      EdgeFilter filter = new EdgeFilter();
      assertFalse( filter.isOnPath( ref ), "graph " + k );
      java.util.List left = java.util.Arrays.asList( filter.getPath().toEdgeArray() );
      assertEquals( left.size(), new java.util.HashSet( left ).size(), "graph " + k );
      for( int i = 0; i < originals.size(); i++ )
      {
        Edge e = (Edge) originals.get( i );
        boolean out = !ref.getGraph().contains( e ) || !ref.getGraph().contains( ref.getReverse( e ) );
        assertEquals( out, left.contains( e ) || left.contains( ref.getReverse( e ) ), "graph " + k + " edge " + i );
      }
      assertTrue( ref.isPlanar(), "graph " + k );
    }
  }
}
