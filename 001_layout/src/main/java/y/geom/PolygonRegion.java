package y.geom;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * This class determines the region of a point with respect to a polygon,
 * i.e. whether the point lies <b>inside</b>, <b>outside</b> or <b>on</b> the polygon.
 * Points outside the bounding box of the polygon are outside.
 * Otherwise the point is tested against the segments of the polygon, and if it
 * lies on none of them the segments spanning the point in x-direction that lie
 * on one side of it are counted. An even count means the point is outside.
 */
public class PolygonRegion
{
  /**
   * These are the values findStartIndex returns: 0 for a non-negative turn at the smallest point,
   * 1 otherwise.
   */
  public static final int SAME_ORIENTATION = 0;

  public static final int CHANGED_ORIENTATION = 1;

  public static final int ON_REGION = 0;
  
  public static final int IN_REGION = 1;

  public static final int OFF_REGION = 2;

  
  
  /* the points of the polygon */
  private Object[] regionPoints;

  /* the segments from each point of the polygon to its neighbor */
  private Object[] regionNeighbors;

  /* the minimal point according to the x comparator */
  private Object minX;

  /* the maximal point according to the x comparator */
  private Object maxX;

  /* the minimal point according to the y comparator */
  private Object minY;

  /* the maximal point according to the y comparator */
  private Object maxY;

  /* the orientation (SAME or CHANGED) of this polygon */
  int orientation;

  /* kernel used for comparisons, segments and orientation tests */
  protected GeometryKernel kernel;

  /**
   * Creates a representation of the polygon that allows to decide whether a
   * point lies inside the polygon, outside the polygon or on the polygon.
   * @see #regionOf(Object)
   *
   * @param polygon the points of the polygon as an array.
   * @param orientation whether the orientation determined for the polygon is stored;
   * otherwise the orientation is SAME_ORIENTATION and the points are stored in
   * reverse order if the polygon's orientation is changed.
   */
  public PolygonRegion(
          Object[] polygon,
          boolean orientation,
          GeometryKernel kernel)
  {
    //the kernel to use
    this.kernel = kernel;

    //initialize the start
    int start = 0;

    //determine the orientation of the polygon
    if(orientation)
      this.orientation = findStartIndex(polygon);
    else
    {
      this.orientation = SAME_ORIENTATION;
      // With a negative turn the points are stored reversed below, so the stored polygon has the
      // orientation recorded as SAME_ORIENTATION.
      start = findStartIndex(polygon) == 1 ? 1 : 0;
    }

    int n = polygon.length;

    regionPoints = new Object[n];
    regionNeighbors = new Object[n];
    Object p;
    int i, index = 0;

    //the comparators used for the bounding box
    final Comparator c = this.kernel.getXComparator();
    final Comparator c1 = this.kernel.getYComparator();

    // The polygon must have at least one point; an empty array fails here and in findStartIndex.
    minX = polygon[0];
    maxX = polygon[0];
    minY = polygon[0];
    maxY = polygon[0];

    for(i = 0; i < n; i++)
    {
      p = polygon[i];

      //store the points reversed if the orientation is changed
      if(start != 0)
      {
        // For n = 4, polygon[0] goes to index 3 with a segment to polygon[3], which is stored at
        // index 0, so each segment still runs from a stored point to the next stored one.
        index = n - i - 1;
        regionPoints[index] = p;
        regionNeighbors[index] = this.kernel.createSegment(p, polygon[(i - 1 + n) % n]);
      }
      else
      {
        index = i;
        regionPoints[index] = p;
        regionNeighbors[index] = this.kernel.createSegment(p, polygon[(i + 1) % n]);
      }
      //determine the bounding box
      if(c.compare(p, minX) < 0)
        minX = p;
      if(c.compare(p, maxX) > 0)
        maxX = p;
      if(c1.compare(p, minY) < 0)
        minY = p;
      if(c1.compare(p, maxY) > 0)
        maxY = p;
    }
  }

