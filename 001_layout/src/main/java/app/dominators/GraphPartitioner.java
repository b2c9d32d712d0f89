/*
 * Assigns every node of a graph an integer group number, either by passing a copy of the graph to
 * a cut search bounded by a minimum and maximum group count, or by splitting it along edge
 * components. Node data moves between the original and the copy through the node and edge maps
 * kept by GraphCopy: values go onto the copy, are computed there, and are written back. On the
 * component path, groups grow outward from the largest edge set through assignGroup, and the
 * distinct groups are then numbered in node order.
 */
package app.dominators;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.DirectionSink;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.util.Accessors;
import app.util.ComponentFilter;
import java.util.HashMap;
import java.util.Map;

/**
 * GraphPartitioner divides the nodes of a graph into groups.
 */

public class GraphPartitioner {
    private GraphPartitioner () {}
    
    /**
     * Divides graph into groups by a graph partitioning algorithm.
     *
     * @param    nodeGrouping   stores the partition number for every node.
     * @param    costCentering  passed on to the partitioning algorithm
     * @param    minPartitions  lower bound for the number of groups
     * @param    maxPartitions  upper bound for the number of groups
     * @param    usedEdgeCut    optional edge data passed on to the partitioning algorithm, may be null
     * @return returns the number of groups
     */
     public static int partition(Graph graph, AttributeAccessor nodeGrouping, boolean costCentering, int minPartitions, int maxPartitions, DataMap2 usedEdgeCut ) {                      
        // An empty graph returns 0 before any bound is checked, so invalid bounds are only
        // rejected for a non-empty graph.
        if (graph.isEmpty()) return 0;
        if (minPartitions > maxPartitions) { 
            throw new IllegalArgumentException("minGroupCount ("+minPartitions+") must not be bigger than maxGroupCount ("+maxPartitions+")");
        }
        if (minPartitions > graph.N()) {
             throw new IllegalArgumentException("minGroupCount ("+minPartitions+") must not be bigger than graph.N() ("+graph.N()+")");
        }
        // This test runs after the ordering test. For example, minPartitions 0 with maxPartitions
        // 0 passes the first two tests and is rejected here.
        if (maxPartitions <= 0) {
            throw new IllegalArgumentException("maxGroupCount ("+maxPartitions+") must be bigger than 0");
        }
        
        // All work happens on the copy. Only the final group numbers are written back into
        // nodeGrouping.
        GraphCopy                   gc = new GraphCopy(graph);
        
        DataMap                     copy2UsedEdgeCutInv = null; 
        
        // Each copied edge receives its original edge's value, read with getDouble and stored
        // under the copied edge.
        if (usedEdgeCut != null) {
            copy2UsedEdgeCutInv = gc.createEdgeMap();
            gc.transferNodeDataToCopyInverse(gc.edgeCursor(), usedEdgeCut, copy2UsedEdgeCutInv);
        }
        
        AttributeAccessor               clusters = gc.createNodeMap();
        
        // Seeds the copy with the caller's current group numbers, which findBestCut receives in
        // clusters.
        gc.transferNodeDataToCopy(gc.nodes(), nodeGrouping, clusters);
        
        EmbeddingSearch 
            algo =  new EmbeddingSearch();
        double[] nodeWeights= new double[1];
        int groupCount = algo.findBestCut(gc, clusters, nodeWeights, minPartitions, maxPartitions, costCentering, copy2UsedEdgeCutInv);
        
        // For each original node, looks up its copy and writes that copy's group from clusters
        // back into nodeGrouping.
        gc.transferNodeDataToOriginal(graph.nodes(), clusters, nodeGrouping);
        
        return groupCount;
    }
     
    /**
     * Divides graph into groups, handling every connected component separately. 
     *
     * @param    graph             the graph whose nodes are grouped
     * @param    nodeGrouping      stores the group number for every node
     * @return the number of groups
     */
    public static int assignComponents(Graph graph, AttributeAccessor nodeGrouping)
    {
        // Connected graphs are handled directly on the original graph, without a copy.
        if (NetworkChecks.isConnected(graph))
        {
            // A zero count means no edge component was found. Because the graph is connected and
            // non-empty, the whole graph is then placed in group 0.
            int count = assignComponentsRecursive (graph, nodeGrouping);
            if (count == 0 && !graph.isEmpty()) {
                // the component is a single node
                nodeGrouping.setInt(graph.nodes().getHead(), 0);
                count = 1;
            }
            return count;
        }
               
        GraphCopy gc = new GraphCopy(graph);        
        AttributeAccessor clusters = gc.createNodeMap();
        AttributeAccessor clustersCopy = gc.createNodeMap();
               
        int componentID;  
        int totalComponentCount = 0;
        int offset = 0; 
        
        // Gives each copied node a component label. The returned count bounds the ids passed to
        // select below.
        int componentCount = Connectivity.labelComponents(gc, clusters);   
      
     
        ComponentFilter s = new ComponentFilter(gc, clusters);
        
        s.begin();
        
        for (componentID= 0; componentID< componentCount; componentID++)
        { 
             // Each component is selected before the recursion runs on gc, and the group numbers
             // it produces start again at 0.
             s.select(new Integer(componentID));
             int bipartiteComponentCount = assignComponentsRecursive(gc, clustersCopy);

         
             if (bipartiteComponentCount == 0) {
                 // the component is a single node
                 bipartiteComponentCount = 1;
             }
           
             totalComponentCount += bipartiteComponentCount;
             
             Segment nodes = gc.nodes();
            
             // Shifts the local numbers past the groups of earlier components. If component 0
             // yields groups 0..1 and component 1 yields 0..2, the latter become 2..4, and the
             // total is 5.
             while (nodes.hasNext()) {
                 Node n = nodes.getHead();
                 clustersCopy.setInt(n, clustersCopy.getInt(n) + offset);                      
                 nodes.next();
             }
             
             offset = totalComponentCount;
            
        }       
        
        // Ends the selection started by begin(), once every component has been processed.
        s.end();
       
        gc.transferNodeDataToOriginal(graph.nodes(), clustersCopy, nodeGrouping);
      
        return totalComponentCount;
    }
    
