package app.layout.ports;

import java.util.ArrayList;
import java.util.Comparator;

import app.core.DataMap2;
import app.core.DirectionSink;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Node;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import geom.Point;

/**
 * Placer that keeps the assistant children at the root and moves all other children
 * below a dummy node, which is then laid out with a separate placer.
 */
public class AssistantPlacer extends AbstractOrthogonalLayouter
{

	/**
	 * A data provider key that identifies assistant edges.
	 */
	public static final Object ASSISTANT_DPKEY = "y.layout.tree.AssistantPlacer.ASSISTANT_DPKEY";

	/**
	 * Lays out the non-assistant children below the dummy node; rootPlacer places the root itself
	 * together with its assistants.
	 */
	private Placer placer;
	private SequentialPortLayouter rootPlacer;

	/**
	 * Creates an AssistantPlacer with the default orientation.
	 */
	public AssistantPlacer()
	{
		this(AbstractOrthogonalLayouter.OrientationMatrix.IDENTITY);
	}


	/**
	 * Creates an AssistantPlacer that places in the coordinate system defined by the given
	 * orientation matrix.
	 */
	public AssistantPlacer(AbstractOrthogonalLayouter.OrientationMatrix orientation)
	{
		super(orientation);
		this.rootPlacer = new SequentialPortLayouter(orientation);
		// By default the dummy's subtree uses a compact, centered TreeNodePlacer with median
		// routing; setPlacer replaces it.
		this.placer = new TreeNodePlacer(orientation, AbstractOrthogonalLayouter.Alignment.CENTER);
		((TreeNodePlacer) this.placer).setCompact(true);
		((TreeNodePlacer) this.placer).setRoutingStyle(AbstractOrthogonalLayouter.Alignment.MEDIAN);
	}

	/**
	 * Not used by this placer; always throws an {@link IllegalStateException}.
	 */
	@Override
	protected byte getPortDirection(final Node n) {
		throw new IllegalStateException("Should not be called");
	}

	public void placeNode(Node v, DirectionSink comparators) {
		rootPlacer.placeNode(v, comparators);
	}

	@Override
	protected EdgeRouter.RouteResult getPlacementData(Node n) {
		return (EdgeRouter.RouteResult) nodeMap.get(n);
	}


	@Override
	public PlacementStep createAssistantPlacement(EdgeRouter router, LayoutGraph graph, Node root) {
		// A root without out-edges has nothing to move below a dummy, so no placement step is
		// created.
		if (root.outDegree() == 0) {
			return null;
		} else {
			return new AssistantPlacement(graph, root);
		}
	}

	@Override
	public void setR(double r) {
		super.setR(r);
		rootPlacer.setR(r);
	}

	/**
	 * Moves the root's non-assistant out-edges to a dummy node before layout and moves them back
	 * afterwards; restoreCopies depends on placeCopies having run first.
	 */
	private class AssistantPlacement implements PlacementStep {
		private final LayoutGraph graph;
		private final Node rootNode;

		final PortPlacer portPlacer = new PortPlacer();
		private Edge assistantEdge;

		AssistantPlacement(LayoutGraph g, Node n) {
			this.graph = g;
			this.rootNode = n;
		}


