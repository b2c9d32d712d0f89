package app.util;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.Edge;
import app.core.EdgeList;
import app.core.DataMap;
import app.core.EdgePath;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;

/**
 * Takes nodes and edges out of an associated graph and keeps them on
 * stacks, so that they can be put back into the graph later, for example
 * with <code>flushAll()</code>.
 * <p>
 * There are two <em>modes</em> of this class: with and without undo-support (default).
 * <ul>
 * <li> Without undo-support the graph operations <code>hideNode</code>, <code>hideEdge</code>,
 * <code>unhideNode</code> and <code>unhideEdge</code> are used.
 * <li> With undo-support the graph operations <code>removeNode</code>, <code>removeEdge</code>,
 * <code>reinsertNode</code> and <code>reinsertEdge</code> are used.
 * </ul>
 * @see Graph
 */
public class GraphPruner {
  private Graph graph;
  /**
   * Taken-out edges in stack order; flushing pops them, so the last one taken out is put back
   * first.
   */
  protected EdgeList edgeStack;
  protected EdgePath nodeStack;
  /**
   * True selects hide/unhide, false selects remove/reinsert; put-back uses the mode current at
   * that time, not the one used when the element was taken out.
   */
  private boolean undoDisabled = true;

  /**
   * Creates a new pruner for graph.
   * @param graph the associated graph
   */
  public GraphPruner(Graph graph) {
    this.graph = graph;
    edgeStack = new EdgeList();
    nodeStack = new EdgePath();
  }

  /**
   * Enables undo support.
   * @param enabled set this to <code>true</code> for enabling undo support
   */
  public void setUndoEnabled(boolean enabled) {
    // Switching while the stacks hold elements makes later put-backs use the other pair of
    // operations.
    this.undoDisabled = !enabled;
  }

  /**
   * Returns <code>true</code> when undo is supported.
   * @return <code>true</code> when undo is supported
   */
  public boolean isUndoEnabled() {
    return !undoDisabled;
  }

  /**
   * Takes all nodes out of the graph.
   * All edges incident to these nodes are taken out as well.
   */
  public void removeAllNodes() {
    Segment seg = graph.nodes();
    while (seg.ok()) {
      removeNodeWithEdges(seg.node());
      seg.next();
    }
  }

  /**
   * Takes all edges out of the graph.
   */
  public void removeAllEdges() {
    EdgeCursor nc = graph.edges();
    while (nc.ok()) {
      deleteEdge(nc.edge());
      nc.next();
    }
  }

  /**
   * Takes the marked edges (the self-loops) out of the graph and then takes out
   * all but one edge between each pair of adjacent nodes, so that the graph left is simple.
   */
  public void removeMarkedEdgesAndReconnect() {
    removeMarkedEdges();
    reconnectEdges();
  }

  /**
   * Takes the specified node and all edges adjacent to that node out of the graph.
   * @param node the node which shall be taken out
   */
  public void removeNodeWithEdges(Node node) {
    Edge e = node.firstOutEdge();
    Edge nextEdge;
    // push the outgoing edges, then the incoming edges
    while (e != null) {
      // The successor is read before the edge is taken out, since afterwards it may no longer be
      // linked into this node's edge list.
      nextEdge = e;
      e = e.nextOutEdge();
      edgeStack.push(nextEdge);
      if (undoDisabled) {
        graph.hideEdge(nextEdge);
      } else {
        graph.removeEdge(nextEdge);
      }
    }
    e = node.firstInEdge();
    while (e != null) {
      nextEdge = e;
      e = e.nextInEdge();
      edgeStack.push(nextEdge);
      if (undoDisabled) {
        graph.hideEdge(nextEdge);
      } else {
        graph.removeEdge(nextEdge);
      }
    }
    // The node is pushed and taken out after its edges, so the graph never keeps an edge whose
    // endpoint is gone.
    nodeStack.push(node);

    if (undoDisabled) {
      graph.hideNode(node);
    } else {
      graph.removeNode(node);
    }
  }

  public void hide(Node node) { removeNodeWithEdges(node); }

  public void prune() { removeMarkedEdgesAndReconnect(); }

