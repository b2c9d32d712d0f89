package app.geometry;

import app.core.Node;

/**
 * Object added to queues with integer priority levels, so that they can be
 * addressed quickly inside the queue.
 */
class QueueEntry {
	/** node pointer */
	Node node;
	/** index of the entry inside the queue */
	int heapIndex;
	/** user selectable entry parameter for calculations */
	int distance;
	/** queue priority value */
	int priority;

	/**
	 * Constructor.
	 */
	QueueEntry(Node no, int dis) {
		// MinCostFlowRouter passes the node index as dis and later uses it as an array index.
		node = no;
		distance = dis;
	}
}
