package orthogonal.cluster;

import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import y.c.b.a.tree.TreeVisitorCallback;
import y.c.b.a.tree.GraphTreeNode;
import app.graph.flow.PlanarEmbedder;
import app.labellayout.LayoutGraph;
import app.layout.grouping.LayoutKeys;
import app.layout.split.SplitStep;
import app.routing2.EdgeRef;
import app.routing2.EdgeSplitListener;
import app.routing2.NodeRef;
import flow.mincost.RingNodeSplitter;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import geom.Point;

/**
 * Pipeline step that replaces each tree node by a chain of new nodes, one per edge pair, and
 * undoes its temporary state in run().
 */
public class NodeSplitter implements SplitStep {
  
  public static final String INSETS_KEY = 
    "y.layout.orthogonal.cluster.NodeSplitter.INSETS_KEY";

  private PlanarEmbedder splitGraph;
  private Graph view;
  private y.c.b.a.tree.TreeBase orderer;
  private EdgeList splitEdges;
  
  private EdgeRef result;
  // splits the nodes with more than four edges into rings after the groups are split
  private RingNodeSplitter ring;
  
  private DataMap2 insets;
  private DataMap insetsSetter;
  private EdgeSplitListener edgeListener;
  // the graph's own edges moved from a group node to its border, with their ends before
  private Map<Edge, Node[]> movedEdges = new HashMap<>();
  
  public NodeSplitter(PlanarEmbedder graph, EdgeList splitEdges) {
    splitGraph = graph;
    this.splitEdges = splitEdges;
    view = graph.getGraph();
    // Without node insets, insetsSetter stays null and no INSETS_KEY map or listener is set up.
    insets = view.getDataProvider(LayoutKeys.INSETS_KEY);
    if (insets != null) {
      insetsSetter = view.createEdgeMap();
      view.addDataProvider(INSETS_KEY, insetsSetter);
    }
    orderer = graph.getTypeMap();
  }
  
  /**
   * Both are empty, so the layouter and limit passed here have no effect.
   */
  public void setLayouter(EdgeRef layouter) {
  }

  public void setLimit(int limit) {
  }

  /**
   * The result is built only after splitting, so it sees the split nodes and chain edges.
   */
  public void execute() {
    splitGraph.partitionAllEdges();
    y.c.b.a.tree.TreeVisitor.visitPostOrder(new NodeSplitVisitor(), orderer);
    splitGraph.sortAllEdges();
    result = new EdgeRef(splitGraph.getGraph());
    EdgeCursor ec = splitGraph.getGraph().edges();
    while (ec.ok()) {
      Edge key = ec.edge();
      Edge val = splitGraph.getReplacement(key);
      // Linked from the edge the planarizer holds as the original, so that the result marks the
      // same edge of each pair as the reverse (linking a pair twice marked both).
      if (!splitGraph.isReplaced(key))
        result.linkEdges(key, val);
      if (splitGraph.isFixed(key))
        result.setFixed(key);
      ec.next();
    }
    Segment s = view.nodes();
    while (s.ok()) {
      Node n = s.node();
      if (splitGraph.isStateOne(n) || splitGraph.isStateTwo(n))
        result.setSplitNode(n);
      s.next();
    }
    result.computeFaces();
    // The listener copies an edge's insets to its pieces on a split, and from the first edge to
    // the merged one on a merge.
    if (insetsSetter != null) {
      edgeListener = new InsetsEdgeListener(insetsSetter);
      result.addSplitListener(edgeListener);
    }
    // The sample edge is read without a check, so that node's list must hold an entry.
    GraphTreeNode map =
      (GraphTreeNode) orderer.getRootNode().nodeCursor().current();
    Edge sample = 
      splitGraph.getOuterEdges(map.getNodeData()).cursor().edge();
    result.setOuterFace(result.getFace(sample));
    // a node with more than four edges (eight with their reverse edges) is split into a ring
    for (Segment n = view.nodes(); ring != null && n.ok(); n.next()) {
      if (n.node().degree() > 8) {
        ring.setLayouter(result);
        ring.execute();
        if (insetsSetter != null)
          mirrorInsets();
        break;
      }
    }
  }

