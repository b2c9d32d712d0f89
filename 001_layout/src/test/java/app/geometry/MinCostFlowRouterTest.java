package app.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import org.junit.jupiter.api.Test;

class MinCostFlowRouterTest
{
  private final Graph net = new Graph();
  private final DataMap cost = net.createEdgeMap();
  private final ArrayList links = new ArrayList();

  private Edge arc( Node u, Node v, int capacity, int c )
  {
    Edge e = net.createEdge( u, v );
    cost.setInt( e, c );
    links.add( new Chain( new EdgeList( e ), capacity ) );
    return e;
  }

  @Test
  void shapeOfK4GivesEveryNodeFullCircleAndBendsOnlyWhereFacesNeedThem()
  {
    // K4 embedded with a, b, c on the outer face and d inside. The shape network gives each
    // angle one quarter turn in advance; the flow distributes the rest: a node of degree 3 has one
    // quarter turn left, an inner triangle has one too many, the outer face needs 2*3+4-3 = 7.
    Node s = net.createNode(), t = net.createNode();
    Node[] v = new Node[4];
    for( int i = 0; i < 4; i++ ) v[i] = net.createNode();
    Node outer = net.createNode();
    Node[] inner = { net.createNode(), net.createNode(), net.createNode() }; // abd, bcd, cad
    int[][] faceNodes = { { 0, 1, 3 }, { 1, 2, 3 }, { 2, 0, 3 } };

    Edge[][] angle = new Edge[4][4];
    for( int i = 0; i < 4; i++ ) arc( s, v[i], 1, 0 );
    for( int f = 0; f < 3; f++ )
    {
      arc( s, inner[f], 1, 0 );
      for( int i : faceNodes[f] ) angle[i][f] = arc( v[i], inner[f], 3, 0 );
      // each inner face borders the outer face along one edge and the next inner face along d's edge
      arc( inner[f], outer, 10, 1 );
      arc( outer, inner[f], 10, 1 );
      arc( inner[f], inner[( f + 1 ) % 3], 10, 1 );
      arc( inner[( f + 1 ) % 3], inner[f], 10, 1 );
    }
    for( int i = 0; i < 3; i++ ) angle[i][3] = arc( v[i], outer, 3, 0 );
    arc( outer, t, 7, 0 );

    DataMap flow = net.createEdgeMap();
    int bends = new MinCostFlowRouter().computeRouteCost( net, s, t, cost, flow, 7, links, new ArrayList(),
        net.createEdgeMap(), net.createEdgeMap() );

    assertEquals( 4, bends );
    for( int i = 0; i < 4; i++ )
    {
      int quarters = 0;
      for( Edge a : angle[i] )
      {
        if( a != null ) quarters += 1 + flow.getInt( a );
      }
      assertEquals( 4, quarters, "node " + i );
    }
  }

  @Test
  void whenTheChainGroupsLeaveNoWayTheFallbackSolvesWithoutThem()
  {
    // two unit paths s-x-t and s-y-t carry the flow of 2; the chain group over a and b then shuts
    // b, the restricted search finds no second path and the fallback routes both paths anyway
    Node s = net.createNode(), x = net.createNode(), y = net.createNode(), t = net.createNode();
    Edge a = net.createEdge( s, x ), b = net.createEdge( x, t );
    Edge c = arc( s, y, 1, 1 ), d = arc( y, t, 1, 1 );
    Edge z = arc( s, t, 0, 1 );
    cost.setInt( a, 1 );
    cost.setInt( b, 1 );
    EdgeList ab = new EdgeList( a );
    ab.add( b );
    Chain group = new Chain( ab, 1 );
    links.add( group );
    ArrayList groups = new ArrayList();
    groups.add( new ArrayList( java.util.List.of( group ) ) );
    DataMap left = net.createEdgeMap(), right = net.createEdgeMap();
    left.set( a, z );
    left.set( b, z );
    right.set( b, z );

    DataMap flow = net.createEdgeMap();
    assertEquals( 4, new MinCostFlowRouter().computeRouteCost( net, s, t, cost, flow, 2, links, groups, left, right ) );
    for( Edge e : new Edge[] { a, b, c, d } ) assertEquals( 1, flow.getInt( e ) );
    assertEquals( 0, flow.getInt( z ) );
  }
}
