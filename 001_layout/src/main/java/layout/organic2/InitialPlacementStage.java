package layout.organic2;

/**
 * Keeps five ag settings. a(w) registers each of them with the layouter, and the get/set pairs
 * below read or write their values.
 */
public class InitialPlacementStage extends a6 {
  // model of forces
  ag borderWidthSlider = new ag(createBorderAttribute(),
      ag.w, 0d, 50d);

  ag edgeWidthSlider;
  ag spacingSlider;
  ag damping;

  ag iterationSlider;

  /**
   * Each ag gets its value range from its constructor. Then a(...) and void_ set its starting
   * value: border 1 and edge 1 (range 0 to 50), spacing 0.3 (0 to 200), iterations 0 (0 to 10000),
   * damping 0.01 (0 to 1).
   */
  public InitialPlacementStage() {
    super();
    borderWidthSlider.a(ag.u);
    borderWidthSlider.void_(1d);

    edgeWidthSlider = new ag(createEdgeAttribute(),
        ag.w, 0d, 50d);
    edgeWidthSlider.a(ag.u);
    edgeWidthSlider.void_(1d);

    spacingSlider = new ag(createSpacingStyle(),
        ag.w, 0d, 200d);
    spacingSlider.a(ag.H);
    spacingSlider.void_(0.3);

    iterationSlider = new ag(createIterationAttribute(),
        ag.w, 0d, 10000d);
    iterationSlider.a(ag.u);
    iterationSlider.void_(0d);

    damping = new ag(new RandomDisplacement(),
        ag.w, 0d, 1d);
    damping.a(ag.F);
    damping.void_(0.01);
  }

  ax.a createSpacingStyle() {
    return new ax.a();
  }

  af createBorderAttribute() {
    return new as();
  }

  af createEdgeAttribute() {
    return new ak();
  }

  af createIterationAttribute() {
    return new au();
  }

  /**
   * The base class registers its own entries first. These five follow in a fixed order.
   */
  public void a(w layouter) {
    super.a(layouter);
    layouter.a(borderWidthSlider);
    layouter.a(edgeWidthSlider);
    layouter.a(damping);
    layouter.a(spacingSlider);
    layouter.a(iterationSlider);
  }

  public double getEdgeWidth() {
    return edgeWidthSlider.g();
  }

  public void setEdgeWidth(double d) {
    edgeWidthSlider.void_(d);
  }

  public ag.a getEdgeWidthSlider() {
    return edgeWidthSlider.h();
  }

  public void setEdgeWidthValue(ag.a setting) {
    edgeWidthSlider.a(setting);
  }

  public double getBorderWidth() {
    return borderWidthSlider.g();
  }

  public void setBorderWidth(double d) {
    borderWidthSlider.void_(d);
  }

  public ag.a getBorderWidthSlider() {
    return borderWidthSlider.h();
  }

  public void setBorderWidthValue(ag.a setting) {
    borderWidthSlider.a(setting);
  }

  public double getDamping() {
    return damping.g();
  }

  public void setDamping(double d) {
    damping.void_(d);
  }

  public ag.a getDampingSlider() {
    return damping.h();
  }

  public void setDampingValue(ag.a setting) {
    damping.a(setting);
  }

  public double getSpacing() {
    return spacingSlider.g();
  }

  public void setIterations(double d) {
    iterationSlider.void_(d);
  }

  public double getIterations() {
    return iterationSlider.g();
  }

  public void setSpacing(double d) {
    spacingSlider.void_(d);
  }

  public ag.a getSpacingSlider() {
    return spacingSlider.h();
  }

  public void setSpacingValue(ag.a setting) {
    spacingSlider.a(setting);
  }

  /**
   * The cast depends on createEdgeAttribute returning an ak. An override that returns another af
   * type makes this getter and setter throw ClassCastException. The same holds for
   * createBorderAttribute and as.
   */
  public void setEdgeStyle(int i) {
    ((ak) edgeWidthSlider.f()).int_(i);
  }

  public void setBorderStyle(int i) {
    ((as) borderWidthSlider.f()).byte_(i);
  }

  public int getEdgeStyle() {
    return ((ak) edgeWidthSlider.f()).j();
  }

  public int getBorderStyle() {
    return ((as) borderWidthSlider.f()).t();
  }

  /**
   * Bands are tested from low to high, and the first match wins. Only exactly 0 takes the first
   * branch, and a negative d falls into the "< .2" branch. For example, d = 0.75 gives iterations
   * 0.1 with style 3 for both. Values of 1 or more, and NaN, reach the last branch.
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
