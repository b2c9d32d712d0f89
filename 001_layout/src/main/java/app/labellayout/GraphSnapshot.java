package app.labellayout;

import java.awt.Rectangle;

/**
 * A read view of a layout: node boxes, edge paths and labels looked up by the element objects.
 */
public interface GraphSnapshot {
	NodeLayout getNodeLayout( Object node );

	EdgePath getEdgePath( Object edge );

	/** The labels of the node. */
	LabelPlacement2[] getNodePorts( Object node );

	/** The labels of the edge. */
	EdgeLabelLayout[] getEdgePorts( Object edge );

	/** The bounding box of the whole layout. */
	Rectangle getBounds();

	default NodeLayout getLayout( Object node ) { return getNodeLayout( node ); }
	default LabelPlacement2[] getNodeLabelLayouts( Object node ) { return getNodePorts( node ); }
	default EdgeLabelLayout[] getEdgeLabelLayouts( Object edge ) { return getEdgePorts( edge ); }
}
