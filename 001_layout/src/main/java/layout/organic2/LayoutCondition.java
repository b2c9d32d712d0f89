package layout.organic2;

/**
 Interface for a test condition applied to a layout.

 */
public interface LayoutCondition {


  /**
   * @return <code>true</code> if this condition is applicable for the given context.
   */
  boolean isApplicable(LayoutContext info);

  /**
   * Returns how much the forces resulting from this condition should be taken into account
   * in the given layout context.
   * @param info The current layout context.
   * @return The weight of this condition.
   */
  double getWeight(LayoutContext info);
}
