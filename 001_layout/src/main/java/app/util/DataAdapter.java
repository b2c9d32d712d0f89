package app.util;

import app.core.AttributeAccessor;

/**
 * Provides empty implementations for all methods
 * of AttributeAccessor.
 */
public abstract class DataAdapter implements AttributeAccessor {
  /**
   * Subclasses override only the accessors they need; the others ignore writes and read back null,
   * false, 0.0 or 0.
   */
  public void setValue(Object dataHolder, Object value) {}
  public Object getValue(Object dataHolder) { return null; }
  public void setFlag(Object dataHolder, boolean value) {}
  public boolean getFlag(Object dataHolder) { return false; }
  public void setWeight(Object dataHolder, double value) {}
  public double getWeight(Object dataHolder) { return 0.0d; }
  public void setIndex(Object dataHolder, int value) {}
  public int getIndex(Object dataHolder) { return 0; }
}
