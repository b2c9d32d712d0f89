/*
 * Keeps graph nodes in buckets keyed by an integer layer: an outer list holds one node list per
 * layer, in ascending order of consecutive indices. Two node attributes record each node's cell
 * inside its layer list and the outer cell that holds that layer. distribute fills the buckets.
 * insert grows the range one layer at a time, and shiftForward and shiftBack move a node by one
 * layer, which moveDown and updateKey repeat. Reads from either end first drop empty layers, and
 * dispose removes both attributes from the graph.
 */
package graph.sorting;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Segment;
import app.core.ListCell;
import app.core.Node;
import app.util.MapBase;

/** <p> An advanced priority queue that gives preference to objects who
 * have a lower rank but among equal values there is no order.  This
 * priority queue supports node shifting, to the right and to the
 * left, i.e., decrease and increase of node rank.  </p>
 *  
 * <p>Call {@link #dispose()} after you are no longer using this
 * structure.</p>
 * 
 */
public class LayerOrder implements PriorityQueue
{
    /**
     * Maps each queued node to its cell in its layer list, which remove and the shift methods need
     * in order to unlink it.
     */
    AttributeAccessor nodeOf;
    /**
     * Maps each queued node to the outer cell holding its layer list; contains treats null here as
     * absence.
     */
    AttributeAccessor positionOf;
    Graph graph;
    DoublyLinkedList lists;
    int count;

    
    /**
     * Create an empty priority queue.
     */
    public LayerOrder(Graph graph)
    {
	this.graph = graph;
	nodeOf = graph.createAccessor();
	positionOf = graph.createAccessor();
	lists = new DoublyLinkedList();
	count = 0;
    }
    
    /**
     * Create a new ordered collection out of the given graph.
     */ 
    public LayerOrder(Graph graph, DataMap2 layerMap, int min, int max)
    {
	this(graph, layerMap, min, max, null);
    }
    
    public LayerOrder(Graph graph, 
	DataMap2 layerMap, int min, int max,
	DataMap2 filter)
    {
	this(graph);
	distribute(layerMap, min, max, filter);
    }
    
    
    /**
     * Distribute nodes into the many priority levels.
     */
    void distribute(
	DataMap2 layerMap, int firstLayer, int lastLayer, 
	DataMap2 filter)
    {
	EdgePath[] list = new EdgePath[lastLayer - firstLayer + 1];
	for(int i = firstLayer; i <= lastLayer; i++)
	{
	    list[i - firstLayer] = new IndexedList(i);
	}
	
	// Layer values must lie within firstLayer..lastLayer, otherwise the array index is out of
	// range. With firstLayer 2 and lastLayer 4, a node on layer 3 goes to list[1].
	Segment it = graph.getNodes();
	while(it.valid())
	{
	    Node n = it.getHead();
	    if((filter == null) || filter.accept(n))
	    {
		EdgePath lst = 
		    list[layerMap.getInt(n) - firstLayer];
		nodeOf.set(n, lst.add(n));
		count++;
	    }
	    it.next();
	}
	
	// Lists are appended in index order, including empty ones, so the outer list holds consecutive
	// indices from the start.
	for(int i = 0; i < list.length; i++)
	{
	    EdgePath lst = list[i];
	    ListCell mark = lists.addLast(lst);
	    // mark all list elements with the current
	    // layer field
	    Segment li = lst.getIterator();
	    while(li.valid())
	    {
		Node trav = li.getHead();
		positionOf.set(trav, mark);
		li.next();
	    }
	}
    }

    /**
     * Destroy internal data maps.
     */
    public void dispose()
    {
	graph.removeAttribute(positionOf);
	graph.removeAttribute(nodeOf);
    }

    public boolean isEmpty()
    {
	return count == 0;
    }
    
    
    public boolean contains(Node n)
    {
	return positionOf.get(n) != null;
    }

    public int size()
    {
	return count;
    }
    
