package layout.organic2;

import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;

/**
 Assigns a new weight to every edge whose weight is 0 or 50: the positive value
 stored for the edge in the data provider registered under {@link OrganicLayouter#marker},
 otherwise the node width of the layouter.
 */
class EdgeWeightApplier implements GroupingStepHandler {
  private OrganicLayouter layouter;

  EdgeWeightApplier(OrganicLayouter layouter) {
    this.layouter = layouter;
  }

  public void handleStep(LayoutContext context, ForceLayoutModel graphInformation) {
    // May be null. Then every matching edge gets the node width of the layouter.
    DataMap2 distanceInfo =
        graphInformation.getGraph().getDataProvider(OrganicLayouter.marker);
    EdgeCursor ec = graphInformation.getGraph().getEdgeCursor();
    for (; ec.ok(); ec.next()) {
      Edge e = ec.edge();
      ForceLayoutModel.EdgeRecord ei = (ForceLayoutModel.EdgeRecord) graphInformation.getEdgeInfo(e);
      // Only weights of exactly 0 or 50 are replaced; every other weight is kept.
      if (ei.getWeight() == 0 || ei.getWeight() == 50) {
        double weight = layouter.getNodeWidth();
        // Use the distance from the data provider if there is one
        if (distanceInfo != null) {
          // Zero or negative values fall back to the node width.
          int distance = distanceInfo.getIndex(e);
          // pick the distance if it is positive
          weight = distance>0 ? distance : weight;
        }
        ei.setWeight(weight);
      }
    }
  }
}