  /**
   * Iterates over all edges of the graph and, for each pair of adjacent nodes,
   * takes out every edge between them except the first one found.
   */
  public void reconnectEdges() {
    // Node map from neighbour to the first edge seen towards it; shared by all nodes, so it is
    // cleared after each node.
    AttributeAccessor edgeMap = graph.createNodeMap();
    Segment seg = graph.nodes();
    while (seg.ok()) {
      Node n = seg.node();
      EdgeCursor nc = n.edges();
      while (nc.ok()) {
        Edge e = nc.edge();
        // Each pair is visited from both endpoints; on the second visit only the kept edge is
        // left, so exactly one edge per pair survives.
        Node adj = e.opposite(n);
        Edge markEdge = (Edge)edgeMap.getValue(adj);
        if (markEdge == e) {} // already seen
        else if (markEdge == null) { // first edge to adj
          edgeMap.setValue(adj, e);
        } else { // further edge to adj
          deleteEdge(e);
        }
        nc.next();
      }
      // Clearing through the remaining edges suffices, because every set entry belongs to a kept
      // edge that is still adjacent.
      nc = n.edges();
      while (nc.ok()) {
        Edge e = nc.edge();
        edgeMap.setValue(e.opposite(n), null);
        nc.next();
      }
      seg.next();
    }
    // The map came from the graph, so it is handed back here.
    graph.disposeNodeMap(edgeMap);
  }

  /**
   * Puts all nodes and then all edges on the stacks back into the graph.
   */
  public void flushAll() {
    // Nodes first, so that every edge put back finds both endpoints in the graph.
    flushNodeStack();
    flushEdgeStack();
  }

  public void unhideAll() { flushAll(); }

  /**
   * Empties the node stack, putting each node that is not in the graph back into it.
   */
  public void flushNodeStack() {
    while (! nodeStack.isEmpty()) {
      Node n = nodeStack.popNode();
      // Nodes already back in the graph, e.g. pushed twice, are skipped.
      if (! graph.contains(n)) {
        removeNode(n);
      }
    }
  }

  /**
   * Empties the edge stack, putting each edge that is not in the graph back into it.
   */
  public void flushEdgeStack() {
    while (! edgeStack.isEmpty()) {
      Edge e = edgeStack.popEdge();
      // Edges already back in the graph, e.g. pushed twice, are skipped.
      if (! graph.contains(e)) {
        unlinkEdge(e);
      }
    }
  }

  /**
   * Takes all marked edges, that is the self-loops, out of the associated graph.
   */
  public void removeMarkedEdges() {
    EdgeCursor nc = graph.edges();
    while (nc.ok()) {
      if (nc.edge().isLoop()) {
        deleteEdge(nc.edge());
      }
      nc.next();
    }
  }

  /**
   * Takes the given edge out of the associated graph.
   * @param e the edge which shall be taken out
   */
  public void deleteEdge(Edge e) {
    // Pushed before being taken out, so flushEdgeStack can put it back.
    edgeStack.push(e);
    if (undoDisabled) {
      graph.hideEdge(e);
    } else {
      graph.removeEdge(e);
    }
  }

  /**
   * Takes all edges in edgeList out of the graph.
   * @param edgeList list of edges which shall be taken out
   * @see #deleteEdge
   */
  public void removeEdges(EdgeList edgeList) {
    ListCell m = edgeList.firstCell();
    while (m != null) {
      deleteEdge((Edge)m.getElement());
      m = m.next();
    }
  }

  /**
   * Takes all nodes in nodePath and their adjacent edges out of the graph.
   * @param nodePath list of nodes which shall be taken out
   * @see #removeNodeWithEdges
   */
  public void removeNodes(EdgePath nodePath) {
    ListCell m = nodePath.firstCell();
    while( m != null) {
      removeNodeWithEdges((Node)m.getElement());
      m = m.next();
    }
  }