  /**
   * The insets of the edges go with their mirrors into the ring splitter's graph, where the layout
   * goes on.
   */
  private void mirrorInsets() {
    Graph split = ring.getLayouter().getGraph();
    DataMap mirrored = split.createEdgeMap();
    for (EdgeCursor ec = view.edges(); ec.ok(); ec.next())
      mirrored.set(ring.getMirror(ec.edge()), insetsSetter.get(ec.edge()));
    split.addDataProvider(INSETS_KEY, mirrored);
    ring.getLayouter().addSplitListener(new InsetsEdgeListener(mirrored));
  }
  
  public EdgeRef getLayouter() {
    return ring != null && ring.getLayouter() != null ? ring.getLayouter() : result;
  }

  public void setRingSplitter(RingNodeSplitter ring) {
    this.ring = ring;
  }
  
  /**
   * Steps undo in turn; NodeBoundsUpdater runs last because it reads splitGraph's split data.
   */
  public void run() {
    // bring graph back into a proper state
    if (ring != null && ring.getLayouter() != null)
      ring.run();
    if (insetsSetter != null) {
      view.removeDataProvider(INSETS_KEY);
      view.disposeEdgeMap(insetsSetter);
    }
    if (edgeListener != null)
      result.removeSplitListener(edgeListener);
    result.dispose();

    // update node bounds using temporary split data
    NodeBoundsUpdater.apply(splitGraph, splitEdges); 
    // the graph's own edges moved from a group node to its border end at the node again
    LayoutGraph layoutGraph = (LayoutGraph) view;
    for (Map.Entry<Edge, Node[]> moved : movedEdges.entrySet()) {
      Edge e = moved.getKey();
      Point source = layoutGraph.getSourcePointAbs(e), target = layoutGraph.getTargetPointAbs(e);
      view.changeEdge(e, moved.getValue()[0], moved.getValue()[1]);
      layoutGraph.setSourcePointAbs(e, source);
      layoutGraph.setTargetPointAbs(e, target);
    }
  }

  private void printBorders() {
    y.c.b.a.tree.TreeVisitor.visitPostOrder(new BorderPrinter(), orderer);
  }
  
  private class BorderPrinter implements TreeVisitorCallback {
    public void visit(y.c.b.a.tree.TreeElement te) {
      if (te.isVisited())
        return;
      else if (te.isLeaf())
        return;
      Node node = ((GraphTreeNode)te).getNodeData();
      System.out.println("Node: "+node);
      System.out.println("Border: "+splitGraph.getTryEdge(node));
    }
  }
  
  class InsetsEdgeListener implements EdgeSplitListener {

    DataMap insetsSetter;
    
    InsetsEdgeListener(DataMap insetsSetter) {
      this.insetsSetter = insetsSetter;
    }
    
    public void beforeEdgeSplit(Edge original,
        NodeRef[] unrouted, NodeRef[] routed) { /* ignore */ }

    public void afterEdgeSplit(Edge original,
        NodeRef[] unrouted, NodeRef[] routed) { /* ignore */ }

    public void copyFlagsToEdges(Edge original,
        Edge[] list) {
      for (int i = 0; i < list.length; ++i) 
        insetsSetter.set(list[i], insetsSetter.get(original));
    }

    /**
     * list must hold at least one edge; only the first edge's insets carry over.
     */
    public void mergeEdgeFlags(Edge[] list, Edge merged) {
      insetsSetter.set(merged, insetsSetter.get(list[0]));
    }

  }

  /**
   * Moves each key edge and its partner onto a new split node, chains the split nodes with edge
   * pairs carrying the node's insets, then removes the node.
   */
  private class NodeSplitVisitor implements TreeVisitorCallback {

