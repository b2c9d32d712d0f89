package bcc;

import java.util.ArrayList;

import app.routing2.m;
import app.core.x;
import app.core.y_2;
import app.core.z;

/**
 * Counts directed in-edges per node and removes processed nodes' edges from those counts and from
 * the degrees.
 */
public class UpwardSorterBase extends m {
	protected y.d.k edgeClassifier;
	protected int [] directedInDegree;
	
	public void a(y.d.d graph) {
		super.a(graph);
		// Sized once per graph; a() only zeroes the entries.
		directedInDegree = new int[graph.new__3()];
	}
	
	public void setEdgeClassifier(y.d.k edgeClassifier) {
		this.edgeClassifier = edgeClassifier;
	}
	
	protected void a() {
		super.a();
		for (int i = 0; i < byte_.o(); i++) 
			directedInDegree[i] = 0;

		for (z iter = byte_.int__3(); iter.do_(); iter.if_()) {
			y.d.h edge = iter.c();
			// Each edge with classifier value 1 counts toward its edge.h() endpoint.
			if (edgeClassifier.a(edge) == 1)
				directedInDegree[(edge.h()).e()]++;
		}
	}
	
	protected void selectMinimalNodes(ArrayList nodes, ArrayList mNodes) {
		mNodes.clear();
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < nodes.size(); i++)
		{
			y_2 node = (y_2)nodes.get(i);
			int degree = if_[node.e()];
			/* Process only nodes without remaining directed incoming edges */
			if (directedInDegree[node.e()] <= 0) {
				if (degree < min) {
					min = degree;
					mNodes.clear();
				}
				if (degree == min)
					mNodes.add(node);
			}
		}
	}
	
	public void processNextNode(ArrayList nodes, ArrayList mNodes, ArrayList tmp, x added) {
		/* Pick one of the candidate nodes */
		y_2 node = null;
		if (int_)
			node = a(mNodes);
		else
			/* Otherwise take the first candidate */
			node = (y_2)mNodes.get(0);

		int pos = nodes.indexOf(node);
		if (pos >= 0)
			nodes.remove(pos);
		added.add(node);
		tmp.clear();
		// Set before the loop so a self-loop does not decrement the node's own counts.
		do_[node.e()] = true;
		/* remove edges of node from graph */
		for (z nIter = node.char_(); nIter.do_(); nIter.if_()) {
			/* Decrement element of indegree for unvisited neighbor nodes */
			y.d.h edge = nIter.c();
			y_2 adj = edge.for_(node);
			int adjIndex = adj.e();
			
			// Unlike the subclass, degrees drop only for unprocessed neighbours. tmp gains one
			// entry per connecting edge.
			if (!do_[adjIndex]) {
				if (edgeClassifier.a(edge) == 1)
					directedInDegree[adjIndex]--;
				if_[adjIndex]--;
				tmp.add(adj);
			}
		}
	}
}
