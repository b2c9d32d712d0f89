package app.dominators;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.util.GraphPruner;

/**
 * Tests planarity by choosing a separating path, splitting the graph into fragments along it,
 * embedding each fragment recursively, and checking that the fragments can be shared between the
 * two sides of the path.
 */
class PlanarityTester
{
  Graph	graph;

  public boolean isPlanar(Graph g)
  {
    graph = g;

    GraphPruner pruner = new GraphPruner(g);
    pruner.prune();

    // establish source for every edge
    DataMap map = g.createDataMap();
    {
      EdgeCursor cursor = g.edges();
      while (cursor.valid())
      {
        // The first source of every edge is recorded because orientPath and reversePath flip
        // edges; the loop at the end compares against this to undo every flip.
        map.set(cursor.currentNode(), cursor.currentNode().getSource());
        cursor.next();
      }
    }

    // determine connected components
    EdgeList components[] = Connectivity.getComponentEdges(g);
    // All nodes are hidden here and each component's endpoints are brought back one at a time, so
    // tryEmbed only sees the current component.
    GraphPruner pruner2 = new GraphPruner(g);
    pruner2.removeAllNodes();

    boolean ok = true;
    // Testing stops at the first non-planar component.
    for (int i = 0; i < components.length && ok; i++)
    {
      EdgeList component = components[i];
      // Components with fewer than nine edges are skipped: no graph with at most eight edges is
      // non-planar, since K3,3 already needs nine.
      if (component.size() < 9)
        continue;

      // any graph with > 3n - 6 edges is always non-planar
      GraphPruner.ensureEdgeEndpoints(g, component.edges());
      // Passing this bound proves nothing: 6 nodes allow up to 12 edges, yet K3,3 with 6 nodes and
      // 9 edges is non-planar, so tryEmbed still has to run.
      if (g.edgeCount() <= 3 * g.nodeCount() - 6)
      {
        ok = tryEmbed();
      }
      else
      {
        ok = false;
      }
      // Hides this component again before the next one is tested.
      GraphPruner.markEdgeEndpoints(g, component.edges());
    }

    pruner2.flushAll();

    // restore edge direction
    {
      EdgeCursor cursor2 = g.edges();
      while (cursor2.valid())
      {
        Edge e = (Edge) cursor2.currentNode();
        // An edge whose source differs from the recorded one was flipped during the test and is
        // flipped back.
        if (((Node) map.get(e)) != e.getSource())
          g.reverseEdge(e);
        cursor2.next();
      }
    }
    g.disposeDataMap(map);
    pruner.flushAll();
    return ok;
  }

  boolean tryEmbed()
  {
    EdgeList path = selectPath();
    // An empty path means there is nothing to separate, so the component counts as planar.
    if (path.isEmpty())
      return true;
    return embedFragment(path);
  }

  /**
   * Splits the graph along the given path into fragments and tests the
   * fragments recursively.
   * The method returns true if the fragments could be embedded successfully.
   */
  boolean embedFragment(EdgeList path)
  {
    trace(path);

    log(">>>isPlanar");
    // All fragments are exported first, so each recursive call runs with only one fragment
    // appended to the graph.
    DoublyLinkedList frags = buildFragments(path);
    for (Cursor c = frags.cursor(); c.valid(); c.next())
    {
      SubgraphView sv = (SubgraphView) c.current();
      sv.exportTo(graph);
    }
    boolean result = true;

    for (Cursor c = frags.cursor(); c.valid(); c.next())
    {
      SubgraphView sub = (SubgraphView) c.current();
      // A tree fragment needs no recursion because a tree is always planar.
      if (!sub.isTree())
      {
        sub.appendTo(graph);
        log("---findPath--");
        result = embedFragment(contractPath(path));
        sub.exportTo(graph);
        // Leaving early still reaches the loop below, which appends every fragment back.
        if (!result)
          break;
      }
    }

    for (Cursor c = frags.cursor(); c.valid(); c.next())
      ((SubgraphView) c.current()).appendTo(graph);

    // check for crossings
    if (result)
      result = !checkFragments(frags, path);

    trace(path);
    log("<<<isPlanar " + result);
    return result;
  }

