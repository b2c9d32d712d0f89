/*
 * Keeps graph nodes in a ComparatorHeap ordered by the comparator applied to each node's priority
 * object. Each queued node's heap handle is recorded in valueMap, so key changes and removals
 * reach the entry directly. A null handle means the node is not queued, which is why poll, remove
 * and clear reset it to null after taking the entry out of the heap.
 */
package graph.sorting;

import java.util.Comparator;

import app.util.Accessors;
import app.core.AttributeAccessor;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;

public class ComparatorNodeQueue implements NodeQueue {

    private ComparatorHeap heap;

    private AttributeAccessor valueMap;
    
    private Graph graph;

    
    public ComparatorNodeQueue(Graph graph, Comparator comparator) {
        // The default store is a HeapNode array with one slot per node, wrapped as an accessor.
        this(graph, comparator, Accessors.wrap(new ComparatorHeap.HeapNode[graph.nodeCount()]));
    }
    
    
    public ComparatorNodeQueue (
    Graph graph,
            Comparator comparator, AttributeAccessor store) {
        super();
        this.graph = graph;
        this.heap = new ComparatorHeap(graph.nodeCount(), comparator); 
        valueMap = store;
    }

    /* (non-Javadoc)
     * @see NodeQueue#insert(y.core.Node, java.lang.Object)
     */
    public void insert(Node node, Object value) {
    	// In a heap handle, key holds the priority object and value holds the node.
    	ComparatorHeap.HeapNode n = heap.insert(value, node);
    	valueMap.set(node, n);
    }
    
    public void decreaseKey(Node node, Object value) {
    	heap.decreaseKey((ComparatorHeap.HeapNode)valueMap.get(node), value);
    }

    public void increaseKey(Node node, Object value) {
    	heap.increaseKey((ComparatorHeap.HeapNode)valueMap.get(node), value);
    }

    public void updateKey(Node node, Object value) {
    	heap.updateKey((ComparatorHeap.HeapNode)valueMap.get(node), value);
    }
    

    /* (non-Javadoc)
     * @see NodeQueue#poll()
     */
    public Node poll() {
    	ComparatorHeap.HeapNode node = heap.min();
    	heap.remove(node);
    	Node out = (Node) node.value;
    	valueMap.set(out, null);
    	return out;
    }
    
    
    public void remove(Node node) {
    	heap.remove((ComparatorHeap.HeapNode)valueMap.get(node));
    	valueMap.set(node, null);
    }
    
    
    public void clear() {
    	Segment nodes = graph.nodes();
    	while (nodes.hasNext()) {
    		// Only queued nodes are reset here; the heap then drops all its entries at once.
    		if (contains(nodes.getHead())) valueMap.set(nodes.getHead(), null);
    		nodes.next();
    	}
    	heap.clear();
    }
    
    
    /* (non-Javadoc)
     * @see NodeQueue#contains(y.core.Node)
     */
    public boolean contains(Node node) {
        return valueMap.get(node) != null;
    }

    /* (non-Javadoc)
     * @see NodeQueue#size()
     */
    public int size() {
        return heap.size();
    }
    
    
    public Object getValue(Node node) {
    	// Returns the priority given at insert or at the last key change.
    	return ((ComparatorHeap.HeapNode)valueMap.get(node)).key;
    }
    
    
    public Node peek() {
    	return (Node) heap.min().value;
    }
    
    
    public Object peekValue() {
    	return heap.min().key;
    }

    public boolean isEmpty() {
        return heap.isEmpty();
    }

}
