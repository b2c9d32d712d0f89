package app.layout.ports;

import app.core.Edge;
import app.core.Node;
import app.labellayout.LayoutGraph;
import java.util.Comparator;

class NodeOrderComparator implements Comparator
{
  @Override
  public int compare(Object a, Object b)
  {
    Edge edgeA = (Edge)a;
    Edge edgeB = (Edge)b;

    Node aTarget = edgeA.getTarget();
    Node bTarget = edgeB.getTarget();
    LayoutGraph graph = (LayoutGraph)aTarget.getGraph();

    // Sorts by descending target order. The difference is scaled by 100 and truncated, so gaps
    // under 0.01 compare equal.
    return (int)(100.0 * (graph.getCenterX(bTarget) - graph.getCenterX(aTarget)));
  }
}
