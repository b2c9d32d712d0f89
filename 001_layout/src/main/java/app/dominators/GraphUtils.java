package app.dominators;

import app.core.AttributeAccessor;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.GraphException;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.EdgePath;
import app.core.Segment;
import app.util.Accessors;
import java.util.Arrays;

/**
 * A collection of structural graph operations and utility methods.
 * 
 * <p>
 * Provides operations such as subtree splitting, chain extraction, tree classification (rooted
 * trees/forests), degree-based node selection, sink/root finding, edge collection, node scoring, and meeting-point analysis.
 * </p>
 * 
 * 
 * @see app.core.Graph
 */
public class GraphUtils {

  /** Private constructor to prevent instantiation of this utility class. */
  private GraphUtils() {}

  /**
   * Splits a graph into components based on its subtree decomposition.
   *
   * <p>Combines {@link #findSubtreeGroups(Graph)} and {@link #buildComponents(Graph, EdgePath[])}
   * to produce a set of edge lists, one per subtree.</p>
   *
   * @param g the graph to split.
   * @return array of edge lists, one per subtree component.
   */
  public static EdgeList[] splitIntoComponents(Graph g) {

    EdgePath[] groupList = findSubtreeGroups(g);

    return buildComponents(g, groupList);
  }

  /**
   * Constructs edge lists for each group of nodes, holding the non-loop edges
   * whose both end nodes belong to the group.
   *
   * @param g the source graph.
   * @param groupList array of node groups, one per resulting component.
   * @return array of edge lists representing each component.
   */
  public static EdgeList[] buildComponents(Graph g, EdgePath[] groupList) {

    EdgeList[] components = new EdgeList[groupList.length];

    // Groups are numbered from 1 so 0 means unmarked; marks of older groups never equal n, so no
    // reset is needed.
    int[] mask = new int[g.nodeCount()];

    int n = 1;

    for(int i = 0; i != groupList.length; i++) {

      EdgePath group = groupList[i];

      EdgeList edges = new EdgeList();

      Segment nsegGroup = group.segment();

      while(nsegGroup.hasNext()) {
        mask[nsegGroup.getHead().getIndex()] = n;

        nsegGroup.next();
      }

      Segment nseg = group.segment();

      while(nseg.hasNext()) {
        Node node = nseg.getHead();

        // each edge once, from its source
        EdgeCursor ecur = node.outEdges();

        while(ecur.hasNext()) {

          Edge e = ecur.currentNode();

          // Loops are skipped; addFirst reverses the scan order.
          if((mask[e.getOpposite(node).getIndex()] == n && !e.isLoop())) {
            edges.addFirst(e);
          }

          ecur.next();
        }

        nseg.next();
      }

      components[i] = edges;

      n++;
    }

    return components;
  }

