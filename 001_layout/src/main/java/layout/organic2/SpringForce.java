/*
 * Pulls a node toward an anchor point in x and y once the node lies farther from it than length
 * minus offset.
 */
package layout.organic2;

public class SpringForce implements ForceModel {

  private double offset = 0;
  private double length = 0;
  private Vector2 anchor = new Point3F();

  public SpringForce() {
  }

  public SpringForce(Vector2 anchorPoint, double offset, double length) {
    this.offset = offset;
    this.length = length;
    this.anchor = anchorPoint;
  }

  public double getOffset() {
    return offset;
  }

  public void setOffset(double offset) {
    this.offset = offset;
  }

  public double getLength() {
    return length;
  }

  public void setLength(double length) {
    this.length = length;
  }

  public Vector2 getAnchor() {
    return anchor;
  }

  public void setAnchor(Vector2 anchor) {
    this.anchor = anchor;
  }

  /**
   * Example: anchor (0, 0), node (30, 40), length 20 and offset 10 give distance 50, excess 40 and
   * magnitude 4, so the result is (-2.4, -3.2, 0).
   */
  public Vector2 computeForce(LayoutNode node, LayoutContext context, MutableVector2 result) {
    Vector2 center = node.getCenter();
    double distanceX = anchor.getX() - center.getX();
    double distanceY = anchor.getY() - center.getY();
    double distance = Math.sqrt(distanceX*distanceX + distanceY*distanceY);
    double residual = length - offset;
    // Because residual is positive past this check, a node sitting on the anchor returns here, and
    // the division below never sees a zero distance.
    if (offset <= 0 || residual <= 0 || distance < residual) {
      return result;
    }
    double magnitude = (distance - residual) / offset;
    double unifiedX = distanceX / distance;
    double unifiedY = distanceY / distance;
    result.setX(unifiedX * magnitude);
    result.setY(unifiedY * magnitude);
    result.setZ(0);
    return result;
  }

  /**
   * Aliases: the center is the anchor, the radius is the length, and the margin is the offset.
   */
  public void setCenter(Vector2 center) { setAnchor(center); }
  public void setRadius(double radius) { setLength(radius); }
  public void setMargin(double margin) { setOffset(margin); }
}
