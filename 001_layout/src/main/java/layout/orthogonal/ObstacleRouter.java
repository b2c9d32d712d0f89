package layout.orthogonal;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgePath;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.labellayout.AbstractLayoutStage;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.labellayout.LayoutStage;
import app.labellayout.NodeLayout;
import app.util.GraphPruner;

// This class performs edge routing by temporarily hiding the graph
// elements outside a region around the obstacles and framing that
// region with four dummy-nodes. Then, the core layouter is employed
// to route the edges. Finally, the dummy-nodes are deleted again and
// the hidden elements are restored.

public class ObstacleRouter extends AbstractLayoutStage
{
    ////	ATTRIBUTES
    //

    // optimization threshold:
    // minimum number of nodes and edges
    // in the graph so that optimization will
    // be performed
    private int threshold = 200;

    ////	CONSTRUCTION
    //

    public ObstacleRouter(LayoutListener mainLayout)
    {
	super();
    	setCoreLayouter(mainLayout);
    }

    ////	IMPLEMENTATION OF LayoutListener
    //

    public boolean canLayout(LayoutGraph graph)
    {
	return getCoreLayouter().canLayout(graph);
    }

    /**
     * Routing runs on a reduced graph: elements outside the region are pruned, four dummy nodes
     * frame the region, the core layouter routes, the dummies are removed, and flushAll() restores
     * the pruned elements. The dummies are removed before the flush, so restored elements never
     * get connected to them.
     */
    public void doLayout(LayoutGraph graph)
    {
	////	find the OrthogonalEdgeRouter among the core layouters;
	//	without one this algorithm does not work
	OrthogonalEdgeRouter orthRouter = findOrthogonalRouter();
	// The exception is thrown before the graph is changed.
	if (orthRouter == null)
	    throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");

	////	only if this is "worth doing"
	if (!shouldRoute(graph, orthRouter))
	{
	    // For small graphs or routing mode 0, the core layouter routes the whole graph unchanged.
	    getCoreLayouter().doLayout(graph);
	    return;
	}

	////    collect the nodes whose bounds span the region
	//      to route around
	EdgePath nodes2Avoid = new EdgePath();
	// mode 4: marked nodes and their neighbors,
	// mode 2: end nodes of marked edges
	if(orthRouter.getRoutingMode()==4)
	{
	    Segment it;
	    DataMap2 tmpMap =  graph.getDataProvider(LayoutListener.SELECTED_NODES);
	    if(tmpMap != null) 
	    {
		it = graph.nodes();
		while(it.ok())
		{
		    // Neighbors of a selected node are added too, so the region also covers the nodes its
		    // edges lead to. A node may be added more than once, which does not change the bounds.
		    if(tmpMap.getBool(it.getHead()))
		    {
			nodes2Avoid.add(it.getHead());
			Segment innerIt = it.getHead().neighbors();
			while(innerIt.ok())
			{
			    nodes2Avoid.add(innerIt.getHead());
			    innerIt.next();
			}
		    }
		    it.next();
		}
	    }
	}
	else if(orthRouter.getRoutingMode() == 2)
	{
	    DataMap2 tmpMap =  graph.getDataProvider(LayoutListener.SELECTED_EDGES);
	    if(tmpMap != null) 
	    {
		EdgeCursor it = graph.edges();
		while(it.ok())
		{
		    if(tmpMap.getBool(it.currentNode()))
		    {
			nodes2Avoid.add(it.currentNode().getSource());
			nodes2Avoid.add(it.currentNode().getTarget());
		    }
		    it.next();
		}
	    }
	}
	
	// If the mode is neither 4 nor 2, or the matching data provider is missing, nodes2Avoid stays
	// empty.
	Rectangle2D groupRegion = GraphLayoutUtils.getNodesBounds(graph, nodes2Avoid.nodeCursor());
	// increase the group region by +/-max( 5*dist , 50)
	double inc = Math.max(5 * orthRouter.getMinimumDistance(),50);
	groupRegion.setFrame(groupRegion.getX() - inc,
			     groupRegion.getY() - inc,
			     groupRegion.getWidth()  + 2*inc,
			     groupRegion.getHeight() + 2*inc);
	
	////    remove all nodes that don't overlap with the group region
	//      and are not adjacent to an edge that intersects it

        GraphPruner gpruner = new GraphPruner(graph);
	// Endpoints of every edge that crosses the region are kept even if they lie outside it, so no
	// kept edge loses an end node. Edges are scanned first so this set is complete before the
	// nodes are checked.
	Set saveNodes = new HashSet();
	EdgeCursor edgesIterator = graph.edges();
	while (edgesIterator.ok())
	{
	    Edge edge = edgesIterator.currentNode();
	    if(GraphLayoutUtils.intersectsEdge(graph, edge, groupRegion))
	    {
		saveNodes.add(edge.getSource());
		saveNodes.add(edge.getTarget());
	    }
	    else 
		gpruner.deleteEdge(edge);
	    edgesIterator.next();
	}

	Segment nodesIterator = graph.nodes();
	while(nodesIterator.ok())
	{
	    Node node = nodesIterator.getHead();
	    NodeLayout nl = graph.getLayout(node);
	    if (!groupRegion.intersects( nl.getX(), nl.getY(), 
					 nl.getWidth(), nl.getHeight())
		&& !saveNodes.contains(node))
		gpruner.removeNodeWithEdges(node);
	    nodesIterator.next();
	}

	////    add dummy nodes encompassing the group region on every side
	
	// left
	Node left = graph.createNode();
	// Each bar is 10 thick, lies just outside the region and overlaps its neighbors at the
	// corners. Example: region (0,0,100,50) gives left at (-10,-10) sized 10x70, right at
	// (100,-10), top at (-10,-10) sized 120x10, and bottom at (-10,50).
	graph.setSize(left, 10, groupRegion.getHeight() + 20);
	graph.setLocation(left, 
		     groupRegion.getX()-10, 
		     groupRegion.getY()-10);
	// right
	Node right = graph.createNode();
	graph.setSize(right, 10 , groupRegion.getHeight() + 20);
	graph.setLocation(right, 
		     groupRegion.getX()+groupRegion.getWidth(), 
		     groupRegion.getY()-10);
	// top
	Node top = graph.createNode();
	graph.setSize(top, groupRegion.getWidth() + 20 , 10);
	graph.setLocation(top, 
		     groupRegion.getX()-10, 
		     groupRegion.getY()-10);
	// bottom
	Node bottom = graph.createNode();
	graph.setSize(bottom, groupRegion.getWidth()  + 20, 10);
	graph.setLocation(bottom, 
		     groupRegion.getX()-10, 
		     groupRegion.getY()+groupRegion.getHeight());
	
	////    layout the graph with coreLayouter
	getCoreLayouter().doLayout(graph);

	////    remove all dummy nodes and connected edges

	graph.removeNode(left);
	graph.removeNode(right);
	graph.removeNode(top);
	graph.removeNode(bottom);

	////    restore all removed nodes and edges

        // Now flush the graph reducer!
        gpruner.flushAll();
    }

    ////	ACCESS
    //

    public void setThreshold(int threshold) { this.threshold = threshold; }
    public int getThreshold() { return threshold; }
    OrthogonalEdgeRouter findOrthogonalRouter()
    {
	LayoutListener orth = getCoreLayouter();
	// Only layouters reached through LayoutStage core links are examined. The walk ends at the
	// first layouter that is not a stage and returns null if none is an OrthogonalEdgeRouter.
	while (orth instanceof LayoutStage)
	{
	    if (orth instanceof OrthogonalEdgeRouter)
		return (OrthogonalEdgeRouter) orth;
	    else
		orth = ((LayoutStage)orth).getCoreLayouter();
	}
	return null;
    }
    
    boolean shouldRoute(LayoutGraph graph, OrthogonalEdgeRouter orthRouter)
    {
	if (orthRouter.getRoutingMode() == 0)
	    return false;
	// Example: 150 nodes plus 40 edges is 190, which is below the default 200, so no reduction is
	// done.
	if (graph.nodeCount() + graph.edgeCount() < getThreshold())
	    return false;
	
	return true;
    }
}
