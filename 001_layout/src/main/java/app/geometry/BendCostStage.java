package app.geometry;

import app.core.DataMap;
import app.core.Graph;
import app.layout.orthogonal.split.SplitStage;
import app.layout.split.EdgeDirection;
import app.layout.split.SplitContext;
import layout.orthogonal.route.RoutePlanner;

/**
 * A placement stage that gives the split graph the shape with the least bend cost, a bend of an
 * edge costing what the edge cost map holds for it.
 */
public class BendCostStage implements SplitStage
{
  protected SplitContext context;
  private DataMap edgeCosts;

  public void initialize( SplitContext context )
  {
    this.context = context;
  }

  /**
   * The cost of a bend on each edge of the split graph.
   */
  public void setEdgeCosts( DataMap edgeCosts )
  {
    this.edgeCosts = edgeCosts;
  }

  public void applyLayout()
  {
    Graph graph = context.getGraph();
    DataMap slots = graph.createEdgeMap();
    RoutePlanner planner = new RoutePlanner();
    planner.setContext( context );
    planner.setTargetMap( edgeCosts );
    planner.setTailMap( slots );
    planner.assign();
    context.assignEdges( slots, graph.getDefaultEdge(), EdgeDirection.DEFAULT );
    context.finish();
    context.commit();
    graph.disposeEdgeMap( slots );
  }
}
