package layout.orthogonal.route;

import static app.layout.orthogonal.split.SplitLayouterTest.assertOrthogonalPlaneAndApart;
import static org.junit.jupiter.api.Assertions.*;

import app.core.Node;
import app.labellayout.LabelList;
import org.junit.jupiter.api.Test;

class OrthogonalLayoutStageTest
{
  private final LabelList g = new LabelList();

  private Node node( double x, double y )
  {
    Node n = g.createNode();
    g.setSize( n, 30, 30 );
    g.setCenter( n, x, y );
    return n;
  }

  private void layout( boolean compact )
  {
    OrthogonalLayoutStage stage = new OrthogonalLayoutStage();
    stage.setCompact( compact );
    int nodeMaps = g.getRegisteredNodeMaps().length, edgeMaps = g.getRegisteredEdgeMaps().length;
    stage.doLayout( g );
    assertEquals( nodeMaps, g.getRegisteredNodeMaps().length, "node maps left behind" );
    assertEquals( edgeMaps, g.getRegisteredEdgeMaps().length, "edge maps left behind" );
  }

  @Test
  void k4EndsOrthogonalWithoutOverlapsOrCrossings()
  {
    // a square with both diagonals: the diagonals cross in the drawing
    Node[] n = { node( 0, 0 ), node( 100, 0 ), node( 100, 100 ), node( 0, 100 ) };
    for( int i = 0; i < 4; i++ )
    {
      for( int j = i + 1; j < 4; j++ ) g.createEdge( n[i], n[j] );
    }
    layout( false );
    assertEquals( 4, g.nodeCount() );
    assertEquals( 6, g.edgeCount() );
    assertOrthogonalPlaneAndApart( g, n );
  }

  @Test
  void leavesAndAPlainCycleAreCompacted()
  {
    // a cycle of six, and hanging off it a node with two leaves (nodes with one link)
    Node[] n = new Node[6];
    for( int i = 0; i < 6; i++ ) n[i] = node( 100 * Math.cos( i ), 100 * Math.sin( i ) );
    for( int i = 0; i < 6; i++ ) g.createEdge( n[i], n[( i + 1 ) % 6] );
    Node b = node( 300, 0 );
    g.createEdge( n[0], b ); g.createEdge( b, node( 400, -50 ) ); g.createEdge( b, node( 400, 50 ) );
    layout( false );
    assertEquals( 9, g.nodeCount() );
    assertEquals( 9, g.edgeCount() );
    assertOrthogonalPlaneAndApart( g, g.getNodeArray() );
  }

  @Test
  void aPathHangingIntoAFaceIsCompacted()
  {
    // a square with a path of two edges hanging from a corner into it: its end is a leaf inside a
    // face (compact mode keeps the embedding of the drawing)
    Node a = node( 0, 0 ), b = node( 200, 0 ), c = node( 200, 200 ), d = node( 0, 200 ), e = node( 100, 100 ), f = node( 100, 150 );
    g.createEdge( a, b ); g.createEdge( b, c ); g.createEdge( c, d ); g.createEdge( d, a );
    g.createEdge( a, e ); g.createEdge( e, f );
    layout( true );
    assertOrthogonalPlaneAndApart( g, g.getNodeArray() );
  }

  @Test
  void compactModeKeepsAPlaneDrawingPlaneAndOrthogonal()
  {
    Node a = node( 100, 0 ), b = node( 200, 200 ), c = node( 0, 200 ), d = node( 100, 120 );
    g.createEdge( a, b ); g.createEdge( b, c ); g.createEdge( c, a );
    g.createEdge( a, d ); g.createEdge( b, d ); g.createEdge( c, d );
    layout( true );
    assertEquals( 6, g.edgeCount() );
    assertOrthogonalPlaneAndApart( g, new Node[] { a, b, c, d } );
  }
}
