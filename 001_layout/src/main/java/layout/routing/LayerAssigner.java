package layout.routing;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.labellayout.LayoutGraph;
import app.layout.LayoutKeys;
import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.DirectionSink;
import app.core.Segment;
import app.dominators.Acyclic;
import app.dominators.Connectivity;
import app.dominators.GraphUtils;
import app.dominators.SpanningTrees;
import app.dominators.TransitiveEdgeUtil;
import app.util.Comparators;
import app.util.GraphPruner;
import app.util.Accessors;
import layout.hierarchic.sequencing.OrthogonalRouter;

/**
 * Assigns layers to the nodes of a graph.
 * 
 * After an initial layering, the nodes are visited one by one and moved
 * to other layers while the number of nodes and spanning edges on the
 * target layer stays below <code>threshold</code>.
 */
public class LayerAssigner implements PathSelector {

   
    /** Chooses between the single pass layering (<code>true</code>)
     *  and the repeated layering until no further improvement. */
   private boolean m_useDfs = true;
   
   /** Parameter to balance the layering. A node is only moved to
    * a layer that holds fewer than threshold nodes and spanning edges. */
   int m_threshold = 5;
   
   /** Use the level based assignment for the initial layering. */
   boolean m_useFallback = false;

   /**
    * Set to <code>true</code> to compute the layering in a single pass,
    * otherwise the layering is repeated until it does not improve.
    * @param b use the single pass layering.
    */
   public void setUseDfs(boolean b) { m_useDfs = b; }

   public boolean getUseDfs () { return m_useDfs; }

   /** Sets the maximum number of nodes and spanning edges on a layer
    *  that a node may be moved to. */
   public void setThreshold(int nT) { m_threshold = nT; }
   
   /**
    * @return The parameter threshold. 
    * @see #setThreshold
    */
   public int getThreshold() { return m_threshold; }

