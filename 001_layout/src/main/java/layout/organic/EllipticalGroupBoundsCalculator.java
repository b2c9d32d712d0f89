/*
 * Computes a group node's bounds as the box around an ellipse that encloses its content.
 * nodeBounds starts from a 1 by 1 ellipse at the center of the bounds computed by
 * AlignedNodeLayout and grows it with expandEllipse for each point of each node in
 * affectedEdges.nodes(). It then hands the ellipse's bounding box to insetBounds. The points come
 * from a ShapePointProvider found under SHAPE_POINT_PROVIDER_KEY, or from the node's four corners
 * when no provider gives a non-empty list.
 */
package layout.organic;

import app.core.DataMap2;
import app.core.EdgePath;
import app.core.Node;
import app.core.Segment;
import geom.Point;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import app.layout.grouping.AlignedNodeLayout;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class EllipticalGroupBoundsCalculator extends AlignedNodeLayout {

  /**
   * Key of the data provider whose value for a node is the ShapePointProvider used for that node.
   */
  final static public Object SHAPE_POINT_PROVIDER_KEY = "y.layout.organic.EllipticalGroupBoundsCalculator#SHAPE_POINT_PROVIDER_DPKEY";

  public Rectangle2D nodeBounds(LayoutGraph graph, Node group,
                                EdgePath affectedEdges) {
    DataMap2 pointProviderDPKey = graph.getDataProvider(SHAPE_POINT_PROVIDER_KEY);
    Rectangle2D space = super.nodeBounds(graph, group, affectedEdges);


    // Every expansion scales both radii by the same factor, so this ellipse, which starts as a
    // circle, remains a circle.
    Ellipse2D.Double e = new Ellipse2D.Double(space.getCenterX() - 0.5, space.getCenterY() - 0.5, 1, 1);
    for (Segment s = affectedEdges.nodes(); s.ok(); s.next()) {
      List points = null;
      ShapePointProvider pointProvider;
      // The chained assignments fall through to the corners when the provider map, the node's
      // provider or its point list is missing or empty.
      if (pointProviderDPKey != null
              && (pointProvider = (ShapePointProvider) pointProviderDPKey.get(s.getHead())) != null
              && (points = pointProvider.getPoints(graph, s.getHead())) != null
              && !points.isEmpty()) {
        for (int i = 0; i < points.size(); i++) {
          Point p = (Point) points.get(i);
          expandEllipse(e, p.x, p.y);
        }
      } else {
        // without a provider the four corners of the node are enclosed
        NodeLayout nl = graph.getNodeLayout(s.getHead());
        expandEllipse(e, nl.getX(), nl.getY());
        expandEllipse(e, nl.getX() + nl.getWidth(), nl.getY());
        expandEllipse(e, nl.getX(), nl.getY() + nl.getHeight());
        expandEllipse(e, nl.getX() + nl.getWidth(), nl.getY() + nl.getHeight());
      }
    }
    return insetBounds(graph, group, affectedEdges, e.getBounds2D());
  }

  // Grows the ellipse around its center until it contains the given point.
  void expandEllipse(Ellipse2D.Double e, double x, double y) {
    if (!e.contains(x, y)) {
      double hwidth = e.getWidth() / 2;
      double hheight = e.getHeight() / 2;
      double cx = e.getCenterX();
      double cy = e.getCenterY();
      // v is the point in coordinates where the ellipse is the unit circle, and len is its
      // distance from the center there.
      double vx = (x - cx) / hwidth;
      double vy = (y - cy) / hheight;
      double len = Math.sqrt(vx * vx + vy * vy);
      // After this, v is the point pulled back onto the current ellipse along the ray from the
      // center, so dx and dy come out as (len - 1) times each half axis.
      vx *= hwidth / len;
      vy *= hheight / len;
      double dx = (x - cx) / vx - 1;
      dx *= hwidth;
      double dy = (y - cy) / vy - 1;
      dy *= hheight;
      // Both radii become len times their old values, which puts the point on the new boundary.
      // Example: a 1 by 1 ellipse at (0,0) and the point (2,2) give len of about 5.66, so each
      // half axis grows from 0.5 to about 2.83.
      e.setFrame(e.getX() - dx, e.getY() - dy, e.getWidth() + 2 * dx, e.getHeight() + 2 * dy);
    }
  }

  public interface ShapePointProvider {
    List getPoints(LayoutGraph graph, Node node);
  }

  /**
   * Returns points on an ellipse 3 units larger than the node's box on every side, flattened with
   * flatness 3; only move-to and line-to endpoints are kept, so the closing segment adds no point.
   */
  public static final class EllipseShapePointProvider implements ShapePointProvider {
    public List getPoints(LayoutGraph graph, Node node) {
      NodeLayout nl = graph.getNodeLayout(node);
      Shape shape = new Ellipse2D.Double(nl.getX() - 3, nl.getY() - 3, nl.getWidth() + 6, nl.getHeight() + 6);
      PathIterator iter = shape.getPathIterator(null, 3);
      ArrayList points = new ArrayList(32);
      double[] coords = new double[6];
      while (!iter.isDone()) {
        switch (iter.currentSegment(coords)) {
          case PathIterator.SEG_LINETO:
          case PathIterator.SEG_MOVETO:
            points.add(new Point(coords[0], coords[1]));
            break;
        }
        iter.next();
      }
      return points;
    }
  }
}
