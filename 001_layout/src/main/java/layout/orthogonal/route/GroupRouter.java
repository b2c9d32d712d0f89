package layout.orthogonal.route;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import app.dominators.SpanningTrees;
import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import geom.Dimension2D;
import geom.Point;
import geom.PointPath;
import geom.Rectangle2;
import app.labellayout.EdgePath;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LabelLayoutKeys;
import app.labellayout.LayoutGraph;
import bcc.EdgeOrientation;

/**
 * Performs an initial grouping of edges around a node in preparation
 * for layout.
 */
public class GroupRouter {
    /**
     * Group node lookup key.
     */
    public static final Object dummyGroupKey = "y.layout.orthogonal.mixed.GroupingManager: Dummy Node Group";
    
    /**
     * The minimum size of a group that will result in 
     * the creation of a dummy node.
     */
    protected static final int minGroupSize = 2;
    
    /**
     * Standard dummy node size.
     */
    protected static final Dimension2D dummyNodeSize = new Dimension2D(2.0d, 2.0d);

    /**
     * If reroute is set to <b>true</b>, edges will be 
     * rerouted when grouping.
     */
    private boolean reroute = false;
    
    /**
     * group data of each edge at its source
     */
    private DataMap sourceGroups = null;

    /**
     * group data of each edge at its target
     */
    private DataMap targetGroups = null;

    /**
     * original edges that were replaced by traces
     */
    private EdgeList routedEdges = null;

    /**
     * edges between dummy nodes and the central node of their group, and
     * the edges joining overlapping sources
     */
    private EdgeList dummyEdges = null;

    /**
     * the traces of each original edge
     */
    private DataMap edgeTraces = null;

    /**
     * marks the edges created by this router
     */
    private DataMap routedFlags = null;
    
    /**
     * Node lookup
     */
    private AttributeAccessor groupNodes = null;
    
    /**
     * the router listeners
     */
     private ArrayList listeners = new ArrayList();

    /**
     * Gets the map that marks the edges created by this router.
     */
    public DataMap getRoutedFlags() {
    	// This is null until route has been called.
    	return routedFlags;
    }

    /**
     * Specifies whether this router recalculates edge bend positions for 
     * grouped edges (aka rerouting).
     * @param reroute if true, edges will be rerouted.
     */
    public void setReroute(final boolean reroute) {
    	this.reroute = reroute;
    }

    /**
     * Specifies whether this router recalculates edge bend positions for 
     * grouped edges (aka rerouting).
     * @return true if grouped edges are rerouted, false otherwise.
     */
    public boolean isReroute() {
    	return reroute;
    }
    
    /**
     * register a listener for <i>RouteEvents</i>
     */
    public void addListener(RouteListener listener) {
    	listeners.add(listener);
    }

    /**
     * removes a registered listener for <i>RouteEvents</i>
     */
    public void removeListener(RouteListener listener) {
    	// Only the first matching registration is removed, so a listener added twice stays
    	// registered once.
    	int idx = listeners.indexOf(listener);
    	if (idx >= 0) {
    	    listeners.remove(idx);
    	}
    }
    
    /**
     * notify all registered listeners before an edge is replaced by its traces
     * @param edge0 edge to be replaced
     * @param edges traces of edge0
     */
    protected void notifyBeforeRoute(final Edge edge0, final Edge[] edges) {
    	for (int i = 0; i < listeners.size(); i++) {
    	    ((RouteListener)listeners.get(i)).beforeRoute(edge0, edges);
    	}
    }

    /**
     * notify all registered listeners after an edge has been restored
     * @param edges traces of edge0
     * @param edge0 edge which has been restored
     */
    protected void notifyAfterRoute(final Edge[] edges, final Edge edge0) {
        for (int i = 0; i < listeners.size(); i++) {
            ((RouteListener)listeners.get(i)).afterRoute(edges, edge0);
        }
    }
    
    /**
     * Bundles the grouped edges of each node at dummy nodes and replaces
     * the original edges by edges to those dummy nodes.
     */
    public void route(LayoutGraph graph, AttributeAccessor dummyNodes,
                      DataMap2 dm_srcGrp, DataMap2 dm_tgtGrp,
                      AttributeAccessor cornerMap) {
        Node n;
        Edge e;

        groupNodes = graph.createAccessor();
        // The accessor is registered under dummyGroupKey so a dummy's NodeGroup can be looked up;
        // removeDummies unregisters it.
        graph.addDataProvider(dummyGroupKey, groupNodes);
        
        
        sourceGroups = graph.createDataMap();
        if (dm_srcGrp != null) {
            for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next()) {
                // Provider values are copied into maps owned by this router so that group data for
                // new dummy edges can be added later. With a null provider every lookup yields
                // null, and no edge is bundled at that end.
                Edge e0 = ec.edge();
                sourceGroups.set(e0, dm_srcGrp.get(e0));
            }
        }
        
