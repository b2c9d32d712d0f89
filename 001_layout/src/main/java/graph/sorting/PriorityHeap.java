package graph.sorting;

import app.util.Log;

/**
 * A binary min-heap ordered by double keys.
 */
class PriorityHeap
{
    /**
     * Entries live in slots 1..count, and the children of slot i sit at 2i and 2i+1. Slot 0 holds
     * the sentinel for siftUp and slot count + 1 a copy made by siftDown, hence the two spare
     * slots.
     */
    private HeapEntry[] nodes;
    private int count;
    private int capacity;

    public PriorityHeap(int capacity)
    {
	nodes = new HeapEntry[capacity+2];
	count = 0;
	this.capacity = capacity;
    }

    public HeapEntry insert(double key, Object value)
    {
	// The heap grows by 1024 when full. Example: capacity 10 becomes 1034, with an array of 1036.
	if(count == capacity)
	{
	    // too many items, increase capacity
	    capacity = capacity + 1024;
	    HeapEntry[] na = new HeapEntry[capacity + 2];
	    System.arraycopy(nodes, 0, na, 0, nodes.length);
	    nodes = na;
	}
	
	// adjust count here, since index 0
	// is occupied by the sentinel
	count++;
	HeapEntry entry = new HeapEntry(key, value, count);
	siftUp(count, entry);
	return entry;
    }

    public void clear()
    {
	for(int i = 1; i <= count; i++)
	{
	    nodes[i] = null;
	}
	// must reset count so that the heap can be reused
	count = 0;
    }

    public void siftUp(int bottom, HeapEntry sentinel)
    {
	// With the entry in slot 0, the loop stops at the root without a bounds test: at bottom 1 the
	// parent is the entry itself, whose key is not greater.
	nodes[0] = sentinel;
	int up = bottom / 2;
	HeapEntry parent = nodes[up];
	while(parent.key > sentinel.key)
	{
	    nodes[bottom] = parent;
	    parent.position = bottom;
	    bottom = up;
	    up = bottom >> 1;
	    parent = nodes[up];
	}
	nodes[bottom] = sentinel;
	sentinel.position = bottom;
    }

    public void siftDown(int top, HeapEntry sentinel)
    {
	int down = top << 1;
	nodes[count + 1] = nodes[count];
		    
	while(down <= count)
	{
	    HeapEntry small = nodes[down];
	    // make sure we are not on the last one
	    // and pick the smaller of the two children
	    if((down < count) &&
	       (nodes[down + 1].key < small.key))
	    {
		small = nodes[down+1];
		down++;
	    }

	    if(sentinel.key <= small.key) 
	    {
		break;
	    }
	    nodes[top] = small;
	    small.position = top;
	    top = down;
	    down = top << 1;
	}
	nodes[top] = sentinel;
	sentinel.position = top;
    }
    
    public void remove(HeapEntry entry)
    {
	// The last entry fills the removed slot. It then moves down if its key is larger than the
	// removed one and up otherwise. Removing the last entry itself needs no moving.
	HeapEntry lastn = nodes[count];
	nodes[count] = null;
	count--;
	if(entry == lastn)
	    return;
	
	if
	((lastn.key > entry.key))
	{
	    siftDown(entry.position, lastn);
	}
	else
	{
	    siftUp(entry.position, lastn);
	}
    }
	
    /**
     * Only valid when the new key is not larger; increaseKey expects the opposite. updateKey picks
     * the direction.
     */
    public void decreaseKey(HeapEntry entry, double value)
    {
	entry.key = value;
	siftUp(entry.position, entry);
    }
	
    public void increaseKey(HeapEntry entry, double value)
    {
	entry.key = value;
	siftDown(entry.position, entry);
    }

    public void updateKey(HeapEntry entry, double value)
    {
	if(value < entry.key)
	{
	    decreaseKey(entry, value);
	}
	else
	{
	    increaseKey(entry, value);
	}
    }

    public HeapEntry min()
    {
	// Null when the heap is empty.
	return nodes[1];
    }
	
    public boolean isEmpty()
    {
	return count == 0;
    }
	
    public int size()
    {
	return count;
    }

    public boolean checkHeap()
    {
	for(int i = 2; i <= count; i++)
	{
	    if(nodes[i].key < nodes[i / 2].key)
	    {
		// heap validation failed
		Log.print("check failed at "+i);
		Log.print(
		    "child = " + nodes[i].key
		    + " parent = " + nodes[i / 2].key);
		
		return false;
	    }
	}
	// all is ok
	return true;
    }

    private double keyAt(int position)
    {
	// NaN marks an empty slot.
	return nodes[position] == null?
	    Double.NaN:
	    nodes[position].key;
    }

    private Object valueAt(int position)
    {
	return nodes[position] == null?
	    null:
	    nodes[position].value;
    }
    
    static class HeapEntry
    {
	// the position of this entry inside the heap
	int position;
	
	// the key, the heap is ordered by it
	double key;
	// reference to a java object
	Object value;
	
	HeapEntry(double key, Object value, int position)
	{
	    this.key = key;
	    this.value = value;
	    this.position = position;
	}
    }
}
