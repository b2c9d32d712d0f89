/*
 * Wraps an EdgeCursor so each position yields a pair, the current edge and the one after it with
 * wrap-around, while valid mirrors the cursor after every move.
 */
package app.routing2;

import app.core.Edge;
import app.core.EdgeCursor;

class DefaultPairCursor implements EdgeOrderer {

  private EdgeCursor cursor;
  private boolean valid;

  public DefaultPairCursor( EdgeCursor cursor ) {

    this.cursor = cursor;
    this.cursor.rewind();
    valid = this.cursor.isValid();
  }

  public void applyEdgeOrder( Edge[] array ) {

    if ( array == null )
      throw new IllegalArgumentException( "Parameter == null" );
    if ( array.length < 2 )
      throw new IllegalArgumentException( "Parameter Array Size < 2" );
    if ( !valid )
      throw new RuntimeException( "Cursor is not valid" );

    // advanceWrap then retreatWrap reads the next edge and returns, leaving the position
    // unchanged; only slots 0 and 1 are written.
    array[0] = cursor.currentNode();
    cursor.advanceWrap();
    array[1] = cursor.currentNode();
    cursor.retreatWrap();
  }

  public boolean isValid() {

    return valid;
  }

  public void next() {

    cursor.next();
    valid = cursor.isValid();
  }

  public void previous() {
    cursor.previous();
    valid = cursor.isValid();
  }

  public void rewind() {
    cursor.rewind();
    valid = cursor.isValid();
  }

  public void release() {
    cursor.release();
  }

  public Object getPair() {

    Edge[] array = new Edge[2];
    applyEdgeOrder( array );
    return array;
  }

  public int size() {

    return cursor.size();
  }

}
