/*
 * Checks RadialLayouter with a node map registered under CONTEXT_KEY, in which nodes sharing a
 * value form one partition. After layout, each partition's nodes must lie on one circle around
 * their centroid. Any two circles must be apart, meaning the distance between centroids exceeds
 * the sum of their radii, and the last test also asks that node boxes do not overlap. The helpers
 * triangle and centroid build 30 x 30 triangles and average node centers; other tests in this
 * package use centroid too.
 */
package app.graph.grouping;

import static org.junit.jupiter.api.Assertions.*;

import app.core.AttributeAccessor;
import app.core.Node;
import app.labellayout.LabelList;
import geom.Point;
import org.junit.jupiter.api.Test;

class RadialLayouterTest
{
  @Test
  void twoTrianglesJoinedByAnEdgeEndOnTwoCirclesApart()
  {
    LabelList g = new LabelList();
    Node[] a = triangle( g );
    Node[] b = triangle( g );
    g.createEdge( a[0], b[0] );
    AttributeAccessor partition = g.createNodeMap();
    for( int i = 0; i < 3; i++ )
    {
      partition.set( a[i], "a" );
      partition.set( b[i], "b" );
    }
    // The layouter reads the partition from this data provider, so the key must be registered
    // before doLayout.
    g.addDataProvider( RadialLayouter.CONTEXT_KEY, partition );

    new RadialLayouter().doLayout( g );

    Point ca = centroid( g, a );
    Point cb = centroid( g, b );
    double ra = ca.distanceTo( g.getCenter( a[0] ) );
    double rb = cb.distanceTo( g.getCenter( b[0] ) );
    for( int i = 1; i < 3; i++ )
    {
      assertEquals( ra, ca.distanceTo( g.getCenter( a[i] ) ), 1e-6 );
      assertEquals( rb, cb.distanceTo( g.getCenter( b[i] ) ), 1e-6 );
    }
    assertTrue( ra > 0 && rb > 0 );
    // Centroid distance greater than ra + rb means the two circles neither touch nor overlap.
    assertTrue( ca.distanceTo( cb ) > ra + rb, ca + " " + cb + " " + ra + " " + rb );
  }

  @Test
  void anglesRootModeBalloonStrategyAndLabelStageKeepEachPartitionOnItsCircle()
  {
    LabelList g = new LabelList();
    Node[][] parts = { triangle( g ), triangle( g ), triangle( g ), triangle( g ) };
    AttributeAccessor partition = g.createNodeMap();
    for( int p = 0; p < parts.length; p++ )
    {
      // the triangles are placed apart first, so the angles have directions to follow
      for( int i = 0; i < 3; i++ )
      {
        partition.set( parts[p][i], Integer.valueOf( p ) );
        // Partition p starts near x = 200p, with y alternating between 0 and 100. Within a
        // triangle, nodes are offset by 20 in x and 30 in y.
        g.setCenter( parts[p][i], 200 * p + 20 * i, 100 * ( p % 2 ) + 30 * i );
      }
      if( p > 0 )
      {
        // Triangle 0's nodes 0, 1 and 2 each link to node 0 of triangles 1, 2 and 3. That makes 12
        // triangle edges plus 3 links, the 15 asserted below.
        g.createEdge( parts[0][p - 1], parts[p][0] );
      }
    }
    g.addDataProvider( RadialLayouter.CONTEXT_KEY, partition );
    // Every strategy value from STRATEGY_DEFAULT to STRATEGY_BALLOON inclusive runs on the same
    // graph. Each run starts from the positions the previous run left.
    for( byte strategy = RadialLayouter.STRATEGY_DEFAULT; strategy <= RadialLayouter.STRATEGY_BALLOON; strategy++ )
    {
      RadialLayouter layouter = new RadialLayouter();
      layouter.setStrategyType( strategy );
      layouter.setUseAngles( true );
      layouter.setLayoutMode( RadialLayouter.MODE_FIXED_ROOT );
      layouter.setLabelStageEnabled( true );
      layouter.doLayout( g );

      assertEquals( 15, g.edgeCount() );
      for( int p = 0; p < parts.length; p++ )
      {
        Point c = centroid( g, parts[p] );
        double r = c.distanceTo( g.getCenter( parts[p][0] ) );
        for( int i = 1; i < 3; i++ )
        {
          assertEquals( r, c.distanceTo( g.getCenter( parts[p][i] ) ), 1e-6 );
        }
        for( int q = 0; q < p; q++ )
        {
          Point d = centroid( g, parts[q] );
          // The same separation rule as in the first test, checked for every pair of the four
          // partitions.
          assertTrue( c.distanceTo( d ) > r + d.distanceTo( g.getCenter( parts[q][0] ) ), strategy + " " + p + " " + q );
        }
      }
    }
  }

