/*
 * Hands a callback pairs of overlapping axis-aligned rectangles from a list of Boundables by
 * sweeping along x. Each rectangle becomes a start event at its left edge and an end event at its
 * right edge, both sharing one Interval over its y range. Events are handled in sorted order: at a
 * start the interval first queries a fixed-size bucket tree of the y-intervals currently open and
 * is then inserted, and at an end it is removed. The tree and the events share the Interval
 * objects, whose node field links them to tree cells.
 */
package geom;

import java.util.Arrays;
import java.util.Comparator;

import app.core.Cursor;
import app.core.DoublyLinkedList;
import app.core.ListCell;
import app.util.Stopwatch;

/**
 * Finds intersections for a series of manhattan-aligned bounding
 * rectangles using an interval bucket tree.
 */

public class Relaxation {

  public static void reportOverlaps(DoublyLinkedList boundables,
      RelaxationCallback callback) {
    // Events are sorted by x; rectangles with negative width or height produce none.
    Event[] eventArray = buildSortedEvents(boundables);
    new Stopwatch();
    // The tree spans the lowest to highest y of all rectangles with non-negative height; with an
    // empty list the bounds stay at the extremes, but no events exist, so the tree is never
    // queried.
    double treeStart = Double.MAX_VALUE, treeEnd = -Double.MAX_VALUE;

    for (ListCell next = boundables.firstNode(); next != null; next = next
        .next()) {
      Boundable b = (Boundable) next.element();
      Rectangle2 rect = b.getBounds();
      double w = rect.height;
      if (w >= 0) { // ignore rectangles with negative height
        treeStart = Math.min(treeStart, rect.y);
        treeEnd = Math.max(treeEnd, rect.y + w);
      }
    }
    Visitor tree = new IntervalTree(treeStart, treeEnd, BUCKET_COUNT);
    new Stopwatch();
    Event evt;
    for (int i = 0; i < eventArray.length; i++) {
      evt = eventArray[i];
      // Querying before inserting keeps an interval from being reported against itself; because a
      // start sorts ahead of an end at the same x, rectangles that only touch along a vertical
      // edge are still queried against each other.
      switch (evt.kind) {
      case EventKind.START:
        tree.query(evt.interval, callback);
        tree.insert(evt.interval);
        break;
      case EventKind.END:
        tree.remove(evt.interval);
        break;
      default:
        break;
      }
    }
  }

  public static void relax(DoublyLinkedList boundables, RelaxationCallback callback) { reportOverlaps(boundables, callback); }

  static final int BUCKET_COUNT = 15;

  /**
   * Fixed-depth bucket tree stored heap-style in an array: bucket b has children 2b+1 and 2b+2,
   * and with 15 buckets the first 7 are inner buckets and buckets 7 to 14 are leaves. An interval
   * is stored in the first bucket on its descent where it is not wholly on one side of the split
   * value, or else in the leaf it reaches.
   */
  static class IntervalTree implements Visitor {
    DoublyLinkedList[] intervals;
    /**
     * Free list of cells recycled from removed intervals; each free cell's element holds the next
     * free cell instead of an Interval.
     */
    ListCell pending; // single-linked list of available cells
    final double low, high, width;
    final int half;

    IntervalTree(double start, double end, int depth) {
      intervals = new DoublyLinkedList[depth];
      for (int i = 0; i < intervals.length; i++)
        intervals[i] = new DoublyLinkedList();
      this.low = start;
      this.high = end;
      this.width = end - start + 1;
      half = intervals.length / 2;

    }

    /**
     * The descent must match remove exactly, since remove unlinks the cell from the bucket it
     * recomputes from the same low, high and interval bounds.
     */
    public void insert(Interval newInterval) {
      int bucket = 0;
      double itStart = low;
      double itEnd = high;
      while (bucket < half) {
        // The split value is half the length of the current range, and the range narrows on each
        // step down.
        double center = 0.5 * (itEnd - itStart);
        if (newInterval.high < center) {
          // descend into left interval
          bucket = (2 * bucket) + 1;
          itEnd = center;
        } else if (newInterval.low > center) {
          // descend into right interval
          bucket = (2 * bucket) + 2;
          itStart = center;
        } else
          break;
      }
      // Reuses a freed cell when one exists by popping it off the free list, otherwise allocates a
      // new cell; either way the cell is kept in newInterval.node for removal.
      if (pending != null) {
        ListCell next = (ListCell) pending.element();
        pending.setElement(newInterval);
        intervals[bucket].linkLast(pending);
        newInterval.node = pending;
        pending = next;
      } else
        newInterval.node = intervals[bucket]
            .addLast(newInterval);
    }

    public void remove(Interval i) {
      int bucket = 0;
      double dStart = low;
      double dEnd = high;
      while (bucket < half) {
        double center = 0.5 * (dEnd - dStart);
        if (i.high < center) {
          bucket = (2 * bucket) + 1;
          dEnd = center;
        } else if (i.low > center) {
          bucket = (2 * bucket) + 2;
          dStart = center;
        } else
          break;
      }
      // After this step i.node is a free cell whose element is the previous free-list head.
      intervals[bucket].unlink(i.node);
      i.node.setElement(pending);
      pending = i.node;
    }

