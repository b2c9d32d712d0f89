package app.layout.split;

import app.core.Node;

/**
 * A distance constraint between two nodes of the split graph along a direction. Type 1 is a
 * minimum distance, type 2 a maximum distance.
 */
public class EdgeConstraint
{
  private final Node source;
  private final Node target;
  private final EdgeDirection direction;
  private final int distance;
  private final int type;

  public EdgeConstraint( Node source, Node target, EdgeDirection direction, int distance, int type )
  {
    this.source = source;
    this.target = target;
    this.direction = direction;
    this.distance = distance;
    this.type = type;
  }

  public Node getSource()
  {
    return source;
  }

  public Node getTarget()
  {
    return target;
  }

  public EdgeDirection getDirection()
  {
    return direction;
  }

  public int getDistance()
  {
    return distance;
  }

  public int getType()
  {
    return type;
  }
}
