package app.graph.chain;

import java.util.Iterator;

import app.core.Graph;
import app.core.Node;

/**
 * Supplies the order in which the embedder's DFS visits the nodes of a graph and the edges of each
 * node.
 */
interface OrderingBase {

  /**
   * Takes the order from the given graph; later queries answer for it.
   */
  void embed( Graph graph );

  /**
   * The nodes of the graph, in DFS start order.
   */
  Iterator getNodes();

  /**
   * The edges at the given node, in the order the DFS follows them.
   */
  Iterator getEdges( Node node );
}
