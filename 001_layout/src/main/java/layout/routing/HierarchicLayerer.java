package layout.routing;

import java.util.HashMap;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.DirectionSink;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.dominators.Acyclic;
import app.dominators.Connectivity;
import app.dominators.NetworkChecks;
import app.dominators.RankingFacade;
import app.labellayout.LabelList;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.util.Accessors;
import app.util.ComponentFilter;
import app.util.GraphPruner;
import app.util.Log;

/**
 * Layerer implementation that allows to constrain the layers to which nodes
 * are to be assigned. The actual "Layering" is delegated to a node layerer.
 */

public class HierarchicLayerer implements PathSelector {


  /**
   * Returns the layerer used internally.
   *
   * @return The internal layerer
   */
  public PathSelector getLayerer() {
    return layerer;
  }

  /**
   * Sets the layerer used internally.
   *
   * @param an_layerer the layerer
   */
  public void setLayerer(PathSelector an_layerer) {
    // This layerer layers the constraint graph and, when no constraints or edge weights are given,
    // each component of the input graph.
    layerer = an_layerer;
  }

  /**
   * Creates an instance of this class with a given layerer to be used
   * internally.
   *
   * @param a_layerer the layerer
   */
  public HierarchicLayerer(PathSelector a_layerer) {
    layerer = a_layerer;
  }

  /**
   * Creates an instance of this class that uses a {@link DefaultLayerer}
   * internally, set to layering mode 2.
   *
   * @see DefaultLayerer
   */
  public HierarchicLayerer() {
    // The cast holds because this() has just installed a DefaultLayerer; setLayerer may replace it
    // later.
    this(new DefaultLayerer());
    ((DefaultLayerer) layerer).setLayeringMode((byte) 2);
  }

  /**
   * Returns whether compaction is turned on. With compaction on, the
   * artificial split nodes are not replaced by direct edges after the
   * first layering.
   *
   * @return the current compaction mode.
   */
  public boolean getCompact() {
    return compact;
  }

  /**
   * Turns compaction on or off.
   *
   * @param newValue whether to turn compaction on.
   */
  public void setCompact(boolean newValue) {
    this.compact = newValue;
  }

  /**
   * Implementation of the interface method.
   */
  public int selectPaths(LayoutGraph graph, AttributeAccessor layerDP,
                         EdgeList reversedEdges) {
    constraintGraph = new LabelList();
    // The factory registers a provider that returns its constraint map; it is read back here with
    // MEMENTO_KEY. Without that provider constraintMap is null and every node counts as
    // unconstrained.
    DataMap2 tempDP = graph.getDataProvider(ConstraintFactory.MEMENTO_KEY);
    if (tempDP != null) {
      constraintMap =
        (DataMap2) tempDP.get(ConstraintFactory.MEMENTO_KEY);
    } else {
      constraintMap = null;
    }
    DataMap2 nodeIdDP = graph.getDataProvider(LayoutListener.NODE_ID_KEY);
    originalNodes = new HashMap();
    edgeWeightKey = graph.getDataProvider(HierarchicLayerer.EDGE_WEIGHTS_KEY);
    nodeMap = graph.createNodeMap();
    nodeGroups = constraintGraph.createNodeMap();
    // weightSum starts from 0 on every call; createConstraints and collectEdges raise it before
    // addSplitEdge uses it.
    weightSum = 0;

    // Constraint keys and targets are node ids when NODE_ID_KEY is present and the nodes
    // themselves otherwise; originalNodes turns either form back into a node of this graph. With
    // duplicate ids the later node wins.
    if (nodeIdDP != null) {
      for (Segment nitms = graph.nodes(); nitms.ok(); nitms.next()) {
        Node n = nitms.currentNode();
        Object originalId = nodeIdDP.get(n);
        originalNodes.put(originalId, n);
      }
    } else {
      for (Segment nitms = graph.nodes(); nitms.ok(); nitms.next()) {
        Node n = nitms.currentNode();
        originalNodes.put(n, n);
      }
    }

    createConstraints(graph);

    int result;
    // Either constraints or EDGE_WEIGHTS_KEY switches to the constraint path; with neither, the
    // internal layerer runs once per component.
    if (constraintsUnused && edgeWeightKey == null) {
      // no constraint set
      graph.disposeNodeMap(nodeMap);
      result = layerByComponents(graph, layerDP, reversedEdges);
    } else {
      // This runs after createConstraints and before any input edge enters the constraint graph,
      // so only constraint edges are checked.
      checkAcyclic();
      buildConstraintGraph(graph);
      collectEdges(graph);
      result = layerWithCompaction(graph, layerDP);
      // The first layering still contains split nodes. Without compaction they are replaced by
      // direct edges that keep the relative order found so far, and the graph is layered again.
      if (!compact) {
        insertConstraintNodes(graph, layerDP);
        result = layerWithCompaction(graph, layerDP);
      }
      // Runs after the last layering so back edges are judged against the final layer numbers.
      addReversedEdges(graph, layerDP, reversedEdges);
      graph.disposeNodeMap(nodeMap);
      originalNodes.clear();
    }
    return result;
  }

