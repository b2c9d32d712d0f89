package app.core;

/**
 * The base of nodes and edges: the links of the graph's internal chain (see NodeList), the
 * element's position in that chain and the slots where the graph's node and edge maps keep
 * their values.
 */
public class ListNode
{
  ListNode next;

  ListNode prev;

  /** One slot per registered map; grown by the graph's DataExpander. */
  Object[] data = new Object[0];

  int listIndex;

  protected ListNode()
  {
  }

  ListNode getNext()
  {
    return next;
  }

  ListNode getPrev()
  {
    return prev;
  }

  void setNext( ListNode next )
  {
    this.next = next;
  }

  void setPrev( ListNode prev )
  {
    this.prev = prev;
  }

  void setListIndex( int listIndex )
  {
    this.listIndex = listIndex;
  }
}
