package layout.routing;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.EdgePath;
import app.core.Node;
import app.core.Segment;
import app.labellayout.LayoutGraph;

/**
 * Base of the drawers. drawNodes keeps the graph, reads the border and node distance providers
 * the graph holds under the Drawer keys and lets the subclass place the nodes in assignCosts.
 * The map given to setLayerIndex holds, for each dummy node of a long edge, that edge, and
 * nothing for the real nodes; the subclasses read it as excludedNodes.
 */
public abstract class AbstractCostModel implements Drawer
{
  protected LayoutGraph graph;

  protected AttributeAccessor excludedNodes;

  /** The distance between two neighbouring nodes of a layer. */
  protected double preferredLength = 20.0;

  /** The distance between two layers. */
  protected double maxLength = 20.0;

  private double borderLeft;
  private double borderRight;
  private double borderTop;
  private double borderBottom;

  private DataMap2 leftBorders;
  private DataMap2 rightBorders;
  private DataMap2 topBorders;
  private DataMap2 bottomBorders;
  private DataMap2 nodeDistances;

  public void drawNodes( LayoutGraph graph, EdgePath[] layers, DataMap2 layerIndex )
  {
    this.graph = graph;
    leftBorders = graph.getDataProvider( BORDER_LEFT_KEY );
    rightBorders = graph.getDataProvider( BORDER_RIGHT_KEY );
    topBorders = graph.getDataProvider( BORDER_TOP_KEY );
    bottomBorders = graph.getDataProvider( BORDER_BOTTOM_KEY );
    nodeDistances = graph.getDataProvider( NODE_DISTANCE_KEY );
    assignCosts( layers, layerIndex );
    clearCosts();
  }

  /**
   * Places the nodes of the given layers.
   */
  protected abstract void assignCosts( EdgePath[] layers, DataMap2 layerIndex );

  /**
   * Releases what drawNodes has kept of the graph.
   */
  protected void clearCosts()
  {
    leftBorders = rightBorders = topBorders = bottomBorders = nodeDistances = null;
  }

  public void setLayerIndex( AttributeAccessor layerIndex )
  {
    this.excludedNodes = layerIndex;
  }

  public void setBorderLeft( double newValue )
  {
    this.borderLeft = newValue;
  }

  public void setBorderRight( double newValue )
  {
    this.borderRight = newValue;
  }

  public void setBorderTop( double newValue )
  {
    this.borderTop = newValue;
  }

  public void setBorderBottom( double newValue )
  {
    this.borderBottom = newValue;
  }

  public double getPreferredLength()
  {
    return preferredLength;
  }

  /** The distance between dummy nodes of two edges that share an end. */
  public int getOffsetWeight()
  {
    return 5;
  }

  /** The distance between dummy nodes of two edges that share no end. */
  public double getLengthWeight()
  {
    return 10.0;
  }

  /** The space kept free left of the node. */
  public double getLeftSideCost( Node node )
  {
    return leftBorders != null ? leftBorders.getDouble( node ) : borderLeft;
  }

  /** The space kept free right of the node. */
  public double getRightSideCost( Node node )
  {
    return rightBorders != null ? rightBorders.getDouble( node ) : borderRight;
  }

  /** The distance from the node's center to the left end of its border. */
  public double getHalfLeftCost( Node node )
  {
    return graph.getWidth( node ) / 2.0 + getLeftSideCost( node );
  }

  /** The distance from the node's center to the right end of its border. */
  public double getHalfRightCost( Node node )
  {
    return graph.getWidth( node ) / 2.0 + getRightSideCost( node );
  }

  /** The x of the left end of the node's border. */
  public double getLeftSlack( Node node )
  {
    return graph.getCenterX( node ) - getHalfLeftCost( node );
  }

  /** The x of the right end of the node's border. */
  public double getRightSlack( Node node )
  {
    return graph.getCenterX( node ) + getHalfRightCost( node );
  }

  /** The space from the right side of the node to the node that follows it in its layer. */
  public double getNodeCost( Node node )
  {
    double distance = nodeDistances != null ? nodeDistances.getDouble( node ) : preferredLength;
    return getRightSideCost( node ) + distance;
  }

  /**
   * Gives each layer its y range, one layer below the other, maxLength apart, and centers the
   * nodes of a layer (with their top and bottom borders) vertically in it.
   */
  protected void placeGroups( LayoutGraph graph, EdgePath[] layers )
  {
    Segment[] cursors = new Segment[layers.length];
    for( int i = 0; i < layers.length; i++ )
    {
      cursors[ i ] = layers[ i ].nodes();
    }
    placeSequences( graph, cursors );
  }

  protected void placeSequences( LayoutGraph graph, Segment[] layers )
  {
    double y = 0.0;
    for( int i = 0; i < layers.length; i++ )
    {
      double height = 0.0;
      for( layers[ i ].toFirst(); layers[ i ].ok(); layers[ i ].next() )
      {
        Node n = layers[ i ].node();
        height = Math.max( height, graph.getHeight( n ) + getTopCost( n ) + getBottomCost( n ) );
      }
      for( layers[ i ].toFirst(); layers[ i ].ok(); layers[ i ].next() )
      {
        Node n = layers[ i ].node();
        double extent = graph.getHeight( n ) + getTopCost( n ) + getBottomCost( n );
        graph.setLocation( n, graph.getX( n ), y + ( height - extent ) / 2.0 + getTopCost( n ) );
      }
      y += height + maxLength;
    }
  }

  private double getTopCost( Node node )
  {
    return topBorders != null ? topBorders.getDouble( node ) : borderTop;
  }

  private double getBottomCost( Node node )
  {
    return bottomBorders != null ? bottomBorders.getDouble( node ) : borderBottom;
  }
}
