package layout.organic2;

import app.util.SeededRandom;

/**
 * Context object that holds state and data during the force-based
 * layout generation. The context provides access to the layout graph,
 * current layout iteration state, timing information, and random
 * number generation. It also tracks the temperature that evolves
 * during layout computation.
 *
 * @see OrganicLayouter
 */
public class LayoutContext {

    /** Random number generator for layout algorithms */
    private SeededRandom random;

    /** Timestamp when layout computation started */
    private long startTime;

    /** Organic layouter performing this context */
    private OrganicLayouter layoutGraph;

    /** Current iteration number */
    private int iteration;

    /** Layout graph being processed */
    private ForceLayoutModel graph;

    /** Current temperature */
    private double temperature;

    /**
     * Creates a new layout context with default seeded random generator.
     *
     * @param data the layout graph to process
     * @param layoutGraph the organic layouter performing the layout
     */
    LayoutContext(ForceLayoutModel data, OrganicLayouter layoutGraph) {
        // Defaults to the fixed seed, so repeated runs on the same input draw the same random
        // sequence.
        this(data, layoutGraph, true);
    }

    /**
     * Creates a new layout context with optional seeded random generator.
     *
     * @param data the layout graph to process
     * @param layoutGraph the organic layouter performing the layout
     * @param seed whether to use a seeded random generator
     */
    LayoutContext(ForceLayoutModel data, OrganicLayouter layoutGraph, boolean seed) {
        this.graph = data;
        this.layoutGraph = layoutGraph;
        // Taken at construction, so getElapsedTime also counts any time spent before the first
        // iteration.
        startTime = System.currentTimeMillis();
        if (seed) {
            // A constant seed makes layouts reproducible; the unseeded branch gives a different
            // sequence per run.
            random = new SeededRandom(1337);
        } else {
            random = new SeededRandom();
        }
    }

    /**
     * Returns the organic layouter performing this context.
     *
     * @return the layouter instance
     */
    OrganicLayouter getLayoutGraph() {
        return layoutGraph;
    }

    /**
     * Returns the timestamp when layout computation started.
     *
     * @return start time in milliseconds since epoch
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns the current temperature value.
     *
     * @return temperature value
     */
    public double getTemperature() {
        return temperature;
    }

    /**
     * Sets the current temperature value.
     *
     * @param t the temperature to set
     */
    void setTemperature(double t) {
        this.temperature = t;
    }

    /**
     * Returns the layout graph data structure.
     *
     * @return the layout graph
     */
    public LayoutGraph getLayoutData() {
        // Same object as getGraph, exposed publicly under the narrower LayoutGraph type.
        return graph;
    }

    /**
     * Sets the layout graph data structure.
     *
     * @param data the graph to set
     */
    void setGraph(ForceLayoutModel data) {
        // Replacing the graph affects both getGraph and getLayoutData, but not startTime or
        // temperature.
        this.graph = data;
    }

    /**
     * Returns the current iteration number.
     *
     * @return iteration count
     */
    public int getIteration() {
        return iteration;
    }

    /**
     * Sets the current iteration number.
     *
     * @param iteration the iteration count to set
     */
    void setIteration(int iteration) {
        this.iteration = iteration;
    }

    /**
     * Returns the random number generator for layout algorithms.
     *
     * @return the seeded random generator
     */
    public SeededRandom getRandom() {
        return random;
    }

    /**
     * Returns the elapsed time since layout computation started.
     *
     * @return elapsed time in milliseconds
     */
    public long getElapsedTime() {
        // Wall-clock based, so a system clock change during layout skews the result.
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Returns the force layout model representing the current graph state.
     *
     * @return the force layout model
     */
    ForceLayoutModel getGraph() {
        return graph;
    }

    public double getNodeSpacing() {
        // Node spacing comes from the layouter's node height; repulsion and cluster sizing depend
        // on it.
        return layoutGraph.getNodeHeight();
    }

    public double getLayoutSize() {
        // Layout size comes from the layouter's node width; used for cluster sizing.
        return layoutGraph.getNodeWidth();
    }
}
