package orthogonal.cluster;

import app.labellayout.ar;
import y.c.b.a.tree.b;
import y.c.b.a.tree.f;
import y.c.b.a.tree.n;
import app.graph.flow.k;
import app.graph.flow.m;
import app.graph.flow.p;
import app.layout.split.l;
import app.layout.grouping.i;
import app.core.h;
import app.core.x;
import app.core.y_2;
import app.core.z;

/**
 * Lays out the graph while an edge whose one end is an ancestor of the other in the orderer's tree
 * is temporarily replaced by two edges through a new middle node.
 */
public class NodeSplitLayouter extends ar {
  
  private y.c.b.a.a.a orderer = null;
  private m workGraph;
  private y.c.m graph;
  private int spacing;
  
  private int splitLimit = 1;
  private boolean compact = true;
  private boolean straighten = true;
  
  private y.d.a splitEdges;
  private x tempNodes;
  
  public NodeSplitLayouter() {
    l(false);
    f(false);
    try_(new i());
    j(true);
    setSpacing(25);
  }

  public void setOrderer(y.c.b.a.a.a orderer) { this.orderer = orderer; }
  public void setSpacing(int spacing) { this.spacing = spacing; }
  public int getSpacing() { return spacing; }
  public void setSplitLimit(int splitLimit) { this.splitLimit = splitLimit; }
  public int getSplitLimit() { return splitLimit; }
  public void setCompact(boolean compact) { this.compact = compact; }
  public boolean isCompact() { return compact; }
  public void setStraighten(boolean straighten) { this.straighten = straighten; }
  public boolean isStraighten() { return straighten; }
  
  public boolean else__2(y.c.m layoutGraph) { return true; }
  public void case__2(y.c.m graph) {
    this.graph = graph;
    tempNodes = new x();
    splitEdges = new y.d.a();
    tempNodes.a(this.graph.b());
    splitEdges.a(this.graph.int__3());
    // Any orderer, whether set or derived here, is cleared at the end of the run, so a set orderer
    // applies to one run only.
    if (orderer == null)
      orderer = f.a(this.graph);
    workGraph = new m(this.graph, orderer);

    z nc = workGraph.long_().int__3();
    while (nc.do_()) {
      workGraph.o(nc.c());
      nc.if_();
    }
    // split the nodes
    splitNodes();
    // This runs after splitNodes, so the edge set it walks already includes the new in and out
    // edges.
    nc = k.if_(workGraph.long_(), workGraph.a()).c();
    while (nc.do_()) {
      workGraph.n(nc.c());
      nc.if_();
    }
    y.c.b.a.b.d.a(workGraph);
    // cluster pipeline
    l clusterPipeline = new l();
    clusterPipeline.o(spacing);
    clusterPipeline.j(false);
    p basicLayout = new p(workGraph);
    basicLayout.int_(splitLimit);
    basicLayout.byte_(straighten);
    basicLayout.case_(compact);
    clusterPipeline.a(basicLayout);
    // node split step
    clusterPipeline.l(false);
    clusterPipeline.a(new NodeSplitter(workGraph, splitEdges));
    // node weight assignment step
    NodeWeightAssigner weightAssign = new NodeWeightAssigner();
    weightAssign.setOrderer(orderer);
    weightAssign.setGraph(workGraph);
    clusterPipeline.a(weightAssign);
    // stretch where necessary
    InsetsAdjustStage insetsStage = new InsetsAdjustStage();
    insetsStage.l(1);
    clusterPipeline.a(insetsStage);
    clusterPipeline.J(false);
    clusterPipeline.L(false);
    clusterPipeline.I(false);
    // run the pipeline
    clusterPipeline.if_(this.graph);
    // restore the split edges
    restoreEdgePaths();
    // release resources
    workGraph.char_();
    orderer = null;
    workGraph = null;
    this.graph = null;
    splitEdges = null;
    tempNodes = null;
  }
  
  /**
   * Edges without a replacement list are left untouched; otherwise the value is taken from the
   * first replacement edge, which is the in edge.
   */
  void restoreEdgePaths() {
    z nc = graph.int__3();
    while (nc.do_()) {
      h e = nc.c();
      y.d.a list = workGraph.r(e);
      if (list != null)
        graph.if__3(list.b().h());
      nc.if_();
    }
  }

  /**
   * Only edges where one end is the found ancestor are split; all other edges keep their route.
   */
  private void splitNodes() {
    z nc = graph.int__3();
    nc.a();
    for (; nc.do_(); nc.try_()) {
      h fe = nc.c();
      n source = orderer.a(fe.j());
      n target = orderer.a(fe.h());
      n ancestor =
    (n) b.for_(source, target);
      // Both branches are identical except for whose parent receives the new node.
      if (ancestor == source) {
    // source is the ancestor
    n parent = (n) source.do_();
    y_2 mid = graph.try__2();
    graph.a(mid, 0.0, 0.0);
    // The middle node goes under the ancestor endpoint's parent, not under the ancestor itself.
    parent.if__2(orderer.a(parent, mid));
    h in = graph.a(fe.j(), mid);
    h out = graph.a(mid, fe.h());
    y.d.a replList = new y.d.a();
    replList.int_(in);
    replList.int_(out);
    workGraph.if__5(fe, replList);
    // The list holds in before out; restoreEdgePaths depends on that order.
    graph.case__2(fe);
      } else if (ancestor == target) {
    // target is the ancestor
    n parent = (n) target.do_();
    y_2 mid = graph.try__2();
    graph.a(mid, 0.0, 0.0);
    parent.if__2(orderer.a(parent, mid));
    h in = graph.a(fe.j(), mid);
    h out = graph.a(mid, fe.h());
    y.d.a replList = new y.d.a();
    replList.int_(in);
    replList.int_(out);
    workGraph.if__5(fe, replList);
    graph.case__2(fe);
      }
    }
  }
  
  protected void printNodes(y.c.i.a_2 context) {
    y.d.e s = context.h().b();
    while (s.do_()) {
      y_2 n = s.void_();
      System.out.println("\nNode ["+n+"]: ");
      System.out.println("Outedges: ");
      z nc = n.byte_();
      while (nc.do_()) {
        System.out.println("\t" + nc.c());
        nc.if_();
      }
      s.if_();
    }
  }
   
  protected void printFaces(y.c.i.a_2 context) {
    System.out.println("\nFaces: \n------");
    y.c.i.z fc = context.void_();
    while (fc.do_()) {
      System.out.println(fc.char_());
      fc.if_();
    }
  }

}
