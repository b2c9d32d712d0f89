package y.c.b.f;

import java.util.ArrayList;

import app.labellayout.LabelPlacement;
import app.routing2.EdgeSplitListener;
import app.routing2.NodeRef;
import app.labellayout.LayoutGraph;
import app.layout.split.EdgeDirection;
import app.layout.split.SplitContext;
import app.routing2.EdgeRef;
import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import app.core.Segment;
import flow.mincost.RingNodeSplitter;

/**
 * Implements a splitter for edge label nodes.
 */
public class EdgeLabelSplitter implements EdgeSplitListener
{
	/**
	 * Key under which the label map is registered in initialize(layouter, labelMap) and removed
	 * again in reset().
	 */
	public static final Object EDGE_LABEL_KEY = "EDGE_LABEL_REF";
	protected SplitContext splitContext;
	protected EdgeRef embedding;
	protected LayoutGraph graph;
	protected DataMap edgeLabels;
	protected AttributeAccessor labelNodes;
	protected boolean splittingLabels = false;
	public EdgeLabelSplitter()
	{
	
	}
	
	public void setContext( SplitContext context )
	{
		splitContext = context;
	}
	
	/**
	 * Initializes this instance.
	 */
	public void initialize(EdgeRef layouter, DataMap2 labelMap)
	{
	  embedding = layouter;
	  graph = (LayoutGraph)layouter.getGraph();
		edgeLabels = graph.createEdgeMap();
		labelNodes = graph.createNodeMap();
		//set edgeKeys to indicate labels ...
		graph.addDataProvider(EDGE_LABEL_KEY, labelNodes);

		//store the labels of those edges which have one or more labels ...
		for (EdgeCursor nc = graph.edges(); nc.ok(); nc.next())
		{
			Edge e = nc.edge();
			LabelPlacement[] labels = (LabelPlacement[]) labelMap.get(e);
			if (labels != null)
			{
				// Labels are copied into a list so that mergeEdgeFlags(splits, e) can append to it.
				ArrayList list = new ArrayList(labels.length);
				for (int i = 0; i < labels.length; i++)
					list.add(labels[i]);
				edgeLabels.set(e, list);
			}
		}
		layouter.addSplitListener(this);

	}
	
		
	/**
	 * Resets this instance.
	 */
	public void reset()
	{
		//free resources ...
		graph.removeDataProvider(EDGE_LABEL_KEY);
		// Undoes what initialize(layouter, labelMap) registered, including this instance as listener.
		graph.disposeEdgeMap(edgeLabels);
		graph.disposeNodeMap(labelNodes);
		embedding.removeSplitListener(this);
	}


	/**
	 * Moves the labels into the split graph of the ring splitter, after its execute(): each edge's
	 * labels go to its mirror there (see RingNodeSplitter.getMirror), and the label nodes are made
	 * in the split graph.
	 */
	public void followSplit(RingNodeSplitter ring)
	{
		LayoutGraph split = (LayoutGraph) ring.getLayouter().getGraph();
		DataMap labels = split.createEdgeMap();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
			labels.set(ring.getMirror(ec.edge()), edgeLabels.get(ec.edge()));
		reset();
		embedding = ring.getLayouter();
		graph = split;
		edgeLabels = labels;
		labelNodes = graph.createNodeMap();
		graph.addDataProvider(EDGE_LABEL_KEY, labelNodes);
		embedding.addSplitListener(this);
	}

	public void splitLabeledEdges()
	{
		// While splittingLabels is true, copyFlagsToEdges(e, splits) sends the labels to putLabelsOnSplits instead of moveLabelsToLastSplit.
		splittingLabels = true;

		Edge[] edges = graph.getEdgeArray();
		for (int i = 0; i < edges.length; i++)
		{
			Edge s_i = edges[i];
			if (this.embedding.isReplaced(s_i))
				continue;

			ArrayList labels = (ArrayList) edgeLabels.get(s_i);

			if (labels != null)
			{
				//there are labels for the non-split edge s_i
				int n = labels.size();
				// Empty label lists produce no call.
				if (n != 0)
					//pass the number of labels for edge s_i
					splitContext.splitEdge(s_i, n);
			}
		}

		splittingLabels = false;
	}


	public void placeLabels()
	{
		//finally, set geometry information for label nodes ...
		Segment segment = graph.nodes();
    while( segment.ok() )
    {
      Node node = segment.node();
			LabelPlacement lp = (LabelPlacement) labelNodes.get(node);
			if (lp != null)
			{
				lp.setPosition(graph.getX(node), graph.getY(node));
				splitContext.removeNode(node);
			}
      segment.next();
    }    
	}

	//transfer labels from original edge to its splits ...
	public void copyFlagsToEdges(Edge e, Edge[] splits)
	{
		if (splittingLabels)
			putLabelsOnSplits(e, splits);
		else
			moveLabelsToLastSplit(e, splits);
	}


	//put all labels of original edge e to its last split edge ...
	public void moveLabelsToLastSplit(Edge e, Edge[] splits)
	{
		ArrayList list = (ArrayList) edgeLabels.get(e);
		if (list == null)
			return;

		// Requires a non-empty splits array.
		Edge last = splits[splits.length - 1];
		edgeLabels.set(last, list);
	}


	//put labels on label nodes of the splits of original edge e ...
	public void putLabelsOnSplits(Edge e, Edge[] splits)
	{
		ArrayList labels = (ArrayList) edgeLabels.get(e);

		// Requires a list for e and at least as many splits as labels; label i goes to the target
		// node of split i.
		for (int i = 0; i < labels.size(); i++)
		{
			Edge split = splits[i];

			Node targetNode = split.getTarget();
			this.embedding.keepNode(targetNode);

			LabelPlacement lp = (LabelPlacement) labels.get(i);
			labelNodes.set(targetNode, lp); 

			EdgeDirection direction = splitContext.getEdgeDirection(e); 
			if (direction.isHorizontal())
				graph.setSize(targetNode, lp.getOffsetX(), lp.getOffsetY());
			else
				graph.setSize(targetNode, lp.getOffsetX(), lp.getOffsetY());
		}
	}

	public void mergeEdgeFlags(Edge[] splits, Edge e)
	{
		//connect all label lists associated to the split edges ...
		ArrayList merged = null;

		for (int i = 0; i < splits.length; i++)
		{
			ArrayList l_i = (ArrayList) edgeLabels.get(splits[i]);
			if (l_i != null)
			{
				// The first non-null list is extended in place; if every list is null, e is mapped
				// to null.
				if (merged == null)
					//take this
					merged = l_i;
				else
					merged.addAll(l_i);
			}
		}
		edgeLabels.set(e, merged);
	}


	public void beforeEdgeSplit(Edge e, NodeRef[] sources, NodeRef[] targets) { }
	public void afterEdgeSplit(Edge s, NodeRef[]old, NodeRef[]targets) { }
}
