package app.core;

/**
 * Grows the data slots of nodes and edges when a map writes past their end.
 */
class DataExpander
{
  /** The number of slots added at a time. */
  int expansion;

  DataExpander( int expansion )
  {
    this.expansion = expansion;
  }

  void expand( ListNode owner, int oldLength, int by )
  {
    Object[] data = new Object[oldLength + Math.max( by, 1 )];
    System.arraycopy( owner.data, 0, data, 0, Math.min( oldLength, owner.data.length ) );
    owner.data = data;
  }
}
