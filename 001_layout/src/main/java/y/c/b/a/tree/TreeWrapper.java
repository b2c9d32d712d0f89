package y.c.b.a.tree;

import app.core.Cursor;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one data element per tree node of a TreeBase, made by a TreeDataHandler.
 */
public class TreeWrapper
{
  private final TreeBase tree;
  private final Map data = new HashMap();

  TreeWrapper( TreeBase tree )
  {
    this.tree = tree;
  }

  /** Makes a new data element for every tree node, replacing the ones made before. */
  public void populateData( TreeDataHandler handler )
  {
    data.clear();
    populate( tree.getRootNode(), handler );
  }

  private void populate( TreeNode node, TreeDataHandler handler )
  {
    Object element = handler.createBundle();
    if( element instanceof TreeNodeBase )
    {
      ( (TreeNodeBase) element ).node = node;
      ( (TreeNodeBase) element ).wrapper = this;
    }
    data.put( node, element );
    for( Cursor c = node.nodeCursor(); c.ok(); c.next() )
    {
      populate( (TreeNode) c.current(), handler );
    }
  }

  /** The data element of the tree node. */
  public Object getData( TreeNode node )
  {
    return data.get( node );
  }

  /** The data element of the root. */
  public TreeElement getRoot()
  {
    return (TreeElement) data.get( tree.getRootNode() );
  }

  void clear()
  {
    data.clear();
  }
}
