package app.labellayout;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import app.core.Cursor;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import geom.Dimension2D;
import geom.Geometry;
import geom.LineSegment;
import geom.LineVector;
import geom.Point;
import geom.PointPath;
import geom.Rectangle2;

/**
 * This class provides several methods for layout adjustment and
 * general geometric / graph algorithms.
 *
 */
public class GraphLayoutUtils {

  /**
   * Left aligned rows.
   */
  public static final int LEFT = 1;

  /**
   * Right aligned rows.
   */
  public static final int RIGHT = 2;

  /**
   * Justified rows.
   */
  public static final int JUSTIFIED = 3;

  /**
   * Centered rows.
   */
  public static final int CENTER = 4;

  private static final double HALF = 0.5d;

  private static final PointPath EMPTY_PATH = new PointPath();
  private static final Point ORIGIN = Point.ORIGIN;

  /** 
   * Returns the euclidean distance of two nodes.
   * @param lgw the layout graph to work on. 
   * @param source the source node.
   * @param target the target node.
   * @return a double value indicating the distance of source and target.
   */  
  public static double distanceBetween(LayoutGraph lgw,
                                       Node source, Node target) {
    return Point.distance(lgw.getNodeX(source), lgw.getNodeY(source),
                          lgw.getNodeX(target), lgw.getNodeY(target));
  }

  /**
   * Returns the geometrical length of an edge.
   * @param lgw the layout graph to work on. 
   * @param e the edge to be measured. 
   * @return a double value indicating the length of the edge by summing up the euclidian length
   * of all edge segments.
   */
  public static double edgeLength(LayoutGraph lgw, Edge e) {
    // The length runs from the source point through every bend to the target point. Source (0,0),
    // bend (3,4) and target (3,10) give 5 + 6 = 11.
    Point last = lgw.getSourcePointAbs(e);
    double lastX = last.x;
    double lastY = last.y;
    EdgePath path = lgw.getPath(e);
    double ret = 0.0d;
    for (int i = 0; i < path.getPointCount(); i++) {
      Point p = path.getPoint(i);
      double x = p.x;
      double y = p.y;
      ret += Point.distance(lastX, lastY, x, y);
      lastX = x;
      lastY = y;
    }
    last = lgw.getTargetPointAbs(e);
    ret += Point.distance(lastX, lastY, last.x, last.y);
    return ret;
  }

  /**
   * Reverses the given edge path.
   * @param path the path to be reversed. 
   */
  public static void reversePath(EdgePath path) {
    // The points are copied out before clearPoints, which would otherwise discard them.
    if (path.getPointCount() > 0) {
      List list = new ArrayList(path.getPointCount());
      for (int i = path.getPointCount() - 1; i >= 0; i--) {
        list.add(path.getPoint(i));
      }
      path.clearPoints();
      for (int i = 0; i < list.size(); i++) {
        Point p = (Point)list.get(i);
        path.addPoint(p.getX(), p.getY());
      }
    }
    // Source and target points are swapped even when there are no bends.
    Point sp = path.getSourcePoint();
    path.setSourcePoint(path.getTargetPoint());
    path.setTargetPoint(sp);
  }

  /**
   * Resets all edge layouts to a default, including the port locations.
   * @param lgw the graph to reset
   */
  public static void resetAllEdgeLayouts(LayoutGraph lgw) {
    resetEdgeLayouts(lgw, true);
  }

  /**
   * Resets all edge layout to a default.
   * @param lgw the layout graph to work on
   * @param resetPortLocations if <code>true</code> all absolute source
   *                           and target port settings are reset, too.
   */
  public static void resetEdgeLayouts(LayoutGraph lgw,
                                      boolean resetPortLocations) {
    // The same shared empty path instance is passed for every edge.
    if (resetPortLocations) {
      EdgeCursor ec = lgw.getEdgeCursor();
      while (ec.ok()) {
        Edge edge = ec.edge();
        lgw.setSourcePoint(edge, ORIGIN);
        lgw.setTargetPoint(edge, ORIGIN);
        lgw.setBends(edge, EMPTY_PATH);
        ec.next();
      }
    } else {
      EdgeCursor ec = lgw.getEdgeCursor();
      while (ec.ok()) {
        lgw.setBends(ec.edge(), EMPTY_PATH);
        ec.next();
      }
    }
  }

  /**
   * Resets a single edge layout to a default, including the port locations.
   * @param lgw the layout graph to work on
   * @param edge the edge to be reseted
   */
  public static void resetEdgeLayout(LayoutGraph lgw, Edge edge) {
    lgw.setSourcePoint(edge, ORIGIN);
    lgw.setTargetPoint(edge, ORIGIN);
    lgw.setBends(edge, EMPTY_PATH);
  }

  /**
   * Cleans up all bend point lists of edges.
   * This method removes bend points that are either equal to the source or target
   * point or to their neighbor bend
   * in their associated bend point list.
   * @param lhi the layout graph to be cleaned up
   */
  public static void simplifyAllEdges(LayoutGraph lhi) {
    EdgeCursor ec = lhi.getEdgeCursor();
    while (ec.ok()) {
      Edge edge = ec.edge();
      simplifyEdge(lhi, edge);
      ec.next();
    }
  }

  /**
   * Cleans up the bend point list of an edge.
   * This method removes bend points that are either equal to the source or target
   * point or to their neighbor bend
   * in their associated bend point list.
   * 
   * @param lhi the layout graph to be cleaned up
   * @param edge the edge whose edge layout should be simplified
   */
  public static void simplifyEdge(LayoutGraph lhi, Edge edge) {
    // Nothing changes unless two consecutive points, starting with the source point, are equal, or
    // the last bend equals the target point.
    EdgePath path = lhi.getEdgePath(edge);
    Point last;
    boolean first = false;
    last = lhi.getSourcePointAbs(edge);
    if (path.getPointCount() > 0) {
      for (int i = 0; i < path.getPointCount(); i++) {
        Point curr = path.getPoint(i);
        if (last.equals(curr)) {
          first = true;
          break;
        }
        last = curr;
      }
      if (!first) {
        if (!last.equals(lhi.getTargetPointAbs(edge))) {
          return;
        }
      }
      DoublyLinkedList blist = lhi.getPathPoints(edge);
      Point a = (Point)blist.firstNode().getValue();
      // Compares each cell with its predecessor's value and unlinks equal ones. The cells from the
      // second one up to and including the last cell are examined.
      for (ListCell lc = blist.firstNode().next(); lc != null;
           lc = lc.next()) {
        if (lc.getValue().equals(a) && blist.size() > 2) {
          blist.unlink(lc);
        }
        a = (Point)lc.getValue();
      }
      lhi.setPathPoints(edge, blist);
    }
  }

  /**
   * Translates edge bends of an edge by a given amount.
   * @param lhi the layout graph to work on.
   * @param edge the edge whose edge layout should be translated
   * @param dx the amount of translation in x direction
   * @param dy the amount of translation in y direction
   */
  public static void translateEdgeBends(LayoutGraph lhi, Edge edge,
                                        double dx, double dy) {
    // Only the bends move. The path's source and target points are left as they are.
    EdgePath path = lhi.getEdgePath(edge);
    for (int i = path.getPointCount() - 1; i >= 0; i--) {
      Point p = path.getPoint(i);
      path.setPoint(i, p.x + dx, p.y + dy);
    }
  }

