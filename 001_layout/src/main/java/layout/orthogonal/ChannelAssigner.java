package layout.orthogonal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import geom.Point;
import app.core.DoublyLinkedList;
import app.core.ListCell;

/**
 * Stacks segments into integer tracks with a sweep along x, then spreads the tracks evenly over
 * [minCoord, maxCoord]. In HORIZONTAL mode x and y are swapped on input, so segments are always
 * stored running along x with start.x <= end.x.
 */
public class ChannelAssigner
{
  private byte layoutMode;

  private Map segmentsByKey;
  private List segmentList;

  private double minCoord;
  private double midCoord;
  private double maxCoord;
  private int maxTrack;

  private Map channelByKey = new HashMap();
  private List channels = new ArrayList();
  private Map channelOfEdge = new HashMap();
  private Set keys = new HashSet();

  private boolean compactTracks = true;
  /**
   * When compactTracks is set, segments shorter than this along x all get track 0.
   */
  private double threshold = 0.5d;

  public static final byte HORIZONTAL = 0;
  public static final byte VERTICAL = 1;

  /**
   * Creates a new instance of ChannelAssigner that assigns routing tracks between
   * the <code>minCoord</code> and <code>maxCoord</code>. Gives the possibility to
   * either assign vertical or horizontal routing channels.
   */
  public ChannelAssigner(double minCoord, double maxCoord, byte direction)
  {
    segmentsByKey = new HashMap(11);
    segmentList = new ArrayList(62);
    reset(minCoord, maxCoord, direction);
  }

  /**
   * Creates a new instance of ChannelAssigner that assigns routing tracks between
   * the <code>minCoord</code> and <code>maxCoord</code>. The default for this
   * constructor is {@link #VERTICAL}.
   */
  public ChannelAssigner(double minCoord, double maxCoord)
  {
    this(minCoord, maxCoord, VERTICAL);
  }

  /**
   * (Re-)Initializes the channel assigner for a new round of track assignment.
   * Call this before calling <code>addSegment()</code> or <code>addChannelSegment()</code>
   * again.
   */
  public void reset(double minCoord, double maxCoord, byte layoutMode)
  {
    keys.clear();
    channelOfEdge.clear();
    channels.clear();
    channelByKey.clear();
    // The bounds may be passed in either order; midCoord comes out the same.
    this.minCoord = Math.min(minCoord, maxCoord);
    this.maxCoord = Math.max(minCoord, maxCoord);
    this.midCoord = (minCoord + maxCoord) / 2.0d;
    this.layoutMode = layoutMode;

    segmentsByKey.clear();
    segmentList.clear();
    // -1 means no track assigned yet, so the first placed segment gets track 0.
    maxTrack = -1;
  }

  /**
   * Registers a new segment in the channel assigner. Call this method after
   * <code>reset()</code> for each segment that is to be assigned a track.
   * @param segmentKey The key under which routing coordinates can be retrieved
   *   later.
   * @param start Start point of the segment.
   * @param end End point of the segment.
   * @see #reset(double, double, byte)
   */
  public void addSegment(Object segmentKey, Point start, Point end)
  {
    if (this.layoutMode == ChannelAssigner.HORIZONTAL) {
      start = Point.swapCoordinates(start);
      end = Point.swapCoordinates(end);
    }

    ChannelSegment segment;
    if (start.x > end.x)
      segment = new ChannelSegment(segmentKey, end, start);
    else
      segment = new ChannelSegment(segmentKey, start, end);

    // A key added twice replaces its map entry, but both segments stay in segmentList and both
    // take a track.
    segmentsByKey.put(segmentKey, segment);
    segmentList.add(segment);
    keys.add(segmentKey);
  }

  /**
   * Registers a new segment in the channel assigner. Call this method after
   * <code>reset</code> for each segment that is to be assigned a track. The
   * difference to <code>addSegment</code> is that several segments can be
   * assigned to a channel. All segments of the same channel will be assigned
   * the same track.
   * @param segmentKey The key under which routing coordinates can be retrieved
   *   later.
   * @param channel The channel to assign the segment to.
   * @param start Start point of the segment.
   * @param end End point of the segment.
   * @see #reset(double, double, byte).
   */
  public void addChannelSegment(Object segmentKey, Object channel, Point start,
      Point end)
  {
    if (this.layoutMode == ChannelAssigner.HORIZONTAL) {
      start = Point.swapCoordinates(start);
      end = Point.swapCoordinates(end);
    }

    // Segments of one channel are collected in a list that buildChannelSegments turns into one
    // combined segment. Their keys enter keys only at that point.
    DoublyLinkedList list = (DoublyLinkedList) channelByKey.get(channel);
    if (list == null) {
      list = new DoublyLinkedList();
      channelByKey.put(channel, list);
      channels.add(list);
    }
    if (start.x > end.x)
      list.add(new ChannelSegment(segmentKey, end, start));
    else
      list.add(new ChannelSegment(segmentKey, start, end));
    channelOfEdge.put(segmentKey, list);
  }