  /**
   * Removes the artificial split nodes from the constraint graph and
   * connects their two endpoints directly, directed according to the
   * current layering. Endpoints that share a layer are ordered by a
   * topological sort of the constraint graph.
   */
  private void insertConstraintNodes(
    LayoutGraph graph, AttributeAccessor layerDP) {

    EdgePath removedNodes = new EdgePath();
    int addedConstraintCount = 0;

    // Both endpoints are recorded before any split node is removed, because removing a node also
    // removes the edges that lead to its endpoints.
    HashMap sgnmap = new HashMap();
    HashMap tgnmap = new HashMap();
    Segment nc;
    for (nc = constrainedNodes.nodes(); nc.ok(); nc.next()) {
      Node onNode = nc.currentNode();
      Segment ec = onNode.successors();
      Node sourceOriginalNode = ec.currentNode();
      ec.next();
      Node targetOriginalNode = ec.currentNode();
      sgnmap.put(onNode, sourceOriginalNode);
      tgnmap.put(onNode, targetOriginalNode);
    }

    for (nc = constrainedNodes.nodes(); nc.ok(); ) {
      Node removedNode = nc.currentNode();
      constraintGraph.removeNode(removedNode);
      nc.next();
    }

    for (nc = constrainedNodes.nodes(); nc.ok(); nc.next()) {
      Node ignoreableNode = nc.currentNode();
      Node sourceOriginalNode = (Node) sgnmap.get(ignoreableNode);
      Node targetOriginalNode = (Node) tgnmap.get(ignoreableNode);
      // layerWithCompaction gives every input node in a group the same layer, so the first member
      // stands for the whole group.
      int sourceLayer =
        layerDP.getInt(((EdgePath) nodeGroups.get(sourceOriginalNode)).getFirstNode());
      int targetLayer =
        layerDP.getInt(((EdgePath) nodeGroups.get(targetOriginalNode)).getFirstNode());

      // A pair on different layers becomes a direct edge from the upper to the lower node whose
      // minimum length keeps the current distance. Example: layers 2 and 5 give minimum length 3.
      // Pairs that shared a layer wait until a topological order exists.
      if (sourceOriginalNode != targetOriginalNode) {
        if (sourceLayer == targetLayer) {
          removedNodes.add(ignoreableNode);
        } else if (sourceLayer < targetLayer) {
          if (sourceOriginalNode.getEdgeTo(targetOriginalNode)
            == null) {
            Edge e = constraintGraph.createEdge(
              sourceOriginalNode, targetOriginalNode);
            minLengths.setInt(e, targetLayer - sourceLayer);
            weights.setInt(e, 1);
            addedConstraintCount++;
          }
        } else {
          if (sourceOriginalNode.getEdgeFrom(targetOriginalNode)
            == null) {
            Edge e = constraintGraph.createEdge(
              targetOriginalNode, sourceOriginalNode);
            minLengths.setInt(e, sourceLayer - targetLayer);
            weights.setInt(e, 1);
            addedConstraintCount++;
          }
        }
      }
    }

    // rankMap holds positions in a topological order of the constraint graph, including the edges
    // just added; they are not layer numbers. They only choose the direction between endpoints
    // that shared a layer.
    AttributeAccessor rankMap = constraintGraph.createNodeMap();
    Acyclic.mapPositions(
      Acyclic.topologicalSort(constraintGraph),
      rankMap);
    for (nc = removedNodes.nodes(); nc.ok(); nc.next()) {
      Node ignoreableNode = nc.currentNode();

      Node sourceOriginalNode = (Node) sgnmap.get(ignoreableNode);
      int sourceLayer = rankMap.getInt(sourceOriginalNode);

      Node targetOriginalNode = (Node) tgnmap.get(ignoreableNode);
      if (sourceLayer <= rankMap.getInt(targetOriginalNode))
      {
        if (sourceOriginalNode.getEdgeTo(targetOriginalNode)
          == null) {
          Edge e = constraintGraph.createEdge(
            sourceOriginalNode, targetOriginalNode);
          minLengths.setInt(e, 1);
          // Minimum length 1 pushes endpoints that shared a layer at least one layer apart in the
          // next layering, and weight 100 pulls them to stay adjacent.
          weights.setInt(e, 100);
          addedConstraintCount++;
        }
      } else {
        if (sourceOriginalNode.getEdgeFrom(targetOriginalNode)
          == null) {
          Edge e = constraintGraph.createEdge(
            targetOriginalNode, sourceOriginalNode);
          minLengths.setInt(e, 1);
          weights.setInt(e, 100);
          addedConstraintCount++;
        }
      }
    }

    constraintGraph.disposeNodeMap(rankMap);
  }

  private void reportLayering(
    LayoutGraph graph, AttributeAccessor layerDP, EdgeList reversedEdges) {
    for (Segment nitms = graph.nodes(); nitms.ok(); nitms.next()) {
      Node n = nitms.currentNode();
      Log.log(3, "Node: " + n + ": Layer " + layerDP.getInt(n));
    }
    Log.log(2, "Number of reversed edges: " + reversedEdges.size() +
      " <-> " + ((reversedEdges.size() * 100) / graph.edgeCount()) + "%");
    int sum = 0;
    for (EdgeCursor rc = reversedEdges.edges(); rc.ok(); rc.next()) {
      Edge e = rc.currentNode();
      int l = layerDP.getInt(e.getTarget()) -
        layerDP.getInt(e.getSource());
      sum += l;
    }
    Log.log(2, "Total length of reversed edges: " + sum
      + " Avg:  " + ((double) sum / reversedEdges.size()));
  }