  /**
   * Translates edge bends of enumerated edges by a given amount.
   * @param lhi the layout graph to work on.
   * @param edges the edges whose edge bends are translated by a given amount.
   * @param dx the amount of translation in x direction
   * @param dy the amount of translation in y direction
   */
  public static void translateEdges(LayoutGraph lhi, EdgeCursor edges,
                                    double dx, double dy) {
    while (edges.ok()) {
      EdgePath path = lhi.getEdgePath(edges.edge());
      for (int i = path.getPointCount() - 1; i >= 0; i--) {
        Point p = path.getPoint(i);
        path.setPoint(i, p.x + dx, p.y + dy);
      }
      edges.next();
    }
  }

  /**
   * Translates the {@link NodeLayout} of a node by a given amount.
   * @param lhi the layout graph to work on.
   * @param node the node whose layout is tranlated by a given amount.
   * @param dx the amount of translation in x direction
   * @param dy the amount of translation in y direction
   */
  public static void translateNode(LayoutGraph lhi, Node node,
                                   double dx, double dy) {
    NodeLayout nl = lhi.getNodeLayout(node);
    nl.setLocation(nl.getX() + dx, nl.getY() + dy);
  }

  /**
   * Translates the {@link NodeLayout} of a cluster of nodes by a given amount.
   * @param lhi the layout graph to work on.
   * @param nc the nodes whose layouts are tranlated by a given amount.
   * @param dx the amount of translation in x direction
   * @param dy the amount of translation in y direction
   */
  public static void translateNodes(LayoutGraph lhi, Segment nc,
                                    double dx, double dy) {
    while (nc.ok()) {
      NodeLayout nl = lhi.getNodeLayout(nc.node());
      nl.setLocation(nl.getX() + dx, nl.getY() + dy);
      nc.next();
    }
  }

  /**
   * Translates node and edges of a cluster of nodes.
   * @param lhi the layout graph to work on.
   * @param edges the edges whose adjacent nodes but also the edges bends are translated by a given amount.
   * @param dx the amount of translation in x direction
   * @param dy the amount of translation in y direction
   */
  public static void translateEdgesWithNodes(LayoutGraph lhi, EdgeCursor edges,
                                             double dx, double dy) {
    // The set makes each node move once, even when several edges share it.
    Set nodes = new HashSet();
    while (edges.ok()) {
      Edge edge = edges.edge();
      nodes.add(edge.getSource());
      nodes.add(edge.getTarget());
      translateEdgeBends(lhi, edge, dx, dy);
      edges.next();
    }
    for (Iterator i = nodes.iterator(); i.hasNext(); ) {
      translateNode(lhi, (Node)i.next(), dx, dy);
    }
  }

  /**
   * Translates node and edges of a connected cluster of nodes.
   * This method translates the nodes, and the edge bends of all edges which 
   * are inside the cluster (i.e. both source and target nodes of am edge 
   * are containd in the cluster).
   * @param lhi the layout graph to work on.
   * @param nc the nodes whose edges and adjacent nodes are translated by a given amount.
   * @param dx the amount of translation in x direction
   * @param dy the amount of translation in y direction
   */
  public static void translateInnerEdges(LayoutGraph lhi, Segment nc,
                                         double dx, double dy) {
    Set nodes = new HashSet();
    while (nc.ok()) {
      translateNode(lhi, nc.node(), dx, dy);
      nodes.add(nc.node());
      nc.next();
    }
    // Edges with only one end in the cluster keep their bends unchanged.
    EdgeCursor edges = lhi.getEdgeCursor();
    while (edges.ok()) {
      Edge edge = edges.edge();
      if ((nodes.contains(edge.getSource()) &&
           (nodes.contains(edge.getTarget())))) {
        translateEdgeBends(lhi, edge, dx, dy);
      }
      edges.next();
    }
  }

  /**
   * Calculates the minimum rectangle that includes all specified nodes and all edges of a graph.
   * This method is equivalent to computing 
   * the union of the bounding boxes of <code>edges</code> and <code>nc</code>.
   * @param lhi the layout graph to work on.
   * @param nc the nodes.
   * @param edges the edges of the graph whoes edges are taken into account.
   * @return the bounds of all nodes and edges.
   * @see #getNodesBounds(LayoutGraph, Segment)
   * @see #getEdgesBounds(LayoutGraph, EdgeCursor)
   */
  public static Rectangle2D getNodesAndEdgesBounds(LayoutGraph lhi,
                                                   Segment nc,
                                                   EdgeCursor edges) {
    Rectangle2D nodeBounds = getNodesBounds(lhi, nc);
    Rectangle2D edgeBounds = getEdgesBounds(lhi, edges);
    // A negative width is the empty-cursor marker from the bounds methods. If both cursors are
    // empty, the (0,0,-1,-1) marker is returned.
    if (nodeBounds.getWidth() < 0) {
      return edgeBounds;
    }
    else if (edgeBounds.getWidth() < 0) {
      return nodeBounds;
    }
    nodeBounds.add(edgeBounds);
    return nodeBounds;
  }

  /**
   * Calculates the minimum rectangle that includes all specified nodes and all edges and optionally their labels of a graph.
   * @param lhi the layout graph to work on.
   * @param nc the nodes.
   * @param edges the edges of the graph whoes edges are taken into account.
   * @param includeLabels if <code>true</code> the node and edge labels are included, too.
   * @return the bounds of all nodes and edges.
   * @see #getNodesBounds(LayoutGraph, Segment)
   * @see #getEdgesBounds(LayoutGraph, EdgeCursor)
   */
  public static Rectangle2D getBoundsWithLabels(LayoutGraph lhi, Segment nc, EdgeCursor edges, boolean includeLabels) {
    Rectangle2D rect = getNodesAndEdgesBounds(lhi, nc, edges);
    if (includeLabels) {
      // The cursors were consumed by the bounds computation above, so they must support rewind.
      nc.rewind();
      while (nc.ok()) {
        LabelPlacement2[] nodeLabels = lhi.getNodeLabelLayouts(nc.node());
        NodeLayout nl = lhi.getNodeLayout(nc.node());
        if (nodeLabels != null && nodeLabels.length > 0) {
          for (int i = 0; i < nodeLabels.length; i++) {
            LabelModelProvider labelModel = nodeLabels[i].getLabelModel();
            Rectangle2 labelSize = nodeLabels[i].getSize();
            Point p = labelModel.getLabelPosition(labelSize, nl,
                nodeLabels[i].getModelParameter());
            // Each label adds its top-left corner, as placed by its model, and that corner plus
            // its size.
            rect.add(p.x, p.y);
            rect.add(p.x + labelSize.width, p.y + labelSize.height);
          }
        }
        nc.next();
      }
      edges.rewind();
      while (edges.ok()) {
        Edge e = edges.edge();
        EdgeLabelLayout[] edgeLabelLayouts = lhi.getEdgeLabelLayouts(e);
        EdgePath path = lhi.getEdgePath(e);
        NodeLayout sourceLayout = lhi.getNodeLayout(e.getSource());
        NodeLayout targetLayout = lhi.getNodeLayout(e.getTarget());
        if (edgeLabelLayouts != null && edgeLabelLayouts.length > 0) {
          for (int i = 0; i < edgeLabelLayouts.length; i++) {
            PortCandidateFinder labelModel = edgeLabelLayouts[i].getLabelModel();
            Rectangle2 labelSize = edgeLabelLayouts[i].getSize();
            Point p = labelModel.computePortPoint(labelSize, path, sourceLayout, targetLayout, edgeLabelLayouts[i].getModelParameter());
            rect.add(p.x, p.y);
            rect.add(p.x + labelSize.width, p.y + labelSize.height);
          }
        }
        edges.next();
      }
    }
    return rect;
  }

