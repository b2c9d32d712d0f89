package geom;

/**
 * A border line: a step profile over one axis. It is a run of consecutive entries [x, y), each
 * carrying a value; positions run along the border and values measure across it. The entries
 * cover one unbroken range, which grows when a merge reaches beyond it. A value of
 * +/-Double.MAX_VALUE stands for open space: nothing bounds the line there.
 */
public class Segment2
{
  /** One interval [x, y) of the line with its value. */
  public static final class Entry
  {
    double x;
    double y;
    double value;
    Entry prev;
    Entry next;

    Entry(double x, double y, double value)
    {
      this.x = x;
      this.y = y;
      this.value = value;
    }

    /** The following entry, or null for the last one. */
    public Entry next()
    {
      return next;
    }
  }

  private Entry first;
  private Entry last;

  /** An unbounded line at the given value. */
  public Segment2(double value)
  {
    this(-Double.MAX_VALUE, Double.MAX_VALUE, value);
  }

  /** A line over [min, max) at the given value; min and max may be +/-Double.MAX_VALUE. */
  public Segment2(double min, double max, double value)
  {
    first = last = new Entry(min, max, value);
  }

  // ---- entries

  public Entry firstEntry()
  {
    return first;
  }

  public Entry lastEntry()
  {
    return last;
  }

  /** The entry after e, or null for the last one. */
  public Entry nextEntry(Entry e)
  {
    return e.next;
  }

  public Entry firstCell() { return firstEntry(); }
  public Entry lastCell() { return lastEntry(); }
  public Entry nextCell(Entry e) { return nextEntry(e); }

  /** Where the entry starts. */
  public double getX(Entry e)
  {
    return e.x;
  }

  /** Where the entry ends. */
  public double getY(Entry e)
  {
    return e.y;
  }

  public double getValue(Entry e)
  {
    return e.value;
  }

  public double entryPosition(Entry e) { return getX(e); }
  public double entryValue(Entry e) { return getValue(e); }

  // ---- merging

  /** Raises the line to value over [from, to): each part keeps the larger value. */
  public void add(double from, double to, double value)
  {
    merge(from, to, value, true);
  }

  public void vertical(double from, double to, double value) { add(from, to, value); }
  public void put(double from, double to, double value) { add(from, to, value); }

  /** Lowers the line to value over [from, to): each part keeps the smaller value. */
  public void insert(double from, double to, double value)
  {
    merge(from, to, value, false);
  }

  public void horizontal(double from, double to, double value) { insert(from, to, value); }

  /** Merges the other line into this one, keeping the larger value everywhere. */
  public void add(Segment2 other)
  {
    for (Entry e = other.first; e != null; e = e.next)
    {
      merge(e.x, e.y, e.value, true);
    }
  }

  public void extendTo(Segment2 other) { add(other); }
  public void setSegment(Segment2 other) { add(other); }
  public void setNext(Segment2 other) { add(other); }

  /** Merges the other line into this one, keeping the smaller value everywhere. */
  public void subtract(Segment2 other)
  {
    for (Entry e = other.first; e != null; e = e.next)
    {
      merge(e.x, e.y, e.value, false);
    }
  }

  public void addSegment(Segment2 other) { subtract(other); }

  /** Makes this line an equal copy of the other. */
  public void copyFrom(Segment2 other)
  {
    Entry from = other.first;
    first = last = null;
    for (Entry e = from; e != null; e = e.next)
    {
      append(new Entry(e.x, e.y, e.value));
    }
  }

  /**
   * Sets value over [from, to) where it is larger (max) or smaller (not max) than the line. A
   * range beyond the line first extends it with open space, so the new part takes the value.
   */
  private void merge(double from, double to, double value, boolean max)
  {
    if (!(from < to))
    {
      return;
    }
    final double open = max ? -Double.MAX_VALUE : Double.MAX_VALUE;
    if (from < first.x)
    {
      Entry e = new Entry(from, first.x, open);
      e.next = first;
      first.prev = e;
      first = e;
    }
    if (to > last.y)
    {
      append(new Entry(last.y, to, open));
    }
    for (Entry e = first; e != null && e.x < to; e = e.next)
    {
      if (e.y <= from || (max ? e.value >= value : e.value <= value))
      {
        continue;
      }
      if (e.x < from)
      {
        // the part before from keeps its value
        e = split(e, from);
      }
      if (e.y > to)
      {
        split(e, to);
      }
      e.value = value;
    }
    joinEqual();
  }