  /**
   * Takes all graph elements referenced by the given cursor out of the graph.
   * @param ec a node or edge cursor pointing to elements which shall be taken out
   * @see #removeNodeWithEdges
   * @see #deleteEdge
   */
  public void removeElements(Cursor ec) {
    while (ec.ok()) {
      Object o = ec.current();
      if (o instanceof Node) {
        removeNodeWithEdges((Node)o);
      } else if (o instanceof Edge) {
        deleteEdge((Edge)o);
      } else {
        // Elements handled before this one stay taken out.
        throw new ClassCastException("Node or Edge expected");
      }
      ec.next();
    }
  }

  /**
   * Takes all edges referenced by the given cursor out of the graph.
   * @param ec an edge cursor
   * @see #deleteEdge
   */
  public void removeEdgesFromCursor(EdgeCursor ec) {
    while (ec.ok()) {
      deleteEdge(ec.edge());
      ec.next();
    }
  }

  /**
   * Takes all nodes referenced by the given cursor out of the graph,
   * together with their adjacent edges.
   * @param segment a node cursor
   * @see #removeNodeWithEdges
   */
  public void removeNodesFromCursor(Segment segment) {
    while (segment.ok()) {
      removeNodeWithEdges(segment.node());
      segment.next();
    }
  }

  // utilities

  /**
   * Puts each edge of the cursor and its endpoints back into
   * the given graph if they are not contained in it.
   * @param g the graph containing the edges of the cursor
   * @param ec an edge cursor
   */
  public static void ensureEdgeEndpoints(Graph g, EdgeCursor ec) {
    // Rewinds, so the whole cursor is processed whatever its current position.
    ec.toFirst();
    Edge e;
    while (ec.ok()) {
      e = ec.edge();
      // Endpoints go back before the edge, which needs both of them in the graph.
      if (! g.contains(e.source())) g.unhideNode(e.source());
      if (! g.contains(e.target())) g.unhideNode(e.target());
      if ( ! g.contains(e)) g.unhideEdge(e);
      ec.next();
    }
  }

  /**
   * Hides each edge of the cursor that is contained in the given graph,
   * and hides its endpoints once they have no edges left.
   * @param g the graph containing the edges of the cursor
   * @param ec an edge cursor
   */
  public static void markEdgeEndpoints(Graph g, EdgeCursor ec) {
    ec.toFirst();
    Edge e;
    while (ec.ok()) {
      e = ec.edge();
      if (g.contains(e)) g.hideEdge(e);
      // hide endpoints that became isolated
      if (g.contains(e.source()) && e.source().degree() == 0) g.hideNode(e.source());
      if (g.contains(e.target()) && e.target().degree() == 0) g.hideNode(e.target());
      ec.next();
    }
  }

  // getter and setter

  /**
   * Returns the associated graph.
   * @return the associated graph
   */
  public Graph getGraph() {
    return graph;
  }

  /**
   * Returns a cursor for the edges on the edge stack.
   * @return a cursor for the edges on the edge stack
   */
  public EdgeCursor getEdgeStackCursor() {
    return edgeStack.edges();
  }

  /**
   * Returns a cursor for the nodes on the node stack.
   * @return a cursor for the nodes on the node stack
   */
  public Segment getNodeStackCursor() {
    return nodeStack.nodes();
  }

  public Segment removeNodesFromCursor() { return getNodeStackCursor(); }

  /**
   * Puts the specified edge back into the associated graph.
   * @param edge the edge to be put back
   */
  protected void unlinkEdge(Edge edge) {
    if (undoDisabled) {
      graph.unhideEdge(edge);
    } else {
      graph.reinsertEdge(edge);
    }
  }

  // bookkeeping routines

  /**
   * Puts the specified edge back into the associated graph if it
   * belongs to no graph, and removes it from the edge stack.
   * @param edge the edge to be put back
   */
  public void removeEdge(Edge edge) {
    // An edge still in some graph is only dropped from the stack.
    if (edge.getGraph() == null) unlinkEdge(edge);
    edgeStack.remove(edge);
  }

