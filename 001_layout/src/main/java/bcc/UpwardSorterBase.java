package bcc;

import java.util.ArrayList;

import app.routing2.NodeSorter;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;

/**
 * Counts directed in-edges per node and removes processed nodes' edges from those counts and from
 * the degrees.
 */
public class UpwardSorterBase extends NodeSorter {
	protected DataMap2 edgeClassifier;
	protected int [] directedInDegree;
	
	public void setGraph(Graph graph) {
		super.setGraph(graph);
		// Sized once per graph; reset() only zeroes the entries.
		directedInDegree = new int[graph.nodeCount()];
	}
	
	public void setEdgeClassifier(DataMap2 edgeClassifier) {
		this.edgeClassifier = edgeClassifier;
	}
	
	protected void reset() {
		super.reset();
		for (int i = 0; i < graph.nodeCount(); i++) 
			directedInDegree[i] = 0;

		for (EdgeCursor iter = graph.edges(); iter.ok(); iter.next()) {
			Edge edge = iter.edge();
			// Each edge with classifier value 1 counts toward its edge.getTarget() endpoint.
			if (edgeClassifier.getInt(edge) == 1)
				directedInDegree[(edge.getTarget()).getIndex()]++;
		}
	}
	
	protected void selectMinimalNodes(ArrayList nodes, ArrayList mNodes) {
		mNodes.clear();
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < nodes.size(); i++)
		{
			Node node = (Node)nodes.get(i);
			int degree = degrees[node.getIndex()];
			/* Process only nodes without remaining directed incoming edges */
			if (directedInDegree[node.getIndex()] <= 0) {
				if (degree < min) {
					min = degree;
					mNodes.clear();
				}
				if (degree == min)
					mNodes.add(node);
			}
		}
	}
	
	public void processNextNode(ArrayList nodes, ArrayList mNodes, ArrayList tmp, EdgePath added) {
		/* Pick one of the candidate nodes */
		Node node = null;
		if (randomized)
			node = pickRandom(mNodes);
		else
			/* Otherwise take the first candidate */
			node = (Node)mNodes.get(0);

		int pos = nodes.indexOf(node);
		if (pos >= 0)
			nodes.remove(pos);
		added.add(node);
		tmp.clear();
		// Set before the loop so a self-loop does not decrement the node's own counts.
		done[node.getIndex()] = true;
		/* remove edges of node from graph */
		for (EdgeCursor nIter = node.edges(); nIter.ok(); nIter.next()) {
			/* Decrement element of indegree for unvisited neighbor nodes */
			Edge edge = nIter.edge();
			Node adj = edge.getOpposite(node);
			int adjIndex = adj.getIndex();
			
			// Unlike the subclass, degrees drop only for unprocessed neighbours. tmp gains one
			// entry per connecting edge.
			if (!done[adjIndex]) {
				if (edgeClassifier.getInt(edge) == 1)
					directedInDegree[adjIndex]--;
				degrees[adjIndex]--;
				tmp.add(adj);
			}
		}
	}
}
