package app.routing;

/**
 * One way to separate two segments of a segment map: the second segment is put before the first.
 */
public class Separation
{
  private final Segment first;
  private final Segment second;
  private final SegmentMap map;

  public Separation( Segment first, Segment second, SegmentMap map )
  {
    this.first = first;
    this.second = second;
    this.map = map;
  }

  public void apply()
  {
    map.separate( second, first );
  }
}
