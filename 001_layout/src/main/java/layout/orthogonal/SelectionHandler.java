package layout.orthogonal;

import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.util.MapBase;

/**
 * Temporarily switches an OrthogonalEdgeRouter to mode 2 with an edge selection provider derived from the
 * previous mode. restore puts the mode and provider back.
 */
class SelectionHandler {
    /**
     * The graph to handle the selection for.
     */
    private LayoutGraph graph;
    /**
     * Holds the edge selection mode.
     */
    private OrthogonalEdgeRouter mode;
    /**
     * The saved select mode for restoring.
     */
    private byte savedMode;
    /**
     * The saved data provider.
     */
    private DataMap2 savedProvider;

    /**
     * The temporary data map used for storing the selection.
     */
    private DataMap savedData;

     DataMap getSavedData() {
       return savedData;
    }
    
    /**
     * Creates a new SelectionHandler for the given graph and the given
     * OrthogonalEdgeRouter.
     * @param graph The graph to use for the handler.
     * @param mode The mode to use for the handler.
     */
    public SelectionHandler(LayoutGraph graph, OrthogonalEdgeRouter mode) {
        this.graph = graph;
        this.mode = mode;
    }

    /**
     * Checks if the required provider is installed with the graph.
     * Mode 2 needs the selected edges, mode 4 the selected nodes.
     */
    public void checkProviders() {
        // Only modes 2 and 4 need a provider; any other mode passes without a check.
        if (mode.getMode() == 2) {
            if (graph.getDataProvider(LayoutListener.SELECTED_EDGES) == null) {
                throw new IllegalStateException("No DataProvider " +
                                                LayoutListener.SELECTED_EDGES +
                                                " registered with graph!");
            }
        } else if (mode.getMode() == 4) {
            if (graph.getDataProvider(LayoutListener.SELECTED_NODES) == null)
                throw new IllegalStateException("No DataProvider " +
                                                LayoutListener.SELECTED_NODES +
                                                " registered with graph!");
        }
    }

    /**
     * Saves the current selection for later restoring.
     */
    public void saveSelection() {
        // Runs installFilter first, so the provider read below is the filter for modes 0 and 4, or
        // the one already installed otherwise.
        installFilter();
    
        DataMap2 provider = graph.getDataProvider(LayoutListener.SELECTED_EDGES);
        if (provider != null) {
            savedData = graph.createDataMap();
            // The snapshot holds, for each edge, what the current edge selection provider answers
            // for it. It then replaces that provider until restore.
            for (EdgeCursor nc = graph.edgeCursor(); nc.valid(); nc.next())
                savedData.put(nc.currentNode(),
			      provider.getBool(nc.currentNode()));
            graph.addDataProvider(LayoutListener.SELECTED_EDGES, savedData);
        }
    }

    /**
     * Switches the mode to 2 and, for the modes 0 and 4, installs a filter
     * as the edge selection provider. Mode 0 accepts all edges, mode 4 the
     * edges at selected nodes. The filter does not copy the node selection,
     * it queries it on each call.
     */
    public void installFilter() {
        // The mode is recorded before being switched. A second call would record 2, and restore
        // would then change nothing.
        savedMode = mode.getMode();
        mode.setMode((byte) 2);
        savedProvider = graph.getDataProvider(LayoutListener.SELECTED_EDGES);
        
        final DataMap2 selectedNodesDP =
                graph.getDataProvider(LayoutListener.SELECTED_NODES);
	MapBase filter = null;
        // For any mode other than 0 and 4, no filter is built and the existing edge provider stays
        // in place.
        if (savedMode == 0) {
            filter = new MapBase() {
                public boolean getBoolean(Object o) {
                    return true;
                }
            };
        } else if (savedMode == 4) {
            filter = new MapBase() {
                public boolean getBoolean(Object o) {
                    Edge edge = (Edge)o;
                    
                    // Without a node selection provider, every edge is accepted.
                    if (selectedNodesDP == null)
                        return true;
                    return selectedNodesDP.getBool(edge.getSource()) || 
                            selectedNodesDP.getBool(edge.getTarget());
                }
            };
        }
        
        // install filter, if it was constructed above
        if (filter != null) {
            mode.setMode((byte) 2);
            graph.addDataProvider(LayoutListener.SELECTED_EDGES, filter);
        }
    }

    /**
     * Restores the saved mode and provider and disposes the saved data.
     */
    public void restore() {
        // The provider is always put back; the mode only when the saved mode was not 2. A null saved provider
        // means none was registered, so the key is removed.
        if (savedProvider != null)
            graph.addDataProvider(LayoutListener.SELECTED_EDGES, savedProvider);
        else
            graph.removeDataProvider(LayoutListener.SELECTED_EDGES);
        if (savedMode != 2) {
            mode.setMode(savedMode);
        }
        if (savedData != null)
            graph.disposeDataMap(savedData);
    }

}
