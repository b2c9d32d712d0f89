package geom;

import java.util.Comparator;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import app.util.Log;

/**
 * Builds a triangulation by sweeping nodes in point order. Each edge's reverse twin is kept in the
 * opposite map, which all the edge walks below rely on.
 */
public class Triangulator {

  /**
   * Triangulates the points of the graph's nodes, visiting the nodes
   * in the order of their points.
   * 
   * @param g
   *          Graph with nodes representing points
   * @param p
   *          DataMap2 with Point data
   * @param opposite
   *          DataMap for opposite edge data, or null to
   *          allocate/dispose internally.
   * @return The last edge created, which lies on the outer face, or null
   *         if no edge was created.
   */
  public static Edge triangulate(final Graph g, DataMap2 p,
      DataMap opposite) {
    EdgeCursor nodes = g.edges();

    while (nodes.valid()) {
      g.removeEdge(nodes.currentNode());
      nodes.next();
    }
    // Final local so the anonymous comparator can capture it.
    final DataMap2 pointMap = p;
    EdgePath path = new EdgePath(g.nodeList());
    // The sweep in buildTriangulation depends on nodes arriving in Point.compareTo order.
    path.sort(new Comparator() {
      public int compare(Object o1, Object o2) {
        return ((Point) pointMap.get(o1)).compareTo(pointMap
            .get(o2));
      }
    });
    return buildTriangulation(g, path, p, opposite);
  }

  /**
   * Creates a node in the graph for each element of the source list,
   * in natural order, and triangulates them.
   * 
   * @param nodes
   *          source node list
   * @param g
   *          graph to copy nodes to
   * @param p
   *          attribute accessor that stores the source elements for
   *          the new nodes and yields their Points.
   * @param opposite
   *          DataMap for opposite edge data, or null to
   *          allocate/dispose internally.
   * @return The last edge created, which lies on the outer face, or null
   *         if no edge was created.
   */
  public static Edge triangulateFrom(DoublyLinkedList nodes, Graph g,
      AttributeAccessor p, DataMap opposite) {
    g.clear();
    DoublyLinkedList sortedNodes = new DoublyLinkedList(nodes
        .cursor());
    sortedNodes.sortNatural();
    Cursor nextNode = sortedNodes.cursor();
    for (; nextNode.valid(); nextNode.next())
      p.set(g.newNode(), nextNode.current());
    return buildTriangulation(g, new EdgePath(g.nodeList()),
        p, opposite);
  }

  /**
   * Triangulates a graph and then flips edges that fail the in-circle
   * test, allocating a DataMap to hold opposite edge data as necessary.
   * 
   * @param g
   *          Graph with Point nodes
   * @param pointData
   *          DataMap2 with Point data
   * @param opposite
   *          DataMap for opposite edges, or else null to
   *          allocate/dispose internally.
   * @return The last edge created, which lies on the outer face, or null
   *         if no edge was created.
   */
  public static Edge triangulateManaged(Graph g, DataMap2 pointData,
      DataMap opposite) {
    // The flip pass reads the same twin map after triangulate returns. So it is created here and
    // passed down, and it is disposed only if it was created here.
    boolean disposeOpposite = false;
    if (opposite == null) {
      opposite = g.createDataMap();
      disposeOpposite = true;
    }
    Edge lead = triangulate(g, pointData, opposite);
    if (null != lead) {
      flipEdges(g, pointData, opposite, lead);
    }
    if (disposeOpposite)
      g.disposeDataMap(opposite);
    return lead;
  }

  /**
   * Flips the shared edge of adjacent inner triangles that fail the
   * in-circle test.
   * 
   * @return the number of flips
   */
  private static int flipEdges(Graph g, DataMap2 p, DataMap opposite,
      Edge lead) {
    // Three or fewer nodes form at most one triangle, so there is no shared inner edge to flip.
    if (g.nodeCount() <= 3)
      return 0;
    Edge e1, e2, e3, e4, e5, e6;
    Point p1, p2, p3, p4;
    int flipCount = 0;
    // Indexed by edge index, so indices must lie in [0, edgeCount).
    boolean[] outerSet = new boolean[g.edgeCount()];
    Edge outerEdge = lead;
    // mark the edges of the outer face
    do {
      outerSet[outerEdge.getIndex()] = true;
      outerEdge = findNextEdge(outerEdge, opposite);
    } while (lead != outerEdge);

    EdgeList pendingFlips = new EdgeList(g.nodes());
    while (!pendingFlips.isEmpty()) {
      e1 = pendingFlips.pop();
      e2 = (Edge) opposite.get(e1);

      // An outer-face edge borders only one triangle, so neither it nor its twin may be flipped.
      if ((!outerSet[e1.getIndex()]) && (!outerSet[e2.getIndex()])) {

        e3 = findNextEdge(e2, opposite);
        e4 = findNextEdge(e1, opposite);
        p1 = (Point) p.get(e3.getSource());
        p2 = (Point) p.get(e3.getTarget());
        p3 = (Point) p.get(e4.getSource());
        p4 = (Point) p.get(e4.getTarget());
        // The two turn tests require the quadrilateral around the shared edge to be convex, so the
        // new diagonal lies inside it. Only then does the in-circle test decide.
        if (Geometry.isLeftTurn(p4, p1, p2)
            && Geometry.isLeftTurn(p2, p3, p4)
            && (Geometry.inCircle(p1, p2, p3, p4) > 0)) {
          e5 = findNextEdge(e3, opposite);
          e6 = findNextEdge(e4, opposite);
          // The four outer sides of the quadrilateral are queued again, since the flip can make
          // them fail the in-circle test.
          pendingFlips.push(e3);
          pendingFlips.push(e5);
          pendingFlips.push(e4);
          pendingFlips.push(e6);
          // Both directions of the shared edge are flipped so that each edge keeps its twin.
          g.flip(e1, e5, e4, 1, 1);
          g.flip(e2, e6, e3, 1, 1);
          flipCount += 1;
        }
      }
    }
    return flipCount;
  }

