/*
 * Tests for EdgeRef's face bookkeeping on small graphs. The first test registers a triangle,
 * splits an edge and then a face, checks the face count, face sizes and the outer face after each
 * step, rebuilds the faces from the cyclic order and checks what a split listener heard. The
 * second test links the reverse pairs of a K4 whose cyclic order is planar, then breaks that order
 * and adds an edge without a reverse, and each time checks isPlanar.
 */
package app.routing2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import org.junit.jupiter.api.Test;

class EdgeRefTest
{
  /** Records what a listener hears. */
  static class Recorder implements EdgeSplitListener
  {
    /**
     * Entries are appended in the order that the callbacks arrive.
     */
    ArrayList heard = new ArrayList();

    public void copyFlagsToEdges( Edge old, Edge[] newEdges ) { heard.add( "split " + newEdges.length ); }
    public void mergeEdgeFlags( Edge[] olds, Edge new_ ) { heard.add( "merge" ); }
    /**
     * The recorded text shows whether the first new face is null before the split and whether the
     * second is set afterwards.
     */
    public void beforeEdgeSplit( Edge edge, NodeRef[] oldFaces, NodeRef[] newFaces ) { heard.add( "before " + ( newFaces[0] == null ) ); }
    public void afterEdgeSplit( Edge edge, NodeRef[] oldFaces, NodeRef[] newFaces ) { heard.add( "after " + ( newFaces[1] != null ) ); }
  }

  static int size( NodeRef face )
  {
    // A face's size is the number of edges on its boundary.
    return face.edges().size();
  }

  @Test
  void splittingAnEdgeOrAFaceKeepsTheFacesConsistentAndListenersHearEachSplit()
  {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    EdgeRef ref = new EdgeRef( g );
    Edge ab = g.createEdge( a, b ), bc = g.createEdge( b, c ), ca = g.createEdge( c, a );
    ref.registerEdge( ab );
    ref.registerEdge( bc );
    ref.registerEdge( ca );
    ref.computeFaces();
    // A triangle has one inner face and one outer face.
    assertEquals( 2, ref.getFaces().size() );
    assertTrue( ref.isPlanar() );
    // The reverse of ab lies on the outer side, and marking it makes its face the outer face.
    ref.markOuterEdge( ref.getReverse( ab ) );
    NodeRef outer = ref.getOuterFace();

    Recorder recorder = new Recorder();
    ref.addSplitListener( recorder );
    Edge[] pieces = ref.splitEdge( ab );
    Node m = pieces[0].getTarget();
    assertEquals( a, pieces[0].getSource() );
    assertEquals( b, pieces[1].getTarget() );
    assertFalse( g.contains( ab ) );
    assertEquals( 2, ref.getFaces().size() );
    assertTrue( ref.isPlanar() );
    // The split face is bounded by a-m, m-b, b-c and c-a, which gives 4 edges.
    assertEquals( 4, size( ref.getFace( pieces[0] ) ) );
    assertSame( ref.getFace( pieces[0] ), ref.getFace( pieces[1] ) );
    assertSame( outer, ref.getOuterFace() );
    // The reverse of the second piece must still border the outer face.
    assertSame( outer, ref.getFace( ref.getReverse( pieces[1] ) ) );

    // a chord m -> c through the inner face splits it into two triangles
    NodeRef inner = ref.getFace( pieces[0] );
    Edge chord = g.createEdge( m, c );
    ref.registerEdge( chord );
    NodeRef[] split = ref.splitFace( inner, chord, pieces[0], bc );
    assertEquals( 3, ref.getFaces().size() );
    assertTrue( ref.isPlanar() );
    assertSame( split[0], ref.getFace( chord ) );
    assertSame( split[1], ref.getFace( ref.getReverse( chord ) ) );
    assertEquals( 3, size( split[0] ) );
    // The square a-m-b-c is divided into two triangles, each with 3 edges.
    assertEquals( 3, size( split[1] ) );
    assertSame( outer, ref.getOuterFace() );

    // the faces rebuilt from the cyclic order are the same
    ref.computeFaces();
    assertEquals( 3, ref.getFaces().size() );
    assertTrue( ref.isPlanar() );
    // The outer face runs along the reverses of a-m, m-b, b-c and c-a.
    assertEquals( 4, size( ref.getOuterFace() ) );

    ref.removeSplitListener( recorder );
    ref.splitEdge( bc );
    // Only the first splitEdge was heard; the listener was removed before the second, and
    // splitFace added no entries.
    assertEquals( "[split 2, before true, after true]", recorder.heard.toString() );
  }

  @Test
  void aCyclicOrderWithTheWrongGenusOrAMissingReverseIsNotPlanar()
  {
    // K4 drawn with 0 in the middle; each row is the counter-clockwise order of a node's edges
    int[][] order = { { 1, 2, 3 }, { 2, 0, 3 }, { 3, 0, 1 }, { 1, 0, 2 } };
    Graph g = new Graph();
    Node[] n = new Node[4];
    for( int i = 0; i < 4; i++ ) n[i] = g.createNode();
    for( int i = 0; i < 4; i++ )
      for( int j : order[i] ) g.createEdge( n[i], n[j] );
    EdgeRef ref = new EdgeRef( g );
    for( int i = 0; i < 4; i++ )
      for( int j = i + 1; j < 4; j++ ) ref.linkEdges( n[i].getEdgeTo( n[j] ), n[j].getEdgeTo( n[i] ) );
    ref.computeFaces();
    // By Euler's formula, 4 nodes and 6 links need 2 - 4 + 6 = 4 faces.
    assertEquals( 4, ref.getFaces().size() );
    assertTrue( ref.isPlanar() );
    for( EdgeCursor ec = g.edges(); ec.ok(); ec.next() )
      assertNotSame( ref.getFace( ec.edge() ), ref.getFace( ref.getReverse( ec.edge() ) ) );

    // node 0 turned the other way round: 0->2 after 0->3
    g.moveEdge( n[0].getEdgeTo( n[2] ), n[0].getEdgeTo( n[3] ), n[2].getEdgeFrom( n[1] ), 0, 0 );
    ref.computeFaces();
    // Reversing node 0's order gives a face count that no longer fits a planar embedding.
    assertFalse( ref.isPlanar() );

    // an edge without a reverse
    g.moveEdge( n[0].getEdgeTo( n[2] ), n[0].getEdgeTo( n[1] ), n[2].getEdgeFrom( n[1] ), 0, 0 );
    ref.computeFaces();
    // Moving the edge back restores the planar order.
    assertTrue( ref.isPlanar() );
    // The new 0→1 edge is never linked to a reverse, so isPlanar fails.
    g.createEdge( n[0], n[1] );
    ref.computeFaces();
    assertFalse( ref.isPlanar() );
  }
}
