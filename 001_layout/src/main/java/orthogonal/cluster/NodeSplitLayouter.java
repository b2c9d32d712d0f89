/*
 * Lays out a graph of nested groups orthogonally by turning each group node into a border of split
 * nodes and running a split-layout pipeline over it. Before the pipeline runs, each edge between a
 * group and a node nested in it is cut by a zero-size middle node, and each group that no edge
 * crosses gets a middle node joined to its first member. The pipeline then routes edges on the
 * PlanarEmbedder, replaces groups by borders (NodeSplitter), makes border edges costly to bend
 * (NodeWeightAssigner) and widens segments by group insets (InsetsAdjustStage). Afterwards the
 * original edges take back the bends of their halves, every added node and edge leaves the graph,
 * and the per-run fields are cleared before any pipeline failure is rethrown.
 */
package orthogonal.cluster;

import java.util.HashSet;

import app.labellayout.LayoutGraph;
import app.layout.AbstractLayouter;
import y.c.b.a.tree.TreeUtils;
import y.c.b.a.tree.GroupTreeFactory;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeElement;
import app.graph.flow.ConnectionRouter;
import app.graph.flow.EdgeRoutingLayouter;
import app.graph.flow.PlanarEmbedder;
import app.layout.orthogonal.split.SplitLayouter;
import app.layout.grouping.GroupNodeKeeper;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Node;
import app.core.Segment;
import app.routing2.EdgeRef;
import app.routing2.FaceCursor;
import flow.mincost.RingNodeSplitter;

public class NodeSplitLayouter extends AbstractLayouter {
  
  /**
   * Group tree of the graph; when left null, doLayoutCore builds one from the graph.
   */
  private y.c.b.a.tree.TreeBase orderer = null;
  private PlanarEmbedder workGraph;
  private LayoutGraph graph;
  private int spacing;
  
  /**
   * These three defaults are handed to the routing stage as its algorithm, post-process and
   * reuse-helper settings.
   */
  private int splitLimit = 1;
  private boolean compact = true;
  private boolean straighten = true;
  
  /**
   * Copy of the graph's own edges, taken before any middle node is added, so later stages can tell
   * them from the edges this run creates.
   */
  private EdgeList splitEdges;
  private EdgePath tempNodes;
  
  public NodeSplitLayouter() {
    setLabelStageEnabled(false);
    setComponentLayouterEnabled(false);
    setStage(new GroupNodeKeeper());
    setGroupNodeHidingEnabled(true);
    setSpacing(25);
  }

  public void setOrderer(y.c.b.a.tree.TreeBase orderer) { this.orderer = orderer; }
  public void setSpacing(int spacing) { this.spacing = spacing; }
  public int getSpacing() { return spacing; }
  public void setSplitLimit(int splitLimit) { this.splitLimit = splitLimit; }
  public int getSplitLimit() { return splitLimit; }
  public void setCompact(boolean compact) { this.compact = compact; }
  public boolean isCompact() { return compact; }
  public void setStraighten(boolean straighten) { this.straighten = straighten; }
  public boolean isStraighten() { return straighten; }
  
