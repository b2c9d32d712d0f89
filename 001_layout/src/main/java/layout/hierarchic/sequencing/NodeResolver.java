package layout.hierarchic.sequencing;

import app.core.Node;

/**
 * Returns the LabelModel associated with the given graph node.
 */
interface NodeResolver {
	LabelModel getNode(Node n);
}