  /**
   * all keys of the registered segments
   */
  public Iterator keyIterator()
  {
    return keys.iterator();
  }

  /**
   * test to see if a segment was registered for the given key
   */
  public boolean containsKey(Object o)
  {
    return keys.contains(o);
  }

  /**
   * test to see if the given key maps to a segment instance
   */
  public boolean hasSegment(Object o)
  {
    // True only for a channel whose combined segment has been built by assignTracks.
    Object key = channelByKey.get(o);
    return key != null && segmentsByKey.containsKey(key);
  }

  public void assignTracks()
  {
    // Channel segments are built before sorting so that they take part in the sweep.
    if (channelByKey.size() > 0) {
      buildChannelSegments();
    }

    // sort segment after 4 types
    ChannelSegment[] segments = new ChannelSegment[segmentList.size()];
    double minx = Double.MAX_VALUE;
    double maxx = -Double.MAX_VALUE;
    for (int i = segmentList.size() - 1; i >= 0; --i) {
      segments[i] = (ChannelSegment) segmentList.get(i);
      maxx = Math.max(maxx, segments[i].end.x);
      minx = Math.min(minx, segments[i].start.x);
    }
    Arrays.sort(segments, new SegmentComparator());

    // place each segment after another into some track
    DoublyLinkedList sweep = new DoublyLinkedList();
    // Sentinels at the outer x bounds with height -1, so a segment overlapping nothing gets track
    // 0.
    sweep.addFirst(new ChannelPoint(minx, -1d));
    sweep.addLast(new ChannelPoint(maxx, -1d));
    for (int i = 0; i < segments.length; ++i) {
      placeSegment(sweep, segments[i]);
    }
  }

  /**
   * Each combined segment runs from the channel's leftmost start to its rightmost end. An end
   * takes the channel's smallest y if the segment giving that extreme has that end below midCoord,
   * otherwise the largest. With midCoord 50 and segments (0,10)-(5,80) and (3,80)-(9,90), the
   * result is (0,10)-(9,90).
   */
  private void buildChannelSegments()
  {
    // create the particular channel segments: determine leftmost and rightmost
    // point of a channel
    for (int i = channels.size() - 1; i >= 0; --i) {
      double minx = Double.MAX_VALUE;
      double maxx = -Double.MAX_VALUE;
      double midy = minx;
      double maxy = maxx;
      boolean bl = true;
      boolean tl = true;
      DoublyLinkedList channel = (DoublyLinkedList) channels.get(i);
      for (ListCell cell = channel.firstNode(); cell != null; cell = cell.next()) {
        ChannelSegment cs = (ChannelSegment) cell.getInfo();
        if (cs.start.y < midy)
          midy = cs.start.y;
        if (cs.end.y < midy)
          midy = cs.end.y;
        if (cs.start.y > maxy)
          maxy = cs.start.y;
        if (cs.end.y > maxy)
          maxy = cs.end.y;
        if (cs.start.x < minx) {
          minx = cs.start.x;
          byte type = cs.classify(midCoord);
          bl = (type == ChannelSegment.START_BELOW || type == ChannelSegment.BOTH_BELOW);
        }
        if (cs.end.x > maxx) {
          maxx = cs.end.x;
          byte type = cs.classify(midCoord);
          tl = (type == ChannelSegment.END_BELOW || type == ChannelSegment.BOTH_BELOW);
        }
        keys.add(cs.key);
      }
      Point start = new Point(minx, (bl) ? midy : maxy);
      Point end = new Point(maxx, (tl) ? midy : maxy);
      ChannelSegment segment = new ChannelSegment(channel, start, end);
      segmentsByKey.put(channel, segment);
      segmentList.add(segment);
    }
  }

