package y.geom;

/**
 * A segment of the geometry kernel between two homogeneous points.
 */
public class Edge
{
  private final HomogeneousPoint start;
  private final HomogeneousPoint end;

  public Edge(HomogeneousPoint start, HomogeneousPoint end)
  {
    this.start = start;
    this.end = end;
  }

  public HomogeneousPoint getStart()
  {
    return start;
  }

  public HomogeneousPoint getEnd()
  {
    return end;
  }
}
