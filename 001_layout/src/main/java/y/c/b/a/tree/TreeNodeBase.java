package y.c.b.a.tree;

import app.core.Cursor;
import app.core.DoublyLinkedList;

/**
 * Base of the data elements a TreeWrapper keeps for the tree nodes. The elements form a tree of
 * their own, the same shape as the tree of their nodes.
 */
public abstract class TreeNodeBase implements TreeElement
{
  /** The tree node this element is kept for. */
  protected TreeNode node;

  TreeWrapper wrapper;

  public TreeNodeBase()
  {
  }

  public TreeElement getParent()
  {
    TreeNode parent = (TreeNode) node.getParent();
    return parent == null ? null : (TreeElement) wrapper.getData( parent );
  }

  /** The data elements of the children of the node. */
  public Cursor nodeCursor()
  {
    DoublyLinkedList elements = new DoublyLinkedList();
    for( Cursor c = node.nodeCursor(); c.ok(); c.next() )
    {
      elements.add( wrapper.getData( (TreeNode) c.current() ) );
    }
    return elements.cursor();
  }

  public boolean isLeaf()
  {
    return node.isLeaf();
  }

  /** The element of a leaf holds nothing for the visitors. */
  public boolean isVisited()
  {
    return node.isLeaf();
  }
}