  /**
   * Calculates the minimum rectangle that includes all specified nodes.
   * @param lhi the layout graph to work on.
   * @param nc the nodes.
   * @return the bounds of all nodes.
   */
  public static Rectangle2D getNodesBounds(LayoutGraph lhi, Segment nc) {
    // An empty cursor gives width and height -1, which callers test for. The cursor is consumed.
    if (!nc.ok()) {return new Rectangle2D.Double(0, 0, -1, -1);}
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    NodeLayout nl;
    while (nc.ok()) {
      nl = lhi.getNodeLayout(nc.node());
      minX = Math.min(minX, nl.getX());
      minY = Math.min(minY, nl.getY());
      maxX = Math.max(maxX, nl.getX() + nl.getWidth());
      maxY = Math.max(maxY, nl.getY() + nl.getHeight());
      nc.next();
    }
    return new Rectangle2D.Double(minX, minY, (maxX - minX), (maxY - minY));
  }

  /**
   * Calculates the minimum rectangle that includes all edges.
   * @param lhi the layout graph to work on.
   * @param edges the edge cursor.
   * @return the bounds of all edges.
   */
  public static Rectangle2D getEdgesBounds(LayoutGraph lhi, EdgeCursor edges) {
    if (!edges.ok()) {return new Rectangle2D.Double(0, 0, -1, -1);}
    EdgePath path;
    Edge e;
    // The bounds are seeded with a real point rather than infinities, so an edge without bends
    // still gets a valid rectangle.
    Point p = lhi.getSourcePointAbs(edges.edge());
    double minX = p.x;
    double maxX = p.x;
    double minY = p.y;
    double maxY = p.y;
    while (edges.ok()) {
      e = edges.edge();
      path = lhi.getPath(e);
      for (int i = path.getPointCount() - 1; i >= 0; i--) {
        p = path.getPoint(i);
        minX = Math.min(minX, p.x);
        maxX = Math.max(maxX, p.x);
        minY = Math.min(minY, p.y);
        maxY = Math.max(maxY, p.y);
      }
      p = lhi.getSourcePointAbs(e);
      minX = Math.min(minX, p.x);
      maxX = Math.max(maxX, p.x);
      minY = Math.min(minY, p.y);
      maxY = Math.max(maxY, p.y);
      p = lhi.getTargetPointAbs(e);
      minX = Math.min(minX, p.x);
      maxX = Math.max(maxX, p.x);
      minY = Math.min(minY, p.y);
      maxY = Math.max(maxY, p.y);
      edges.next();
    }
    return new Rectangle2D.Double(minX, minY, (maxX - minX), (maxY - minY));
  }

  /**
   * For the whole graph set all source and target ports back to
   * the origin.
   * @param lhi the layout graph to work on.
   */
  public static void resetEdgePorts(LayoutGraph lhi) {
    Point p = Point.ORIGIN;
    EdgeCursor edges = lhi.getEdgeCursor();
    while (edges.ok()) {
      Edge e = edges.edge();
      lhi.setSourcePoint(e, p);
      lhi.setTargetPoint(e, p);
      edges.next();
    }
  }

  /**
   * Computes the path of an edge clipped at the bounds of its source and target node.
   * This method is equivalent to {@link #computeEdgePath(EdgePath,NodeLayout,NodeLayout,double)}
   * using 0.0 as the padding argument
   * @param e the edge layout to be adjusted to the specified node layouts.
   * @param source the node layout that represents the source node of this edge.
   * @param target the node layout that represents the target node of this edge.
   * @return the clipped path.
   */
  public static PointPath computeEdgePath(EdgePath e,
                                          NodeLayout source, NodeLayout target) {
    return computeEdgePath(e, source, target, 0);
  }

  public static PointPath computePath(LayoutGraph lhi, Edge e) {
    return computeEdgePath(lhi.getPath(e), lhi.getNodeLayout(e.getSource()), lhi.getNodeLayout(e.getTarget()));
  }

  /**
   * Computes the path of an edge clipped at the padded bounds of its source and target node.
   * It is allowed to specify different nodes for the <tt>source</tt> or <tt>target</tt> parameters of this method
   * that represent the source and target node but which might be a simplified image of the original node.
   * @param e the edge layout to be adjusted to the specified node layouts.
   * @param source the node layout that represents the source node of this edge.
   * @param target the node layout that represents the target node of this edge.
   * @param padding the padding added on each side of the layouts before computing the path.
   * @return the clipped path.
   */
  public static PointPath computeEdgePath(EdgePath e,
      NodeLayout source, NodeLayout target, double padding) {
    Point srcPos = new Point(source.getX() - padding, source.getY() - padding);
    Dimension2D srcSiz = new Dimension2D(source.getWidth() + 2 * padding,
                                         source.
                                         getHeight() + 2 * padding);

    Point tarPos = new Point(target.getX() - padding, target.getY() - padding);
    Dimension2D tarSiz = new Dimension2D(target.getWidth() + 2 * padding,
                                         target.
                                         getHeight() + 2 * padding);

    int k = 0; // index of first point outside the source
    int i;
    int l; // index of last point outside the target

    Vector pVec = new Vector(e.getPointCount() + 2);
    // The path's source and target points are offsets from the node centers. For a node at (10,20)
    // sized 40x30 with padding 0, the center is (30,35), and an offset of (5,0) gives (35,35).
    pVec.addElement(new Point(e.getSourcePoint().getX() + srcPos.getX() +
                              srcSiz.getWidth() / 2, e.getSourcePoint().getY() +
                              srcPos.getY() + srcSiz.getHeight() / 2));
    for (i = 0; i < e.getPointCount(); i++) {
      pVec.addElement(e.getPoint(i));
    }
    pVec.addElement(new Point(e.getTargetPoint().getX() + tarPos.getX() +
                              tarSiz.getWidth() / 2, e.getTargetPoint().getY() +
                              tarPos.getY() + tarSiz.getHeight() / 2));

    Point first = (Point)pVec.firstElement();
    Point last = (Point)pVec.lastElement();
    Vector tmp;

    // search for first bend outside of source
    while (isInsideBox(srcPos, srcSiz, (Point)pVec.elementAt(k))) {
      // the whole path is inside the source node
      if (++k == pVec.size()) {
        return new PointPath();
      }
    }
    // calculate the intersection point of the border of the source node
    // and the segment leaving it
    if (k > 0) {
      // When the path starts inside the source, the first output point is where the segment from
      // the last inside point to the first outside point crosses the source border.
      tmp = new Vector();
      tmp.addElement(intersectionPoint(srcPos, srcSiz,
                                       (Point)pVec.elementAt(k - 1),
                                       (Point)pVec.elementAt(k)));
    } else {
      tmp = new Vector();
    }
    // search for the last point outside of the target
    for (l = pVec.size() - 1; (l >= k) &&
         isInsideBox(tarPos, tarSiz, (Point)pVec.elementAt(l)); l--) {
      ;
    }
    // fill tmp vector with points which are outside the borders of the nodes
    for (i = k; i <= l; i++) {
      tmp.addElement(pVec.elementAt(i));
    }
    // the path ends outside of the target node
    if (l == pVec.size() - 1) {
      // The last point lies outside the target, so the path is not clipped at the target end.
      return new PointPath(tmp);
    }
    // calculate the intersection point of the border of the target node
    // and the segment entering it
    if (!tmp.isEmpty()) {
      // Clips the segment from the first point inside the target back towards the last kept point.
      // The border crossing becomes the new end point.
      Point suivant = (Point)pVec.elementAt(l + 1);
      Point precedent = (Point)tmp.lastElement();
      tmp.addElement(intersectionPoint(tarPos, tarSiz, suivant, precedent));
    } else {
      // tmp is empty only if k == 0 and every point lies inside the target. In that case the
      // unclipped list, with both center-based end points, is returned. This method therefore
      // returns either no points or at least two.
      tmp = pVec;
    }

    return new PointPath(tmp);
  }

