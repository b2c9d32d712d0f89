/*
 * Places a node label at one of seventeen side positions around or inside the node, each a bit
 * flag, with sideMask choosing which positions are allowed. generateCandidates walks SIDE_VALUES
 * in order and emits one placed variant per allowed side, marking the centre and inside positions
 * as inside. getLabelPosition computes the same point for one side given as params. findBestParams
 * runs that generation for a given box and lets CandidateChooser pick among the results.
 */
package app.labellayout;

import geom.Dimension2D;
import geom.Point;
import geom.Rectangle2;
import app.core.DoublyLinkedList;

public class PortPlacer implements LabelModelProvider {
  public final static int NORTH = 1;
  public final static int NORTH_WEST = 2;
  public final static int NORTH_EAST = 4;
  public final static int EAST = 8;
  public final static int WEST = 16;
  public final static int SOUTH = 32;
  public final static int SOUTH_WEST = 64;
  public final static int SOUTH_EAST = 128;
  public final static int CENTER = 256;
  public final static int SOUTH_INSIDE = 512;
  public final static int NORTH_INSIDE = 1024;
  public final static int EAST_INSIDE = 2048;
  public final static int WEST_INSIDE = 4096;
  public final static int NORTH_WEST_INSIDE = 8192;
  public final static int NORTH_EAST_INSIDE = 16384;
  public final static int SOUTH_WEST_INSIDE = 32768;
  public final static int SOUTH_EAST_INSIDE = 65536;
  /**
   * Composite masks are sums of single flags: NORTH_SOUTH is NORTH plus SOUTH (1+32).
   */
  public final static int NORTH_SOUTH = 33;
  /**
   * Covers CENTER and the eight inside flags, 256 through 65536, whose sum is 130816.
   */
  public final static int INSIDE_MASK = 130816;
  /**
   * Combines NORTH, EAST, WEST and SOUTH (1+8+16+32).
   */
  public final static int ORTHOGONAL = 57;
  /**
   * Combines the four outside corners (2+4+64+128).
   */
  public final static int CORNERS = 198;
  /**
   * Combines all eight outside flags, 1 through 128, whose sum is 255.
   */
  public final static int OUTSIDE = 255;

  /**
   * Candidates are generated in the order of this array, which lists only single flags and no
   * composites.
   */
  static final Integer[] SIDE_VALUES = {
      new Integer(NORTH),
      new Integer(NORTH_WEST),
      new Integer(NORTH_EAST),
      new Integer(EAST),
      new Integer(WEST),
      new Integer(SOUTH),
      new Integer(SOUTH_WEST),
      new Integer(SOUTH_EAST),
      new Integer(CENTER),
      new Integer(SOUTH_INSIDE),
      new Integer(NORTH_INSIDE),
      new Integer(EAST_INSIDE),
      new Integer(WEST_INSIDE),
      new Integer(NORTH_WEST_INSIDE),
      new Integer(NORTH_EAST_INSIDE),
      new Integer(SOUTH_WEST_INSIDE),
      new Integer(SOUTH_EAST_INSIDE)};
  /**
   * Shared Integer keys returned as default params, so callers get the same instances on every
   * call.
   */
  private static final Object CENTER_KEY = new Integer(CENTER);
  private static final Object NORTH_EAST_KEY = new Integer(NORTH_EAST);
  private static final Object NORTH_KEY = new Integer(NORTH);
  private static final Object EAST_KEY = new Integer(EAST);
  
  private double distance;

  /**
   * Defaults to INSIDE_MASK, so a default placer offers only the centre and inside positions, with
   * CENTER as its default params.
   */
  private int sideMask = INSIDE_MASK;

  public PortPlacer() {
    this(INSIDE_MASK, 4);
  }

  public PortPlacer(int sideMask) {
    this(sideMask, 4);
  }

  public PortPlacer(int sideMask, double distance) {
    this.distance = distance;
    this.sideMask = sideMask;
  }

