package graph.sorting;

import app.util.Log;

/**
 * IntBinaryHeap that does not return the key a value is stored with, but the heap node
 * holding it. This node serves as handle for the increase/decrease key operations.
 *
 */
class IntBinaryHeap  {
	/**
	 * Binary min-heap stored from index 1, with the children of i at 2i and 2i+1. Slot 0 is a
	 * sentinel used during sift-up.
	 */
	private HeapNode nodes[];
	private int count, capacity;
	
	/**
	 * Creates new heap with initial capacity of maxSize
	 */
	public IntBinaryHeap(int maxSize) {
		// Two extra slots: index 0 for the sentinel and one past the last element.
		nodes = new HeapNode[maxSize+2];
		count = 0;
		capacity = maxSize;
	}
	
	/**
	 * Inserts a value into the heap and returns a HeapNode which serves as handle to element in heap
	 * Handle can be used as input for 
	 * decrease key, increase key and update key operations. 
	 * @param key
	 * @param value
	 * @return
	 */
	public HeapNode add(int key, Object value) {
		if (count == capacity) {
			// Grows by a fixed 1024 slots. For example, capacity 10 becomes 1034, with an array of
			// 1036.
			capacity += 1024;
			HeapNode temp[] = new HeapNode[capacity+2];
			System.arraycopy(nodes, 0, temp, 0, nodes.length);
			nodes = temp;
		}
		count++;
		HeapNode newNode = new HeapNode(key, value,count);
		siftUp(count, newNode);
		return newNode;
	}
	
	/**
	 * Removes all entries from heap
	 *
	 */
	public void clear() {
		for (int i = 1; i <= count; i++) {
			// Nulling the slots keeps peek returning null once the heap is empty. The capacity
			// stays as it is.
			nodes[i] = null;
		}
		count = 0;
	}
	
	/**
	 * Removes given heap entry from queue. The element is identified by its
	 * position in the heap. Entries being added by add are only valid as long not removed
	 * from, clear or remove.
	 * @param heapNode
	 */
	public void remove(HeapNode heapNode) { 
		// The last element fills the hole left by the removed node. It moves down if its key is
		// larger, otherwise up.
		HeapNode temp = nodes[count];
		nodes[count] = null;
		count--;
		if (heapNode != temp) {  // otherwise the removed node was the last one
			// and the heap order is still intact
			if (temp.key > heapNode.key) siftDown(heapNode.position,temp);
			else siftUp(heapNode.position,temp);
		}
	}
	
	/**
	 * Increases the key of the given heap node and restores the heap order.
	 * @param node
	 * @param key 
	 */
	public void increaseKey(HeapNode node, int key) {
		// siftDown only moves the node toward the leaves, so the new key should not be smaller
		// than the old one.
		node.key = key;
		siftDown(node.position, node);
	}
	
	/**
	 * Decreases key of given value in heap.
	 * @param node
	 * @param key new value of node
	 */
	public void decreaseKey(HeapNode node, int key) {
		node.key = key;
		siftUp(node.position,node);
	}
	
	public void updateKey(HeapNode node, int key) {
		if (key < node.key) {
		    decreaseKey(node,key);
		} else {
		    // An equal key also arrives here, and the node then stays in place.
		    increaseKey(node,key);
		}
	}
	
	
	private Object valueAt(int ref) {
		return nodes[ref] == null ? null : nodes[ref].value;
	}
	
	/**
	 * Returns the node of queue with the smallest key and does not remove
	 * it. If queue is empty, null is returned.
	 * @return
	 */
	public HeapNode peek() {
		// Slot 1 always holds the minimum. It is null when the heap is empty, because freed slots
		// are nulled.
		return nodes[1];
	}
	
	public boolean isEmpty() {
		return (count == 0);
	}
	
	public int size() {
		return count;
	}
	
	public boolean checkHeap() {
		for (int i = 2; i <= count; i++) {
			// Heap order: each child's key is at least its parent's key at i/2.
			if (nodes[i].key < nodes[i/2].key) {
				Log.log((Object) ("check failed at " + i));
				Log.log((Object) ("child = " + nodes[i].key + " parent = " + nodes[i/2].key));
				return false;
			}
		}
		return true;
	}
	
	private int keyAt(int pos) {
	    return nodes[pos] == null ? -1 : nodes[pos].key;
	}
		
	public void siftUp(int hole, HeapNode node) {
		// The node itself acts as sentinel in slot 0. The root's parent index is 0, and there the
		// loop stops because the keys are equal.
		nodes[0] = node;
		int parent = hole/2;
		// Equal keys stop the climb, so ties never pass an existing entry.
		while (nodes[parent].key > node.key) {
			nodes[hole] = nodes[parent];
			nodes[hole].position = hole;
			hole = parent;
			parent >>= 1;
		}
		nodes[hole] = node;
		nodes[hole].position = hole;
		nodes[0] = null;
	}
	
	public void siftDown(int hole, HeapNode node) {
		int child = hole << 1;
		nodes[count+1] = nodes[count];
		 while (child <= count) {
			HeapNode childNode = nodes[child];
			// Takes the smaller child. The right child is considered only when it lies within
			// count.
			if (child < count && nodes[child+1].key < childNode.key) childNode = nodes[++child];
			// The node settles as soon as it is no larger than its smaller child.
			if (node.key <= childNode.key) break;
			nodes[hole] = childNode;
			childNode.position = hole;
			hole = child;
			child <<= 1;
		}
		nodes[hole] = node;
		node.position = hole;
		nodes[count+1] = null;
	}
	
	

	/**
	 * position always equals the node's array index. The sift methods update it, and remove and
	 * the key changes rely on it.
	 */
	static class HeapNode {
	    int key;
		Object value;
		int position;
		HeapNode(int key, Object value, int position) { this.key = key; this.value = value; this.position = position; }
	}
	
}
