package app.layout.ports;

import java.util.Comparator;

import app.core.Edge;
import app.core.Node;
import app.labellayout.LayoutGraph;

/**
 * A comparator that orders edges by the x-locations of their target nodes.
 */
public class PositionComparator implements Comparator {
  public int compare(Object a, Object b) {
    Node targetA = ((Edge)a).getTarget();
    Node targetB = ((Edge)b).getTarget();
    LayoutGraph graph = (LayoutGraph)targetA.getGraph();
    double xa = graph.getCenterX(targetA);
    double xb = graph.getCenterX(targetB);
    // The x-centers are compared exactly, so the ordering stays consistent and transitive.
    return Double.compare(xa, xb);
  }
}
