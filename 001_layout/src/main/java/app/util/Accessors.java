/*
 * Builds per-element value maps for graph code. Read-only DataMap2 views come from arrays indexed
 * by a node's or edge's getIndex(), from one constant, or from another DataMap2 read through an
 * edge endpoint or with booleans negated. Writable ElementMap objects store into a caller's array
 * (ArrayMap) or into a Map (HashAccessor) and convert between Object, int, double and boolean.
 * Every short factory after valueComparator only forwards to an array factory or to newAccessor,
 * and the overload is picked by the array type.
 */
package app.util;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.Node;
import java.util.HashMap;
import java.util.Map;

public class Accessors
{
  /**
   * Each single-type factory fills one array and leaves the others null, so reading another type
   * throws NullPointerException: fromEdgeInts(a).getDouble(e) fails. These read-only maps never
   * convert between arrays; fromEdgeArrays can supply several types at once.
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

  /**
   * The result takes edges as keys, so sourceOf(fromNodeDoubles(w)).getDouble(e) returns
   * w[e.getSource().getIndex()].
   */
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

  /**
   * A node map and an edge map at once (AttributeAccessor and DataMap have the same members): the
   * array and hash maps below are both.
   */
  public interface ElementMap extends AttributeAccessor, DataMap
  {
  }

  /**
   * Writable maps over an array, indexed by the node's or edge's getIndex(). The array must be
   * longer than the largest index asked about.
   */
  public static ElementMap arrayAccessor( Object[] values ) { return new ArrayMap( values, null, null, null ); }
  /**
   * ArrayMap takes its arrays as objects, ints, doubles, booleans, unlike the double, int,
   * boolean, object order of the read-only accessors; the argument position picks the storage
   * type.
   */
  public static ElementMap intAccessor( int[] values ) { return new ArrayMap( null, values, null, null ); }
  public static ElementMap doubleAccessor( double[] values ) { return new ArrayMap( null, null, values, null ); }
  public static ElementMap booleanAccessor( boolean[] values ) { return new ArrayMap( null, null, null, values ); }

  /** A writable map for any keys, backed by a new HashMap. */
  public static ElementMap newAccessor() { return new HashAccessor( new HashMap() ); }

  /** A writable view of the given map: reads and writes go to it. */
  public static ElementMap valueComparator( Map map ) { return new HashAccessor( map ); }

  /**
   * Aliases of arrayAccessor; createEdgeMap returns the map typed as DataMap, but it is still an
   * ArrayMap.
   */
  public static ElementMap dataMap( Object[] values ) { return arrayAccessor( values ); }
  public static ElementMap createMap( Object[] values ) { return arrayAccessor( values ); }
  public static ElementMap createArrayMap( Object[] values ) { return arrayAccessor( values ); }
  public static ElementMap wrap( Object[] values ) { return arrayAccessor( values ); }
  public static ElementMap create( Object[] values ) { return arrayAccessor( values ); }
  public static DataMap createEdgeMap( Object[] values ) { return arrayAccessor( values ); }

  /**
   * Aliases of intAccessor; passing an int[] selects these createEdgeMap and wrap overloads over
   * the Object[] ones.
   */
  public static ElementMap intDataMap( int[] values ) { return intAccessor( values ); }
  public static ElementMap ofInts( int[] values ) { return intAccessor( values ); }
  public static ElementMap of( int[] values ) { return intAccessor( values ); }
  public static ElementMap wrap( int[] values ) { return intAccessor( values ); }
  public static ElementMap fromIntArray( int[] values ) { return intAccessor( values ); }
  public static AttributeAccessor createIntNodeMap( int[] values ) { return intAccessor( values ); }
  public static AttributeAccessor createNodeMap( int[] values ) { return intAccessor( values ); }
  public static AttributeAccessor nodeIntMap( int[] values ) { return intAccessor( values ); }
  public static DataMap createEdgeMap( int[] values ) { return intAccessor( values ); }
  public static DataMap edgeIntMap( int[] values ) { return intAccessor( values ); }

  public static ElementMap createMap( double[] values ) { return doubleAccessor( values ); }
  public static ElementMap createWeightMap( double[] values ) { return doubleAccessor( values ); }

