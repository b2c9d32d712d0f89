package app.dominators;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import app.util.Accessors;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * This object searches for a good grouping of the nodes by iteratively
 * removing edges of highest priority. Every grouping that arises is scored,
 * and the best one is kept.
 */
class EmbeddingSearch
{
	public EmbeddingSearch()
	{
	}
	// put back every edge that is no longer in the graph
 	private void restoreEdges(Graph graph, Edge[] edges)
 	{
 		// Edges still in the graph are skipped, so none is restored twice.
 		for (int i = edges.length - 1; i >= 0; --i)
 		{
 			if( ! graph.containsEdge(edges[i]) )
 				graph.restoreEdge(edges[i]);
 		}
 	}
 	// duplicate the values of elements from one accessor to another
  private void copyValues(Graph graph, AttributeAccessor from, AttributeAccessor to)
  {
  	for (Segment e = graph.nodes(); e.valid(); e.next())
  		to.setInt(e.getHead(), from.getInt(e.getHead()));
  }
  private void copyValuesTo(Graph graph, AttributeAccessor from, AttributeAccessor to)
  {
  	for (Segment e = graph.nodes(); e.valid(); e.next())
  		to.setInt(e.getHead(), from.getInt(e.getHead()));
  }
  /**
   * collect all the out-edges of the node list into an array
   */
  private static ArrayList collectEdges(List graph)
  {
  	ArrayList result = new ArrayList();
  	Edge e;
  	for (ListIterator it = graph.listIterator(); it.hasNext();)
  	{
  		// Only out-edges are collected, so each edge appears once, under its source node.
  		for (e = ((Node)it.next()).firstOutEdge(); e != null; e = e.getNextOut())
  			result.add(e);
  	}
  	return result;
  }
  /**
   * set all priorities to zero for the elements of a specified edge
   * list.
   */
  private void initPriorities(List edges, DataMap priorities)
  {
  	for (ListIterator it = edges.listIterator(); it.hasNext();)
  		priorities.setDouble((Edge)it.next(), 0.0);
  }
  private ArrayList copyList(ArrayList old)
  {
  	ArrayList result = new ArrayList();
  	for (ListIterator it = old.listIterator(); it.hasNext();)
  		result.add(it.next());
  	return result;
  }
  /**
   * return in parts the nodes that belong to connected components.
   */
  private List groupNodes(Graph graph, AttributeAccessor comp, int count)
  {
  	List group = new ArrayList();
  	int n;
  	
  	for (n = 0; n < count; n++)
  		group.add(new ArrayList());
  	
  	// With a single group, comp is not read and every node goes to group 0.
  	if (count == 1)
  	{
  		for (Segment nodes = graph.nodes(); nodes.valid(); nodes.next())
  			((ArrayList)group.get(0)).add(nodes.getHead());
  	}
  	else
  	{
  		for (Segment nodes = graph.nodes(); nodes.valid(); nodes.next())
  			((ArrayList)group.get(comp.getInt(nodes.getHead()))).add(nodes.getHead());
  	}
  	return group;
  }
  /**
   * compute score for number of components
   */
  private double computeScore(Edge[] edges, AttributeAccessor comp, int n, boolean directed)
  {
  	int i, m = edges.length;
  	
  	double [][]counts = new double[n][n];
  	double score;
  	
  	// Score is the share of edges inside groups minus the expected share. Two groups with two
  	// internal edges each and m = 4: f1 = 4/4 = 1, f2 = (2*2 + 2*2)/16 = 0.5, score 0.5.
  	if (directed)
  		for (i = m - 1; i >= 0; --i)
  		{
  			int scomp = comp.getInt(edges[i].getSource()), tcomp = comp.getInt(edges[i].getTarget());
  			++counts[scomp][tcomp];
  		}
  	else
  	{
  	 for (i = m - 1; i >= 0; --i)
 		{
 			int scomp = comp.getInt(edges[i].getSource()), tcomp = comp.getInt(edges[i].getTarget());
 			++counts[scomp][tcomp];
 			++counts[tcomp][scomp];
 		}
 		// correct for edges counted in both directions
 		for (i = n - 1; i >= 0; --i)
 			counts[i][i] /= 2.0;
  }
  	score = 0;
  	double f2 = 0;
  	double f1 = 0;
  	
  	for (i = n - 1; i >= 0; --i)
  	{
  		score += counts[i][i];
  		double sina = 0, sinon = 0;
  		for (int j = n - 1; j >= 0; --j)
  		{
  			sina += counts[i][j];
				sinon += counts[j][i];
  		}
  		f2 += sina * sinon;
  	}
  	f1 = score / m; 
  	f2 /= m * m;
  	return f1 - f2;
  }
	// split off the nodes no longer reachable from the first node into a new group
	