  /**
   * return true if noncrossable constraints exist between the fragments
   */
  boolean checkFragments(DoublyLinkedList frags, EdgeList path)
  {
    Graph scratch = new Graph();
    AttributeAccessor inSet = vertexSet(path);
    DataMap c = graph.createDataMap();

    int last = 0;
    int lastInSet = 0;

    // establish component mapping for edges
    for (ListCell s = frags.firstCell(); s != null; s = s.next())
      ((SubgraphView) s.getValue()).forEachMatching(inSet, c);

    ListCell f;
    for (f = frags.firstCell(); f != null; f = f.next())
    {
      SubgraphView sub = (SubgraphView) f.getValue();

      // first mark this fragment's elements
      last = -1;
      // Path nodes are numbered for the current fragment: attachment nodes get 0, 2, 4, ..., and
      // nodes after an attachment get the odd value after it. Attachments at a and c on path a, b,
      // c, d give 0, 1, 2, 3; nodes before the first attachment get -1.
      for (EdgeCursor nc = path.edges(); nc.valid(); nc.next())
      {
        Node n = (Node) nc.currentNode().getSource();
        boolean matched = false;
        for (EdgeCursor ec = n.edgeCursor(); ec.valid(); ec.next())
        {
          if (((SubgraphView) c.get(ec.currentNode())) == sub)
          {
            matched = true;
            break;
          }
        }
        if (!matched)
        {
          inSet.setInt(n, last * 2 + 1);  // odd values mark path nodes the fragment does not touch
        }
        else
        {
          last++;
          inSet.setInt(n, last * 2);
        }
      }
      lastInSet = last * 2 + 1;

      ListCell s;
      for (s = f.next(); s != null; s = s.next())
      {
        SubgraphView other = (SubgraphView) s.getValue();

        // scan for crossing constraint
        int maxInSet = -3;
        int minInSet = last * 4 + 1;
        boolean smallerMax = false; // fragment has element < 2*last, but >0
        boolean found = false;
        for (EdgeCursor ec = other.edgeIterator(); ec.valid(); ec.next())
        {
          Edge e = (Edge) ec.currentNode();
          if (inSet.get(e.getSource()) != null)
          {
            int val = inSet.getInt(e.getSource());
            // A negative value lies before the first attachment, so it is counted in the gap that
            // wraps around after the last one.
            if (val < 0)
            {
              val = lastInSet;
            }
            else if (val > 0 && val < lastInSet - 1)
            {
              smallerMax = true;
            }
            maxInSet = Math.max(maxInSet, val);
            minInSet = Math.min(minInSet, val);
          }
          if (inSet.get(e.getTarget()) != null)
          {
            int val = inSet.getInt(e.getTarget());
            if (val < 0)
            {
              val = lastInSet;
            }
            else if (val > 0 && val < lastInSet - 1)
            {
              smallerMax = true;
            }
            maxInSet = Math.max(maxInSet, val);
            minInSet = Math.min(minInSet, val);
          }
        }

        // Converts values to gap indices; with attachments 0, 2, 4, touching 1 and 3 gives 2 - 0 =
        // 2 (conflict), while touching 0 and 2 gives 1 - 0 = 1 (inside one gap).
        if ((maxInSet + 1) / 2 - minInSet / 2 > 1)
        {
          // A fragment touching both the first and the last attachment can still fit in the
          // wrap-around gap; it conflicts only if it also touches a node strictly between them.
          if (minInSet == 0 && maxInSet >= lastInSet - 1)
          {
            if (smallerMax)
              found = true;
          }
          else
          {
            found = true;
          }
        }
        if (found)
        {
          // Conflict-graph nodes are created lazily, so only fragments with at least one conflict
          // get a node.
          Node n1 = sub.getNode();
          if (n1 == null)
          {
            n1 = scratch.createNode();
            sub.setNode(n1);
          }
          Node n2 = other.getNode();
          if (n2 == null)
          {
            n2 = scratch.createNode();
            other.setNode(n2);
          }
          scratch.connect(n1, n2);
        }
      }
    }

    graph.disposeAccessor(inSet);
    graph.disposeDataMap(c);
    // If the conflict graph is not bipartite, the fragments cannot be split between the two sides
    // of the path.
    boolean result = !BipartiteChecker.isBipartite(scratch);
    cleanup(scratch);
    return result;
  }

  /**
   * divide the graph into subgraphs given a path.
   */
  DoublyLinkedList buildFragments(EdgeList edges)
  {
    DoublyLinkedList frags = new DoublyLinkedList();
    AttributeAccessor onPath = graph.createAccessor();

    GraphPruner pruner = new GraphPruner(graph);

    // establish the path
    for (EdgeCursor c = edges.edges(); c.valid(); c.next())
    {
      Edge e = (Edge) c.currentNode();
      onPath.set(e.getSource(), true);
      // Path edges are removed so the fragment search never walks along the path.
      pruner.deleteEdge(e);
    }

    // (1) every edge joining two path nodes forms a fragment of its own
    for (EdgeCursor c = graph.edges(); c.valid(); c.next())
    {
      Edge e = (Edge) c.currentNode();
      if (onPath.contains(e.getSource()) && onPath.contains(e.getTarget()))
      {
        SubgraphView sub = new SubgraphView();
        sub.addEdge(e);
        // Deleting the chord keeps step (2) from collecting it again.
        pruner.deleteEdge(e);
        frags.addFirst(sub);
      }
    }

    AttributeAccessor visited = graph.createAccessor();
    // (2) every remaining component off the path forms a fragment
    for (Segment nodes = graph.nodes(); nodes.valid(); nodes.next())
    {
      Node n = nodes.getHead();
      if (onPath.contains(n) || visited.contains(n))
        continue;
      visited.set(n, true);

      EdgePath stack = new EdgePath();
      stack.push(n);
      SubgraphView sub = new SubgraphView();

      while (!stack.isEmpty())
      {
        n = stack.pop();
        sub.addNode(n);
        for (EdgeCursor nc = n.edgeCursor(); nc.valid(); nc.next())
        {
          Edge e = (Edge) nc.currentNode();
          Node other = e.getOpposite(n);
          // Every incident edge joins the fragment, including those ending on path nodes; deleting
          // it keeps it from being collected again from its other endpoint.
          sub.addEdge(e);
          pruner.deleteEdge(e);
          if (!onPath.contains(other) && !visited.contains(other))
          {
            visited.set(other, true);
            stack.push(other);
          }
        }
      }
      frags.addFirst(sub);
    }

    pruner.flushAll();
    graph.disposeAccessor(visited);
    graph.disposeAccessor(onPath);
    return frags;
  }

