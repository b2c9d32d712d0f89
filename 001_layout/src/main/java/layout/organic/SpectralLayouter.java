/*
 * Places nodes at coordinates taken from two eigenvectors of a weight-normalized graph Laplacian.
 * doLayout builds the Laplacian in packed lower-triangular float storage with one weight per node
 * and gets the two eigenvectors by power iteration on a shifted matrix. It then resets the edge
 * layouts and scales the coordinates so the mean edge length in eigenvector space becomes
 * preferredLength. initialize sets the graph and node count fields and reset clears them, so they
 * hold only during one doLayout call. Node arrays are indexed by Node.index(), which must lie in 0
 * to nodeCount - 1.
 */
package layout.organic;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import app.core.Segment;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;

class SpectralLayouter implements LayoutListener {

  private int nodeCount;

  private LayoutGraph graph;
  private double preferredLength = 80;

  public SpectralLayouter() {
  }

  static final class Point2 {
    double x, y;
  }

  public double getPreferredLength() {
    return preferredLength;
  }

  public void setPreferredLength(double preferredLength) {
    this.preferredLength = preferredLength;
  }

  @Override
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  // Fills the packed lower-triangular Laplacian (entry (r, c) with c <= r at c + r * (r + 1) / 2)
  // and a degree based weight per node.
  private void buildLaplacian(final float[] result, final float[] degrees) {
    Segment v = graph.nodes();
    for (; v.ok(); v.next()) {
      Node source = v.getHead();
      int sourceIndex = source.index();
      float diagValue = 0;

      // Both in- and out-edges are visited for every node, so each non-loop edge is seen from both
      // endpoints: its off-diagonal entry drops by 1 on each visit, 2 in total, while each
      // endpoint's diagonal grows by 1. Self-loops fail both index tests and are ignored.
      for (Edge e = source.firstInEdge(); e != null; e = e.nextInEdge()) {

        final Node target = e.getSource();
        final int targetIndex = target.index();
        if (sourceIndex < targetIndex) {
          diagValue++;
          // The smaller index is always the column, so the entry lands in the lower triangle; for
          // example, indices 1 and 2 hit position 1 + 3 = 4.
          result[sourceIndex + (targetIndex * (targetIndex + 1)) / 2] -= 1;
        } else if (sourceIndex > targetIndex) {
          diagValue++;
          result[targetIndex + (sourceIndex * (sourceIndex + 1)) / 2] -= 1;
        }
      }

      for (Edge e = source.firstOutEdge(); e != null; e = e.nextOutEdge()) {

        final Node target = e.getTarget();
        final int targetIndex = target.index();
        if (sourceIndex < targetIndex) {
          diagValue++;
          result[sourceIndex + (targetIndex * (targetIndex + 1)) / 2] -= 1;
        } else if (sourceIndex > targetIndex) {
          diagValue++;
          result[targetIndex + (sourceIndex * (sourceIndex + 1)) / 2] -= 1;
        }
      }
      // The diagonal is assigned rather than accumulated; other nodes' visits write only
      // off-diagonal entries, so nothing here is overwritten.
      result[sourceIndex + (sourceIndex * (sourceIndex + 1)) / 2] = diagValue;
      // The weight 1 + degree / 3, as written, is at least 1 for any non-negative degree, which
      // keeps the later square roots and divisions away from zero.
      degrees[sourceIndex] = 1 + (source.degree() / 3);
    }
  }

