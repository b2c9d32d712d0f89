/*
 * Gives eight accessor methods bodies that do nothing: each setter drops its value and each getter
 * returns null, false, 0.0 or 0, so a subclass overrides only what it uses.
 */
package app.util;

import app.core.AttributeAccessor;

/**
 * Provides empty implementations for all methods
 * of AttributeAccessor.
 */
public abstract class DataAdapter implements AttributeAccessor {
  public void set(Object dataHolder, Object value) {}
  /**
   * A subclass that leaves this getter alone returns null for every holder, even one whose set
   * call was made.
   */
  public Object get(Object dataHolder) { return null; }
  public void setBoolean(Object dataHolder, boolean value) {}
  public boolean getBoolean(Object dataHolder) { return false; }
  public void setDouble(Object dataHolder, double value) {}
  public double getDouble(Object dataHolder) { return 0.0d; }
  public void setInt(Object dataHolder, int value) {}
  public int getInt(Object dataHolder) { return 0; }
}