   private int assignLayers(LayoutGraph g, AttributeAccessor layer, EdgeList sEdges) {

      // first prune group nodes 
      GraphPruner pruner = new GraphPruner(g);
      // The graph needs a "groupingSupport" provider whose value is an OrthogonalRouter; the cast
      // fails otherwise.
      OrthogonalRouter su = (OrthogonalRouter)g.getDataProvider("groupingSupport").get(g);
      Segment it;
      for (it = g.nodes(); it.ok(); it.next()) {
         Node n = (Node)it.node();
         if (su.isSegmentNode(n)) pruner.hide(n);
      }
   
      // create a fictitious source and connect it with all other sources
      Node fictVertex = g.createNode();
      // The loop also visits the new node, so it is excluded to keep it from linking to itself.
      // Afterwards it is the only node without incoming edges.
      for (it = g.nodes(); it.ok(); it.next()) {
         Node n = (Node)it.node();
         if (!(n != fictVertex && n.inDegree() == 0))
            continue;
         g.createEdge(fictVertex,n);
      }
   
      // get a topological order
      int nLayers = 0;
      if (!m_useFallback) {
         computeTopoOrder(g,layer,fictVertex);
         for (it = g.nodes(); it.ok(); it.next()) {
            Node n = (Node)it.node();
         }
         // computeTopoOrder gives every node its own index from 0 to nodeCount()-1. This size
         // covers every layer value used to index rankedNodes.
         nLayers = g.nodeCount() + 1;
      } else {
         DefaultLayerer la = new DefaultLayerer();
        g.setLocation(fictVertex,0.0,-Double.MAX_VALUE);
        nLayers = la.selectPaths(g,layer,sEdges);
      }
   
      // for each node the maximum layer of itself and its successors
      AttributeAccessor pState = Accessors.createIntNodeMap(new int[g.nodeCount()]);
      for(it = g.nodes(); it.ok(); it.next()) {
        Node act = (Node)it.node();
        placeAfterPredecessors(pState,act,layer);
      }
   
      AttributeAccessor numChildren = Accessors.createIntNodeMap(new int[g.nodeCount()]);
   
      // count the nodes reachable from each node
      for(it = g.nodes(); it.ok(); it.next()) {
         Node n = (Node)it.node();
         EdgePath nodes = Connectivity.expandNodesForward(g,new EdgePath(n),Integer.MAX_VALUE);
         int nChildren = nodes.size();
         numChildren.setInt(n, nChildren);
      }

      // -------------------------------------------------------------
      // layer optimization
   
      // comparison instance
      Comparator pc = new Comparator() {
         public int compare(Object o1, Object o2) {
            Node n1 = (Node)o1;
            Node n2 = (Node)o2;
            int cmp = layer.getInt(n1) - layer.getInt(n2);
            if (cmp == 0) cmp = numChildren.getInt(n1)-numChildren.getInt(n2);
            return cmp;
        }
      };
   
      EdgePath nodes = new EdgePath(g.getNodeArray());
      // sort by layer, then by number of reachable nodes
      nodes.sort(pc);
   
      DataMap2 groupId = g.getDataProvider(LayoutKeys.GROUP_ID_KEY);
      DataMap2 dbgId   = g.getDataProvider(LayoutKeys.PEER_GROUP_ID_KEY);
      while (!nodes.isEmpty()) {
         Node nd = nodes.popNode();
         int oldRank = layer.getInt(nd);
         int[] rankedNodes = new int[nLayers]; // number of nodes per layer.
         for (it = g.nodes(); it.ok(); it.next()) {
            Node n = (Node)it.node();
            rankedNodes[layer.getInt(n)]++;
         }
         // count the edges spanning each layer, except grouped edges
         for (EdgeCursor ee = g.edges(); ee.ok(); ee.next()) {
            Edge e = ee.edge();
            if (e.source()==fictVertex) continue;
            // An edge is counted here only when a map is missing or its group id differs from its
            // peer group id. Edges whose two ids are equal, including both null, are skipped; the
            // group ranges below cover the equal non-null ones.
            if (!(groupId==null || dbgId==null || groupId.get(e)!=dbgId.get(e) &&
               (groupId.get(e)==null ||
               !groupId.get(e).equals(dbgId.get(e)))))
               continue;
            // Only the layers strictly between the end points count. For layers 2 and 5 that is
            // layers 3 and 4, and adjacent layers give an empty range.
            int minRk = Math.min(layer.getInt(e.source()), layer.getInt(e.target()))+1;
            int maxRk = Math.max(layer.getInt(e.source()), layer.getInt(e.target()))-1;
            for(int r = minRk; r <= maxRk; r++) rankedNodes[r]++;
         }
         
         // Consider edge groups for layering.
         // Find minRk and maxRk for edge groups. 
         Map minMaxRk = new HashMap();
         computeGroupRanges(g, layer, minMaxRk);
   
         // count each edge group once per spanned layer
         for (Iterator itr = minMaxRk.entrySet().iterator(); itr.hasNext();) {
           Map.Entry entry = (Map.Entry)itr.next();
           int[] minMax = (int[])entry.getValue();
           int min = minMax[0];
           int max = minMax[1];
           for(int r = min; r <= max; r++) rankedNodes[r]++;
         }
   
         int maxRk = -1; // highest predecessor layer
         int thres = getThreshold();
   
         for (Edge e = nd.firstInEdge(); e!=null; e = e.nextInEdge()) {
            maxRk = Math.max(layer.getInt(e.source()),maxRk);
         }
         int r;
         // The node moves toward layer 0 one step at a time but never onto or above a
         // predecessor's layer. With predecessors on layers 2 and 4 and oldRank 9, it can reach
         // layer 5 at the earliest. The counts in rankedNodes are not updated during the move.
         for(r = oldRank-1; r>maxRk; r--) {
            // The first test already requires rankedNodes[r] >= thres, so the second reduces to
            // canMoveAbove. The move stops only at a full layer where canMoveAbove holds; any
            // other full layer is passed through.
            if ((rankedNodes[r]>=thres) &&
               (rankedNodes[r]<thres || canMoveAbove(nd,layer,fictVertex))) break;
            layer.setInt(nd, r);
         }
      }

      compactLayers(g, layer, nLayers, fictVertex);
   
      // remove the fictitious source and shift all layers up by one
      if (fictVertex != null) {
         g.removeNode(fictVertex);
         for(it = g.nodes(); it.ok(); it.next()) {
            Node v = (Node)it.node();
            layer.setInt(v, layer.getInt(v)-1);
         }
      }
   
      int mapped = 0;
      for(it = g.nodes(); it.ok(); it.next()) {
         Node v = (Node)it.node();
         mapped = Math.max(mapped, layer.getInt(v));
      }
   
      // Passing the same map for reading and writing works because the order is fixed by the sort
      // first. Each node's layer is also read before it is overwritten.
      int r2 = assignPositions(g,layer,layer);
      
      pruner.unhideAll();
      
      // assignPositions returns the number of compacted layers.
      return r2;
   };

   
   /**
    * Stores for a node the maximum layer of itself and its successors. 
    */
   private void placeAfterPredecessors(AttributeAccessor pState, Node act, DataMap2 layer){
         int pMax = layer.getInt(act);
         // walk through successors
         for (Edge eins = act.firstOutEdge(); eins!=null; eins = eins.nextOutEdge())
            pMax = Math.max(pMax,layer.getInt(eins.target()));
         pState.setInt(act, pMax);
   }

