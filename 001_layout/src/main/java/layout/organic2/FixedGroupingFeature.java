/*
 * Wires fixed-group support into an OrganicLayouter: base configuration, then configuration with
 * the placement stage class, a FixedGroupLayouter stage, and a FixedGroupingInitializer whose
 * cleanup is called from a post-processor.
 */
package layout.organic2;

public class FixedGroupingFeature extends LayoutFeature {

  public static final Object FIXED_GROUP_NODE_DP_KEY = "y.layout.organic.generic.FixedGroupingFeature.FIXED_GROUP_NODE_DP_KEY";

  static Class placementStageClass;

  public void configure(OrganicLayouter layouter) {
    super.configure(layouter);
    // The InitialPlacementStage class is looked up once and cached in the static field.
    configure(layouter, placementStageClass == null ? (placementStageClass = classForName("layout.organic2.InitialPlacementStage"))
        : placementStageClass);
    layouter.addStage(new FixedGroupLayouter());
    final FixedGroupingInitializer fixedGroupingInitializer = new FixedGroupingInitializer(
        layouter);
    layouter.addInitializer(fixedGroupingInitializer);
    layouter.addPostProcessor(new GroupingStepHandler() {

      public void handleStep(LayoutContext context,
                             ForceLayoutModel model) {
        fixedGroupingInitializer.cleanup(model);
      }
    });

  }

  static Class classForName(String clazz) {
    try {
      return Class.forName(clazz);
    } catch (ClassNotFoundException e) {
      // A missing class becomes an unchecked NoClassDefFoundError carrying the lookup message.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