  /**
   * Returns <code>true</code> if edge e needs routing.
   * @param lhi the layout graph to work on.
   * @param e the edge to be examined.
   * @return whether edge e has to be routed.
   * @see #needsRoutingWithMargin(EdgePath,NodeLayout,NodeLayout,double)
   */
  public static boolean needsRouting(LayoutGraph lhi, Edge e) {
    return needsRoutingWithMargin(lhi.getPath(e), lhi.getNodeLayout(e.getSource()), lhi.getNodeLayout(e.getTarget()), 0.0d);
  }

  /**
   * Returns <code>true</code> if edge e needs routing.
   * This occurs if the path, extended by the node centers, has points outside
   * the given source node and points outside the given target node.<br>
   * Note that the EdgePath <tt>e</tt> remains unchanged
   * regardless of the return value of this method.
   * @param e the edgepath to be examined.
   * @param source the source node as the layout bounds.
   * @param target the target node as layout bounds.
   * @param margin the insets for source and target node used for consideration of routing edges.
   * @return whether edge e has to be routed.
   */
  public static boolean needsRoutingWithMargin(EdgePath e, NodeLayout source, NodeLayout target, double margin) {
    Point srcPos = new Point(source.getX() - margin, source.getY() - margin);
    Dimension2D srcSiz = new Dimension2D(source.getWidth() + 2 * margin,
                                         source.
                                         getHeight() + 2 * margin);

    Point tarPos = new Point(target.getX() - margin, target.getY() - margin);
    Dimension2D tarSiz = new Dimension2D(target.getWidth() + 2 * margin,
                                         target.
                                         getHeight() + 2 * margin);

    int i;

    Vector pVec = new Vector(e.getPointCount() + 2);
    pVec.addElement(new Point(e.getSourcePoint().getX() + srcPos.getX() +
                              srcSiz.getWidth() / 2, e.getSourcePoint().getY() +
                              srcPos.getY() + srcSiz.getHeight() / 2));
    for (i = 0; i < e.getPointCount(); i++) {
      pVec.addElement(e.getPoint(i));
    }
    pVec.addElement(new Point(e.getTargetPoint().getX() + tarPos.getX() +
                              tarSiz.getWidth() / 2, e.getTargetPoint().getY() +
                              tarPos.getY() + tarSiz.getHeight() / 2));

    Point first = (Point)pVec.firstElement();
    Point last = (Point)pVec.lastElement();

    // let the path start and end at the node centers if its end points are outside

    if (!isInsideBox(srcPos, srcSiz, first)) {
      // The node center is prepended or appended only when the end point lies outside its node.
      // The center always lies inside its own box, so every path tested below contains a point
      // inside each node.
      pVec.insertElementAt(new Point(srcPos.getX() + srcSiz.getWidth() / 2,
                                     srcPos.getY() + srcSiz.getHeight() / 2),
                           0);
    }
    if (!isInsideBox(tarPos, tarSiz, last)) {
      pVec.addElement(new Point(tarPos.getX() + tarSiz.getWidth() / 2,
                                tarPos.getY() + tarSiz.getHeight() / 2));
    }

    // examine if some point is outside of each node

    boolean outsideSource = false;
    boolean outsideTarget = false;
    Point fill;
    for (i = 0; i < pVec.size(); i++) {
      fill = (Point)pVec.elementAt(i);
      if (!isInsideBox(srcPos, srcSiz, fill)) {
        outsideSource = true;
      }
      if (!isInsideBox(tarPos, tarSiz, fill)) {
        outsideTarget = true;
      }
    }

    // Routing is needed only when some point is outside the source box and some point, possibly a
    // different one, is outside the target box. A path lying fully inside either node never
    // qualifies.
    return outsideTarget && outsideSource;
  }

  /**
   * Clips the paths of all edges at the bounds of their source and target nodes.
   * @param lhi the layout graph to work on.
   */
  public static void routeAllEdges(LayoutGraph lhi) {
    EdgeCursor ec = lhi.getEdgeCursor();
    while (ec.ok()) {
      Edge edge = ec.edge();
      routeEdge(lhi, edge);
      ec.next();
    }
  }

  /**
   * Clips the path of an edge at the bounds of its source and target node.
   * @param lhi the layout graph to work on.
   * @param e the edge to be routed.
   */
  public static void routeEdge(LayoutGraph lhi, Edge e) {
    Vector pVec = computePath(lhi, e).toVector();
    if (!pVec.isEmpty()) {
      lhi.setSourcePointAbs(e, (Point)pVec.elementAt(0));
      lhi.setTargetPointAbs(e, (Point)pVec.elementAt(pVec.size() - 1));
      // computeEdgePath yields either zero points or at least two, so both removals are valid. The
      // first and last points become the absolute end points, and the rest become bends. An edge
      // lying wholly inside its source keeps its old layout.
      pVec.removeElementAt(pVec.size() - 1);
      pVec.removeElementAt(0);
      lhi.setBends(e, new PointPath(pVec));
    }
  }

  public static String formatEdgeLayout(LayoutGraph lhi, Edge e) {
    StringBuffer buf = new StringBuffer();
    Point p;
    for (Cursor cursor = lhi.getBends(e).cursor();
         cursor.ok(); cursor.next()) {
      p = (Point)cursor.current();
      buf.append("X: " + p.getX() + " Y: " + p.getY() + "\n");
    }
    return buf.toString();
  }

  public static void roundNodeCoordinates(LayoutGraph graph, Node node) {
    graph.setSize(node, roundDimension(graph.getNodeSize(node)));
    graph.setLocation(node, roundPoint(graph.getNodeLocation(node)));
  }

  public static void roundEdgeLayout(LayoutGraph lhi, Edge e) {
    Vector bends = new Vector(lhi.getBends(e));
    Vector v = new Vector(bends.size());
    for (int i = 0; i < bends.size(); i++) {
      Point p = (Point)bends.elementAt(i);
      v.addElement(roundPoint(p));
    }
    lhi.setBends(e, new PointPath(v));
    lhi.setSourceLocation(e, roundPoint(lhi.getSourceLocation(e)));
    lhi.setTargetLocation(e, roundPoint(lhi.getTargetLocation(e)));
  }

  public static void roundAllLayouts(LayoutGraph lhi) {
    EdgeCursor ec = lhi.getEdgeCursor();
    while (ec.ok()) {
      roundEdgeLayout(lhi, ec.edge());
      ec.next();
    }
    Segment nodes = lhi.getNodes();
    while (nodes.ok()) {
      roundNodeCoordinates(lhi, nodes.node());
      nodes.next();
    }
  }

  public static void createCurvedEdge(LayoutGraph lhi, Edge source, Edge target,
                                      double d) {
    createCurvedEdge(lhi, source, target, d, false, 0.0d, 0.0d);
  }

