/*
 * Read-only base for DataMap: every setter throws UnsupportedOperationException and contains
 * always reports false, so a subclass needs to supply only the remaining DataMap members.
 */
package app.util;

public abstract class AbstractUnsupportedDataMap implements app.core.DataMap
{
  public void set( Object o, Object o2 )
  {
    throw new UnsupportedOperationException();
  }

  public void setInt( Object o, int i )
  {
    throw new UnsupportedOperationException();
  }

  public void setDouble( Object o, double v )
  {
    throw new UnsupportedOperationException();
  }

  public void setBoolean( Object o, boolean b )
  {
    throw new UnsupportedOperationException();
  }

  public boolean contains( Object o )
  {
    return false;
  }
}