   /**
    * @param act A top-node of interest
    * @param layer Layering information. 
    * @param root  The root node (fictitious). 
    */
   private boolean canMoveAbove(Node act, AttributeAccessor layer, Node root) {
      
      // Only a node with exactly one predecessor qualifies. The count below includes act itself,
      // so cnt > 1 needs at least one other successor of that predecessor on act's layer or a
      // later one.
      if (act.inDegree() != 1) return false;
      Node next = act.firstInEdge().source(); // the single predecessor
      if (next == root) return true;
      
      // at least two successors on the same or a lower layer.
      int cnt = 0;
      for (Edge f = next.firstOutEdge(); f!= null; f = f.nextOutEdge()) {
         if (layer.getInt(f.target()) >= layer.getInt(act)) cnt++; 
      }
      return cnt > 1;
   }

   /**
    * @param act A node of interest
    * @param layer Layering information. 
    * @param root  The root node (fictitious). 
    */
   private boolean canMoveBelow(Node act, AttributeAccessor layer, Node root) {
      
   // Mirrors canMoveAbove: exactly one successor, and cnt includes act itself, so another
   // predecessor of that successor must lie on act's layer or an earlier one.
   if (act.outDegree() != 1) return false;
   Node next = act.firstOutEdge().target(); // the single successor
   if (next == root) return true;
 
   // at least two predecessors on the same or a higher layer.
   int cnt = 0;
   for (Edge f = next.firstInEdge(); f!= null; f = f.nextInEdge()) {
      if (layer.getInt(f.source()) <= layer.getInt(act)) {
         cnt++;
      }
   }
    return cnt > 1;
  }

  /** 
   * Set to <code>true</code> to compute the initial layering with
   * the level based assignment. 
   */
  public void setUseFallback(boolean f) { m_useFallback = f;  }


  /** 
   * Weights the edges of nodes carrying a group id by the size of
   * their group, computes a shortest path tree with these weights
   * and passes all edges that are not part of the tree to the pruner.
   */
  private void collectGroupedEdges(LayoutGraph g, GraphPruner gp) {
      
   DataMap2 partition = g.getDataProvider(LayoutKeys.GROUP_ID_KEY); 
   EdgeList physEdges = Connectivity.connectComponentChain(g); 
  
   
   Map groupMap = new HashMap();
   // count the nodes per group id
   for (Segment it = g.nodes(); it.ok(); it.next()) {
        Node n = (Node)it.node();
        if (partition != null) {
            Object j = partition.get(n);
            if (j != null) {
              Integer integr = (Integer)groupMap.get(j);
              if (integr != null) {         
                groupMap.put(j, new Integer(integr.intValue()+1));
              } else {
                groupMap.put(j, new Integer(1)); // start with one
              }
           }
        }
   }
   
 
   DataMap wgh = Accessors.createEdgeMap();
   for (Segment it = g.nodes(); it.ok(); it.next()) {
      Node n = (Node)it.node();
      if (partition != null) {
        Object j = partition.get(n);
        if (j != null) {
           Integer integr = (Integer)groupMap.get(j);
           for (EdgeCursor ts = n.edges(); ts.ok(); ts.next()) {
              Edge t = ts.edge();
              if (integr != null) {
                 // A node in a group of k nodes gives its edges weight 1/k; a group of 4 gives
                 // 0.25. An edge between two grouped nodes keeps the weight from whichever end is
                 // visited last.
                 wgh.setDouble(t, 1.0/integr.doubleValue());
              } else {
                 wgh.setDouble(t, 1.0);
              }
           }
        }
      }
   }
   
   EdgeList tree = SpanningTrees.getShortestPathTree(g,wgh);
   
   
   // remove the chain edges from the graph again
   while (!physEdges.isEmpty()) {
      g.removeEdge(physEdges.popEdge());
   }
   
   // drop tree edges that are no longer part of the graph
   for (EdgeCursor eit = tree.edges(); eit.ok();) {
      Edge e1 = (Edge)eit.edge();
      if (e1.getGraph() == null) {
         tree.removeAtCursor(eit);
      }
      eit.next();
   }
   
   // Everything not in the tree goes to the pruner.
   EdgeList gr = new EdgeList(g.edges());
   gr.removeAll(tree);
   gp.removeEdges(gr);
   
}

