package layout.organic2;

import app.core.DataMap2;
import app.labellayout.LayoutGraph;

/**
 * Auxiliary for providing access to node-specific calculators.
 * These are kept in the graph's data map registered under
 * {@link #SPECIFIC_FORCE_KEY}.
 */
class SpecificForceProvider extends AbstractNodeListProvider
{
    /**
     * the name and value of the data key for specific node calculator lists
     */
    static final Object SPECIFIC_FORCE_KEY = "DP_KEY_NODE_SPECIFIC_FORCE_CALCULATORS";

    /**
     * @see AbstractNodeListProvider#getNodeSetFor(app.labellayout.LayoutGraph)
     */
    protected DataMap2 getNodeSetFor(LayoutGraph graph)
    {
        // The key is a plain string, so a map registered under an equal string elsewhere is
        // returned as well.
        return graph.getDataMap(SPECIFIC_FORCE_KEY);
    }
}