  /**
   * Returns the coordinate in the layout coordinate system that was assigned to
   * the track of the segment with the given key.
   * @param key The key whose segment coordinate is returned.
   * @return The coordinate in the layout coordinate system that was assigned to a
   * routing channel.
   */
  public double coordinateOf(Object key)
  {
    // Tracks are spread evenly. With minCoord 0, maxCoord 100 and tracks 0 to 4, track 1 maps to
    // 25. A single track sits in the middle.
    if (maxTrack == 0)
      return (minCoord + maxCoord) * 0.5d;
    else
      return minCoord
          + ((double) getTrack(key) / (double) maxTrack * (maxCoord - minCoord));
  }

  public int getTrackCount()
  {
    return maxTrack + 1;
  }

  public int getTrack(Object key)
  {
    ChannelSegment cs = findSegment(key);
    return cs.track;
  }

  public int getTrackOfChannel(Object channel)
  {
    return getTrack(channelByKey.get(channel));
  }

  /**
   * The sweep holds points ordered by x, each carrying the highest track in use from its x to the
   * next point. The segment goes one above the highest height over its span.
   */
  private void placeSegment(DoublyLinkedList sweep, ChannelSegment channel)
  {
    // Short segments never enter the sweep, so they never push other segments up.
    if (compactTracks
        && Math.abs(channel.start.x - channel.end.x) < threshold) {
      channel.track = 0;
      maxTrack = Math.max(maxTrack, 0);
      return;
    }

    byte type = channel.classify(midCoord);
    ChannelPoint start = new ChannelPoint(channel.start.getX(),
        channel.start.getY(), type == ChannelSegment.START_BELOW
            || type == ChannelSegment.BOTH_BELOW);
    ChannelPoint end = new ChannelPoint(channel.end.getX(),
        channel.end.getY(), type == ChannelSegment.END_BELOW
            || type == ChannelSegment.BOTH_BELOW);
    ListCell lastCell = null;
    ListCell cell = sweep.firstNode();
    ChannelPoint sp = (ChannelPoint) cell.getInfo();
    double y = sp.getY();

    // The sentinel at maxx ends this walk, because every start.x <= end.x <= maxx.
    while (start.getX() > sp.getX()) {
      y = sp.getY();
      cell = cell.next();
      sp = (ChannelPoint) cell.getInfo();
    }
    lastCell = sweep.insertBefore(start, cell);
    double ypc = y;

    // Points up to end are removed. y becomes the highest height over the span, and ypc the height
    // that continues past end.
    while (end.getX() >= sp.getX()) {
      ypc = sp.getY();
      y = Math.max(ypc, y);

      sweep.unlink(cell);
      if ((cell = cell.next()) == null)
        break;
      sp = (ChannelPoint) cell.getInfo();
    }

    // look where the segment collides with the sweep
    if (lastCell.prev() != null
        && ((ChannelPoint) lastCell.prev().getInfo()).getX() + 5 > start.getX()
        && ((ChannelPoint) lastCell.prev().getInfo()).open != start.open) {
      if (lastCell.prev().prev() != null) {
        y = Math.max(y, ((ChannelPoint) lastCell.prev().prev()
            .getInfo()).getY());
      }
    }
    // As on the start side above, a neighbour point within 5 units of the end whose open flag
    // differs raises the segment to at least that point's height.
    if (lastCell.next() != null) {
      ChannelPoint tmp = (ChannelPoint) lastCell.next().getInfo();
      if (tmp.getX() - 5 < end.getX() && tmp.open != end.open) {
        y = Math.max(y, tmp.getY());
      }
    }

    // The start point now carries the new track, and the end point restores the height that held
    // after the segment.
    lastCell.setInfo(new ChannelPoint(channel.start.getX(), y + 1));
    sweep.insertAfter(new ChannelPoint(channel.end.getX(), ypc), lastCell);

    // The first segment over an empty sweep sees height -1 and gets track 0; a second one
    // overlapping it sees 0 and gets track 1.
    channel.track = (int) Math.round(y + 1);
    maxTrack = Math.max(maxTrack, channel.track);
  }

  private ChannelSegment findSegment(Object key)
  {
    // A key given to addChannelSegment resolves to its channel's combined segment. A key never
    // registered throws IllegalArgumentException.
    ChannelSegment cs = (ChannelSegment) segmentsByKey.get(key);
    if (cs == null) {
      Object c = channelOfEdge.get(key);
      if (c != null) {
        cs = (ChannelSegment) segmentsByKey.get(c);
      } else
        throw new IllegalArgumentException("No such key registered!");
    }
    return cs;
  }

  public boolean isCompactTracks()
  {
    return compactTracks;
  }

  public void setCompactTracks(boolean compactTracks)
  {
    this.compactTracks = compactTracks;
  }

  public double getThreshold()
  {
    return threshold;
  }