    public void insert(Node n, int position)
    {
	count++;
	// count is bumped first because every branch below adds exactly one node.
	if(lists.isEmpty())
	{
	    IndexedList lst = new IndexedList(position);
	    ListCell mark = lists.addFirst(lst);
	    ListCell cellRef = lst.append(n);
	    link(mark, cellRef, n);
	}
	else
	{
	    IndexedList lst = (IndexedList) lists.getFirst();
	    if(lst.getIndex() > position)
	    {
		// Prepends one list per missing index, so with first index 5 and position 3 it adds 4,
		// then 3, and the node goes into the new first list.
		while(lst.getIndex() > position)
		{
		    lst = new IndexedList(lst.getIndex() - 1);
		    lists.addFirst(lst);
		}
		// now we have list
		link(lists.firstNode(), lst.append(n), n);
	    }
	    else
	    {
		lst = (IndexedList) lists.getLast();
		if(lst.getIndex() < position)
		{
		    while(lst.getIndex() < position)
		    {
			lst = new IndexedList(lst.getIndex() + 1);
			lists.addLast(lst);
		    }
		    link(lists.lastNode(), lst.append(n), n);
		}
		else
		{
		    // it is within the range, do linear search
		    ListCell mark;
		    // Indices are consecutive, so a position inside the range always matches a list here.
		    for(mark = lists.firstNode();
			mark != null;
			mark = mark.getNext())
		    {
			lst = (IndexedList) mark.getData();
			if(lst.getIndex() == position)
			{
			    // all done
			    break;
			}
		    }
		    link(mark, lst.append(n), n);
		}
	    }
	}
    }

    
    private void link(
	ListCell mark, ListCell ref,
	Node n)
    {
	positionOf.set(n, mark);
	nodeOf.set(n, ref);
    }
    
    public void updateKey(Node n, int position)
    {
	ListCell ref = (ListCell) nodeOf.get(n);
	ListCell mark = (ListCell) positionOf.get(n);
	IndexedList lst = (IndexedList) mark.getData();
	int currentValue = lst.getIndex();
	// Only lowers the layer. A position at or above the current one leaves the node in place. From
	// 5 to 3 it runs two shiftBack calls.
	while(position < currentValue)
	{
	    shiftBack(n);
	    currentValue--;
	}
    }
    
    public int getValue(Node node)
    {
	ListCell mark = (ListCell) positionOf.get(node);
	IndexedList lst = (IndexedList) mark.getData();
	int currentValue = lst.getIndex();
	return currentValue;
    }
    
    /**
     * Move an existing node down to the given node layer.
     */
    public void moveDown(Node n, int position)
    {
	ListCell ref = (ListCell) nodeOf.get(n);
	ListCell mark = (ListCell) positionOf.get(n);
	IndexedList lst = (IndexedList) mark.getData();
	int currentValue = lst.getIndex();
	// Mirror of updateKey: raises the layer one step at a time and ignores lower targets.
	while(position > currentValue) 
	{
	    shiftForward(n);
	    currentValue++;
	}
    }
    
    public Node first()
    {
	EdgePath fst;
	// Empty leading lists are discarded permanently; no node points at them, since each node's
	// mark names a non-empty list. The queue must not be empty.
	for(fst = (EdgePath) lists.getFirst();
	    fst.isEmpty(); 
	    fst = (EdgePath) lists.getFirst())
	{
	    lists.removeFirst();
	}
	return fst.getNode();
    }
    
    public void clear()
    {
	for(ListCell mark = lists.firstNode(); mark != null; mark = mark.getNext())
	{
	    Segment li = ((EdgePath) mark.getData()).getIterator();
	    while(li.valid())
	    {
		Node trav = li.getHead();
		// Both attributes are nulled before lists.clear, while the layer lists can still be walked
		// to reach every node.
		positionOf.set(trav, null);
		nodeOf.set(trav, null);
		li.next();
	    }
	}
	lists.clear();
	count = 0;
    }
    
    public void remove(Node n)
    {
	ListCell ref = (ListCell) nodeOf.get(n);
	ListCell mark = (ListCell) positionOf.get(n);
	nodeOf.set(n, null);
	positionOf.set(n, null);
	EdgePath list = (EdgePath) mark.getData();
	// The emptied layer list stays in the outer list until an end read prunes it.
	list.remove(ref);
	count--;
    }
    
