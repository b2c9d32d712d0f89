/*
 * Writes values by key through four abstract setters: set, setInt, setDouble and setBoolean. Every
 * other method is a default that forwards key and value unchanged, so an implementation supplies
 * only those four. The parameter type of each alias decides which setter it reaches.
 */
package app.core;

/**
 * Write access to values keyed by nodes, edges or other objects.
 */
public interface DirectionSink
{
  void set( Object key, Object value );

  void setInt( Object key, int value );

  void setDouble( Object key, double value );

  void setBoolean( Object key, boolean value );

  default void put( Object key, Object value ) { set( key, value ); }
  default void setValue( Object key, Object value ) { set( key, value ); }
  default void setObject( Object key, Object value ) { set( key, value ); }
  default void visit( Object key, Object value ) { set( key, value ); }
  default void attach( Object key, Object value ) { set( key, value ); }
  default void setEdge( Object key, Object value ) { set( key, value ); }
  default void setSequences( Object key, Object value ) { set( key, value ); }
  /**
   * setIndex, setDirection and assign all store through setInt; the int passes with no range check
   * here.
   */
  default void setIndex( Object key, int value ) { setInt( key, value ); }
  default void setDirection( Object key, int value ) { setInt( key, value ); }
  default void assign( Object key, int value ) { setInt( key, value ); }
  default void setWeight( Object key, double value ) { setDouble( key, value ); }
  default void setBool( Object key, boolean value ) { setBoolean( key, value ); }
  default void putBool( Object key, boolean value ) { setBoolean( key, value ); }
  default void setFlag( Object key, boolean value ) { setBoolean( key, value ); }
}
