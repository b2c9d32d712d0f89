/*
 * Declares how a point is computed from a node layout and two coordinate pairs, plus two string
 * keys, built once at initialization, for the source side and the target side.
 */
package app.labellayout;

import geom.Point;

public interface IntersectionCalculator {
  public static final Object SOURCE_CALCULATOR_KEY = sourceCalculatorKey();
  public static final Object TARGET_CALCULATOR_KEY = targetCalculatorKey();

  public Point calculateIntersection(NodeLayout nodeLayout,
      double tx,
      double ty,
      double cx,
      double cy);

  static Object sourceCalculatorKey() {
    return "y.layout.IntersectionCalculator.SOURCE_INTERSECTION_CALCULATOR_DPKEY";
  }

  static Object targetCalculatorKey() {
    return "y.layout.IntersectionCalculator.TARGET_INTERSECTION_CALCULATOR_DPKEY";
  }
}
