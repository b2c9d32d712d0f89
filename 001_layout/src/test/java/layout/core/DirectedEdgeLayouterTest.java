package layout.core;

import static app.layout.orthogonal.split.SplitLayouterTest.assertOrthogonalPlaneAndApart;
import static org.junit.jupiter.api.Assertions.*;

import app.core.DataMap;
import app.core.Edge;
import app.core.Node;
import app.labellayout.LabelList;
import geom.Point;
import org.junit.jupiter.api.Test;

class DirectedEdgeLayouterTest
{
  private final LabelList g = new LabelList();

  private Node node( double x, double y )
  {
    Node n = g.createNode();
    g.setSize( n, 30, 30 );
    g.setCenter( n, x, y );
    return n;
  }

  /** the sign of the x and y steps from the source to the target */
  private int[] way( Edge e )
  {
    Point s = g.getCenter( e.getSource() ), t = g.getCenter( e.getTarget() );
    return new int[] { (int) Math.signum( t.x - s.x ), (int) Math.signum( t.y - s.y ) };
  }

  @Test
  void directedChainIsOrthogonalAndRunsOneWay()
  {
    // a zigzag: the directed edges are drawn running two ways
    Node a = node( 0, 0 ), b = node( 80, 40 ), c = node( 160, 0 );
    Edge ab = g.createEdge( a, b ), bc = g.createEdge( b, c );
    DataMap directed = g.createEdgeMap();
    directed.setBoolean( ab, true );
    directed.setBoolean( bc, true );
    g.setDataProvider( DirectedEdgeLayouter.DIRECTED_EDGE_KEY, directed );
    new DirectedEdgeLayouter().doLayout( g );
    assertOrthogonalPlaneAndApart( g, new Node[] { a, b, c } );
    // in the default orientation the target lies below its source
    assertArrayEquals( new int[] { 0, 1 }, way( ab ) );
    assertArrayEquals( new int[] { 0, 1 }, way( bc ) );
  }

  @Test
  void directedCycleWithAChordEndsOrthogonalAndPlane()
  {
    // two edges leave one node by the same side: the shape keeps no angles there
    Node[] n = new Node[4];
    for( int i = 0; i < 4; i++ ) n[i] = node( 100 * Math.cos( i ), 100 * Math.sin( i ) );
    DataMap directed = g.createEdgeMap();
    for( int i = 0; i < 4; i++ ) directed.setBoolean( g.createEdge( n[i], n[( i + 1 ) % 4] ), true );
    directed.setBoolean( g.createEdge( n[0], n[2] ), true );
    g.setDataProvider( DirectedEdgeLayouter.DIRECTED_EDGE_KEY, directed );
    new DirectedEdgeLayouter().doLayout( g );
    assertOrthogonalPlaneAndApart( g, n );
  }

  @Test
  void directedForkIsLaidOut()
  {
    // the sink c took a->c, an edge into it, as its first out-edge in the embedder's walks
    Node a = node( 0, 0 ), b = node( -60, 80 ), c = node( 60, 80 );
    DataMap directed = g.createEdgeMap();
    directed.setBoolean( g.createEdge( a, b ), true );
    directed.setBoolean( g.createEdge( a, c ), true );
    g.setDataProvider( DirectedEdgeLayouter.DIRECTED_EDGE_KEY, directed );
    new DirectedEdgeLayouter().doLayout( g );
    assertOrthogonalPlaneAndApart( g, new Node[] { a, b, c } );
  }
}
