package app.routing;

import app.core.DoublyLinkedList;
import app.core.Node;

/**
 * A maximal straight run of split nodes along one axis. All nodes of a segment share one
 * coordinate; the compaction gives it as the segment's weight.
 */
public class Segment
{
  private Node source;
  private Node node;
  private final int index;
  private final int type;
  private final DoublyLinkedList chain = new DoublyLinkedList();
  private int sourceIndex;
  private int targetIndex;
  private int weight;
  private Segment left;
  private Segment right;

  /**
   * @param source the node of the segment in the constraint graph
   * @param index the index of the segment in its map
   * @param type SegmentMap.TYPE_X or TYPE_Y
   */
  public Segment( Node source, int index, int type )
  {
    this.source = source;
    this.node = source;
    this.index = index;
    this.type = type;
  }

  /**
   * Appends a split node to the run.
   */
  public void addBend( Node n )
  {
    chain.add( n );
  }

  public DoublyLinkedList getChain()
  {
    return chain;
  }

  public Node getSource()
  {
    return source;
  }

  public Node getNode()
  {
    return node;
  }

  public void setNode( Node node )
  {
    this.node = node;
  }

  public int getIndex()
  {
    return index;
  }

  public int getType()
  {
    return type;
  }

  public int getSourceIndex()
  {
    return sourceIndex;
  }

  public void setSourceIndex( int sourceIndex )
  {
    this.sourceIndex = sourceIndex;
  }

  public int getTargetIndex()
  {
    return targetIndex;
  }

  public void setTargetIndex( int targetIndex )
  {
    this.targetIndex = targetIndex;
  }

  public int getWeight()
  {
    return weight;
  }

  public void setWeight( int weight )
  {
    this.weight = weight;
  }

  /**
   * The segments of the other segment map that hold the first and the second node of this one.
   */
  public void setNeighbours( Segment left, Segment right )
  {
    this.left = left;
    this.right = right;
  }

  public Segment getLeft()
  {
    return left;
  }

  public Segment getRight()
  {
    return right;
  }

  /**
   * The coordinate of the segment: the compactor leaves it as the weight.
   */
  public int getPosition() { return getWeight(); }

  public String toString()
  {
    return "Segment" + index + "(" + type + ")@" + weight;
  }
}
