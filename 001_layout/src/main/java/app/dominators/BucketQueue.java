package app.dominators;

import app.core.EdgePath;
import app.core.Node;

/**
 * This class implements a simple priority queue for a set of nodes by
 * placing the elements in buckets and picking the nodes from the
 * maximal occupied bucket.
 */
class BucketQueue implements NodeBag
{
	private int maxIndex;
	private int current;
	private EdgePath buckets[];
	
	/**
	 * Valid indices run from 0 to size inclusive.
	 */
	public BucketQueue(int size)
	{
		maxIndex = size;
		current = -1;
		buckets = new EdgePath[size + 1];
		for (int i = 0; i < size + 1; i++)
			buckets[i] = new EdgePath();
	}
	public Node poll()
	{
		// current only drops lazily here, skipping buckets that have emptied.
		while( current >= 0 && buckets[current].isEmpty() )
			current--;
			
		return ( ( current >= 0 ) ? buckets[current].pop() : null );
	}
	public void pushNode(Node node, int index)
	{
		buckets[index].addFirst(node);
		if (index > current)
			current = index;
	}
	/**
	 * Does not raise current, so poll only sees this node once current is at or above index.
	 */
	public void pushNodeAt(Node node, int index)
	{
		buckets[index].add(node);
	}
	public boolean isEmpty()
	{
		while( current >= 0 && buckets[current].isEmpty() )
			current--;
		return ( current < 0 );
	}
	public void clear()
	{
		for (int i = 0; i <= maxIndex; i++)
			buckets[i].clear();
		current = -1;
	}
}