    private static int assignComponentsRecursive(Graph graph, AttributeAccessor nodeGrouping) {
      
        // Per-node group object, which is the EdgeList a node joins, plus a per-node mark; both
        // are sized by node count, and groups starts out all null.
        AttributeAccessor groups = Accessors.arrayAccessor(new Object[graph.N()]); // 'Array' of  EdgeList
        AttributeAccessor labels = Accessors.booleanAccessor(new boolean[graph.N()]);
                                          
        DataMap                     edges = Accessors.intDataMap(new int[graph.edgeCount()]);
        // Fills edges with a component number per edge, marks nodes in labels, and returns the
        // number of edge components.
        int componentCount = Connectivity.countEdgeComponentsMarked(graph, edges, labels);
     
        
        if (componentCount < 1) {
            return 0;
        }
        
        // Produces one EdgeList per component number; these lists are the groups that assignGroup
        // spreads.
        EdgeList[] components = Connectivity.groupEdgesByComponent(graph, edges, componentCount);
        
         // lookup component an edge is associated with
        DataMap                     edge2Component = Accessors.dataMap(new Object[graph.edgeCount()]);
                                         
        for (int componentIndex = 0; componentIndex < components.length; componentIndex++) {
            EdgeList component = components[componentIndex];
            
            EdgeCursor componentEdges = component.edgeCursor();
            
            while (componentEdges.hasNext()) {
                Edge e = componentEdges.currentNode();
                edge2Component.set(e, component);
                componentEdges.next();
            }
        }
        
        // greedy top down merger
        HashMap completeComponentsResult = new HashMap();                                     
        // Growth starts from the list with the most edges and reaches neighbouring lists through
        // the incident edges of marked nodes.
        EdgeList largestComponent = findLargestGroup(labels, components);
        
        assignGroup(largestComponent, labels, edge2Component, completeComponentsResult, groups);
        HashMap enumerations = new HashMap();
        
        int componentID = 0;
        
        // Numbers groups in node order: each distinct EdgeList gets the next id the first time it
        // is seen, and each node without a group gets an id of its own. For groups A, A, none, B
        // the ids are 0, 0, 1, 2, and 3 is returned.
        for (Segment nodes = graph.nodes(); nodes.hasNext(); nodes.next()) {
            Object group = groups.get(nodes.getHead());
            Integer componentIndex = null;
            if (group == null)  {
                componentIndex = new Integer(componentID++);
            } else {
                componentIndex = (Integer) enumerations.get(group);
                if (componentIndex == null) {
                    componentIndex = new Integer(componentID++);
                    enumerations.put(group, componentIndex);
                }
            }
           nodeGrouping.setInt(nodes.getHead(), componentIndex.intValue());
        }
        
        return componentID;
    }
    
    /**
     * The strict comparison keeps the first list among equal sizes. An empty array returns null.
     */
    static EdgeList findLargestGroup(AttributeAccessor labels, EdgeList[] edgeSets) {
        
        EdgeList largestGroup  = null;
        int largestNodeCount = -1;
        
        // pick the edge set with the most edges
        for (int i=0; i<edgeSets.length; i++) {
            
            EdgeList  e = edgeSets[i];
            
            if (e.size() > largestNodeCount) {
                largestGroup = e;
                largestNodeCount = e.size();
            }
        }                                             
        
        return largestGroup;
    }
    
