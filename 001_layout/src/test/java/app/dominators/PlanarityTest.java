package app.dominators;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Graph;
import app.core.Node;
import org.junit.jupiter.api.Test;

class PlanarityTest
{
  private static Node[] nodes( Graph g, int n )
  {
    Node[] v = new Node[n];
    for( int i = 0; i < n; i++ ) v[i] = g.createNode();
    return v;
  }

  private static Graph complete( int n )
  {
    Graph g = new Graph();
    Node[] v = nodes( g, n );
    for( int i = 0; i < n; i++ ) for( int j = i + 1; j < n; j++ ) g.createEdge( v[i], v[j] );
    return g;
  }

  @Test
  void k4AndAGridArePlanarK5AndK33AreNot()
  {
    assertTrue( NetworkChecks.isPlanar( complete( 4 ) ) );
    assertFalse( NetworkChecks.isPlanar( complete( 5 ) ) );

    Graph k33 = new Graph();
    Node[] v = nodes( k33, 6 );
    for( int i = 0; i < 3; i++ ) for( int j = 3; j < 6; j++ ) k33.createEdge( v[i], v[j] );
    assertFalse( NetworkChecks.isPlanar( k33 ) );
    assertEquals( 9, k33.edgeCount() );

    // 3 x 3 grid: 12 edges, so unlike K4 it is tested by embedding and not skipped as too small;
    // a self-loop and a parallel edge are set aside during the test and put back after it
    Graph grid = new Graph();
    Node[] w = nodes( grid, 9 );
    for( int i = 0; i < 9; i++ )
    {
      if( i % 3 < 2 ) grid.createEdge( w[i], w[i + 1] );
      if( i < 6 ) grid.createEdge( w[i + 3], w[i] );
    }
    grid.createEdge( w[4], w[4] );
    grid.createEdge( w[1], w[0] );
    assertTrue( NetworkChecks.isPlanar( grid ) );
    assertEquals( 14, grid.edgeCount() );
  }
}
