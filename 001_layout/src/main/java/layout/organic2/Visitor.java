package layout.organic2;

import java.util.List;

/**
 * Interface for visiting the simulation's elements.
 */
interface Visitor
{
    /**
     * Call-back for layout context elements.
     * 
     * @param context the context to visit
     */
    public void visitContext(LayoutContext context);

    /**
     * Call-back for force calculators.
     * 
     * @param calculator the calculator to visit
     */
    public void visitQueue(ForceStrength calculator);
    
    /**
     * Call-back for layouter lists.
     * 
     * @param list the list to visit
     */
    public void visitList(List list);

    /**
     * Call-back for evaluator functions.
     * 
     * @param evaluator the function to visit
     */
    public void visitEvaluator(Evaluator evaluator);
    
    /**
     * Receives notice that the visit is done.
     */
    public void flush();
}
