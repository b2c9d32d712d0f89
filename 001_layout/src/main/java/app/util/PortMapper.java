package app.util;

import app.core.DataMap2;
import app.core.Graph;

/**
 * Stands in for the graph's data provider under a key while edges are split: the values put into
 * the given map (for the new edges) are read first, the original provider's values otherwise.
 * dispose puts the original provider back.
 */
public class PortMapper extends MapBase
{
  private final DataMap2 values;
  private final Graph graph;
  private final Object dataKey;
  private final DataMap2 original;

  public PortMapper( DataMap2 values, Graph graph, Object dataKey )
  {
    this.values = values;
    this.graph = graph;
    this.dataKey = dataKey;
    this.original = graph.getDataProvider( dataKey );
    graph.addDataProvider( dataKey, this );
  }

  public Object get( Object key )
  {
    Object value = values.get( key );
    return value != null || original == null ? value : original.get( key );
  }

  public void dispose()
  {
    if( original != null ) graph.addDataProvider( dataKey, original );
    else graph.removeDataProvider( dataKey );
  }
}
