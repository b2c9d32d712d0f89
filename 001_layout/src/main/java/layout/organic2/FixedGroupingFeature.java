package layout.organic2;

public class FixedGroupingFeature extends a6 {

  public static final Object FIXED_GROUP_NODE_DP_KEY = "y.layout.organic.generic.FixedGroupingFeature.FIXED_GROUP_NODE_DP_KEY";

  static Class placementStageClass;

  public void a(w layouter) {
    super.a(layouter);
    // The class is looked up once and cached in a static field. A failed lookup surfaces as
    // NoClassDefFoundError.
    a(layouter, placementStageClass == null ? (placementStageClass = classForName("y.c.a.a.y"))
        : placementStageClass);
    layouter.byte_(new FixedGroupLayouter());
    final FixedGroupingInitializer fixedGroupingInitializer = new FixedGroupingInitializer(
        layouter);
    layouter.for__3(fixedGroupingInitializer);
    // The initializer and the handler share one instance. This lets cleanup return the map and
    // provider created in handleStep.
    layouter.new__2(new GroupingStepHandler() {

      public void handleStep(ba context,
                             g model) {
        fixedGroupingInitializer.cleanup(model);
      }
    });

  }

  static Class classForName(String clazz) {
    try {
      return Class.forName(clazz);
    } catch (ClassNotFoundException e) {
      // Converts the checked exception to an Error, so callers need no throws clause.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
