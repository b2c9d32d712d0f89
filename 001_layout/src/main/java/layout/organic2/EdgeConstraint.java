/*
 * Read-only edge data: weight, offset, and both endpoint nodes.
 */
package layout.organic2;

public interface EdgeConstraint
{
  public double getWeight();
  public double getOffset();
  public LayoutNode getSource();
  public LayoutNode getTarget();
}
