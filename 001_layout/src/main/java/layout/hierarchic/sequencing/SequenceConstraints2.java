package layout.hierarchic.sequencing;

import app.core.AttributeAccessor;
import app.core.Graph;
import app.core.Node;
import app.util.Accessors;
import java.util.HashMap;

/**
 * {@link SequenceConstraintFactory} implementation that records node-sequence constraints
 * in a {@link #getConstraintGraph() constraint graph}.
 * <p>
 * The graph contains one node for each constraint <em>reference</em>.<br>
 * It contains edges from
 * <ul>
 * <li><code>before</code> to <code>reference</code> in {@link #constrainBefore(Object, Object)}</li>
 * <li><code>reference</code> to <code>after</code> in {@link #constrainAfter(Object, Object)}</li>
 * </ul>
 * For {@link #constrainFirst(Object) first} or {@link #constrainLast(Object) last} constraints the node is marked with a flag instead.
 * </p>
 */
class SequenceConstraints2 extends SequenceKeys implements SequenceConstraintFactory
{
	/**
	 * Set to null by dispose, so a second call leaves the underlying graph alone.
	 */
	private Graph graph;
	private final Graph constraintGraph;
	private final HashMap nodeMap;
	private final AttributeAccessor sentinel;

	SequenceConstraints2(final Graph graph)
	{
		this.graph = graph;

		// initialize the graph 
		constraintGraph = new Graph();

		// these will help us keep track of the relationships between references and representative nodes in the graph
		nodeMap = new HashMap();

		// this records whether a node is constrained to be first (true) or last (false)
		sentinel = constraintGraph.createAccessor();

		// Publishes the reference-to-node map and the first/last flags on the constraint graph, so
		// readers can resolve references without this factory.
		constraintGraph.setData(idToNodeKey, Accessors.constant(nodeMap));
		constraintGraph.setData(headTailKey, sentinel);

		// A null graph is accepted; the constraint graph is then built but not registered
		// anywhere.
		if (graph != null)
		{
			graph.setData(SequenceConstraintFactory.mementoKey, Accessors.constant(constraintGraph));
		}
	}

	/**
	 * Returns a graph containing the sequence constraints added via {@link #constrainBefore(Object, Object)},
	 * {@link #constrainAfter(Object, Object)}, {@link #constrainFirst(Object)}, or {@link #constrainLast(Object)}.
	 *
	 * @return the constraint graph.
	 */
	public Object getConstraintGraph()
	{
		return constraintGraph;
	}

	/**
	 * Unregisters this instance from the underlying graph.
	 * Use this method if this instance is no longer needed to free up resources.
	 */
	public void dispose()
	{
		if (graph != null)
		{
			graph.removeData(SequenceConstraintFactory.mementoKey);
			graph = null;
		}
		constraintGraph.removeData(idToNodeKey);
		nodeMap.clear();
		constraintGraph.removeData(headTailKey);
		constraintGraph.clear();
		constraintGraph.removeAccessor(sentinel);
	}

	public void constrainBefore(final Object reference, final Object before)
	{
		if (reference == null)
		{
			throw new IllegalArgumentException("reference == null");
		}
		if (before == null)
		{
			throw new IllegalArgumentException("before == null");
		}
		// Edges point from the earlier to the later node; the same object as both arguments gives
		// a self-loop.
		constraintGraph.createEdge(nodeFor(before), nodeFor(reference));
	}

	public void constrainAfter(final Object reference, final Object after)
	{
		if (reference == null)
		{
			throw new IllegalArgumentException("reference == null");
		}
		if (after == null)
		{
			throw new IllegalArgumentException("after == null");
		}
		constraintGraph.createEdge(nodeFor(reference), nodeFor(after));
	}

	public void constrainFirst(final Object key)
	{
		if (key == null)
		{
			throw new IllegalArgumentException("null");
		}
		connect(nodeFor(key), true);
	}

	public void constrainLast(final Object key)
	{
		if (key == null)
		{
			throw new IllegalArgumentException("null");
		}
		connect(nodeFor(key), false);
	}

	/**
	 * One node per distinct key, by equals and hashCode, created on first use and shared by later
	 * constraints on that key.
	 */
	private Node nodeFor(final Object key)
	{
		Node node = (Node) nodeMap.get(key);
		if (node == null)
		{
			node = constraintGraph.createNode();
			nodeMap.put(key, node);
		}
		return node;
	}

	/**
	 * True marks a first constraint, false a last one.
	 */
	private void connect(final Node node, final boolean flag)
	{
		sentinel.setFlag(node, flag);
	}
}
