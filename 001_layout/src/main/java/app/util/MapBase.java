package app.util;

import app.core.DataMap2;

/**
 * A read-only map for subclasses that supply only the getters they need. A getter that is not
 * overridden throws UnsupportedOperationException; the setters are in AbstractUnsupportedDataMap.
 */
public abstract class MapBase implements DataMap2
{
  public MapBase()
  {
  }

  public Object get( Object key )
  {
    throw new UnsupportedOperationException( "get" );
  }

  public int getInt( Object key )
  {
    throw new UnsupportedOperationException( "getInt" );
  }

  public double getDouble( Object key )
  {
    throw new UnsupportedOperationException( "getDouble" );
  }

  public boolean getBoolean( Object key )
  {
    throw new UnsupportedOperationException( "getBoolean" );
  }
}