  protected boolean canLayoutCore(LayoutGraph layoutGraph) { return true; }
  protected void doLayoutCore(LayoutGraph graph) {
    this.graph = graph;
    tempNodes = new EdgePath();
    splitEdges = new EdgeList();
    tempNodes.addFromCursor(this.graph.nodes());
    splitEdges.addAll(this.graph.edges());
    if (orderer == null)
      orderer = GroupTreeFactory.createTree(this.graph);
    workGraph = new PlanarEmbedder(this.graph, orderer);

    EdgeCursor nc = workGraph.getGraph().edges();
    while (nc.ok()) {
      // Only the edges present before splitting are marked; the halves and joins created below are
      // not.
      workGraph.setMarked(nc.edge());
      nc.next();
    }
    // split the nodes
    splitNodes();
    EdgePath closedJoins = joinClosedGroups();
    // The returned edges are marked invalid, so the edge lists that NodeBoundsUpdater builds drop
    // them, and they are removed again after the run.
    EdgeList joins = ConnectionRouter.routeForward(workGraph.getGraph(), workGraph.getTypeMap());
    nc = joins.cursor();
    while (nc.ok()) {
      workGraph.setInvalid(nc.edge());
      nc.next();
    }
    // cluster pipeline
    SplitLayouter clusterPipeline = new SplitLayouter();
    clusterPipeline.setGridSpacing(spacing);
    EdgeRoutingLayouter basicLayout = new EdgeRoutingLayouter(workGraph);
    basicLayout.setAlgorithm(splitLimit);
    basicLayout.setPostProcess(straighten);
    basicLayout.setReuseHelper(compact);
    clusterPipeline.setRoutingStage(basicLayout);
    // node split step
    NodeSplitter splitter = new NodeSplitter(workGraph, splitEdges);
    RingNodeSplitter ring = new RingNodeSplitter();
    ring.setMode(RingNodeSplitter.MODE_SIDE);
    // NodeSplitter itself starts the ring split only for a node of degree above 8.
    ring.setLimit(8);
    splitter.setRingSplitter(ring);
    clusterPipeline.setSplitStep(splitter);
    // node weight assignment step
    NodeWeightAssigner weightAssign = new NodeWeightAssigner();
    weightAssign.setOrderer(orderer);
    weightAssign.setGraph(workGraph);
    weightAssign.setRingSplitter(ring);
    clusterPipeline.setPlacementStage(weightAssign);
    // stretch where necessary
    InsetsAdjustStage insetsStage = new InsetsAdjustStage();
    insetsStage.setOptimize(true);
    clusterPipeline.setDrawingStage(insetsStage);
    // run the pipeline; after a failed one the split edges come back and what the run added
    // leaves the graph below, as after a run that ends (the pipeline gives back its own part)
    RuntimeException failure = null;
    try {
      clusterPipeline.doLayout(this.graph);
    } catch (RuntimeException ex) {
      failure = ex;
      // restoreEdgePaths finds the middle nodes by walking the graph's edges, so the original
      // edges must be back in the graph before it runs.
      for (nc = splitEdges.cursor(); nc.ok(); nc.next())
        if (!graph.contains(nc.edge()))
          graph.addEdge(nc.edge());
    }
    // restore the split edges
    restoreEdgePaths();
    // the edges that only joined the members of a group leave the graph again
    for (nc = joins.cursor(); nc.ok(); nc.next()) {
      if (graph.contains(nc.edge()))
        graph.removeEdge(nc.edge());
    }
    for (Segment s = closedJoins.cursor(); s.ok(); s.next()) {
      if (graph.contains(s.node()))
        graph.removeNode(s.node());
    }
    // release resources
    workGraph.dispose();
    // A caller-set orderer serves one run only; the next run builds a fresh tree unless setOrderer
    // is called again.
    orderer = null;
    workGraph = null;
    this.graph = null;
    splitEdges = null;
    tempNodes = null;
    if (failure != null)
      throw failure;
  }
  
  /**
   * Expects each split edge to be back in the graph; NodeBoundsUpdater, run from
   * NodeSplitter.run(), adds it back with the points of its two halves.
   */
  void restoreEdgePaths() {
    EdgeCursor nc = graph.edges();
    while (nc.ok()) {
      Edge e = nc.edge();
      EdgeList list = workGraph.getEdgeListIfPresent(e);
      if (list != null)
        graph.removeNode(list.getFirst().getTarget());
      nc.next();
    }
  }

