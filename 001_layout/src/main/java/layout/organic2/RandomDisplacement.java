package layout.organic2;

class RandomDisplacement implements af {

  public a3 a(a2 node,
      ba context,
      ad force) {
    // Each of the three components is a separate draw between -1 and 1.
    force
        .a(
            context.new_().a(-1d, 1d),
            context.new_().a(-1d, 1d),
            context.new_().a(-1d, 1d));
    return force;
  }

}
