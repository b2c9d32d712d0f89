/*
 * Orders edges by the horizontal centre position of their target nodes, for sorting edge lists.
 */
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
    // Both targets are measured in the first target's graph, which must be a LayoutGraph; any
    // other type fails the cast.
    LayoutGraph graph = (LayoutGraph)aTarget.getGraph();

    // Sorts by descending target order of the target centre x-coordinates.
    return Double.compare(graph.getCenterX(bTarget), graph.getCenterX(aTarget));
  }
}