  private void splitNodes() {
    EdgeCursor nc = graph.edges();
    nc.toFirst();
    for (; nc.ok(); nc.next()) {
      Edge fe = nc.edge();
      GraphTreeNode source = orderer.getNode(fe.getSource());
      GraphTreeNode target = orderer.getNode(fe.getTarget());
      // When the lowest common ancestor is one end, that end is a group containing the other, e.g.
      // an edge from group G to a node inside G.
      GraphTreeNode ancestor =
    (GraphTreeNode) TreeUtils.lowestCommonAncestor(source, target);
      if (ancestor == source) {
    // source is the ancestor
    GraphTreeNode parent = (GraphTreeNode) source.getParent();
    // The middle node goes under the parent of the group, beside it rather than inside it, so the
    // second half runs from outside the group to the nested node.
    Node mid = graph.createNode();
    graph.setSize(mid, 0.0, 0.0);
    parent.addChild(orderer.createNode(parent, mid));
    Edge in = graph.createEdge(fe.getSource(), mid);
    Edge out = graph.createEdge(mid, fe.getTarget());
    EdgeList replList = new EdgeList();
    replList.add(in);
    replList.add(out);
    // The two halves are recorded against fe so that restoreEdgePaths and NodeBoundsUpdater can
    // find them after fe leaves the graph.
    workGraph.setEdgeListIfPresent(fe, replList);
    graph.removeEdge(fe);
      } else if (ancestor == target) {
    // target is the ancestor
    GraphTreeNode parent = (GraphTreeNode) target.getParent();
    Node mid = graph.createNode();
    graph.setSize(mid, 0.0, 0.0);
    parent.addChild(orderer.createNode(parent, mid));
    Edge in = graph.createEdge(fe.getSource(), mid);
    Edge out = graph.createEdge(mid, fe.getTarget());
    EdgeList replList = new EdgeList();
    replList.add(in);
    replList.add(out);
    workGraph.setEdgeListIfPresent(fe, replList);
    graph.removeEdge(fe);
      }
    }
  }
  
  /**
   * A group that no edge crosses (none joins a member to a node outside it) gets a middle node
   * beside it, under its parent, with an edge to its first member; nothing else joins such a group
   * to its members, and the node splitter draws a border only where an edge crosses. Returns the
   * middle nodes.
   */
  private EdgePath joinClosedGroups() {
    HashSet crossed = new HashSet();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      GraphTreeNode source = orderer.getNode(ec.edge().getSource());
      GraphTreeNode target = orderer.getNode(ec.edge().getTarget());
      TreeElement ancestor = TreeUtils.lowestCommonAncestor(source, target);
      // Adds every group that holds the source but not the target; e.g. with source a in G1 inside
      // G2 and the root as ancestor, G1 and G2 are added and the walk stops below the root.
      for (TreeElement p = source; p != ancestor && p.getParent() != ancestor; p = p.getParent())
        crossed.add(p.getParent());
      for (TreeElement p = target; p != ancestor && p.getParent() != ancestor; p = p.getParent())
        crossed.add(p.getParent());
    }
    EdgePath mids = new EdgePath();
    Node[] nodes = graph.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      GraphTreeNode group = orderer.getNode(nodes[i]);
      if (group.isLeaf() || crossed.contains(group))
        continue;
      GraphTreeNode parent = (GraphTreeNode) group.getParent();
      Node mid = graph.createNode();
      graph.setSize(mid, 0.0, 0.0);
      parent.addChild(orderer.createNode(parent, mid));
      // The new edge goes to the first child in the group's node cursor.
      graph.createEdge(mid, ((GraphTreeNode) group.nodeCursor().current()).getNodeData());
      mids.add(mid);
    }
    return mids;
  }

  /**
   * Prints each node with its out edges to standard output.
   */
  protected void printNodes(EdgeRef context) {
    Segment s = context.getGraph().nodes();
    while (s.ok()) {
      Node n = s.node();
      System.out.println("\nNode ["+n+"]: ");
      System.out.println("Outedges: ");
      EdgeCursor nc = n.outEdges();
      while (nc.ok()) {
        System.out.println("\t" + nc.edge());
        nc.next();
      }
      s.next();
    }
  }
   
  /**
   * Prints each face that the cursor of context yields.
   */
  protected void printFaces(EdgeRef context) {
    System.out.println("\nFaces: \n------");
    FaceCursor fc = context.getFaces();
    while (fc.ok()) {
      System.out.println(fc.getFace());
      fc.next();
    }
  }

}
