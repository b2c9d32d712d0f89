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
    assertTrue( ca.distanceTo( cb ) > ra + rb, ca + " " + cb + " " + ra + " " + rb );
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
