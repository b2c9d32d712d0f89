package app.util;

/**
 * Objects that can be scaled by factor and offset values.
 */
public interface Scalable {
  /**
   * Factor and offset are set by separate calls; this interface alone does not say how they
   * combine.
   */
  public void setFactor(double factor);
  public void setOffset(double offset);
}