  /**
   * Finds subtree groups within the graph for graph splitting operations.
   * 
   * <p>
   * Starting at nodes with no outgoing edges and a single incoming edge, strips complete subtrees and
   * collates them into groups together with their root nodes.
   * </p>
   * 
   * @param g the graph to analyze for subtree groups.
   * @return array of node lists, each representing a subtree group.
   */
  public static EdgePath[] findSubtreeGroups(Graph g) {

    // remaining out-degree per node

    int[] qdegree = new int[g.nodeCount()];

    DoublyLinkedList glist = new DoublyLinkedList();

    // List of subtree nodes
    EdgePath queue = new EdgePath();

    int n = 0;

    Segment nseg = g.nodes();

    while(nseg.hasNext()) {
      Node node = nseg.getHead();

      // Children not yet stripped; 0 at the end means the whole subtree below the node was
      // stripped.
      qdegree[node.getIndex()] = node.outDegree();

      if(node.outDegree() == 0 && node.inDegree() == 1) {
        queue.addLast(node);
      }

      nseg.next();
    }

    // Iteratively find all nodes of subtrees

    while(!queue.isEmpty()) {

      Node node = queue.removeFirst();

      if(node.inDegree() > 0) {

        Node parent = node.lastInEdge().getSource();

        qdegree[parent.getIndex()]--;

        // A parent is queued once, when its last child is stripped, and only with at most one
        // parent; a node with two parents stays as a possible group root.
        if((parent.inDegree() <= 1) && qdegree[parent.getIndex()] == 0) {
          queue.addLast(parent);
        }
      }
    }

    nseg = g.nodes();

    while(nseg.hasNext()) {
      Node node = nseg.getHead();

      int dd = qdegree[node.getIndex()];

      // Fully stripped top with zero or several parents: the group is it plus all descendants.
      // Stripped nodes with one parent already sit in a parent's group.
      if(dd == 0 && (node.inDegree() != 1) && node.outDegree() > 0) {
        // Node is the root of a subtree; create a list for it

        EdgePath sgroup = new EdgePath();

        sgroup.addLast(node);

        collectDescendants(node, sgroup);

        glist.addLast(sgroup);

      } else if(dd > 0 && dd < node.outDegree()) {

        // Partial subtree detected, collect the complete child subtrees

        EdgePath sgroup = new EdgePath();

        // Only some children were stripped: the group is this node plus those children and their
        // descendants.
        sgroup.addLast(node);

        Segment children = node.children();

        while(children.hasNext()) {

          Node child = children.getHead();

          if(qdegree[child.getIndex()] == 0 && child.inDegree() == 1) {
            sgroup.addLast(child);
            collectDescendants(child, sgroup);
          }

          children.next();
        }
        glist.addLast(sgroup);
      }

      nseg.next();
    }

    return (EdgePath[])glist.toArray(new EdgePath[glist.size()]);
  }

  /**
   * Finds chains in a graph by repeatedly stripping nodes with a single remaining edge.
   * 
   * <p>
   * Each stripped node is appended to the chain of its neighbour; every node that collected a chain
   * is prepended to it and the chain is returned.
   * </p>
   * 
   * @param g the graph to split into chains.
   * @return array of node lists, each representing a chain.
   */
  public static EdgePath[] findChains(Graph g) {

    // chain mapping
    EdgePath[] cmap = new EdgePath[g.nodeCount()];

    // local edge mapping
    EdgeList[] emap = new EdgeList[g.nodeCount()];

    // chains to be returned
    DoublyLinkedList cl = new DoublyLinkedList();

    // leaf nodes
    EdgePath leaves = new EdgePath();

    for(int i = 0; i < g.nodeCount(); i++) {

      cmap[i] = new EdgePath();
    }

    // Initialize local variables
    Segment nseg = g.nodes();

    while(nseg.hasNext()) {
      // initialize edge map for this node
      int n = nseg.getHead().getIndex();

      // Edges not yet consumed; a node with exactly one is a chain end.
      emap[n] = new EdgeList();

      EdgeCursor ecur = nseg.getHead().allEdgeCursor();

      while(ecur.hasNext()) {

        emap[n].add(ecur.currentNode());
        ecur.next();
      }

      // initialize chain group for this node
      cmap[n] = new EdgePath();

      // find initial leaf node for chain
      if(emap[n].size() == 1) {

        leaves.addLast(nseg.getHead());
      }

      nseg.next();
    }

    while(!leaves.isEmpty()) {

      Node node = leaves.removeFirst();

      // One edge or none is left here: a node enters with one, and only a neighbour stripped into
      // it removes more.
      int nd = node.getIndex();

      // terminate finished chain
      if(emap[nd].size() == 0) continue;

      // probe first (only, since it's a chain!) edge
      Edge e = emap[nd].cursor().currentNode();

      Node opp = e.getOpposite(node);

      int no = opp.getIndex();

      // The neighbour takes this node's chain and then the node, so chains run from the far end
      // inwards.
      cmap[no].appendList(cmap[nd]);
      cmap[no].addLast(node);

      // remove edge
      emap[no].remove(e);

      // The edge count only falls, so a node is queued at most once; cycle nodes never reach one
      // edge and are never stripped.
      if(emap[no].size() == 1) {

        leaves.addLast(opp);
      }
    }

    nseg = g.nodes();

    while(nseg.hasNext()) {

      int n = nseg.getHead().getIndex();

      if(cmap[n].size() > 0) {

        cmap[n].addFirst(nseg.getHead());
        cl.add(cmap[n]);
      }

      nseg.next();
    }

    return (EdgePath[])cl.toArray(new EdgePath[cl.size()]);
  }

