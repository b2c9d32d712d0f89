/*
 * Finds extra connecting edges bundle by bundle over a tree of edge groups and gathers them in
 * results, or checks whether each bundle is connected. Edges whose ends have different tree
 * parents are first swapped for representatives, all edges are filed into per-parent bundles, and
 * every bundle is hidden. A depth-first visit then brings back one bundle at a time, runs a
 * connectivity query on the graph, and hides it again. Afterwards all bundles and original edges
 * are restored.
 */
package app.graph.flow;

import app.core.EdgeList;
import app.core.Graph;
import app.core.EdgeCursor;
import app.dominators.Connectivity;
import y.c.b.a.tree.TreeBase;
import y.c.b.a.tree.TreeElement;
import y.c.b.a.tree.TreeVisitor;
import y.c.b.a.tree.TreeVisitorCallback;

public class ConnectionRouter {
    private Graph graph;
    private TreeBase provider;
    private EdgeList results;
    private FlowNetworkBuilder connector;
    /**
     * Read by ForwardCollector to choose the query; runForward or runBackward sets it before
     * runWith, and any other value makes the collector throw.
     */
    private int mode;

    public ConnectionRouter(Graph graph, TreeBase provider) {
        this.graph = graph;
        this.provider = provider;
        connector = new FlowNetworkBuilder(this.graph, this.provider);
        results = new EdgeList();
    }

    public void flush() {
        connector.commit();
    }

    public EdgeList getResults() {
        return results;
    }

    private class ForwardCollector implements TreeVisitorCallback {
        EdgeBundle currentBundle;
        EdgeList collected;
        public void visit(TreeElement element) {
            currentBundle = (EdgeBundle)element;
            if(currentBundle.isVisited())
                return;
            currentBundle.transferTo(graph);

            if(mode == MODE_FORWARD)
                collected = Connectivity.connectComponentChain(graph);
            else if(mode == MODE_BACKWARD)
                collected = Connectivity.findConnectingEdges(graph);
            else
                throw new RuntimeException("Bad connection mode!");
            EdgeCursor cursor= collected.cursor();
            while(cursor.hasNext()) {
                results.add(cursor.currentNode());
                // Adding each found edge to the bundle as well means applyTo hides it with the
                // bundle now and forEachBackward restores it with the rest later.
                currentBundle.addEdge(cursor.currentNode());
                cursor.next();
            }
            currentBundle.applyTo(graph);
        }
    }

    public static EdgeList routeForward(Graph graph, TreeBase provider) {
        ConnectionRouter router= new ConnectionRouter(graph, provider);
        router.runForward();
        // flush releases the wrapper and data map the run uses, so it is the last call on a
        // router.
        router.flush();
        return router.getResults();
    }

    public static EdgeList routeBackward(Graph graph, TreeBase provider) {
        ConnectionRouter router= new ConnectionRouter(graph, provider);
        router.runBackward();
        router.flush();
        return router.getResults();
    }

    public static boolean isBalanced(Graph graph, TreeBase provider) {
        ConnectionRouter router= new ConnectionRouter(graph, provider);
        boolean balanced= router.runCheck();
        router.flush();
        return balanced;
    }

    private static final int MODE_FORWARD= 0;
    private static final int MODE_BACKWARD= 1;

    private void runBackward() {
        mode= MODE_BACKWARD;
        runWith();
    }

    private void runForward() {
        mode= MODE_FORWARD;
        runWith();
    }

    private void runWith() {
        results.clear();
        // groupByBundle throws for any edge whose ends have different tree parents, which is why
        // replaceParallel runs first.
        connector.replaceParallel();
        connector.groupByBundle();
        runCollect();
        connector.finalizeEdges();
    }

    private void runCollect() {
        // forEachForward hides every unvisited bundle and forEachBackward restores them, so during
        // the depth-first visit only the visited bundle is back in the graph, besides edges and
        // nodes outside all bundles.
        connector.forEachForward();
        TreeVisitor.visitDepthFirst(new ForwardCollector(), connector);
        connector.forEachBackward();
    }

    private boolean runCheck() {
        connector.replaceParallel();
        connector.groupByBundle();
        connector.forEachForward();
        ReversibilityChecker checker= new ReversibilityChecker();
        TreeVisitor.visitDepthFirst(checker, connector);
        connector.forEachBackward();
        connector.finalizeEdges();
        return checker.balanced;
    }

    private class ReversibilityChecker implements TreeVisitorCallback {
        EdgeBundle currentBundle;
        /**
         * Starts true and can only turn false, so one disconnected bundle makes the whole check
         * return false.
         */
        boolean balanced= true;
        public void visit(TreeElement element) {
            currentBundle= (EdgeBundle)element;
            if(currentBundle.isVisited())
                return;
            currentBundle.transferTo(graph);
            if(Connectivity.isConnected(graph) == false)
                balanced= false;
            currentBundle.applyTo(graph);
        }
    }
}
