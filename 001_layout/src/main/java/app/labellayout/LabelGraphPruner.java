package app.labellayout;

import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Graph;
import app.core.EdgeCursor;
import app.core.EdgePath;
import app.core.Segment;

/**
 * Hides the edges and nodes that are not marked while the core layouter runs,
 * and restores them afterwards.
 * 
 */
public class LabelGraphPruner extends AbstractLayoutStage {
	/**
	 * Hidden elements wait here between removal and restoration. doLayout and canLayout share these
	 * lists, so one instance must not run both at once.
	 */
	EdgeList removedEdges = new EdgeList();

	EdgePath removedNodes = new EdgePath();

	public LabelGraphPruner(LayoutListener coreLayouter) {
		this();
		setCoreLayouter(coreLayouter);
	}

	public LabelGraphPruner() {
	}

	/**
	 * Runs the core layouter on the marked part of the graph.
	 * 
	 * @param graph the graph to lay out 
	 */
	public void doLayout(LayoutGraph graph) {
		// Without a core layouter the graph is left untouched.
		if (getCoreLayouter() != null) {
			removeUnmarked(graph);
			applyCoreLayout(graph);
			restoreRemoved(graph);
		}
	}

	/**
	 * Retrieve whether it is possible to layout this graph correctly with the core Layouter of this LabelGraphPruner.
	 * @param graph the graph
	 * @return whether it is possible to get an appropriate layout
	 */ 
	public boolean canLayout(LayoutGraph graph) {
		boolean result = true ;
		if (getCoreLayouter() != null) {
			removeUnmarked(graph);
			// The graph is restored before the result is returned.
			result = getCoreLayouter().canLayout(graph);
			restoreRemoved(graph);	
		}
		return result ;
	}

	private void removeUnmarked(Graph graph) {
		Edge edge;
		// Without a mark map nothing is hidden and the whole graph is used.
		DataMap2 marks = graph.getDataMap(LayoutListener.MARK_KEY);
		if (marks != null) {
			EdgeCursor edgeCursor = graph.edgeCursor();
			while (edgeCursor.hasNext()) {
				edge = edgeCursor.currentEdge();
				// Edges with an unmarked end are hidden before the nodes, so each such edge is
				// recorded for restoration.
				if ((!marks.isMarked(edge.getSource()))
						|| (!marks.isMarked(edge.getTarget()))) {
					removedEdges.add(edge);
					graph.removeEdge(edge);
				}
				edgeCursor.next();
			}
			Segment nodeCursor = graph.nodeCursor();
			while (nodeCursor.hasNext()) {
				if (!(marks.isMarked(nodeCursor.currentNode()))) {
					removedNodes.add(nodeCursor.currentNode());
					graph.removeNode(nodeCursor.currentNode());
				}
				nodeCursor.next();
			}
		}
	}

	private void restoreRemoved(Graph graph) {
		// nodes first, so that the restored edges find their end nodes
		while (!removedNodes.isEmpty()) {
			graph.restoreNode(removedNodes.pollFirst());
		}
		while (!removedEdges.isEmpty()) {
			graph.restoreEdge(removedEdges.pollFirst());
		}
	}
}
