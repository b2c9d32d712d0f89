package app.routing;

/**
 * One way to keep two segments apart in a segment map: the first is put before the second.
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

  public SegmentMap getMap()
  {
    return map;
  }

  public void apply()
  {
    map.separate( first, second );
  }
}
