package app.dominators;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import app.util.Accessors;

/*
 * Assigns nodes of a graph to 'layers' based on their breadth-first-distance from a given set of
 * starting nodes.
 */
public class BfsLayering {
  /**
   * Return nodes in layers based on their breadth-first-distance from a given set of starting
   * nodes.
   */
  public static EdgePath[] bfsLayersFromNodes(final Graph graph, final EdgePath start) {
    // Create a new layer map.
    return bfsLayersTo(graph, start, Accessors.fromIntArray(new int[graph.nodeCount()]));
  }


  /**
   * Return nodes in layers based on their breadth-first-distance from the nodes selected by the
   * given map.
   * 
   * @param graph The graph.
   * @param bfsTraversal Selects the starting nodes of the layering.
   * @return the layers
   */
  public static EdgePath[] bfsLayersFromMap(final Graph graph,
      final DataMap2 bfsTraversal) {
    // Collect the starting nodes.
    return bfsLayersFromNodes(graph, new EdgePath(graph.nodes(), bfsTraversal));
  }

  /**
   * Return nodes in layers based on their breadth-first-distance from the nodes selected by the
   * given map. The layer of each node is stored in 'layerAssignment'.
   */
  public static EdgePath[] bfsLayersFromMapTo(final Graph graph,
      final DataMap2 bfsTraversal, final AttributeAccessor layerAssignment) {
    // Collect the starting nodes.
    return bfsLayersTo(graph, new EdgePath(graph.nodes(), bfsTraversal), layerAssignment);
  }

  /**
   * Return nodes in layers based on their breadth-first-distance a given set of nodes.
   */
  public static EdgePath[] assignLayers(final Graph graph, final EdgePath start,
      final AttributeAccessor layerAssignments) { return bfsLayersTo(graph, start, layerAssignments); }
  public static EdgePath[] bfsLayersTo(final Graph graph, final EdgePath start,
      final AttributeAccessor layerAssignments) {
    // Direction is ignored here, so layers follow edges both ways.
    return bfsLayersDirected(graph, start, false, layerAssignments);
  }

  /**
   * Return nodes in layers based on their breadth-first-distance a given set of nodes. If
   * 'forwardDirected' is true then the BFS search only traverses forward along edges.
   */
  public static EdgePath[] bfsLayersDirected(final Graph graph, final EdgePath start,
      final boolean forwardDirected, final AttributeAccessor layerAssignments) {
    return bfsLayersLimited(graph, start, forwardDirected, layerAssignments, 0);
  }

  /**
   * Does the same thing as bfsLayersDirected does, but if depthLimit is positive the search stops
   * once depthLimit layers have been collected.
   */
  public static EdgePath[] bfsLayersLimited(final Graph graph, final EdgePath start,
      final boolean forwardDirected, final AttributeAccessor layerAssignments,
      final int depthLimit) {
    final DoublyLinkedList layers = new DoublyLinkedList();

    // An empty graph returns no layers and leaves layerAssignments untouched.
    if (graph.isEmpty()) {
      return new EdgePath[0];
    }

    EdgePath currentLayerPath = new EdgePath();
    int layer = 0;

    // Initialize the layer map. Mark all nodes as unseen.
    final Segment nodesCursor = graph.nodes();
    while (nodesCursor.ok()) {
      // -1 marks unseen; nodes never reached keep it and appear in no layer.
      layerAssignments.setInt(nodesCursor.node(), -1);
      nodesCursor.next();
    }

    // The first step consists of setting the layer of all the starting nodes to 0.
    final Segment startingNodesCursor = start.nodes();
    // Starting nodes form layer 0; with an empty start, no layers are returned.
    while (startingNodesCursor.ok()) {
      final Node n = startingNodesCursor.node();
      layerAssignments.setInt(n, layer);
      currentLayerPath.addNode(n);
      startingNodesCursor.next();
    }

    // The second step consists of marking the neighbors of the layer 'n' with a layer of 'n+1'.
    // If neighbors have already been seen then their layer will not be updated.
    while (!currentLayerPath.isEmpty()) {
      // A layer is appended only when non-empty, so the result never ends with an empty layer.
      final EdgePath layerPath = currentLayerPath;
      layers.addLast(layerPath);

      currentLayerPath = new EdgePath();
      layer++;

      final Segment layerNodesCursor = layerPath.nodes();
      while (layerNodesCursor.ok()) {
        final Node from = layerNodesCursor.node();

        // successors follow edges forward only; neighbors use both directions.
        final Segment outgoingEdgesCursor =
          forwardDirected ? from.successors() : from.neighbors();

          while (outgoingEdgesCursor.ok()) {
            final Node to = outgoingEdgesCursor.node();

            // Get the layer of the node.
            final int toIndex = layerAssignments.getInt(to);

            // If we haven't seen this node yet mark its layer and add it to the next layer's path.
            if (toIndex == -1) {
              // Marking on discovery means a node reached from several nodes of one layer is added
              // once, at its shortest distance.
              layerAssignments.setInt(to, layer);
              currentLayerPath.addNode(to);
            }

            outgoingEdgesCursor.next();
          }
          layerNodesCursor.next();
      }

      // depthLimit 2 returns layers 0 and 1; zero or negative means no limit.
      if (depthLimit > 0 && depthLimit == layer) {
        break;
      }
    }

    return (EdgePath[]) layers.toArray(new EdgePath[layers.size()]);
  }
}
