/*
 * Places a parent's children side by side, then puts the parent above them and merges their route
 * results into the parent's result. Each child's result comes from nodeInfo, and the parent's
 * comes from edgeInfo. Each child is moved against a contour of the children placed before it, so
 * siblings stay siblingDistance apart. The parent is centered over the row and set subtreeDistance
 * before the smallest child bottom value. For incoming sides 1 to 3, the merged result is closed
 * with extra bottom segments and finished.
 */
package app.layout.ports;

import java.util.Comparator;

import app.core.DataMap2;
import app.core.DirectionSink;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.Node;
import geom.Segment2;
import app.labellayout.LayoutGraph;

/**
 * A placer that puts the children of a node side by side below it
 * and routes the edges to them.
 */
public class NodeSpacingModel implements Placer {  
  private double siblingDistance = 30;
  private double subtreeDistance = 30;
  
  public double getSubtreeDistance() {
    return subtreeDistance;
  }
  
  public void setSubtreeDistance(double subtreeDistance) {
    this.subtreeDistance = subtreeDistance;
  }
  
  public double getSiblingDistance() {
    return siblingDistance;
  }
  
  public void setSiblingDistance(double siblingDistance) {
    this.siblingDistance = siblingDistance;
  }
  
  public PlacementStep createAssistantPlacement(EdgeRouter router, LayoutGraph graph, Node parent) {
    //there's no assistant
    return null;
  }
  
  /**
   * Gives every child direction 0 through the sink, whatever its position.
   */
  public void placeNode(Node parent, DirectionSink directions) {
    for (Edge edge = parent.getFirstOutEdge(); edge!=null; edge = edge.nextOutEdge()) {
      directions.setDirection(edge.getTarget(), 0);
    }
  }

  public Comparator createComparator() {
    return new PositionComparator();
  }
  
  public EdgeRouter.RouteResult place(DataMap2 edgeInfo, DataMap2 nodeInfo,
      LayoutGraph graph, Node parent, byte incomingSide) {
    final EdgeRouter.RouteResult env = (EdgeRouter.RouteResult)edgeInfo.get(parent);
    // A leaf has nothing to arrange, so its own result is returned unchanged.
    if (parent.outDegree()==0) {
      return env;
    } else {
      final Segment2 env1 = new Segment2(0);
      final Segment2 env2 = new Segment2(0);
      double algorithmSiblingDistance = siblingDistance;

      double outMinY = Double.MAX_VALUE;
      
      for(Edge out = parent.getFirstOutEdge(); out != null; out = out.nextOutEdge()) {
        final Node child = out.getTarget();
        // Each out-edge path is cleared before routing.
        graph.setPath(out, new DoublyLinkedList());
        final EdgeRouter.RouteResult env4 = (EdgeRouter.RouteResult)nodeInfo.get(child);
        env4.moveBy(0, env4.getBound(2).overlapWith(env1));
        double layoutL = env2.overlapWith(env4.getBound(3));
        double offset = Math.min(layoutL,
            env4.getLeft()-env2.getMax());
        // Example: an offset of 10 with siblingDistance 30 gives a delta of 20, so the child moves
        // 20 in x.
        double delta = -(offset-algorithmSiblingDistance);
        env4.moveBy(delta, 0);
        
        // The contour grows with each child, so the next child is measured against all earlier
        // siblings.
        env2.add(env4.getBound(1));
        
        final Segment2 childBounds = new Segment2(-Double.MAX_VALUE, 20, env4.getLeft());
        env2.add(childBounds);
        outMinY = Math.min(outMinY, env4.getBottom());
      }
      //relative x-position of the parent above its children
      double parentOffset = (env2.getMax()+algorithmSiblingDistance)*0.5;
      // Example: a contour max of 170 with siblingDistance 30 gives a parentOffset of 100.
      final double parentX = graph.getCenterX(parent);
      final double oldY = env.getTop();

      // Shifts the parent's center x to parentOffset and its top to subtreeDistance before
      // outMinY.
      env.moveBy(parentOffset-parentX, outMinY-oldY-subtreeDistance);
      
      final double shiftedMinY = oldY+(outMinY-oldY-subtreeDistance);
      // This is the line midway between the parent level and the children, where child routes are
      // joined.
      final double siblingMinY = outMinY-subtreeDistance*0.5;
      for (Edge out = parent.getFirstOutEdge(); out != null; out = out.nextOutEdge()) {
        final Node child = out.getTarget();
        final EdgeRouter.RouteResult childResult = (EdgeRouter.RouteResult)nodeInfo.get(child);
        // Extends each child result to the midway line, at its left edge and at the edge's
        // absolute source x.
        childResult.extend(childResult.getLeft(), childResult.getRight(), childResult.getLeft(), siblingMinY);
        childResult.extendBottom(childResult.getLeft(), siblingMinY);
        childResult.extend(childResult.getLeft(), childResult.getRight(), graph.getSourcePointAbs(out).x, siblingMinY);
        childResult.extendBottom(graph.getSourcePointAbs(out).x, siblingMinY);
        childResult.addPortOffset(graph.getPortOffset(out));
        env.add(childResult);
      }
      if (parent.outDegree() > 0) {
        // Only sides 1, 2 and 3 close and finish the result; any other side returns it unfinished.
        switch(incomingSide) {
        case 1:
          env.extendBottom(env.getLeft(), env.getBottom()-getSiblingDistance());
          env.extendBottom(env.getMinX(), env.getBottom());
          env.finish();
          break;
        case 2:
          env.extendBottom(env.getLeft(), env.getBottom()-getSiblingDistance());
          env.extendBottom(env.getMaxX()-getSiblingDistance(), env.getBottom());
          env.extendBottom(env.getLeft(), env.getTop());
          env.finish();
          break;
        case 3:
          env.extendBottom(env.getLeft(), env.getBottom()-getSiblingDistance());
          env.extendBottom(env.getMaxX(), env.getBottom());
          env.finish();
          break;
        default:
          break;
        }
      }
      return env;
    }
  }
}
