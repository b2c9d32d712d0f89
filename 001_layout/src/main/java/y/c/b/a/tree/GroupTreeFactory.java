package y.c.b.a.tree;

import app.core.EdgePath;
import app.core.ListCell;
import app.core.Node;
import app.labellayout.LayoutGraph;
import app.layout.grouping.GroupHierarchy;

/**
 * Builds the group tree of a grouped graph: the root stands for the whole graph, each group node
 * has its members as children.
 */
public final class GroupTreeFactory
{
  private GroupTreeFactory() { }

  public static TreeBase createTree( LayoutGraph graph )
  {
    GroupHierarchy hierarchy = new GroupHierarchy( graph );
    TreeBase tree = new TreeBase();
    addChildren( tree, hierarchy, tree.getRootNode(), hierarchy.getRoot() );
    hierarchy.dispose();
    return tree;
  }

  private static void addChildren( TreeBase tree, GroupHierarchy hierarchy, GraphTreeNode parent, Node group )
  {
    EdgePath children = hierarchy.getChildren( group );
    if( children == null ) return;
    for( ListCell cell = children.firstCell(); cell != null; cell = cell.next() )
    {
      Node child = (Node) cell.getInfo();
      GraphTreeNode treeNode = tree.createNode( parent, child );
      parent.addChild( treeNode );
      addChildren( tree, hierarchy, treeNode, child );
    }
  }
}
