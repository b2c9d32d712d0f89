/*
 * Moves a node by a step of fixed strength along its accumulated displacement, scaled by its mass
 * and spacing; the node is translated directly and result holds the step.
 */
package layout.organic2;

class ConstantForce implements ForceStrength {

  private double strength;

  ConstantForce() {
    this(100);
  }

  ConstantForce(double strength) {
    this.strength = strength;
  }

  public double getStrength() {
    return strength;
  }

  public void setStrength(double strength) {
    this.strength = strength;
  }

  /**
   * Skips nodes with zero spacing, mass exactly 1, or no displacement. Otherwise result becomes
   * the unit displacement times (1 - mass) * sqrt(spacing) * strength. Example: spacing 4, mass
   * 0.5 and the default strength 100 give a step of length 100.
   */
  public void applyForce(ForceLayoutModel.NodeRecord info, LayoutContext context, MutableVector2 result) {
    if (info.getSpacing() == 0) {
      return;
    }
    if (info.getMass() == 1) {
      return;
    }
    double length = Math.sqrt(info.getSpacing());
    if (length == 0) {
      return;
    }
    Vector2 displacement2 = info.getMutableDisplacement();
    if (displacement2.isZero()) {
      return;
    }
    result.set(displacement2.getX(), displacement2.getY(), displacement2.getZ());
    result.normalize();
    result.scaleBy((1 - info.getMass()) * length * this.strength);
    info.translate(result);
  }
}
