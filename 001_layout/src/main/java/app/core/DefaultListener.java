/*
 * Supplies GraphCopier with plain copies: the two graph-data callbacks copy nothing, and each
 * node, edge or graph is made new in the target, ignoring the original element passed in.
 */
package app.core;

import java.util.Map;

import app.util.GraphCopier;

public class DefaultListener implements GraphCopier.CopyFactory {
    public void copyGraphData(Graph source, Graph target) {
    }

    public void copyGraphDataMapped(Graph source, Graph target, Map nodeMap,
                                    Map edgeMap) {
    }

    public Node createNode(Graph target, Node node) {
        return target.createNode();
    }

    public Edge createEdge(Graph target, Node source, Node targetNode, Edge edge) {
        return target.createEdge(source, targetNode);
    }

    public Graph createGraph() {
        return new Graph();
    }
}
