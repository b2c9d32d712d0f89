/*
 * Geometric helpers for label costs: overlap ratios between boxes, the cost of an edge segment
 * running through a label box, and distances between boxes, points and segments. All methods are
 * static and keep no state. segmentCost and boxDistance both use candidateAnchors to find where a
 * segment meets a box outline, and segmentCost also uses pointSegmentDistance.
 */
package app.edge.sampling;

import app.core.Cursor;
import app.core.DoublyLinkedList;
import geom.Point;
import geom.Rectangle2;
import geom.Segment;

class LabelCostCalculator {
  /**
   * Weights for the two terms of segmentCost: distance from the center counts 3, and length inside
   * the box counts 1.
   */
  private final static int FIRST_SIDE = 1;
  private final static int SIDE_COUNT = 3;

  /**
   * Returns the coverage of area of labels. If the labels are intersecting
   * with each other the overlapping area determines the coverage. Otherwise
   * if a label is completely within one other label the coverage is one.
   */
  static double overlapRatio(Rectangle2 bounds1, Rectangle2 bounds2) {
    // test if bounds2 is inside bounds or vice-versa or if they are equal
    if(bounds1.containsRectangle(bounds2) || bounds2.containsRectangle(bounds1) ||
       bounds2.equals(bounds1)) {
      return 1d;
    } else if(Rectangle2.intersects(bounds1,bounds2)) {
      Rectangle2 cutBox = intersection(bounds1,bounds2);
      double cutArea = cutBox.width * cutBox.height;
      // The larger of the two relative overlaps is returned. For example, a 10x10 box and a 20x10
      // box sharing a 5x10 strip give 50/100 = 0.5 and 50/200 = 0.25, so the result is 0.5.
      return Math.max(cutArea / (bounds1.width * bounds1.height), cutArea / (bounds2.width * bounds2.height));
    }
    return 0d;
  }

  /**
   * Meaningful only for intersecting boxes, as overlapRatio ensures; for disjoint boxes the width
   * or height comes out negative.
   */
  static Rectangle2 intersection(Rectangle2 bounds1, Rectangle2 bounds2) {
    double resX = Math.max(bounds1.x, bounds2.x);
    double resY = Math.max(bounds1.y, bounds2.y);

    double resWidth = Math.min(bounds1.x + bounds1.width, bounds2.x + bounds2.width);
    resWidth -= resX;
    double resHeight = Math.min(bounds1.y + bounds1.height, bounds2.y + bounds2.height);
    resHeight -= resY;
    return new Rectangle2(resX, resY, resWidth, resHeight);
  }

  static double segmentCost(Rectangle2 labelBox, Segment edge) {
    if(!edge.intersects(labelBox)) {
      return 0;
    }

    Point centerPoint = new Point(labelBox.x + labelBox.width * 0.5,
                                  labelBox.y + labelBox.height * 0.5);
    Segment svec = new Segment(centerPoint, labelBox.getLocation());
    // lmax is half the diagonal (center to top-left corner) and mlen is the full diagonal; they
    // normalise the two cost terms.
    double lmax = svec.length();
    double mlen = Math.sqrt(labelBox.width * labelBox.width +
                            labelBox.height * labelBox.height);
    
    // The part of the edge inside the box. It is the whole edge when the edge crosses no side, the
    // stretch from the enclosed end point to a single crossing, or the stretch between the first
    // two crossings.
    Point[] bendPoints = candidateAnchors(labelBox, edge);
    Segment bendEdge;
    if(bendPoints == null) {
      bendEdge = edge;
    } else if(bendPoints.length == 1) {
      Point lastPoint = labelBox.containsPoint(edge.getStart()) ? edge.getStart() : edge.getEnd();
      bendEdge = new Segment(lastPoint, bendPoints[0]);
    } else {
      bendEdge = new Segment(bendPoints[0], bendPoints[1]);
    }

    double lambda1 = 1 - (bendEdge.length() / mlen);
    double lambda2 = pointSegmentDistance(bendEdge, centerPoint) / lmax;

    // For example, a 40x30 box (diagonal 50, half 25) crossed through its center by a horizontal
    // edge has a 40-long inner piece. That gives lambda1 = 0.2 and lambda2 = 0, so the cost is
    // 0.2/4 = 0.05. Edges close to the center with long pieces inside cost least.
    return (SIDE_COUNT * lambda2 + FIRST_SIDE * lambda1) / (SIDE_COUNT + FIRST_SIDE);
  }

