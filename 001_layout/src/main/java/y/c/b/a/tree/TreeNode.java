package y.c.b.a.tree;

import app.core.Cursor;
import app.core.DoublyLinkedList;

/**
 * A node of a rooted tree: its parent, its children in order and its depth (0 for the root).
 */
public abstract class TreeNode implements TreeElement
{
  private TreeNode parent;
  private final DoublyLinkedList children = new DoublyLinkedList();
  private int depth;

  public TreeElement getParent()
  {
    return parent;
  }

  /** Appends the child to the children of this node and makes this node its parent. */
  public void addChild( TreeNode child )
  {
    child.setParent( this );
    children.add( child );
  }

  /** Takes the child out of the children of this node. */
  public void removeChild( TreeNode child )
  {
    children.remove( child );
  }

  void setParent( TreeNode parent )
  {
    this.parent = parent;
    depth = parent == null ? 0 : parent.depth + 1;
  }

  /** The child nodes, in the order they were added. */
  public Cursor nodeCursor()
  {
    return children.cursor();
  }

  public int getDepth()
  {
    return depth;
  }

  public boolean isLeaf()
  {
    return children.isEmpty();
  }
}