    /**
     * Remove the first element of the priority queue. 
    */
    public Node poll()
    {
	return removeFirst();
    }
    
    /**
     * Remove the first element of the priority queue.
     */
    public Node removeFirst()
    {
	EdgePath fst;
	for(fst = (EdgePath) lists.getFirst();
	    fst.isEmpty();
	    fst = (EdgePath) lists.getFirst())
	{
	    lists.removeFirst();
	}

	// Same pruning as first, then the node is detached and its attributes nulled so contains
	// reports false.
	count--;
	
	Node f = fst.removeFirst();
	positionOf.set(f, null);
	nodeOf.set(f, null);
	return f;
    }

    public Node removeLast()
    {
	EdgePath lst;
	for(lst = (EdgePath) lists.getLast();
	    lst.isEmpty();
	    lst = (EdgePath) lists.getLast())
	{
	    lists.removeLast();
	}
	count--;
	// Takes the head of the highest non-empty layer, not its tail.
	Node f = lst.removeFirst();
	positionOf.set(f, null);
	nodeOf.set(f, null);
	return f;
    }

    /**
     * Move one position ahead.
     */
    public void shiftForward(Node n)
    {
	ListCell ref = (ListCell) nodeOf.get(n);
	ListCell mark = (ListCell) positionOf.get(n);
	IndexedList lst = (IndexedList) mark.getData();
	int currentValue = lst.getIndex();
	EdgePath moveInto = null;
	ListCell moveMark = mark.getNext();
	if(moveMark != null)
	{
	    moveInto = (EdgePath) moveMark.getData();
	    // The next outer cell holds index currentValue + 1 because indices stay consecutive.
	    // Otherwise a new list with that index is appended.
	    positionOf.set(n, moveMark);
	}
	else
	{
	    moveInto = new IndexedList(currentValue + 1);
	    ListCell markRef = lists.addLast(moveInto);
	    positionOf.set(n, markRef);
	}
	// The node is unlinked from the old list before being added to the new one, and nodeOf is
	// refreshed to the new cell.
	lst.remove(ref);
	ref = moveInto.add(n);
	nodeOf.set(n, ref);
    }
    
    /**
     * Move one position back.
     */
    public void shiftBack(Node n)
    {
	ListCell ref = (ListCell) nodeOf.get(n);
	ListCell mark = (ListCell) positionOf.get(n);
	IndexedList lst = (IndexedList) mark.getData();
	int currentValue = lst.getIndex();
	EdgePath moveInto = null;
	// Mirror of shiftForward, creating a list with index currentValue - 1 at the front when none
	// precedes.
	ListCell moveMark = mark.getPrev();
	if(moveMark != null)
	{
	    moveInto = (EdgePath) moveMark.getData();
	    positionOf.set(n, moveMark);
	}
	else
	{
	    moveInto = new IndexedList(currentValue - 1);
	    ListCell markRef = lists.addFirst(moveInto);
	    positionOf.set(n, markRef);
	}
	lst.remove(ref);
	ref = moveInto.add(n);
	nodeOf.set(n, ref);
    }

    static int maxDepth(Graph graph)
    {
	// Starting at 1 makes the result at least 1, even for an empty graph.
	int maxDepth = 1;
	Segment nodes = graph.getNodes();
	while(nodes.valid()) 
	{
	    Node n = nodes.getHead();
	    maxDepth = Math.max(maxDepth, n.rank());
	    nodes.next();
	}
	return maxDepth;
    }
    
    /**
     * Maps every node to its rank.
     */
    static class NodeIndexComparator extends MapBase
    {
	/**
	 * Yields a node's rank, the value distribute reads from its layer map.
	 */
	public int getInt(Object o)
	{
	    return ((Node) o).rank();
	}

	public boolean getBoolean(Object n)
	{
	    return true;
	}
    }
    
    /**
     * A node list that carries the index of its layer.
     */
    static class IndexedList extends EdgePath
    {
	/**
	 * Layer number of this list, fixed at construction.
	 */
	int index;
	
	IndexedList(int index)
	{
	    this.index = index;
	}
	
	int getIndex()
	{
	    return index;
	}
    }
}