  // Computes two eigenvectors of the normalized Laplacian by power iteration,
  // each kept orthogonal to the trivial eigenvector and to the ones found before.
  private double[][] computeEigenvectors(float[] symmetricMatrix, float[] sqrtDegrees) {

    final int n = sqrtDegrees.length;
    float[] temp;

    temp = new float[n];
    // The weights are replaced by their square roots in a new array, so the caller's array stays
    // unchanged.
    for (int i = n - 1; i >= 0; i--) {
      temp[i] = (float) Math.sqrt(sqrtDegrees[i]);
    }
    sqrtDegrees = temp;
    temp = new float[symmetricMatrix.length];

    int i = 0;
    for (int r = 0; r < n; r++) {
      for (int c = 0; c <= r; c++) {
        // Divides entry (r, c) by the square roots of both weights, giving W^-1/2 L W^-1/2, where
        // W holds the weights.
        temp[i] = symmetricMatrix[i] / (sqrtDegrees[r] * sqrtDegrees[c]);
        i++;
      }
    }
    symmetricMatrix = temp;

    // upper bound of the largest eigenvalue (maximum absolute row sum)
    float firstEigenvalue = 0;
    for (int r = 0; r < n; r++) {
      float newFirst = 0;
      int off = r * (r + 1) / 2;
      for (int c = 0; c < r; c++) {
        newFirst += Math.abs(symmetricMatrix[c + off]);
      }
      newFirst += symmetricMatrix[r + off];
      // Columns above the diagonal are read through their symmetric counterpart, stored at r + c *
      // (c + 1) / 2.
      for (int c = r + 1; c < n; c++) {
        newFirst += Math.abs(symmetricMatrix[r + c * (c + 1) / 2]);
      }
      if (newFirst > firstEigenvalue) {
        firstEigenvalue = newFirst;
      }
    }
    // shift the spectrum so that the smallest eigenvalues become the dominant ones
    i = 0;
    for (int r = 0; r < n; r++) {
      for (int c = 0; c < r; c++) {
        symmetricMatrix[i] = -symmetricMatrix[i];
        i++;
      }
      // Every eigenvalue lambda of M becomes firstEigenvalue - lambda, which is non-negative
      // because lambda cannot exceed the row-sum bound.
      symmetricMatrix[i] = firstEigenvalue - symmetricMatrix[i];
      i++;
    }

    // V0 is the unit vector proportional to the square-rooted weights; it is projected out of
    // every iterate so the iteration does not settle on it.
    final double[] V0 = new double[n];
    double normGoal = 0;
    for (i = n - 1; i >= 0; i--) {
      V0[i] = sqrtDegrees[i];
      normGoal += V0[i] * V0[i];
    }

    normGoal = 1.0 / Math.sqrt(normGoal);
    for (i = n - 1; i >= 0; i--) {
      V0[i] *= normGoal;
    }

    final double[] V1 = new double[n];
    double norm = 0;
    for (i = n - 1; i >= 0; i--) {
      // The start vector has non-negative random entries weighted by the square-rooted weights, so
      // results can differ between runs.
      V1[i] = sqrtDegrees[i] * Math.abs(Math.random());
      norm += V1[i] * V1[i];
    }

    norm = 1.0 / Math.sqrt(norm);
    for (i = n - 1; i >= 0; i--) {
      V1[i] *= norm;
    }

    final double[] V0Old = new double[n];
    final double[] V1s = new double[n];
    // count caps the loop: the do-while runs its body at most 1001 times.
    int count = 1000;
    do {
      System.arraycopy(V1, 0, V0Old, 0, n);

      double dotSum = 0.0;
      for (i = n - 1; i >= 0; i--) {
        dotSum += V0[i] * V1[i];
      }

      for (i = n - 1; i >= 0; i--) {
        V1[i] -= V0[i] * dotSum;
      }

      System.arraycopy(V1, 0, V1s, 0, n);

      float sum = 0;
      i = 0;
      // Packed symmetric product: i steps to r * (r + 1) / 2, the start of row r, whose entries
      // cover columns 0..r; off += r then lands on entry (r + 1, r), and each off += c + 1 moves
      // from (c, r) to (c + 1, r).
      for (int r = 0; r < n; r++) {
        i += r;
        int off = i;
        float y = 0;
        for (int c = 0; c <= r; c++) {
          y += V1s[c] * symmetricMatrix[off++];
        }
        off += r;
        for (int c = r + 1; c < n; c++) {
          y += V1s[c] * symmetricMatrix[off];
          off += c + 1;
        }
        V1[r] = y;
        sum += y * y;
      }

      double step = 0.0;
      // A zero product restores the previous iterate and stops, so the normalization never divides
      // by zero.
      if (sum == 0) {
        System.arraycopy(V0Old, 0, V1, 0, n);
        break;
      }
      norm = 1.0 / Math.sqrt(sum);
      for (i = n - 1; i >= 0; i--) {
        V1[i] *= norm;
        step += V1[i] * V0Old[i];
      }
      // Stops once consecutive unit iterates have a dot product within 1e-7 of 1; the negated form
      // also stops when step is NaN.
      if (!(1 - step > 0.0000001)) {
        break;
      }
    } while (count-- > 0);

    final double[] v2 = new double[n];
    norm = 0;
    for (i = n - 1; i >= 0; i--) {
      v2[i] = sqrtDegrees[i] * Math.abs(Math.random());
      norm += v2[i] * v2[i];
    }
    norm = 1.0 / Math.sqrt(norm);
    for (i = n - 1; i >= 0; i--) {
      v2[i] *= norm;
    }
    count = 1000;
    do {
      System.arraycopy(v2, 0, V0Old, 0, n);
      double dotSum = 0.0;
      for (i = n - 1; i >= 0; i--) {
        dotSum += V0[i] * v2[i];
      }
      double dotSum1 = 0.0;
      for (i = n - 1; i >= 0; i--) {
        dotSum1 += V1[i] * v2[i];
      }
      for (i = n - 1; i >= 0; i--) {
        // The second vector is deflated against both V0 and the result V1, so its iteration seeks
        // a direction orthogonal to both.
        v2[i] -= V0[i] * dotSum + V1[i] * dotSum1;
      }

      System.arraycopy(v2, 0, V1s, 0, n);
      i = 0;

      float sum = 0;
      double step = 0.0;
      for (int r = 0; r < n; r++) {
        i += r;
        int off = i;
        float y = 0;
        for (int c = 0; c <= r; c++) {
          y += V1s[c] * symmetricMatrix[off++];
        }
        off += r;
        for (int c = r + 1; c < n; c++) {
          y += V1s[c] * symmetricMatrix[off];
          off += c + 1;
        }
        v2[r] = y;
        sum += y * y;
      }
      if (sum == 0) {
        System.arraycopy(V0Old, 0, v2, 0, n);
        break;
      }
      norm = 1.0 / Math.sqrt(sum);
      for (i = n - 1; i >= 0; i--) {
        v2[i] *= norm;
        step += v2[i] * V0Old[i];

      }
      if (!(1 - step > 0.0000001)) {
        break;
      }
    } while (count-- > 0);

    // Dividing by the square-rooted weights undoes the W^1/2 scaling that the normalization
    // applied.
    for (i = n - 1; i >= 0; i--) {
      V1[i] = V1[i] / sqrtDegrees[i];
      v2[i] = v2[i] / sqrtDegrees[i];
    }
    return new double[][]{V1, v2};
  }