  public static void createCurvedEdge(LayoutGraph lhi, Edge source, Edge target,
                                      double d, boolean curved, double a,
                                      double b) {
    // The array is sized to the full bend path, so the compaction below, which only shrinks,
    // cannot overflow. c counts the points kept.
    Point[] tmp = new Point[lhi.getBendPath(source).size()];
    int c = 0;
    for (Cursor cursor = lhi.getBendPath(source).cursor();
         cursor.ok(); cursor.next()) {
      Point current = (Point)cursor.current();
      // Consecutive duplicates are skipped. When three kept points are collinear, the middle one
      // is replaced by the current point, so (0,0),(5,0),(10,0) becomes (0,0),(10,0).
      if ((c <= 0) || !current.equals(tmp[c - 1])) {
        if ((c > 1) && Geometry.isCollinear(tmp[c - 2], tmp[c - 1], current)) {
          tmp[c - 1] = new Point(current.getX(), current.getY());
        } else {
          tmp[c] = new Point(current.getX(), current.getY());
          c++;
        }
      }
    }
    int ic = c;
    // With fewer than two distinct points there is no segment to offset, and the target edge is
    // left untouched.
    if (ic < 2) {
      return;
    }

    DoublyLinkedList bends = new DoublyLinkedList();
    // Each segment is offset sideways by a perpendicular scaled by d. The intersection of two
    // consecutive offset segments gives the bend of the parallel path at the shared corner.
    LineVector vec1 = new LineVector(tmp[1], tmp[0]);
    LineVector vec2 = LineVector.perpendicular(vec1);
    LineVector vec3;
    vec2.scale(d);
    Point neu = LineVector.offsetPoint(tmp[1], vec2);
    Point anfang;

    if (!curved) {
      anfang = LineVector.offsetPoint(tmp[0], vec2);
    } else {
      vec3 = new LineVector(vec1);
      boolean newCondition = true;
      double l = vec3.length();
      // factor is b + a/l, a fraction of the first segment's length. For l=100, a=10 and b=0.2,
      // the curve point sits 0.3 of the way along, plus the sideways offset.
      double factor = (b * l + a) / l;
      if (ic == 2) {
        // With a single segment, both ends take a share of the same segment. Capping each share at
        // one half keeps the start and end curve points from passing each other.
        if (factor > HALF) {
          factor = HALF;
        }
      }

      vec3.scale(factor);
      vec3.add(vec2);

      if (ic > 2) {
        LineSegment line1 = new LineSegment(
            LineVector.offsetPoint(tmp[1], vec2),
            LineVector.offsetPoint(tmp[0], vec2));
        vec1 = new LineVector(tmp[2], tmp[1]);
        vec2 = LineVector.perpendicular(vec1);
        vec2.scale(d);
        LineSegment line2 = new LineSegment(
            LineVector.offsetPoint(tmp[2], vec2),
            LineVector.offsetPoint(tmp[1], vec2));
        Point punkt = LineSegment.intersection(line1, line2);

        // If the first two offset segments meet closer to the start than the curve point would
        // lie, that intersection replaces the extra start bend.
        if (punkt != null) { // sinnvoller Schnittpunkt gefunden
          LineVector ab = new LineVector(punkt, tmp[0]);
          if (vec3.length() > ab.length()) {
            newCondition = false;
            neu = punkt;
          }
        }
      }

      if (newCondition) {
        bends.add(LineVector.offsetPoint(tmp[0], vec3));
      }
      // In curved mode the end points stay on the reference path's ends, and only the bends are
      // offset. In straight mode the end points are offset as well.
      anfang = tmp[0];
    }

    LineSegment line1 = new LineSegment(anfang, neu);
    LineSegment line2;
    for (int i = 1; i < (ic - 1); i++) {
      line2 = line1;
      LineVector vec = new LineVector(tmp[i + 1], tmp[i]);
      vec = LineVector.perpendicular(vec);
      vec.scale(d);
      Point p1 = LineVector.offsetPoint(tmp[i], vec);
      Point p2 = LineVector.offsetPoint(tmp[i + 1], vec);
      line1 = new LineSegment(p1, p2);
      Point p = LineSegment.intersection(line2, line1);
      if (p != null) {
        bends.add(p);
      }
    }

    vec1 = new LineVector(tmp[ic - 1], tmp[ic - 2]);
    vec2 = LineVector.perpendicular(vec1);
    vec2.scale(d);
    if (!curved) {
      neu = LineVector.offsetPoint(tmp[ic - 1], vec2);
    } else {
      vec3 = new LineVector(vec1);
      boolean newCond = true;
      double l = vec3.length();
      double factor = (b * l + a) / l;
      if (ic == 2) {
        // Here the cap also drops the end curve point. The start side already placed its point at
        // the midpoint of the only segment.
        if (factor > HALF) {
          factor = HALF;
          newCond = false;
        }
      }

      // The negative factor measures the end curve point back from the last point along the last
      // segment.
      vec3.scale(-factor);
      vec3.add(vec2);

      if (ic > 2) {
        vec1 = new LineVector(tmp[ic - 2], tmp[ic - 3]);
        vec2 = LineVector.perpendicular(vec1);
        vec2.scale(d);
        Point p1 = LineVector.offsetPoint(tmp[ic - 2], vec2);
        Point p2 = LineVector.offsetPoint(tmp[ic - 3], vec2);
        line1 = new LineSegment(p1, p2);
        vec1 = new LineVector(tmp[ic - 1], tmp[ic - 2]);
        vec2 = LineVector.perpendicular(vec1);
        vec2.scale(d);
        p1 = LineVector.offsetPoint(tmp[ic - 1], vec2);
        p2 = LineVector.offsetPoint(tmp[ic - 2], vec2);
        line2 = new LineSegment(p1, p2);
        Point p = LineSegment.intersection(line1, line2);
        if (p != null) {
          LineVector ab = new LineVector(p, tmp[ic - 1]);
          if (vec3.length() > ab.length()) {
            newCond = false;
          }
        }
      }

      if (newCond) {
        bends.add(LineVector.offsetPoint(tmp[ic - 1], vec3));
      }
      neu = tmp[ic - 1];
    }

    // If both edges leave the same source node, the computed path runs in the target edge's own
    // direction. Otherwise the bends are reversed and the end points swapped, so the target edge
    // still starts at its own source.
    if (source.getSource().equals(target.getSource())) {
      lhi.setBendList(target, bends);
      lhi.setEndPoints(target, anfang, neu);
    } else {
      bends.reverse();
      lhi.setBendList(target, bends);
      lhi.setEndPoints(target, neu, anfang);
    }
  }

  public static void routeParallelEdges(LayoutGraph lhi,
                                        Edge edge, EdgeList edgeList,
                                        double d) {
    routeParallelEdges(lhi, edge, edgeList, d, false, false, 0.0d, 0.0d);
  }

  public static void routeParallelEdges(LayoutGraph lhi,
                                        Edge edge, EdgeList edgeList, double d,
                                        boolean shiftSide,
                                        boolean curved, double a, double b) {
    // Offsets alternate sides with growing distance: d, -d, 2d, -2d, 3d, and so on.
    double actOffset = d;
    double aditional = 0.0d;
    // With an odd number of parallel edges, the shift by -d/2 plus the shift of the reference edge
    // itself spreads an even total symmetrically. For d=10 and three edges, the offsets are 5, -15
    // and 15, and the reference edge gets -5, giving spacing 10 around the original line.
    if (shiftSide && ((edgeList.size() % 2) == 1)) {
      aditional -= d * HALF;
    }
    EdgeCursor ec = edgeList.cursor();
    while (ec.ok()) {
      createCurvedEdge(lhi, edge, ec.edge(),
                       actOffset + aditional, curved, a, b);
      if (actOffset < 0) {
        actOffset -= d;
      }
      actOffset = -actOffset;
      ec.next();
    }
    // shift the reference edge itself by half the distance
    if (shiftSide && ((edgeList.size() % 2) == 1)) {
      // The reference edge is rerouted against its own layout, because both arguments are the same
      // edge.
      createCurvedEdge(lhi, edge, edge, -(HALF * d), curved, a, b);
    }
  }