  /**
   * Tests whether the graph is a rooted tree with maximum out degree of the given limit.
   *
   * @param graph the graph to inspect.
   * @param limit the maximum allowed outdegree.
   * @return {@code true} if the graph satisfies the branch limit and is a rooted tree.
   */
  public static boolean isTreeLimited(Graph graph, int limit) {
    if(isRootedTree(graph)) {
      Segment nodes = graph.nodes();
      while(nodes.hasNext()) {
        Node n = nodes.getHead();
        if(n.outDegree() > limit) {
          return false;
        }
        nodes.next();
      }
      return true;
    }
    return false;
  }

  /**
   * Checks whether the given graph constitutes a rooted tree.
   *
   * <p>
   * A non-empty graph is recognized as (directed) rooted tree if and only if:
   * <ul>
   * <li>the node count is the edge count plus one;</li>
   * <li>there exists exactly one node with in-degree zero (the root);</li>
   * <li>every other node has in-degree exactly one;</li>
   * <li>the graph is connected.</li>
   * </ul>
   * An empty graph is a rooted tree.
   * </p>
   *
   * @param graph the graph to inspect; not modified.
   * @return {@code true} when {@code graph} is a rooted tree.
   */
  public static boolean isRootedTree(Graph graph) {

    if(graph.isEmpty()) {
      return true;
    }

    if(graph.size() != graph.edgeCount() + 1) {
      return false;
    }

    boolean rootFound = false;

    Segment nodes = graph.nodes();

    while(nodes.hasNext()) {

      Node node = nodes.getHead();

      if(node.inDegree() == 0) {
        // the graph should have only one root
        if(rootFound) {
          return false;
        }

        rootFound = true;

      } else if(node.inDegree() != 1) {
        return false;
      }

      nodes.next();
    }

    // Counts and degrees alone pass r→a beside a cycle b→c→b: 4 nodes, 3 edges, one root, yet not
    // connected.
    if(!Connectivity.isConnected(graph)) {
      return false;
    }

    // After the count check this is always true: in-degrees sum to the edge count, so not every
    // node can have in-degree 1.
    return rootFound;
  }

  /**
   * Checks whether the given graph is a directed tree.
   * 
   * @param g the graph to verify.
   * @return {@code true} if the graph is a directed tree.
   */
  public static boolean isDirectedTree(Graph g) {

    if(g.isEmpty()) {
      return true;
    }

    if(g.size() != g.edgeCount() + 1) {
      return false;
    }

    AcyclicChecker ac = new AcyclicChecker();

    try {
      ac.search(g);
    } catch(GraphException gex) {
      return false;
    }

    return true;
  }

  /** Aborts the search on any non-tree edge or on any additional search root. */
  static class AcyclicChecker extends DepthFirstSearch {

    AcyclicChecker() {
      setReuseEdges(false);
    }

    @Override
    protected void onEdgeTraversed(Edge e, Node node, boolean pre) {

      if(!pre) {
        throw new GraphException(null);
      }
    }

    @Override
    protected void onRootStarted(Node root) {
      throw new GraphException(null);
    }
  }

  /**
   * Checks whether the given graph constitutes a rooted forest.
   *
   * @param graph the graph to inspect; not modified.
   * @return {@code true} when {@code graph} is a rooted forest.
   */
  public static boolean isRootedForest(Graph graph) {

    if(graph.isEmpty()) {
      return true;
    }

    boolean rootFound = false;

    Segment nseg = graph.nodes();

    while(nseg.hasNext()) {

      Node node = nseg.getHead();

      // Degrees only: an isolated root beside a cycle b→c→b passes here, so cycles are tested below.
      if(node.inDegree() == 0) {
        rootFound = true;
      } else if(node.inDegree() != 1) {
        return false;
      }

      nseg.next();
    }

    return rootFound && NetworkChecks.isAcyclic(graph);
  }

