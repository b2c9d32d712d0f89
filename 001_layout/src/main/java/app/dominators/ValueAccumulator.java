package app.dominators;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;

/**
 * Degree values for GraphValues. A node's value sums over its incoming edges when incoming is
 * set, else over its outgoing edges; an edge's value is taken from the out-edges of its source
 * when weighOnOut is set, else from the in-edges of its target. Unweighted, every edge counts 1.
 */
final class ValueAccumulator {
  private ValueAccumulator() {}

  /** A node's in- or out-degree. */
  static void accumulateNodeDegrees(Graph g, AttributeAccessor nodeValues, boolean incoming) {
    accumulateNodes(g, nodeValues, null, null, incoming);
  }

  /** A node's summed in- or out-edge weights. */
  static void accumulateNodeDegreesWeighted(Graph g, AttributeAccessor nodeValues, DataMap2 edgeWeights,
    boolean incoming)
  {
    accumulateNodes(g, nodeValues, null, edgeWeights, incoming);
  }

  /** A node's summed edge values over its in- or out-edges. */
  static void accumulateNodeEdgeValues(Graph g, AttributeAccessor nodeValues, DataMap edgeValues,
    boolean incoming)
  {
    accumulateNodes(g, nodeValues, edgeValues, null, incoming);
  }

  /** As accumulateNodeEdgeValues, each edge value multiplied by the edge's weight. */
  static void accumulateNodeEdgeValuesWeighted(Graph g, AttributeAccessor nodeValues, DataMap edgeValues,
    DataMap2 edgeWeights, boolean incoming)
  {
    accumulateNodes(g, nodeValues, edgeValues, edgeWeights, incoming);
  }

  /** An edge's value: the out-degree of its source, or the in-degree of its target. */
  static void accumulateEdgeDegrees(Graph g, DataMap edgeValues, boolean weighOnOut) {
    accumulateEdges(g, edgeValues, null, weighOnOut);
  }

  /** As accumulateEdgeDegrees, summing edge weights instead of counting edges. */
  static void accumulateEdgeDegreesWeighted(Graph g, DataMap edgeValues, DataMap2 edgeWeights,
    boolean weighOnOut)
  {
    accumulateEdges(g, edgeValues, edgeWeights, weighOnOut);
  }

  private static void accumulateNodes(Graph g, AttributeAccessor nodeValues, DataMap2 edgeValues,
    DataMap2 edgeWeights, boolean incoming)
  {
    for (Segment nodes = g.nodes(); nodes.ok(); nodes.next()) {
      Node node = nodes.getHead();
      nodeValues.setDouble(node, sum(incoming ? node.inEdges() : node.outEdges(), edgeValues, edgeWeights));
    }
  }

  private static void accumulateEdges(Graph g, DataMap edgeValues, DataMap2 edgeWeights, boolean weighOnOut) {
    for (EdgeCursor edges = g.edges(); edges.ok(); edges.next()) {
      Edge edge = edges.edge();
      EdgeCursor around = weighOnOut ? edge.getSource().outEdges() : edge.getTarget().inEdges();
      edgeValues.setDouble(edge, sum(around, null, edgeWeights));
    }
  }

  /** Sums value times weight over the edges, each factor 1 where its map is null. */
  private static double sum(EdgeCursor edges, DataMap2 values, DataMap2 weights) {
    double sum = 0;
    for (; edges.ok(); edges.next()) {
      Edge e = edges.edge();
      sum += (values == null ? 1 : values.getDouble(e)) * (weights == null ? 1 : weights.getDouble(e));
    }
    return sum;
  }
}
