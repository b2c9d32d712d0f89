package y.c.b.a.tree;

import app.core.Node;

/**
 * A tree node that stands for a node of a graph; the root of a TreeBase stands for none.
 */
public class GraphTreeNode extends TreeNode
{
  private final Node nodeData;

  public GraphTreeNode( Node nodeData )
  {
    this.nodeData = nodeData;
  }

  /** The graph node; null for the root. */
  public Node getNodeData()
  {
    return nodeData;
  }

  /** True for the root, which stands for no graph node. */
  public boolean isSkipped()
  {
    return nodeData == null;
  }

  public boolean isVisited() { return isSkipped(); }

  public String toString()
  {
    return "tree node of " + nodeData;
  }
}
