package layout.hierarchic.sequencing;

import app.core.Node;

/**
 * Returns the EntrySet associated with the given graph node.
 */
interface NodeResolver {
	EntrySet getNode(Node n);
}