  /**
   * Returns the region of the point.
   * @param p the point to be tested.
   * @return <b>IN_REGION</b> if p is in the polygon,
   * <b>OFF_REGION</b> if p is outside the polygon and
   * <b>ON_REGION</b> if p is on the polygon.
   */
  public int regionOf(Object p)
  {
    Object p1;

    //comparators to use
    Comparator c2 = kernel.getXComparator();
    Comparator c1 = kernel.getYComparator();

    //compare p with the bounding box
    int x1 = c2.compare(p, minX);
    int x2 = c2.compare(p, maxX);
    int y1 = c1.compare(p, minY);
    int y2 = c1.compare(p, maxY);

    // points outside of the bounding box are outside of the polygon
    if(x1 < 0 || x2 > 0 || y1 < 0 || y2 > 0)
      return OFF_REGION;

    // The boundary test runs before counting, so a point on a segment is never decided by parity.
    for(int i = 0; i < regionNeighbors.length; i++)
    {
      //check if ON_REGION
      if(kernel.contains(regionNeighbors[i], p))
        return ON_REGION;
    }

    //initialize the counter for the intersections
    int counter = 0;

    Object p0;

    //comparator to use for the segment end points
    Comparator c0 = kernel.getXComparator();

    //count the intersections
    for(int i = 0; i < regionNeighbors.length; i++)
    {
      p1 = regionNeighbors[i];

      p0 = kernel.getStart(p1);
      p1 = kernel.getEnd(p1);
      int op = c0.compare(p0, p1);

      // Segments with equal x at both ends are skipped; a point on one of them has already
      // returned ON_REGION. The half-open x range below lets a vertex shared by two counted
      // segments count only once.
      if(op != 0)
      {
        //order the end points
        if(op > 0)
        {
          Object t = p0;
          p0 = p1;
          p1 = t;
        }

        //check whether p lies between p0 (inclusive) and p1 (exclusive)
        if(c0.compare(p0, p) <= 0 && c0.compare(p, p1) < 0)
        {
          //count the segment if p0 p1 p has negative orientation
          int intrsct = kernel.compareOrientation(p0, p1, p);
          // The side that counts is fixed by the orientation sign, so the same side is used for
          // every segment.
          if(intrsct < 0)
          {
            counter++;
          }
        }
      }
    }

    //decide if counter is even(OFF_REGION) or not(IN_REGION)
    if((counter % 2) == 0)
      return OFF_REGION;
    else
      return IN_REGION;
  }

  /**
   * Returns 0 if p is on the polygon, otherwise 1 or -1 depending on
   * whether p is inside or outside and on the orientation.
   */
  public int locate(Object p)
  {
    int region = regionOf(p);
    switch(region)
    {
      case ON_REGION:
        return 0;
      case IN_REGION:
        // A changed orientation flips the sign: inside gives -1 and outside gives 1.
        return orientation == SAME_ORIENTATION ? 1 : -1;
      case OFF_REGION:
        return orientation == SAME_ORIENTATION ? -1 : 1;
      default:
        throw new RuntimeException("Illegal return value of regionOf: "+region);
    }
  }

  /**
   * Returns the non-null results of intersecting <it>p</it> with the segments
   * of the polygon.
   * The points aren't copied.
   */
  public Object[] pointsOnRegion(Object p)
  {
     ArrayList l = new ArrayList();
     Object o1;
     for(int i = 0; i < regionNeighbors.length; i++)
     {
       if((o1 = kernel.intersect(p, regionNeighbors[i])) != null)
         l.add(o1);
     }
     return l.toArray();
  }

  public int getOrientation()
  {
    return orientation;
  }

  /**
   * Determines the orientation of the polygon at its lexicographically
   * smallest point, using its predecessor and the following points until
   * an orientation test is not zero.
   * @return 0 if that orientation is non-negative, 1 otherwise.
   */
  protected int findStartIndex(Object[] points)
  {
    Object p, p1;
    //the lexicographically smallest point
    Object ls = points[0];
    int index = 0;
    int n = points.length;

    //the lexicographical comparator for this kernel
    Comparator c = kernel.getPointComparator();

    //find lexicographically smallest point
    for(int i = 1; i < n; i++)
    {
      p1 = points[i];
      // The strict comparison keeps the first of several equal smallest points.
      if(c.compare(p1, ls) < 0)
      {
        ls = p1;
        index = i;
      }
    }

    //p is the predecessor of ls
    p = points[index > 0 ? index - 1 : points.length - 1];
    int at;
    do
    {
      // The first triple repeats ls and is degenerate. The walk then continues forward, wrapping
      // with % n, until a non-zero turn or until it reaches the predecessor again, so an
      // all-collinear polygon ends with 0.
      p1 = points[index++ % n];

      at = kernel.compareOrientation(p, ls, p1);
    }
    while(at == 0 && p1 != p);

    // A zero result counts as non-negative and yields 0.
    if (at >= 0)
    {
      return 0;
    }
    else
    {
      return 1;
    }
  }
}
