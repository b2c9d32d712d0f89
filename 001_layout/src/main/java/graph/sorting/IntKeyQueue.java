package graph.sorting;

import app.core.DirectionSink;
import app.core.DataMap2;

/**
 * Priority queue of arbitrary objects with int keys, kept in an IntBinaryHeap. Insert writes each
 * heap node into sink, while lookups read it through handleMap. Key changes, getKey and remove
 * only find objects if handleMap returns what sink received.
 */
public class IntKeyQueue { 
  
	//binary heap holding the entries of the queue
	private IntBinaryHeap heap; 
	//stores pointers to HeapNode instances of objects currently in queue
	private DataMap2 handleMap;
	//receives the HeapNode instance of each inserted object
	private DirectionSink sink;
	
	
	
	public IntKeyQueue(int initCapacity, DataMap2 handleMap, DirectionSink sink) {
		this.handleMap = handleMap;
		this.sink = sink;
		heap = new IntBinaryHeap(initCapacity);
	}
	
	/**
	 * Inserts the given object into the queue together with the given priority.
	 * @param object the object to insert into the queue
	 * @param key the priority of the given object
	 */
	public void insert(Object object, int key) {
		IntBinaryHeap.HeapNode a = heap.add(key,object);
		// The heap node is the handle that later key changes and removal use to find the object's
		// position.
		sink.put(object,a);
	}
	
	/**
	 * Decreases the priority of the object that has already been inserted
	 * previously.
	 * @param key the object to change priority of
	 * @param value the new priority of the object
	 */
	public void decreaseKey(Object key, int value) {
	    IntBinaryHeap.HeapNode a = (IntBinaryHeap.HeapNode)handleMap.get(key);
	    heap.decreaseKey(a, value);
	}
	
	/**
	 * Increases the priority of the object that has already been inserted
	 * previously.
	 * @param object the object to change priority of
	 * @param prio the new priority of the object
	 */
	public void increaseKey(Object object, int prio) {
		IntBinaryHeap.HeapNode a = (IntBinaryHeap.HeapNode)handleMap.get(object);
		heap.increaseKey(a, prio);
	}
	
	/**
	 * Changes the priority of the object that has already been inserted
	 * previously.
	 * @param object the object to change priority of
	 * @param prio the new priority of the object
	 */
	public void setKey(Object object, int prio) {
		IntBinaryHeap.HeapNode a = (IntBinaryHeap.HeapNode)handleMap.get(object);
		heap.updateKey(a, prio);
	}
	
	/**
	 * Polls the object with the lowest priority from the queue.
	 * This operation also removes the elements from the queue
	 * @return lowest priority object
	 */
	public Object poll() {
		IntBinaryHeap.HeapNode aNode =  heap.peek();
		heap.remove(aNode);
		Object value = aNode.value;
		// A null handle marks the object as removed, so contains returns false for it.
		sink.put(value,null);
		return value;
	}
	
	public Object peek() {
		// On an empty queue heap.peek() returns null, so this throws NullPointerException.
		return heap.peek().value;
	}
	
	public int minKey() {
	    return heap.peek().key;
	}
	
	
	public boolean contains(Object o) {
		return handleMap.get(o) != null;
	}
	
	public boolean isEmpty() {
		return (heap.isEmpty());
	} 
	
	public int size() {
		return heap.size();
	}
	
	/**
	 * Returns the priority of the given object.
	 * @param object
	 * @return priority of the given object
	 */
	public int getKey(Object object) {
		return ((IntBinaryHeap.HeapNode)handleMap.get(object)).key;
	}
	
	/**
	 * Removes the given object from this queue.
	 * @param o the object to remove from the queue
	 */
	public void remove(Object o) {
		IntBinaryHeap.HeapNode a = (IntBinaryHeap.HeapNode)handleMap.get(o);
		heap.remove(a); 
		//replace map entry by null flag
		sink.put(o,null);
	}
	
	public void clear() {
		// Polling one entry at a time resets each object's handle before the heap itself is
		// cleared.
		while(!isEmpty()) {
			poll();
		}
		heap.clear();
	}
	
	public void release() {
		handleMap = null;
		sink = null;
		heap = null;
	}
}
