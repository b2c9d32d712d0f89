package layout.hierarchic.sequencing;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.EdgeList;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import app.labellayout.LayoutGraph;
import layout.routing.PathSelector;

/**
 * A simple pipeline stage that executes a given layer algorithm.
 */
public class LayererStage implements PathApplier {

    private PathSelector layerer;

    /**
     * Creates a new stage with the given layer algorithm.
     * @param layerer the algorithm
     */
    public LayererStage(PathSelector layerer) {
        // null is rejected here and in the setter, so applyPath never runs without an algorithm.
        if (layerer == null)
            throw new NullPointerException();
        this.layerer = layerer;
    }

    /**
     * Runs the layer algorithm, creates one entry per reported layer, adds each
     * node to the entry of its layer and reinserts the edges the algorithm removed.
     */
    public void applyPath(LayoutGraph graph, EntrySet es, LayoutDataProvider edgeStyle) {
        EdgeList straightEdges = new EdgeList();
        AttributeAccessor layerMap = graph.getNodeMap();

        int count = layerer.selectPaths(graph, layerMap, straightEdges);

        for (int i = 0; i < count; i++)
            es.findEntry((byte) 0, i);

        Segment cur = graph.getNodeCursor();

        while (cur.valid()) {
            Node node = cur.getHead();
            int layer = layerMap.getInt(node);
            Group entry = es.getEntry(layer);

            entry.addNode(node);
            cur.advance();
        }

        // restore changed edges
        for (ListCell e = straightEdges.firstCell(); e != null; e = e.next())
            graph.reverseEdge((Edge) e.getValue());

        // The layer map was requested from the graph and is returned to it once every node is
        // placed.
        graph.disposeNodeMap(layerMap);
    }

    /**
     * Returns the layer algorithm of this stage.
     * @return the algorithm
     */
    public PathSelector getLayerer() {
        return layerer;
    }

    /**
     * Exchanges the layer algorithm of this stage.
     * @param layerer the new algorithm
     */
    public void setLayerer(PathSelector layerer) {
        if (layerer == null)
            throw new NullPointerException();
        this.layerer = layerer;
    }
}