  private static Edge buildTriangulation(Graph g, EdgePath pp,
      DataMap2 p, DataMap opposite) {
    boolean disposeOpposite = false;
    // An empty graph returns null before any map is allocated.
    if (g.isEmpty())
      return null;
    if (opposite == null) {
      opposite = g.createDataMap();
      disposeOpposite = true;
    }
    Node currentNode, frontNode;
    Edge insert, frontOut, backOut;
    Edge e1, e2;
    Segment pathIterator;
    currentNode = pp.first();
    frontNode = currentNode;
    Point f = (Point) p.get(frontNode);
    // skip nodes that share the first point
    while (!(pp.isEmpty())
        && (f.equals(p.get(pp.peek())))) {
      // The first node also matches f, so it leaves the path along with every node at the same
      // point. frontNode still refers to it.
      pp.removeFirst();
    }
    if (!pp.isEmpty()) {
      currentNode = pp.first();
      f = (Point) p.get(currentNode);
      // Seed pair between the first two distinct points, registered as each other's opposite.
      e1 = g.connect(frontNode, currentNode);
      e2 = g.connect(currentNode, frontNode);
      opposite.set(e1, e2);
      opposite.set(e2, e1);
      frontNode = currentNode;
    }

    Point c;
    pathIterator = pp.segments();
    while (pathIterator.valid()) {
      frontOut = frontNode.firstOutEdge();
      currentNode = pathIterator.getHead();
      c = f;
      f = (Point) p.get(currentNode);
      // A repeated point is logged and skipped without creating edges.
      if (f.equals(c)) {
        Log
            .log((Object) "PRECONDITION VIOLATED! Identical points given to Triangulator!");
        pathIterator.next();
        continue;
      }
      frontNode = currentNode;
      // Step at least once, then keep stepping while f lies on the positive side of the edge.
      do
        frontOut = advanceEdge(frontOut, opposite);
      while (isOutsideEdge(f, frontOut, p));
      // Connect the new node to the source of each edge that f is outside of, pairing every
      // inserted edge with its twin. New edges go before their reference (1) and at the front of
      // the new node's out-list, which keeps every out-list in rotation order.
      do {
        insert = findNextEdge(frontOut, opposite);
        backOut = insert;
        insert = g.insertEdge(insert.getSource(), insert,
            currentNode, null, 1, 0);
        e1 = g.insertEdge(currentNode, currentNode.firstOutEdge(), backOut.getSource(), null, 1, 0);
        opposite.set(insert, e1);
        opposite.set(e1, insert);
        frontOut = backOut;
      } while (isOutsideEdge(f, frontOut, p));
      pathIterator.next();
    }
    if (disposeOpposite == true)
      g.disposeDataMap(opposite);
    // Zero edges means every point coincided with the first one.
    if (g.edgeCount() == 0)
      return null;
    else
      return g.lastEdge();
  }

  /**
   * Previous out-edge at the same source, wrapping to the last one, then that edge's twin.
   */
  private static Edge advanceEdge(Edge e, DataMap2 opposite) {
    Edge next = e.getPrevOut();
    if (next == null)
      next = e.getSource().lastOutEdge();
    return (Edge) opposite.get(next);
  }

  /**
   * Takes the twin of firstOut and then the out-edge after it at the twin's source. When there is
   * none, it wraps to the first out-edge of the twin's source.
   */
  private static Edge findNextEdge(Edge firstOut, DataMap2 opposite) {
    Edge frontIn = (Edge) opposite.get(firstOut);
    Edge nextInsert = frontIn.getNextOut();
    if (nextInsert == null)
      nextInsert = frontIn.getSource().firstOutEdge();
    return nextInsert;
  }

  /**
   * True only for a strictly positive orientation; collinear points count as not outside.
   */
  private static boolean isOutsideEdge(Point p,
      Edge frontOut, DataMap2 data) {
    return Geometry.orientation(p, (Point) data.get(frontOut
        .getSource()), (Point) data.get(frontOut.getTarget())) > 0;
  }
}