    /**
     * Each EdgeList is handled once. It is recorded before any recursion, so lists that lead back
     * to each other stop the recursion.
     */
    static void assignGroup(EdgeList growingGraph, AttributeAccessor labels, DataMap neighbours, HashMap completeComponentsResult, AttributeAccessor groups) {
        if (completeComponentsResult.containsKey(growingGraph)) {
            return;
        }
        
        completeComponentsResult.put(growingGraph, Boolean.TRUE);
        
        
        // populate adjacent groups
        Node n[] = new Node[2];
        EdgeCursor edges = growingGraph.edgeCursor();
                
        while (edges.hasNext()) {
            
            Edge e = edges.currentNode();
            n[0] = e.getSource();
            n[1] = e.getTarget();
            
            for (int j=0; j<2; j++) {
                Node kandidate = n[j];
                
                // A marked node is claimed only by the first list with more than one edge that
                // reaches it. After that it only lets growth continue into the lists of all its
                // incident edges. A marked node reached only from single-edge lists keeps a null
                // group and later gets an id of its own.
                if (labels.isSet(kandidate)) {
                    // marked node

                    if (groups.get(kandidate) == null) {
                        // new node
                        
                        if (growingGraph.size() > 1) {
                            groups.set(kandidate, growingGraph);
                        }
                        

                        EdgeCursor groupedEdges = kandidate.incidentEdges();
                                
                        while (groupedEdges.hasNext()) {
                            Edge groupedEdge = groupedEdges.currentNode();

                            EdgeList neighbourEdges =  (EdgeList) neighbours.get(groupedEdge);
                             // continue with the neighbouring group
                            
                            assignGroup(neighbourEdges, labels, neighbours, completeComponentsResult, groups);
                            groupedEdges.next();
                        }
                        
                    
                     } 
                    
                }
                else {
                    // An unmarked node takes whichever list reaches it last, because this
                    // assignment overwrites any earlier one.
                    groups.set(kandidate, growingGraph);
                }
            }
            
            edges.next();
        }
    }        
    
    /** This class represents a copy of a graph. For each node in the copy 
      * the original node and vice versa can be calculated. 
      * The method transferNodeDataToCopy and TransferNodeDataToOriginal
      * translate attribute accessors such that data which is linked to the 
      * nodes of the original graph is available to the nodes of the copied
      * graph and vice versa.
      */
    private static class GraphCopy extends Graph {
        /**
         * Both maps hold nodes and edges as keys. Copied and original objects are distinct, so the
         * two kinds can share one map per direction.
         */
        Map copyToOriginal;
        Map originalToCopy;
        
        GraphCopy (Graph g) {
            copyToOriginal = new HashMap();
            originalToCopy = new HashMap();
            
   
            for (Segment nodes = g.nodes(); nodes.hasNext(); nodes.next()) {
                Node v = nodes.getHead();
                Node vCopy = this.createNode();
                
                copyToOriginal.put(vCopy, v);
                originalToCopy.put(v, vCopy);
            }   
            
            // Edges are copied after all nodes, so both endpoints already have copies to connect.
            EdgeCursor edges = g.edgeCursor();
            
            while (edges.hasNext()) {
                Edge e = edges.currentNode();
                Edge eCopy= this.createEdge((Node)  (originalToCopy.get(e.getSource())), (Node) (originalToCopy.get(e.getTarget())));
                copyToOriginal.put(eCopy, e);
                originalToCopy.put(e, eCopy);
                edges.next();
            }
        }
        
        Node getOriginalNode(Node copiedNode) {
            return (Node) copyToOriginal.get(copiedNode);
        }
        
         Node getCopyNode(Node originalNode) {
            return (Node) originalToCopy.get(originalNode);
        } 
         
        Edge getOriginalEdge(Edge copiedEdge) {
            return (Edge) copyToOriginal.get(copiedEdge);
        }
        
         Edge getCopyEdge(Edge originalEdge) {
            return (Edge) originalToCopy.get(originalEdge);
        } 
         
        /**
         * Iterates the copy's elements and, for each one, stores the value that originalMap.apply
         * returns for its original.
         */
        void transferNodeDataToCopy(Cursor copyNodes,  DataMap2 originalMap, DirectionSink copyMap) {
            while (copyNodes.hasNext()) {
                Object copyNode = copyNodes.current();
                copyMap.put(copyNode, originalMap.apply(copyToOriginal.get(copyNode)));
                copyNodes.next();
            }
        }
        
        /**
         * Works like transferNodeDataToCopy but reads the value with getDouble; partition uses it
         * to carry edge data.
         */
        void transferNodeDataToCopyInverse(Cursor copyNodes,  DataMap2 originalMap, DirectionSink copyMap) {
            while (copyNodes.hasNext()) {
                Object copyNode = copyNodes.current();
                copyMap.put(copyNode, originalMap.getDouble(copyToOriginal.get(copyNode)));
                copyNodes.next();
            }
        }
        
        /**
         * Runs in the opposite direction: iterates the original elements and reads each one's
         * value from its copy in copyMap.
         */
        void transferNodeDataToOriginal(Cursor originalNodes, DataMap2 copyMap, DirectionSink originalMap) {
            while (originalNodes.hasNext()) {
                Object originalNode = originalNodes.current();
                
                originalMap.put(originalNode, copyMap.apply(originalToCopy.get(originalNode)));
                originalNodes.next();
            }
        }
    }
}