  public static ElementMap createMap( boolean[] values ) { return booleanAccessor( values ); }
  public static ElementMap booleanMap( boolean[] values ) { return booleanAccessor( values ); }
  public static ElementMap ofBooleans( boolean[] values ) { return booleanAccessor( values ); }
  public static ElementMap wrap( boolean[] values ) { return booleanAccessor( values ); }
  public static ElementMap fromBooleanArray( boolean[] values ) { return booleanAccessor( values ); }
  public static AttributeAccessor nodeBooleanMap( boolean[] values ) { return booleanAccessor( values ); }
  public static AttributeAccessor createNodeMap( boolean[] values ) { return booleanAccessor( values ); }
  public static AttributeAccessor createAttributeAccessor( boolean[] values ) { return booleanAccessor( values ); }
  public static DataMap createEdgeMap( boolean[] values ) { return booleanAccessor( values ); }
  public static DataMap createDataMap( boolean[] values ) { return booleanAccessor( values ); }

  /**
   * Each call builds a new HashMap, so maps from separate calls never share values.
   */
  public static ElementMap create() { return newAccessor(); }
  public static ElementMap createDirectionSink() { return newAccessor(); }
  public static ElementMap createSink() { return newAccessor(); }
  public static AttributeAccessor createNodeMap() { return newAccessor(); }
  public static DataMap createEdgeMap() { return newAccessor(); }

  /** Exactly one of the arrays is non-null; values of the other types are converted from it. */
  static class ArrayMap implements ElementMap
  {
    Object[] objects;
    int[] ints;
    double[] doubles;
    boolean[] booleans;

    ArrayMap( Object[] objects, int[] ints, double[] doubles, boolean[] booleans )
    {
      this.objects = objects;
      this.ints = ints;
      this.doubles = doubles;
      this.booleans = booleans;
    }

    /**
     * Node keys use the node index and any other key is cast to Edge, so a key of another type
     * throws ClassCastException and a null key throws NullPointerException. Nodes and edges share
     * one array, so node 2 and edge 2 use the same slot.
     */
    static int slot( Object key )
    {
      return key instanceof Node ? ( (Node) key ).getIndex() : ( (Edge) key ).getIndex();
    }

    /**
     * Reads the first non-null array in the order objects, ints, doubles, booleans and boxes
     * primitives; an index at or past the array length throws ArrayIndexOutOfBoundsException.
     */
    public Object get( Object key )
    {
      int i = slot( key );
      if( objects != null ) return objects[i];
      if( ints != null ) return Integer.valueOf( ints[i] );
      if( doubles != null ) return Double.valueOf( doubles[i] );
      return Boolean.valueOf( booleans[i] );
    }

    /** An unset object slot reads as 0, 0.0 or false. */
    public int getInt( Object key )
    {
      // Other storage goes through get: a double 2.7 becomes 2 by truncation, and a Boolean from a
      // boolean array fails the Number cast.
      if( ints != null ) return ints[slot( key )];
      Object v = get( key );
      return v == null ? 0 : ( (Number) v ).intValue();
    }

    public double getDouble( Object key )
    {
      if( doubles != null ) return doubles[slot( key )];
      Object v = get( key );
      return v == null ? 0.0 : ( (Number) v ).doubleValue();
    }

    public boolean getBoolean( Object key )
    {
      // Object slots must hold a Boolean or null; a boxed number from an int or double array fails
      // the Boolean cast.
      if( booleans != null ) return booleans[slot( key )];
      Object v = get( key );
      return v != null && ( (Boolean) v ).booleanValue();
    }

    public void set( Object key, Object value )
    {
      // The value is converted to the array's type, so set(n, 2.9) on an int array stores 2. On a
      // primitive array a null value throws NullPointerException when unboxed, and a wrong wrapper
      // type throws ClassCastException.
      int i = slot( key );
      if( objects != null ) objects[i] = value;
      else if( ints != null ) ints[i] = ( (Number) value ).intValue();
      else if( doubles != null ) doubles[i] = ( (Number) value ).doubleValue();
      else booleans[i] = ( (Boolean) value ).booleanValue();
    }

    public void setInt( Object key, int value )
    {
      // Without an int array the value is boxed and sent through set, so setInt(n, 3) stores 3.0
      // in a double array and an Integer in an object array.
      if( ints != null ) ints[slot( key )] = value;
      else set( key, Integer.valueOf( value ) );
    }

