package app.dominators;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;

/**
 * Assigns each node the reciprocal of the largest shortest-path distance from that node.
 */
class WeightNormalizer2 {
  /**
   * Computes all pairs distances using the given edge weights and stores, for each node, the
   * reciprocal of the maximum of its row in 'nps'.
   */
  protected static void normalizeWeighted(final Graph g, final AttributeAccessor nps, final DataMap2 aa,
      final boolean ignoreWeights) {
    final double[] weights = new double[g.numberOfEdges()];

    // Collect the edge weights.
    int i = 0;
    final EdgeCursor ec = g.edges();
    while (ec.ok()) {
      // weights[i] belongs to the i-th edge in g.edges() order.
      weights[i] = aa.getDouble(ec.edge());
      i++;
      ec.next();
    }

    // Determine shortest path between all pairs
    final int nodeCount = g.numberOfNodes();
    final double[][] apd = new double[nodeCount][nodeCount];
    PathSearch.allPairsDistances(g, ignoreWeights, weights, apd);

    // Row maximum, then compute the reciprocal of the row maximum
    final Segment c = g.nodes();
    // Rows are paired with nodes by g.nodes() order.
    for (int row = 0; row != apd.length; row++) {
      // rowSum holds the row maximum, not a sum. A row 0, 2, 5 stores 0.2; an all-zero row stores
      // positive infinity.
      double rowSum = 0.0;
      for (int col = 0; col != apd.length; col++) {
        if (apd[row][col] > rowSum) rowSum = apd[row][col];
      }
      nps.setDouble(c.node(), 1.0 / rowSum);
      c.next();
    }
  }

  /**
   * Computes the maximum distance from each node and stores its reciprocal in 'nps'.
   */
  protected static void normalizeByRowMax(final Graph g, final AttributeAccessor nps,
      final boolean ignoreWeights) {
    final double[] nps0 = new double[g.numberOfNodes()];

    // Determine the distances from each node, and compute the reciprocal of the row maximum.
    final Segment nc = g.nodes();
    while (nc.ok()) {
      final Node n = nc.node();
      // Find our row maximum.
      double rowSum = 0.0;
      // nps0 is overwritten for each source node.
      PathSearch.bfsDistances(g, n, ignoreWeights, nps0);
      for (int i = 0; i != g.numberOfNodes(); i++) {
        rowSum = nps0[i] > rowSum ? nps0[i] : rowSum;
      }
      nps.setDouble(n, 1.0 / rowSum);
      nc.next();
    }
  }
}
