package app.layout.ports;

import java.util.Comparator;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.GraphException;
import app.core.Node;
import app.core.Segment;
import app.dominators.GraphUtils;
import geom.Point;
import app.layout.AbstractLayouter;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;

/**
 * This class arranges a tree in a layout where nodes are placed in layers.
 * Siblings are placed as close to each other as the contours of their
 * subtrees allow.
 */
class TreeLayouter extends AbstractLayouter
{
  private static final boolean DEBUG_ENABLED = false;
  
  //handles the traversal of the tree
  private TreeContext tree;
  //the graph that is laid out
  private LayoutGraph graph;
  private double nodeDistance = 20;
  private double levelDistance = 40;
  private Comparator nodeComparator = new PositionComparator();  
  private AttributeAccessor nodeInfo;
  private int leafAlignment = LEAF_ALIGNMENT_TOP;
  private int childAlignment = CHILD_ALIGNMENT_NONE;
    
  public static final int CHILD_ALIGNMENT_NONE = 0;
  public static final int CHILD_ALIGNMENT_CENTER = 1;
  public static final int CHILD_ALIGNMENT_END = 2;  
  public static final int LEAF_ALIGNMENT_TOP = 0;
  public static final int LEAF_ALIGNMENT_CENTER = 1;

  /** 
   * Specifies a comparator that is used to order the out-edges of every node
   * before the layout.
   */
  public void setNodeComparator(final Comparator nodeComparator) {  
    this.nodeComparator = nodeComparator;
  }

  public Comparator getNodeComparator() {
    return nodeComparator;
  }

  /** 
   * Specifies how the edge ports are placed at the nodes.
   * One of the <code>CHILD_ALIGNMENT</code> constants.
   */
  public void setChildAlignment(final int childAlignment) {
    this.childAlignment = childAlignment;
  }

  public int getChildAlignment() {
    return childAlignment;
  }

  /** 
   * Specifies how the out-edges of nodes with more than one child are routed.
   * One of the <code>LEAF_ALIGNMENT</code> constants.
   */
  public void setLeafAlignment(final int leafAlignment) {
    this.leafAlignment = leafAlignment;
  }

  public int getLeafAlignment() {
    return leafAlignment;
  }

  /// Steers the spacing between two neighbored nodes on the same level.
  public void setNodeDistance(final double nodeDistance) {
    this.nodeDistance = nodeDistance;
  }

  public double getNodeDistance() {
    return nodeDistance;
  }

  /// Steers the spacing between two levels.
  public void setLevelDistance(final double levelDistance) {
    this.levelDistance = levelDistance;
  }
  
  public double getLevelDistance() {
    return levelDistance;
  }

  public boolean isTree(LayoutGraph graph) {
    return GraphUtils.isDirectedTree(graph);
  }
  
  /**
   * Lays out the given graph, which has to be a tree.
   */
  public void doLayoutCore(LayoutGraph graph) {
    // Non-trees are rejected before the graph is touched, so a failing call leaves the edges and
    // node info unchanged.
    if (!isTree(graph)) {
      throw new GraphException("Graph is not a tree");
    }
    //the returned edges are reversed back after the layout
    final EdgeList connectors = GraphUtils.collectFromRoot(graph);
    this.graph = graph;
    this.tree = new TreeContext(graph);
    GraphLayoutUtils.resetAllEdgeLayouts(graph);    
    // Holds one SubtreeInfo per node while the layout runs. It is disposed at the end of this
    // method.
    nodeInfo = graph.createNodeMap();
    // The order matters: offsets need the sorted children, placeRoot needs the offsets, and
    // assignCoordinates keeps the x values that placeRoot set and only changes y.
    if (!graph.isEmpty()) {
      sortChildren();
      computeOffsets(tree.getRoot());
      placeRoot(tree);
      assignCoordinates(tree);
    }
    while (!connectors.isEmpty()) {
      Edge connector = connectors.popLast();
      GraphLayoutUtils.resetEdgeLayout(graph, connector);
      graph.reverseEdge(connector);
    }
    graph.disposeNodeMap(nodeInfo);
  }

  /**
   * A null comparator keeps the current edge order of every node.
   */
  private void sortChildren() {
    if (nodeComparator != null) {
      Segment nc = graph.getNodeCursor();
      while (nc.valid()) {
        nc.getHead().sort(nodeComparator);
        nc.advance();
      }
    }
  }

