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

  void addFirst( Connection c ){
    list.addFirst( c );
  }

  /**
   * The first connection, or null if the list is empty.
   */
  Connection getFirst(){
    return list.isEmpty() ? null : (Connection) list.getFirst();
  }

  /**
   * The last connection, or null if the list is empty.
   */
  Connection getLast(){
    return list.isEmpty() ? null : (Connection) list.getLast();
  }

  /**
   * Moves the connections of the given list to the end of this one; that list is left empty.
   */
  void addAll( ConnectionList other ){
    list.addAll( other.list );
    other.list.clear();
  }

  /**
   * Appends the connections of the given list; the same as {@link #addAll}.
   */
  void appendAll( ConnectionList other ){ addAll( other ); }

  /**
   * Puts the connections of the given list in front; that list keeps them.
   */
  void addAllFirst( ConnectionList other ){
    list.addAll( 0, other.list );
  }

  /**
   * Puts the connections of the given list at the end, in reverse order, the mirror image of
   * {@link #addAllFirst}: the given list's first connection ends up last.
   */
  void addAllLast( ConnectionList other ){
    for ( Iterator it = other.list.descendingIterator(); it.hasNext(); )
      list.addLast( it.next() );
  }

  /**
   * Reverses the order, for a node whose orientation is flipped.
   */
  void reset(){
    java.util.Collections.reverse( list );
  }

  void remove( Connection c ){
    list.remove( c );
  }

  void clear(){
    list.clear();
  }

  Iterator iterator(){
    return list.iterator();
  }
}