  private void addReversedEdges(
    LayoutGraph graph,
    AttributeAccessor layerDP,
    EdgeList reversedEdges) {

    reversedEdges.addAll(
      EdgeReversal.reverseBackEdges(graph, layerDP));

  }

  /**
   * Collect the edges of the original graph and add them as constraints to
   * the constraint graph.
   */
  private void collectEdges(LayoutGraph graph)
  // constraintGraph essentially is the graph with all the constraints
  // collected up to now
  {
    constrainedNodes = new EdgePath();

    // weightSum already holds one per BELOW and LAYER constraint. Adding the edge count plus 10
    // makes it larger than the total weight of all input edges when each weighs 1. Example: 20
    // edges and 3 such constraints give 33.
    weightSum += graph.edgeCount() + 10;

    for (EdgeCursor ec = horizontalEdges.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.currentNode();
      addEdgeConstraint((Node) nodeMap.get(edge.getSource()),
        (Node) nodeMap.get(
          edge.getTarget()),
        edge, false);
    }
    for (EdgeCursor ec = verticalEdges.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.currentNode();
      addEdgeConstraint((Node) nodeMap.get(edge.getSource()),
        (Node) nodeMap.get(
          edge.getTarget()),
        edge, true);
    }
  }

  /**
   * Add a constraint concerning given nodes.
   */
  private void addEdgeConstraint(
    Node source, Node target, Edge mergeEdge,
    boolean eitherDirection) {
    int sourceLayer = layerIndex.getInt(source);
    int targetLayer = layerIndex.getInt(target);
    // Split edges run through a new node, so this finds only constraint edges already joining the
    // pair, never an earlier split of it. Duplicate input edges therefore each get their own split
    // node. An existing constraint edge only takes the larger of the two weights, with 1 used when
    // EDGE_WEIGHTS_KEY is absent.
    Edge parallel = source.getEdge(target);
    if (parallel != null) {
      // keep the larger weight on the existing edge
      int newWeight =
        Math.max(
          (edgeWeightKey == null) ? 1 : edgeWeightKey.getInt(
            mergeEdge),
          weights.getInt(parallel));
      weights.setInt(parallel, newWeight);
    } else {
      if (source == target) {
        // both endpoints map to the same node: nothing to constrain
      } else {
        if (sourceLayer < targetLayer) {
          // source already above target: keep the direction
          addSplitEdge(source, target, mergeEdge, false, false);
        } else {
          if (sourceLayer == targetLayer) {
            // equal layers: both endpoints may stay on one layer
            addSplitEdge(source, target, mergeEdge, true, true);
          } else {
            // reverse orientation of edge
            addSplitEdge(target, source, mergeEdge, false, true);
          }
        }
      }
    }
  }

  /**
   * Split the given edge which connects two nodes into two edges carrying an
   * "artificial" node in order to be able to constrain the relative positions
   * of the two nodes even if they should not be placed on different layers.
   *
   * @param topDown whether both new edges get minimum length 0 and the
   *                large weight, so that both nodes may share a layer
   */
  private void addSplitEdge(
    Node source, Node target, Edge mergeEdge, boolean topDown,
    boolean arbitrary) {
    Node on = constraintGraph.createNode();
    constrainedNodes.add(on);
    // The source edge is created before the target edge; insertConstraintNodes reads the
    // successors back in this order to tell source from target.
    final Edge se = constraintGraph.createEdge(on, source);

    int minLength = 1;
    int weight = (edgeWeightKey == null) ? 1 : edgeWeightKey.getInt(
      mergeEdge);

    // An edge u to v with minimum length L asks the ranking for rank(v) >= rank(u) + L. Minimum 0
    // and the heavy weightSum pull the split node onto the source's layer, so the target lands at
    // least one layer below the source unless stronger constraints outweigh it. Example: a source
    // on layer 3 puts the split node on 3 and the target on 4 or lower.
    weights.setInt(se, weightSum);
    minLengths.setInt(se, 0);
    final Edge te = constraintGraph.createEdge(on, target);
    // With topDown both edges have minimum 0 and the heavy weight, so the split node sits at the
    // upper endpoint and every layer between source and target costs weightSum. This pulls the
    // pair toward one layer without forcing it.
    weights.setInt(te, topDown ? weightSum : weight);
    minLengths.setInt(te, topDown ? 0 : minLength);
  }

