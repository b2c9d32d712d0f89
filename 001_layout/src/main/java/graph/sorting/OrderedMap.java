package graph.sorting;

import java.util.Comparator;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.Graph;
import app.core.Segment;
import app.core.Node;

/**
 * A priority queue of nodes ordered by an integer value per node;
 * equal values are ordered by node index.
 */
public class OrderedMap implements PriorityQueue
{
    // integer value of each node
    private AttributeAccessor valueMap = null;
    /**
     * True only when the accessor was created here, so dispose removes it from the graph. The
     * accessor-only constructor has no graph and never owns its map.
     */
    private boolean ownsMap = false;
    private Graph graph;
    private AvlTree order = null;
    
    public OrderedMap(final Graph graph)
    {
	this.graph = graph;
	this.valueMap = this.graph.createAccessor();
	setValueMap(valueMap);
	this.ownsMap = true;
    }

    public OrderedMap(final Graph graph, DataMap2 map)
    {
	this.graph = graph;
	this.valueMap = this.graph.createAccessor();
	setValueMap(valueMap);
	// initialize the values behind the scenes
	Segment it = this.graph.getNodes();
	while(it.valid())
	{
	    // Values are copied into the new accessor; map is not read afterwards.
	    put(it.getHead(), map.getInt(it.getHead()));
	    it.next();
	}
	// now we had created our own map
	this.ownsMap = true;
    }

    public OrderedMap(final AttributeAccessor valueMap)
    {
	setValueMap(valueMap);
	graph = null;
	ownsMap = false;
    }

    /** Use this method to override the existing value map.
     * @param valueMap
     */
    private void setValueMap(final AttributeAccessor valueMap)
    {
	this.valueMap = valueMap;
	// The comparator reads each node's current value on every call, so a value must not change
	// while the node is in the tree. This is why update removes the node, sets the value and
	// reinserts it.
	this.order = new AvlTree( new Comparator()
	    {
		public int compare(Object obj, Object obj1)
		{
		    Node n1 = (Node) obj;
		    Node n2 = (Node) obj1;
		    int 
			a = valueMap.getInt(n1),
			b = valueMap.getInt(n2);

		    // only equal values are ordered by indices
		    if(a == b) 
		    {
			// two nodes cannot be equal when they are different
			return n1.index() - n2.index();
		    }
		    else if(a < b) 
		    {
			return -1;
		    }
		    else
		    {
			return 1;
		    }
		}
	    });
    }
    
    public boolean isEmpty()
    {
	return order.isEmpty();
    }
    
    public boolean contains(Node n)
    {
	return order.contains(n);
    }
    
    public void insert(Node n, int value)
    {
	// The value is set first because insert positions the node by it. A node already in the queue
	// should go through update instead.
	valueMap.setInt(n, value);
	order.insert(n);
    }
    
    public void remove(Node n)
    {
	order.remove(n);
    }
    
    public Node first()
    {
	return (Node) order.getMin();
    }

    public Node poll()
    {
	Node m = first();
	remove(m);
	return m;
    }
    
    public void updateKey(Node n, int value)
    {
	order.remove(n);
	valueMap.setInt(n, value);
	order.insert(n);
    }    
    
    public void clear()
    {
	order.clearRoot();
    }
    
    public int getValue(Node node)
    {
	return valueMap.getInt(node);
    }
    
    public void dispose()
    {
	order.clearRoot();
	if(this.ownsMap)
	{
	    graph.removeAttribute(valueMap);
	}
    }
}