		public void placeCopies(DirectionSink placers, DirectionSink ports, DirectionSink comparators) {
			final Node dummy = graph.createNode();
			NodeLayout nl = graph.getNodeLayout(dummy);
			nl.setSize(1.0, 1.0);
			nl.setLocation(0.0, 0.0);
			ports.put(dummy,portPlacer);
			DataMap2 assistants = graph.getDataMap(ASSISTANT_DPKEY);

			if (rootNode.outDegree()>0) {
				//we need to order the edges of the root.
				Comparator comp = (Comparator)((DataMap2)comparators).get(this.rootNode);
				if (comp == null) {
					//simply reattach edges. Note that we need to skip assistants!
					Edge target = rootNode.firstOutEdge();
					while (target!=null) {
						// Read the successor before reattaching, because reattaching removes the
						// edge from the root's out-edge list.
						Edge next = target.nextOutEdge();
						// Without an assistant map every out-edge counts as non-assistant and
						// moves to the dummy.
						if (assistants==null || !assistants.contains(target.target())) {
							graph.reattachEdge(target,dummy,target.target());
						}
						target = next;
					}
				} else {
					//sort edges, then reattach.
					EdgeList el = new EdgeList();
					Edge target = rootNode.firstOutEdge();
					while (target!=null) {
						if (assistants==null || !assistants.contains(target.target())) {
							el.add(target);
						}
						target = target.nextOutEdge();
					}
					el.sort(comp);
					for (EdgeCursor nc = el.cursor(); nc.hasNext(); nc.advance()) {
						graph.reattachEdge(nc.currentEdge(),dummy,nc.currentEdge().target());
					}
				}
			}

			// Created after the children have moved, so this is the root's only edge to the dummy;
			// restoreCopies finds the dummy through it.
			assistantEdge = graph.createEdge(rootNode,dummy);
			placers.put(dummy, placer);
		}

		public void restoreCopies() {
			final Node dummy = assistantEdge.target();
			//restore edges.
			Point anchor = graph.getEdgeAnchor(assistantEdge);
			DoublyLinkedList bends = graph.getBendList(assistantEdge);
			// The route of the root-to-dummy edge plus the dummy's node bends form the common
			// start of every restored edge route.
			bends.add(graph.getCenter(dummy));
			Edge target = dummy.firstOutEdge();
			while (target!=null) {
				Edge next = target.nextOutEdge();
				graph.reattachEdge(target,rootNode,target.target());
				// Each edge gets its own copy of the common start, followed by its own bends, and
				// all share the anchor of the root-to-dummy edge.
				DoublyLinkedList l = new DoublyLinkedList(bends);
				l.addAll(graph.getBendList(target));
				graph.setBendList(target,l);
				graph.setEdgeAnchor(target,anchor);
				target = next;
			}
			//remove dummy
			graph.removeNode(dummy);
		}
	}

	/**
	 * Computes the actual placement of the subtree that is rooted at the given node.
	 */
	public EdgeRouter.RouteResult place(DataMap2 nodeMap, DataMap2 edgeMap, LayoutGraph graph,
										Node n, byte edgeDirection) {
		// A leaf returns its stored result unchanged and leaves the fields untouched.
		if (n.outDegree() == 0) {
			return (EdgeRouter.RouteResult) nodeMap.get(n);
		}

		this.nodeMap = nodeMap;
		this.edgeMap = edgeMap;
		this.graph = graph;

		this.routes = new ArrayList();

		final Edge edge = findNonAssistantEdge(graph,n);
		graph.moveEdge(edge, edge.source(), null, 0, edge.target(), null, 1);

		return rootPlacer.place(nodeMap, edgeMap, graph, n, edgeDirection);
	}

	private static Edge findNonAssistantEdge(final LayoutGraph graph, final Node n) {
		DataMap2 typemap = graph.getDataMap(ASSISTANT_DPKEY);
		final Edge firstOutEdge = n.firstOutEdge();
		for (Edge edge = firstOutEdge; edge != null; edge = edge.nextOutEdge()) {
			if (typemap==null || !typemap.contains(edge.target())) {
				return edge;
			}
		}
		// Reached when n has no out-edges or every out-edge leads to an assistant.
		throw new IllegalStateException("No edge found that is *not* an assistant");
	}


	/**
	 * Not supported by this placer; always throws an {@link IllegalStateException}.
	 */
	@Override
	protected ModifiedShape createBounds(Node n, byte edgeDirection) {
		throw new IllegalStateException("Should not be called");
	}


	public void setPlacer(final Placer p) {
		placer = p;
	}

	public Placer getPlacer() {
		return placer;
	}

	@Override
	public Comparator createComparator() {
		return null;
	}
}
