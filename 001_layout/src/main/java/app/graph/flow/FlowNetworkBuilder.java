/*
 * Keeps one EdgeBundle per element of a provider's tree and moves bundles in and out of the graph.
 * replaceParallel swaps each edge whose ends have different tree parents for a representative
 * between aligned nodes, keeping the original in replacements. groupByBundle files every edge
 * under its ends' shared parent, and the visitors hide or restore all bundles breadth first.
 * finalizeEdges puts the originals back and drops the representatives; commit hands back the
 * wrapper and removes the data map.
 */
package app.graph.flow;

import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.EdgeCursor;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeBase;
import y.c.b.a.tree.TreeDataHandler;
import y.c.b.a.tree.TreeElement;
import y.c.b.a.tree.TreeNode;
import y.c.b.a.tree.TreeRouteListener;
import y.c.b.a.tree.TreeUtils;
import y.c.b.a.tree.TreeVisitor;
import y.c.b.a.tree.TreeVisitorCallback;
import y.c.b.a.tree.TreeWrapper;

public class FlowNetworkBuilder implements TreeDataHandler, TreeRouteListener {
    protected Graph graph;
    protected TreeBase provider;
    /**
     * Borrowed from provider in the constructor and handed back in commit.
     */
    protected TreeWrapper edgeSet;
    private EdgeList newEdges;
    private DataMap replacements;

    public FlowNetworkBuilder(Graph graph, TreeBase provider) {
        this.graph = graph;
        this.provider = provider;
        edgeSet = this.provider.getWrapper();
        newEdges = new EdgeList();
        replacements = this.graph.createDataMap();
        // populateData gets this builder as its TreeDataHandler.
        rebuildLinks();
    }

    public void rebuildLinks() {
        edgeSet.populateData(this);
    }

    public void commit() {
        provider.releaseWrapper(edgeSet);
        graph.removeDataMap(replacements);
    }

    public Object createBundle() {
        return new EdgeBundle();
    }

    public TreeElement getBundles() {
        return edgeSet.getRoot();
    }

//*********** Grouping edges by their parent tree node
    public void groupByBundle() {
        rebuildLinks();
        EdgeCursor cursor= graph.edgeCursor();
        while(cursor.hasNext()) {
            Edge edge= cursor.currentNode();
            GraphTreeNode sourceTreeNode= provider.getNode(cursor.currentNode().getSource());
            GraphTreeNode targetTreeNode= provider.getNode(cursor.currentNode().getTarget());
            // Each edge must join nodes with the same tree parent; edges that do not must have
            // been swapped by replaceParallel first, or this throws.
            if(sourceTreeNode.getParent() != targetTreeNode.getParent())
                throw new RuntimeException("Replace edges by their representatives!");
            ((EdgeBundle)edgeSet.getData((TreeNode)sourceTreeNode.getParent())).addEdge(edge);
            cursor.next();
        }
    }

    public void removeFrom(GraphTreeNode treeNode) {
        ((EdgeBundle)edgeSet.getData(treeNode)).applyTo(graph);
    }

    public void addTo(GraphTreeNode treeNode) {
        ((EdgeBundle)edgeSet.getData(treeNode)).transferTo(graph);
    }

//************* Replacing edges by their representatives ***********
    public void replaceParallel() {
        Edge representative;
        GraphTreeNode sourceTreeNode;
        GraphTreeNode targetTreeNode;
        GraphTreeNode sourceAligned;
        GraphTreeNode targetAligned;
        TreeElement[] aligned;

        EdgeCursor cursor= graph.edgeCursor();

        while(cursor.hasNext()) {
            Edge edge= cursor.currentNode();
            sourceTreeNode= provider.getNode(edge.getSource());
            targetTreeNode= provider.getNode(edge.getTarget());
            if(!TreeUtils.sameParent(sourceTreeNode, targetTreeNode)) {
                // The two aligned elements give the ends of the representative; the original is
                // removed from graph and kept in replacements under the representative, so
                // finalizeEdges can add it back.
                aligned= TreeUtils.alignToSameDepth(sourceTreeNode, targetTreeNode);
                sourceAligned= (GraphTreeNode)aligned[0];
                targetAligned= (GraphTreeNode)aligned[1];
                representative= graph.createEdge(sourceAligned.getNodeData(), targetAligned.getNodeData());
                newEdges.add(representative);
                replacements.put(representative, edge);
                graph.removeEdge(edge);
            }
            cursor.next();
        }
    }

//************** Finalize replacement *************
    public void finalizeEdges() {
        EdgeCursor cursor= newEdges.cursor();
        Edge edge;
        while(cursor.hasNext()) {
            edge= cursor.currentNode();
            // Each original is added back before its representative is dropped.
            graph.addEdge((Edge)replacements.get(edge));
            graph.dropEdge(edge);
            cursor.next();
        }
    }

    public EdgeList getNewEdges() {
        return newEdges;
    }

    public Edge getReplacement(Edge edge) {
        return (Edge)replacements.get(edge);
    }

    /*
     * Utility methods
     */
    public void forEachBackward() {
        TreeVisitor.visitBreadthFirst(new ForwardVisitor(), edgeSet);
    }

    /**
     * Hides every unvisited bundle, breadth first, through BackwardVisitor.
     */
    public void forEachForward() {
        TreeVisitor.visitBreadthFirst(new BackwardVisitor(), edgeSet);
    }

    /*
     * Visitor implementations
     */
    public class ForwardVisitor implements TreeVisitorCallback {
        public void visit(TreeElement element) {
            // Elements already marked visited are skipped in both visitors.
            if(element.isVisited())
                return;
            ((EdgeBundle)element).transferTo(graph);
        }
    }

    public class BackwardVisitor implements TreeVisitorCallback {
        public void visit(TreeElement element) {
            if(element.isVisited())
                return;
            ((EdgeBundle)element).applyTo(graph);
        }
    }

}