  /**
   * Selects nodes by degree.
   * 
   * <p>
   * If {@code outDegree} is set, selects nodes with zero out-degree; otherwise selects nodes with degree one.
   * </p>
   * 
   * @param g the graph to select nodes from.
   * @return node list containing the selected nodes.
   */
  public static EdgePath selectEdgesByDegree(Graph g, boolean outDegree) {

    EdgePath seeds = new EdgePath();

    final Segment nseg = g.nodes();

    while(nseg.hasNext()) {

      final Node node = nseg.getHead();

      if((outDegree && node.outDegree() == 0) || (!outDegree && node.degree() == 1)) {
        seeds.add(node);
      }

      nseg.next();
    }

    return seeds;
  }

  /**
   * Finds a <i>sink</i> node in the graph.
   * 
   * 
   * @param g the graph to analyze for sinks.
   * @return the last node of the last BFS layer started from the degree-one nodes.
   */
  public static Node findSink(Graph g) {

    // A lone node has degree 0, so it would not be a seed.
    if(g.size() == 1) {
      return g.getFirstNode();
    }

    // select nodes with degree one
    EdgePath seeds = selectEdgesByDegree(g, false);

    EdgePath[] layers = BfsLayering.bfsLayersFromNodes(g, seeds);

    // The deepest layer holds the nodes farthest from their nearest degree-one node.
    return layers[layers.length - 1].last();
  }

  /**
   * Finds a root node in the graph using topology-based heuristics.
   * 
   * <p>
   * Attempts to find a unique node with zero in-degree or zero out-degree, falling back to center node finding.
   * </p>
   * 
   * @param g the graph to analyze for root candidates.
   * @return the most likely root node.
   */
  public static Node findRootNode(Graph g) {

    Segment nseg = g.nodes();

    Node root = null;

    int counter = 0;

    nseg.rewind();

    while(nseg.hasNext()) {

      final Node node = nseg.getHead();

      if(node.inDegree() == 0) {
        root = node;
        ++counter;
      }

      nseg.next();
    }

    if(counter == 1) {
      return root;
    }

    counter = 0;

    nseg.rewind();

    while(nseg.hasNext()) {

      final Node node = nseg.getHead();

      if(node.outDegree() == 0) {
        root = node;
        ++counter;
      }

      nseg.next();
    }

    if(counter == 1) {
      return root;
    }

    // Reached only without a unique source or sink; pathTo reverses edges of g here and back.
    return findCenterNode(g);
  }

  /**
   * Collects the edges handled by {@link #pathTo(Graph, Node)} starting at the graph's root node.
   * 
   * @param g the graph to collect edges from.
   * @return edge list containing the collected edges.
   */
  public static EdgeList collectFromRoot(Graph g) {

    final Node root = findRootNode(g);

    return pathTo(g, root);
  }

  /**
   * Finds the center node of the graph using topological scoring.
   * 
   * @param g the graph to find the center node for.
   * @return the center node of the graph.
   */
  public static Node findCenterNode(Graph g) {

    return findBestNode(g, Accessors.of(new int[g.nodeCount()]));
  }

  /**
   * Scores every node starting at the first node of the graph, storing each score in {@code amap},
   * and returns the node with the highest score.
   */
  public static Node findBestNode(Graph g, AttributeAccessor amap) {

    final Node root = g.getFirstNode();

    final Node[] best_node = new Node[1];

    final int[] endsizes = new int[g.nodeCount()];

    Arrays.fill(endsizes, -1);

    // pathTo reverses the DFS edges that point towards root and returns them.
    EdgeList list = pathTo(g, root);

    // With -1 the first scored node, one without out-edges and so with score 0, always sets
    // best_node[0].
    computeScore(root, amap, best_node, endsizes, -1);

    EdgeCursor pcur = list.cursor();

    while(pcur.hasNext()) {
      Edge e = pcur.currentNode();
      g.reverseEdge(e);
      pcur.next();
    }

    return best_node[0];
  }

