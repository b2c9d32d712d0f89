package y.c.b.a.tree;

import app.core.Cursor;
import java.util.ArrayDeque;

/**
 * Walks the elements of a tree and hands each one to a callback.
 */
public final class TreeVisitor
{
  private TreeVisitor() { }

  /** Level by level from the root of the wrapper's data elements, children in order. */
  public static void visitBreadthFirst( TreeVisitorCallback callback, TreeWrapper wrapper )
  {
    ArrayDeque queue = new ArrayDeque();
    if( wrapper.getRoot() != null ) queue.add( wrapper.getRoot() );
    while( !queue.isEmpty() )
    {
      TreeElement element = (TreeElement) queue.removeFirst();
      callback.visit( element );
      for( Cursor c = element.nodeCursor(); c.ok(); c.next() ) queue.addLast( c.current() );
    }
  }

  /** Each element before its children (pre-order), from the root of the listener's elements. */
  public static void visitDepthFirst( TreeVisitorCallback callback, TreeRouteListener listener )
  {
    visitPreOrder( callback, listener.getBundles() );
  }

  /** Each node after its children (post-order), from the root of the tree. */
  public static void visitPostOrder( TreeVisitorCallback callback, TreeBase tree )
  {
    visitPostOrder( callback, tree.getRootNode() );
  }

  private static void visitPreOrder( TreeVisitorCallback callback, TreeElement element )
  {
    if( element == null ) return;
    callback.visit( element );
    for( Cursor c = element.nodeCursor(); c.ok(); c.next() ) visitPreOrder( callback, (TreeElement) c.current() );
  }

  private static void visitPostOrder( TreeVisitorCallback callback, TreeElement element )
  {
    for( Cursor c = element.nodeCursor(); c.ok(); c.next() ) visitPostOrder( callback, (TreeElement) c.current() );
    callback.visit( element );
  }
}
