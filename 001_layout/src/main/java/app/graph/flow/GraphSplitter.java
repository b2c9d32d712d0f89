/*
 * Prepares the planarizer's graph for routing. Self-loops are moved to resultEdges and removed,
 * and so is every edge but the first between a head and the same opposite node. The pending edges
 * left in an EdgeRef are then registered with the planarizer as replaced, with their reverse and
 * order, before the inherited results are appended.
 */
package app.graph.flow;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.routing2.EdgeRef;
import app.graph.routing2.RoutingBase;

public class GraphSplitter extends RoutingBase implements Router {
    private EdgeList resultEdges= new EdgeList();
    private Graph workGraph;

    public EdgeList getEdges() {
        return resultEdges;
    }

    public void route(PlanarEmbedder planarizer) {
        workGraph= planarizer.getGraph();
        EdgeRef edgeRef= new EdgeRef(workGraph);
        resultEdges.clear();
        // Loops go first, so the parallel scan below meets only edges with two distinct ends.
        removeMarked();
        mergeParallel();
        router= new IterativeEdgeRouter(planarizer.getGraph(), planarizer.getTypeMap());
        tree= planarizer.getTypeMap();
        prepare(edgeRef);
        EdgeCursor cursor= workGraph.edgeCursor();
        while(cursor.hasNext()) {
            Edge edge= cursor.currentNode();
            if(edgeRef.isPending(edge)) {
                // The context's embedding must know the reverse too; edgeRef is disposed below.
                planarizer.setReplacement(edgeRef.getReverse(edge), edge);
                planarizer.setReplaced(edge, true);
                edgeRef.setPending(edge, false);
                planarizer.setCounter(edge, edgeRef.order(edge));
            }
            cursor.next();
        }
        resultEdges.addAll(collectResults());
        edgeRef.dispose();
    }

    private void removeMarked() {
        EdgeCursor cursor= workGraph.edgeCursor();
        while(cursor.hasNext()) {
            if(cursor.currentNode().isLoop()) {
                resultEdges.appendEdge(cursor.currentNode());
                workGraph.removeEdge(cursor.currentNode());
            }
            cursor.next();
        }
    }

    private void mergeParallel() {
        AttributeAccessor attributes= workGraph.getAttributes();
        Node head, node;
        Edge edge;
        EdgeCursor cursor;
        for(Segment segment= workGraph.segments(); segment.hasNext(); ) {
            head= segment.getHead();
            cursor= head.edgeCursor();
            while(cursor.hasNext()) {
                edge= cursor.currentNode();
                node= edge.getOpposite(head);
                // attributes maps an opposite node to the first edge found from head to it, and
                // any later edge to that node is moved to resultEdges and removed. Example: a head
                // h with e1 and e2 both to n keeps e1 and removes e2.
                Edge other= (Edge)attributes.get(node);
                if(other == edge)
                    ;
                else if(other == null) {
                    attributes.put(node, edge);
                } else {
                    resultEdges.appendEdge(edge);
                    workGraph.removeEdge(edge);
                }
                cursor.next();
            }
            // Resetting the entries of the edges that remain clears every entry set for this head,
            // so the next head starts with an empty map.
            cursor= head.edgeCursor();
            while(cursor.hasNext()) {
                attributes.put(cursor.currentNode().getOpposite(head), null);
                cursor.next();
            }
            segment.next();
        }
        workGraph.setAttributes(attributes);
    }
}
