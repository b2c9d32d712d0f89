package layout.organic2;

import app.core.Edge;
import app.core.GraphEvent;
import app.core.GraphListener;
import app.core.Node;
import app.core.Segment;
import app.labellayout.GraphCopier2;

/**
 * Listener that mirrors changes of a graph onto a copied graph by enqueueing
 * the corresponding tasks at the given layouter.
 */
public class LayouterChangeListener implements GraphListener {

    private TimedLayoutEngine layouter;
    private GraphCopier2 graph;

    /**
     * Creates a new instance of LayouterChangeListener.
     */
    public LayouterChangeListener(TimedLayoutEngine layouter, GraphCopier2 graph) {
        if (layouter == null) throw new NullPointerException("layouter must not be null");
        if (graph == null) throw new NullPointerException("graph must not be null");
        this.layouter = layouter;
        this.graph = graph;
    }

    public void onGraphChange(GraphEvent e) {
        // Nothing here changes the copied graph directly. Each handler only enqueues a task, and
        // the task sees the copy as it is when it runs. Event types not listed here are ignored.
        if (e.getType() == 0 ||
            e.getType() == 6) {
            removeNode((Node) e.getSubject());
        }
        if (e.getType() == 1 ||
            e.getType() == 7) {
            removeEdge((Edge) e.getSubject());
        }
        if (e.getType() == 3) {
            updateNode((Node) e.getSubject());
        }
        if (e.getType() == 5) {
            updateEdge((Edge) e.getSubject());
        }
    }

    /**
     * Enqueues deleting the copy of the given edge, if the copied graph still contains it.
     */
    protected void updateEdge(final Edge originalEdge) {
        layouter.enqueue(new Runnable() {
            public void run() {
                // The copy may be gone by the time the task runs; both checks skip the task then.
                Edge copiedEdge = graph.getCopiedEdge(originalEdge);
                if (copiedEdge == null) return;
                if (!graph.containsEdge(copiedEdge)) return;
                replaceEdge(copiedEdge, originalEdge);
            }
        });
    }

    protected void replaceEdge(Edge e, Edge shallowCopy) {
        // New weights go into the pending changes and take effect only when those are applied.
        graph.deleteEdge(e); // actually delete
        updateNodeWeights(shallowCopy.getSource());
        updateNodeWeights(shallowCopy.getTarget());
    }

    /**
     * Enqueues deleting the copy of the given node.
     */
    protected void updateNode(final Node shallowCopy) {
        layouter.enqueue(new Runnable() {
            public void run() {
                Node copiedNode = graph.getCopiedNode(shallowCopy);
                // Skipped if the node has no copy.
                if (copiedNode == null) return;
                replaceNode(copiedNode, shallowCopy);
            }
        });
    }

    protected void replaceNode(Node oldNode, Node newNode) {
        graph.deleteNode(oldNode); // actually delete
        updateNodeWeights(newNode);
    }

    protected void removeEdge(final Edge e) {
        layouter.enqueue(new Runnable() {
            public void run() {
                graph.createEdge(e); // actually creates
            }
        });
    }

    protected void removeNode(final Node shallowCopy) {
        layouter.enqueue(new Runnable() {
            public void run() {
                graph.createNode(shallowCopy); // actually creates
            }
        });
    }

    /**
     * Only the neighbors get a new weight, not the given node itself. Examples: a load of 0.3
     * gives 0.8, a load of 0.7 is capped at 1, and a node without layout info counts as load 0 and
     * gets 0.5.
     */
    protected void updateNodeWeights(Node source) {
        // Each neighbor gets its load plus 0.5 as new weight, at most 1
        for (Segment s = source.neighbors(); s.ok(); s.next()) {
            Node node = s.node();
            double load = 0;
            LayoutNode ln = layouter.getNodeInfo(node);
            if (ln != null) load = ln.getLoad();
            layouter.getPendingChanges().setNodeWeight(node, Math.min(1, load + 0.5));
        }
    }
}