  /** Cuts e at pos; returns the new entry that starts at pos. */
  private Entry split(Entry e, double pos)
  {
    Entry rest = new Entry(pos, e.y, e.value);
    e.y = pos;
    rest.prev = e;
    rest.next = e.next;
    if (e.next != null)
    {
      e.next.prev = rest;
    }
    else
    {
      last = rest;
    }
    e.next = rest;
    return rest;
  }

  private void append(Entry e)
  {
    e.prev = last;
    e.next = null;
    if (last != null)
    {
      last.next = e;
    }
    else
    {
      first = e;
    }
    last = e;
  }

  /** Joins neighbours of equal value and drops empty entries while others remain. */
  private void joinEqual()
  {
    Entry e = first;
    while (e != null && e.next != null)
    {
      Entry n = e.next;
      if (n.value == e.value || !(n.x < n.y))
      {
        e.y = n.y > e.y ? n.y : e.y;
        unlink(n);
      }
      else if (!(e.x < e.y))
      {
        n.x = e.x;
        unlink(e);
        e = n;
      }
      else
      {
        e = n;
      }
    }
  }

  private void unlink(Entry e)
  {
    if (e.prev != null) e.prev.next = e.next; else first = e.next;
    if (e.next != null) e.next.prev = e.prev; else last = e.prev;
  }

  // ---- distances

  /**
   * The smallest gap from this line to the other, other's value minus this one's, over the
   * positions where both lines lie and neither is open. Double.MAX_VALUE where there is none.
   */
  public double distanceTo(Segment2 other)
  {
    double min = Double.MAX_VALUE;
    Entry a = first;
    Entry b = other.first;
    while (a != null && b != null)
    {
      if (Math.max(a.x, b.x) < Math.min(a.y, b.y) && !isOpen(a.value) && !isOpen(b.value))
      {
        min = Math.min(min, b.value - a.value);
      }
      // step past the entry that ends first
      if (a.y < b.y)
      {
        a = a.next;
      }
      else
      {
        b = b.next;
      }
    }
    return min;
  }

  public double overlapWith(Segment2 other) { return distanceTo(other); }
  public double projectOnto(Segment2 other) { return distanceTo(other); }
  public double gapTo(Segment2 other) { return distanceTo(other); }

  private static boolean isOpen(double v)
  {
    return v >= Double.MAX_VALUE || v <= -Double.MAX_VALUE;
  }

  // ---- extremes

  /** The largest value of the line. */
  public double getMax()
  {
    double max = first.value;
    for (Entry e = first.next; e != null; e = e.next)
    {
      max = Math.max(max, e.value);
    }
    return max;
  }

  public double getBottom() { return getMax(); }

  /** The smallest value of the line. */
  public double getTop()
  {
    double min = first.value;
    for (Entry e = first.next; e != null; e = e.next)
    {
      min = Math.min(min, e.value);
    }
    return min;
  }

  // ---- moves

  /** Moves the values by delta. */
  public void shift(double delta)
  {
    for (Entry e = first; e != null; e = e.next)
    {
      e.value += delta;
    }
  }

  public void translate(double delta) { shift(delta); }
  public void setOffsetX(double delta) { shift(delta); }
  public void setX(double delta) { shift(delta); }

  /** Moves the positions by delta. */
  public void setOffsetY(double delta)
  {
    for (Entry e = first; e != null; e = e.next)
    {
      e.x += delta;
      e.y += delta;
    }
  }

  public void setY(double delta) { setOffsetY(delta); }
}