  AttributeAccessor vertexSet(EdgeList edges)
  {
    AttributeAccessor inSet = graph.createAccessor();
    for (EdgeCursor c = edges.edges(); c.valid(); c.next())
    {
      Edge e = (Edge) c.currentNode();
      inSet.set(e.getSource(), true);
    }
    return inSet;
  }

  /**
   * Find a possible path to be used as a planar separator.
   */
  public EdgeList selectPath()
  {
    EdgeList path = CycleFinder.findCycle(graph, false);
    if (path.isEmpty())
      return path;

    orientPath(path);
    DoublyLinkedList frags = buildFragments(path);
    if (frags.size() == 0)
      return new EdgeList();
    // A single fragment cannot be separated, so the path is rerouted through the graph instead.
    if (frags.size() == 1)
      return contractPath(path);
    return path;
  }

  /**
   * Organize the path in such a way, that it can be followed without
   * backtracking.
   */
  void orientPath(EdgeList path)
  {
    if (path.size() > 1)
    {
      Edge f1 = (Edge) path.get(0);
      Edge f2 = (Edge) path.get(1);
      // If the first two edges share the first edge's target, the walk starts at its source;
      // otherwise it starts at its target.
      if (f1.getTarget() == f2.getTarget() || f1.getTarget() == f2.getSource())
      {
        reversePath(path, f1.getSource());
      }
      else
      {
        reversePath(path, f1.getTarget());
      }
    }
    else if (path.size() == 1)
      reversePath(path, path.first().getSource());
  }

  /**
   * reverse edges of the path where needed, such that the path is directed
   * and the given node is the source node of the first edge.
   */
  void reversePath(EdgeList path, Node start)
  {
    EdgeCursor c = path.edges();
    Edge current = (Edge) c.currentNode();
    // Requires a non-empty path whose consecutive edges share a node.
    if (current.getSource() != start)
      graph.reverseEdge(current);

    c.next();
    while (c.valid())
    {
      Edge next = (Edge) c.currentNode();
      // Earlier edges are already oriented, so the walk stands at current's target and next must
      // start there.
      if (next.getSource() != current.getTarget())
      {
        graph.reverseEdge(next);
      }
      current = next;
      c.next();
    }
  }

  /**
   * Replaces the part of the path between the first two path nodes of
   * degree greater than two by a new path between these nodes in the
   * remaining graph. The edges before the first of these nodes and from
   * the second one on are kept.
   */
  EdgeList contractPath(EdgeList path)
  {
    ListCell l1 = null;
    ListCell l2 = null;
    // extract the new starting vertices
    for (ListCell l3 = path.firstCell(); l3 != null; l3 = l3.next())
    {
      if (((Edge) l3.getValue()).getSource().degree() > 2)
      {
        if (l1 == null)
          l1 = l3;
        else if (l2 == null)
          l2 = l3;
      }
    }

    // Requires at least two path nodes of degree greater than two; otherwise l1 or l2 is still
    // null here.
    Node n1 = ((Edge) l1.getValue()).getSource();
    Node n2 = ((Edge) l2.getValue()).getSource();

    GraphPruner pruner = new GraphPruner(graph);
    // remove all nodes, that have been contracted
    for (EdgeCursor c = path.edges(); c.valid(); c.next())
    {
      Edge e = (Edge) c.currentNode();
      if (graph.containsEdge(e))
        pruner.deleteEdge(e);
      // The sources of l1 and l2 are n1 and n2 and stay, so the new path can join them; every
      // other path node is hidden so the new path avoids the old one.
      if (l1.getValue() != e && l2.getValue() != e)
        pruner.removeNodeWithEdges(e.getSource());
    }

    // create a new path
    EdgeList result = PathSearch.shortestPath(graph, n2, n1, false, PathSearch.unitCosts(graph));

    // orient the new path to start at n1
    reversePath(result, n1);

    // insert all the elements before l1 and from l2 on
    for (ListCell l3 = l1.prev(); l3 != null; l3 = l3.prev())
    {
      result.addFirst(l3.getValue());
    }
    for (; l2 != null; l2 = l2.next())
    {
      result.addLast(l2.getValue());
    }

    pruner.flushAll();
    return result;
  }

  void log(String msg)
  {
  }

  void trace(EdgeList path)
  {
  }

  void cleanup(Graph scratch)
  {
  }
}
