package app.dominators;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;

/**
 * Assigns each node the reciprocal of the sum of its distances to all nodes.
 * 
 */
class WeightNormalizer {

  /**
   * Uses edge weights taken from a data map to compute all-pairs distances and stores, for each node,
   * the reciprocal of its summed distances.
   * 
   * @param g the graph.
   * @param wmap receives the value per node.
   * @param dm provides the weight of each edge.
   * @param directed whether edge directions are respected.
   */
  static void normalizeWeights(Graph g, AttributeAccessor wmap, DataMap2 dm, boolean directed) {

    // Slot n takes the weight of the n-th edge in cursor order, which is its index order.
    double[] weights = new double[g.edgeCount()];

    int n = 0;

    EdgeCursor ncur = g.edgeCursor();

    // map edge data to the temp array in edge order
    while(ncur.hasNext()) {

      weights[n] = dm.getDouble(ncur.currentNode());
      n++;
      ncur.next();
    }

    // node-by-node distance matrix
    double[][] cdmatrix = new double[g.nodeCount()][g.nodeCount()];

    // Row i must belong to the i-th node of g.nodes(), since the loop below pairs them by
    // position.
    PathSearch.allPairsDistances(g, directed, weights, cdmatrix);

    Segment nseg = g.nodes();

    int nodeCount = g.nodeCount();

    // store the reciprocal of the summed distances for each node
    for(int i = 0; i != nodeCount; i++) {

      double weight = 0;

      for(int j = 0; j != nodeCount; j++) {
        weight += cdmatrix[i][j];
      }

      // Double division: a zero sum stores Infinity rather than throwing; distances 1, 2 and 3
      // store 1/6.
      wmap.setValue(nseg.getHead(), 1 / weight);
      nseg.next();
    }
  }

  /**
   * Calculates the total distance from each node to all nodes and stores its reciprocal.
   * 
   */
  static void normalizeNodeWeights(Graph g, AttributeAccessor wmap, boolean directed) {

    // One buffer is reused for every source node.
    double[] cdist = new double[g.nodeCount()];

    Segment nseg = g.nodes();

    while(nseg.hasNext()) {
      Node node = nseg.getHead();

      double weight = 0;

      PathSearch.bfsDistances(g, node, directed, cdist);

      for(int i = 0; i != g.nodeCount(); i++) {
        weight += cdist[i];
      }

      wmap.setValue(node, 1 / weight);

      nseg.next();
    }
  }
}
