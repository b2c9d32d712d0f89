package graph.sorting;

/**
 * A node of a binary search tree: its key, its links and, for the AVL tree, its balance (height
 * of the right subtree minus that of the left).
 */
class TreeNode
{
  Object key;
  TreeNode left;
  TreeNode right;
  TreeNode parent;
  byte balance;

  TreeNode( Object key )
  {
    this.key = key;
  }

  TreeNode getLeft()
  {
    return left;
  }

  TreeNode getRight()
  {
    return right;
  }

  /** Links the child (may be null) as the left child. */
  void setLeft( TreeNode child )
  {
    left = child;
    if( child != null ) child.parent = this;
  }

  void setRight( TreeNode child )
  {
    right = child;
    if( child != null ) child.parent = this;
  }

  public String toString()
  {
    return String.valueOf( key );
  }
}