  public double getDistance() {
    return distance;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }

  /**
   * The preference order is CENTER, NORTH_EAST, NORTH, EAST; a mask with none of these, such as
   * SOUTH alone, still yields CENTER.
   */
  public Object getDefaultParams() {
    if ((sideMask & CENTER) != 0) {
      return CENTER_KEY;
    }
    if ((sideMask & NORTH_EAST) != 0) {
      return NORTH_EAST_KEY;
    } else if ((sideMask & NORTH) != 0) {
      return NORTH_KEY;
    } else if ((sideMask & EAST) != 0) {
      return EAST_KEY;
    } else {
      return CENTER_KEY;
    }
  }

  /**
   * True when any bit of side is in the mask, so a composite such as NORTH_SOUTH is accepted if
   * either NORTH or SOUTH is allowed.
   */
  public boolean acceptsSide(Object side) {
    int s = ((Integer) side).intValue();
    return (sideMask & s) != 0;
  }

  public Point getLabelPosition(Dimension2D labelSize,
                                NodeLayout nodeLayout, Object params) {
    // params must be an Integer holding a single side flag.
    int side = ((Integer) params).intValue();
    return computeSidePoint(labelSize, nodeLayout, side);
  }

  public DoublyLinkedList generateCandidates(LabelPlacement2 label, NodeLayout nl) {
    DoublyLinkedList result = new DoublyLinkedList();
    Rectangle2 bounds = label.getBox();
    for (int i = 0; i < SIDE_VALUES.length; ++i) {
      int side = SIDE_VALUES[i].intValue();
      if ((sideMask & side) != 0) {
        // CENTER counts as inside together with the eight inside flags; the eight outside sides
        // stay false.
        boolean isInside = false;
        switch (side) {
          case CENTER:
          case NORTH_INSIDE:
          case SOUTH_INSIDE:
          case EAST_INSIDE:
          case WEST_INSIDE:
          case NORTH_WEST_INSIDE:
          case SOUTH_WEST_INSIDE:
          case NORTH_EAST_INSIDE:
          case SOUTH_EAST_INSIDE:
            isInside = true;
            break;
        }
        // bounds serves as the label size here, so only its width and height matter.
        Point p = computeSidePoint(bounds, nl, side);
        result.add(new PlacedLabelVariant(p, bounds, SIDE_VALUES[i], label, isInside));
      }
    }
    return result;
  }

