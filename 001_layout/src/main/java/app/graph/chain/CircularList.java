package app.graph.chain;

/**
 * A run of linked {@link ChainNode}s, given by its first and its last element; an empty list has
 * neither.
 */
class CircularList {

  private ChainNode first;

  private ChainNode last;

  /**
   * Returns the first element, or null if the list is empty.
   */
  ChainNode getFirst(){
    return first;
  }

  /**
   * Returns the last element, or null if the list is empty.
   */
  ChainNode getLast(){
    return last;
  }

  boolean isEmpty(){
    return first == null;
  }
}