  /**
   * The loop leaves the node's top-left corner 20 units up and 20 units left. Both end points sit
   * at the quarter point of the node's width and height.
   */
  public static void createSelfLoop(LayoutGraph lhi, Edge e) {
    Vector v = new Vector();
    Point topLeft = lhi.getNodeLocation(e.getSource());
    Dimension2D size = lhi.getNodeSize(e.getSource());
    Point joinPoint = new Point(topLeft.getX() + (size.getWidth() / 4.0),
                                   topLeft.getY() + (size.getHeight() / 4.0));
    v.addElement(new Point(topLeft.getX() + (size.getWidth() / 4.0),
        topLeft.getY() - 20.0));
    v.addElement(new Point(topLeft.getX() - 20.0,
        topLeft.getY() - 20.0));
    v.addElement(new Point(topLeft.getX() - 20.0,
        topLeft.getY() + (size.getHeight() / 4.0)));
    lhi.setBends(e, new PointPath(v));
    lhi.setSourcePointAbs(e, joinPoint);
    lhi.setTargetPointAbs(e, joinPoint);
  }

  /**
   * The edge written is oldEdge. It receives updateEdge's layout in reverse, with the end points
   * swapped and the bends reversed.
   */
  public static void copyEdgeLayout(LayoutGraph lhi, Edge oldEdge,
                                    Edge updateEdge) {
    lhi.setSourcePoint(oldEdge, lhi.getTargetPoint(updateEdge));
    lhi.setTargetPoint(oldEdge, lhi.getSourcePoint(updateEdge));
    lhi.setBends(oldEdge, new PointPath(new Vector(lhi.getBends(updateEdge))).reversed());
  }

  public static String dumpNodePositions(LayoutGraph lhi) {
    StringBuffer sb = new StringBuffer("Node Positions:\n");
    Segment nc = lhi.getNodes();
    while (nc.ok()) {
      sb.append(nc.node() + " " + lhi.getNodeLocation(nc.node()) + "\n");
      nc.next();
    }
    return sb.toString();
  }

  /**
   * Edge ports are reset too, so every edge ends up at the node origins with no bends.
   */
  public static void resetNodeCoordinates(LayoutGraph lhi) {
    Segment nc = lhi.getNodes();
    while (nc.ok()) {
      lhi.setLocation(nc.node(), new Point(0.0, 0.0));
      nc.next();
    }
    resetAllEdgeLayouts(lhi);
  }

  /**<br>
   * Internal methods
   * <br><br>*/

  private static boolean isInsideBox(Point topLeft, Dimension2D size,
                                     Point p) {
    // The box is closed: points exactly on the border count as inside. With topLeft (0,0) and size
    // 10x10, the point (10,5) is inside.
    return (p.x >= topLeft.x) && (p.y >= topLeft.y) &&
        (p.x <= topLeft.x + size.getWidth()) &&
        (p.y <= topLeft.y + size.getHeight());
  }

  /**
   * Determines the intersection point of a line and a rectangle.
   */
  private static Point intersectionPoint(Point topLeft, Dimension2D size,
                                         Point p1, Point p2) {
    // The first point is where the line starts, which should be inside the box, and p2 only gives
    // its direction. Both callers in computeEdgePath pass the inside point first.
    Point2D.Double tmp = computeIntersection(
        topLeft.x, topLeft.y, size.getWidth(), size.getHeight(), p1.x, p1.y,
        p2.x, p2.y, null);
    return new Point(tmp.x, tmp.y);
  }

  /**
   * Computes the point where the line from (x2,y2) towards (x1,y1) leaves
   * the rectangle; returns (x2,y2) if it lies outside the rectangle.
   */
  private static Point2D.Double computeIntersection(
      double x, double y, double w, double h,
      double x2, double y2, double x1, double y1, Point2D.Double result) {
    if (result == null) {
      result = new Point2D.Double();
    }
    // Works from (x2,y2) towards (x1,y1), the reverse of the parameter order. A start point
    // outside the closed rectangle is returned unchanged, so a caller whose start point is not
    // inside gets no clipping.
    if ((x2 < x) || (y2 < y) || (x2 > x + w) || (y2 > y + h)) {
      // (x2,y2) is outside
      result.x = x2;
      result.y = y2;
      return result;
    }
    double dx = x1 - x2;
    double dy = y1 - y2;

    double cross;
    // A vertical direction has no finite slope, so it is resolved here. Negative dy exits through
    // the top side (y), otherwise through the bottom side (y + h). A zero-length direction also
    // lands here and exits at the bottom.
    if (dx == 0) {
      if (dy < 0) {
        result.x = x2;
        result.y = y;
      } else {
        result.x = x2;
        result.y = y + h;
      }
      return result;
    }

    // A horizontal direction exits through the left side (x) when dx is negative, otherwise
    // through the right side (x + w). It is handled before the slope so that m is never zero in
    // the divisions below.
    if (dy == 0) {
      if (dx < 0) {
        result.x = x;
        result.y = y2;
      } else {
        result.x = x + w;
        result.y = y2;
      }
      return result;
    }

    double m = dy / dx;

    // Worked example: rectangle (0,0,10,10), start (5,5), towards (20,10). Then dx=15, dy=5 and
    // m=1/3. The right side gives cross = 5 + (10-5)/3 ≈ 6.67, which lies within 0..10, so the
    // exit is (10, 6.67). A cross value above or below the rectangle means the line leaves through
    // the bottom or top side instead.
    if (dx > 0) {
      cross = y2 + (m * ((x + w) - x2));
      if (cross < y) {
        result.x = x2 + ((y - y2) / m);
        result.y = y;
      } else if (cross <= (y + h)) {
        result.x = x + w;
        result.y = cross;
      } else {
        result.x = x2 + (((y + h) - y2) / m);
        result.y = y + h;
      }
    } else {
      cross = y2 + (m * (x - x2));
      if (cross < y) {
        result.x = x2 + ((y - y2) / m);
        result.y = y;
      } else if (cross <= (y + h)) {
        result.x = x;
        result.y = cross;
      } else {
        result.x = x2 + (((y + h) - y2) / m);
        result.y = y + h;
      }
    }

    return result;
  }

  private static Point roundPoint(Point p) {
    return new Point(roundValue(p.getX()), roundValue(p.getY()));
  }

  private static Dimension2D roundDimension(Dimension2D d) {
    return new Dimension2D(roundValue(d.getWidth()),
                           roundValue(d.getHeight()));
  }

  /**
   * Rounds a double value to the nearest integral value.
   */
  private static double roundValue(double d) {
    // Halves round upwards: 2.5 becomes 3 and -2.5 becomes -2.
    return Math.floor(d + 0.5d);
  }

  /**
   * Packs rectangles into left aligned rows.
   * @return the amount of rows needed to layout the rectangles.
   */
  public static int packRectangles(Rectangle2D[] r, Rectangle2D bounds, double
                                   maxHeight) {
    return layoutRows(r, bounds, maxHeight, LEFT);
  }

