package layout.hierarchic.sequencing;

import app.core.Edge;
import app.core.Node;

/**
	This interface provides layout algorithms access to the layout data
	of edges and nodes.
*/
public interface LayoutDataProvider {
	/**
		Returns the data associated with an edge.

		@param e The edge whose data is to be returned.
		@return A <b>SequenceItem</b> object which holds the port constraints of e.
	*/
	public SequenceItem getNodeData(Edge e);

	/**
		Returns the style associated with a node.

		@param m The node whose style is to be returned.
		@return A <b>LayoutContext</b> object which represents the style of m.
	*/
	public LayoutContext getEdgeStyle(Node m);

	/** The layout data of a node, under the name most callers use. */
	default LayoutContext getNodeData(Node n) { return getEdgeStyle(n); }

	/** The layout data of an edge, under the name most callers use. */
	default SequenceItem getEdgeData(Edge e) { return getNodeData(e); }
}
