/*
 * Bundles five force parameters, each wrapping a force model from an overridable factory method,
 * and registers them with an OrganicLayouter when configured. Callers tune them through value and
 * slider accessors, or all at once through applyPreset, which derives border and edge exponents
 * and an iteration value from one number. The factory methods run while this class is being
 * constructed, before any subclass field is initialized, so overrides must not depend on subclass
 * fields.
 */
package layout.organic2;

/**
 * Keeps five force parameters. configure registers each of them with the layouter, and the get/set pairs
 * below read or write their values.
 */
public class InitialPlacementStage extends LayoutFeature {
  // model of forces
  ForceParameter borderWidthSlider = new ForceParameter(createBorderAttribute(),
      ForceParameter.SLIDER, 0d, 50d);

  /**
   * These four are assigned in the constructor; only the border parameter is created in its field
   * initializer, which runs before the constructor body.
   */
  ForceParameter edgeWidthSlider;
  ForceParameter spacingSlider;
  ForceParameter damping;

  ForceParameter iterationSlider;

  /**
   * Each parameter gets its value range from its constructor. Then setSlider and setValue set its starting
   * value: border 1 and edge 1 (range 0 to 50), spacing 0.3 (0 to 200), iterations 0 (0 to 10000),
   * damping 0.01 (0 to 1).
   */
  public InitialPlacementStage() {
    super();
    borderWidthSlider.setSlider(ForceParameter.STANDARD);
    borderWidthSlider.setValue(1d);

    edgeWidthSlider = new ForceParameter(createEdgeAttribute(),
        ForceParameter.SLIDER, 0d, 50d);
    edgeWidthSlider.setSlider(ForceParameter.STANDARD);
    edgeWidthSlider.setValue(1d);

    spacingSlider = new ForceParameter(createSpacingStyle(),
        ForceParameter.SLIDER, 0d, 200d);
    spacingSlider.setSlider(ForceParameter.SPACING);
    spacingSlider.setValue(0.3);

    iterationSlider = new ForceParameter(createIterationAttribute(),
        ForceParameter.SLIDER, 0d, 10000d);
    iterationSlider.setSlider(ForceParameter.STANDARD);
    iterationSlider.setValue(0d);

    // The damping parameter's force is a RandomDisplacement, which returns a fresh random vector
    // on each call.
    damping = new ForceParameter(new RandomDisplacement(),
        ForceParameter.SLIDER, 0d, 1d);
    damping.setSlider(ForceParameter.DAMPING);
    damping.setValue(0.01);
  }

  ForceModel createSpacingStyle() {
    return new SpacingForce();
  }

  ForceModel createBorderAttribute() {
    return new PowerForceModel();
  }

  ForceModel createEdgeAttribute() {
    return new InverseDistanceForce();
  }

  ForceModel createIterationAttribute() {
    return new IterationForce();
  }

  /**
   * Registers the parameters after the base configuration, in the order border, edge, damping,
   * spacing, iterations.
   */
  public void configure(OrganicLayouter layouter) {
    super.configure(layouter);
    layouter.addParameter(borderWidthSlider);
    layouter.addParameter(edgeWidthSlider);
    layouter.addParameter(damping);
    layouter.addParameter(spacingSlider);
    layouter.addParameter(iterationSlider);
  }

  public double getEdgeWidth() {
    return edgeWidthSlider.getValue();
  }

  public void setEdgeWidth(double d) {
    edgeWidthSlider.setValue(d);
  }

  public ForceParameter.Slider getEdgeWidthSlider() {
    return edgeWidthSlider.getSlider();
  }

  /**
   * The ...Value setters replace the slider type, not the number; the plain setters such as
   * setEdgeWidth change the number.
   */
  public void setEdgeWidthValue(ForceParameter.Slider setting) {
    edgeWidthSlider.setSlider(setting);
  }

  public double getBorderWidth() {
    return borderWidthSlider.getValue();
  }

  public void setBorderWidth(double d) {
    borderWidthSlider.setValue(d);
  }

  public ForceParameter.Slider getBorderWidthSlider() {
    return borderWidthSlider.getSlider();
  }

  public void setBorderWidthValue(ForceParameter.Slider setting) {
    borderWidthSlider.setSlider(setting);
  }

  public double getDamping() {
    return damping.getValue();
  }

  public void setDamping(double d) {
    damping.setValue(d);
  }

  public ForceParameter.Slider getDampingSlider() {
    return damping.getSlider();
  }

  public void setDampingValue(ForceParameter.Slider setting) {
    damping.setSlider(setting);
  }

  public double getSpacing() {
    return spacingSlider.getValue();
  }

  public void setIterations(double d) {
    iterationSlider.setValue(d);
  }

  public double getIterations() {
    return iterationSlider.getValue();
  }

  public void setSpacing(double d) {
    spacingSlider.setValue(d);
  }

  public ForceParameter.Slider getSpacingSlider() {
    return spacingSlider.getSlider();
  }

  public void setSpacingValue(ForceParameter.Slider setting) {
    spacingSlider.setSlider(setting);
  }

  /**
   * The cast depends on createEdgeAttribute returning an InverseDistanceForce. An override that returns another force
   * type makes this getter and setter throw ClassCastException. The same holds for
   * createBorderAttribute and PowerForceModel.
   */
  public void setEdgeStyle(int i) {
    ((InverseDistanceForce) edgeWidthSlider.getForce()).setExponent(i);
  }

  public void setBorderStyle(int i) {
    ((PowerForceModel) borderWidthSlider.getForce()).setExponent(i);
  }

  public int getEdgeStyle() {
    return ((InverseDistanceForce) edgeWidthSlider.getForce()).getExponent();
  }

  public int getBorderStyle() {
    return ((PowerForceModel) borderWidthSlider.getForce()).getExponent();
  }

  /**
   * Tests the upper bounds 0.2 to 1 in order; exactly 0 selects exponents 1 and 1, and 1 or above
   * selects iteration value 2 with exponents 3 and 3. Example: d 0.75 first passes d < .8, so
   * iterations become 0.1 and both exponents 3. A negative d passes d < .2 and gets border 2, edge
   * 1. Only the iteration value and the two exponents change; width, spacing and damping keep
   * their values.
   */
  public void applyPreset(double d) {
    if (d == 0) {
      setIterations(0);
      setBorderStyle(1);
      setEdgeStyle(1);
    } else if (d < .2) {
      setIterations(0);
      setBorderStyle(2);
      setEdgeStyle(1);
    } else if (d < .4) {
      setIterations(0);
      setBorderStyle(2);
      setEdgeStyle(2);
    } else if (d < .5) {
      setIterations(0);
      setBorderStyle(2);
      setEdgeStyle(2);
    } else if (d < .6) {
      setIterations(0);
      setBorderStyle(3);
      setEdgeStyle(2);
    } else if (d < .7) {
      setIterations(0);
      setBorderStyle(3);
      setEdgeStyle(3);
    } else if (d < .8) {
      setIterations(.1);
      setBorderStyle(3);
      setEdgeStyle(3);
    } else if (d < .9) {
      setIterations(.3);
      setBorderStyle(3);
      setEdgeStyle(3);
    } else if (d < 1) {
      setIterations(.6);
      setBorderStyle(3);
      setEdgeStyle(3);
    } else {
      setIterations(2);
      setBorderStyle(3);
      setEdgeStyle(3);
    }
  }

}