  /**
   *  Layouts r into a grid whose cells have the size of the largest rectangle.
   *  The amount of rows and columns of the grid is stored in resultArray[0] and resultArray[1].
   */
  static void layoutGrid(Rectangle2D[] r, Rectangle2D bounds,
                         double maxHeight, int[] resultArray) {
    int cols;
    int rows;

    if ((r == null) || (r.length < 1)) {
      if (bounds != null) {
        bounds.setFrame(0.0d, 0.0d, 0.0d, 0.0d);
      }
      resultArray[1] = 0;
      resultArray[0] = 0;
      return;
    }

    double width = 0.0d;
    double height = 0.0d;
    Rectangle2D rect;

    for (int i = 0; i < r.length; i++) {
      rect = r[i];
      width = Math.max(width, rect.getWidth());
      height = Math.max(height, rect.getHeight());
    }

    // maxRowWidth is the total cell area, and desRowWidth equals sqrt(area * maxHeight). maxHeight
    // therefore acts as the target width-to-height ratio of the grid. For cells of 10x5, eight
    // rectangles and maxHeight 2, the area is 400 and desRowWidth ≈ 28.3.
    double maxRowWidth = 1.0d * height * width * r.length;
    double desRowWidth = maxRowWidth / Math.sqrt(maxRowWidth / maxHeight);
    int colsFloor = Math.max(1, (int)Math.floor(desRowWidth / width));
    int colsCeil = (int)Math.ceil(desRowWidth / width);
    int rowsFloor = (int)Math.ceil(1.0d * r.length / colsFloor);
    int rowsCeil = (int)Math.ceil(1.0d * r.length / colsCeil);

    // Picks the column count that wastes fewer cells, with ties going to the ceiling. In the
    // example above, 2 columns by 4 rows (8 cells) beats 3 by 3 (9 cells).
    if ((colsFloor * rowsFloor) < (colsCeil * rowsCeil)) {
      cols = colsFloor;
      rows = rowsFloor;
    } else {
      cols = colsCeil;
      rows = rowsCeil;
    }
    int x = 0;
    int y = 0;
    double maxWidth = 0d;
    double maxHeigth = 0d;

    // Wide cells fill row by row and tall or square cells fill column by column. The grid size
    // stays the same either way.
    if (width > height) {
      for (int i = 0; i < r.length; i++) {
        r[i].setFrame(x * width, y * height, r[i].getWidth(), r[i].getHeight());
        maxWidth = Math.max(maxWidth, r[i].getMaxX());
        maxHeigth = Math.max(maxHeigth, r[i].getMaxY());
        x++;
        if (x >= cols) {
          y++;
          x = 0;
        }
      }
    } else {
      for (int i = 0; i < r.length; i++) {
        r[i].setFrame(x * width, y * height, r[i].getWidth(), r[i].getHeight());
        maxWidth = Math.max(maxWidth, r[i].getMaxX());
        maxHeigth = Math.max(maxHeigth, r[i].getMaxY());
        y++;
        if (y >= rows) {
          x++;
          y = 0;
        }
      }
    }
    if (bounds != null) {
      bounds.setFrame(0, 0, maxWidth, maxHeigth);
    }
    // Index 0 holds the row count and index 1 the column count.
    resultArray[0] = rows;
    resultArray[1] = cols;
  }

  public static Dimension computeGridSize(Rectangle2D[] r,
                                          Rectangle2D bounds, double maxHeight) {
    int[] resultArray = new int[2];
    layoutGrid(r, bounds, maxHeight, resultArray);
    // The Dimension's width field carries the row count and its height field the column count.
    return new Dimension(resultArray[0], resultArray[1]);
  }

  public static int layoutRows(Rectangle2D[] r, Rectangle2D bounds,
                               double maxHeight, int mode) {
    // returns the number of rows
    if ((r == null) || (r.length < 1)) {
      if (bounds != null) {
        bounds.setFrame(0.0d, 0.0d, 0.0d, 0.0d);
      }
      return 0;
    }
    double smallestWidth;
    double smallestHeight;
    double biggestWidth;
    double biggestHeight;
    smallestWidth = biggestWidth = r[0].getWidth();
    smallestHeight = biggestHeight = r[0].getHeight();
    for (int i = 1; i < r.length; i++) {
      double tW = r[i].getWidth();
      smallestWidth = Math.min(smallestWidth, tW);
      biggestWidth = Math.max(biggestWidth, tW);
      tW = r[i].getHeight();
      smallestHeight = Math.min(smallestHeight, tW);
      biggestHeight = Math.max(biggestHeight, tW);
    }

    //nearly symmetric -> use grid layout.
    if (((smallestHeight / biggestHeight) > 0.95) &&
        ((smallestWidth / biggestWidth) > 0.95)) {
      // When all widths and all heights are within 5% of each other, a uniform grid is used and
      // its row count is returned.
      int[] result = new int[2];
      layoutGrid(r, bounds, maxHeight, result);
      return result[0];
    }

    DoublyLinkedList rects = new DoublyLinkedList();
    double area = 0.0d;
    for (int i = 0; i < r.length; i++) {
      Rectangle2D rect = r[i];
      rects.add(r[i]);
      area += (rect.getWidth() * rect.getHeight());
    }
    // Sorts by descending height, then descending width. The int casts truncate, so heights 3.2
    // and 3.9 compare as equal. Because the sort is by height, the first rectangle of every row is
    // the tallest in that row.
    rects.sort(new Comparator() {
      public int compare(Object a, Object b) {
        Rectangle2D rb = (Rectangle2D)a;
        Rectangle2D ra = (Rectangle2D)b;
        int t = (int)ra.getHeight() - (int)rb.getHeight();
        if (t == 0) {
          return (int)ra.getWidth() - (int)rb.getWidth();
        }
        return t;
      }
    });

    double actRowWidth = 0.0d;
    double actRowHeigth = 0d;
    double maxRowWidth = Math.sqrt(area / maxHeight);
    {
      // The first row-width limit is 0.9 * sqrt(area * maxHeight), but never less than the
      // narrowest rectangle. For area 400 and ratio 1 this gives 18.
      maxRowWidth = Math.max(smallestWidth, 0.9d * (maxHeight * maxRowWidth));
    }
    double actCandidate = 0.0d;
    double biggestWidthNextRow = 0d;
    double maxWidth = 0d;
    double maxHeigth = 0d;
    double actMaxRowWidth = maxRowWidth;
    double actImperfectness = Double.MAX_VALUE;
    DoublyLinkedList performedRow = null;
    DoublyLinkedList rowList = new DoublyLinkedList();
    int count = 0;
    boolean end = false;
    // Greedy row filling is retried with wider rows until the layout is at least as wide, relative
    // to its height, as the target ratio. At most 51 passes are made.
    do {
      count++;
      biggestWidthNextRow = Double.MAX_VALUE;
      DoublyLinkedList row = new DoublyLinkedList();
      rowList.add(row);
      actRowWidth = 0.0d;
      actRowHeigth = 0d;
      ListCell cell = rects.firstNode();
      while (cell != null) {
        Rectangle2D rect = (Rectangle2D)cell.getValue();
        // A rectangle starts a new row only if the current row is non-empty. A rectangle wider
        // than the limit therefore still gets a row of its own.
        if (actRowWidth + rect.getWidth() > actMaxRowWidth &&
            row.size() > 0) {
          // Records the smallest row width that would have kept one more rectangle. The next pass
          // raises the limit at least this far, so the rows actually change.
          biggestWidthNextRow = Math.min(actRowWidth + rect.getWidth(),
                                         biggestWidthNextRow);
          maxWidth = Math.max(maxWidth, actRowWidth);
          row = new DoublyLinkedList();
          row.add(rect);
          rowList.add(row);
          actRowWidth = rect.getWidth();
        } else {
          row.add(rect);
          actRowWidth += rect.getWidth();
        }
        // Only the first rectangle of a row adds to the height, and by the sort order that
        // rectangle is the row's tallest.
        if (row.size() == 1) {
          actRowHeigth += ( (Rectangle2D)row.getFirst()).getHeight();
        }
        maxWidth = Math.max(maxWidth, actRowWidth);
        cell = cell.next();
      }
      int rowCount = rowList.size();
      double imperfectness = maxWidth / actRowHeigth;
      // The score is max(ratio, target) / min(ratio, target), which is 1 for a perfect match. The
      // best pass's rows are kept, and a fresh list is started so later passes cannot clear them.
      if (imperfectness > 0) {
        imperfectness = Math.max(imperfectness, maxHeight) /
            Math.min(imperfectness, maxHeight);
        if (imperfectness < actImperfectness) {
          actImperfectness = imperfectness;
          performedRow = rowList;
          rowList = new DoublyLinkedList();
        }
      }
      end = true;
      // still too high: retry with wider rows
      if ((maxHeight * actRowHeigth > maxWidth) && (rowCount > 1)) {
        // The limit grows by at least 10% per retry.
        end = false;
        rowList.clear();
        if (biggestWidthNextRow < Double.MAX_VALUE) {
          actMaxRowWidth = Math.max(1.1d *
                                    actMaxRowWidth, biggestWidthNextRow);

        } else {
          actMaxRowWidth *= 1.1d;
        }
      }
      maxWidth = 0;
      if (count > 50) {
        end = true;
      }
    } while (!end);

    // performedRow stays null only if no pass produced a positive ratio. In that case the last
    // pass's rows are used.
    if (performedRow != null) {
      rowList = performedRow;
    }
    double maximalRowWidth = 0;
    double y = 0; {
      for (Cursor k = rowList.cursor(); k.ok(); k.next()) {
        double x = 0;
        DoublyLinkedList row = (DoublyLinkedList)k.current();
        Cursor c = row.cursor();
        while (c.ok()) {
          Rectangle2D rect = (Rectangle2D)c.current();
          rect.setFrame(x, y, rect.getWidth(), rect.getHeight());
          x += rect.getWidth();
          c.next();
        }
        maximalRowWidth = Math.max(maximalRowWidth, x);
        // Each row is as tall as its tallest rectangle, and rows are stacked from y = 0.
        y += getRowHeight(row);
        maxHeigth = Math.max(maxHeigth, y);
      }
    }
    // Rows are first placed left-aligned. LEFT and any other mode value keep that placement.
    switch (mode) {
      case RIGHT: {
        for (Cursor k = rowList.cursor(); k.ok(); k.next()) {
          DoublyLinkedList row = (DoublyLinkedList)k.current();
          double t = maximalRowWidth - getRowWidth(row); {
            for (ListCell n = row.firstNode(); n != null; n = n.next()) {
              Rectangle2D rect = (Rectangle2D)n.getValue();
              rect.setFrame(rect.getX() + t, rect.getY(), rect.getWidth(),
                            rect.getHeight());
            }
          }
        }
        break;
      }
      case JUSTIFIED: {
        for (Cursor k = rowList.cursor(); k.ok(); k.next()) {
          double offset = 0.0d;
          DoublyLinkedList row = (DoublyLinkedList)k.current();
          if (row.size() > 1) {
            // The leftover width is spread over the gaps. With a widest row of 100 and widths 20,
            // 30 and 10, the gap is 20, giving x = 0, 40 and 90. Single-rectangle rows stay
            // left-aligned.
            double t = (maximalRowWidth - getRowWidth(row)) / (row.size() - 1); {
              for (ListCell n = row.firstNode(); n != null; n = n.next()) {
                Rectangle2D rect = (Rectangle2D)n.getValue();
                rect.setFrame(offset, rect.getY(), rect.getWidth(),
                              rect.getHeight());
                offset += rect.getWidth() + t;
              }
            }
          }
        }
        break;
      }
      case CENTER: {
        for (Cursor k = rowList.cursor(); k.ok(); k.next()) {
          DoublyLinkedList row = (DoublyLinkedList)k.current();
          double t = (maximalRowWidth - getRowWidth(row)) / 2.0d; {
            for (ListCell n = row.firstNode(); n != null; n = n.next()) {
              Rectangle2D rect = (Rectangle2D)n.getValue();
              rect.setFrame(rect.getX() + t, rect.getY(), rect.getWidth(),
                            rect.getHeight());
            }
          }
        }
        break;
      }
    }
    if (bounds != null) {
      bounds.setFrame(0, 0, maximalRowWidth, maxHeigth);
    }
    return rowList.size();
  }

