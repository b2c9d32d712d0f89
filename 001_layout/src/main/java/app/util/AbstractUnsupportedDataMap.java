package app.util;

/**
 * A read-only base class. Every setter throws, and contains always reports false; subclasses
 * supply the getters.
 */
public abstract class AbstractUnsupportedDataMap implements app.core.DataMap
{
  public void setValue( Object o, Object o2 )
  {
    throw new UnsupportedOperationException();
  }

  public void setIndex( Object o, int i )
  {
    throw new UnsupportedOperationException();
  }

  public void setWeight( Object o, double v )
  {
    throw new UnsupportedOperationException();
  }

  public void setFlag( Object o, boolean b )
  {
    throw new UnsupportedOperationException();
  }

  public boolean contains( Object o )
  {
    return false;
  }
}