  /**
   * Finds for each edge group the range of layers between the end
   * points of its edges. Uninitialized ranges start with
   * minRk Integer.MAX_VALUE and maxRk Integer.MIN_VALUE. 
   */
  private void computeGroupRanges(Graph g, DataMap2 layer, Map minMaxRk) {
   
    DataMap2 groupId = g.getDataProvider(LayoutKeys.GROUP_ID_KEY);
    DataMap2 dbgId   = g.getDataProvider(LayoutKeys.PEER_GROUP_ID_KEY);
   
    for (EdgeCursor ee = g.edges(); ee.ok(); ee.next()) {
      Edge e = ee.edge();
      if (groupId==null || dbgId==null)
        continue; 
      // Only edges whose peer group id is non-null and equal to their group id form a group here.
      if (dbgId.get(e) == null) continue;
      if (!((dbgId.get(e)).equals(groupId.get(e)))) continue;

      Object groupKey = dbgId.get(e);
      int[] minMaxRkArray = (int[])minMaxRk.get(groupKey);
   
      if (minMaxRkArray == null) {
        // Both sentinels are replaced by the first edge of the group, because min and max against
        // them always take the edge's values.
        minMaxRkArray = new int[] {Integer.MAX_VALUE, Integer.MIN_VALUE};
        minMaxRk.put(groupKey, minMaxRkArray);
      }
   
      int minRk = minMaxRkArray[0];
      int maxRk = minMaxRkArray[1];
   
      // The range spans the layers strictly between the outermost end points of all the group's
      // edges. Edges 2->5 and 3->7 give 3..6, while a group whose edges only join adjacent layers
      // gets an empty range.
      minRk = Math.min(minRk, (layer.getInt(e.source())+1));
      minRk = Math.min(minRk, (layer.getInt(e.target())+1));
   
      maxRk = Math.max(maxRk, (layer.getInt(e.source())-1));
      maxRk = Math.max(maxRk, (layer.getInt(e.target())-1));
   
      // write back
      minMaxRkArray[0] = minRk;
      minMaxRkArray[1] = maxRk;
   }
  }


  /**
   * Traverse the tree and store the subtree sizes.
   */
  private static void computeSubTreeSizes(Graph g, AttributeAccessor subTreeSize) {
    Node root = GraphUtils.findRootNode(g);
    countSubTreeSize(root,subTreeSize);
  }

