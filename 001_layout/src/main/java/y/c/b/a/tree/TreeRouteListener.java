package y.c.b.a.tree;

/**
 * Holds the data elements of a tree that TreeVisitor.visitDepthFirst walks.
 */
public interface TreeRouteListener
{
  /** The root of the data elements. */
  TreeElement getBundles();
}
