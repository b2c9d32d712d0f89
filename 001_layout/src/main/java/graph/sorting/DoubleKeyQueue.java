package graph.sorting;

import app.core.DirectionSink;
import app.core.DataMap2;

/**
 * Priority queue of arbitrary objects with double priorities, kept in a PriorityHeap. Insert
 * writes each object's heap entry into handles, while lookups read it back through handleMap. Key
 * changes, getKey and remove only find objects if handleMap returns what handles received.
 */
public class DoubleKeyQueue { 
  
	//binary heap holding the entries of the queue
	private PriorityHeap heap; 
	//stores pointers to HeapEntry instances of objects currently in queue
	private DataMap2 handleMap;
	//receives the HeapEntry instance of each inserted object
	private DirectionSink handles;
	
	
	
	public DoubleKeyQueue(int initCapacity, DataMap2 handleMap, DirectionSink handles) {
		this.handleMap = handleMap;
		this.handles = handles;
		heap = new PriorityHeap(initCapacity);
	}
	
	/**
	 * Inserts the given object into the queue together with the given priority.
	 * @param object the object to insert into the queue
	 * @param prio the priority of the given object
	 */
	public void insert(Object object, double prio) {
		PriorityHeap.HeapEntry a = heap.insert(prio, object);
		// The stored entry is the handle that later key changes and removal use to locate the
		// object inside the heap.
		handles.put(object,a);
	}
	
	/**
	 * Decreases the priority of the object that has already been inserted
	 * previously.
	 * @param key the object to change priority of
	 * @param value the new priority of the object
	 */
	public void decreaseKey(Object key, int value) {
	    PriorityHeap.HeapEntry a = (PriorityHeap.HeapEntry)handleMap.get(key);
	    heap.decreaseKey(a, value);
	}
	
	/**
	 * Increases the priority of the object that has already been inserted
	 * previously.
	 * @param object the object to change priority of
	 * @param prio the new priority of the object
	 */
	public void setKey(Object object, int prio) {
		PriorityHeap.HeapEntry a = (PriorityHeap.HeapEntry)handleMap.get(object);
		heap.increaseKey(a, prio);
	}
	
	/**
	 * Changes the priority of the object that has already been inserted
	 * previously.
	 * @param object the object to change priority of
	 * @param prio the new priority of the object
	 */
	public void changeKey(Object object, int prio) {
		PriorityHeap.HeapEntry a = (PriorityHeap.HeapEntry)handleMap.get(object);
		heap.updateKey(a, prio);
	}
	
	/**
	 * Polls the object with the lowest priority from the queue.
	 * This operation also removes the elements from the queue
	 * @return lowest priority object
	 */
	public Object poll() {
		PriorityHeap.HeapEntry aNode =  heap.min();
		heap.remove(aNode);
		Object value = aNode.value;
		// A null handle marks the object as no longer queued, so contains reports false for it
		// afterwards.
		handles.put(value,null);
		return value;
	}
	
	public Object peek() {
		return heap.min().value;
	}
	
	public double minKey() {
	    return heap.min().key;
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
	public double getKey(Object object) {
		return ((PriorityHeap.HeapEntry)handleMap.get(object)).key;
	}
	
	/**
	 * Removes the given object from this queue.
	 * @param o the object to remove from the queue
	 */
	public void remove(Object o) {
		PriorityHeap.HeapEntry a = (PriorityHeap.HeapEntry)handleMap.get(o);
		heap.remove(a); 
		//replace map entry by null flag
		handles.put(o,null);
	}
	
	public void clear() {
		// Polling one entry at a time nulls the handle of every queued object, not just the heap
		// contents.
		while(!isEmpty()) {
			poll();
		}
		heap.clear();
	}
	
	public void release() {
		handleMap = null;
		handles = null;
		heap = null;
	}
}
