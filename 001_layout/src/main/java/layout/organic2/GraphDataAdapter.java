package layout.organic2;

import app.core.Edge;
import app.core.Node;

/**
 * Gathering place for layout time node and edge data.
 */
public class GraphDataAdapter extends PendingGraphChanges
{

	
	  /**
	   * Returns the node record for a node of the
	   * layout graph. The default implementation calls <code>getNodeInfo2</code> of the
	   * graph. Implementations of this class can override this lookup method if
	   * they need to intercept graph queries at layout time.
	   **/
	  public ForceLayoutModel.NodeRecord getNodeData(ForceLayoutModel graph, Object node)
	  {
	    // The cast throws ClassCastException when node is not a Node; overriders may accept other
	    // keys.
	    return graph.getNodeInfo2((Node)node);
	  }

	  /**
	   * Returns the edge record for an edge of the
	   * layout graph. The default implementation calls <code>getEdgeRecord</code> of the
	   * graph. Implementations of this class can override this lookup method if
	   * they need to intercept graph queries at layout time.
	   **/
	  public ForceLayoutModel.EdgeRecord getEdgeData(ForceLayoutModel graph, Object edge)
	  {
	    // The cast throws ClassCastException when edge is not an Edge; overriders may accept other
	    // keys.
	    return graph.getEdgeRecord((Edge)edge);
	  }

}
