/*
 * Confines an organic layout to a region: a rectangle, circle or ellipse, an aspect ratio setting,
 * or NONE. apply configures the ForceController step listener of an OrganicLayouter and creates it
 * on first use. beforeLayout and afterLayout act on the graph directly. The shaped cages fit the
 * graph into a bounding rectangle before the layout; afterwards they either fit it again or pull
 * every node center toward the shape's center by one common factor derived from the node corners.
 * The private constructor means only the factory methods and NONE create instances.
 */
package layout.organic;

import app.core.Node;
import app.core.Segment;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.labellayout.NodeLayout;
import layout.organic2.ForceController;
import layout.organic2.ForceModel;
import layout.organic2.OrganicLayouter;
import y.c.h.BoundsFitter;

import java.awt.geom.Rectangle2D;
import java.util.List;

public abstract class OutputRestriction {


  /**
   * Reuses the first ForceController already among the layouter's step listeners, so applying
   * restrictions repeatedly to one layouter configures a single controller instead of adding more.
   */
  ForceController getOrAddCage(OrganicLayouter layouter) {
    for (ForceModel model : (List<ForceModel>) layouter.getStepListeners()) {
      if (model instanceof ForceController) {
        return (ForceController) model;
      }
    }
    ForceController controller = new ForceController();
    layouter.addStepListener(controller);
    return controller;
  }

  private OutputRestriction() {
  }

  /**
   * The controller gets the rectangle, and BoundsFitter fits the graph into the same rectangle
   * both before and after the layout.
   */
  static public OutputRestriction rectangularCage(final double x, final double y, final double w, final double h) {
    return new OutputRestriction() {
      void apply(OrganicLayouter layouter) {
        ForceController controller = getOrAddCage(layouter);
        controller.useRectangle(x, y, w, h);
      }

      void beforeLayout(LayoutListener listener, LayoutGraph graph) {
        confineToRectangle(graph, new Rectangle2D.Double(x, y, w, h));
      }

      void afterLayout(LayoutListener listener, LayoutGraph graph) {
        confineToRectangle(graph, new Rectangle2D.Double(x, y, w, h));
      }

      public String toString() {
        return "Rectangular Cage OutputRestriction x:" + x + " y:" + y + " w:" + w + " h:" + h;
      }
    };
  }

  /**
   * Before the layout the graph is fitted into the circle's bounding square; afterwards
   * confineNodes treats the circle as an ellipse with equal radii.
   */
  static public OutputRestriction circularCage(final double centerX, final double centerY,
                                               final double radius) {
    return new OutputRestriction() {
      void apply(OrganicLayouter layouter) {
        ForceController controller = getOrAddCage(layouter);
        controller.useCircle(centerX, centerY, radius);
      }

      void beforeLayout(LayoutListener listener, LayoutGraph graph) {
        confineToRectangle(graph, new Rectangle2D.Double(centerX - radius, centerY - radius,
                radius * 2, radius * 2));
      }

      void afterLayout(LayoutListener listener, LayoutGraph graph) {
        confineNodes(graph, centerX, centerY, radius, radius);
      }

      public String toString() {
        return "Circular Cage OutputRestriction center x:" + centerX + " center y:" + centerY
                + " radius:" + radius;
      }

    };
  }


  // Pulls all node centers towards the ellipse center by the smallest factor
  // that any node corner requires to lie inside the ellipse.
  static private void confineNodes(LayoutGraph graph, double centerX, double centerY,
                                   double radiusX, double radiusY) {

    // scale starts at 1 and only decreases, so nodes move only when some corner yields a factor
    // below 1.
    double scale = 1.0;

    for (Segment sc = graph.nodes(); sc.ok(); sc.next()) {

      Node n = sc.getHead();
      NodeLayout nl = graph.getNodeLayout(n);
      double w2 = nl.getWidth() * 0.5;
      double x = nl.getX() + w2;
      double h2 = nl.getHeight() * 0.5;
      double y = nl.getY() + h2;

      scale =
              Math.min(scale, overlapFraction(centerX, centerY, radiusX, radiusY, x, y, w2, h2));
      scale =
              Math.min(scale, overlapFraction(centerX, centerY, radiusX, radiusY, x, y, -w2, h2));
      scale =
              Math.min(scale, overlapFraction(centerX, centerY, radiusX, radiusY, x, y, w2, -h2));
      scale =
              Math.min(scale, overlapFraction(centerX, centerY, radiusX, radiusY, x, y, -w2, -h2));
      // A factor of 0 cannot get smaller, so the remaining nodes are not examined.
      if (scale == 0.0) {
        break;
      }
    }
    if (scale < 1.0) {
      for (Segment sc = graph.nodes(); sc.ok(); sc.next()) {
        NodeLayout nl = graph.getLayout(sc.getHead());
        double ww = nl.getWidth();
        double hh = nl.getHeight();
        double x = nl.getX() + ww * 0.5;
        double y = nl.getY() + hh * 0.5;
        // Example: with scale 0.6, a node centered 150 right of the ellipse center moves to 90
        // right of it; its size is unchanged.
        x = centerX + (x - centerX) * scale;
        y = centerY + (y - centerY) * scale;
        nl.setLocation(x - 0.5 * ww, y - 0.5 * hh);
      }
    }
  }

