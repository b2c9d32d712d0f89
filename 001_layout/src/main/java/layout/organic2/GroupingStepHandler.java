package layout.organic2;

/**
 * Interface that can be implemented by an object that participates in the
 * layout steps.
 */
public interface GroupingStepHandler {
  /**
   * Performs data manipulation according to the model in
   * <code>model</code>.
   * 
   * @param context
   *                the global layouter context
   * @param model
   *                the current force-directed model
   */
  public void handleStep(LayoutContext context, ForceLayoutModel model);
}
