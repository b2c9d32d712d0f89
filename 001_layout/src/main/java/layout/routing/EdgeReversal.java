package layout.routing;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.EdgeCursor;

public class EdgeReversal
{

  /**
   * Reverses every edge whose source lies in a higher layer than its target and returns those
   * edges; edges within a layer stay.
   */
  public static EdgeList reverseBackEdges(Graph graph, AttributeAccessor layer) 
  {
    EdgeList edgeList = new EdgeList();

    for (EdgeCursor nc = graph.edgeCursor(); nc.valid(); nc.next())
    {
      Edge edge = nc.currentNode();

      // edges pointing to a lower layer
      if (layer.getInt(edge.getSource()) > layer.getInt(edge.getTarget()))
      {
        graph.reverseEdge(edge);
        edgeList.add(edge);
      } 
    }

    return edgeList;
  }

  public void restoreEdges(Graph graph, EdgeList reversedEdges)
  {
    for (EdgeCursor nc = reversedEdges.cursor(); nc.valid(); nc.next())
    {
      graph.reverseEdge(nc.currentNode());
    }
  }
}