  /**
   * Computes scores for all nodes in a subtree and finds the best scoring node.
   *
   * @param node the current node being scored.
   * @param amap accessor for storing node scores.
   * @param best_node array to store the best scoring node.
   * @param endsizes array to store subtree sizes per node.
   * @param max_score current maximum score.
   * @return the maximum score found in the subtree.
   */
  private static int computeScore(Node node, AttributeAccessor amap, Node[] best_node, int[] endsizes, int max_score) {

    int endcount = 0;

    Edge e_prev = node.firstOutEdge();

    while(e_prev != null) {

      Node cnode = e_prev.getTarget();

      // Recursion depth equals tree depth; a very deep tree ends in StackOverflowError.
      int l = computeScore(cnode, amap, best_node, endsizes, max_score);

      if(l > max_score) max_score = l;

      endcount += endsizes[cnode.getIndex()];

      e_prev = e_prev.getNextOut();
    }

    // Pairs of other nodes whose tree path runs through this node: descendants times
    // non-descendants, plus pairs from different child subtrees. A centre of 3 leaves scores 3×0 +
    // 3 = 3. A star centre scores (N−1)(N−2)/2, past int range from about 65,500 nodes.
    int lsize = endcount * (node.getGraph().size() - 1 - endcount);

    e_prev = node.firstOutEdge();

    while(e_prev != null) {

      Node pnode = e_prev.getTarget();
      Edge g_prev = e_prev.getNextOut();

      while(g_prev != null) {
        Node gnode = g_prev.getTarget();

        lsize += endsizes[pnode.getIndex()] * endsizes[gnode.getIndex()];

        g_prev = g_prev.getNextOut();
      }

      e_prev = e_prev.getNextOut();
    }

    amap.setValue(node, lsize);

    endsizes[node.getIndex()] = endcount + 1;

    // Strictly greater, so ties keep the node scored first in post-order.
    if(lsize > max_score) {
      max_score = lsize;
      best_node[0] = node;
    }

    return max_score;
  }

  /**
   * Runs a depth-first search from {@code root}, collects the tree edges that lead into the node being
   * visited, passes each of them to {@link Graph#reverseEdge} and returns them, so every tree edge
   * then points away from root.
   * 
   * @param g the graph to search.
   * @param root the node to start the search at.
   * @return the collected edges.
   */
  public static EdgeList pathTo(Graph g, Node root) {

    final EdgeList list = new EdgeList();

    DepthFirstSearch search = new DepthFirstSearch() {

      protected void onEdgeTraversed(Edge e, Node node, boolean pre) {

        // Kept only in the pre phase when the edge leaves the visited node; addFirst reverses
        // discovery order.
        if(pre && e.getSource() == node) {
          list.addFirst(e);
        }
      }
    };

    search.setReuseEdges(false);

    search.searchFrom(g, root);

    EdgeCursor pcur = list.cursor();

    // The returned list is the only record of which edges were reversed.
    while(pcur.hasNext()) {
      Edge e = pcur.currentNode();
      g.reverseEdge(e);
      pcur.next();
    }

    return list;
  }

  /**
   * Collects all descendant nodes of a given node into a node list.
   * 
   * @param node the root node to collect descendants from.
   * @param list node list to add collected descendants to.
   */
  private static void collectDescendants(Node node, EdgePath list) {

    // No visited check: each descendant needs a single parent and no cycle may be reachable, or
    // nodes repeat or recursion never ends.
    Segment children = node.children();

    while(children.hasNext()) {

      Node child = children.getHead();

      list.addLast(child);

      collectDescendants(child, list);

      children.next();
    }
  }

