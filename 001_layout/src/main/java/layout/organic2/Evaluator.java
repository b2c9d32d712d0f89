package layout.organic2;

/**
 * Interface for real functions of graph nodes.
 */
interface Evaluator
{
    /**
     * Computes a value for the given node state.
     *
     * @param state the node description of the current point
     * @param context the context of the iteration of the calculation
     * @return real function value
     */
    double evaluate(LayoutNode state, LayoutContext context);
}
