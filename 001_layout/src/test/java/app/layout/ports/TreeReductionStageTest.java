/*
 * Tests for TreeReductionStage with a tree layouter as its core. The first test uses a triangle
 * and a listener as the next stage, checking that the extra edge is back in the graph before that
 * stage runs. The second checks that a TreeLayouter2 core keeps every edge direction when edges do
 * not all point away from one root. The third checks that two separate components are placed apart
 * and no edge from a to d is left behind.
 */
package app.layout.ports;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Edge;
import app.core.Node;
import app.labellayout.LabelList;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import org.junit.jupiter.api.Test;

class TreeReductionStageTest
{
  @Test
  void aTreeCoreLaysOutATreeWithAnExtraEdgeAndTheEdgeIsBackAfterwards()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    for( Node n : new Node[] { a, b, c } ) g.setSize( n, 20, 20 );
    g.createEdge( a, b );
    g.createEdge( a, c );
    // b→c turns the tree a→b, a→c into a triangle, so the stage has to set one edge aside.
    final Edge extra = g.createEdge( b, c );
    TreeReductionStage stage = new TreeReductionStage();
    stage.setCoreLayouter( new HVTreeLayouter() );
    final boolean[] seen = new boolean[1];
    // The listener runs as the next stage and records whether the extra edge belongs to the graph
    // it receives.
    stage.setNextStage( new LayoutListener()
    {
      public boolean canLayout( LayoutGraph graph ) { return true; }
      public void doLayout( LayoutGraph graph )
      {
        seen[0] = extra.getGraph() == graph;
      }
    } );
    stage.doLayout( g );
    assertTrue( seen[0], "the extra edge is back when the next stage runs" );
    assertEquals( 3, g.edgeCount() );
    // After the stage returns, the extra edge belongs to g again.
    assertSame( g, extra.getGraph() );
    // the tree layout placed the nodes apart
    assertNotEquals( g.getCenter( a ), g.getCenter( b ) );
    assertNotEquals( g.getCenter( b ), g.getCenter( c ) );
  }

  @Test
  void aTreeLayouter2CoreKeepsTheEdgesOfATreeWhoseEdgesDoNotAllPointAwayFromOneRoot()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    for( Node n : new Node[] { a, b, c } ) g.setSize( n, 30, 30 );
    // b has two incoming edges and a→c closes a triangle, so no orientation forms one rooted tree.
    Edge ab = g.createEdge( a, b ), cb = g.createEdge( c, b ), ac = g.createEdge( a, c );
    TreeReductionStage stage = new TreeReductionStage();
    stage.setCoreLayouter( new TreeLayouter2() );
    stage.doLayout( g );
    assertEquals( 3, g.edgeCount() );
    assertSame( b, ab.getTarget() );
    assertSame( b, cb.getTarget() );
    assertSame( c, ac.getTarget() );
    // Distinct centers for a and c show that the core really placed the nodes.
    assertNotEquals( g.getCenter( a ), g.getCenter( c ) );
  }

  @Test
  void twoComponentsAreLaidOutAndTheChainEdgeBetweenThemIsGoneAfterwards()
  {
    LabelList g = new LabelList();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    for( Node n : new Node[] { a, b, c, d } ) g.setSize( n, 20, 20 );
    g.createEdge( a, b );
    g.createEdge( c, d );
    TreeReductionStage stage = new TreeReductionStage();
    stage.setCoreLayouter( new HVTreeLayouter() );
    stage.doLayout( g );
    assertEquals( 2, g.edgeCount() );
    // The check looks for an edge from a to d and requires that none is left.
    assertNull( a.getEdgeTo( d ) );
    assertNotEquals( g.getCenter( a ), g.getCenter( c ) );
  }
}
