/*
 * Wraps another LayerData and forwards every layer query and edge insertion to it unchanged. The
 * only state it keeps itself is an array of four Segment2 buffers. That array belongs to this view
 * and is never passed to the wrapped object.
 */
package layout.hierarchic.sequencing;

import app.core.Edge;
import app.core.EdgeList;
import app.core.ListCell;
import geom.Segment2;

class DelegatingGraphView implements LayerData {

    private LayerData delegate;
    private Segment2[] buffers;

    public DelegatingGraphView(LayerData delegate) {
        this.delegate = delegate;
    }

    /**
     * Creates the four-slot array on the first call and returns that same array afterwards, so
     * every caller shares it and sees what the others store. The slots start out null.
     */
    public Segment2[] getBuffers() {
        if (buffers == null)
            buffers =  new Segment2[4];
        return buffers;
    }

    public void addEdge(Edge edge) {
        delegate.addEdge(edge);
    }

    public ListCell getEdges() {
        return delegate.getEdges();
    }

    public PortDistributor getLastNode(int layer) {
        return delegate.getLastNode(layer);
    }

    public double getMaxCoordinate(int layerIndex) {
        return delegate.getMaxCoordinate(layerIndex);
    }

    public EdgeList getNodes() {
        return delegate.getNodes();
    }

    public PortDistributor getFirstNode(int layer) {
        return delegate.getFirstNode(layer);
    }

    public double getMinCoordinate(int layerIndex) {
        return delegate.getMinCoordinate(layerIndex);
    }

    public PortDistributor getNodeAt(int layer) {
        return delegate.getNodeAt(layer);
    }

    public double getExtent(int layer) {
        return delegate.getExtent(layer);
    }

    public int getCount(int layer) {
        return delegate.getCount(layer);
    }
}