  public void setThreshold(double threshold)
  {
    this.threshold = threshold;
  }

  // little helper
  static class ChannelSegment
  {
    final static byte BOTH_BELOW = 0;

    final static byte START_BELOW = 1;

    final static byte END_BELOW = 2;

    final static byte BOTH_ABOVE = 3;

    Object key;

    Point start;

    Point end;

    int track;

    ChannelSegment(Object key, Point start, Point end)
    {
      this.key = key;
      this.start = start;
      this.end = end;
    }

    /**
     * A coordinate equal to y counts as above.
     */
    byte classify(double y)
    {
      if (start.y < y) {
        if (end.y < y)
          return BOTH_BELOW;
        else
          return START_BELOW;
      } else {
        if (end.y < y)
          return END_BELOW;
        else
          return BOTH_ABOVE;
      }
    }
  }

  // Segment Comparator
  private class SegmentComparator implements Comparator
  {
    /**
     * Orders by type BOTH_BELOW, START_BELOW, END_BELOW, BOTH_ABOVE, which is their numeric order.
     * Within BOTH_BELOW a segment nested in another comes first; within BOTH_ABOVE the enclosing
     * one does; disjoint ones go left to right. Remaining ties fall back to start x, then end x.
     */
    public int compare(Object o1, Object o2)
    {
      ChannelSegment cs1 = (ChannelSegment) o1;
      ChannelSegment cs2 = (ChannelSegment) o2;
      byte type1 = cs1.classify(midCoord);
      byte type2 = cs2.classify(midCoord);
      if (type1 != type2)
        return type1 - type2;
      switch (type1) {
        case ChannelSegment.BOTH_BELOW:
          if (cs1.start.x > cs2.start.x && cs1.end.x < cs2.end.x)
            return -1;
          else if (cs2.start.x > cs1.start.x && cs2.end.x < cs1.end.x)
            return 1;
          else if (cs1.end.x < cs2.start.x)
            return -1;
          else if (cs2.end.x < cs1.start.x)
            return 1;
          break;
        case ChannelSegment.START_BELOW:
          if (cs1.start.x > cs2.start.x && cs1.end.x > cs2.end.x)
            return -1;
          else if (cs2.start.x > cs1.start.x && cs2.end.x > cs1.end.x)
            return 1;
          else if (cs1.start.x == cs2.start.x)
            return (cs1.end.x > cs2.end.x) ? -1 : 1;
          else if (cs1.end.x == cs2.end.x)
            return (cs1.start.x > cs2.start.x) ? -1 : 1;
          else
            return (cs1.start.x <= cs2.start.x) ? -1 : 1;
        case ChannelSegment.END_BELOW:
          if (cs1.start.x < cs2.start.x && cs1.end.x < cs2.end.x)
            return -1;
          else if (cs2.start.x < cs1.start.x && cs2.end.x < cs1.end.x)
            return 1;
          else if (cs1.start.x == cs2.start.x)
            return (cs1.end.x < cs2.end.x) ? -1 : 1;
          else if (cs1.end.x == cs2.end.x)
            return (cs1.start.x < cs2.start.x) ? -1 : 1;
          else
            return (cs1.start.x >= cs2.start.x) ? -1 : 1;
        case ChannelSegment.BOTH_ABOVE:
          if (cs1.start.x < cs2.start.x && cs1.end.x > cs2.end.x)
            return -1;
          else if (cs2.start.x < cs1.start.x && cs2.end.x > cs1.end.x)
            return 1;
          else if (cs1.end.x < cs2.start.x)
            return -1;
          else if (cs2.end.x < cs1.start.x)
            return 1;
      }
      double dx = cs1.start.x - cs2.start.x;
      if (dx == 0) {
        dx = cs1.end.x - cs2.end.x;
        if (dx == 0) {
          dx = cs1.start.x - cs2.start.x;
          return (dx > 0) ? -1 : (dx < 0) ? 1 : 0;
        } else
          return (dx > 0) ? 1 : -1;
      }
      return (dx > 0) ? 1 : -1;
    }
  }

  /**
   * Sweep point. x is a position along the channel, y the track height from here to the next
   * point, and open tells whether the segment end it came from lies below midCoord.
   */
  private static class ChannelPoint extends java.awt.geom.Point2D.Double
  {
    boolean open;

    ChannelPoint(double x, double y)
    {
      this(x, y, true);
    }

    ChannelPoint(double x, double y, boolean open)
    {
      super(x, y);
      this.open = open;
    }
  }
}
