package app.layout.ports;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import geom.Point;
import geom.Segment2;
import app.labellayout.LayerPosition;

/**
 * A model that places the child nodes in a row below the source node
 * and routes the edges to them. The alignment of the children is given
 * by the routing style; the compact mode moves the node up by the spacing.
 */
public class TreeNodePlacer extends AbstractOrthogonalLayouter {  
  private Alignment routingStyle;
  private boolean compact;

  /**
   * Constructs a new model that uses {@link OrientationMatrix#IDENTITY}
   * as orientation matrix.
   */
  public TreeNodePlacer() {
    // The default uses the identity matrix together with the RIGHT_OF alignment.
    this(OrientationMatrix.IDENTITY);
  }
    
  /**
   * Constructs a new model that uses the specified orientation matrix.
   */
  public TreeNodePlacer(OrientationMatrix orientationMatrix) {
    this(orientationMatrix, Alignment.RIGHT_OF);
  }
  
  /**
   * Constructs a new model that uses the specified orientation matrix
   * and routing style.
   * @param orientationMatrix the orientation matrix passed to the base class.
   * @param routingStyle how to align the child nodes.
   */
  public TreeNodePlacer(OrientationMatrix orientationMatrix, Alignment routingStyle) {
    super(orientationMatrix);
    this.routingStyle = routingStyle;
  }
  
  /**
   * Determines the way how to align the child nodes.
   */
  public Alignment getRoutingStyle() {
    return routingStyle;
  }
  
  /**
   * Specifies the way how to align the child nodes.
   */
  public void setRoutingStyle(final Alignment routingStyle) {
    this.routingStyle = routingStyle;
  }

  /**
   * Every port uses direction 0.
   */
  protected byte getPortDirection(Node fromNode) {
    return 0;
  }
  
  public boolean isCompact() {
    return compact;
  }
  
  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  /**
   * A node without edges only gets its port sides. For other nodes the bounds are moved up, the
   * child shapes are collected and aligned, and the ports are routed.
   */
  protected ModifiedShape createBounds(Node node, byte direction) {
    final ModifiedShape result = createNodeBounds(node);
    if (node.outDegree()==0) {
      assignPortSides(node, direction, result);
    } else {
      if (compact) {
        // Example: height 30 with spacing 10 shifts by -40 in compact mode and by -30 otherwise.
        result.moveY(-result.getHeight()-radius);
      } else {
        result.moveY(-result.getHeight());
      }
      // The lines start at the node's left side and at its top before the move (its stored shape
      // is written back only by applyTransform), so the row moves with the node.
      final Segment2 lowerBound =
        new Segment2(-Double.MAX_VALUE, Double.MAX_VALUE, result.getMinX());
      final Segment2 upperBound =
        new Segment2(-Double.MAX_VALUE, Double.MAX_VALUE, createNodeBounds(node).getMinY());
      ModifiedShape firstChild=null, lastChild=null;
      for (EdgeCursor ec = node.outEdges(); ec.valid(); ec.advance()) {
        final ModifiedShape mShape = createEdgeBounds(ec.currentNode().getTarget());
        if (firstChild == null) {
          firstChild = mShape;
        }
        lastChild = mShape;
        mShape.moveNorth(upperBound, radius);
        mShape.moveWest(lowerBound, radius);
        mShape.addEast(lowerBound);
        
        mShape.normalize();
        mShape.applyTransform();
  
      }
      // Alignment runs only after every child shape has been normalized and transformed.
      routingStyle.align(result, routes, radius);
      result.applyTransform();
      
      //move the edges to the correct positions
      RoutePath.RoutingBound sourceOffset;
      // Example: an upper bound max of 50 with width 40 puts the source port at y = 50 in compact
      // mode and at y = 30 otherwise.
      if (compact) {
        sourceOffset = new RoutePath.RoutingBound(new Point(0,upperBound.getMax()));      
      } else {
        sourceOffset = new RoutePath.RoutingBound(new Point(0,upperBound.getMax()-result.getWidth()/2));      
      }
      // Every incident edge gets the same source offset, direction 1 and order 0.
      for (EdgeCursor ec = node.outEdges(); ec.valid(); ec.advance()) {
        final Edge edge = ec.currentNode();
        final RoutePath.PortRoute pr = createPortRoute(edge, createEdgeBounds(edge.getTarget()));
        pr.setBound(sourceOffset);
        pr.setDirection(1);
        pr.setOrder(0);
        pr.commit();
      }
      
      result.concatenateAll(routes);
      // firstChild is null only when the loop saw no incident edge. The bounds are then kept as
      // they are.
      if (firstChild!=null) {
        result.subtractSouthNorth(
              new Segment2(
                  Math.min(result.getMinX(),firstChild.getMinX()),
                  Math.max(result.getMaxX(),lastChild.getMaxX()),
                  firstChild.getMinY()));
      }
      assignPortSides(node, direction, result);
    }
    return result;
  }
  
  //assign the sides of the edge ports depending on the incoming direction
  //and the position flags of the node
  private void assignPortSides(Node node, byte direction, ModifiedShape result) {
    // Nodes without data get no port sides, and this also skips the normalize at the end.
    if (node.getParentEdge() == null) {
      return;
    }
    LayerPosition pos = resolveDirection(node);
    RoutePath.ChannelRoute border = createPathRoute(node, result);
    // Flag values not listed only get the base bound of the direction. A direction outside 0 to 3
    // sets no bound but still normalizes.
    switch(direction) {
      case 0:
        switch (pos.getPositionFlags()) {
          case 2:
            border.setBoundMaxYScaled(0, true);
            border.setBoundMinXScaled(0, true);
            break;
          case 4:
            border.setBoundMaxXScaled(0, true);
            break;
          case 8:
            border.setBoundMinXScaled(0, true);
            break;
          default:
            break;
        }
        border.setBoundMinY(1);
        break;
      case 1:
        switch (pos.getPositionFlags()) {
          case 2:
            border.setBoundMaxYScaled(0, true);
            border.setBoundMinXScaled(0, true);
            border.setBoundMinYScaled(1, true);
            break;
          case 4:
            border.setBoundMaxXScaled(0, true);
            border.setBoundMinYScaled(1, true);
            break;
          case 8:
            border.setBoundMinXScaled(0, true);
            border.setBoundMinYScaled(1, true);
            break;
          default:
            border.setBoundMinYScaled(1, true);
            break;
        }
        border.setBoundMaxX(1);
        break;
      case 2:
        switch (pos.getPositionFlags()) {
          case 1:
            border.setBoundMinYScaled(0, true);
            border.setBoundMinXScaled(1, true);
            break;
          case 2:
            border.setBoundMaxYScaled(0, true);
            border.setBoundMinXScaled(1, true);
            break;
          case 4:
            border.setBoundMaxXScaled(0, true);
            border.setBoundMinYScaled(0, true);
            border.setBoundMinXScaled(1, true);
            break;
          default:
            border.setBoundMinXScaled(1, true);
            break;
        }
        border.setBoundMaxY(1);
        break;
      case 3:
        switch (pos.getPositionFlags()) {
          case 1:
            border.setBoundMinYScaled(0, true);
            break;
          case 2:
            border.setBoundMaxYScaled(0, true);
            break;
          case 4:
            border.setBoundMaxXScaled(0, true);
            border.setBoundMinYScaled(1, true);
            break;
          default:
            break;
        }
        border.setBoundMinX(1);
        break;
      default:
        break;
    } 
    //adjust the positions relatively to the port bounds
    result.normalize();
  }
}
