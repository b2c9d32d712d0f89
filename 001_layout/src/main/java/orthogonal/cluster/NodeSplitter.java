package orthogonal.cluster;

import java.awt.Insets;

import y.c.b.a.tree.g;
import y.c.b.a.tree.n;
import app.graph.flow.m;
import app.layout.split.i;
import app.routing2.ac;
import app.routing2.h;
import app.core.j;
import app.core.k;
import app.core.x;
import app.core.y_2;
import app.core.z;

/**
 * Pipeline step that replaces each tree node by a chain of new nodes, one per edge pair, and
 * undoes its temporary state in a().
 */
public class NodeSplitter implements i {
  
  public static final String INSETS_KEY = 
    "y.layout.orthogonal.cluster.NodeSplitter.INSETS_KEY";

  private m splitGraph;
  private y.d.d view;
  private y.c.b.a.a.a orderer;
  private y.d.a splitEdges;
  
  private h result;
  
  private k insets;
  private j insetsSetter;
  private ac edgeListener;
  
  public NodeSplitter(m graph, y.d.a splitEdges) {
    splitGraph = graph;
    this.splitEdges = splitEdges;
    view = graph.long_();
    // Without node insets, insetsSetter stays null and no INSETS_KEY map or listener is set up.
    insets = view.if__2(y.c.c.c.do_);
    if (insets != null) {
      insetsSetter = view.t();
      view.a(INSETS_KEY, insetsSetter);
    }
    orderer = graph.a();
  }
  
  /**
   * Both are empty, so the layouter and limit passed here have no effect.
   */
  public void a(h layouter) {
  }

  public void a(int limit) {
  }

  /**
   * The result is built only after splitting, so it sees the split nodes and chain edges.
   */
  public void do_() {
    y.c.b.a.b.d.a(splitGraph, splitEdges);
    splitGraph.try__2();
    y.c.b.a.a.c.a(new NodeSplitVisitor(), orderer);
    splitGraph.int__4();
    result = new h(splitGraph.long_());
    z ec = splitGraph.long_().int__3();
    while (ec.do_()) {
      y.d.h key = ec.c();
      y.d.h val = splitGraph.else_(key);
      result.a(key, val);
      if (splitGraph.goto_(key))
        result.char__2(key);
      ec.if_();
    }
    y.d.e s = view.b();
    while (s.do_()) {
      y_2 n = s.void_();
      if (splitGraph.new__4(n) || splitGraph.do__7(n))
        result.for__2(n);
      s.if_();
    }
    result.e();
    // The listener copies an edge's insets to its pieces on a split, and from the first edge to
    // the merged one on a merge.
    if (insetsSetter != null) {
      edgeListener = new InsetsEdgeListener(insetsSetter);
      result.if__4(edgeListener);
    }
    // The sample edge is read without a check, so that node's list must hold an entry.
    n map =
      (n) orderer.a().int_().for_();
    y.d.h sample = 
      splitGraph.byte__2(map.else_()).c().c();
    result.a(result.if__2(sample));
  }
  
  public h if_() {
    return result;
  }
  
  /**
   * Steps undo in turn; NodeBoundsUpdater runs last because it reads splitGraph's split data.
   */
  public void a() {
    // bring graph back into a proper state
    if (insetsSetter != null)
      view.a(insetsSetter);
    if (edgeListener != null)
      result.a(edgeListener);
    result.n();

    // update node bounds using temporary split data
    NodeBoundsUpdater.apply(splitGraph, splitEdges); 
  }

  private void printBorders() {
    y.c.b.a.a.c.a(new BorderPrinter(), orderer);
  }
  
  private class BorderPrinter implements g {
    public void a(y.c.b.a.a.j te) {
      if (te.for_())
        return;
      else if (te.a())
        return;
      y_2 node = ((n)te).else_();
      System.out.println("Node: "+node);
      System.out.println("Border: "+splitGraph.case__2(node));
    }
  }
  
  class InsetsEdgeListener implements ac {