  /**
   * Collects crossings with the left, right, top and bottom sides in that order, then the corners
   * lying on the segment, so a corner hit can appear twice. Returns null when nothing is found.
   * Callers read the first entries, so the order matters.
   */
  private static Point[] candidateAnchors(Rectangle2 labelBox, Segment edge) {
    Point topLeft = labelBox.getLocation();
    Point bottomLeft = new Point(topLeft.x, topLeft.y + labelBox.getHeight());
    Point bottomRight = new Point(bottomLeft.x + labelBox.getWidth(), bottomLeft.y);
    Point topRight = new Point(bottomRight.x, topLeft.y);

    DoublyLinkedList points = new DoublyLinkedList();

    Point p = Segment.intersection(new Segment(topLeft, bottomLeft), edge);
    if (p != null) {
      points.add(p);
    }
    p = Segment.intersection(new Segment(topRight, bottomRight), edge);
    if (p != null) {
      points.add(p);
    }
    p = Segment.intersection(new Segment(topLeft, topRight), edge);
    if (p != null) {
      points.add(p);
    }
    p = Segment.intersection(new Segment(bottomLeft, bottomRight), edge);
    if (p != null) {
      points.add(p);
    }

    if (edge.containsPoint(topLeft)) {
      points.add(topLeft);
    }
    if (edge.containsPoint(topRight)) {
      points.add(topRight);
    }
    if (edge.containsPoint(bottomLeft)) {
      points.add(bottomLeft);
    }
    if (edge.containsPoint(bottomRight)) {
      points.add(bottomRight);
    }

    if (points.isEmpty()) {
      return null;
    }
    Point[] bendPoints = new Point[points.size()];
    int index = 0;
    for(Cursor cursor = points.cursor(); cursor.hasNext(); cursor.next()) {
      bendPoints[index++] = (Point)cursor.current();
    }
    return bendPoints;
  }


  static double boxDistance(Rectangle2 fixedBox, Rectangle2 movableBox) {
    if (Rectangle2.intersects(fixedBox, movableBox)) {
      return 0.0;
    }

    Point fixedCenter = new Point(fixedBox.getX() + fixedBox.getWidth() * 0.5, fixedBox.getY() + fixedBox.getHeight()*0.5);
    Point movableCenter = new Point(movableBox.getX() + movableBox.getWidth() * 0.5, movableBox.getY() + movableBox.getHeight()*0.5);

    Segment segment = new Segment(fixedCenter, movableCenter);

    // For example, 10x10 boxes at 0,0 and 20,0 have centers 5,5 and 25,5, meet the segment at 10,5
    // and 20,5, and so lie 10 apart.
    Point startPoint = candidateAnchors(fixedBox, segment)[0];
    Point anchor = candidateAnchors(movableBox, segment)[0];

    return Point.distance(startPoint, anchor);
  }
   
  /**
   * Zero for points inside the box; otherwise the smallest distance to any of the four sides.
   */
  static double pointDistanceToBox(Rectangle2 box, Point point) {
    if(box.containsPoint(point)) {
      return 0;
    }

    Point topLeft = box.getLocation();
    Point bottomLeft = new Point(topLeft.x, topLeft.y + box.getHeight());
    Point bottomRight = new Point(bottomLeft.x + box.getWidth(), bottomLeft.y);
    Point topRight = new Point(bottomRight.x, topLeft.y);
    double minDistance = Double.MAX_VALUE;
    minDistance = Math.min(minDistance, pointSegmentDistance(new Segment(topLeft, bottomLeft), point));
    minDistance = Math.min(minDistance, pointSegmentDistance(new Segment(topRight, bottomRight), point));
    minDistance = Math.min(minDistance, pointSegmentDistance(new Segment(topLeft, topRight), point));
    minDistance = Math.min(minDistance, pointSegmentDistance(new Segment(bottomLeft, bottomRight), point));
    return minDistance;
  }

  /**
   * Distance from a point to the closed segment: points before the start measure to the start,
   * points past the end measure to the end, and the rest measure to the line.
   */
  static double pointSegmentDistance(Segment path, Point point) {
    double x0 = path.getStart().x; double y0 = path.getStart().y;
    double x1 = path.getEnd().x; double y1 = path.getEnd().y;

    double Ax = x1-x0;
    double Ay = y1-y0;
    double Bx = point.getX()-x0;
    double By = point.getY()-y0;

    double projection = 0;

    double dot1 = Ax*Bx + Ay*By;

    // dot1 > 0 means the point lies beyond the start in the segment's direction.
    if(dot1 > 0) {
      // measure from the segment's end point instead
      Bx = Ax - Bx;
      By = Ay - By;

      double dot2 = Bx*Ax + By*Ay;
      if(dot2 <= 0) {
        projection = 0;
      } else {
        projection = dot2*dot2 / (Ax*Ax + Ay*Ay);
      }
    }
    // For example, segment 0,0 to 10,0 and point 4,3 give dot1 = 40, B = (6,-3), dot2 = 60 and
    // projection = 3600/100 = 36. With |B|² = 45, the result is 45 - 36 = 9, so the distance is 3.
    double lineLength2 = ((Bx*Bx+By*By) - projection);
    // Clamps small negative results from rounding, which would otherwise make the square root NaN.
    if(lineLength2 < 0) return 0;
    return Math.sqrt(lineLength2);
  }
}
