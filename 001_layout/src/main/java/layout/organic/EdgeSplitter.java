/*
 * Runs a core layouter on a graph whose long edges are temporarily replaced by chains of small
 * nodes, so the core layouter places the inside of each edge like ordinary nodes. doLayout splits
 * every edge at least twice the split length and installs a selected-nodes provider that marks a
 * split node selected when its edge is selected. It then runs the core layouter and puts the
 * previous provider back. Last, it reinserts each removed edge with the path traced through its
 * chain and deletes the split nodes. The node map splitNodes, which records the edge each split
 * node stands for, is the state these steps share.
 */
package layout.organic;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import app.core.DoublyLinkedList;
import app.core.Segment;
import geom.Point;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.labellayout.LayoutStage;
import app.util.MapBase;

public class EdgeSplitter implements LayoutStage {
  /**
   * Core layouter run on the split graph; while it is null, doLayout leaves the graph untouched.
   */
  LayoutListener subLayouter;
  /**
   * Target spacing of split nodes; an edge is split only when its length is at least twice this
   * value.
   */
  double splitLength = 100;
  /**
   * Width and height given to each split node, so the default 0 yields point-sized nodes.
   */
  double offset = 0;


  public void setSplitLength(double length) {
    this.splitLength = length;
  }

  public double getSplitLength() {
    return splitLength;
  }

  public double getOffset() {
    return offset;
  }

  public void setOffset(double offset) {
    this.offset = offset;
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }


  public void doLayout(LayoutGraph graph) {
    if (subLayouter != null) {
      final AttributeAccessor splitNodes = graph.createNodeMap();
      final DataMap edgeMap = graph.createEdgeMap();
      splitAllEdges(graph, splitNodes, edgeMap, getSplitLength());

      // Both providers are read before the replacement is installed, so the mapping can fall back
      // to the original selection for nodes that were not created by splitting.
      final DataMap2 sedp = graph.getDataProvider(LayoutListener.SELECTED_EDGES);
      final DataMap2 origSNDP = graph.getDataProvider(LayoutListener.SELECTED_NODES);

      // a split node counts as selected when the edge it was created for is selected
      MapBase mapping = new MapBase() {
        public boolean getBool(Object node) {
          // For a split node the map yields the edge it stands for, and that edge is the key
          // looked up in the selected-edges provider.
          Object splitNode = splitNodes.get(node);
          if (splitNode != null) {
            if (sedp != null) {
              return sedp.getBool(splitNode);
            } else {
              return false;
            }
          } else {
            return origSNDP != null && origSNDP.getBool(node);
          }
        }
      };
      graph.addDataProvider(LayoutListener.SELECTED_NODES, mapping);
      subLayouter.doLayout(graph);
      // Restores the provider read at the start, so the replacement mapping is seen only by the
      // core layouter.
      graph.addDataProvider(LayoutListener.SELECTED_NODES, origSNDP);
      // restoreEdgePaths reads splitNodes, so it must run before the node map is disposed.
      restoreEdgePaths(graph, splitNodes);
      graph.disposeNodeMap(splitNodes);
      graph.disposeEdgeMap(edgeMap);
    }
  }

  private void splitAllEdges(LayoutGraph graph,
                             final AttributeAccessor splitNodes,
                             DataMap edgeMap,
                             double length) {
    // The array is taken before splitting starts, so the chain edges created by splitEdge are not
    // split again.
    Edge[] edges = graph.getEdgeArray();
    for (int ei = 0; ei < edges.length; ei++) {
      splitEdge(graph, edges[ei], splitNodes, edgeMap, length);
    }
  }

  // Replaces the edge by a chain of edges through new nodes placed along its path.
  private void splitEdge(LayoutGraph  graph,
                         Edge edge,
                         final AttributeAccessor splitNodes,
                         DataMap edgeMap,
                         double segmentLen) {
    double edgeLen = GraphLayoutUtils.edgeLength(graph, edge);
    // Example: a 350 long edge with segmentLen 100 gives parts 3 and len about 116.7, so two split
    // nodes land 116.7 and 233.3 along the path; a 190 long edge gives parts 1 and is left alone.
    int parts = (int) (edgeLen / segmentLen);
    if (parts <= 1) {
      return;
    }
    int scount = parts - 1;
    double len = edgeLen / parts;

    // The first popped point starts the walk, and each later point closes one straight segment of
    // the path.
    DoublyLinkedList path = graph.getPathPoints(edge);
    Point s, t = (Point) path.pop();
    Node head, source;
    head = source = edge.getSource();
    Edge e = edge;
    // Split nodes and chain edges are tagged with e, which becomes the edge that edgeMap holds for
    // edge when it has an entry.
    if (edgeMap.get(e) != null) {
      e = (Edge) edgeMap.get(e);
    }
    // l is the distance walked since the last split node (or the source) up to the start of the
    // current segment.
    double l = 0;
    double seglen, nextlen, offx, offy;
    while (!path.isEmpty()) {
      s = t;
      t = (Point) path.pop();
      seglen = Point.distance(s, t);
      // Unit direction of the current segment, used to place split nodes at a given distance from
      // s.
      offx = (t.x - s.x) / seglen;
      offy = (t.y - s.y) / seglen;
      // nextlen is the distance into this segment at which the next split node falls.
      nextlen = len - l;
      if (nextlen < seglen) {
        double x = 0;
        // Several split nodes can fall on one long segment; each is linked from the previous chain
        // node, and nextlen advances by len for the next one.
        while (nextlen < seglen) {
          x = s.x + nextlen * offx;
          double y = s.y + nextlen * offy;
          Node n = graph.createNode();
          graph.setSize(n, offset, offset);
          graph.setCenter(n, x, y);


          splitNodes.set(n, e);
          head = n;
          Edge ee = graph.createEdge(source, head);
          edgeMap.set(ee, e);
          source = head;
          nextlen += len;
        }
        // After the loop, nextlen - len is the position of the last node placed, so l becomes the
        // distance from that node to the segment end. Example: seglen 300, len 116.7 and l 0 place
        // nodes at 116.7 and 233.3, leaving l at 66.7.
        l = seglen - ((nextlen - len));
      } else {
        // A segment shorter than the remaining distance only adds its length to l.
        l += seglen;
      }
    }
    // The last chain node is joined to the real target, and only then is the original edge
    // removed, so restoreEdgePaths can reinsert it later.
    Edge ee = graph.createEdge(source, edge.getTarget());
    edgeMap.set(ee, e);
    graph.removeEdge(edge);
  }


