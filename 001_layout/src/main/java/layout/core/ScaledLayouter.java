/*
 * Builds a layouter from a default, a spacing and a ratio strategy around a compact
 * EdgeLayoutTuner core, then pushes scale and node size into whichever of those parts have the
 * expected types. The setters only configure parts already installed, so the constructor installs
 * them first.
 */
package layout.core;

import app.layout.ScalableLayouterBase;

public class ScaledLayouter extends ScalableLayouterBase {
  double scale;
  int nodeSize;
  
  int minGap, maxGap;
  
  public ScaledLayouter() {    
    addStrategy(new DefaultStrategy());
    EdgeLayoutTuner tuner = new EdgeLayoutTuner();
    tuner.setCompact(true);
    tuner.setSpacing(4);
    setCoreLayouter(tuner);
    addStrategy(new SpacingStrategy());
    addStrategy(new RatioStrategy());
    
    // configure
    setScale(1d);
    // Runs after the strategies and core are installed so its propagation finds them.
    setNodeSize(20);
  }
  
  public int getNodeSize() {
    return nodeSize;
  }

  public void setNodeSize(int nodeSize) {
    this.nodeSize = nodeSize;
    
    // copy into internal graph stages
    if (getCoreLayouter() instanceof EdgeLayoutTuner) {
      ((EdgeLayoutTuner) getCoreLayouter()).setNodeSpacing(nodeSize);  
    }
    
    if (getNodeStrategy() instanceof SpacingStrategy) {
      SpacingStrategy ss = (SpacingStrategy) getNodeStrategy();
      // For a node size of 20 this gives vertical spacing 40 and horizontal spacing 20.
      ss.getLayouter().setVerticalSpacing(2 * nodeSize);
      ss.getLayouter().setHorizontalSpacing(nodeSize);
    }
    
    if (getEdgeStrategy() instanceof BudgetStrategy) {
      ((BudgetStrategy) getEdgeStrategy()).getLayouter().setMaxGap(Math.min(20, nodeSize / 2));
    }
    if (getEdgeStrategy() instanceof RatioStrategy) {
      ((RatioStrategy) getEdgeStrategy()).setFactor( 1/8d);
    }
  }

  public double getScale() {
    return scale;
  }

  public void setScale(double scale) {
    this.scale = scale;
    
    // copy into internal graph stages
    if (getNodeStrategy() instanceof SpacingStrategy) {
      ((SpacingStrategy) getNodeStrategy()).getLayouter().setScale(scale,1);
    }

    if (getEdgeStrategy() instanceof RatioStrategy) {
      ((RatioStrategy) getEdgeStrategy()).setFactor( 1/8d);
    }
  }
}