	private int assignComponent(Graph graph, List subgraph, AttributeAccessor comp, List groups, int maxgroup, boolean lastFixed)
	{
		// Indexed by node index, which must be below numNodes.
		boolean components[] = new boolean[graph.numNodes()];
		int start = 0;
		
		Connectivity.markReachable(graph, (Node)subgraph.get(0), false, components);
		
		// if we have more than one component, group them together
		ListIterator it = subgraph.listIterator();
		for (; it.hasNext(); ++start)
		{
			if (! components[((Node)it.next()).index()])
				break;
		}
		// Every node is still reachable, so no split happened; returning maxgroup unchanged tells
		// the caller so.
		if (start == subgraph.size())
			return maxgroup;
			
		// assign group number to the new one
		List collect = new ArrayList();
		
		List parent = (ArrayList)groups.get(comp.getInt((Node)subgraph.get(0)));
		it = subgraph.listIterator();
		while (it.hasNext())
		{
			Node n = (Node)it.next();
			if (! components[n.index()])
			{
				comp.setInt(n, maxgroup);
				
				collect.add(n);
				// delete from original list
				
				int index = parent.indexOf(n);
				// A moved node leaves its old group, so each node is listed in one group only.
				if (index >= 0)
					parent.remove(index);
			}
		}
		groups.add(collect);
		return maxgroup + 1;
	}
	private static class Candidate
	{
		double value;
		Edge edge;
	}
	// find max value
	
	private Candidate findMax(List edges, DataMap priorities)
	{
		double max = - Double.MAX_VALUE;
		Candidate result = new Candidate();
		// With an empty list the candidate keeps value -1 and a null edge.
		result.value = -1;
		
		for (ListIterator it = edges.listIterator(); it.hasNext();)
		{
			Edge current = (Edge)it.next();
			if (priorities.getDouble(current) > max)
			{
				max = priorities.getDouble(current);
				result.value = priorities.getDouble(current);
				result.edge = current;
			}
		}
		return result;
	}  
	// select the edge with max. priority
	
