/*
 * Orders label groups for placement by picking one node per group from the work graph. The default
 * path seeds a priority per node from its cost, repeatedly takes the top node from a heap, and
 * lowers each unvisited neighbour's priority by the weighted edge. Style 4 instead sorts nodes
 * with applied groups first and then by slack. Both paths share the priorities accessor and mark
 * groups visited, so only the first node reached in a group is emitted.
 */
package app.edge.sampling;

import java.util.Comparator;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.core.EdgePath;
import app.labellayout.PlacedLabel;
import graph.sorting.IndexedDoubleQueue;

/** Determines the order in which the label groups are placed.
 * 
 * Nodes are taken greedily in decreasing order of priority;
 * each taken node lowers the priority of its unvisited
 * neighbours by the weight of the connecting edge.
 */
public class GreedyLayout extends AbstractAnnealer{

	/**
	 * Floor for priorities; heap keys are stored as this minus the priority, so a higher priority
	 * gives a smaller key.
	 */
	private static final double MIN_PRIORITY = -100;
	private AttributeAccessor priorities;
	/* 
	 * Layout the nodes in decreasing order of Energy
	 */
	private EdgePath layoutGreedy(Step[] results){
		priorities = this.workGraph.createAttributeAccessor();
		for (Segment s = this.workGraph.nodes(); s.valid(); s.next()){
			Node n = s.getHead();
			PlacedLabel pl = (PlacedLabel) 
			this.nodeData.get(n);
			priorities.setDouble(n,
					this.computeCost(pl)
			);
		}
		EdgePath list = new EdgePath();
		boolean[] nGroupVisited = new boolean[results.length];

		LabelPlacementSink heap = new HeapQueue();

		EdgePath path = new EdgePath(workGraph.nodes());
		heap.setBounds(path);
		boolean []visited = new boolean[workGraph.nodeCount()];

		while (!heap.isEmpty()) {
			Node n = heap.getEdge();
			// Only the first node polled from a group enters the list; later nodes of the same
			// group are just marked visited.
			if (!nGroupVisited[nodeGroup.getInt(n)]) {
				list.add(n);

				nGroupVisited[nodeGroup.getInt(n)] = true;

				for (EdgeCursor c = n.edges(); c.valid(); c.next()) {
					Edge e = c.currentNode();
					Node other = e.getOpposite(n);

					if (!visited[other.index()] &&
							!nGroupVisited[nodeGroup.getInt(other)]) {
						// Example with priority 5, edge weight 2 and getEdgeWeight 3: 5 - 6 = -1,
						// still above -100, so the key moves from -105 to -99.
						double debcrement = priorities.getDouble(other) - edgeWeights.getDouble(e) * getEdgeWeight();
						// A neighbour pushed below the floor is taken out of the heap and marked
						// visited, so it is never polled.
						if (debcrement < MIN_PRIORITY) {
							heap.addEdge(other);
							visited[other.index()] = true;
						}
						else
							heap.setEdgeCost(other, debcrement);
					}
				}
			}
			visited[n.index()] = true;
		}

		workGraph.disposeAccessor(priorities);

		return list;
	}


	EdgePath computeGroupOrder(Step[] results) {

		// every style other than 4 uses the greedy heap order
		if (getStyle() != 4)
			return layoutGreedy(results);

		// Slack values replace the priorities read by GroupComparator.
		priorities = this.computeSlacks();
		EdgePath list = new EdgePath(workGraph.nodes());
		list.sort(new GroupComparator(results));

		EdgePath result = new EdgePath();
		boolean[] nGroupVisited = new boolean[results.length];
		boolean[] nodeVisited = new boolean[workGraph.nodeCount()];

		for (Segment s = list.cursor(); s.valid(); s.next()) {
			Node n = s.getHead();
			if (nodeVisited[n.index()] || nGroupVisited[nodeGroup.getInt(n)])
				continue;
			result.add(n);
			nGroupVisited[nodeGroup.getInt(n)] = true;
			// Marks every member of the node's group visited so none of them is emitted again.
			for(Segment s2 = n.getGroupMembers(); s2.valid(); s2.next()) {
				nodeVisited[s2.getHead().index()] = true;
			}

		}
		return result;
	}

	/**
	 * Orders nodes by decreasing priority.
	 */
	class ValueComparator implements Comparator {
		public int compare(Object a, Object b) {
			Node e1 = (Node)a;
			Node e2 = (Node)b;
			double v1 = priorities.getDouble(e1);
			double v2 = priorities.getDouble(e2);
			if (v1 > v2) return  -1;
			if (v1 < v2) return 1;
			return 0;
		}
	}

	/**
	 * Orders nodes of applied groups first, the rest
	 * by decreasing priority.
	 */
	class GroupComparator implements Comparator{
		Step[] groups;

		GroupComparator(Step[] groups) {
			super();
			this.groups = groups;
		}

		public int compare(Object o1, Object o2) {
			Node e1 =(Node)o1;
			Node e2 = (Node)o2;


			boolean v1 = this.groups[nodeGroup.getInt(e1)].isApplied();
			boolean v2 = this.groups[nodeGroup.getInt(e2)].isApplied();
			if (v1 && v2)
			{
				// Two nodes of applied groups compare equal, so their relative order is left to
				// the sort.
				return 0;
			}
			if (v1)  return -1;
			if (v2) return 1;
			// order by decreasing slack
			if (priorities.getDouble(e1) <  priorities.getDouble(e2))
				return 1;
			if ( priorities.getDouble(e2) <  priorities.getDouble(e1))
				return -1;
			return 0;
		}

		/**
		 * Equality depends on sharing the same groups array, matching hashCode.
		 */
		public boolean equals(Object o1 ) {
			return this == o1 ||
			((o1 instanceof GroupComparator) &&this.groups == ((GroupComparator)o1).groups);
		}

		public int hashCode() {
			return  this.groups != null? this.groups.hashCode() : 0;
		}
	}

	class HeapQueue implements LabelPlacementSink {
		IndexedDoubleQueue heap;
		public HeapQueue() {
			this.heap = new IndexedDoubleQueue(workGraph);
		}
		public void setBounds(EdgePath list) {
			for (Segment s = list.cursor(); s.valid(); s.next()) {
				this.removeEdge(s.getHead());
			}
		}
		public void removeEdge(Node node) {
			// Enters the node into the heap with key MIN_PRIORITY minus its priority, e.g.
			// priority 5 gives -105.
			heap.insert(node, MIN_PRIORITY -  priorities.getDouble(node));
		}
		public void addEdge(Node node) {
			heap.remove(node);
		}
		public boolean isEmpty() {
			return heap.isEmpty();
		}
		public Node getEdge() {
			return heap.poll();
		}
		public void setEdgeCost(Node edge, double cost) {
			priorities.setDouble(edge, cost);
			// Keeps the accessor and the heap key in step; a lower cost gives a larger key.
			heap.increaseKey(edge, MIN_PRIORITY - cost );
		}
	}
}
/* end of file */
