package flow.mincost;

import static org.junit.jupiter.api.Assertions.*;


import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import app.labellayout.LabelList;
import app.layout.orthogonal.split.SplitLayouter;
import app.routing2.EdgeRef;
import app.routing2.FaceCursor;
import app.routing2.NodeRef;
import geom.Point;
import org.junit.jupiter.api.Test;

class RingNodeSplitterTest
{
  private final LabelList g = new LabelList();
  private Node c;
  private final Edge[] edges = new Edge[5];
  private RingNodeSplitter splitter = new RingNodeSplitter();

  private Node node( double x, double y, double size )
  {
    Node n = g.createNode();
    g.setSize( n, size, size );
    g.setCenter( n, x, y );
    return n;
  }

  /**
   * Splits a 40x40 node with five 10x10 neighbours, embedded as drawn, and returns the face of
   * its ring.
   */
  private NodeRef split( short mode )
  {
    c = node( 0, 0, 40 );
    Node[] leaves = { node( 0, -100, 10 ), node( 100, 0, 10 ), node( 0, 100, 10 ), node( -100, 10, 10 ), node( -100, -10, 10 ) };
    EdgeRef embedding = new EdgeRef( g );
    for( int i = 0; i < 5; i++ ) edges[i] = g.createEdge( c, leaves[i] );
    for( Edge e : edges ) embedding.registerEdge( e );
    SplitLayouter.embedDrawing( g, g.getNodeArray(), embedding );
    splitter.setMode( mode );
    splitter.setLayouter( embedding );
    splitter.execute();
    LabelList s = (LabelList) splitter.getLayouter().getGraph();
    DataMap2 flags = s.getDataProvider( "y.layout.orthogonal.general.NodeSplitter.NODE_FACES" );
    NodeRef ring = null;
    for( FaceCursor fc = splitter.getLayouter().getFaces(); fc.ok(); fc.next() )
    {
      if( flags.getBool( fc.getFace() ) )
      {
        assertNull( ring, "one ring face" );
        ring = fc.getFace();
      }
    }
    return ring;
  }

  /**
   * Lays the split graph out by hand: the ring nodes at the given places around (200, 100), in
   * the order their face is walked (counter-clockwise), each copy straight out from its ring node
   * by five times its offset on the axis where the offset is largest (vertically on a tie); then
   * runs the splitter.
   */
  private void layOutAndRun( NodeRef ring, double[][] ringAt )
  {
    LabelList s = (LabelList) splitter.getLayouter().getGraph();
    EdgeCursor walk = ring.edges();
    assertEquals( ringAt.length, walk.size() );
    for( int i = 0; walk.ok(); walk.next(), i++ )
    {
      Node r = walk.edge().getSource();
      double x = ringAt[i][0], y = ringAt[i][1];
      s.setCenter( r, 200 + x, 100 + y );
      for( EdgeCursor out = r.outEdges(); out.ok(); out.next() )
      {
        if( out.edge().getTarget().outDegree() == 1 )
        {
          boolean vertical = Math.abs( y ) >= Math.abs( x );
          s.setCenter( out.edge().getTarget(), 200 + ( vertical ? x : 5 * x ), 100 + ( vertical ? 5 * y : y ) );
        }
      }
    }
    splitter.run();
  }

  /** Every edge leaves the node from its border and runs orthogonally to its neighbour, clear of the node. */
  private void assertOrthogonalFromTheBorder()
  {
    for( Edge e : edges )
    {
      Object[] path = g.getPathPoints( e ).toArray();
      Point first = (Point) path[0], last = (Point) path[path.length - 1];
      double dx = Math.abs( first.x - 200 ), dy = Math.abs( first.y - 100 );
      assertTrue( dx <= 20 && dy <= 20 && ( dx == 20 || dy == 20 ), e + " " + first );
      assertEquals( g.getCenter( e.getTarget() ), last );
      for( int i = 1; i < path.length; i++ )
      {
        Point p = (Point) path[i - 1], q = (Point) path[i];
        assertTrue( p.x == q.x || p.y == q.y, e + " " + p + " " + q );
      }
      Point t = g.getCenter( e.getTarget() );
      assertTrue( Math.abs( t.x - 200 ) >= 25 || Math.abs( t.y - 100 ) >= 25, "overlaps the node: " + t );
    }
  }

  @Test
  void nodeOfDegreeFiveBecomesARingAndIsPutBackOntoIt()
  {
    NodeRef ring = split( RingNodeSplitter.MODE_COMPACT );

    // five ring nodes and five copies; the ring bounds one face, sized as the node
    EdgeRef split = splitter.getLayouter();
    LabelList s = (LabelList) split.getGraph();
    assertEquals( 10, s.nodeCount() );
    assertTrue( split.isPlanar() );
    for( EdgeCursor ec = s.edges(); ec.ok(); ec.next() )
    {
      assertNotEquals( split.isReversed( ec.edge() ), split.isReversed( split.getReverse( ec.edge() ) ) );
    }
    assertNotSame( ring, split.getOuterFace() );

    // the ring on the border of a 40x40 box: the node sits on it, the edges start at the ring nodes
    layOutAndRun( ring, new double[][] { { 0, -20 }, { -20, -10 }, { -20, 10 }, { 0, 20 }, { 20, 0 } } );
    assertEquals( new Point( 200, 100 ), g.getCenter( c ) );
    assertOrthogonalFromTheBorder();
  }

  @Test
  void sideModeMovesAnEdgeLeavingPastACornerOntoTheNextSide()
  {
    // a ring of 60x60 around the 40x40 node: the edge going up from the top-left corner starts
    // left of the node and is moved onto its left side, above the edge already there
    layOutAndRun( split( RingNodeSplitter.MODE_SIDE ), new double[][] { { 0, -30 }, { -30, -30 }, { -30, 10 }, { 0, 30 }, { 30, 0 } } );
    assertEquals( new Point( 200, 100 ), g.getCenter( c ) );
    assertOrthogonalFromTheBorder();
    int onLeft = 0;
    for( Edge e : edges )
    {
      Point first = g.getSourcePointAbs( e );
      if( first.x == 180 ) onLeft++;
    }
    assertEquals( 2, onLeft );
  }
}
