package layout.organic2;

/**
 * This interface abstracts the phases or stages of a layout algorithm.
 * All stages must implement this interface.
 */
public interface LayoutPhase
{
  /**
   * Each phase is handed the layouter itself as its only input.
   */
  public void apply(OrganicLayouter layouter);
    
}
