/*
 * Holds at most one active ForceModel and forwards computeForce to it. Each use method validates
 * its sizes and reconfigures one of the bound objects held in the fields. It then wraps that
 * object in a new ForceParameter, which replaces any earlier active force. clearForce switches
 * forces off.
 */
package layout.organic2;

/**
 * Controls the force model applied to the graph, e.g. confinement to a
 * circular, elliptical or rectangular region of the plane.
 */
public class ForceController implements ForceModel
{
  private ForceModel activeForce;
  /**
   * These instances live as long as the controller, so a later use call mutates the same object.
   */
  private DistanceScaledForce pullModel = new DistanceScaledForce(1.0);
  private RectangleForce rectangleBound =
    new RectangleForce(0.0, 0.0, 500.0, 500.0, 50);
  private RadialMover ellipseBound = new RadialMover();
  private SpringForce circleBound = new SpringForce();

  public void setPullStrength(double strength)
  {
    pullModel.setStrength(strength);

    ForceParameter forceRange =
      new ForceParameter(pullModel, ForceParameter.DISTANCE, 0.0, 1000.0);

    forceRange.setStrength(0.1);
    activeForce = forceRange;
  }

  public void useRectangle(double x, double y, double width, double height)
  {
    if (width <= 0 || height <= 0)
    {
      throw new IllegalArgumentException("Width and height must be > 0");
    }

    // Margin is a third of the smaller side clamped to [10, 50]: 90 by 300 gives 30, 600 by 900
    // gives 50, 15 by 20 gives 10.
    double margin = Math.max(10,
        Math.min(50, Math.min(width, height) / 3.0));
    
    // The bounds grow by the margin on every side; RectangleForce subtracts it again, so its push
    // starts at the edge of the requested rectangle.
    rectangleBound.setBounds(x - margin, y - margin,
        width + 2.0 * margin, height + 2.0 * margin);

    rectangleBound.setMargin(margin);

    ForceParameter forceRange =
      new ForceParameter(rectangleBound, ForceParameter.BOUND, 0.0, 1.0);

    forceRange.setStrength(1);
    activeForce = forceRange;
  }

  public void useCircle(double x, double y, double radius)
  {
    if (radius <= 0)
    {
      throw new IllegalArgumentException("Radius must be > 0");
    }

    double margin = Math.max(10, Math.min(50, radius / 3.0));
    
    this.circleBound.setCenter(new Point3F(x, y, 0.0));
    // The radius is widened by the margin, as in the rectangle case.
    this.circleBound.setRadius(radius +margin);
    this.circleBound.setMargin(margin);

    ForceParameter forceRange =
      new ForceParameter(circleBound, ForceParameter.BOUND, 0.0, 1.0);

    forceRange.setStrength(1.0);
    this.activeForce = forceRange;
  }

  public void clearForce()
  {
    this.activeForce = null;
  }

  public Vector2 computeForce(LayoutNode node,
                                LayoutContext context,
                                MutableVector2 out)
  {
    if (activeForce != null)
    {
      return activeForce.computeForce(node, context, out);
    }
    else
    {
      // With no active force, out is returned as passed in.
      return out;
    }
  }

  public void useEllipse(double x, double y, double width, double height)
  {
    if (width <= 0 || height <= 0)
    {
      throw new IllegalArgumentException("width and height must be > 0");
    }

    double margin = 
      Math.max(10, Math.min(50, Math.min(width / 3.0, height / 3.0)));

    ellipseBound.setDistance(margin);
    ellipseBound.setPosition(new Point3F(x + width * 0.5, y + height * 0.5, 0.0));
    // RadialMover applies no force until the node's distance, with y divided by scale / limit,
    // exceeds limit minus distance. Here that threshold is half the width.
    ellipseBound.setLimit(width * 0.5 + margin);
    ellipseBound.setScale(height * 0.5 + margin);

    ForceParameter forceRange =
      new ForceParameter(ellipseBound, ForceParameter.BOUND, 0.0, 1.0);

    forceRange.setStrength(1);
    activeForce = forceRange;
  }
}