  private static int countSubTreeSize(Node n, AttributeAccessor subTreeSize) {
    // A node reached over several paths is counted once per path, and its stored size is the last
    // one written. The out-edges below root must form no cycle, or the recursion does not end.
    int nc = 1;
    for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      nc += countSubTreeSize(e.target(), subTreeSize);
    }
    subTreeSize.setInt(n,nc);
    return nc;
  }

  /**
   * Copies the graph, adds the transitive edges to the copy and stores
   * for each node its out degree plus the number of its predecessors
   * that are not among its successors.
   */
  private static void computeReverseOrder(Graph g, AttributeAccessor count) {
   
    Graph g2 = new Graph();

    AttributeAccessor n2n  = g.createNodeMap();
    AttributeAccessor idm2 = g2.createNodeMap();
   
    for (Segment it = g.nodes(); it.ok(); it.next()) {
      Node v  = (Node)it.node();
      Node vc = g2.createNode();
      n2n.set(v, vc);
      idm2.set(v, vc);
    }
    for (EdgeCursor it = g.edges(); it.ok(); it.next()) {
      Edge e  = (Edge)it.edge();
      g2.createEdge((Node)n2n.get(e.source()),(Node)n2n.get(e.target()));
    }
   
    // add the transitive edges
    TransitiveEdgeUtil.addMissingTransitiveEdges(g2);

    int i = 0;

    AttributeAccessor idTest = g2.createNodeMap();
    for (Segment it = g2.nodes(); it.ok(); it.next()) idTest.setInt(it.node(), -1);
    for (Segment it = g2.nodes(); it.ok(); it.next()) {

      Node v = (Node) it.node();
      int vId = v.index();

      int countId = v.outDegree(); // start with the number of successors

      // mark all successors
      for (Edge succ = v.firstOutEdge(); succ!=null; succ = succ.nextOutEdge()) {
         // The current node's index is used as a stamp, so the marks need no reset between nodes.
         // The initial -1 matches no index.
         idTest.setInt(succ.target(), v.index());
      }

      // count the predecessors that are not marked yet
      for (Edge succ = v.firstOutEdge(); succ!=null; succ = succ.nextOutEdge()) {
         Node leaf = succ.target();
         // Repeating this loop for each successor changes nothing after the first run, because the
         // stamps are already set.
         for (Edge pred = v.firstInEdge(); pred!=null; pred = pred.nextInEdge()) {
            Node pv = (Node)pred.source();
            if (idTest.getInt(pv) != vId) {
               idTest.setInt(pv, vId);
               countId++;
            }
         }
      }
      count.setInt(idm2.get(v), countId);
   }
  }

  /**
   * Counts the nodes reachable from v and from its unvisited group
   * siblings, plus the unvisited ancestors of these nodes.
   */
  int countReachableNodes(Graph g, Node v, boolean [] isVisited) {

    int level = 0;
    boolean[] succ = new boolean[g.nodeCount()];
    EdgePath group = findGroupSiblings(g,v,isVisited);

    Segment it;
    for (it = group.nodes(); it.ok(); it.next()) {
      level += countDescendants((Node)it.node(),succ);
    }
   
    for (it = g.nodes(); it.ok(); it.next()) {
      Node n = (Node)it.node();
      // Visited nodes count as reached, so no ancestor search goes into them. Only nodes reached
      // from the group, or already visited, start a search.
      if ((isVisited[n.index()]==true)) succ[n.index()] = true;
    }
    boolean[] leq = new boolean[g.nodeCount()];
    for (int i = 0; i < leq.length; i++) {
      leq[i] = (isVisited[i] || succ[i]);
    }
   
    boolean[] curLeq = new boolean[g.nodeCount()]; // accumulate ancestors
    for (it = g.nodes(); it.ok(); it.next()) {
      Node n = (Node)it.node();
      if (succ[n.index()]==true) {
        level += countAncestors(n,leq,curLeq);
        for (int i = 0; i < curLeq.length; i++) {
          leq[i] = (leq[i] || curLeq[i]);
        }
      }
    }
    return level;
  } // countReachableNodes

  /**
   * Returns the given node together with the unvisited targets of the
   * edges that leave its single predecessor with the same group id.
   */
  private EdgePath findGroupSiblings(Graph g, Node anyGroupNode, boolean [] isVisited) {
   
   DataMap2 groupMap = g.getDataProvider(LayoutKeys.GROUP_ID_KEY);
   EdgePath group = new EdgePath(anyGroupNode);
   if (groupMap == null) return group;
   if (anyGroupNode.inDegree() != 1) return group;
   Edge groupEdge = anyGroupNode.firstInEdge();
   Object groupId = groupMap.get(groupEdge);
   Node source = groupEdge.source();
   for (Edge eit = source.firstOutEdge(); eit!=null; eit = eit.nextOutEdge()) {
      if (eit==groupEdge) continue;
      // Ids are compared by equality, so equal but distinct id objects count as the same
      // group.
      if (groupId == null ? groupMap.get(eit) != null : !groupId.equals(groupMap.get(eit))) continue;
      if (!isVisited[eit.target().index()]) group.add(eit.target());
   }
   return group;
  }

  /**
   * Returns # of descendants.
   */
  private int countDescendants(Node v, boolean[] visitedNodes) {
    int nodes = 0;
    // A node already marked adds nothing, so each node is counted at most once per array.
    if (visitedNodes[v.index()] == false) {
      nodes++;
      visitedNodes[v.index()] = true;
    }
    for (Edge eout = v.firstOutEdge(); eout!= null; eout = eout.nextOutEdge()) {
      Node tgt = eout.target();
      if (visitedNodes[tgt.index()] == false) nodes += countDescendants(tgt,visitedNodes);
    }
    return nodes;
  }

  /**
   * Returns # of ancestors for g.
   * 
   * @param g A node of interest
   * @param visitedNodes  Ancestors marked here are not processed. 
   * @param curLeq Marks every counted ancestor; already marked
   *               nodes are not counted again.
   */
  private int countAncestors(Node g, boolean[] visitedNodes, boolean[] curLeq) {
    int nodes = 0;
    // curLeq collects across calls in countReachableNodes, so a shared ancestor is counted only
    // once.
    if (curLeq[g.index()] == false) {
      nodes++;
      curLeq[g.index()] = true;
    }
   
    for (Edge ein = g.firstInEdge(); ein != null; ein = ein.nextInEdge()) {
      Node src = ein.source();
      if (visitedNodes[src.index()]==true) continue; // already visited
      if (curLeq[src.index()]==true)  continue; // already visited
      nodes += countAncestors(src,visitedNodes,curLeq);
   }
   return nodes;
  }

  /**
   * Computes a topological order of the nodes, starting with the nodes
   * without incoming edges. Among the available nodes the one with the
   * fewest reachable nodes is taken first.
   */
  private void computeTopoOrder(Graph g, AttributeAccessor pState, Node root) {
  
  // Sized by nodeCapacity because it is indexed by node index. visitedNodes is sized by nodeCount,
  // so indices must stay below nodeCount.
  int[] outDeg = new int[g.nodeCapacity()];
  EdgePath sinks = new EdgePath();
  int cc = 0;
  boolean[] visitedNodes = new boolean[g.nodeCount()];

  for (Segment it = g.nodes(); it.ok(); it.next()) {
     Node v = (Node)it.node();
     // Despite its name, this array holds the number of unprocessed incoming edges. A node becomes
     // available when this reaches zero, and nodes on a cycle never reach it and get no index
     // here.
     outDeg[v.index()] = v.inDegree();
     if (outDeg[v.index()] == 0)  sinks.add(v); 
  }

  while (!sinks.isEmpty()) {

    // pick the available node with the smallest count
    ListCell act = null;
    int actCc = Integer.MAX_VALUE;
    for (ListCell it = sinks.firstCell(); it!= null; it = it.succ()) {
       Node n = (Node)it.getInfo();
       int cnew = countReachableNodes(g,n,visitedNodes);
       // Subtracting nodeCount() favours a blocked node over unblocked ones with close counts.
       // Ties keep the first candidate in the list because the test is strict.
       if (isBlockedBy(g,n,visitedNodes,root)) cnew -= g.nodeCount(); // prefer blocked nodes
       if (cnew < actCc) {
         act   = it;
         actCc = cnew;
       }
    }

    Node v = (Node)act.getInfo();
    sinks.removeCell(act);

    v.index();
    for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      outDeg[e.target().index()]--;
      if (outDeg[e.target().index()] == 0)  sinks.add(e.target());
  }
  
  visitedNodes[v.index()] = true;

    // Each node gets its own layer, so the initial layering has one node per layer.
    pState.setInt(v,cc++);
  }
 }

  /**
   * n is blocked when it is an unvisited ancestor of the target of an edge leaving the visited
   * set. Edges from uSource do not count, and ancestors are searched only through unvisited nodes.
   */
  private boolean isBlockedBy(Graph g,Node n, boolean[] visitedNodes,Node uSource) {
   
    for (EdgeCursor it = g.edges(); it.ok(); it.next()) {
       Edge e = (Edge)it.edge();
       if ((e.source()==uSource)) continue;
       if (!(visitedNodes[e.source().index()] && !visitedNodes[e.target().index()]))
       continue; // only edges from a visited to an unvisited node
       Node tgtSide = e.target();  
       boolean[] desc = new boolean[g.nodeCount()];
       countAncestors(tgtSide,visitedNodes,desc);
       if (desc[n.index()]) return true; // blocked n is ancestor of :tgtSide 
    }
    return false;
  }

  // ------------------------------------------------------------------------

  private void compactLayers(Graph g, AttributeAccessor layer, int nLayers, Node uSource) {

     // comparison instance
     Comparator pc = new Comparator() {
         public int compare(Object o1, Object o2) {
           int cmp = layer.getInt(o2)-layer.getInt(o1);
           return cmp;
         }
    };

    EdgePath nodes = new EdgePath(g.getNodeArray());
    // sort by descending layer
    nodes.sort(pc);

    DataMap2 groupId = g.getDataProvider(LayoutKeys.GROUP_ID_KEY);
    DataMap2 dbgId   = g.getDataProvider(LayoutKeys.PEER_GROUP_ID_KEY);
    while (!nodes.isEmpty()) {
      Node nd = nodes.popNode();
      int oldRank = layer.getInt(nd);
      int[] rankedNodes = new int[nLayers]; // number of nodes per layer.
      for (Segment it = g.nodes(); it.ok(); it.next()) {
        Node n = (Node)it.node();
        rankedNodes[layer.getInt(n)]++;
      }

      // count the edges spanning each layer, except grouped edges
      for (EdgeCursor ee = g.edges(); ee.ok(); ee.next()) {
      	Edge e = ee.edge();
      	if (e.source()==uSource) continue;
         if (!(groupId==null || dbgId==null || groupId.get(e)!=dbgId.get(e) &&
               (groupId.get(e)==null || !groupId.get(e).equals(dbgId.get(e)))))
           continue; 
		int minRk = Math.min(layer.getInt(e.source()), layer.getInt(e.target()))+1;
      	int maxRk = Math.max(layer.getInt(e.source()), layer.getInt(e.target()))-1;
      	for(int r = minRk; r <= maxRk; r++) rankedNodes[r]++;

      }
   
      // Consider edge groups for layering.
      // Find minRk and maxRk for edge groups. 
   
      Map minMaxRk = new HashMap();
      computeGroupRanges(g, layer, minMaxRk);
   
      // count each edge group once per spanned layer
      for (Iterator it = minMaxRk.entrySet().iterator(); it.hasNext();) {
         Map.Entry entry = (Map.Entry)it.next();
         int[] minMax = (int[])entry.getValue();
         int min = minMax[0];
         int max = minMax[1];
         for(int r = min; r <= max; r++) rankedNodes[r]++;
     }
   
     // Nodes without successors keep Integer.MAX_VALUE and are never moved.
     int maxRk = Integer.MAX_VALUE; // lowest successor layer

     int thres = getThreshold();
     for (Edge e = nd.firstOutEdge(); e!=null; e = e.nextOutEdge()) {
         maxRk = Math.min(layer.getInt(e.target()),maxRk);
     }

     if (maxRk < Integer.MAX_VALUE) 
         for(int r = oldRank+1; r < maxRk; r++) {
            if ((rankedNodes[r]>=thres) &&
            	         (rankedNodes[r]<thres || canMoveBelow(nd,layer,uSource))) break;
            layer.setInt(nd, r);
   	    }
       }
}