  @Test
  void balloonRotatedStrategyPutsATwentyCyclePartitionOnOneRingInCycleOrder()
  {
    LabelList g = new LabelList();
    Node[] c = new Node[20];
    AttributeAccessor partition = g.createNodeMap();
    for( int i = 0; i < c.length; i++ )
    {
      c[i] = g.createNode();
      g.setSize( c[i], 30, 30 );
      partition.set( c[i], "c" );
    }
    for( int i = 0; i < c.length; i++ )
    {
      g.createEdge( c[i], c[( i + 1 ) % c.length] );
    }
    g.addDataProvider( RadialLayouter.CONTEXT_KEY, partition );
    RadialLayouter layouter = new RadialLayouter();
    layouter.setStrategyType( RadialLayouter.STRATEGY_BALLOON_ROTATED );
    layouter.doLayout( g );

    // the compact ring of the cycle: radius n * 60 / 2 pi, cycle neighbours are ring neighbours
    Point center = centroid( g, c );
    // Twenty 30-wide nodes at 60 of arc each give a circumference of 1200, so r is about 190.99
    // and neighbouring centers are about 59.75 apart.
    double r = 20 * 60 / ( 2 * Math.PI );
    for( int i = 0; i < c.length; i++ )
    {
      assertEquals( r, center.distanceTo( g.getCenter( c[i] ) ), 1e-6 );
      assertEquals( 2 * r * Math.sin( Math.PI / 20 ), g.getCenter( c[i] ).distanceTo( g.getCenter( c[( i + 1 ) % 20] ) ), 1e-6 );
    }
  }

  @Test
  void nodesWithoutAPartitionEachFormTheirOwn()
  {
    // a triangle partition with two unassigned nodes on one of its nodes
    LabelList g = new LabelList();
    Node[] t = triangle( g );
    AttributeAccessor partition = g.createNodeMap();
    for( int i = 0; i < 3; i++ )
    {
      partition.set( t[i], "t" );
    }
    g.addDataProvider( RadialLayouter.CONTEXT_KEY, partition );
    // These two nodes get no value in the partition map, since it was filled before they existed.
    Node[] all = { t[0], t[1], t[2], g.createNode(), g.createNode() };
    for( int i = 3; i < all.length; i++ )
    {
      g.setSize( all[i], 30, 30 );
      g.createEdge( t[0], all[i] );
    }

    new RadialLayouter().doLayout( g );

    assertEquals( 5, g.edgeCount() );
    Point c = centroid( g, t );
    double r = c.distanceTo( g.getCenter( t[0] ) );
    // two single-node partitions around the triangle's, on one radius
    assertEquals( c.distanceTo( g.getCenter( all[3] ) ), c.distanceTo( g.getCenter( all[4] ) ), 1e-6 );
    for( int i = 0; i < all.length; i++ )
    {
      if( i > 2 )
      {
        assertTrue( c.distanceTo( g.getCenter( all[i] ) ) > r );
      }
      for( int j = 0; j < i; j++ )
      {
        // Every pair of the five node boxes is checked, so the two extra nodes may not overlap the
        // triangle or each other.
        assertFalse( geom.Rectangle2.intersects( g.getNodeBox( all[i] ), g.getNodeBox( all[j] ) ), i + " " + j );
      }
    }
  }

  static Node[] triangle( LabelList g )
  {
    Node[] t = new Node[3];
    for( int i = 0; i < 3; i++ )
    {
      t[i] = g.createNode();
      g.setSize( t[i], 30, 30 );
    }
    g.createEdge( t[0], t[1] );
    g.createEdge( t[1], t[2] );
    g.createEdge( t[2], t[0] );
    return t;
  }

  static Point centroid( LabelList g, Node[] nodes )
  {
    double x = 0;
    double y = 0;
    for( Node n : nodes )
    {
      x += g.getCenterX( n ) / nodes.length;
      y += g.getCenterY( n ) / nodes.length;
    }
    return new Point( x, y );
  }
}
