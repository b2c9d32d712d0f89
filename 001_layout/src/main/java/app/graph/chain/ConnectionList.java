package app.graph.chain;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * An ordered list of {@link Connection}s.
 */
class ConnectionList {

  private LinkedList list = new LinkedList();

  void addLast( Connection c ){
    list.addLast( c );
  }

  /**
   * Appends the connections of the given list; that list keeps them.
   */
  void addAll( ConnectionList other ){
    list.addAll( other.list );
  }

  /**
   * Appends the connections of the given list; the same as {@link #addAll}.
   */
  void appendAll( ConnectionList other ){ addAll( other ); }

  void clear(){
    list.clear();
  }

  Iterator iterator(){
    return list.iterator();
  }
}
