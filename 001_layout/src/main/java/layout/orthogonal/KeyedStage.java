package layout.orthogonal;

import java.util.ArrayList;
import java.util.List;

import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Segment;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import geom.Point;

/**
 * The default channel stage of {@link ChannelEdgeRouterStage}: routes the edges chosen by the
 * provider under its key, then puts the horizontal segments of each channel (segments whose
 * stretches overlap with no node between their lines) on tracks of their own with a
 * {@link ChannelAssigner}, spaced by the minimum distance and kept between the nodes above and
 * below. Only segments between two bends move, so the ports stay and the vertical neighbours
 * stretch; the vertical segments are left to the post stage.
 */
public class KeyedStage extends ChannelEdgeRouterStage.SelectedEdgesStage
{
  private static final double EPSILON = 0.001;

  public void setKey(Object key)
  {
    setSelectionKey(key);
  }

  public void doLayout(LayoutGraph graph)
  {
    super.doLayout(graph);
    assignHorizontalTracks(graph);
  }

  private void assignHorizontalTracks(LayoutGraph graph)
  {
    DataMap2 keyed = graph.getDataProvider(getSelectionKey());
    List segments = new ArrayList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.currentEdge();
      if (keyed != null && !keyed.getBool(e))
        continue;
      Point[] p = (Point[]) graph.getPathPoints(e).toArray(new Point[0]);
      // segment i runs from p[i] to p[i + 1]; both must be bends
      for (int i = 1; i + 2 < p.length; i++) {
        if (Math.abs(p[i].y - p[i + 1].y) < EPSILON && p[i].x != p[i + 1].x)
          segments.add(room(graph, new TrackSegment(e, i, p[i - 1], p[i], p[i + 1], p[i + 2])));
      }
    }
    // a channel: segments joined by overlapping stretches with no node between their lines there,
    // whose rooms between the nodes above and below have a part in common
    boolean[] done = new boolean[segments.size()];
    for (int i = 0; i < segments.size(); i++) {
      if (done[i])
        continue;
      List channel = new ArrayList();
      channel.add(segments.get(i));
      done[i] = true;
      double above = ((TrackSegment) segments.get(i)).above;
      double below = ((TrackSegment) segments.get(i)).below;
      for (int c = 0; c < channel.size(); c++) {
        TrackSegment s = (TrackSegment) channel.get(c);
        for (int j = 0; j < segments.size(); j++) {
          TrackSegment t = (TrackSegment) segments.get(j);
          if (!done[j] && Math.max(s.min, t.min) < Math.min(s.max, t.max) - EPSILON
              && !hasNodeBetween(graph, Math.max(s.min, t.min), Math.min(s.max, t.max), Math.min(s.y, t.y), Math.max(s.y, t.y))
              && Math.max(above, t.above) < Math.min(below, t.below)) {
            channel.add(t);
            done[j] = true;
            above = Math.max(above, t.above);
            below = Math.min(below, t.below);
          }
        }
      }
      if (channel.size() > 1)
        placeChannel(graph, channel, above, below);
    }
  }

  private boolean hasNodeBetween(LayoutGraph graph, double minX, double maxX, double minY, double maxY)
  {
    for (Segment nc = graph.nodes(); nc.ok(); nc.next()) {
      NodeLayout nl = graph.getLayout(nc.getHead());
      // a node that holds both lines (an end node both segments run through) is not between them
      if (nl.getX() < maxX && nl.getX() + nl.getWidth() > minX && nl.getY() < maxY
          && nl.getY() + nl.getHeight() > minY && (nl.getY() > minY || nl.getY() + nl.getHeight() < maxY))
        return true;
    }
    return false;
  }

  /** The room of the segment: the nodes over its stretch nearest above and below its line. */
  private TrackSegment room(LayoutGraph graph, TrackSegment s)
  {
    for (Segment nc = graph.nodes(); nc.ok(); nc.next()) {
      NodeLayout nl = graph.getLayout(nc.getHead());
      if (nl.getX() >= s.max || nl.getX() + nl.getWidth() <= s.min)
        continue;
      if (nl.getY() + nl.getHeight() <= s.y)
        s.above = Math.max(s.above, nl.getY() + nl.getHeight());
      else if (nl.getY() >= s.y)
        s.below = Math.min(s.below, nl.getY());
    }
    return s;
  }

  /**
   * Assigns the tracks once to learn their count, then again over the band that count needs
   * around the channel's lines, moved into the room left between the nodes above and below.
   */
  private void placeChannel(LayoutGraph graph, List channel, double above, double below)
  {
    double minY = Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (int i = 0; i < channel.size(); i++) {
      TrackSegment s = (TrackSegment) channel.get(i);
      minY = Math.min(minY, s.y);
      maxY = Math.max(maxY, s.y);
    }
    double mid = (minY + maxY) / 2;
    ChannelAssigner assigner = new ChannelAssigner(mid, mid);
    addSegments(assigner, channel);
    assigner.assignTracks();
    double half = (assigner.getTrackCount() - 1) * getMinimumDistance() / 2.0;

    // in a room too narrow for the tracks and the gaps, the gap shrinks to the tracks' even spacing
    double gap = Math.max(0, Math.min(Math.min(getMinimumDistanceToNode(), (below - above) / (assigner.getTrackCount() + 1)),
        Math.min(minY - above, below - maxY)));
    double lo = mid - half;
    double hi = mid + half;
    if (lo < above + gap) {
      hi += above + gap - lo;
      lo = above + gap;
    }
    if (hi > below - gap) {
      lo = Math.max(above + gap, lo - (hi - (below - gap)));
      hi = below - gap;
    }

    assigner.reset(lo, hi, ChannelAssigner.VERTICAL);
    addSegments(assigner, channel);
    assigner.assignTracks();
    for (int i = 0; i < channel.size(); i++) {
      TrackSegment s = (TrackSegment) channel.get(i);
      double coord = assigner.coordinateOf(s);
      DoublyLinkedList path = graph.getPathPoints(s.edge);
      Point start = (Point) path.nodeAt(s.index).getValue();
      Point end = (Point) path.nodeAt(s.index + 1).getValue();
      path.nodeAt(s.index).setValue(new Point(start.x, coord));
      path.nodeAt(s.index + 1).setValue(new Point(end.x, coord));
      graph.setPathPoints(s.edge, path);
    }
  }

  /**
   * Each end of a segment is given at the far end of the vertical segment joined there, so the
   * assigner sees on which side of the line each end leaves.
   */
  private void addSegments(ChannelAssigner assigner, List run)
  {
    for (int i = 0; i < run.size(); i++) {
      TrackSegment s = (TrackSegment) run.get(i);
      assigner.addSegment(s, s.start, s.end);
    }
  }

  private static class TrackSegment
  {
    final Edge edge;
    final int index;
    final double y;
    final double min;
    final double max;
    final Point start;
    final Point end;
    double above = -Double.MAX_VALUE;
    double below = Double.MAX_VALUE;

    TrackSegment(Edge edge, int index, Point before, Point from, Point to, Point after)
    {
      this.edge = edge;
      this.index = index;
      this.y = from.y;
      this.min = Math.min(from.x, to.x);
      this.max = Math.max(from.x, to.x);
      this.start = new Point(from.x, before.y);
      this.end = new Point(to.x, after.y);
    }
  }
}
