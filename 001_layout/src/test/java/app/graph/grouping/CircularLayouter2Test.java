/*
 * Checks that CircularLayouter2 puts every node on one circle around the centroid with equal
 * angular gaps, for a 4-cycle with a set spacing, for cliques K4 to K6 with defaults, and for a
 * node-ordered layout at a fixed radius. Each test lays out a fresh LabelList and then passes the
 * nodes to anglesAround. That helper asserts the common radius and returns sorted angles, so
 * differences between neighbouring entries are the gaps along the ring.
 */
package app.graph.grouping;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import app.core.Node;
import app.labellayout.LabelList;
import geom.Point;
import org.junit.jupiter.api.Test;

class CircularLayouter2Test
{
  @Test
  void fourNodesEndEquallySpacedOnTheCircleTheSpacingGives()
  {
    LabelList g = new LabelList();
    Node[] nodes = new Node[4];
    for( int i = 0; i < nodes.length; i++ )
    {
      nodes[i] = g.createNode();
      g.setSize( nodes[i], 30, 30 );
    }
    for( int i = 0; i < nodes.length; i++ )
    {
      g.createEdge( nodes[i], nodes[( i + 1 ) % nodes.length] );
    }
    CircularLayouter2 layouter = new CircularLayouter2();
    layouter.setNodeSpacing( 30 );
    layouter.doLayout( g );

    // four nodes of 30 plus spacing 30 make a circumference of 240
    double radius = 240 / ( 2 * Math.PI );
    // Four nodes each take 30 of width plus 30 of spacing, 60 apiece, so the circumference is 240
    // and the radius is 240 / (2 pi), about 38.197.
    assertEquals( radius, layouter.getComputedRadius(), 1e-9 );
    double[] angles = anglesAround( g, nodes, radius );
    for( int i = 0; i < angles.length; i++ )
    {
      // The last gap wraps around: angles[0] + 360 - angles[3]. This way the four gaps add up to
      // 360 and each must be 90.
      double gap = ( i + 1 < angles.length ? angles[i + 1] : angles[0] + 360 ) - angles[i];
      assertEquals( 90, gap, 1e-6 );
    }
  }

  @Test
  void completeGraphsK4ToK6EndEquallySpacedOnOneCircle()
  {
    // a clique leaves the node order no cycle once the edges between neighbours are hidden
    for( int n = 4; n <= 6; n++ )
    {
      LabelList g = new LabelList();
      Node[] nodes = new Node[n];
      for( int i = 0; i < n; i++ )
      {
        nodes[i] = g.createNode();
        g.setSize( nodes[i], 30, 30 );
        for( int j = 0; j < i; j++ )
        {
          g.createEdge( nodes[j], nodes[i] );
        }
      }
      CircularLayouter2 layouter = new CircularLayouter2();
      layouter.doLayout( g );

      // The default layouter is expected to give each 30-wide node the same 60 of arc as spacing
      // 30 above; for K5 that is 300 / (2 pi), about 47.75.
      double[] angles = anglesAround( g, nodes, n * 60 / ( 2 * Math.PI ) );
      // Only the n - 1 inner gaps are checked. If each is 360 / n, the wrapping gap is what is
      // left of 360, which is 360 / n as well.
      for( int i = 0; i + 1 < n; i++ )
      {
        assertEquals( 360.0 / n, angles[i + 1] - angles[i], 1e-6 );
      }
      // The edge count must be unchanged at n(n-1)/2, for example 15 for K6, so every edge the
      // layouter hides has to be back.
      assertEquals( n * ( n - 1 ) / 2, g.edgeCount() );
    }
  }

  @Test
  void nodeOrderedKeepsTheAngularOrderAndAFixedRadiusIsUsedAsSet()
  {
    LabelList g = new LabelList();
    Node[] nodes = new Node[5];
    // created in another order than they lie around the origin
    int[] slot = { 3, 0, 4, 1, 2 };
    for( int i = 0; i < nodes.length; i++ )
    {
      nodes[i] = g.createNode();
      g.setSize( nodes[i], 10, 40 );
      // Slot k sits at angle 2 pi k / 5 + 0.3 on a radius of 100. Node 1 therefore starts first in
      // angle and node 0 fourth.
      double a = 2 * Math.PI * slot[i] / nodes.length + 0.3;
      g.setCenter( nodes[i], 100 * Math.cos( a ), 100 * Math.sin( a ) );
    }
    for( int i = 1; i < nodes.length; i++ )
    {
      g.createEdge( nodes[0], nodes[i] );
    }
    CircularLayouter2 layouter = new CircularLayouter2();
    layouter.setNodeOrdered( true );
    layouter.setAutoRadius( false );
    layouter.setRadius( 70 );
    layouter.doLayout( g );

    // With the automatic radius off, the set value must come back exactly, so no tolerance is
    // given.
    assertEquals( 70, layouter.getComputedRadius() );
    double[] angles = anglesAround( g, nodes, 70 );
    Node[] byAngle = nodes.clone();
    Point c = RadialLayouterTest.centroid( g, nodes );
    // atan2 angles lie in (-pi, pi]. The sorted order can start anywhere around the ring, which is
    // why a rotation shift is found below.
    Arrays.sort( byAngle, ( m, n ) -> Double.compare( angleOf( g, m, c ), angleOf( g, n, c ) ) );
    Node[] bySlot = new Node[nodes.length];
    for( int i = 0; i < nodes.length; i++ )
    {
      // This inverts slot, so bySlot[k] is the node that started in slot k.
      bySlot[slot[i]] = nodes[i];
    }
    // the same cyclic order: one rotation of the slot order
    int shift = Arrays.asList( byAngle ).indexOf( bySlot[0] );
    for( int i = 0; i < nodes.length; i++ )
    {
      // A match under one rotation means the same counterclockwise order. A mirrored order would
      // fail here.
      assertSame( bySlot[i], byAngle[( i + shift ) % nodes.length] );
      // Five equal gaps of 360 / 5 = 72 degrees, with the last one wrapping as in the first test.
      assertEquals( 72, ( i + 1 < angles.length ? angles[i + 1] : angles[0] + 360 ) - angles[i], 1e-6 );
    }
  }

  static double angleOf( LabelList g, Node n, Point c )
  {
    return Math.atan2( g.getCenterY( n ) - c.getY(), g.getCenterX( n ) - c.getX() );
  }

  /** Checks that the centers lie at the radius from their centroid and returns their sorted angles. */
  static double[] anglesAround( LabelList g, Node[] nodes, double radius )
  {
    double cx = 0;
    double cy = 0;
    for( Node n : nodes )
    {
      // Each center is divided by the count before it is summed, which gives the plain mean of the
      // centers.
      cx += g.getCenterX( n ) / nodes.length;
      cy += g.getCenterY( n ) / nodes.length;
    }
    double[] angles = new double[nodes.length];
    for( int i = 0; i < nodes.length; i++ )
    {
      assertEquals( radius, new Point( cx, cy ).distanceTo( g.getCenter( nodes[i] ) ), 1e-6 );
      angles[i] = Math.toDegrees( Math.atan2( g.getCenterY( nodes[i] ) - cy, g.getCenterX( nodes[i] ) - cx ) );
    }
    Arrays.sort( angles );
    return angles;
  }
}
