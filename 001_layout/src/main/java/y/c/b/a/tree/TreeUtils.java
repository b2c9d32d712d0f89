package y.c.b.a.tree;

import java.util.HashSet;
import java.util.Set;

/**
 * Relations between the nodes of a tree.
 */
public final class TreeUtils
{
  private TreeUtils() { }

  public static boolean sameParent( GraphTreeNode a, GraphTreeNode b )
  {
    return a.getParent() == b.getParent();
  }

  /**
   * The ancestors (or the nodes themselves) of a and b that are children of one parent: the deeper
   * node climbs to the depth of the other, then both climb until their parents agree. Where one
   * node is an ancestor of the other, both entries are that node.
   */
  public static TreeElement[] alignToSameDepth( GraphTreeNode a, GraphTreeNode b )
  {
    TreeNode x = a;
    TreeNode y = b;
    while( x.getDepth() > y.getDepth() ) x = (TreeNode) x.getParent();
    while( y.getDepth() > x.getDepth() ) y = (TreeNode) y.getParent();
    while( x != y && x.getParent() != y.getParent() )
    {
      x = (TreeNode) x.getParent();
      y = (TreeNode) y.getParent();
    }
    return new TreeElement[]{ x, y };
  }

  /** The deepest element that is a or an ancestor of a, and b or an ancestor of b. */
  public static TreeElement lowestCommonAncestor( TreeElement a, TreeElement b )
  {
    Set ancestors = new HashSet();
    for( TreeElement e = a; e != null; e = e.getParent() ) ancestors.add( e );
    for( TreeElement e = b; e != null; e = e.getParent() )
    {
      if( ancestors.contains( e ) ) return e;
    }
    return null;
  }
}
