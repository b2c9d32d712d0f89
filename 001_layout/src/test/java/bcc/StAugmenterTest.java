/*
 * Builds a star in which sources p and q point up to m and m points up to sinks x and y. Then it
 * checks that StAugmenter adds edges until there is a single source and a single sink, while
 * keeping the embedding planar.
 */
package bcc;

import static org.junit.jupiter.api.Assertions.*;

import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import app.routing2.EdgeRef;
import org.junit.jupiter.api.Test;

class StAugmenterTest
{
  /**
   * Sources p and q at the bottom, m in the middle, sinks x and y at the top; each row of order
   * lists the neighbours of a node counter-clockwise.
   */
  static final String NAMES = "pqmxy";
  /**
   * Every node but m has m as its only neighbour, so the four connections become eight darts.
   */
  static final String[] ORDER = { "m", "m", "yxpq", "m", "m" };

  Graph g = new Graph();
  Node[] n = new Node[5];
  EdgeRef ref = new EdgeRef( g );
  EdgeOrientation orientation;

  Node node( char name )
  {
    return n[NAMES.indexOf( name )];
  }

  Edge dart( String ends )
  {
    // The result is the dart from the first letter to the second.
    return node( ends.charAt( 0 ) ).getEdgeTo( node( ends.charAt( 1 ) ) );
  }

  @Test
  void twoSourcesAndTwoSinksGetOneSourceAndOneSinkAndStayPlanar()
  {
    for( int i = 0; i < n.length; i++ ) n[i] = g.createNode();
    for( int i = 0; i < n.length; i++ )
      for( char c : ORDER[i].toCharArray() ) g.createEdge( n[i], node( c ) );
    orientation = new EdgeOrientation( ref );
    for( String up : new String[] { "pm", "qm", "mx", "my" } )
    {
      Edge e = dart( up );
      // The reverse dart is named by swapping the two letters.
      Edge r = dart( "" + up.charAt( 1 ) + up.charAt( 0 ) );
      ref.linkEdges( e, r );
      orientation.setKind( e, EdgeOrientation.KIND_FORWARD );
      orientation.setKind( r, EdgeOrientation.KIND_BACKWARD );
    }
    // first outgoing: the rightmost edge going up; first incoming: the leftmost edge coming in
    orientation.setFirstOutgoing( node( 'p' ), dart( "pm" ) );
    orientation.setFirstOutgoing( node( 'q' ), dart( "qm" ) );
    orientation.setFirstOutgoing( node( 'm' ), dart( "my" ) );
    orientation.setFirstIncoming( node( 'm' ), dart( "mp" ) );
    orientation.setFirstIncoming( node( 'x' ), dart( "xm" ) );
    orientation.setFirstIncoming( node( 'y' ), dart( "ym" ) );
    ref.computeFaces();
    // With 5 nodes and 4 connections the graph is a tree, so it has a single face: 4 - 5 + 2 = 1.
    ref.markOuterEdge( dart( "pm" ) );
    // Before augmenting there are two sources, p and q, and two sinks, x and y.
    assertFalse( orientation.hasSingleSourceAndSink() );

    StAugmenter augmenter = new StAugmenter( ref, orientation );
    // The timeout is preemptive, so an augment that never returns fails after 3 seconds instead of
    // hanging the run.
    org.junit.jupiter.api.Assertions.assertTimeoutPreemptively( java.time.Duration.ofSeconds( 3 ), () -> augmenter.augment() );

    assertTrue( orientation.hasSingleSourceAndSink() );
    assertTrue( ref.isPlanar() );
    // Two added edges are enough to take the graph from two sources and two sinks to one of each.
    assertEquals( 2, augmenter.getAddedEdges().size() );
    assertNotNull( augmenter.getGlobalSource() );
    assertNotNull( augmenter.getGlobalSink() );
    // The node's place in n gives its letter in NAMES, and that letter must be p or q.
    assertTrue( "pq".indexOf( NAMES.charAt( java.util.Arrays.asList( n ).indexOf( augmenter.getGlobalSource() ) ) ) >= 0 );
    assertTrue( "xy".indexOf( NAMES.charAt( java.util.Arrays.asList( n ).indexOf( augmenter.getGlobalSink() ) ) ) >= 0 );
  }
}
