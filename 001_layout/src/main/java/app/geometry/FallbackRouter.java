package app.geometry;

import java.util.ArrayList;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import flow.mincost.MinCostFlow;

/**
 * Computes the min cost flow with the general solver when MinCostFlowRouter's own search fails.
 * It keeps the capacities of the chains but not the restrictions of the chain groups.
 */
public class FallbackRouter implements RouteCostCalculator
{
  public int computeRouteCost( Graph n, Node start, Node end, DataMap caps, DataMap routing, int degree,
      ArrayList links, ArrayList vectors, DataMap left, DataMap right )
  {
    // Edges in no chain have capacity 0, as in MinCostFlowRouter.
    DataMap upper = n.createEdgeMap();
    for ( EdgeCursor ec = n.edges(); ec.ok(); ec.next() )
    {
      upper.setInt( ec.edge(), 0 );
    }
    for ( int i = 0; i < links.size(); i++ )
    {
      Chain chain = (Chain) links.get( i );
      for ( EdgeCursor ec = chain.edgeCursor(); ec.ok(); ec.next() )
      {
        upper.setInt( ec.edge(), chain.getCapacity() );
      }
    }
    AttributeAccessor supply = n.createNodeMap();
    for ( app.core.Segment nodes = n.nodes(); nodes.ok(); nodes.next() )
    {
      supply.setInt( nodes.node(), 0 );
    }
    supply.setInt( start, degree );
    supply.setInt( end, -degree );
    int cost = new MinCostFlow().solveWithDefaultLowerBounds( n, upper, caps, supply, routing, null );
    n.disposeNodeMap( supply );
    n.disposeEdgeMap( upper );
    return cost;
  }
}
