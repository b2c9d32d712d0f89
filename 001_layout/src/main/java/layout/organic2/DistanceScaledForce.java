/*
 * Computes a force from a node's offset to the layout data's position, scaled by a factor built
 * from the layout's spread statistics and the strength.
 */
package layout.organic2;

class DistanceScaledForce implements ForceModel {

  private double strength;

  DistanceScaledForce(double scaleFactor) {
    strength = scaleFactor;
  }

  DistanceScaledForce() {
    this(0.2);
  }

  public Vector2 computeForce(LayoutNode node, LayoutContext context, MutableVector2 result) {
    Vector2 center = node.getCenter();
    double scaleFactor = computeScale(context);
    // A NaN, infinite or tiny scale returns result untouched.
    if (Double.isNaN(scaleFactor) || Double.isInfinite(scaleFactor) ||
        (scaleFactor < 0.0000001)) {
      return result;
    }
    center.subtractInto(context.getLayoutData().getPosition(), result);
    result.set(result.getX() * scaleFactor - result.getX(),
               result.getY() / scaleFactor - result.getY(), 0);
    return result;
  }

  public void setStrength(double strength) {
    this.strength = strength;
  }

  public double getStrength() {
    return strength;
  }

  /**
   * Square root of strength over the ratio getMaxY / getWeight. Values 10 and 5 give a ratio of 2,
   * and the default strength 0.2 then gives sqrt(0.1), about 0.316. A zero getWeight makes the
   * ratio infinite or NaN, and computeForce rejects either outcome.
   */
  double computeScale(LayoutContext context) {
    double size = context.getLayoutData().getMaxY();
    double compactness = context.getLayoutData().getWeight();
    double scaleFactor = size / compactness;
    return Math.sqrt(strength / scaleFactor);
  }
}
