package app.core;

import java.util.Iterator;

/**
 * A graph seen as plain objects: its nodes and edges, each edge's ends, and the data providers
 * registered under keys.
 */
public interface GraphInterface
{
  Iterator nodeObjects();

  Iterator edgeObjects();

  Object getSource( Object edge );

  Object getTarget( Object edge );

  Object[] getDataKeys();

  DataMap2 getDataProvider( Object key );

  default Iterator nodeIterator() { return nodeObjects(); }
  default DataMap2 getDataMap( Object key ) { return getDataProvider( key ); }
}
