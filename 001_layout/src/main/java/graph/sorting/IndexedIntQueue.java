/*
 * Orders graph nodes by int keys in an IntBinaryHeap. Its add returns a HeapNode handle, which is
 * stored in entries at node.index(). Later key changes and removals pass that handle straight back
 * to the heap, and a null slot marks a node that is not queued.
 */
package graph.sorting;

import app.core.Graph;
import app.core.Node;
import app.core.Segment;

// An IndexedIntQueue sorts nodes by intkeys stored for nodes in queue. Only nodes from
// the given graph may be inserted into queue. A node can be inserted only once.

public class IndexedIntQueue implements PriorityQueue{
	
	private IntBinaryHeap heap;
	private IntBinaryHeap.HeapNode entries[];
	private Graph graph;
	
	public IndexedIntQueue(Graph graph) {
		super();
		this.graph = graph;
		this.heap = new IntBinaryHeap(graph.nodeCapacity());
		entries = new IntBinaryHeap.HeapNode[graph.nodeCapacity()];
	}
	
	public void insert(Node node, int key) {
		IntBinaryHeap.HeapNode entry = heap.add(key,node);
		// Grows past the node's index when needed, doubling the length unless the index lies
		// further out.
		if (node.index() < entries.length) entries[node.index()] = entry;
		else {
			IntBinaryHeap.HeapNode temp[] = new IntBinaryHeap.HeapNode[Math.max(2*entries.length, node.index() + 1)];
			System.arraycopy(entries, 0, temp, 0, entries.length);
			entries = temp;
			entries[node.index()] = entry;
		}
	}
	
	public void decreaseKey(Node node, int key) {
		IntBinaryHeap.HeapNode old = entries[node.index()];
		heap.decreaseKey(old,key);
	}
	
	public void increaseKey(Node node, int key) {
		IntBinaryHeap.HeapNode old = entries[node.index()];
		heap.increaseKey(old,key);
	}
	
	public void updateKey(Node node, int key) {
		// IntBinaryHeap.updateKey decreases only for a smaller key; an equal or larger key takes
		// the sift-down path.
		heap.updateKey(entries[node.index()],key);
	}
	
	public Node poll() {
		// heap.peek returns the root slot, which is null on an empty heap, so poll requires a
		// non-empty queue.
		IntBinaryHeap.HeapNode min = heap.peek();
		heap.remove(min);
		Node node = (Node)min.value;
		entries[node.index()] = null;
		return node;
	}
	
	public Node peek() {
		return (Node)heap.peek().value;
	}
	
	public int minKey() {
	    return heap.peek().key;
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
	
	public int getKey(Node node) {
		return entries[node.index()].key;
	}
	
	public void remove(Node node) {
		// IntBinaryHeap.remove fills the vacated position with the last entry and sifts it, so
		// other handles stay valid although their positions may change.
		heap.remove(entries[node.index()]);
		entries[node.index()] = null;
	}
	
	public void clear() {
		Segment actNode = graph.nodes();
		while (actNode.hasNext()) {
			if (contains(actNode.getHead())) entries[actNode.getHead().index()] = null;
			actNode.next();
		}
		heap.clear();
	}
	
	public void dispose() {
	}
	
}