    /**
     * Walks from a bucket toward the leaves along the side or sides the query interval falls on,
     * calling the callback with the query payload first and the stored payload second.
     */
    void reportRange(Interval interval,
        RelaxationCallback callback, int bucket, double dStart,
        double dEnd) {
      double center = 0.5 * (dEnd - dStart);
      ListCell next;
      Interval other;
      Object p = interval.payload;
      if (bucket < half) {
        if (interval.high < center) {
          // report overlapping intervals of this bucket
          next = intervals[bucket].firstNode();
          while (next != null) {
            other = (Interval) next.element();
            // Closed-interval test: [1,3] and [3,5] overlap because 3 >= 3 and 3 <= 5.
            if ((other.high >= interval.low)
                && (other.low <= interval.high))
              callback.report(p, other.payload);
            next = next.next();
          }
          // recurse with left interval
          reportRange(interval, callback, (2 * bucket) + 1, dStart,
              center);
        } else if (interval.low > center) {
          // report overlapping intervals of this bucket
          next = intervals[bucket].firstNode();
          while (next != null) {
            other = (Interval) next.element();
            if ((other.high >= interval.low)
                && (other.low <= interval.high))
              callback.report(p, other.payload);
            next = next.next();
          }
          // recurse with right interval
          reportRange(interval, callback, (2 * bucket) + 2, center,
              dEnd);
        } else {
          // report all
          next = intervals[bucket].firstNode();
          // When the query spans the split value, every interval in this bucket is reported
          // without the overlap test, and both children are searched.
          while (next != null) {
            callback.report(p, ((Interval) next.element())
                .payload);
            next = next.next();
          }
          reportRange(interval, callback, (2 * bucket) + 1, dStart,
              center);
          reportRange(interval, callback, (2 * bucket) + 2, center,
              dEnd);
        }
      } else {
        // report all bucket intervals within range
        next = intervals[bucket].firstNode();
        while (next != null) {
          other = (Interval) next.element();
          if ((other.high >= interval.low)
              && (other.low <= interval.high))
            callback.report(p, other.payload);
          next = next.next();
        }
      }
    }

    public void query(Interval i, RelaxationCallback c) {
      reportRange(i, c, 0, low, high);
    }
  }

  static interface Visitor {
    void insert(Interval i);

    void remove(Interval i);

    void query(Interval i, RelaxationCallback callback);
  }

  /** An object that carries an interval, as indexed by SegmentTree. */
  static interface SegmentHolder {
    Interval getSegment();
  }

  /**
   * The y range of one rectangle, with its Boundable as payload; node holds the list cell while
   * the interval is stored in the tree.
   */
  static class Interval {
    final double low, high;
    final int tag;

    Object payload;

    ListCell node;

    public Interval(double a, double b, Object payload) {
      low = a;
      high = b;
      tag = 0;
      this.payload = payload;
    }

    public Interval(double a, double b, Object payload, int tag) {
      low = a;
      high = b;
      this.tag = tag;
      this.payload = payload;
    }
  }

  /**
   * Orders by position, and at equal positions puts START before END.
   */
  static class EventComparator implements Comparator {

    public int compare(Object o1, Object o2) {
      Event e1 = (Event) o1;
      Event e2 = (Event) o2;
      if (e1.position < e2.position)
        return -1;
      if (e1.position > e2.position)
        return 1;
      if (e1.kind == EventKind.END && e2.kind == EventKind.START)
        return 1;
      if (e1.kind == EventKind.START && e2.kind == EventKind.END)
        return -1;
      return 0;
    }

    public boolean equals(Object o) {
      return false;
    }

  }

  static class Event implements EventKind {
    final double position;
    final int kind;
    final Interval interval;

    public Event(double v, int t, Interval interval) {
      this.interval = interval;
      position = v;
      kind = t;
    }

    public double getPosition() {
      return position;
    }

    public int getKind() {
      return kind;
    }

    public Interval getInterval() {
      return interval;
    }
  }

  interface EventKind {
    static final int START = 0;

    static final int END = 1;
  }

  public interface RelaxationCallback {
    public void report(Object a, Object b);
  }

  /**
   * Builds the same events as buildSortedEvents but sorts a linked list and returns it instead of
   * an array.
   */
  protected static DoublyLinkedList buildEvents(
      DoublyLinkedList boundables) {
    DoublyLinkedList events = new DoublyLinkedList();
    Cursor next = boundables.cursor();
    while (next.valid()) {
      Boundable b = (Boundable) next.current();
      Rectangle2 rect = b.getBounds();
      double h = rect.height;
      double w = rect.width;
      // A rectangle with negative width or height takes no part in the sweep.
      if ((h < 0) || (w < 0)) {
        next.next();
        continue;
      }

      // The interval covers y to y + height, while the event positions are x and x + width.
      Interval interval = new Interval(rect.y, rect.y + h, b);
      Event startEvent = new Event(rect.x, EventKind.START,
          interval);
      Event endEvent = new Event(rect.x + w, EventKind.END, interval);
      events.add(startEvent);
      events.add(endEvent);
      next.next();
    }
    events.sort(new EventComparator());
    return events;
  }

  static Event[] buildSortedEvents(DoublyLinkedList boundables) {
    DoublyLinkedList events = new DoublyLinkedList();
    Cursor next = boundables.cursor();
    while (next.valid()) {
      Boundable b = (Boundable) next.current();
      Rectangle2 rect = b.getBounds();
      double h = rect.height;
      double w = rect.width;
      if ((h < 0) || (w < 0)) {
        next.next();
        continue;
      }

      Interval interval = new Interval(rect.y, rect.y + h, b);
      Event startEvent = new Event(rect.x, EventKind.START,
          interval);
      Event endEvent = new Event(rect.x + w, EventKind.END, interval);
      events.add(startEvent);
      events.add(endEvent);
      next.next();
    }
    Event[] eventArray = new Event[events.size()];
    events.toArray(eventArray);
    Arrays.sort(eventArray, new EventComparator());
    return eventArray;
  }

}
