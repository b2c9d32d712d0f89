package graph.sorting;

import java.util.Comparator;

/**
 * A binary min-heap ordered by a comparator.
 */
class ComparatorHeap
{
    /**
     * Same layout as PriorityHeap: entries in slots 1..size, slot 0 for the siftUp sentinel, and
     * slot size + 1 for the copy made in siftDown.
     */
    private HeapNode[] nodes;
    private int size;
    private int capacity;
    private Comparator comparator;

    public ComparatorHeap(int capacity, Comparator comparator)
    {
	nodes = new HeapNode[capacity+2];
	size = 0;
	this.capacity = capacity;
	this.comparator = comparator;
    }

    public HeapNode insert(Object key, Object value)
    {
	if(size == capacity)
	{
	    // too many items, increase capacity
	    capacity = capacity + 1024;
	    HeapNode[] na = new HeapNode[capacity + 2];
	    System.arraycopy(nodes, 0, na, 0, nodes.length);
	    nodes = na;
	}
	
	// adjust size here, since index 0
	// is occupied by the sentinel
	size++;
	HeapNode entry = new HeapNode(key, value, size);
	siftUp(size, entry);
	return entry;
    }

    public void clear()
    {
	// Every slot is cleared, including the sentinel and spare ones.
	for(int i = nodes.length - 1; i >= 0; i--)
	{
	    nodes[i] = null;
	}
	// must reset size so that the heap can be reused
	size = 0;
    }

    void siftUp(int bottom, HeapNode sentinel)
    {
	nodes[0] = sentinel;
	int up = bottom / 2;
	HeapNode parent = nodes[up];
	// The loop stops on equal keys, so a new entry settles below existing ones with the same key.
	// Slot 0 ends the loop at the root.
	while(comparator.compare(parent.key, sentinel.key) > 0)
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

    void siftDown(int top, HeapNode sentinel)
    {
	int down = top << 1;
	nodes[size + 1] = nodes[size];
		    
	while(down <= size)
	{
	    HeapNode small = nodes[down];
	    // make sure we are not on the last one
	    // and pick the smaller of the two children
	    if(down < size &&
	       comparator.compare(
		   nodes[down + 1].key,
		   small.key) < 0)
	    {
		small = nodes[down+1];
		down++;
	    }

	    // The comparator must give a consistent total order, or entries end up misplaced. Ties
	    // stop the descent.
	    if(comparator.compare(
		sentinel.key,
		small.key) <= 0) 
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
    
    public void remove(HeapNode entry)
    {
	HeapNode lastn = nodes[size];
	nodes[size] = null;
	size--;
	if(entry == lastn)
	    return;
	
	if
	(comparator.compare(lastn.key, entry.key) > 0)
	{
	    siftDown(entry.position, lastn);
	}
	else
	{
	    siftUp(entry.position, lastn);
	}
    }
	
    public void decreaseKey(HeapNode node, Object decreased)
    {
	node.key = decreased;
	siftUp(node.position, node);
    }
	
    public void increaseKey(HeapNode node, Object increased)
    {
	node.key = increased;
	siftDown(node.position, node);
    }

    /**
     * A key that compares equal goes through increaseKey, where siftDown leaves it in place.
     */
    public void updateKey(HeapNode node, Object update)
    {
	if(comparator.compare(update, node.key) < 0)
	{
	    decreaseKey(node, update);
	}
	else
	{
	    increaseKey(node, update);
	}
    }

    public HeapNode min()
    {
	return nodes[1];
    }
	
    public boolean isEmpty()
    {
	return size == 0;
    }
	
    public int size()
    {
	return size;
    }

    static class HeapNode
    {
	// the position of this entry inside the heap
	int position;
	
	// the key, compared by the heap's comparator
	Object key;
	// reference to a java object
	Object value;
	
	HeapNode(Object key, Object value, int position)
	{
	    this.key = key;
	    this.value = value;
	    this.position = position;
	}
    }
}
