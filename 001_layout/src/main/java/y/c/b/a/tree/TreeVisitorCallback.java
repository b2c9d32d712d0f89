package y.c.b.a.tree;

/**
 * Called by TreeVisitor for each element of a tree.
 */
public interface TreeVisitorCallback
{
  void visit( TreeElement element );
}
