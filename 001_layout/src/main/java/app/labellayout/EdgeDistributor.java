/*
 * Routes edges that join the same two nodes as a spread bundle beside one kept edge. doLayout
 * moves every further edge between a node pair out of the graph into a group keyed by the first
 * such edge. It then runs the core layout on the reduced graph, reinserts the removed edges, and
 * routes each group beside its kept edge. edgeGroups and pendingEdges carry the groups between
 * these steps, and canLayout repeats the removal and reinsertion around its own check.
 */
package app.labellayout;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import geom.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EdgeDistributor extends AbstractLayoutStage {
  protected EdgeList pendingEdges;
  /**
   * Maps each kept edge to the EdgeList of its removed parallels; an edge without parallels maps
   * to null.
   */
  public DataMap edgeGroups;
  protected double spacing;

  /**
   * When true, only out-edges are compared, so edges from a to b and from b to a form separate
   * groups.
   */
  boolean directed = false;

  private boolean mirrored = false;

  private double minDistance = 20;
  private double tolerance = 0.1;

  private boolean keepCentered = true;


  public EdgeDistributor(LayoutListener listener) {
    this();
    setLayoutListener(listener);
  }

  public EdgeDistributor() {
    pendingEdges = new EdgeList();
    spacing = 10.0;
  }

  public boolean isDirected() {
    return directed;
  }

  public void setDirected(boolean directed) {
    this.directed = directed;
  }

  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  public double getSpacing() {
    return spacing;
  }


  public void doLayout(LayoutGraph graph) {
    edgeGroups = graph.createDataMap();
    mergeSharedEnds(graph);
    applyRouting(graph);
    releasePendingEdges(graph);
    applyDistribution(graph, edgeGroups);
    graph.disposeDataMap(edgeGroups);
  }

  public boolean canLayout(LayoutGraph graph) {
    if (getLayoutListener() == null) {
      return true;
    }
    edgeGroups = graph.createDataMap();
    mergeSharedEnds(graph);
    boolean result = canRouteEdges(graph);
    releasePendingEdges(graph);
    graph.disposeDataMap(edgeGroups);
    return result;
  }


  protected void applyDistribution(LayoutGraph graph, DataMap edgeGroups) {
    for (EdgeCursor nc = graph.edgeCursor(); nc.valid(); nc.next()) {
      Edge e = nc.currentNode();
      if (edgeGroups.get(e) != null) {
        EdgeList edges = (EdgeList) edgeGroups.get(e);
        double[] room = room(graph, e);
        // Half the spread width, in spacings: centered, k edges need k/2 (k=3 with spacing 10
        // gives 15); otherwise (k+1)/2 with integer division (k=3 gives 20). If that exceeds the
        // smaller room, the squeezed spread below is used.
        if ((keepCentered ? edges.size() / 2.0 : (edges.size() + 1) / 2) * spacing > Math.min(room[0], room[1])) {
          // Spread beside e this way, the outermost edge would end beyond a box: the edges go within
          // the side of the box each end of e lies on, m of them below e, as far apart as fits, up
          // to half the spacing (as the centered spread puts its nearest beside e; the ends of a
          // ring node's edges may lie no more than a spacing apart).
          int k = edges.size(), m = 0;
          double step = 0;
          for (int i = 0; i <= k; i++) {
            // Step when i edges go below e: at most spacing/2, and at most each side's room split
            // among that side's edges; a side with no edges sets no cap. With k=3, room {12, 4}
            // and spacing 10, i=2 gives min(5, 6, 4)=4, the best of all i.
            double s = Math.min(spacing / 2, Math.min(i == 0 ? spacing : room[0] / i, i == k ? spacing : room[1] / (k - i)));
            // Ties keep the last i with 2i<=k. In the example i=3 also gives 4, but 6>3, so m
            // stays 2.
            if (s > step || s == step && 2 * i <= k) {
              step = s;
              m = i;
            }
          }
          // Non-negative j is shifted by one so that no edge sits on e at offset 0; m=2 with step
          // 4 gives offsets -8, -4 and 4.
          int j = -m;
          for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next(), j++) {
            GraphLayoutUtils.createCurvedEdge(graph, e, ec.edge(), (j < 0 ? j : j + 1) * step, mirrored && !e.isLoop(), minDistance, tolerance);
          }
        } else if (e.isLoop()) {
          // Self-loops are always distributed unmirrored.
          // self-loops are never mirrored
          GraphLayoutUtils.routeParallelEdges(graph, e, edges, spacing, keepCentered, false, minDistance, tolerance);
        } else {
          GraphLayoutUtils.routeParallelEdges(graph, e, edges, spacing, keepCentered, mirrored, minDistance, tolerance);
        }
      }
    }
  }

  /**
   * The room for offsets below and above zero beside e (as GraphLayoutUtils.createCurvedEdge
   * offsets it), within the box of each end, across the segment from that end.
   */
  private static double[] room(LayoutGraph graph, Edge e) {
    double[] room = {Double.MAX_VALUE, Double.MAX_VALUE};
    List<Object> path = new ArrayList<Object>(graph.getPathPoints(e));
    // The loop works on a copy, so reversing it leaves the graph's points alone. The reversal
    // makes path.get(0) the target end on the second pass.
    for (int end = 0; end < 2; end++, Collections.reverse(path)) {
      Node v = end == 0 ? e.getSource() : e.getTarget();
      Point p = (Point) path.get(0);
      for (Object o : path) {
        // the direction the edge runs in, from its source to its target
        double dx = (((Point) o).x - p.x) * (1 - 2 * end), dy = (((Point) o).y - p.y) * (1 - 2 * end);
        // x and y give the end point relative to the node's top-left corner. An edge leaving
        // rightwards at y=10 from a node 30 high gets room {10, 20}.
        double x = p.x - graph.getX(v), y = p.y - graph.getY(v), w = graph.getWidth(v), h = graph.getHeight(v);
        if (dx == 0 && dy != 0) {
          room[0] = Math.min(room[0], Math.max(0, dy > 0 ? w - x : x));
          room[1] = Math.min(room[1], Math.max(0, dy > 0 ? x : w - x));
        } else if (dy == 0 && dx != 0) {
          room[0] = Math.min(room[0], Math.max(0, dx > 0 ? y : h - y));
          room[1] = Math.min(room[1], Math.max(0, dx > 0 ? h - y : y));
        }
        if (dx != 0 || dy != 0) {
          break;
        }
      }
    }
    return room;
  }

  /**
   * For each node, helper maps every neighbour to the first edge seen to it. Each later edge to
   * that neighbour joins that edge's group and is removed from the graph.
   */
  protected void mergeSharedEnds(Graph graph) {
    AttributeAccessor helper = graph.createNodeAccessor();
    Segment nodeSegment = graph.nodeSegment();
    while (nodeSegment.valid()) {
      Node n1 = nodeSegment.getHead();
      EdgeCursor nc = directed ? n1.outEdges() : n1.allEdges();
      while (nc.valid()) {
        Edge e = nc.currentNode();
        Node n2 = e.getOpposite(n1);
        Edge prev = (Edge) helper.get(n2);
        if (prev != e) {
          if (prev == null) {
            helper.set(n2, e);
          } else {
            if (edgeGroups.get(prev) == null) {
              edgeGroups.set(prev, new EdgeList());
            }
            ((EdgeList) edgeGroups.get(prev)).add(e);
            pendingEdges.addEdge(e);
            graph.removeEdge(e);
          }
        }
        nc.next();
      }
      // Resets helper for n1's neighbours so that records never carry over to the next node. The
      // kept edge still reaches every neighbour that was recorded, so none is missed.
      for (EdgeCursor nc2 = n1.allEdges(); nc2.valid(); nc2.next()) {
        Edge e = nc2.currentNode();
        helper.set(e.getOpposite(n1), null);
      }
      nodeSegment.next();
    }
    graph.disposeNodeAccessor(helper);
  }

  private void releasePendingEdges(Graph graph) {
    while (!pendingEdges.isEmpty()) {
      graph.reinsertEdge(pendingEdges.removeFirst());
    }
  }


  public boolean isMirrored() {
    return mirrored;
  }

  public void setMirrored(boolean mirrored) {
    this.mirrored = mirrored;
  }

  public double getMinDistance() {
    return minDistance;
  }

  public void setMinDistance(double minDistance) {
    this.minDistance = minDistance;
  }

  public double getTolerance() {
    return tolerance;
  }

  public void setTolerance(double tolerance) {
    this.tolerance = tolerance;
  }

  public boolean isKeepCentered() {
    return keepCentered;
  }

  public void setKeepCentered(boolean keepCentered) {
    this.keepCentered = keepCentered;
  }
}
