/*
 * Runs SpectralLayouter on graphs whose nodes have no set size or position. A ring of six must get
 * an average edge length of 80 within 1e-6, a four-cycle must get four distinct positions, and two
 * nodes without edges must still get finite coordinates.
 */
package layout.organic;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import app.labellayout.LabelList;
import geom.Point;
import org.junit.jupiter.api.Test;

class SpectralLayouterTest
{
  @Test
  void edgesGetThePreferredLengthOnAverage()
  {
    // a ring of six nodes
    LabelList g = new LabelList();
    Node[] n = new Node[6];
    for( int i = 0; i < n.length; i++ ) n[i] = g.createNode();
    // The modulo closes the ring with the edge from n[5] back to n[0].
    for( int i = 0; i < n.length; i++ ) g.createEdge( n[i], n[( i + 1 ) % n.length] );

    SpectralLayouter layouter = new SpectralLayouter();
    assertTrue( layouter.canLayout( g ) );
    layouter.doLayout( g );

    double sum = 0;
    for( EdgeCursor ec = g.edges(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      sum += Point.distance( g.getCenter( e.getSource() ), g.getCenter( e.getTarget() ) );
    }
    // Only the mean over all six edges is checked, so single edges may be longer or shorter than
    // 80.
    assertEquals( 80, sum / g.edgeCount(), 1e-6 );
  }

  @Test
  void aFourCycleGetsFourDistinctPositions()
  {
    LabelList g = new LabelList();
    Node[] n = new Node[4];
    for( int i = 0; i < n.length; i++ ) n[i] = g.createNode();
    for( int i = 0; i < n.length; i++ ) g.createEdge( n[i], n[( i + 1 ) % n.length] );
    new SpectralLayouter().doLayout( g );
    for( int i = 0; i < n.length; i++ )
    {
      for( int j = i + 1; j < n.length; j++ )
      {
        assertTrue( Point.distance( g.getCenter( n[i] ), g.getCenter( n[j] ) ) > 1, i + " meets " + j );
      }
    }
  }

  @Test
  void nodesWithoutEdgesGetFinitePositions()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode();
    new SpectralLayouter().doLayout( g );
    for( Node n : new Node[] { a, b } )
    {
      // Double.isFinite rejects NaN and both infinities, so the isolated nodes must get real
      // positions.
      assertTrue( Double.isFinite( g.getCenterX( n ) ) && Double.isFinite( g.getCenterY( n ) ), "center " + g.getCenter( n ) );
    }
  }
}
