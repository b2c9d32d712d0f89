package y.geom;

import java.util.Comparator;

/**
 * A Geometry that also knows segments: it orders points along each axis, builds segments and
 * tests orientation, containment and intersection.
 */
public interface GeometryKernel extends Geometry
{
  /** Orders points by x only. */
  Comparator getXComparator();

  /** Orders points by y only. */
  Comparator getYComparator();

  /** Orders points by x, then by y. */
  Comparator getPointComparator();

  Object createSegment(Object start, Object end);

  Object getStart(Object segment);

  Object getEnd(Object segment);

  /** 1 if r lies left of p->q, -1 if right of it, 0 if the three points are collinear. */
  int compareOrientation(Object p, Object q, Object r);

  /** Whether the point lies on the closed segment. */
  boolean contains(Object segment, Object point);

  /** The point itself where it lies on the segment, else null. */
  Object intersect(Object point, Object segment);
}