  /**
   * Applies rebuildPath depth times to every edge.
   */
  private void addBends(LayoutGraph graph, int depth) {
    EdgeCursor nc = graph.edges();
    for (; nc.ok(); nc.next()) {
      Edge e = nc.edge();
      for (int i = 0; i < depth; i++) {
        rebuildPath(graph, e);
      }
    }
  }

  /**
   * Replaces the points by the midpoints of each consecutive pair, so k points become k - 1; for
   * example (0,0), (10,0), (10,10) becomes (5,0), (10,5). Edges whose layout reports no points
   * keep their path.
   */
  private void rebuildPath(LayoutGraph graph, Edge e) {
    if (graph.getEdgeLayout(e).getPointCount() == 0) {
      return;
    }
    DoublyLinkedList oldPath = graph.getPathPoints(e);
    DoublyLinkedList newPath = new DoublyLinkedList();

    Point last = (Point) oldPath.pop();
    while (!oldPath.isEmpty()) {
      Point p = (Point) oldPath.pop();
      newPath.add(Point.midpoint(last, p));
      last = p;
    }
    graph.setPoints(e, newPath);
  }

  // Reinserts each split edge and gives it the joined path of its chain, then removes the split nodes.
  private void restoreEdgePaths(LayoutGraph graph, AttributeAccessor splitNodes) {
    for (Segment c = graph.nodes(); c.ok(); c.next()) {
      Node n = c.getHead();
      Edge origEdge = (Edge) splitNodes.get(n);
      // The contains check lets only the first split node met from each chain do the work; once
      // its edge is reinserted, the chain's other nodes are skipped.
      if (origEdge != null && !graph.contains(origEdge)) {
        // Walks backwards over first in-edges until the source is not a split node, leaving n at
        // the first split node of the chain.
        Edge e = n.inEdges().edge();
        Node source = e.getSource();
        while (splitNodes.get(source) != null) {
          n = source;
          e = n.inEdges().edge();
          source = e.getSource();
        }
        graph.reInsertEdge(origEdge);
        // e is now the chain's first edge, from the real source to the first split node.
        e = n.firstInEdge();
        DoublyLinkedList nl = new DoublyLinkedList();
        Point p, lp = null;
        // For each chain edge before the one entering the real target, adds its source point,
        // bends and target point; a point equal to the one just added is skipped, so a joint
        // shared by consecutive chain edges appears once.
        for (; splitNodes.get(e.getTarget()) != null; e = e.getTarget().firstOutEdge()) {
          p = graph.getSourcePointAbs(e);
          if (!p.equals(lp)) {
            nl.add(p);
          }
          nl.appendAll(graph.getPoints(e));
          lp = graph.getTargetPointAbs(e);
          if (!lp.equals(p)) {
            nl.add(lp);
          }
        }
        // The final chain edge, into the original target, is handled the same way after the loop.
        p = graph.getSourcePointAbs(e);
        if (!p.equals(lp)) {
          nl.add(p);
        }
        nl.appendAll(graph.getPoints(e));
        lp = graph.getTargetPointAbs(e);
        if (!lp.equals(p)) {
          nl.add(lp);
        }
        graph.setPathPoints(origEdge, nl);
      }
    }
    // Split nodes are removed only after every chain has been read, because the walks above go
    // through them.
    for (Segment c = graph.nodes(); c.ok(); c.next()) {
      if (splitNodes.get(c.getHead()) != null) {
        graph.removeNode(c.getHead());
      }
    }
  }
  /**
   * Sums the straight distances between each edge's end nodes, not path lengths, and divides by
   * the edge count.
   */
  double averageEdgeLength(LayoutGraph graph) {
    double avgLen = 0;
    for (EdgeCursor nc = graph.edges(); nc.ok(); nc.next()) {
      Edge e = nc.edge();
      avgLen += edgeLength(graph, e);
    }

    return avgLen / graph.edgeCount();
  }

  double edgeLength(LayoutGraph graph, Edge e) {
    return GraphLayoutUtils.distanceBetween(graph, e.getSource(), e.getTarget());
  }

  public LayoutListener getCoreLayouter() {
    return subLayouter;
  }

  public void setCoreLayouter(LayoutListener subLayouter) {
    this.subLayouter = subLayouter;
  }
}
