package graph.maps;

import app.core.DataMap2;
import app.core.DirectionSink;

/**
 * Int values read from one map and written to another (often the same one); a key without a
 * value reads as the default.
 */
public class IntDataMap
{
  private final DataMap2 source;
  private final DirectionSink sink;
  private final int defaultValue;

  public IntDataMap( DataMap2 source, DirectionSink sink, int defaultValue )
  {
    this.source = source;
    this.sink = sink;
    this.defaultValue = defaultValue;
  }

  public int getInt( Object key )
  {
    Object value = source.get( key );
    return value == null ? defaultValue : ( (Number) value ).intValue();
  }

  public void setInt( Object key, int value )
  {
    sink.setInt( key, value );
  }
}
