/*
 * Orders graph nodes by double keys in a PriorityHeap and keeps each node's heap entry in an array
 * indexed by node.index(). Key changes, removal and contains therefore become array lookups. A
 * null slot means the node is not queued; poll, remove and clear write null back after taking the
 * entry out of the heap.
 */
package graph.sorting;

import app.core.Graph;
import app.core.Node;
import app.core.Segment;

// An IndexedDoubleQueue sorts nodes by double keys stored for nodes in queue. Only nodes from
// the given graph may be inserted into queue. A node can be inserted only once.

public class IndexedDoubleQueue implements DoubleNodeQueue{

	private PriorityHeap heap;
	private PriorityHeap.HeapEntry entries[];
	private Graph graph;
	
	public IndexedDoubleQueue(Graph graph) {
		super();
		this.graph = graph;
		heap = new PriorityHeap(graph.nodeCapacity());
		entries = new PriorityHeap.HeapEntry[graph.nodeCapacity()];
	}
	
	public void insert(Node node, double key) {
	    PriorityHeap.HeapEntry entry = heap.insert(key,node);
		// An index past the end grows the array to max(twice the length, index + 1): with length
		// 10, index 12 gives 20 and index 25 gives 26.
		if (node.index() < entries.length) entries[node.index()] = entry;
		else {
		    PriorityHeap.HeapEntry temp[] = new PriorityHeap.HeapEntry[Math.max(2*entries.length, node.index() + 1)];
			System.arraycopy(entries, 0, temp, 0, entries.length);
			entries = temp;
			entries[node.index()] = entry;
		}
	}
	
	public void decreaseKey(Node node, double key) {
	    PriorityHeap.HeapEntry old = entries[node.index()];
		heap.decreaseKey(old,key);
	}
	
	public void increaseKey(Node node, double key) {
		heap.increaseKey(entries[node.index()],key);
	}
	
	public void updateKey(Node node, double key) {
		heap.updateKey(entries[node.index()],key);
	}
	
	public Node poll() {
	    PriorityHeap.HeapEntry min = heap.min();
		heap.remove(min);
		Node node = (Node)min.value;
		entries[node.index()] = null;
		return node;
	}
	
	public Node peek() {
		return (Node)heap.min().value;
	}
	
	public double minKey() {
	    return heap.min().key;
	}
	
	public boolean contains(Node node) {
		return entries[node.index()] != null;
	}
	
	public boolean isEmpty() {
		return heap.isEmpty();
	}
	
	public int size() {
		return heap.size();
	}
	
	public double getKey(Node node) {
		return entries[node.index()].key;
	}
	
	public void remove(Node node) {
		heap.remove(entries[node.index()]);
		entries[node.index()] = null;
	}
	
	public void clear() {
		Segment actNode = graph.nodes();
		while (actNode.hasNext()) {
			// Walks every graph node but clears only the queued slots, then empties the heap.
			if (contains(actNode.getHead())) entries[actNode.getHead().index()] = null;
			actNode.next();
		}
		heap.clear();
	}
	
	/**
	 * The queue holds no shared resources, so releasing does nothing.
	 */
	public void release() {
	}
}
