package layout.core;

/**
 * The budget strategy whose bend coordinates in a free stretch are also at most the factor times
 * the width of the stretch apart.
 */
public class RatioStrategy extends BudgetStrategy {
  private double factor = 1;

  public void setFactor(double factor) {
    this.factor = factor;
  }

  protected double getGap(double width, int maxGap) {
    return Math.min(maxGap, factor * width);
  }
}
