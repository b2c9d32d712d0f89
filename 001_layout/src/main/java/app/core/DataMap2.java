/*
 * Reads values by key through four abstract getters: get, getInt, getDouble and getBoolean. Every
 * other method is a default that forwards the key unchanged to one of them, so an implementation
 * supplies only those four and all the aliases answer as they do.
 */
package app.core;

/**
 * Read access to values keyed by nodes, edges or other objects.
 */
public interface DataMap2
{
  Object get( Object key );

  int getInt( Object key );

  double getDouble( Object key );

  boolean getBoolean( Object key );

  /** Whether the key is marked: a value other than null and Boolean.FALSE is stored for it. */
  default boolean contains( Object key ) { Object v = get( key ); return v != null && !Boolean.FALSE.equals( v ); }

  default Object getValue( Object key ) { return get( key ); }
  default Object getObject( Object key ) { return get( key ); }
  default Object apply( Object key ) { return get( key ); }
  default Object transform( Object key ) { return get( key ); }
  /**
   * getIndex, indexOf and cost return getInt as it is; no lookup or search happens here.
   */
  default int getIndex( Object key ) { return getInt( key ); }
  default int indexOf( Object key ) { return getInt( key ); }
  default int cost( Object key ) { return getInt( key ); }
  default double getWeight( Object key ) { return getDouble( key ); }
  default double getCost( Object key ) { return getDouble( key ); }
  default boolean getBool( Object key ) { return getBoolean( key ); }
  default boolean getFlag( Object key ) { return getBoolean( key ); }
  /**
   * isMarked reads getBoolean while contains reads get, so the two agree only as far as an
   * implementation makes getBoolean match get.
   */
  default boolean isMarked( Object key ) { return getBoolean( key ); }
  default boolean isReversed( Object key ) { return getBoolean( key ); }
  default boolean isSelected( Object key ) { return getBoolean( key ); }
  default boolean accepts( Object key ) { return getBoolean( key ); }
  default boolean accept( Object key ) { return getBoolean( key ); }
  default boolean isValid( Object key ) { return getBoolean( key ); }
  default boolean isFixed( Object key ) { return getBoolean( key ); }
  default boolean matches( Object key ) { return getBoolean( key ); }
  default boolean test( Object key ) { return getBoolean( key ); }
  default boolean isSet( Object key ) { return getBoolean( key ); }
}