        targetGroups = graph.createDataMap();
        if (dm_tgtGrp != null) {
            for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next()) {
                Edge e0 = ec.edge();
                targetGroups.set(e0, dm_tgtGrp.get(e0));
            }
        }
        
        Node[] nodes = graph.nodeArray();
        // These snapshots are taken before any dummy is created. The node loop therefore never
        // visits dummy nodes, and the edge loop below handles only the original edges.
        Edge[] edges = graph.edgeArray();
        
        dummyEdges = new EdgeList();
        HashMap map = new HashMap();
        DataMap sourceDummies = graph.createDataMap();
        DataMap targetDummies = graph.createDataMap();
        
        routedFlags = graph.createDataMap();
        
        edgeTraces = graph.createDataMap();
        
        // Only original edges get a TraceEdge; dummy edges and traces created later have none.
        for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next()) {
            edgeTraces.set(ec.edge(), new TraceEdge());
        }
        
        // iterate through nodes
        for (int i = 0; i < nodes.length; i++) {
            n = nodes[i];
            // Groups are formed per node, so equal group data at two different nodes yields two
            // separate groups.
            map.clear();
            // iterate through edges for this particular node
            for (EdgeCursor c = n.edgeCursor(); c.valid(); c.next()) {
                e = c.edge();
                // get the edge's group (key/data)
                EdgeSide grpData = null;
                if (e.getSource() == n) {
                    grpData = (EdgeSide)sourceGroups.get(e);
                }
                else {
                    grpData = (EdgeSide)targetGroups.get(e);
                }
                
                NodeGroup grp = null;
                // HashMap accepts a null key, so all edges at this node without group data share
                // one group, which the null check below then skips.
                if (map.containsKey(grpData)) {
                    grp = (NodeGroup)map.get(grpData);
                }
                else {
                    grp = new NodeGroup(n, grpData);
                    map.put(grpData, grp);
                }
                
                if (e.getTarget() == n) {
                    grp.addSource(e);
                }
                else {
                    grp.addTarget(e);
                }
            }
            
            // now we have a list of edge groups for each node
            for (Object key : map.keySet()) {
                NodeGroup grp = (NodeGroup)map.get(key);
                EdgeSide grpData = grp.getGroupData();
                
                // Without rerouting, every dummy node is placed at the origin.
                Point dummyNodePos = Point.ORIGIN;

                // protect against null grp data and active == false
                if (grpData != null && grpData.isActive()) {
                    // group's information
                    if (grpData.isSpecial()) {
                        // multiple edges ending at this node
                        if (grp.sourceCount() > 1) {
                            EdgeList rerouteEdges = new EdgeList();
                            if (reroute) {
                                // rerouteEdges receives the incoming edges that share the most
                                // common last path point, and the dummy is placed at that point.
                                dummyNodePos = findDominantPoint(graph, grp, rerouteEdges, false);
                                addOverlapEdges(graph, grp);
                            } else {
                                rerouteEdges = grp.sources;
                            }
                            // With rerouting, fewer than two edges sharing an end point means no
                            // dummy is created for this side.
                            if (rerouteEdges.size() > 1) {
                                // create dummy node
                                Node dummy = graph.createNode();
                                graph.setNodeSize(dummy, dummyNodeSize);
                                cornerMap.setInt(dummy, 1);
                                graph.setNodeLocation(dummy, dummyNodePos);
                                dummyNodes.setBool(dummy, true);
                                groupNodes.set(dummy, grp);
                                // Incoming bundles run from the dummy into n, so the dummy becomes
                                // the target dummy of each bundled edge. Outgoing bundles below
                                // run from n to the dummy instead.
                                Edge dummyEdge = graph.createEdge(dummy, n);
                                dummyEdges.add(dummyEdge);
                                routedFlags.setBool(dummyEdge, true);
                                targetGroups.set(dummyEdge, grpData);
                                // target dummy node is the dummy
                                for (EdgeCursor ec = rerouteEdges.cursor(); ec.valid(); ec.next()) {
                                    e = ec.edge();
                                    TraceEdge eTrace = (TraceEdge)edgeTraces.get(e);
                                    targetDummies.set(e, dummy);
                                    eTrace.setTargetTrace(dummyEdge);
                                }
                            }
                        }
                        
                        // multiple edges starting at this node
                        if (grp.targetCount() > 1) {
                            EdgeList rerouteEdges = new EdgeList();
                            if (reroute) {
                                dummyNodePos = findDominantPoint(graph, grp, rerouteEdges, true);
                                addOverlapEdges(graph, grp);
                            } else {
                                rerouteEdges = grp.targets;
                            }
                            if (rerouteEdges.size() > 1) {
                                // create dummy node
                                Node dummy = graph.createNode();
                                dummyNodes.setBool(dummy, true);
                                groupNodes.set(dummy, grp);
                                graph.setNodeSize(dummy, dummyNodeSize);
                                cornerMap.setInt(dummy, 1);
                                graph.setNodeLocation(dummy, dummyNodePos);
                                Edge dummyEdge = graph.createEdge(n, dummy);
                                dummyEdges.add(dummyEdge);
                                routedFlags.setBool(dummyEdge, true);
                                
                                sourceGroups.set(dummyEdge, grpData);
                                // source dummy node is the dummy
                                for (EdgeCursor ec = rerouteEdges.cursor(); ec.valid(); ec.next()) {
                                    e = ec.edge();
                                    TraceEdge eTrace = (TraceEdge)edgeTraces.get(e);
                                    sourceDummies.set(e, dummy);
                                    eTrace.setSourceTrace(dummyEdge);
                                }
                            }
                        }
                        // Special groups never fall through to the general bundling below, even
                        // when neither side reached two edges.
                        continue;
                    }
                    // multiple edges in this group
                    if (grp.edgeCount() > 1) {
                        new EdgeList();
                        EdgeList edges2 = grp.getAllEdges();
                        if (edges2.size() > 1) {
                            // create dummy node
                            Node dummy = graph.createNode();
                            graph.setNodeSize(dummy, dummyNodeSize);
                            cornerMap.setInt(dummy, 1);
                            graph.setNodeLocation(dummy, dummyNodePos);
                            dummyNodes.setBool(dummy, true);
                            groupNodes.set(dummy, grp);
                            // A mixed group always gets an edge from its dummy into n, whatever
                            // the direction of its member edges.
                            Edge dummyEdge = graph.createEdge(dummy, n);
                            dummyEdges.add(dummyEdge);

                            routedFlags.setBool(dummyEdge, true);
                            
                            targetGroups.set(dummyEdge, grpData);
                            for (EdgeCursor ec = edges2.cursor(); ec.valid(); ec.next()) {
                                e = ec.edge();
                                TraceEdge eTrace = (TraceEdge)edgeTraces.get(e);
                                // Edges ending at n take the dummy as their target dummy, and
                                // edges leaving n take it as their source dummy.
                                if (e.getTarget() == n) {
                                    // target dummy node is the dummy
                                    targetDummies.set(e, dummy);
                                    eTrace.setTargetTrace(dummyEdge);
                                }
                                else {
                                    // source dummy node is the dummy
                                    sourceDummies.set(e, dummy);
                                    eTrace.setSourceTrace(dummyEdge);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // now iterate through all edges and add any necessary dummy edges
        
        routedEdges = new EdgeList();
        DataMap edgeLabels = (DataMap)graph.getDataMap(LabelLayoutKeys.edgeLabelKey);
        
        for (int i = 0; i < edges.length; i++) {
            e = edges[i];
            // dummies
            EdgeSide grpData1 = (EdgeSide)sourceGroups.get(e);
            EdgeSide grpData2 = (EdgeSide)targetGroups.get(e);
            
            Node sourceDummy = (Node)sourceDummies.get(e);
            Node targetDummy = (Node)targetDummies.get(e);
            
            // Edges that touch no dummy are left in place and are not part of routedEdges.
            if (sourceDummy != null || targetDummy != null) {
                Edge newEdge = null;
                if (sourceDummy != null && targetDummy != null) {
                    // When both ends are bundled, the middle trace joins the two dummies and
                    // carries the group data of both ends.
                    newEdge = graph.createEdge(sourceDummy, targetDummy);
                    sourceGroups.set(newEdge, grpData1);
                    targetGroups.set(newEdge, grpData2);
                }
                else if (sourceDummy != null) {
                    newEdge = graph.createEdge(sourceDummy, e.getTarget());
                    sourceGroups.set(newEdge, grpData1);
                    if (reroute) {
                        EdgePath path = graph.getPath(e);
                        Vector backup = new Vector();
                        Point lastPoint = graph.getTargetLocation(e);
                        Point currentPoint = null;
                        int pointCount = path.getPointCount();
                        // collect the bends from the target side, skipping duplicates
                        for (int i0 = 1; i0 < pointCount; i0++) {
                            currentPoint = path.getPoint(pointCount - i0);
                            if (!currentPoint.equals(lastPoint)) {
                                backup.addElement(currentPoint);
                                lastPoint = currentPoint;
                            }
                        }
                        graph.setTargetLocation(newEdge, graph.getTargetLocation(e));
                        // A zero source offset starts the trace at the centre of the dummy.
                        graph.setSourceOffset(newEdge, Point.ORIGIN);
                        graph.setBends(newEdge, new PointPath(backup).reversed());
                        GraphLayoutUtils.routeEdge(graph, newEdge);
                    }
                }
                else if (targetDummy != null) {
                    newEdge = graph.createEdge(e.getSource(), targetDummy);
                    targetGroups.set(newEdge, grpData2);
                    if (reroute) {
                        EdgePath path = graph.getPath(e);
                        Vector backup = new Vector();
                        Point lastPoint = graph.getSourceLocation(e);
                        Point currentPoint = null;
                        // collect the bends from the source side, skipping duplicates
                        for (int i0 = 0; i0 < path.getPointCount() - 1; i0++) {
                            currentPoint = path.getPoint(i0);
                            if (!currentPoint.equals(lastPoint)) {
                                backup.addElement(currentPoint);
                                lastPoint = currentPoint;
                            }
                        }
                        graph.setSourceLocation(newEdge, graph.getSourceLocation(e));
                        // A zero target offset ends the trace at the centre of the dummy.
                        graph.setTargetOffset(newEdge, Point.ORIGIN);
                        
                        graph.setBends(newEdge, new PointPath(backup));
                        GraphLayoutUtils.routeEdge(graph, newEdge);
                    }
                }
                TraceEdge eTrace = (TraceEdge)edgeTraces.get(e);
                eTrace.setOriginalTrace(newEdge);
                
                if (edgeLabels != null) {
                    // Labels move to the middle trace. When no label map is registered, edgeLabels
                    // is null and labels are not copied.
                    edgeLabels.set(newEdge, edgeLabels.get(e));
                }
                
                Edge[] allTraces = eTrace.getAllTraces();
                routedFlags.setBool(newEdge, true);
                // Listeners are told while e still belongs to the graph. Keeping e in routedEdges
                // is what allows removeDummies to reinsert it.
                notifyBeforeRoute(e, allTraces);
                graph.removeEdge(e);
                routedEdges.add(e);
            }
        }
        // cleanup dm
        graph.disposeDataMap(sourceDummies);
        // Both per-call dummy maps are freed here, while the trace, flag and group maps live on
        // until dispose.
        graph.disposeDataMap(targetDummies);
    }
    
    /**
     * Connects the source nodes of neighbouring group edges whose node
     * bounds overlap, first in x order, then in y order.
     * 
     * @param graph the graph to add the edges to
     * @param nc the group whose source edges are examined
     */
    void addOverlapEdges(final LayoutGraph graph, NodeGroup nc) {
        // sort edges by x and create edges
        // sort edges by y and create edges
        if (nc.getGroupData().isMarked() && nc.sourceCount() > 1) {
            EdgeList combEdges = new EdgeList(nc.sourceIterator());
            
            // The x difference is truncated to int, so sources whose x values differ by less than
            // 1 compare as equal; for example, 10.4 and 10.9.
            combEdges.sort(new Comparator() {
                public int compare(Object o1, Object o2) {
                    Node v = ((Edge)o1).getSource();
                    Node w = ((Edge)o2).getSource();
                    return (int)(graph.getX(v)-graph.getX(w));
                }
            });
            
            // sourceCount above 1 guarantees that the cursor holds at least two edges.
            EdgeCursor ec = combEdges.cursor();
            Edge e1 = ec.edge();
            Rectangle2 bounds1 = graph.getNodeBox(e1.getSource());
            ec.next();
            for (; ec.valid(); ec.next()) {
                Edge e2 = ec.edge();
                Rectangle2 bounds2 = graph.getNodeBox(e2.getSource());
                // Neighbours in x order are connected only when their y-ranges overlap strictly;
                // boxes that merely touch do not count. The connecting edges get no routed flag.
                if (bounds1.y < bounds2.y+bounds2.height &&
                    bounds2.y < bounds1.y+bounds1.height &&
                    e1.getSource().edgeTo(e2.getSource()) == null) {
                    dummyEdges.add(graph.createEdge(e1.getSource(), e2.getSource()));
                }
                e1 = e2;
                bounds1 = bounds2;
            }
            
            combEdges.sort(new Comparator() {
                public int compare(Object o1, Object o2) {
                    Node v = ((Edge)o1).getSource();
                    Node w = ((Edge)o2).getSource();
                    return (int)(graph.getY(v)-graph.getY(w));
                }
            });
            
            EdgeCursor ec2 = combEdges.cursor();
            Edge e3 = ec2.edge();
            Rectangle2 bounds3 = graph.getNodeBox(e3.getSource());
            ec2.next();
            for (; ec2.valid(); ec2.next()) {
                Edge e4 = ec2.edge();
                Rectangle2 bounds4 = graph.getNodeBox(e4.getSource());
                if (bounds3.x < bounds4.x+bounds4.width &&
                    bounds4.x < bounds3.x+bounds3.width &&
                    e3.getSource().edgeTo(e4.getSource()) == null) {
                    dummyEdges.add(graph.createEdge(e3.getSource(), e4.getSource()));
                }
                e3 = e4;
                bounds3 = bounds4;
            }
        }
    }
    
    /**
     * finds the point that the largest number of edges have in common;
     * the edges of that point's list are put into edges
     */
    Point findDominantPoint(final LayoutGraph graph, 
                            final NodeGroup nc, 
                            final EdgeList edges, 
                            boolean source) {
        Point point = Point.ORIGIN;
        
        HashMap map = new HashMap();
        
        // iterate through edges
        EdgeCursor nc2 = source ? nc.targetIterator() : nc.sourceIterator();
        for (; nc2.valid(); nc2.next()) {
            Edge e = nc2.edge();

            EdgePath ep = graph.getPath(e);
            // get the point
            if (ep.getPointCount() > 0) {
                Point p = source ? ep.getPoint(0) : ep.getPoint(ep.getPointCount()-1);
                // attempt to retrieve an edge list for that point
                ArrayList list = (ArrayList)map.get(p);
                if (list == null) {
                    list = new ArrayList();
                    list.add(e);
                    map.put(p, list);
                }
                else {
                    list.add(e);
                }
            }
        }
        
        // we now have a set of lists
        // choose the largest list
        int maxLength = 0;
        // The point with the most edges wins, and on a tie the one visited first stays. If no edge
        // has path points, the map is empty, the origin is returned and nothing is added to edges.
        for (Point ptKey : (Set<Point>)map.keySet()) {
            ArrayList al = (ArrayList)map.get(ptKey);
            int size = al.size();
            if (size > maxLength) {
                point = ptKey;
                maxLength = size;
                // Each larger list replaces the edges of the earlier, smaller maxima, so edges holds
                // only the edges of the returned point.
                edges.clear();
                edges.addAll(al);
            }
        }
        
        return point;
    }

    /**
     * Disposes the helper data structures (DataMaps) of this router
     * in the specified graph.
     * @param graph The graph the helper data structures belong to.
     */
    public void dispose(Graph graph) {
    	// Call this only after removeDummies, which still reads edgeTraces.
    	graph.disposeDataMap(edgeTraces);
    	graph.disposeDataMap(routedFlags);
    	graph.disposeDataMap(sourceGroups);
    	graph.disposeDataMap(targetGroups);
    }
    
    /**
     * Restores the original edges, copies the paths of their traces
     * into them and removes the marked dummy nodes.
     */
    public void removeDummies(final LayoutGraph graph, AttributeAccessor dummyNodes) {
        // This returns early when route was never called.
        if (routedEdges == null) {
            return;
        }
        for (EdgeCursor ec = routedEdges.cursor(); ec.valid(); ec.next()) {
            Edge e = ec.edge();
            
            // Original edges are reinserted before their paths are rebuilt. Paths are copied
            // before dummy nodes are removed, because the traces end at those dummies.
            graph.reinsertEdge(e);
            TraceEdge eTrace = (TraceEdge)edgeTraces.get(e);
            notifyAfterRoute(eTrace.getAllTraces(), e);
        }
        copyAllPaths(graph);
        for (EdgeCursor ec = dummyEdges.cursor(); ec.valid(); ec.next()) {
            if (graph.contains(ec.edge())) {
                graph.removeEdge(ec.edge());
            }
        }
        
        for (Segment nc = graph.nodes(); nc.valid(); nc.next()) {
            Node node = nc.node();
            if (dummyNodes.contains(node)) {
                graph.removeNode(node);
            }
        }
        // After this, the NodeGroup of a dummy can no longer be looked up, so assignLayers has to
        // run earlier.
        graph.removeDataProvider(dummyGroupKey);
        graph.disposeAccessor(groupNodes);
    }
    
    /**
     * appends the path of a trace edge to the path of the original edge
     * @param trace the original edge
     * @param edge the trace whose path is copied
     */
    private void copyEdgePath(LayoutGraph graph, Edge trace, Edge edge) {
        // Each branch depends on how the trace is oriented relative to the original edge. Traces
        // that run the other way have their bends read backward.
        if (edge != null) {
            PointPath bends = new PointPath(new Vector(graph.getBends(edge)));
            EdgePath path = graph.getPath(trace);
            // The trace leaves the original's source, so it starts the path, its bends follow, and
            // the centre of its target node is appended.
            if (edge.getSource() == trace.getSource()) {
                Point[] controlPoints = bends.toArray();
                path.setSourcePoint(graph.getPath(edge).getSourcePoint());
                for (int i = 0; i < controlPoints.length; i++) {
                    path.addPoint(controlPoints[i].getX(),
                                  controlPoints[i].getY());
                }
                path.addPoint(graph.getX(edge.getTarget()), graph.getY(edge.getTarget()));
            } else if (edge.getTarget() == trace.getTarget()) {
                Point[] controlPoints = bends.toArray();
                // break the chain first
                if (!path.getPoint(path.getPointCount() - 1).equals(
                    graph.getNodeLocation(edge.getSource()))) {
                    path.addPoint(graph.getX(edge.getSource()), graph.getY(edge.getSource()));
                }
                for (int i = 0; i < controlPoints.length; i++) {
                    path.addPoint(controlPoints[i].getX(),
                                  controlPoints[i].getY());
                }
                path.setTargetPoint(graph.getPath(edge).getTargetPoint());
            } else if (edge.getSource() == trace.getTarget()) {
                Point[] controlPoints = bends.reversed().toArray();
                // break the chain first
                if (!path.getPoint(0).equals(
                    graph.getNodeLocation(edge.getTarget()))) {
                    path.addPoint(graph.getX(edge.getTarget()), graph.getY(edge.getTarget()));
                }
                for (int i = 0; i < controlPoints.length; i++) {
                    path.addPoint(controlPoints[i].getX(),
                                  controlPoints[i].getY());
                }
                path.setTargetPoint(graph.getPath(edge).getSourcePoint());
            } else if (edge.getTarget() == trace.getSource()) {
                Point[] controlPoints = bends.reversed().toArray();
                path.setSourcePoint(graph.getPath(edge).getTargetPoint());
                for (int i = 0; i < controlPoints.length; i++) {
                    path.addPoint(controlPoints[i].getX(),
                                  controlPoints[i].getY());
                }
                path.addPoint(graph.getX(edge.getSource()), graph.getY(edge.getSource()));
            } else {
                // break the chain at the source
                path.addPoint(graph.getX(edge.getSource()), graph.getY(edge.getSource()));
                Point[] controlPoints = bends.toArray();
                for (int i = 0; i < controlPoints.length; i++) {
                    path.addPoint(controlPoints[i].getX(),
                                  controlPoints[i].getY());
                }
                // complete the chain at the target
                path.addPoint(graph.getX(edge.getTarget()), graph.getY(edge.getTarget()));
            }
        }
    }

    /**
     * walk through the routed edges and copy the paths of their traces
     * into them
     * @param graph The graph containing the edges
     */
    private void copyAllPaths(LayoutGraph graph) {
        for (EdgeCursor ec = routedEdges.cursor(); ec.valid(); ec.next()) {
            Edge trace = ec.edge();
            // The path is cleared and rebuilt from the source trace, then the middle trace, then
            // the target trace, in that order. copyEdgePath ignores absent traces.
            graph.getPath(trace).clearPoints();
            TraceEdge eTrace = (TraceEdge)edgeTraces.get(trace);
            copyEdgePath(graph, trace, eTrace.getSourceTrace());
            copyEdgePath(graph, trace, eTrace.getOriginalTrace());
            copyEdgePath(graph, trace, eTrace.getTargetTrace());
        }
    }
    
    /**
     * assigns the edge kinds used for layering
     *
     * @param graph graph to layout
     * @param edgeOrientation edge kind specification
     * @param layers receives the marked target groups of each edge
     * @param groupNodes node group lookup
     * @param labelLayers receives the edges whose kind was changed at group nodes
     */
    public void assignLayers(LayoutGraph graph, EdgeOrientation edgeOrientation, 
                             DataMap layers, AttributeAccessor groupNodes,
                             DataMap labelLayers) {

        DataMap weights = graph.createDataMap();
        // select tree edges to construct a feasible longest path
        // layering

        for (EdgeCursor edges = graph.edgeCursor();
             edges.valid(); edges.next()) {
            Edge e = edges.edge();
            weights.setDouble(e, 5.0);

            EdgeSide srcData = (EdgeSide)sourceGroups.get(e);
            EdgeSide tgtData = (EdgeSide)targetGroups.get(e);

            boolean srcFlagged = srcData != null ? srcData.isFlagged() : false;
            boolean tgtFlagged = tgtData != null ? tgtData.isFlagged() : false;

            // flagged edges get weight 0 so the tree prefers them
            if (!srcFlagged && !tgtFlagged) {
                edgeOrientation.setKind(e, 0);
            } else {
                edgeOrientation.setKind(e, 1);
                weights.setDouble(e, 0.0);
            }
            
            // set layer labels
            if (tgtData != null && tgtData.isMarked()) {
                layers.setBool(e, true);
            } else {
                layers.setBool(e, false);
            }
        }

        // build a shortest tree
        EdgeList treeEdges =
            SpanningTrees.getShortestPathTree(graph, weights);

        // we don't need the weights anymore
        graph.disposeDataMap(weights);

        // Both arrays are indexed by edge index, which assumes indices run from 0 to edgeCount-1.
        boolean[] mark = new boolean[graph.edgeCount()];
        
        for (EdgeCursor ec = treeEdges.cursor(); ec.valid(); ec.next()) {
            mark[ec.edge().getIndex()] = true;
        }
        
        boolean[] visited = new boolean[graph.edgeCount()];

        // With an empty tree nothing is marked or visited, so only the group-node pass below
        // changes kinds.
        if (treeEdges.size() > 0) {
            // candidates for cycle starting points
            // target to source
            for (EdgeCursor edges = treeEdges.cursor();
                 edges.valid(); edges.next()) {
                Edge edge = edges.edge();
                if (!visited[edge.getIndex()]
                    && edgeOrientation.getKind(edge) != 0) {
                    markCycle(edge.getSource(), mark, visited, edgeOrientation);
                }
            }
            // fix mistakes
            for (EdgeCursor edges = treeEdges.cursor();
                 edges.valid(); edges.next()) {
                Edge edge = edges.edge();
                if (!visited[edge.getIndex()]) {
                    continue;
                }

                // Tree edges reached by the walk that still carry a mark and kind 0 are raised to
                // kind 1, like the flagged edges they lead to.
                if (mark[edge.getIndex()] && edgeOrientation.getKind(edge) == 0) {
                    edgeOrientation.setKind(edge, 1);
                }
            }
        }
        
        // change the kind of the edges at flagged group nodes
        for (Segment nodes = graph.nodes(); nodes.valid(); nodes.next()) {
            Node node = nodes.node();
            if (groupNodes.contains(node)) {
                EdgeCursor ecnc = node.edgeCursor();
                ecnc.edge();
                // Membership is tested on the groupNodes parameter, but the group is read from
                // this router's own accessor. The parameter must therefore hold only dummy nodes
                // created by route, and this must run before removeDummies disposes the accessor.
                NodeGroup nc = (NodeGroup)this.groupNodes.get(node);
                EdgeSide es = nc.getGroupData();
                if (es.isFlagged()) {
                    for (; ecnc.valid(); ecnc.next()) {
                        Edge edge2 = ecnc.edge();
                        if (edgeOrientation.getKind(edge2) == 0) {
                            edgeOrientation.setKind(edge2, 1);
                            labelLayers.setBool(edge2, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * marks all edges of a cycle
     */
    private boolean markCycle
        (Node s, boolean[] mark, boolean[] visited, EdgeOrientation layering) {
        boolean cyclic = false;

        // traverse edges
        for (EdgeCursor edges = s.edgeCursor(); edges.valid(); edges.next()) {
            Edge edge = edges.edge();
            
            // visit only "unvisited" edges that are marked as yet
            if (mark[edge.getIndex()] && !visited[edge.getIndex()]) {
                visited[edge.getIndex()] = true;
                // The recursive call comes first so that it always runs. Writing "cyclic ||
                // markCycle(...)" would skip the descent once cyclic is true and leave those edges
                // unvisited.
                cyclic = markCycle
                    (edge.getOpposite(s), mark, visited, layering) || cyclic;
                if (layering.getKind(edge) != 0) {
                    cyclic = true;
                }
            }
        }

        // No edge of non-zero kind was reached below this node, so all its kind-0 edges lose their
        // mark. Only kind-0 tree edges that lead toward an edge of non-zero kind keep their mark.
        if (!cyclic) {
            for (EdgeCursor edges = s.edgeCursor();
                 edges.valid(); edges.next()) {
                Edge edge = edges.edge();
                if (layering.getKind(edge) == 0) {
                    mark[edge.getIndex()] = false;
                }
            }
        }
        return cyclic;
    }
    
    /**
     * points the target port to the side of the last path point
     */
    private static void alignPoint(final LayoutGraph graph, Edge edge) {
        EdgePath ep = graph.getPath(edge);
        if (ep.getPointCount() > 0) {
            Point src = ep.getPoint(ep.getPointCount() - 1);
            // The target port is shifted one unit toward the side of the last path point: left
            // when that point lies left of the target centre, right otherwise, including equal x.
            if (src.getX() < graph.getX(edge.getTarget())) {
                graph.setTargetOffset(edge, new Point(-1.0, 0.0));
            }
            else {
                graph.setTargetOffset(edge, new Point(1.0, 0.0));
            }
        }
    }

    /**
     * keeps track of the various traces of an initial edge
     */
    class TraceEdge {
        /**
         * the part between the source node and the newest
         * source dummy node
         */
        Edge sourceTrace;
        
        /**
         * the part between the target node and the newest
         * target dummy node
         */
        Edge targetTrace;
        
        /**
         * the edge between dummy nodes
         */
        Edge originalTrace;
        
        /**
         * Traces are listed as source trace, middle trace, then target trace, and absent ones are
         * left out.
         */
        public Edge[] getAllTraces() {
            EdgeList list = new EdgeList();
            if (sourceTrace != null) {
                list.add(sourceTrace);
            }
            if (originalTrace != null) {
                list.add(originalTrace);
            }
            if (targetTrace != null) {
                list.add(targetTrace);
            }
            return list.toEdgeArray();
        }
        
        public void setSourceTrace(Edge trace) {
            sourceTrace = trace;
        }
        
        public Edge getSourceTrace() {
            return sourceTrace;
        }
        
        public void setTargetTrace(Edge trace) {
            targetTrace = trace;
        }
        
        public Edge getTargetTrace() {
            return targetTrace;
        }
        
        public void setOriginalTrace(Edge trace) {
            originalTrace = trace;
        }
        
        public Edge getOriginalTrace() {
            return originalTrace;
        }
        
        public String toString() {
            StringBuffer str = new StringBuffer();
            str.append("\nedge contains:\n");
            str.append("  source trace: ").append(sourceTrace).append("\n");
            str.append("  original trace: ").append(originalTrace).append("\n");
            str.append("  target trace: ").append(targetTrace).append("\n");
            return str.toString();
        }
    }
    
    /**
     * node groups consist of a list of edges, a central node 
     * (source or target for all edges) and a set of group data.
     */
    public class NodeGroup {
        /**
         * sources
         */
        EdgeList sources = new EdgeList();
        
        /**
         * targets
         */
        EdgeList targets = new EdgeList();
        
        /**
         * context specific edge information
         */
        EdgeSide groupData;
        
        /**
         * central node
         */
        Node owner;
        
        /**
         * a node group is defined by its central node,
         * a group of related edges and its group data
         */
        public NodeGroup(Node owner, EdgeSide data) {
            groupData = data;
            this.owner = owner;
        }
        
        /**
         * retrieves related edge information
         */
        public EdgeSide getGroupData() {
            return groupData;
        }
        
        /**
         * returns all edges in this group
         */
        public EdgeList getAllEdges() {
            // A new list is built on each call, with incoming edges before outgoing ones.
            EdgeList list = new EdgeList();
            list.addAll(sourceIterator());
            list.addAll(targetIterator());
            return list;
        }
        
        /**
         * returns the central node of this group
         */
        public Node getOwner() {
            return owner;
        }
        
        /**
         * iterates through all edges
         */
        public EdgeCursor allEdgesIterator() {
            return getAllEdges().cursor();
        }
        
        /**
         * iterates through all edges where the owner is target
         */
        public EdgeCursor sourceIterator() {
            return sources.cursor();
        }
        
        /**
         * iterates through all edges where the owner is source
         */
        public EdgeCursor targetIterator() {
            return targets.cursor();
        }

        /**
         * returns edge count
         */
        public int edgeCount() {
            return sourceCount() + targetCount();
        }
        
        /**
         * returns edge count where the owner is target
         */
        public int sourceCount() {
            return sources.size();
        }
        /**
         * returns edge count where the owner is source
         */
        public int targetCount() {
            return targets.size();
        }

        /**
         * adds an edge where the owner is target
         */
        public void addSource(Edge e) {
            sources.add(e);
        }
        
        /**
         * adds an edge where the owner is source
         */
        public void addTarget(Edge e) {
            targets.add(e);
        }
    }
}
