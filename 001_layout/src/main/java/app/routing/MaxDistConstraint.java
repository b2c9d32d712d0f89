package app.routing;

/**
 * A maximum distance between two segments of one segment map.
 */
public class MaxDistConstraint
{
  public final Segment from;
  public final Segment to;
  public final int distance;

  public MaxDistConstraint( Segment from, Segment to, int distance )
  {
    this.from = from;
    this.to = to;
    this.distance = distance;
  }
}
