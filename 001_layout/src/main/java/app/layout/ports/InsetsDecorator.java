/*
 * Wraps another placer so that, after it places a subtree, the box it returns is widened to cover
 * every head node of the stored edge path, plus fixed insets. place lets the delegate compute its
 * box, then maps each head to a position relative to the placed node through parent-edge chains
 * and stored route results. It unions those rectangles, pads the union, and writes it back into
 * the box and onto the root node. Every other call goes straight to the delegate.
 */
package app.layout.ports;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.DirectionSink;
import app.core.EdgePath;
import app.core.Node;
import app.core.Segment;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import app.layout.ports.EdgeRouter.RouteResult;
import geom.Point;
import geom.Rectangle2;
import java.awt.Insets;

class InsetsDecorator implements Placer
{
  private Placer delegate;
  private Insets insets = new Insets(0, 0, 0, 0);
  private Node rootNode;
  private EdgePath nodes;
  private AttributeAccessor nodeData;
  private AttributeAccessor layoutData;
  private Placer innermost;

  public InsetsDecorator(Placer d, Node rootNode, EdgePath nodes, AttributeAccessor nodeData, AttributeAccessor layoutData, Insets insets)
  {
    this.delegate = d;
    this.rootNode = rootNode;
    this.nodeData = nodeData;
    this.nodes = nodes;
    this.layoutData = layoutData;
    // Nested decorators share one innermost placer: taking the delegate's own innermost skips
    // every decorator layer in the chain.
    if (d instanceof InsetsDecorator)
    {
      innermost = ((InsetsDecorator)d).getInnermost();
    }
    else
    {
      innermost = d;
    }
    // A null insets argument keeps the zero insets set at the field, so the box is not padded.
    if (insets != null)
    {
      this.insets = insets;
    }
  }

  public Placer getInnermost()
  {
    return innermost;
  }

  public void placeNode(Node liftingState, DirectionSink out)
  {
    delegate.placeNode(liftingState, out);
  }

  public RouteResult place(
      DataMap2 dataMap2, DataMap2 placementLevelArray, LayoutGraph layoutGraph, Node node, byte isTailPort)
  {
    RouteResult box = delegate.place(dataMap2, placementLevelArray, layoutGraph, node, isTailPort);
    Rectangle2 rectangle2 = computeBounds(layoutGraph, node, box);

    box.setBounds(rectangle2.getX(), rectangle2.getY(), rectangle2.getWidth(), rectangle2.getHeight());
    // The padded corner becomes the root's location, and its offset is the distance from the box
    // origin to the padded far corner; for example, width 50 and originX 20 give an x offset of
    // 30.
    layoutData.attach(rootNode, node);
    layoutGraph.setLocation(rootNode, rectangle2.x, rectangle2.y);
    layoutGraph.setNodeOffset(rootNode, rectangle2.width - box.getOriginX(), rectangle2.height - box.getOriginY());

    return box;
  }

  private Rectangle2 computeBounds(LayoutGraph layoutGraph, Node node, RouteResult box)
  {
    Rectangle2 rectangle2 = null;
    // Needs at least one segment head other than rootNode, because the union starts as null; the
    // root is skipped so that its own position never widens the box.
    for (Segment segment = nodes.segments(); segment.hasMore(); segment.next())
    {
      Node node1 = segment.getHead();
      if (node1 != rootNode)
      {
        Point point;
        // A head without a graph is looked up in layoutData and placed at its mapped node's
        // position plus its own center.
        if (node1.getGraph() == null)
        {
          Node node2 = (Node)layoutData.get(node1);
          point = Point.add(computeNodeBox(node2, node, layoutGraph, box), layoutGraph.getCenter(node1));
        }
        else
        {
          point = computeNodeBox(node1, node, layoutGraph, box);
        }
        Rectangle2 rectangle2_ = new Rectangle2(point, layoutGraph.getSize(node1));
        rectangle2 = unionBounds(rectangle2, rectangle2_);
      }
    }
    return new Rectangle2(rectangle2.getX() - insets.left, rectangle2.getY() - insets.top, rectangle2.getWidth() + insets.left + insets.right,
        rectangle2.getHeight() + insets.top + insets.bottom);
  }

  /**
   * Walks parent edges up from node's parent to node1, which must be an ancestor. The step just
   * below node1 adds origin minus offset, and other steps add their offset. For example, take the
   * chain node1, A, B, node, where B has offset (5,0), A has origin (20,10) and offset (3,4), and
   * node's layout is (1,1); the result is (1+5+17, 1+0+6) = (23,7).
   */
  private Point computeNodeBox(Node node, Node node1, LayoutGraph layoutGraph, RouteResult box)
  {
    Point point;
    if (node == node1)
    {
      point = new Point(box.getOriginX(), box.getOriginY());
    }
    else
    {
      double d = 0.0D;
      double d1 = 0.0D;
      for (Node node2 = node.getParentEdge().getSource(); node2 != node1; node2 = node2.getParentEdge().getSource())
      {
        Node node3 = node2.getParentEdge().getSource();
        RouteResult box1 = getNodeData(node2);
        if (node3 == node1)
        {
          d += box1.getOriginX() - box1.offsetX;
          d1 += box1.getOriginY() - box1.offsetY;
        }
        else
        {
          d += box1.offsetX;
          d1 += box1.offsetY;
        }
      }

      NodeLayout nodeLayout = layoutGraph.getNodeLayout(node);
      point = new Point(nodeLayout.getX() + d, nodeLayout.getY() + d1);
    }
    return point;
  }

  private RouteResult getNodeData(Node node)
  {
    return ((RouteResult)nodeData.get(node));
  }

  private Rectangle2 unionBounds(Rectangle2 r1, Rectangle2 r2)
  {
    if (r1 == null)
    {
      return r2;
    }
    else if (r2 == null)
    {
      return r1;
    }
    double minX = Math.min(r1.getX(), r2.getX());
    double maxX = Math.max(r1.getX() + r1.getWidth(), r2.getX() + r2.getWidth());
    double minY = Math.min(r1.getY(), r2.getY());
    double maxY = Math.max(r1.getY() + r1.getHeight(), r2.getY() + r2.getHeight());
    return new Rectangle2(minX, minY, maxX - minX, maxY - minY);
  }

  public PlacementStep createAssistantPlacement(final EdgeRouter router, final LayoutGraph graph, final Node root)
  {
    return delegate.createAssistantPlacement(router, graph, root);
  }
}
