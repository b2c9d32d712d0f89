/*
 * Gives a key, a settable value and byte flags that can be set and queried.
 */
package layout.routing;

public interface StateHolder
{
  static final byte FLAG_ONE  = 1;
  static final byte FLAG_TWO  = 2;

  public Object getValue();
  public void setValue(Object value);
  public Object getKey();
  public void setFlag(byte flag, boolean set);
  public boolean isFlag(byte flag);
}