  // Works in coordinates where the ellipse is the unit circle; returns 1 if the
  // corner (x + ox, y + oy) is inside.
  static double overlapFraction(double cx, double cy, double rx, double ry,
                                double x, double y, double ox, double oy) {
    // (x1, y1) is the corner and (x0, y0) further down is the node center, both taken relative to
    // the ellipse center and divided by the radii.
    double x1 = (x + ox - cx) / rx;
    double y1 = (y + oy - cy) / ry;
    if (x1 * x1 + y1 * y1 <= 1) {
      return 1;
    }
    double x0 = (x - cx) / rx;
    double y0 = (y - cy) / ry;
    double len = Math.sqrt(x0 * x0 + y0 * y0);
    double dx = x1 - x0;
    double dy = y1 - y0;
    // p equals (x0, y0) and q equals (x1, y1); scaling the center offset by s moves the corner to
    // s * p + d, a point on the line through d parallel to p.
    double px = x1 - dx;
    double py = y1 - dy;
    double qx = dx + px;
    double qy = dy + py;
    double a = 1.0;
    double c = px * px + py * py;
    // b is the cross product of d and p, and D = c - b * b is non-negative exactly when that line
    // meets the unit circle, whose radius is a.
    double b = dx * qy - qx * dy;
    double D = a * a * c - b * b;
    if (D >= 0.0) {
      double sqrt = Math.sqrt(D);
      // (ix, iy) is the intersection on the side p points to, which equals s * p + d for the
      // wanted factor s.
      double ix = (b * py + px * sqrt) / c;
      double iy = (-b * px + py * sqrt) / c;
      double ex = ix - x1;
      double ey = -1.0 + a + iy - y1;
      // dist equals |s - 1| * len, so the result is s for s between 0 and 1 and is 0 once dist
      // reaches len. Example: a circle of radius 100 at the origin, center (150, 0), ox 10 and oy
      // 0 give 0.6, which puts the corner at 100.
      double dist = Math.sqrt(ex * ex + ey * ey);
      if (dist < len) {
        return (len - dist) / len;
      }
      return 0;
    } else {
      return 0;
    }
  }

  /**
   * x, y, w and h describe the ellipse's bounding box; afterLayout turns them into the center (x +
   * w/2, y + h/2) and the radii w/2 and h/2 for confineNodes.
   */
  static public OutputRestriction ellipticalCage(final double x, final double y, final double w, final double h) {
    return new OutputRestriction() {
      void apply(OrganicLayouter layouter) {
        ForceController controller = getOrAddCage(layouter);
        controller.useEllipse(x, y, w, h);
      }

      void beforeLayout(LayoutListener listener, LayoutGraph graph) {
        confineToRectangle(graph, new Rectangle2D.Double(x, y, w, h));
      }

      void afterLayout(LayoutListener listener, LayoutGraph graph) {
        confineNodes(graph, x + w * 0.5, y + h * 0.5, w * 0.5, h * 0.5);
      }

      public String toString() {
        return "Elliptical Cage OutputRestriction x:" + x + " y:" + y + " width:" + w + " height:" + h;
      }
    };
  }

  static void confineToRectangle(LayoutGraph graph, Rectangle2D.Double rect) {
    BoundsFitter.fit(graph, rect.x, rect.y, rect.width, rect.height);
  }

  /**
   * Only passes ar to the controller as its pull strength; the graph hooks keep their empty
   * defaults.
   */
  static public OutputRestriction aspectRatioCage(final double ar) {
    return new OutputRestriction() {
      void apply(OrganicLayouter layouter) {
        ForceController controller = getOrAddCage(layouter);
        controller.setPullStrength(ar);
      }

      public String toString() {
        return "Aspect Ratio OutputRestriction " + ar;
      }
    };
  }

  abstract void apply(OrganicLayouter layouter);

  void beforeLayout(LayoutListener listener, LayoutGraph graph) {
  }

  void afterLayout(LayoutListener listener, LayoutGraph graph) {
  }

  /**
   * Clears the controller's force, first adding a controller if the layouter has none.
   */
  public final static OutputRestriction NONE = new OutputRestriction() {
    void apply(OrganicLayouter layouter) {
      getOrAddCage(layouter).clearForce();
    }

    public String toString() {
      return "OutputRestriction.NONE";
    }
  };
}