  /**
   * Raises heights[level] to the tallest node at each depth below n. The array needs one entry per
   * level of the subtree.
   */
  private void computeLevelHeights(double[] heights, int level, Node n) {
    heights[level] = Math.max(heights[level],graph.getHeight(n));
    for (final Segment cursor = n.getChildEdges(); cursor.valid(); cursor.advance()) {
      computeLevelHeights(heights, level+1, cursor.getHead());
    }    
  }
  
  //iterate over all nodes and place them in the right levels
  //each node has a relative offset (double x) according to its level
  //and it should already be sorted within this level
  private void assignCoordinates(final TreeContext ctx) {
    // One list per depth. Each list holds the nodes in preorder, so siblings stay in comparator
    // order.
    final DoublyLinkedList[] levels = collectLevels(ctx);
    //compute the maximum node height in this level
    final double[] levelHeights = new double[levels.length];    
    for (int l = 0; l < levels.length; l++) {
      DoublyLinkedList level = levels[l];
      double levelHeight = 0;
      for (Cursor c  = level.cursor(); c.valid(); c.advance()) {
        final Node node = (Node) c.current();
        levelHeight = Math.max(levelHeight, graph.getHeight(node));
      }
      levelHeights[l] = levelHeight;
    }

    //place the nodes according to their level offsets in increasing y direction
    double levelDy = -levelDistance;
    for (int l = 0; l < levels.length; l++) {
      final DoublyLinkedList level = levels[l];
      // levelDy is the bottom of this level. Every node on the level is centered at the same y, so
      // the tallest node spans exactly the level height.
      levelDy += levelDistance + levelHeights[l];
      for(final Cursor c  = level.cursor(); c.valid(); c.advance()) {
        final Node node = (Node) c.current();
        graph.setCenter(node,graph.getCenterX(node),levelDy-levelHeights[l]/2.0);
      }
    }
    
    // Ports sit at the node's center x. The source port is on the lower border and the target port
    // on the upper border, given relative to the node center.
    if(childAlignment== CHILD_ALIGNMENT_CENTER) {
      //move source ports to the lower border of the source node
      //and target ports to the upper border of the target node
      for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.advance()) {
        Edge currentEdge = ec.currentNode();
        NodeLayout layout = graph.getNodeLayout(currentEdge.getSource());
        graph.setSourcePointRel(currentEdge, new Point(0,layout.getHeight()/2));
        layout = graph.getNodeLayout(currentEdge.getTarget());
        graph.setTargetPointRel(currentEdge, new Point(0, -layout.getHeight()/2));
      }
    } else if (childAlignment == CHILD_ALIGNMENT_END) {
      //distribute the source ports evenly along the lower border of the node
      //and move the target ports to the upper border of the target node
      for (Segment nc = graph.getNodeCursor(); nc.valid(); nc.advance()) {
        Node currentNode = nc.getHead();
        if (currentNode.outDegree() > 0) {
          // Example: width 60 and 3 children give sections of 20, so the source ports sit at x =
          // -20, 0 and 20.
          double sectionWidth = graph.getWidth(currentNode)/currentNode.outDegree();
          double startX = -graph.getWidth(currentNode)/2+sectionWidth/2;
          for (Edge out=currentNode.getFirstOutEdge(); out != null; out = out.nextOutEdge()) {
            graph.setSourcePointRel(out,new Point(startX,graph.getHeight(currentNode)/2)); 
            graph.setTargetPointRel(out, new Point(0,-graph.getHeight(out.getTarget())/2));
            startX += sectionWidth;
          }
        }
      }
    }
    
