package y.c.b.a.tree;

import app.core.Node;
import java.util.HashMap;
import java.util.Map;

/**
 * A rooted tree over the nodes of a graph, such as the group tree of a grouped graph. The root
 * stands for no graph node; every other tree node stands for one graph node.
 */
public class TreeBase
{
  private final GraphTreeNode root = new GraphTreeNode( null );
  private final Map treeNodes = new HashMap();

  public GraphTreeNode getRootNode()
  {
    return root;
  }

  /** The tree node of the graph node; null for a node that is not in the tree. */
  public GraphTreeNode getNode( Node node )
  {
    return (GraphTreeNode) treeNodes.get( node );
  }

  /**
   * Creates the tree node of the graph node below the parent. It becomes one of the parent's
   * children when it is passed to parent.addChild.
   */
  public GraphTreeNode createNode( GraphTreeNode parent, Node node )
  {
    GraphTreeNode treeNode = new GraphTreeNode( node );
    treeNode.setParent( parent );
    treeNodes.put( node, treeNode );
    return treeNode;
  }

  /** A new wrapper for data elements kept per tree node. */
  public TreeWrapper getWrapper()
  {
    return new TreeWrapper( this );
  }

  /** Drops the data elements of the wrapper; it is not used afterwards. */
  public void releaseWrapper( TreeWrapper wrapper )
  {
    wrapper.clear();
  }
}
