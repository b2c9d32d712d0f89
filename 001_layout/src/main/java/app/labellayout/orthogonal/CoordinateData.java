package app.labellayout.orthogonal;

/**
 * Per-node coordinate data as layout.orthogonal.CoordinateComparator reads it: a node's entry
 * holds a numeric value, the coordinate the node is ranked by.
 */
public class CoordinateData
{
  /** The entry stored for a node. */
  public interface NodeData
  {
    Object getData();
  }

  /** A coordinate value. */
  public static class NumericData
  {
    public double value;
  }
}