  /**
   * Create the internal constraint graph based on the input graph and the
   * constraints to apply.
   * This method will also layer the created graph.
   */
  private void buildConstraintGraph(Graph graph) {
    layerIndex = constraintGraph.createNodeMap();
    verticalEdges = new EdgeList();
    horizontalEdges = new EdgeList();

    AttributeAccessor componentIndexDP =
      constraintGraph.createNodeMap();

    EdgeList reversedEdges = new EdgeList();
    EdgeList phaseEdges = new EdgeList();

    // temporarily hide the edges of the top and bottom node
    GraphPruner destructor = new GraphPruner(constraintGraph);
    if (topNode != null) {
      destructor.removeElements(topNode.edges());
    }
    if (bottomNode != null) {
      destructor.removeElements(bottomNode.edges());
    }
    // remember partition into subgraphs
    Connectivity.labelComponents(constraintGraph,
      componentIndexDP);

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.currentNode();
      Node source = (Node) nodeMap.get(e.getSource());
      Node target = (Node) nodeMap.get(e.getTarget());
      if (source == target) {
        // both endpoints map to the same node: ignore
      } else {
        int sourceComponent = componentIndexDP.getInt(source);
        int targetComponent = componentIndexDP.getInt(target);

        // Input edges are added only so the internal layerer sees the graph's structure; they and
        // the chain edges are removed right after layering.
        Edge pe = constraintGraph.createEdge(source, target);

        phaseEdges.add(pe);

        // Components here come from constraint edges alone, so vertical edges join nodes that no
        // constraint ties together.
        if (sourceComponent != targetComponent) {
          verticalEdges.add(e);
        } else {
          horizontalEdges.add(e);
        }
      }
    }

    // connect the components; the added edges are removed again afterwards
    EdgeList fakeEdges =
      Connectivity.connectComponentChain(constraintGraph);
    phaseEdges.addAll(fakeEdges);