  protected Point computeSidePoint(Dimension2D labelSize, NodeLayout nodeLayout,
                                   int side) {
    // The coordinates start as NaN, so a side that matches no case, such as a composite mask,
    // yields a point with NaN coordinates.
    double px = Double.NaN;
    double py = Double.NaN;
    // The result is the label box's top-left corner. For a node at (0, 0) of size 100x40, a 30x10
    // label and distance 4, NORTH gives (35, -14), EAST_INSIDE gives (66, 15) and SOUTH_EAST gives
    // (104, 40).
    switch (side) {
      case NORTH:
        px = nodeLayout.getX() +
            (nodeLayout.getWidth() - labelSize.getWidth()) * 0.5f;
        py = nodeLayout.getY() - labelSize.getHeight() - getDistance();
        break;
      case SOUTH:
        px = nodeLayout.getX() +
            (nodeLayout.getWidth() - labelSize.getWidth()) * 0.5f;
        py = nodeLayout.getY() + nodeLayout.getHeight() + getDistance();
        break;
      case EAST:
        px = nodeLayout.getX() + nodeLayout.getWidth() + getDistance();
        py = nodeLayout.getY() +
            (nodeLayout.getHeight() - labelSize.getHeight()) * 0.5f;
        break;
      case WEST:
        px = nodeLayout.getX() - labelSize.getWidth() - getDistance();
        py = nodeLayout.getY() +
            (nodeLayout.getHeight() - labelSize.getHeight()) * 0.5f;
        break;
      // The outside corners apply distance only horizontally: the label's bottom edge (north) or
      // top edge (south) lines up with the node's top or bottom edge.
      case NORTH_WEST:
        px = nodeLayout.getX() - labelSize.getWidth() - getDistance();
        py = nodeLayout.getY() - labelSize.getHeight();
        break;
      case NORTH_EAST:
        px = nodeLayout.getX() + nodeLayout.getWidth() + getDistance();
        py = nodeLayout.getY() - labelSize.getHeight();
        break;
      case SOUTH_WEST:
        px = nodeLayout.getX() - labelSize.getWidth() - getDistance();
        py = nodeLayout.getY() + nodeLayout.getHeight();
        break;
      case SOUTH_EAST:
        px = nodeLayout.getX() + nodeLayout.getWidth() + getDistance();
        py = nodeLayout.getY() + nodeLayout.getHeight();
        break;
      // CENTER does not use distance.
      case CENTER:
        px = nodeLayout.getX() +
            (nodeLayout.getWidth() - labelSize.getWidth()) * 0.5f;
        py = nodeLayout.getY() +
            (nodeLayout.getHeight() - labelSize.getHeight()) * 0.5f;
        break;
      case NORTH_INSIDE:
        py = nodeLayout.getY() + getDistance();
        px = nodeLayout.getX() +
            (nodeLayout.getWidth() - labelSize.getWidth()) * 0.5f;
        break;
      case SOUTH_INSIDE:
        py = nodeLayout.getY() + (nodeLayout.getHeight() - labelSize.getHeight()) -
            getDistance();
        px = nodeLayout.getX() +
            (nodeLayout.getWidth() - labelSize.getWidth()) * 0.5f;
        break;
      case EAST_INSIDE:
        px = nodeLayout.getX() + (nodeLayout.getWidth() - labelSize.getWidth()) -
            getDistance();
        py = nodeLayout.getY() +
            (nodeLayout.getHeight() - labelSize.getHeight()) * 0.5f;
        break;
      case WEST_INSIDE:
        px = nodeLayout.getX() + getDistance();
        py = nodeLayout.getY() +
            (nodeLayout.getHeight() - labelSize.getHeight()) * 0.5f;
        break;
      // The inside corners are inset by distance on both axes.
      case NORTH_WEST_INSIDE:
        px = nodeLayout.getX() + getDistance();
        py = nodeLayout.getY() + getDistance();
        break;
      case NORTH_EAST_INSIDE:
        px = nodeLayout.getX() + (nodeLayout.getWidth() - labelSize.getWidth()) -
            getDistance();
        py = nodeLayout.getY() + getDistance();
        break;
      case SOUTH_WEST_INSIDE:
        px = nodeLayout.getX() + getDistance();
        py = nodeLayout.getY() + (nodeLayout.getHeight() - labelSize.getHeight()) -
            getDistance();
        break;
      case SOUTH_EAST_INSIDE:
        px = nodeLayout.getX() + (nodeLayout.getWidth() - labelSize.getWidth()) -
            getDistance();
        py = nodeLayout.getY() + (nodeLayout.getHeight() - labelSize.getHeight()) -
            getDistance();
        break;
    }
    return new Point(px, py);
  }

  public Object findBestParams(Rectangle2 labelBox, NodeLayout nodeLayout) {
    // The box is wrapped in a new label so that generateCandidates can run on just this box.
    CopiedNodeLabel copiedNodeLabel = new CopiedNodeLabel();
    copiedNodeLabel.setBox(labelBox);
    DoublyLinkedList candidates = generateCandidates(copiedNodeLabel, nodeLayout);
    // The list is empty only when sideMask shares no bit with any listed side, for example 0.
    if (candidates.isEmpty()) {
      return getDefaultParams();
    } else {
      // CandidateChooser chooses against the box's current location, and the chosen candidate's
      // owner is returned as the params.
      PlacedLabel result = CandidateChooser.choose(candidates, labelBox.getLocation());
      return result.getOwner();
    }
  }
}
