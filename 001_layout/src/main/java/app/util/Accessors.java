package app.util;

import app.core.DataMap2;
import app.core.Edge;
import app.core.Node;

public class Accessors
{
  /**
   * Array accessors index by the element's getIndex(). Only the supplied array is non-null, so
   * calling a getter for another type throws NullPointerException.
   */
  public static DataMap2 fromEdgeDoubles(double[] doubleValues) { return new EdgeArrayAccessor( doubleValues, null, null, null ); }
  public static DataMap2 fromEdgeInts(int[] intValues) { return new EdgeArrayAccessor( null, intValues, null, null ); }
  public static DataMap2 fromEdgeBooleans(boolean[] booleanValues) { return new EdgeArrayAccessor( null, null, booleanValues, null ); }
  public static DataMap2 fromEdgeObjects(Object[] objectValues) { return new EdgeArrayAccessor( null, null, null, objectValues ); }
  public static DataMap2 fromEdgeArrays(double[] doubleValues, int[] intValues, boolean[] booleanValues, Object[] objectValues) {
    return new EdgeArrayAccessor( doubleValues, intValues, booleanValues, objectValues );
  }

  public static DataMap2 fromNodeDoubles(double[] doubleValues) { return new NodeArrayAccessor( doubleValues, null, null, null ); }
  public static DataMap2 fromNodeInts(int[] intValues) { return new NodeArrayAccessor( null, intValues, null, null ); }
  public static DataMap2 fromNodeBooleans(boolean[] booleanValues) { return new NodeArrayAccessor( null, null, booleanValues, null ); }
  public static DataMap2 fromNodeObjects(Object[] objectValues) { return new NodeArrayAccessor( null, null, null, objectValues ); }
  public static DataMap2 fromNodeArrays(double[] doubleValues, int[] intValues, boolean[] booleanValues, Object[] objectValues) {
    return new NodeArrayAccessor( doubleValues, intValues, booleanValues, objectValues );
  }

  public static DataMap2 constant( Object constantValue )
  {
    return new ConstantAccessor( constantValue );
  }

  public static DataMap2 sourceOf( DataMap2 accessor )
  {
    return new EndpointAccessor( accessor, true );
  }

  public static DataMap2 targetOf( DataMap2 accessor )
  {
    return new EndpointAccessor( accessor, false );
  }

  public static DataMap2 negate( DataMap2 accessor )
  {
    return new NegatedAccessor( accessor );
  }

  static class EndpointAccessor implements DataMap2 {
    DataMap2 delegate;
    boolean useSource;

    EndpointAccessor(DataMap2 delegate, boolean useSource) {
      this.delegate = delegate;
      this.useSource = useSource;
    }

    public Object getValue(Object o) {
      // The edge is replaced by its source or target before the delegate is asked, so a node map
      // can be read per edge. The argument must be an Edge.
      return delegate.getValue(useSource ? ((Edge)o).getSource() : ((Edge)o).getTarget());
    }

    public boolean getFlag(Object o) {
      return delegate.getFlag(useSource ? ((Edge)o).getSource() : ((Edge)o).getTarget());
    }

    public int getIndex(Object o) {
      return delegate.getIndex(useSource ? ((Edge)o).getSource() : ((Edge)o).getTarget());
    }

    public double getWeight(Object o) {
      return delegate.getWeight(useSource ? ((Edge)o).getSource() : ((Edge)o).getTarget());
    }
  }

  /**
   * Only getFlag is negated; every other getter comes from MapBase.
   */
  static class NegatedAccessor extends MapBase
  {
    DataMap2 inner;

    NegatedAccessor( DataMap2 inner )
    {
      this.inner = inner;
    }

    public boolean getFlag( Object o )
    {
      return !inner.getFlag( o );
    }
  }

  static class NodeArrayAccessor implements DataMap2 {
    double[] doubleValues;
    int[] intValues;
    boolean[] booleanValues;
    Object[] objectValues;

    NodeArrayAccessor(double[] doubleValues, int[] intValues, boolean[] booleanValues, Object[] objectValues) {
      this.doubleValues = doubleValues;
      this.intValues = intValues;
      this.booleanValues = booleanValues;
      this.objectValues = objectValues;
    }

    /**
     * Each array must be longer than the largest node index it will be asked about.
     */
    public double getWeight(Object o)   { return doubleValues[((Node)o).getIndex()]; }
    public int getIndex(Object o)       { return intValues[((Node)o).getIndex()]; }
    public boolean getFlag(Object o)    { return booleanValues[((Node)o).getIndex()]; }
    public Object getValue(Object o)    { return objectValues[((Node)o).getIndex()]; }
  }

  /** Supply a single constant value for all contexts. */
  static class ConstantAccessor extends MapBase
  {
    /** Object that supplies each value. */
    private Object constantValue;

    /**
     * Create any object returning a fixed value.
     * @param constantValue
     *   Value supplied for each context.
     */
    ConstantAccessor(Object constantValue) { this.constantValue = constantValue; }

    public Object getValue(Object o) { return constantValue; }
    /**
     * A numeric read needs a Number, and getFlag needs a Boolean. For example, constant Integer 3
     * gives weight 3.0 and index 3; anything else throws ClassCastException.
     */
    public double getWeight(Object o) { return ((Number)constantValue).doubleValue(); }
    public int getIndex(Object o) { return ((Number)constantValue).intValue(); }
    public boolean getFlag(Object o) { return ((Boolean)constantValue).booleanValue(); }
  }

  static class EdgeArrayAccessor implements DataMap2 {
    double[] doubleValues;
    int[] intValues;
    boolean[] booleanValues;
    Object[] objectValues;

    EdgeArrayAccessor(double[] doubleValues, int[] intValues, boolean[] booleanValues, Object[] objectValues) {
      this.doubleValues = doubleValues;
      this.intValues = intValues;
      this.booleanValues = booleanValues;
      this.objectValues = objectValues;
    }

    public double getWeight(Object o )  { return doubleValues[((Edge)o).getIndex()]; }
    public int getIndex(Object o )      { return intValues[((Edge)o).getIndex()]; }
    public boolean getFlag(Object o)    { return booleanValues[((Edge)o).getIndex()]; }
    public Object getValue(Object o)    { return objectValues[((Edge)o).getIndex()]; }
  }
}