  /**
   * Puts the node <code>node</code> back into the associated graph if it
   * belongs to no graph, and removes it from the node stack.
   * Depending on the parameter <code>removeEdges</code> the stacked edges
   * between <code>node</code> and nodes of the graph are put back, too.
   * @param node node which shall be put back
   * @param removeEdges If <code>removeEdges</code> is <code>true</code> also the edges adjacent to node are put back.
   */
  public void removeNodeAndIncidentEdges(Node node, boolean removeEdges) {
    if (node.getGraph() == null) removeNode(node);
    nodeStack.remove(node);
    if (removeEdges) {
      // put back stacked edges between node and the graph
      ListCell m = edgeStack.firstCell();
      while (m != null) {
        Edge e = (Edge)m.getElement();
        // Only edges whose other endpoint is in this graph go back; edges to nodes still out stay
        // stacked.
        if ((e.source() == node && e.target().getGraph() == graph) ||
            (e.target() == node && e.source().getGraph() == graph) )
        {
          edgeStack.removeCell(m);
          unlinkEdge(e);
        }
        m = m.next();
      }
    }
  }

  /**
   * Puts the given node back into the associated graph.
   * @param node the node to be put back
   */
  protected void removeNode(Node node) {
    if (undoDisabled) {
      graph.unhideNode(node);
    } else {
      graph.reinsertNode(node);
    }
  }

  /**
   * Puts the nodes of nodeList that belong to no graph back into the graph
   * and removes all nodes of the graph from the node stack;
   * puts back also the stacked edges incident to these nodes if
   * argument <code>removeEdges</code> is <code>true</code>.
   * @param nodeList list of nodes which shall be put back
   * @param removeEdges If <code>removeEdges</code> is <code>true</code> also edges adjacent to the nodes in nodeList are put back.
   */
  public void removeNodesAndIncidentEdges(EdgePath nodeList,
                                                  boolean removeEdges)
  {
    EdgePath delList = new EdgePath();
    ListCell m = nodeList.firstCell();
    while (m != null) {
      Node n = (Node)m.getElement();
      if (n.getGraph() == null) {
        removeNode(n);
        delList.add(n);
      }
      m = m.next();
    }
    // create a table for fast membership testing
    AttributeAccessor isDeleted = Accessors.createNodeMap(new boolean[graph.nodeCount()]);
    m = delList.firstCell();
    while (m != null) {
      isDeleted.setFlag(m.getElement(), true);
      m = m.next();
    }
    // drop the nodes of the graph from the stack
    m = nodeStack.firstCell();
    while (m != null) {
      // Every stacked node now in the graph is dropped, not only those from nodeList.
      if (((Node)m.getElement()).getGraph() == graph) {
        nodeStack.removeCell(m);
      }
      m = m.next();
    }

    if (removeEdges) {
      // put back stacked edges incident to the put back nodes
      m = edgeStack.firstCell();
      while (m != null) {
        Edge e = (Edge)m.getElement();
        // Both endpoints must be in the graph and at least one just put back; other edges stay
        // stacked.
        if ((e.source().getGraph() == graph && e.target().getGraph() == graph) &&
            (isDeleted.getFlag(e.target()) || isDeleted.getFlag(e.source()))
        )
        {
          edgeStack.removeCell(m);
          unlinkEdge(e);
        }
        m = m.next();
      }
    }
  }

  /**
   * Puts all edges of the specified edgeList that belong to no graph back into
   * the associated graph and removes them from the edge stack.
   * @param edgeList the list of edges to be put back
   */
  public void removeEdgeSet(EdgeList edgeList) {
    EdgeList delList = new EdgeList();
    ListCell m = edgeList.firstCell();
    while (m != null) {
      Edge e = (Edge)m.getElement();
      // Edges of the list that are still in a graph are left alone and stay stacked.
      if (e.getGraph()==null) {
        unlinkEdge(e);
        delList.add(e);
      }
      m = m.next();
    }
    // create a table for fast membership testing
    DataMap isDeleted = Accessors.createEdgeMap(new boolean[graph.edgeCount()]);
    m = delList.firstCell();
    while (m != null) {
      isDeleted.setFlag(m.getElement(), true);
      m = m.next();
    }
    // drop the put back edges from the stack
    m = edgeStack.firstCell();
    while (m != null) {
      Edge e = (Edge)m.getElement();
      if (e.getGraph()==graph && isDeleted.getFlag(e)) {
        edgeStack.removeCell(m);
      }
      m = m.next();
    }
  }

}