private int assignPositions(Graph g, DataMap2 layer, DirectionSink p) {
   
     // An empty graph has no layers.
     if (g.isEmpty()) return 0;
   
     Node[] nodes = g.getNodeArray();
     Arrays.sort(nodes, Comparators.intComparator(layer));
   
     int actRank = layer.getInt(nodes[0]);
     int oldRank = actRank;
   
      // close the gaps between used layers
      for (int i = 0; i < nodes.length; i++) {
         // Each gap between used layers is removed and the first used layer becomes 0. Layers
         // 0,0,3,4,7 become 0,0,1,2,3, and the method returns 4.
         int r = layer.getInt(nodes[i]);
         if (r - oldRank > 1) actRank += r - oldRank - 1;
         p.setInt(nodes[i],r - actRank);
         oldRank = r;
      }
      return oldRank - actRank + 1; 
}

	public int selectPaths(LayoutGraph g, AttributeAccessor layer, EdgeList sEdges) {
		if (m_useDfs) {
			return assignLayers(g, layer, sEdges);
		}

		return layerUntilStable(g, layer, sEdges);
	}

	private int layerUntilStable(LayoutGraph g, AttributeAccessor layer, EdgeList sEdges) {
		// compute layering until it does not further optimize
		int curLayer = layerPass(g, layer, sEdges, false);
		int nextLayer = layerPass(g, layer, sEdges, true);
		// Each pass starts from the layers of the previous one. The loop ends once the count stops
		// dropping, which must happen because the count is a positive integer.
		while (curLayer > nextLayer) {
			curLayer = nextLayer;
			nextLayer = layerPass(g, layer, sEdges, true);
		}
		return nextLayer;
	}

  public int layerPass(LayoutGraph g, AttributeAccessor layer, EdgeList sEdges, boolean randomize) {
  
    int nLayers = 0;

    // first prune group nodes 
    GraphPruner pruner = new GraphPruner(g);
    OrthogonalRouter su = (OrthogonalRouter)g.getDataProvider("groupingSupport").get(g);
    
    for (Segment it = g.nodes(); it.ok(); it.next()) {
       	Node n = (Node)it.node();
       	if (su.isSegmentNode(n)) pruner.hide(n);
    }

    DataMap wgh = Accessors.createEdgeMap();

    // create a fictitious source and connect it with all other sources
    Node fictVertex = g.createNode();
    for (Segment it = g.nodes(); it.ok(); it.next()) {
      Node n = (Node)it.node();
      if (!(n != fictVertex && n.inDegree() == 0))
        continue;
      wgh.setBool(g.createEdge(fictVertex,n),true);
    }
    collectGroupedEdges(g,pruner);

    AttributeAccessor subTreeSize = Accessors.createIntNodeMap(new int[g.nodeCount()]);
    // This runs after collectGroupedEdges, which hands the non-tree edges to the pruner before the
    // sizes are counted.
    computeSubTreeSizes(g, subTreeSize);
    // Ordering edges by the subtree size of their target steers the DFS order taken below.
    g.sortEdges(null, Comparators.targetIntComparator(subTreeSize));
    
    pruner.flushEdgeStack();

    if (randomize == false) {

    	// topological ordering, prepare the layer AttributeAccessor for the reverse ordering.
    	EdgePath order = Acyclic.dfsOrder(g);
    	order.reverse();
    	// Every node gets its own layer, so nLayers ends at the node count.
    	for (Segment op = order.nodes(); op.ok() ; op.next()) {
        layer.setInt((Node)op.node() , nLayers++);  
    	}
    } else {
      // keep the previous layers, fictitious source on top
      layer.setInt(fictVertex,-1);
      nLayers = 0;
      for (Segment op = g.nodes(); op.ok() ; op.next()) {
         layer.setInt((Node)op.node(), layer.getInt( (Node) op.node())+1);
         nLayers = Math.max(nLayers,layer.getInt((Node)op.node()));
      }
      nLayers++;
    }

    // for each node the maximum layer of itself and its successors
    // ------------------------------------------------------------------
    AttributeAccessor pState = Accessors.createIntNodeMap(new int[g.nodeCount()]);
    for (Segment it = g.nodes(); it.ok(); it.next()) {
      Node act = (Node)it.node();
      placeAfterPredecessors(pState, act,layer);
    }
   
   // ------------------------------------------------------------------
   // layer optimization
   
   // comparison instance
   Comparator pc = new Comparator() {
      public int compare(Object o1, Object o2) {
          Node n1 = (Node)o1;
          Node n2 = (Node)o2;
          int cmp = layer.getInt(n1) - layer.getInt(n2);
          if (cmp == 0) cmp =  subTreeSize.getInt(n1) - subTreeSize.getInt(n2);
          return cmp;
      }

   };
   
   EdgePath nodes = new EdgePath(g.getNodeArray());
   // sort by layer, then by subtree size
   nodes.sort(pc);
   
   DataMap2 groupId = g.getDataProvider(LayoutKeys.GROUP_ID_KEY);
   DataMap2 dbgId   = g.getDataProvider(LayoutKeys.PEER_GROUP_ID_KEY);
   while (!nodes.isEmpty()) {
      Node nd = nodes.popNode();
      int oldRank = layer.getInt(nd);
      int[] rankedNodes = new int[nLayers]; // number of nodes per layer.
      for (Segment it = g.nodes(); it.ok(); it.next()) {
       Node n = (Node)it.node();
       rankedNodes[layer.getInt(n)]++;
      }

      // count the edges spanning each layer, except grouped edges
      for (EdgeCursor ee = g.edges(); ee.ok(); ee.next()) {
       Edge e = ee.edge();
       if (e.source()==fictVertex) continue;
       if (!(groupId==null || dbgId==null || groupId.get(e)!=dbgId.get(e) &&
            (groupId.get(e)==null || !groupId.get(e).equals(dbgId.get(e)))))
         continue;
	         int minRk = Math.min(layer.getInt(e.source()), layer.getInt(e.target()))+1;
        	 int maxRk = Math.max(layer.getInt(e.source()), layer.getInt(e.target()))-1;
         	for(int r = minRk; r <= maxRk; r++) rankedNodes[r]++;
      }
   
      // Consider edge groups for layering.
      // Find minRk and maxRk for edge groups. 
   
      Map minMaxRk = new HashMap();
      computeGroupRanges(g, layer, minMaxRk);
   
      // count each edge group once per spanned layer
      for (Iterator it = minMaxRk.entrySet().iterator(); it.hasNext();) {
       Map.Entry entry = (Map.Entry)it.next();
       int[] minMax = (int[])entry.getValue();
       int min = minMax[0];
       int max = minMax[1];
       for(int r = min; r <= max; r++) rankedNodes[r]++;
      }
   
      int maxRk = -1; // highest predecessor layer
      int thres = getThreshold();
   
      for (Edge e = nd.firstInEdge(); e!=null; e = e.nextInEdge()) {
       maxRk = Math.max(layer.getInt(e.source()),maxRk);
      }
      int r = 0;
      for(r = oldRank-1; r>maxRk; r--) {
       if ((rankedNodes[r]>=thres) &&
          (rankedNodes[r]<thres || canMoveAbove(nd,layer,fictVertex))) {
        break;
       }
       layer.setInt(nd, r);
      }
   }
   
   // remove the fictitious source and shift all layers up by one
   if (fictVertex != null) {
      g.removeNode(fictVertex);
      for(Segment it = g.nodes(); it.ok(); it.next()) {
         Node v = (Node)it.node();
         layer.setInt(v, layer.getInt(v)-1);
      }
   }
   pruner.unhideAll();
   
   int mapped = 0;
   for(Segment it = g.nodes(); it.ok(); it.next()) {
      Node v = (Node)it.node();
      mapped = Math.max(mapped, layer.getInt(v));
   }
   // This pass does not close gaps between layers, unlike assignLayers.
   return  mapped+1;
   
}
   
  // ----------------------------------------------------------------------

  /**
   * Tells whether at least threshold nodes lie on the given layer.
   */
  private boolean removeCrossCheck(Graph g, DataMap2 layer, int layerIndex, int threshold) {
   
    int nBlocks = 0;
    for (Segment it = g.nodes(); it.ok(); it.next()) {
      if (layer.getInt(it.node()) == layerIndex) nBlocks++;
    }
    return nBlocks >= threshold;
  }

}
