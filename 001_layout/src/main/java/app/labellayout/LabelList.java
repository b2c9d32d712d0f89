package app.labellayout;

import java.util.HashMap;
import java.util.Map;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.Node;

/**
 * The default layout graph: keeps a box for every node, a path for every edge and the labels
 * given to them. A new node sits at the origin with zero size; a new edge has no bends and both
 * ports at the node centers.
 */
public class LabelList extends LayoutGraph {
	private final AttributeAccessor nodeLayouts = createNodeMap();
	private final DataMap edgePaths = createEdgeMap();
	private final AttributeAccessor nodeLabels = createNodeMap();
	private final DataMap edgeLabels = createEdgeMap();
	private final Map labelToNode = new HashMap();
	private final Map labelToEdge = new HashMap();

	public LabelList() {
	}

	public NodeLayout getLayout( Node node ) {
		NodeLayout layout = (NodeLayout) nodeLayouts.get( node );
		if( layout == null ) {
			layout = new NodeLayoutImpl();
			nodeLayouts.set( node, layout );
		}
		return layout;
	}

	public EdgePath getEdgeBends( Edge edge ) {
		EdgePath path = (EdgePath) edgePaths.get( edge );
		if( path == null ) {
			path = new EdgePathImpl();
			edgePaths.set( edge, path );
		}
		return path;
	}

	public LabelPlacement2[] getNodePorts( Node node ) {
		LabelPlacement2[] labels = (LabelPlacement2[]) nodeLabels.get( node );
		return labels != null ? labels : new LabelPlacement2[0];
	}

	public EdgeLabelLayout[] getEdgePorts( Edge edge ) {
		EdgeLabelLayout[] labels = (EdgeLabelLayout[]) edgeLabels.get( edge );
		return labels != null ? labels : new EdgeLabelLayout[0];
	}

	public Node getNodeForPort( LabelPlacement2 label ) {
		return (Node) labelToNode.get( label );
	}

	public Edge getEdgeForPort( EdgeLabelLayout label ) {
		return (Edge) labelToEdge.get( label );
	}

	/** Gives the node these labels in place of its former ones. */
	public void setNodeLabels( Node node, LabelPlacement2[] labels ) {
		LabelPlacement2[] old = (LabelPlacement2[]) nodeLabels.get( node );
		for( int i = 0; old != null && i < old.length; i++ ) {
			labelToNode.remove( old[i] );
		}
		nodeLabels.set( node, labels );
		for( int i = 0; i < labels.length; i++ ) {
			labelToNode.put( labels[i], node );
		}
	}

	/** Gives the edge these labels in place of its former ones. */
	public void setEdgeLabels( Edge edge, EdgeLabelLayout[] labels ) {
		EdgeLabelLayout[] old = (EdgeLabelLayout[]) edgeLabels.get( edge );
		for( int i = 0; old != null && i < old.length; i++ ) {
			labelToEdge.remove( old[i] );
		}
		edgeLabels.set( edge, labels );
		for( int i = 0; i < labels.length; i++ ) {
			labelToEdge.put( labels[i], edge );
		}
	}
}