	private Edge selectBest(List candidates, List edges, DataMap priorities, AttributeAccessor comp, boolean reorgCandidates, int nextCut)
	{
		Edge result = null;
		
		// On the first call nextCut is -1 and only the existing candidates are compared.
		if (nextCut != -1)
		{
			if (! reorgCandidates)
			{
				double max = -Double.MAX_VALUE;
				Candidate best = new Candidate();
				best.value = -1;
				
				// otherwise simply replace the component's candidate
		 		for (ListIterator it = edges.listIterator(); it.hasNext();)
		 		{
		 			Edge current = (Edge)it.next();
		 			if (priorities.getDouble(current) > max)
		 			{
		 				max = priorities.getDouble(current);
		 				best.value = max;
		 				best.edge = current;
		 			}
		 		}
		 		// replace the candidate's
		 		candidates.set(nextCut, best);
		 	}
		 	else
		 	{ 		
	 		 // separate the edges starting in group nextCut from the others
	 		 double maxin = - Double.MAX_VALUE, maxout = - Double.MAX_VALUE;
	 		 Candidate inCand = new Candidate(), outCand = new Candidate();
	 		 inCand.value = -1;
	 		 outCand.value = -1;
	 		 // After a split, edges still starting in group nextCut compete for that slot and the
	 		 // rest for a new slot appended at the end, so slot index matches group number.
	 		 for (ListIterator it = edges.listIterator(); it.hasNext();)
			 	{
			 		Edge current = (Edge)it.next();
			 		if( comp.getInt( current.getSource() ) == nextCut )
			 		{
			 			if (priorities.getDouble(current) > maxin)
			 			{
			 				maxin = priorities.getDouble(current);
			 				inCand.edge = current;
			 				inCand.value = maxin;
			 			}
			 		}
			 		else // candidate for the new group
			 		{
			 			if (priorities.getDouble(current) > maxout)
			 			{
			 				maxout = priorities.getDouble(current);
			 				outCand.edge = current;
			 				outCand.value = maxout;
			 			}
			 		}
			 	}
			 	candidates.set(nextCut, inCand);
			 	candidates.add(outCand);
			}
		}
	 	// compute max candidate
	 	double max = - Double.MAX_VALUE;
	 		for (ListIterator it = candidates.listIterator(); it.hasNext();)
			 	{
			 		Candidate current = (Candidate)it.next();
			 		// Strict comparison, so on ties the earlier candidate wins.
			 		if (current.value > max)
			 		{
			 			max = current.value;
			 			result = current.edge;
			 		}
			 	}
		return result;
	}  
	/**
		 * This method works by iteratively removing the best cut
		 * and recomputing new cuts. All cuts are collected as candidates
		 * to be chosen next. Only groupings with at least mingroup and
		 * at most maxgroup groups are scored.
		 * The parameter 'directed' indicates whether the algorithm
		 * takes edge direction into account (directed = true), or not.
		 * After the search, the original graph will be reconstructed, and only
		 * the group of nodes will be marked. The method returns the
		 * number of groups of the best partitioning achieved.
		 */
		protected int findBestCut(Graph graph, AttributeAccessor comp, double aux[], int mingroup, int maxgroup, boolean directed, DataMap2 groupScore)
		{
			// Without edges, connected components are the only possible grouping.
			if (graph.numEdges() == 0)
				return Connectivity.labelComponents(graph, comp);
				
			// Snapshot of all edges, used both to score against the full graph and to restore
			// hidden edges.
			Edge saveGraph[] = graph.edgeArray();
					
			int cut;
			int initialGroups = Connectivity.labelComponents(graph, comp);
			List groups = groupNodes(graph, comp, initialGroups);
			List cuts = new ArrayList();
			 
			double maxResult = -Double.MAX_VALUE;
			AttributeAccessor bestGroups = Accessors.of(new int[graph.numNodes()]);
			int bestGroupsNum = 0;
			 
			// The initial grouping is scored only if it already has enough groups; if no grouping
			// is ever scored, 0 is returned.
			if (initialGroups >= mingroup)
			{
				maxResult = computeScore(saveGraph, comp, initialGroups, directed);
				copyValuesTo(graph, comp, bestGroups);
				bestGroupsNum = initialGroups;
			}
		 	  // get all the candidates
			DataMap priorities = graph.createDataMap();
			
			ArrayList inGraph =null;
			List graphList;

			// this is the group number of the current edge to be removed
			int last = -1;
			ListIterator groupList;
			// if we had any new separation
			boolean changed = false;
			
 			// initialize priorities
			for (groupList = groups.listIterator(); groupList.hasNext();)
			{
				graphList = (ArrayList)groupList.next();
			 	inGraph = collectEdges(graphList);
			 	
			 	if( groupScore == null )
			 		EdgePriorities.compute(graph, graphList, inGraph, priorities, directed);
			 	else
					EdgePriorities.computeWeighted(graph, graphList, inGraph, priorities, directed, groupScore);
			 	cuts.add(findMax(inGraph, priorities));
			}
			
			do
			{			 
				Edge toRemove = selectBest(cuts, inGraph, priorities, comp, changed, last);
				
				// remove the selected edge
				graph.hideEdge(toRemove);
				
				// identify the node set reachable from last
				last = comp.getInt( toRemove.getSource() );
				// A copy is needed because assignComponent removes nodes from the stored group
				// list.
				graphList = copyList((ArrayList)groups.get(last));
				
				// assign new group number to last, and test, if graph is connected
				cut = assignComponent(graph, graphList, comp, groups, initialGroups, directed);
				if (cut > initialGroups)
				{
					changed = true;
					// score the new grouping, if within range
					if (cut >= mingroup && cut <= maxgroup)
					{
						double result = computeScore(saveGraph, comp, cut, directed);
						if (result > maxResult)
						{
							// copy to 'best' accessor
							maxResult = result;
							bestGroupsNum = cut;
							copyValuesTo(graph, comp, bestGroups);
						}	
					}
					initialGroups = cut;
				}
				else
					changed = false;
				
				// Priorities are recomputed only for the nodes of the group just cut; selectBest
				// uses changed and last to split its candidate.
				inGraph = collectEdges(graphList);
				initPriorities(inGraph, priorities);
											
				// compute max for the component last and its out-edges
				if( groupScore == null )
					EdgePriorities.compute(graph, graphList, inGraph, priorities, directed);
				else
					EdgePriorities.computeWeighted(graph, graphList, inGraph, priorities, directed, groupScore);
			} while (cut < maxgroup && graph.numEdges() != 0);
		  // Hidden edges come back before the best grouping is copied into comp.
		  restoreEdges(graph, saveGraph);
			
		  copyValues(graph, bestGroups, comp);
		  graph.disposeDataMap( priorities );
		  
			return bestGroupsNum;
		}
}