  /**
   * Finds the node where the paths from the nodes of {@code sgroup} towards {@code node} meet.
   * 
   * <p>
   * Marks the path from the first group node to {@code node}, then walks from the remaining group nodes
   * until a marked node is reached.
   * </p>
   * 
   * @param g the graph to analyze for meeting nodes.
   * @param node the node all paths lead to.
   * @param parent whether to follow parent (true) or child (false) links.
   * @param sgroup node list of the path start nodes.
   * @return the meeting node, or {@code null} if {@code sgroup} is empty.
   */
  public static Node findMeetingNode(Graph g, Node node, boolean parent, EdgePath sgroup) {

    if(sgroup.size() == 0) return null;

    int[] marks = new int[g.size()];

    Segment nseg = sgroup.segment();

    Node elast = nseg.getHead();

    if(elast == node) {
      return node;
    }

    int n = 1;

    Node current = elast;

    // Marks grow along the first node's path, so a higher mark is closer to node. Every walk must
    // reach node or a marked node.
    while(current != node) {

      marks[current.getIndex()] = n++;

      current = nextOnPath(current, parent);
    }

    marks[current.getIndex()] = n;

    Node clast = nextOnPath(elast, parent);

    nseg.next();

    while(clast != node && nseg.hasNext()) {

      current = nseg.getHead();

      if(current == node) {
        return node;
      }

      // current is marked at or past clast, so clast moves one step past it.
      if(marks[current.getIndex()] >= marks[clast.getIndex()]) {
        clast = nextOnPath(current, parent);
        nseg.next();
        continue;
      }

      // Side walks are marked 1; stopping on a 1 leaves clast as is.
      while(marks[current.getIndex()] == 0) {

        marks[current.getIndex()] = 1;

        current = nextOnPath(current, parent);
      }

      if(marks[current.getIndex()] != 1) {

        // Path f→x→y→node is marked 1 to 4; a walk first hitting y (3) moves clast from x (2) to
        // y.
        if(marks[current.getIndex()] > marks[clast.getIndex()]) {
          clast = current;
        }
      }

      nseg.next();
    }

    return clast;
  }

  /** Follows the last incoming edge to its source, or the first outgoing edge to its target. */
  private static Node nextOnPath(Node node, boolean parent) {
    // firstOutEdge gives null without out-edges, as the loops above expect, so such a node throws
    // NullPointerException here.
    return parent ? node.lastInEdge().getSource() : node.firstOutEdge().getTarget();
  }

  /**
   * Stores the height of every node of the tree below the root node.
   * 
   * @param g the graph to compute scores for.
   * @param amap accessor for storing computed scores.
   */
  public static void scoreNodes(Graph g, AttributeAccessor amap) {

    Node root = findRootNode(g);

    assignHeight(root, amap);
  }

  /**
   * Stores the subtree size of every node of the tree below the root node.
   */
  public static void assignDepths(Graph g, AttributeAccessor amap) {

    Node root = findRootNode(g);

    assignDepth(root, amap);
  }

  private static int assignDepth(Node root, AttributeAccessor amap) {

    // A leaf stores 1, a centre of three leaves stores 4; a node under two parents counts in both.
    int h = 1;

    Edge e_prev = root.firstOutEdge();

    while(e_prev != null) {

      Node node = e_prev.getTarget();

      h += assignDepth(node, amap);

      e_prev = e_prev.getNextOut();
    }

    amap.setValue(root, h);

    // return subtree size to include in parent's computation
    return h;
  }

  /**
   * Recursively assigns heights to nodes in a subtree.
   * 
   * @param root the root node to start height calculation from.
   * @param amap accessor for storing computed heights.
   * @return the height value for the root node.
   */
  private static int assignHeight(Node root, AttributeAccessor amap) {

    int h = 0;

    Edge e_prev = root.firstOutEdge();

    while(e_prev != null) {

      Node node = e_prev.getTarget();

      h = Math.max(h, assignHeight(node, amap));

      e_prev = e_prev.getNextOut();
    }

    // On a path a→b→c, c stores 1, b 2 and a 3.
    amap.setValue(root, h + 1);

    // return max height to include in parent's computation
    return h + 1;
  }
}
