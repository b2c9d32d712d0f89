package app.routing2;

import app.core.Cursor;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgePath;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import geom.Geometry;
import geom.Point;
import geom.PointCursor;
import app.labellayout.LayoutGraph;
import java.util.HashMap;

/**
 * Surrounds a layout graph with a rectangular cycle of dummy nodes outside the bounding box of its
 * node corners and edge label points. Each node on the convex hull is linked to one dummy node.
 */
public class BoundaryBuilder {

  // dummy nodes of the boundary cycle
  private EdgePath edges;

  public void computeBoundary(LayoutGraph graph) {
    HashMap map = new HashMap();
    DoublyLinkedList pts = new DoublyLinkedList();
    edges = new EdgePath();

    // creates cloud of points containing the node corners and the edge points
    Segment nc = graph.nodes();
    for (; nc.ok(); nc.next()) {
      Node n = nc.node();
      double x1 = graph.getX(n);
      double x2 = graph.getX(n) + graph.getWidth(n);
      double y1 = graph.getY(n);
      double y2 = graph.getY(n) + graph.getHeight(n);

      Point p = new Point(x1, y1);
      pts.add(p);
      // Only node corners are mapped, so label points on the hull are found to be non-nodes later.
      // Lookup relies on Point equality, and when two nodes share a corner the last put wins.
      map.put(p, n);
      p = new Point(x1, y2);
      pts.add(p);
      map.put(p, n);
      p = new Point(x2, y1);
      pts.add(p);
      map.put(p, n);
      p = new Point(x2, y2);
      pts.add(p);
      map.put(p, n);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      PointCursor ptc = graph.getBendPath(ec.edge()).pointCursor();
      while (ptc.ok()) {
        pts.add(ptc.point());
        ptc.next();
      }
    }
    // convex hull around all the points
    DoublyLinkedList cv = Geometry.convexHull(pts);

    // dummy node distance
    double delta = 50;
    // dummy node size
    double size = 1;
    // bounding box of the convex hull
    double minX = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;

    for (Cursor c = cv.cursor(); c.ok(); c.next()) {
      Point p = (Point) c.get();
      if (p.getX() < minX)
        minX = p.getX();
      if (p.getX() > maxX)
        maxX = p.getX();
      if (p.getY() < minY)
        minY = p.getY();
      if (p.getY() > maxY)
        maxY = p.getY();
    }

    // the four sides of the dummy cycle, filled with dummy nodes that are
    // later connected into the cycle
    EdgePath[] side = new EdgePath[4];
    for (int i = 0; i < 4; i++)
      side[i] = new EdgePath();

    // embeds outer cycle of point cloud
    boolean[] marked = new boolean[graph.nodeSlots()];
    int lastSide = 0;
    // Starting one below the minimum makes both first deltas positive, so the first hull point
    // leaves the corner state at 0.
    double lastX = minX - 1;
    double lastY = minY - 1;
    // the corner state advances as the convex hull points change their
    // direction in x and y; it limits the sides a point may be placed on
    // corner == 0 means that we have not detected a corner yet
    int corner = 0;
    EdgePath side0first = new EdgePath();
    for (ListCell pc1 = cv.firstNode(); pc1 != null; pc1 = cv.nextNode(pc1)) {
      Point p = (Point) cv.nodeValue(pc1);
      Node n = (Node) map.get(p);
      // if convex hull point is not a node corner, it is discarded
      if (n == null) {
        cv.unlink(pc1);
        // Direction is always measured from the previous hull point, even a discarded one.
        lastX = p.getX();
        lastY = p.getY();
        continue;
      }
      int i = n.getIndex();
      
      // once x starts decreasing before any corner was seen, the state
      // jumps to 2 directly
      if (corner == 0 && p.getX() - lastX < 0)
        corner = 2;

      if (corner == 0 && p.getY() - lastY < 0)
        corner = 1;

      if (corner == 1 && p.getY() - lastY > 0)
        corner = 3;

      if (corner == 1 && p.getX() - lastX < 0)
        corner = 2;

      if (corner == 2 && p.getY() - lastY > 0)
        corner = 3;

      // the side of the dummy cycle is chosen according to which of the
      // candidate sides is the closest
      if (corner == 0) {
        if (p.getX() - minX < maxY - p.getY())
          lastSide = 0; // left
        else
          lastSide = 1; // up
      }

      if (corner == 1) {
        if (maxX - p.getX() < maxY - p.getY())
          lastSide = 2; // right
        else
          lastSide = 1; // up
      }

      if (corner == 2) {
        if (maxX - p.getX() < p.getY() - minY)
          lastSide = 2; // right
        else
          lastSide = 3; // down
      }

      if (corner == 3) {
        if (p.getX() - minX < p.getY() - minY)
          lastSide = 0; // left
        else
          lastSide = 3; // down
      }

      // if node already has a dummy node connected to it, the convex hull point
      // is discarded
      if (marked[i]) {
        cv.unlink(pc1);
        lastX = p.getX();
        lastY = p.getY();
        continue;
      }
      // A node gets at most one dummy node, at its first corner met on the hull.
      marked[i] = true;

      // creation of actual dummy node that is added to the inner side of the dummy cycle
      Node n2 = graph.newNode();

      edges.add(n2);

      graph.setSize(n2, size, size);
      
      if(corner == 0 && lastSide == 0)
        side0first.add(n2); // left side nodes found before any corner are added to that side afterwards
      else
        side[lastSide].append(n2);

      
      // position of the dummy node outside the bounding box
      if (lastSide == 0)
        graph.setLocation(n2, minX-delta, p.getY());
      if (lastSide == 1)
        graph.setLocation(n2, p.getX(), maxY + delta);
      if (lastSide == 2)
        graph.setLocation(n2, maxX + delta, p.getY());
      if (lastSide == 3)
        graph.setLocation(n2, p.getX(), minY - delta);

      // The bend sits at the hull corner, so the edge ends at that corner of the node.
      Edge ne = graph.createEdge(n2, n);
      graph.addBend(ne, p);

      lastX = p.getX();
      lastY = p.getY();
    }// for cv

    for(Cursor c = side0first.cursor(); c.ok(); c.next()) {
      side[0].add(c.get());
    }

    // add four corner dummy nodes
    for (int i = 0; i < 4; i++) {
      Node c = graph.newNode();
      edges.add(c);
      graph.setSize(c, size, size);

      // Each corner node ends side i and starts side i + 1, so chaining consecutive nodes per side
      // closes one cycle. Corner 0 is top-left, between left and up; corner 3 is bottom-left,
      // between down and left.
      side[i].append(c);
      side[(i + 1) % 4].prepend(c);
      if (i == 0)
        graph.setLocation(c, minX - delta, maxY + delta);
      if (i == 1)
        graph.setLocation(c, maxX + delta, maxY + delta);
      if (i == 2)
        graph.setLocation(c, maxX + delta, minY - delta);
      if (i == 3)
        graph.setLocation(c, minX - delta, minY - delta);
    }

    // connect consecutive nodes of each side
    for (int i = 0; i < 4; i++) {
      // Every side holds at least its two corner nodes, so a first node always exists. A side with
      // k nodes gets k - 1 edges.
      Segment nc2 = side[i].nodes();
      Node n2 = nc2.node();
      nc2.next();
      while (nc2.ok()) {
        Node n1 = n2;
        n2 = nc2.node();

        graph.createEdge(n1, n2);
        nc2.next();
      }
    }
    
  }

  /**
   * Removes the dummy nodes made by the last computeBoundary call, which must run first because
   * edges is null until then.
   */
  public void clearEdges(LayoutGraph graph) {

    for (Segment nc = edges.nodes(); nc.ok(); nc.next()) {
      graph.removeNode(nc.node());
    }
  }
}