    // Bends go into the gap below a level at levelDistance/2.5 above the next level's top. The
    // last level is skipped because it has no level below it.
    if (leafAlignment == LEAF_ALIGNMENT_CENTER) {
      //out-edges of nodes with more than one child get two bends
      //between the node's level and the next level
      double startX = 0;
      double startY = levelHeights[0];
      for (int l = 0; l < levels.length-1; l++) {
        DoublyLinkedList level = levels[l];
        // startY is now the top of level l+1. Example: with levelHeights[0] 30 and levelDistance
        // 40, startY is 70 and the bends lie at y = 54.
        startY += levelDistance;
        for(final Cursor c  = level.cursor(); c.valid(); c.advance()) {
          final Node node = (Node) c.current();
          if (node.outDegree() > 1) {
            for(EdgeCursor ec = node.outEdges(); ec.valid(); ec.advance()) {
              DoublyLinkedList path = graph.getBends(ec.currentNode());
              path.add(new Point(graph.getSourcePointAbs(ec.currentNode()).getX(), startY-levelDistance/2.5));
              path.add(new Point(graph.getTargetPointAbs(ec.currentNode()).getX(), startY-levelDistance/2.5));
              graph.setPath(ec.currentNode(), path);
            }
          }
        }
        // Moves startY to the bottom of level l+1 for the next round.
        startY += levelHeights[l+1];
      }
    }
  }
  
  private DoublyLinkedList[] collectLevels(final TreeContext ctx) {
    // assignLevels indexes this array by depth, so getDepth() must be at least the number of
    // levels.
    DoublyLinkedList[] result = new DoublyLinkedList[ctx.getDepth()];
    for (int i = 0; i < result.length; i++) {
      result[i] = new DoublyLinkedList();
    }
    ctx.getRoot();
    assignLevels(ctx.getRoot(), 0, result);
    return result;
  }

  private void assignLevels(final Node node, int level, final DoublyLinkedList[] levels) {
    final DoublyLinkedList list = levels[level];
    list.addLast(node);
    for (Segment cursor = node.getChildEdges(); cursor.valid(); cursor.advance()) {
      final Node child = cursor.getHead();
      assignLevels(child, level+1, levels);
    }
  }
  
  //root is always placed at x = 0
  private void placeRoot(TreeContext ctx) {
    final Node node = ctx.getRoot();
    graph.setCenter(node, 0, graph.getCenterY(node));
    placeChildren(node);
  }
  
  //recursively determine coordinates according to the previously 
  //computed offsets between siblings
  private void placeChildren(final Node parent) {
    final Segment cursor = parent.getChildEdges();
    while (cursor.valid()) {
      final Node node = cursor.getHead();
      final SubtreeInfo info = (SubtreeInfo)nodeInfo.get(node);
      //level information has not changed through offset computations
      graph.setCenter(node,graph.getCenterX(parent)+info.offset,graph.getCenterY(node));
      placeChildren(node);
      cursor.advance();
    }
  }
  
  //determine all offsets between siblings by comparing the right contour
  //of the left siblings with the left contour of the next sibling
  //and keep at least nodeDistance between them
  private void computeOffsets(final Node node) {
    if (tree.isLeaf(node)) {
      nodeInfo.set(node, new SubtreeInfo(node));
    } else {
      Segment cursor = node.getChildEdges();
      Node current = null;
      current = cursor.getHead();
      cursor.advance();
      computeOffsets(current);
      SubtreeInfo aInfo = (SubtreeInfo) nodeInfo.get(current);
      // result shares the first child's contour lists, so the merges below change those lists in
      // place.
      SubtreeInfo result = new SubtreeInfo(aInfo.leftContour, aInfo.rightContour, 0);
      //determine whether the node has a single child
      if (!cursor.valid()) {
        //the contours of the child are topped by the node itself
        ContourPoint contourPoint = new ContourPoint(graph.getWidth(node)/2.0, 0);
        result.leftContour.addFirst(contourPoint);
        contourPoint = new ContourPoint(graph.getWidth(node)/2.0, 0);
        result.rightContour.addFirst(contourPoint);
        nodeInfo.set(node, result);
        return;
      } else {
        while (cursor.valid()) {
          final Node previous = current;
          current = cursor.getHead();
          cursor.advance();
          computeOffsets(current);
          aInfo = (SubtreeInfo) nodeInfo.get(current);
          final Cursor leftCursor = result.rightContour.cursor();
          final Cursor rightCursor = aInfo.leftContour.cursor();
          
          // This is only a start value. Every contour has at least one point, so the loop runs at
          // least once.
          double offset = Integer.MAX_VALUE;
          double da = 0, db = 0;
          while (leftCursor.valid() && rightCursor.valid()) {
            final ContourPoint aPoint = (ContourPoint) leftCursor.current();
            leftCursor.advance();
            final ContourPoint bPoint = (ContourPoint) rightCursor.current();
            rightCursor.advance();
            da += aPoint.offset;
            db += bPoint.offset;
            // Example: two leaves of width 20 with da = db = 0 give -20 here. With nodeDistance 20
            // the offset becomes 40, which leaves a 20 gap between them.
            offset = Math.min(offset, db-da-aPoint.halfWidth - bPoint.halfWidth);
          }
          offset = nodeDistance - offset;
          aInfo.offset = offset;
          ((ContourPoint)aInfo.rightContour.getFirst()).offset = offset;
          // db was measured from this child's own origin. Adding the offset moves it into the
          // first child's frame, the same frame as da.
          db += offset;
          // The left siblings reach deeper than the new child. Their remaining points are
          // appended, and only the first appended point is corrected by the frame difference,
          // because the later points are relative to their predecessor.
          if (leftCursor.valid() && !rightCursor.valid()) {
            double lastOffset = da-totalOffset(aInfo.rightContour);
            while (leftCursor.valid()) {
              ContourPoint off = (ContourPoint) leftCursor.current();
              leftCursor.advance();
              aInfo.rightContour.addLast(new ContourPoint(off.halfWidth,off.offset+lastOffset));
              lastOffset = 0;
            }
          } else if (!leftCursor.valid() && rightCursor.valid()) {
            double lastOffset = db-totalOffset(result.leftContour);
            while (rightCursor.valid()) {
              ContourPoint off = (ContourPoint) rightCursor.current();
              rightCursor.advance();
              result.leftContour.addLast(new ContourPoint(off.halfWidth, off.offset+lastOffset));
              lastOffset = 0;
            }
          }
          result.rightContour = aInfo.rightContour;
        }
        nodeInfo.set(node, result);
        //shift all children and their contours by half of the last offset
        double halfWidth = -aInfo.offset/2;
        Segment cursor2 = node.getChildEdges();
        while (cursor2.valid()) {
          final Node child = cursor2.getHead();
          cursor2.advance();
          aInfo = (SubtreeInfo) nodeInfo.get(child);
          aInfo.offset+=halfWidth;
          ((ContourPoint)aInfo.rightContour.getFirst()).offset+=halfWidth;
          ((ContourPoint)aInfo.leftContour.getFirst()).offset+=halfWidth;
        }
        //append data of the parent node
        result.leftContour.addFirst(new ContourPoint(graph.getWidth(node)/2.0,0));
        result.rightContour.addFirst(new ContourPoint(graph.getWidth(node)/2.0,0));
      }
    }
  }
  
  /**
   * Returns the x of the last contour point relative to the contour's first point origin.
   */
  private double totalOffset(DoublyLinkedList list) {
    double result = 0;
    for (Cursor c = list.cursor(); c.valid(); c.advance()) {
      result+= ((ContourPoint)c.current()).offset;
    }
    return result;
  }
  
  /**
   * offset is the x distance of the subtree root from its parent's center once computeOffsets has
   * finished.
   */
  class SubtreeInfo {
    double offset;
    DoublyLinkedList rightContour, leftContour;
    
    SubtreeInfo() {
      this(new DoublyLinkedList(), new DoublyLinkedList(), 0);
    }
    
    SubtreeInfo(Node node) {
      this();
      ContourPoint contourPoint = new ContourPoint(graph.getWidth(node)/2.0, 0);
      leftContour.addFirst(contourPoint);
      contourPoint = new ContourPoint(graph.getWidth(node)/2.0, 0);
      rightContour.addFirst(contourPoint);
    }
    
    SubtreeInfo(DoublyLinkedList leftContour, DoublyLinkedList rightContour, double offset) {
      this.leftContour = leftContour;
      this.rightContour = rightContour;
      this.offset = offset;
    }
    
    public String toString() {
      return "offset="+offset;
    }
  }  
  
  /**
   * One level of a contour. halfWidth is half the node width and offset is the x shift from the
   * point one level above.
   */
  class ContourPoint {
    double halfWidth;
    double offset;    
    
    ContourPoint(double halfWidth, double offset) {
      this.halfWidth = halfWidth;
      this.offset = offset;
    }
    
    public String toString() {
      return "{offset:"+offset+" hw:"+halfWidth+"}";
    }
  }
}
