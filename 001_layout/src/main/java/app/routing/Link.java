package app.routing;

import app.layout.split.SplitContext;

/**
 * A step of the compaction that works on the x and the y segment map of a split graph.
 */
public interface Link
{
  void apply( SplitContext graph, SegmentMap xSegments, SegmentMap ySegments );
}
