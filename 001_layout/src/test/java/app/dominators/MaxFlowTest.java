/*
 * Runs a maximum flow on a four-node network and checks the result against its capacities. Every
 * edge's flow must lie between 0 and its capacity, flow must be conserved at the inner nodes a and
 * b, and everything arriving at t must add up to the flow value.
 */
package app.dominators;

import static org.junit.jupiter.api.Assertions.*;

import app.core.DataMap;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import org.junit.jupiter.api.Test;

class MaxFlowTest
{
  @Test
  void maximumFlowFillsTheCutAndIsConservedInside()
  {
    Graph g = new Graph();
    Node s = g.createNode(), a = g.createNode(), b = g.createNode(), t = g.createNode();
    DataMap caps = g.createEdgeMap(), flow = g.createEdgeMap();
    Edge sa = g.createEdge( s, a ), sb = g.createEdge( s, b ), ab = g.createEdge( a, b );
    Edge at = g.createEdge( a, t ), bt = g.createEdge( b, t );
    caps.setInt( sa, 3 );
    caps.setInt( sb, 2 );
    caps.setInt( ab, 1 );
    caps.setInt( at, 2 );
    caps.setInt( bt, 3 );

    // Both cuts come to 5: out of s, 3 + 2; into t, 2 + 3.
    assertEquals( 5, MaxFlow.computeMaxFlow( g, s, t, caps, flow ) );
    for( Edge e : g.getEdgeArray() )
    {
      assertTrue( flow.getInt( e ) >= 0 && flow.getInt( e ) <= caps.getInt( e ), e.toString() );
    }
    // Conservation at a: what enters over sa leaves over ab and at.
    assertEquals( flow.getInt( sa ), flow.getInt( ab ) + flow.getInt( at ) );
    // Conservation at b: what enters from s and a leaves over bt.
    assertEquals( flow.getInt( sb ) + flow.getInt( ab ), flow.getInt( bt ) );
    assertEquals( 5, flow.getInt( at ) + flow.getInt( bt ) );
  }
}