  private static double getRowHeight(DoublyLinkedList row) {
    double max = 0;
    for (ListCell n = row.firstNode(); n != null; n = n.next()) {
      Rectangle2D rect = (Rectangle2D)n.getValue();
      max = Math.max(rect.getHeight(), max);
    }
    return max;
  }

  private static double getRowWidth(DoublyLinkedList row) {
    double sum = 0;
    for (ListCell n = row.firstNode(); n != null; n = n.next()) {
      Rectangle2D rect = (Rectangle2D)n.getValue();
      sum += rect.getWidth();
    }
    return sum;
  }

  public static boolean intersectsEdge(LayoutGraph graph, Edge edge,
                                       Rectangle2D box) {
    DoublyLinkedList blist = graph.getPathPoints(edge);
    // Consecutive points are tested pairwise. The first segment touching the box returns true, and
    // fewer than two points give false.
    Point lastP = (Point)blist.removeFirst();
    while (!blist.isEmpty()) {
      Point curr = (Point)blist.removeFirst();
      if (box.intersectsLine(lastP.x, lastP.y, curr.x, curr.y)) {
        return true;
      }
      lastP = curr;

    }
    return false;
  }


  /**
   * This method restores node sizes and locations, edge paths and label model
   * parameters from the given {@link GraphSnapshot}. Labels are matched by
   * their index.
   */
  public static void restoreLayout(LayoutGraph graph, GraphSnapshot snapshot) {
    Segment nodes = graph.getNodes();
    while(nodes.ok()) {
      Node v = nodes.node();
      // restore node size and location
      NodeLayout nl = snapshot.getNodeLayout(v);
      // Nodes missing from the snapshot keep their current size and location.
      if(nl != null) {
        graph.setSize(v, nl.getWidth(), nl.getHeight());
        graph.setLocation(v, nl.getX(), nl.getY());
      }
      // restore node label model parameter
      LabelPlacement2[] lps0 = snapshot.getNodeLabelLayouts(v);
      LabelPlacement2[] lps = graph.getNodeLabelLayouts(v);
      // Labels are paired by index, up to the shorter of the two arrays.
      if(lps0 != null && lps != null) {
        for(int i=0; (i<lps0.length) && (i<lps.length); ++i) {
          lps[i].setModelParameter(lps0[i].getModelParameter());
        }
      }
      nodes.next();
    }

    EdgeCursor edges = graph.getEdgeCursor();
    while(edges.ok()) {
      Edge e = edges.edge();
      // restore edge path
      EdgePath ep0 = snapshot.getEdgePath(e);
      if(ep0 != null) {
        EdgePath ep = graph.getEdgePath(e);
        ep.setSourcePoint(ep0.getSourcePoint());
        ep.setTargetPoint(ep0.getTargetPoint());
        // Points are overwritten in place when the counts match. Otherwise the list is rebuilt.
        if(ep.getPointCount() != ep0.getPointCount()) {
          ep.clearPoints();
          for(int i=0; i<ep0.getPointCount(); ++i) {
            Point p = ep0.getPoint(i);
            ep.addPoint(p.getX(), p.getY());
          }
        } else {
          for(int i=0; i<ep0.getPointCount(); ++i) {
            Point p = ep0.getPoint(i);
            ep.setPoint(i, p.getX(), p.getY());
          }
        }
      }
      // restore edge label model parameter
      EdgeLabelLayout[] lps0 = snapshot.getEdgeLabelLayouts(e);
      EdgeLabelLayout[] lps = graph.getEdgeLabelLayouts(e);
      if(lps0 != null && lps != null) {
        for(int i=0; (i<lps0.length) && (i<lps.length); ++i) {
          lps[i].setModelParameter(lps0[i].getModelParameter());
        }
      }
      edges.next();
    }
  }
}