    public void setDouble( Object key, double value )
    {
      if( doubles != null ) doubles[slot( key )] = value;
      else set( key, Double.valueOf( value ) );
    }

    public void setBoolean( Object key, boolean value )
    {
      if( booleans != null ) booleans[slot( key )] = value;
      else set( key, Boolean.valueOf( value ) );
    }
  }

  /** Values kept in a java.util.Map; a missing key reads as null, 0, 0.0 or false. */
  static class HashAccessor implements ElementMap
  {
    /**
     * Kept by reference: with valueComparator, writes land in the caller's map and the caller's
     * later changes are seen here.
     */
    Map map;

    HashAccessor( Map map )
    {
      this.map = map;
    }

    public Object get( Object key ) { return map.get( key ); }

    public int getInt( Object key )
    {
      Object v = map.get( key );
      return v == null ? 0 : ( (Number) v ).intValue();
    }

    public double getDouble( Object key )
    {
      Object v = map.get( key );
      return v == null ? 0.0 : ( (Number) v ).doubleValue();
    }

    public boolean getBoolean( Object key )
    {
      Object v = map.get( key );
      return v != null && ( (Boolean) v ).booleanValue();
    }

    public void set( Object key, Object value ) { map.put( key, value ); }
    public void setInt( Object key, int value ) { map.put( key, Integer.valueOf( value ) ); }
    public void setDouble( Object key, double value ) { map.put( key, Double.valueOf( value ) ); }
    public void setBoolean( Object key, boolean value ) { map.put( key, Boolean.valueOf( value ) ); }
  }

  static class EndpointAccessor implements DataMap2 {
    DataMap2 delegate;
    /**
     * True reads through the edge's source and false through its target, as set by sourceOf and
     * targetOf.
     */
    boolean useSource;

    EndpointAccessor(DataMap2 delegate, boolean useSource) {
      this.delegate = delegate;
      this.useSource = useSource;
    }

    /**
     * Keys must be Edges; the delegate receives the endpoint node, so it must accept nodes.
     */
    public Object get(Object o) {
      return delegate.get(useSource ? ((Edge)o).getSource() : ((Edge)o).getTarget());
    }

    public boolean getBoolean(Object o) {
      return delegate.getBoolean(useSource ? ((Edge)o).getSource() : ((Edge)o).getTarget());
    }

    public int getInt(Object o) {
      return delegate.getInt(useSource ? ((Edge)o).getSource() : ((Edge)o).getTarget());
    }

    public double getDouble(Object o) {
      return delegate.getDouble(useSource ? ((Edge)o).getSource() : ((Edge)o).getTarget());
    }
  }

  /**
   * Only getBoolean is negated; every other getter comes from MapBase.
   */
  static class NegatedAccessor extends MapBase
  {
    DataMap2 inner;

    NegatedAccessor( DataMap2 inner )
    {
      this.inner = inner;
    }

    public boolean getBoolean( Object o )
    {
      return !inner.getBoolean( o );
    }
  }

  /**
   * Each getter indexes its own array with the Node's getIndex() and throws NullPointerException
   * if that array was not given.
   */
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

    public double getDouble(Object o)   { return doubleValues[((Node)o).getIndex()]; }
    public int getInt(Object o)       { return intValues[((Node)o).getIndex()]; }
    public boolean getBoolean(Object o)    { return booleanValues[((Node)o).getIndex()]; }
    public Object get(Object o)    { return objectValues[((Node)o).getIndex()]; }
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

    /**
     * The key is never examined, so even a null key returns the constant.
     */
    public Object get(Object o) { return constantValue; }
    /**
     * A numeric read needs a Number, and getBoolean needs a Boolean. For example, constant Integer 3
     * gives weight 3.0 and index 3; anything else throws ClassCastException.
     */
    public double getDouble(Object o) { return ((Number)constantValue).doubleValue(); }
    public int getInt(Object o) { return ((Number)constantValue).intValue(); }
    public boolean getBoolean(Object o) { return ((Boolean)constantValue).booleanValue(); }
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

    public double getDouble(Object o )  { return doubleValues[((Edge)o).getIndex()]; }
    public int getInt(Object o )      { return intValues[((Edge)o).getIndex()]; }
    public boolean getBoolean(Object o)    { return booleanValues[((Edge)o).getIndex()]; }
    public Object get(Object o)    { return objectValues[((Edge)o).getIndex()]; }
  }
}