  public void doLayout(LayoutGraph x_graph) {
    // Returns early for a null graph or when graph.N() is below 1.
    if (initialize(x_graph) == false) {
      return;
    }
    // Packed storage needs nodeCount * (nodeCount + 1) / 2 floats; 1000 nodes need 500500.
    float[] laplacian = new float[nodeCount * (nodeCount + 1) / 2];
    float[] degrees = new float[nodeCount];
    buildLaplacian(laplacian, degrees);

    final double[][] eigenvectors = computeEigenvectors(laplacian, degrees);

    final double[] x = eigenvectors[0];
    final double[] y = eigenvectors[1];

    double averageEdgeLen = 0;

    GraphLayoutUtils.resetAllEdgeLayouts(graph);
    EdgeCursor nc = graph.edges();
    for (; nc.ok(); nc.next()) {
      Edge e = nc.edge();
      int sourceIndex = e.getSource().index();
      int targetIndex = e.getTarget().index();


      // Lengths are measured between eigenvector coordinates, not in the current layout.
      averageEdgeLen +=
          Math.sqrt(
          (x[sourceIndex] - x[targetIndex]) *
          (x[sourceIndex] - x[targetIndex]) +
          (y[sourceIndex] - y[targetIndex]) *
          (y[sourceIndex] - y[targetIndex]));

    }
    if (graph.edgeCount() > 0) {
      averageEdgeLen /= graph.edgeCount();
    } else {
      // With no edges the mean is taken as 600, which gives a scale of 80 / 600 with the default
      // preferredLength.
      averageEdgeLen = 600;
    }
    // scale factor that maps the average edge length to the preferred one
    if (averageEdgeLen > 0) {
      // Example: a mean of 0.02 with preferredLength 80 gives a factor of 4000; a mean of 0, when
      // all ends coincide, leaves the factor at 1.
      averageEdgeLen = (preferredLength / averageEdgeLen);
    } else {
      averageEdgeLen = 1;
    }
    Segment v = graph.nodes();
    for (; v.ok(); v.next()) {
      Node source = v.getHead();
      int sourceIndex = source.index();
      // Positions are the scaled eigenvector values with no translation added.
      graph.setCenter(v.getHead(), x[sourceIndex] * averageEdgeLen, y[sourceIndex] * averageEdgeLen);
    }
    // Clears the graph reference so the layouter holds no graph between calls.
    reset();
  }

  private boolean initialize(LayoutGraph graph) {
    if (graph == null || graph.N() < 1) {
      return false;
    }
    this.graph = graph;
    nodeCount = graph.nodeCount();

    return true;
  }

  private void reset() {
    graph = null;
    nodeCount = 0;
  }
}
