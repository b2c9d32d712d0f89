/*
 * Gives each node a layer from the integer ids in the graph's LAYER_ID_KEY data provider. The
 * distinct ids, in sorted order, are numbered consecutively from 0. Every edge that points to a
 * lower layer is then reversed.
 */
package layout.routing;

import java.util.Arrays;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.EdgeList;
import app.core.Graph;
import app.core.DirectionSink;
import app.core.Node;
import app.labellayout.LayoutGraph;
import app.util.Comparators;

public class GivenLayersLayerer
  implements PathSelector
{
	/**
   * Marker to specify the layer id of a node.
   */
  public static final Object LAYER_ID_KEY = "y.layout.hierarchic.GivenLayersLayerer.LAYER_ID_KEY";
  

  public int assignLayers(Graph graph, DataMap2 rowMap, DirectionSink rank)
  {
    if (graph.isEmpty())
    {
      return 0;
    }
        
    Node[] nodes = graph.nodeArray();
    Arrays.sort(nodes, Comparators.intComparator(rowMap));
    
    int minRowId = rowMap.getInt(nodes[0]);        
    int currentRowId = minRowId;
    int rowId;
    int rowOffset = minRowId;     

    // close gaps between the given layer ids
    for (int i = 0; i < nodes.length; i++)
    {
      rowId = rowMap.getInt(nodes[i]);
      
      // With ids 3, 3, 5, 9 the offset starts at 3, giving rank 0. At 5 the gap adds 1, giving
      // rank 1. At 9 it adds 3, making the offset 7 and the rank 2. The method then returns 9 - 7
      // + 1 = 3.
      if (rowId - currentRowId > 1)
      {
        rowOffset += rowId - currentRowId - 1;
      }
      
      rank.assign(nodes[i], rowId - rowOffset);
      
      currentRowId = rowId;
    }

    return currentRowId - rowOffset + 1;
  }
  

  public int selectPaths(LayoutGraph graph, AttributeAccessor rank, EdgeList edgeList)
  {
    if (graph.isEmpty())
    {
      return 0;
    }
    
    DataMap2 rowMap = graph.getDataProvider(LAYER_ID_KEY);
    
    if (rowMap == null)
    {
      throw new IllegalArgumentException("Given graph does not yield LAYER_ID_KEY DataProvider");
    }

    int rowCount = assignLayers(graph, rowMap, rank);
    
    // Edges pointing to a lower layer are reversed and returned to the caller in edgeList.
    edgeList.addAll(EdgeReversal.reverseBackEdges(graph, rank));
    
    return rowCount;
  }
}