    // layer graph (constraints, and fakeedges!)
    int layerCount =
      layerer.selectPaths(constraintGraph, layerIndex, reversedEdges);
    // reverse edges back
    EdgeCursor rec;
    // The layerer may reverse edges, constraint edges included. Reversing them back restores the
    // given directions before the temporary edges are removed.
    for (rec = reversedEdges.edges(); rec.ok(); rec.next()) {
      Edge re = rec.currentNode();
      constraintGraph.reverseEdge(re);
    }
    for (rec = phaseEdges.edges(); rec.ok(); rec.next()) {
      constraintGraph.removeEdge(rec.currentNode());
    }
    destructor.flushAll();
    // This overrides the layer the top and bottom nodes received while their edges were hidden:
    // the top node gets -1 and the bottom node gets layerCount + 1.
    if (topNode != null) {
      layerIndex.setInt(topNode, -1);
    }
    if (bottomNode != null) {
      layerIndex.setInt(bottomNode, layerCount + 1);
    }
    constraintGraph.disposeNodeMap(componentIndexDP);
  }

  /**
   * Apply layering to the constraint layers.
   * <p/>
   * The algorithm is as follows:
   * <ul>
   * <li>Layer all subcomponents of the constraint graph.
   * <li>Layer all nodes of the graph in the layers just assigned with
   * a layerer that uses the given layers.
   * </ul>
   *
   * @param graph   the input graph
   * @param layerDP layer output
   * @return the number of layers
   */
  private int layerWithCompaction(
    LayoutGraph graph, AttributeAccessor layerDP) {
    // rank the constraint graph by weights and minimum lengths
    AttributeAccessor localLayerDP =
      constraintGraph.createNodeMap();
    AttributeAccessor newLayerIndex = graph.createNodeMap();
    AttributeAccessor componentIndexDP =
      constraintGraph.createNodeMap();
    int count = Connectivity.labelComponents(constraintGraph,
      componentIndexDP);
    final ComponentFilter cdpl =
      new ComponentFilter(
        constraintGraph, componentIndexDP);
    // Each component of the constraint graph is ranked on its own through the component filter,
    // using weights and minimum lengths.
    for (int i = 0; i < count; ++i) {
      cdpl.select(new Integer(i));
      RankingFacade.rank(
        constraintGraph, localLayerDP, weights, minLengths);
      for (Segment nitms = constraintGraph.nodes(); nitms.ok(); nitms.next()) {
        Node n = nitms.currentNode();
        int newLayer = localLayerDP.getInt(n);
        // Split nodes have no group and are skipped. A constraint node's rank goes to every input
        // node merged into it.
        EdgePath nodeList = (EdgePath) nodeGroups.get(n);
        if (nodeList != null) {
          for (Segment nitms2 = nodeList.nodes(); nitms2.ok(); nitms2.next()) {
            newLayerIndex.setInt(nitms2.currentNode(), newLayer);
          }
        }
      }
    }
    // The ranks collected for all components become the final layers in layerDP, and the returned
    // count is the method's result.
    int layerCount =
      new GivenLayersLayerer().assignLayers(
        graph, newLayerIndex, layerDP);
    graph.disposeNodeMap(newLayerIndex);

    constraintGraph.disposeNodeMap(localLayerDP);
    constraintGraph.disposeNodeMap(componentIndexDP);
    cdpl.release();
    return layerCount;
  }

  /**
   * Do a standard layering of the graph. This method handles graphs with
   * unconnected components by handling one component at a time.
   */
  private int layerByComponents(
    LayoutGraph graph, AttributeAccessor layerDP, EdgeList reversedEdges) {
    AttributeAccessor componentDP = graph.createNodeMap();
    int count = Connectivity.labelComponents(graph, componentDP);
    ComponentFilter cdpl =
      new ComponentFilter(graph, componentDP);
    int maxLayer = 0;
    // All components write into the same layerDP and reversedEdges. The result is the largest
    // layer count of any component, not their sum.
    for (int i = 0; i < count; ++i) {
      cdpl.select(new Integer(i));
      maxLayer = Math.max(
        maxLayer, layerer.selectPaths(graph, layerDP, reversedEdges));
    }
    cdpl.release();
    graph.disposeNodeMap(componentDP);
    return maxLayer;
  }

  /**
   * Throws an exception if the constraints yield circular constraints.
   */
  protected void checkAcyclic() {
    // A cycle of constraint edges cannot be satisfied. Example: A at least one layer below B
    // together with B at least one layer below A.
    if (!NetworkChecks.isAcyclic(constraintGraph)) {
      throw new IllegalArgumentException("Circular constraints detected");
    }
  }

  private void createConstraints(LayoutGraph graph)
  // constraintGraph = topology to constrain
  // nodeMap = input node to constraint graph node mapping
  // nodeGroups = List of input nodes mapped to a constraint graph node

  {
    DataMap isInPlace = constraintGraph.createEdgeMap();
    weights = constraintGraph.createEdgeMap();
    minLengths = constraintGraph.createEdgeMap();
    DataMap2 nodeIdDP = graph.getDataProvider(LayoutListener.NODE_ID_KEY);

    EdgeList onPlaceEdges = new EdgeList();

    // layer constraints mapped to node objects
    AttributeAccessor bottomOnLayer = constraintGraph.createNodeMap();
    AttributeAccessor topOnLayer = constraintGraph.createNodeMap();
    AttributeAccessor ignoredNodes = constraintGraph.createNodeMap();

    topNode = null;
    bottomNode = null;

    // Every input node gets a constraint node, constrained or not, so every input node later
    // receives a layer.
    for (Segment nitms = graph.nodes(); nitms.ok(); nitms.next()) {
      Node n = nitms.currentNode();
      Node freshMappedNode = mapNode(n);

      if (constraintMap != null) {
        DoublyLinkedList constraints =
          (DoublyLinkedList) constraintMap.get(
            nodeIdDP != null ? nodeIdDP.get(n) : n);
        if (constraints != null) {
          constraintsUnused = false;

          for (Cursor c = constraints.cursor(); c.ok(); c.next()) {
            final Object o = c.current();

            if (o instanceof Constraint) {
              Constraint constraint = (Constraint) o;
              Node target = null;

              // A target id with no node in this graph maps to null, which drops BELOW, LAYER and
              // SAME constraints. ABOVE and BOTTOM carry no target.
              Object targetId = ((Constraint) o).getTarget();
              target = mapNode(
                (Node) originalNodes.get(targetId));

              switch (constraint.getKind()) {
                case Constraint.KIND_BELOW:
                  if (freshMappedNode != null && target != null) {
                    int delta = constraint.getDelta();
                    // Minimum delta with weight 0 keeps the target at least delta layers below
                    // this node, with no pull to keep the two close.
                    Edge e = constraintGraph.createEdge(freshMappedNode, target);
                    minLengths.setInt(e, delta);
                    weights.setInt(e, 0);
                    weightSum++;
                  }
                  break;
                case Constraint.KIND_ABOVE:
                  if (freshMappedNode != null) {
                    // The first node with this kind becomes topNode. Later ones get an in-place
                    // edge to it and are merged into it below.
                    if (topNode == null) {
                      topNode = freshMappedNode;
                    } else {
                      Edge e = constraintGraph.createEdge(
                        freshMappedNode, topNode);
                      onPlaceEdges.add(e);
                      isInPlace.setBool(e, true);
                    }
                    topOnLayer.setBool(freshMappedNode, true);
                  }
                  break;
                case Constraint.KIND_BOTTOM:
                  if (freshMappedNode != null) {
                    if (bottomNode == null) {
                      bottomNode = freshMappedNode;
                    } else {
                      Edge e = constraintGraph.createEdge(
                        freshMappedNode, bottomNode);
                      onPlaceEdges.add(e);
                      isInPlace.setBool(e, true);
                    }
                    bottomOnLayer.setBool(freshMappedNode, true);
                  }


                  break;
                case Constraint.KIND_LAYER:
                  if (freshMappedNode != null && target != null) {
                    int delta = constraint.getDelta();
                    // The edge points the other way: this node lies at least delta layers below
                    // the target, and the constraint's weight (0 unless given) pulls toward
                    // exactly delta.
                    Edge e = constraintGraph.createEdge(target, freshMappedNode);
                    minLengths.setInt(e, delta);
                    weights.setInt(e, constraint.getWeight());
                    weightSum++;
                  }
                  break;
                // The in-place edge later merges both nodes into one constraint node, so they
                // always share a layer.
                case Constraint.KIND_SAME:
                  if (freshMappedNode != null && target != null) {
                    Edge e = constraintGraph.createEdge(
                      freshMappedNode, target);
                    onPlaceEdges.add(e);
                    isInPlace.setBool(e, true);
                  }
                  break;
                default:
                  break;
              }
            }
          }
        }
      }
    }

    // add reasonable layer constraints
    if (topNode != null) {
      // Every node not marked for the top layer must lie at least one layer below topNode, and
      // weight 0 adds no pull. Marked nodes are merged into topNode, so they get no edge.
      for (Segment nits = constraintGraph.nodes(); nits.ok(); nits.next()) {
        Node n = nits.currentNode();
        if (topOnLayer.getBool(n) || ignoredNodes.getBool(n)) {
          // do nothing
        } else {
          Edge e = constraintGraph.createEdge(topNode, n);
          minLengths.setInt(e, 1);
          weights.setInt(e, 0);
        }
      }
    }

    if (bottomNode != null) {
      for (Segment nits = constraintGraph.nodes(); nits.ok(); nits.next()) {
        Node n = nits.currentNode();
        if (bottomOnLayer.getBool(n) || ignoredNodes.getBool(n)) {
          // do nothing
        } else {
          Edge e = constraintGraph.createEdge(n, bottomNode);
          minLengths.setInt(e, 1);
          weights.setInt(e, 0);
        }
      }
    }

    // merge nodes from on place edges
    for (EdgeCursor ec = onPlaceEdges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.currentNode();
      Node source = e.getSource();
      Node target = e.getTarget();
      constraintGraph.removeEdge(e);
      if (source == target && isInPlace.getBool(e)) {
        // a node constrained to itself needs no merge
      } else {
        // The edge lists are copied first because changeEdge alters the adjacency being iterated.
        // Later in-place edges that touch target are moved to source here, so they stay valid when
        // reached; one may turn into a self-loop, which the check above skips.
        for (EdgeCursor outEdges = new EdgeList(target.outEdges()).edges();
             outEdges.ok(); outEdges.next()) {
          Edge et = outEdges.currentNode();
          constraintGraph.changeEdge(et, source, et.getTarget());
          // preserve edge, retargeting to merge node
        }
        for (EdgeCursor inEdges = new EdgeList(target.inEdges()).edges();
             inEdges.ok(); inEdges.next()) {
          Edge et = inEdges.currentNode();
          constraintGraph.changeEdge(et, et.getSource(), source);
          // preserve edge, retargeting to merge node
        }
        EdgePath targetList = (EdgePath) nodeGroups.get(target);
        EdgePath sourceList = (EdgePath) nodeGroups.get(source);
        if (targetList != null) {
          for (Segment nodesInGroup = targetList.nodes();
               nodesInGroup.ok(); nodesInGroup.next()) {
            Node nodeInGroup = nodesInGroup.currentNode();
            // Group lists and nodeMap move together, so every input node of target now maps to
            // source and is layered with it.
            sourceList.add(nodeInGroup); // group lists merged
            nodeMap.set(nodeInGroup, source);
          }
        }
        // now remove merged node from constraintGraph;
        // if target was the top or bottom node, source takes its place

        if (target == bottomNode) {
          bottomNode = source;
        }
        if (target == topNode) {
          topNode = source;
        }

        constraintGraph.removeNode(target);
      }
    }
    // get rid of the redundant data storage
    constraintGraph.disposeEdgeMap(isInPlace);
    constraintGraph.disposeNodeMap(bottomOnLayer);
    constraintGraph.disposeNodeMap(ignoredNodes);
    constraintGraph.disposeNodeMap(topOnLayer);
  }

  /**
   * Returns the constraint graph node of the given input node, creating it
   * if needed.
   */
  private Node mapNode(Node n) {
    // A null result lets callers skip constraints whose target is unknown.
    if (n == null) {
      return null;
    } else {
      // n is a node of the input graph
      Node nNew = (Node) nodeMap.get(n);
      if (nNew == null) {
        nNew = constraintGraph.createNode();
        nodeMap.set(n, nNew);
        EdgePath nodeGroup = new EdgePath();
        nodeGroup.add(n);
        nodeGroups.set(nNew, nodeGroup);
      }
      return nNew;
    }
  }

  private PathSelector layerer = new DefaultLayerer();
  private Node topNode;

  /**
   * Represents a constraint to a source node that can be used with the layerer.
   */
  private static class Constraint {

    /**
     * Kind for layer constraints: The source is placed on the same layer as
     * the target.
     */
    private static final byte KIND_SAME = 0;

    /**
     * Kind for layer constraints: The target is placed at least delta layers
     * below the source.
     */
    private static final byte KIND_BELOW = -1;

    /**
     * Kind for layer constraints: The source is placed at least delta layers
     * below the target.
     */
    private static final byte KIND_LAYER = 1;

    /**
     * Kind for layer constraints: The source is placed above every other
     * node.
     */
    private static final byte KIND_ABOVE = 2;

    /**
     * Kind for layer constraints: The source is placed below every other
     * node.
     */
    private static final byte KIND_BOTTOM = -2;

    /**
     * Holds one of the KIND values; createConstraints ignores any other value.
     */
    private byte kind;
    /**
     * The node to which this constraint is aimed at the source attaching this
     * constraint.
     */
    private Object target;
    /**
     * The number of layers that have to be used with this constraint.
     */
    private int delta;

    public int getWeight() {
      return weight;
    }

    public byte getKind() {
      return kind;
    }

    /**
     * Only KIND_LAYER uses this weight. KIND_BELOW edges always get weight 0.
     */
    private int weight = 0;

    /**
     * Creates a constraint for source.
     *
     * @param kind   the kind of constraint: one of
     *               {@link Constraint#KIND_SAME},
     *               {@link Constraint#KIND_BELOW},
     *               {@link Constraint#KIND_LAYER},
     *               {@link Constraint#KIND_ABOVE} or
     *               {@link Constraint#KIND_BOTTOM}
     * @param target the target node to which source should be constrained
     * @param delta  the minimum layer delta
     */
    public Constraint(
      byte kind, Object target, int delta) {
      this(kind, target, delta, 0);
    }

    /**
     * Creates a constraint for source.
     *
     * @param kind   the kind of constraint: one of
     *               {@link Constraint#KIND_SAME},
     *               {@link Constraint#KIND_BELOW},
     *               {@link Constraint#KIND_LAYER},
     *               {@link Constraint#KIND_ABOVE} or
     *               {@link Constraint#KIND_BOTTOM}
     * @param target the target node to which source should be constrained
     * @param delta  the minimum layer delta
     * @param weight the weight of the constraint edge
     */
    public Constraint(
      byte kind, Object target, int delta, int weight) {
      this.target = target;
      this.delta = delta;
      this.kind = kind;
      this.weight = weight;
    }

    /**
     * Returns the target node to which source should be layered
     *
     * @return the target node
     */
    public Object getTarget() {
      return target;
    }

    /**
     * Returns the desired minimum layer delta for the source
     * to the target node
     *
     * @return the minimum layer delta
     */
    public int getDelta() {
      return delta;
    }
  }


  /**
   * Edges whose endpoints lie in different components of the constraint
   * graph.
   */
  private EdgeList verticalEdges;
  /**
   * Edges whose endpoints lie in the same component of the constraint graph.
   */
  private EdgeList horizontalEdges;
  /**
   * Node placed below all other nodes, if any.
   */
  private Node bottomNode;

  /**
   * An edge data provider with int weights for input edges; when it is null, every input edge
   * weighs 1. Its presence alone selects the constraint path.
   */
  private DataMap2 edgeWeightKey;

  /**
   * A lookup from node id, or from the node itself without NODE_ID_KEY, to the input node. It is
   * rebuilt on each call.
   */
  private HashMap originalNodes;

  /**
   * Maps each node of the input graph to its node in the constraint graph.
   */
  private AttributeAccessor nodeMap;
  /**
   * Constrained "artificial" nodes
   */
  private EdgePath constrainedNodes;

  private LayoutGraph constraintGraph;
  /**
   * createConstraints sets this to false as soon as any node has a constraint list.
   */
  private boolean constraintsUnused = true;

  private DataMap weights;
  private DataMap minLengths;

  /**
   * Maps each constraint graph node to the list of input nodes that have
   * been merged into it.
   */
  private AttributeAccessor nodeGroups;
  /**
   * Holds the layers from buildConstraintGraph, which addEdgeConstraint reads to orient split
   * edges.
   */
  private AttributeAccessor layerIndex;
  private DataMap2 constraintMap;
  public static final String EDGE_WEIGHTS_KEY =
    "y.layout.hierarchic.ConstraintLayerer.EDGE_WEIGHTS_DPKEY";
  /**
   * This is the heavy weight on split-node edges; collectEdges explains its value.
   */
  private int weightSum;
  private boolean compact;

  /**
   * Creates layer constraints for the nodes of a graph.
   */
  public static interface ConstraintFactory {


    /**
     * Data provider key under which the constraint memento of a graph is
     * registered.
     */
    public static final Object MEMENTO_KEY = createMementoKey();

        /**
         * @return key object suitable for use as a look up key
         * @see #MEMENTO_KEY
         */
        static Object createMementoKey() {
            return "y.layout.hierarchic.ConstraintLayerer.ConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY";
        }

        /**
         * Returns the memento that holds the constraints of each node.
         * It is registered at the graph under
         * {@link ConstraintFactory#MEMENTO_KEY}.
         *
         * @return the memento
         */
    public Object getMemento();

    /**
     * Removes the memento registration from the graph and releases the
     * memento.
     */
    public void dispose();

    /**
     * Places source at least one layer below target.
     *
     * @param target the node above source
     * @param source the constrained node
     */
    public void addLayerOnlyConstraint(
      Object target,
      Object source);

    /**
     * Places source at least delta layers below target.
     *
     * @param target the node above source
     * @param source the constrained node
     * @param delta  the minimum layer distance
     */
    public void addLayerConstraint(
      Object target,
      Object source,
      int delta);

    /**
     * Places source at least delta layers below target.
     *
     * @param target the node above source
     * @param source the constrained node
     * @param delta  the minimum layer distance
     * @param weight the weight of the constraint
     */
    public void addLayerRangeConstraint(
      Object target,
      Object source,
      int delta,
      int weight);

    /**
     * Places target at least one layer below source.
     *
     * @param target the node below source
     * @param source the constrained node
     */
    public void addAboveConstraint(
      Object target,
      Object source);

    /**
     * Places target at least delta layers below source.
     *
     * @param target the node below source
     * @param source the constrained node
     * @param delta  the minimum layer distance
     */
    public void addBelowConstraint(
      Object target,
      Object source,
      int delta);

    /**
     * Places target at least delta layers below source.
     *
     * @param target the node below source
     * @param source the constrained node
     * @param delta  the minimum layer distance
     * @param weight stored with the constraint
     */
    public void addBelowRangeConstraint(
      Object target,
      Object source,
      int delta,
      int weight);

    /**
     * Places source on the same layer as target.
     *
     * @param target the node whose layer source shares
     * @param source the constrained node
     */
    public void addSameLayerConstraint(
      Object target,
      Object source);

    /**
     * Places source below all other nodes.
     *
     * @param source the constrained node
     */
    public void addBottomConstraint(Object source);

    /**
     * Places source above all other nodes.
     *
     * @param source the constrained node
     */
    public void addTopConstraint(Object source);


    /**
     * Removes all constraints imposed on <em>node</em>.
     *
     * @param node object for which the constraints should be removed
     */
    public void removeConstraints(Object node);
  }

  /**
   * Default implementation of ConstraintFactory.
   */
  private static class ConstraintFactoryImpl
    implements ConstraintFactory {
    /**
     * Constructor.
     *
     * @param ownerOfGraph the graph at which the memento is registered;
     *                     may be null
     */
    public ConstraintFactoryImpl(Graph ownerOfGraph) {
      graph = ownerOfGraph;
      mementos = Accessors.create();
      if (graph != null) {
        // The registered provider hands out the mementos map, which selectPaths reads back through
        // MEMENTO_KEY. With a null graph nothing is registered here.
        graph.addDataProvider(
          ConstraintFactory.MEMENTO_KEY,
          Accessors.constant((Object) mementos));
      }
    }

    // mapping that associates objects that require a constraint to the list
    // of their constraints
    private AttributeAccessor mementos;

    public Object getMemento() {
      return mementos;
    }

    /**
     * After dispose the map is null, so adding or removing constraints throws
     * NullPointerException.
     */
    public void dispose() {
      if (graph != null) {
        graph.removeDataProvider(ConstraintFactory.MEMENTO_KEY);
        graph = null;
      }
      mementos = null;
    }

    // the graph for which to register the MEMENTO_KEY
    private Graph graph;

    /**
     * The byte values match the KIND constants: 1 is KIND_LAYER, -1 KIND_BELOW, 0 KIND_SAME, 2
     * KIND_ABOVE and -2 KIND_BOTTOM.
     */
    public void addLayerOnlyConstraint(
      Object target,
      Object source) {
      addConstraint(source, new Constraint((byte) 1, target, 1));
    }

    public void addLayerConstraint(
      Object target,
      Object source,
      int delta) {
      addConstraint(source, new Constraint((byte) 1, target, delta));
    }

    public void addLayerRangeConstraint(
      Object target,
      Object source,
      int delta,
      int weight) {
      addConstraint(
        source, new Constraint((byte) 1, target, delta,
          weight));
    }

    public void addAboveConstraint(
      Object target,
      Object source) {
      // This uses KIND_BELOW, which places the target at least one layer below the source.
      addConstraint(source, new Constraint((byte) -1, target, 1));
    }

    public void addBelowConstraint(
      Object target,
      Object source,
      int delta) {
      addConstraint(source, new Constraint(
        (byte) -1, target, delta));
    }

    public void addBelowRangeConstraint(
      Object target,
      Object source,
      int delta,
      int weight) {
      addConstraint(
        source, new Constraint((byte) -1, target, delta,
          weight));
    }

    public void addSameLayerConstraint(
      Object target,
      Object source) {
      addConstraint(source, new Constraint((byte) 0, target, 0));
    }

    public void addTopConstraint(Object source) {
      // Top and bottom constraints carry no target and delta 0.
      addConstraint(source, new Constraint((byte) 2, null, 0));
    }

    public void addBottomConstraint(Object source) {
      addConstraint(
        source, new Constraint((byte) -2, null, 0));
    }

    /**
     * Removes all constraints imposed on <em>node</em>.
     *
     * @param node object for which the constraints should be removed
     */
    public void removeConstraints(Object node) {
      // A null list makes selectPaths treat the node as unconstrained.
      mementos.set(node, null);
    }

    // appends a constraint to the constraint list of the given node
    private void addConstraint(
      final Object node,
      Constraint memento) {
      // Keys must match what selectPaths looks up: node ids when NODE_ID_KEY is present, otherwise
      // the nodes. All constraints of a node are kept in insertion order, duplicates included.
      DoublyLinkedList constraints =
        (DoublyLinkedList) mementos.get(node);
      if (constraints == null) {
        constraints = new DoublyLinkedList();
        mementos.set(node, constraints);
      }
      constraints.add(memento);
    }
  }

  public static ConstraintFactory createConstraintFactory(
    Graph ownerOfGraph) {
    return new ConstraintFactoryImpl(ownerOfGraph);
  }
}
