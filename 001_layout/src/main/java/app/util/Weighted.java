package app.util;

/**
 * This interface collects those methods that are needed to
 * treat objects that are associated with some weight value.
 */
public interface Weighted {
  /**
   * Returns some numeric weight value.
   * @return some numeric weight value
   */
  public double getWeight();
}