    public void visit(y.c.b.a.tree.TreeElement te) {
      if (te.isVisited())
        return;
      else if (te.isLeaf())
        return;
      Node node = ((GraphTreeNode)te).getNodeData();
      EdgeList edges = splitGraph.getInnerEdges(node);
      // A node with no such edges is kept as is.
      if (edges.size() == 0)
        return;
      EdgeList newNodes = new EdgeList();
      EdgePath replSet = new EdgePath();
      EdgeCursor ec = edges.cursor();
      ec.toFirst();
      while (ec.ok()) {
        Edge key = ec.edge();
        Edge value = splitGraph.getReplacement(key);
        Edge prev = splitGraph.getPrevious(key);
        Edge secondVal;
        // If prev ends at node it takes secondVal's place and its partner becomes prev; otherwise
        // secondVal is prev's partner.
        if (prev.getTarget() == node) {
          secondVal = prev;
          prev = splitGraph.getReplacement(prev);
        } else {
          secondVal = splitGraph.getReplacement(prev);
        }
        Node split = view.createNode();
        splitGraph.setStateTwo(split);
        // key and prev keep their target end and value and secondVal their source end, so all four now meet
        // split.
        view.changeEdge(key, split, key.getTarget());
        view.changeEdge(prev, split, prev.getTarget());
        view.changeEdge(value,
            value.getSource(),
            split);
        view.changeEdge(secondVal,
            secondVal.getSource(),
            split);

        // register the edges at the split node
        EdgeList replaced = splitGraph.getOuterEdges(split);
        replaced.add(key);
        replaced.add(prev);
        // The split nodes are chained against the order of the inner edges, which the normalizer
        // lists against their cyclic order; chained the other way the border ran against the
        // edges it crosses, and with three or more of them the faces came out wrong.
        replSet.addFirst(split);
        ec.next();
      }
      // An edge that ends at the node itself (no path runs into it) gets a split node of its own
      // on the border, after the split node of the path edge before it in the node's outer order
      // (those before all of them after the last); removed with the node it was drawn as a
      // straight line. run() gives the graph's own edges back to the node.
      EdgePath restSplits = new EdgePath();
      ListCell at = null;
      for (EdgeCursor rc = splitGraph.getOuterEdges(node).cursor(); rc.ok(); rc.next()) {
        Edge r = rc.edge(), reverse = splitGraph.getReplacement(r);
        if (r.getSource() != node) {
          at = replSet.findCell(r.getSource());
          continue;
        }
        Edge own = splitEdges.contains(r) ? r : splitEdges.contains(reverse) ? reverse : null;
        if (own != null)
          movedEdges.putIfAbsent(own, new Node[] { own.getSource(), own.getTarget() });
        Node split = view.createNode();
        splitGraph.setStateTwo(split);
        view.changeEdge(r, split, r.getTarget());
        view.changeEdge(reverse, reverse.getSource(), split);
        splitGraph.getOuterEdges(split).add(r);
        restSplits.add(split);
        if (at == null)
          replSet.add(split);
        else
          at = replSet.insertAfter(split, at);
      }

      Insets insets = null;
      if (NodeSplitter.this.insets != null)
        insets = (Insets) NodeSplitter.this.insets.get(node);
      EdgeList newEdges = new EdgeList();
      // The chain starts at replSet.getLast(), so the first pass closes the cycle; each pass links
      // the previous node to the next and moves fh on.
      Node fh = replSet.getLast();
      Segment seg = replSet.cursor();
      while (seg.ok()) {
        Node newNode = seg.node();
        Edge newEdge = view.createEdge(fh, newNode);
        if (NodeSplitter.this.insets != null) {
          insetsSetter.set(newEdge, insets);
        }
        splitGraph.setFixed(newEdge);
        Edge reverseEdge = splitGraph.subdivide(newEdge);
        splitGraph.setFixed(reverseEdge);
        splitGraph.getPlanarizer().setFixed(reverseEdge);
        newEdges.add(newEdge);

        // update outer edges ...
        // ... for the previous node
        EdgeList outersUpd = splitGraph.getOuterEdges(fh);
        // The previous node gets newEdge next to its last outer edge, the new node gets
        // reverseEdge next to its first.
        splitGraph.addOuterEdgeAfter(fh, outersUpd.getLast(), newEdge);

        // ... for the split node
        outersUpd = splitGraph.getOuterEdges(newNode);
        splitGraph.addOuterEdgeAfter(newNode, outersUpd.getFirst(), reverseEdge);
        fh = newNode;
        seg.next();
      }
      // the edge of such a split node leaves the border between its two border edges
      for (Segment rs = restSplits.cursor(); rs.ok(); rs.next()) {
        EdgeList outers = splitGraph.getOuterEdges(rs.node());
        splitGraph.addOuterEdgeAfter(rs.node(), outers.get(1), outers.removeFirst());
      }
      // node is removed only after all its edges are moved to split nodes.
      splitGraph.setTryEdge(node, newEdges);
      // remove node from graph
      view.removeNode(node);
    }
  }
}
