/*
 * Overwrites force with a random vector whose three components each come from the context's random
 * source over the range -1 to 1.
 */
package layout.organic2;

class RandomDisplacement implements ForceModel {

  public Vector2 computeForce(LayoutNode node,
      LayoutContext context,
      MutableVector2 force) {
    force
        .set(
            context.getRandom().nextDoubleInRange(-1d, 1d),
            context.getRandom().nextDoubleInRange(-1d, 1d),
            context.getRandom().nextDoubleInRange(-1d, 1d));
    return force;
  }

}
