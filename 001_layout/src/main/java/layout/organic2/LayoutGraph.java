/*
 * Read access to per-node and per-edge layout records plus graph-wide bounds and totals;
 * getNodeCount sizes the per-node arrays that force models index.
 */
package layout.organic2;

public interface LayoutGraph
{
  public LayoutNode getNodeInfo(app.core.Node node);
  public EdgeConstraint getEdgeInfo(app.core.Edge edge);
  public int getNodeCount();
  public double getMinX();
  public double getMinY();
  public double getMaxX();
  public double getMaxY();
  public double getWeight();
  public double getLength();
  public double getMinLength();
  public double getCost();
  public Vector2 getPosition();
  public int getDegree();
  
  public app.labellayout.LayoutGraph getGraph();
}
