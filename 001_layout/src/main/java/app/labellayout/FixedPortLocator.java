/*
 * Places a label at a fixed offset from its node's top-left corner and offers that position as its
 * only candidate. The default offset is the same object that setOffset changes in place, so params
 * handed out by getDefaultParams follow later setOffset calls.
 */
package app.labellayout;

import geom.Dimension2D;
import geom.Point;
import geom.Rectangle2;
import app.core.DoublyLinkedList;

public class FixedPortLocator implements LabelModelProvider {
  OffsetPoint offset = new OffsetPoint(-20, -20);

  public Object getDefaultParams() {
    return offset;
  }

  public geom.Point getLabelPosition(Dimension2D labelSize,
                                     NodeLayout nodeLayout, Object params) {
    OffsetPoint o = (OffsetPoint) params;
    return new Point(nodeLayout.getX() + o.x, nodeLayout.getY() + o.y);
  }

  public DoublyLinkedList generateCandidates(LabelPlacement2 label, NodeLayout nl) {
    DoublyLinkedList result = new DoublyLinkedList();
    result.add(new PlacedLabelVariant(getLabelPosition(label.getBox(), nl, offset),
        label.getBox(), offset, label));
    return result;
  }

  public void setOffset(double x, double y) {
    offset.setCoordinates(x, y);
  }

  /**
   * Works as the inverse of getLabelPosition: a box at (110, 95) beside a node at (100, 100) gives
   * offset (10, -5).
   */
  public Object findBestParams(Rectangle2 labelBox, NodeLayout nl) {
    double xOff = labelBox.x - nl.getX();
    double yOff = labelBox.y - nl.getY();

    return new OffsetPoint(xOff, yOff);

  }

  public static class OffsetPoint {
    double x = 0;
    double y = 0;

    public OffsetPoint() {
    }

    public OffsetPoint(double x, double y) {
      this.x = x;
      this.y = y;
    }

    public Point toPoint() {
      return new Point(x, y);
    }

    public void setCoordinates(double x, double y) {
      this.x = x;
      this.y = y;
    }
  }
}