    j insetsSetter;
    
    InsetsEdgeListener(j insetsSetter) {
      this.insetsSetter = insetsSetter;
    }
    
    public void a(y.d.h original,
        y.c.i.n[] unrouted, y.c.i.n[] routed) { /* ignore */ }

    public void if_(y.d.h original,
        y.c.i.n[] unrouted, y.c.i.n[] routed) { /* ignore */ }

    public void a(y.d.h original,
        y.d.h[] list) {
      for (int i = 0; i < list.length; ++i) 
        insetsSetter.a(list[i], insetsSetter.for_(original));
    }

    /**
     * list must hold at least one edge; only the first edge's insets carry over.
     */
    public void a(y.d.h[] list, y.d.h merged) {
      insetsSetter.a(merged, insetsSetter.for_(list[0]));
    }

  }

  /**
   * Moves each key edge and its partner onto a new split node, chains the split nodes with edge
   * pairs carrying the node's insets, then removes the node.
   */
  private class NodeSplitVisitor implements g {

    public void a(y.c.b.a.a.j te) {
      if (te.for_())
        return;
      else if (te.a())
        return;
      y_2 node = ((n)te).else_();
      y.d.a edges = splitGraph.goto__2(node);
      // A node with no such edges is kept as is.
      if (edges.size() == 0)
        return;
      y.d.a newNodes = new y.d.a();
      x replSet = new x();
      z ec = edges.c();
      ec.a();
      while (ec.do_()) {
        y.d.h key = ec.c();
        y.d.h value = splitGraph.else_(key);
        y.d.h prev = splitGraph.h(key);
        y.d.h secondVal;
        // If prev ends at node it takes secondVal's place and its partner becomes prev; otherwise
        // secondVal is prev's partner.
        if (prev.h() == node) {
          secondVal = prev;
          prev = splitGraph.else_(prev);
        } else {
          secondVal = splitGraph.else_(prev);
        }
        y_2 split = view.try__2();
        splitGraph.int__3(split);
        // key and prev keep their h end and value and secondVal their j end, so all four now meet
        // split.
        view.if__4(key, split, key.h());
        view.if__4(prev, split, prev.h());
        view.if__4(value,
            value.j(),
            split);
        view.if__4(secondVal,
            secondVal.j(),
            split);

        // register the edges at the split node
        y.d.a replaced = splitGraph.byte__2(split);
        replaced.int_(key);
        replaced.int_(prev);
        replSet.int_(split);
        ec.try_();
      }

      Insets insets = null;
      if (NodeSplitter.this.insets != null)
        insets = (Insets) NodeSplitter.this.insets.for_(node);
      y.d.a newEdges = new y.d.a();
      // The chain starts at replSet.d(); each pass links the previous node to the next and moves
      // fh on.
      y_2 fh = replSet.d();
      y.d.e seg = replSet.f();
      while (seg.do_()) {
        y_2 newNode = seg.void_();
        y.d.h newEdge = view.a(fh, newNode);
        if (NodeSplitter.this.insets != null) {
          insetsSetter.a(newEdge, insets);
        }
        splitGraph.if__2(newEdge);
        y.d.h reverseEdge = splitGraph.case_(newEdge);
        splitGraph.if__2(reverseEdge);
        splitGraph.new_().char__2(reverseEdge);
        newEdges.int_(newEdge);

        // update outer edges ...
        // ... for the previous node
        y.d.a outersUpd = splitGraph.byte__2(fh);
        // The previous node gets newEdge next to its last outer edge, the new node gets
        // reverseEdge next to its first.
        splitGraph.a(fh, outersUpd.void_(), newEdge);

        // ... for the split node
        outersUpd = splitGraph.byte__2(newNode);
        splitGraph.a(newNode, outersUpd.b(), reverseEdge);
        fh = newNode;
        seg.if_();
      }
      // node is removed only after all its edges are moved to split nodes.
      splitGraph.a(node, newEdges);
      // remove node from graph
      view.int__2(node);
    }
  }
}
