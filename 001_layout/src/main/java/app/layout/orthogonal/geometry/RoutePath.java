package app.layout.orthogonal.geometry;

import app.core.Edge;
import app.core.EdgeList;

/**
 * A run of consecutive edges around a node, from one edge to another in the cyclic order, with
 * the number of steps the shape has to make between its first and its last edge and the penalty
 * of not keeping them.
 */
public class RoutePath
{
  private final EdgeList edges = new EdgeList();
  private int steps;
  private Integer penalty;

  public void addEdge( Edge e )
  {
    edges.add( e );
  }

  public EdgeList getEdges()
  {
    return edges;
  }

  public void setSteps( int steps )
  {
    this.steps = steps;
  }

  public int getSteps()
  {
    return steps;
  }

  public void setPenalty( Integer penalty )
  {
    this.penalty = penalty;
  }

  public Integer getPenalty()
  {
    return penalty;
  }
}
