package y.c.b.a.tree;

/**
 * Makes the data elements a TreeWrapper keeps for the tree nodes.
 */
public interface TreeDataHandler
{
  /** A new data element; a TreeNodeBase is linked to its tree node. */
  Object createBundle();
}
