package app.labellayout;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;

/**
 * Bundles edges that join the same two nodes. Only the first edge of each bundle stays in the
 * graph while the core lays out, and the rest are spread beside it afterwards.
 */
public class EdgeDistributor extends AbstractLayoutStage {
  protected EdgeList pendingEdges;
  public DataMap edgeGroups;
  protected double spacing;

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


  /**
   * Order matters: hide duplicates, route the reduced graph, reinsert, then distribute using the
   * groups keyed by the kept edge.
   */
  public void doLayout(LayoutGraph graph) {
    edgeGroups = graph.createDataMap();
    mergeSharedEnds(graph);
    applyRouting(graph);
    releasePendingEdges(graph);
    applyDistribution(graph, edgeGroups);
    graph.disposeDataMap(edgeGroups);
  }

  public boolean canLayout(LayoutGraph graph) {
    // Without a core layouter there is nothing to check. Otherwise the reduced graph is tested and
    // then restored.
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
        // Self-loops are always distributed unmirrored.
        if (e.isLoop()) {
          // self-loops are never mirrored
          GraphLayoutUtils.routeParallelEdges(graph, e, edges, spacing, keepCentered, false, minDistance, tolerance);
        } else {
          GraphLayoutUtils.routeParallelEdges(graph, e, edges, spacing, keepCentered, mirrored, minDistance, tolerance);
        }
      }
    }
  }

  /**
   * helper maps a neighbour to the first edge from n1 reaching it. Later edges to the same
   * neighbour join that edge's group and are removed. When directed, only out-edges are grouped,
   * so opposite directions stay apart.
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
      // Resets helper for every neighbour, so the next node starts with empty entries.
      for (EdgeCursor nc2 = n1.allEdges(); nc2.valid(); nc2.next()) {
        Edge e = nc2.currentNode();
        helper.set(e.getOpposite(n1), null);
      }
      nodeSegment.next();
    }
    graph.disposeNodeAccessor(helper);
  }

  private void releasePendingEdges(Graph graph) {
    // Reinserted in the order they were removed.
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
