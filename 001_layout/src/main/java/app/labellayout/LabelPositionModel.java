/*
 * Computes label positions along an edge path from a bit mask of nine position flags. placeLabel
 * maps each flag to a placement code, a segment and a ratio: flags 1, 8 and 64 use the start of
 * the first segment, flags 2, 16 and 128 use the middle of the longest segment, and flags 4, 32
 * and 256 use the end of the last segment. computePortPoints places one label for each flag set in
 * the mask and wraps it in a LabelCandidate. computePortData picks one of those candidates with
 * CandidateChooser, and computePortPoint resolves a single flag. All of them share the mask, the
 * helper chosen by the constructor and the offset scale.
 */
package app.labellayout;

import app.core.DoublyLinkedList;
import geom.Dimension2D;
import geom.EdgeIterator;
import geom.LineVector;
import geom.Point;
import geom.PointPath;
import geom.Rectangle2;
import geom.Segment;

/**
 * Edge label model offering up to nine candidate positions, selected by a bit mask.
 */
public class LabelPositionModel implements PortCandidateFinder {
  public static final int POS_1 = 1;

  public static final int POS_2 = 2;

  public static final int POS_4 = 4;

  public static final int POS_8 = 8;

  public static final int POS_16 = 16;

  public static final int POS_32 = 32;

  public static final int POS_64 = 64;

  public static final int POS_128 = 128;

  public static final int POS_256 = 256;

  /**
   * Both flags select the middle of the longest segment, one with placement code 2 and one with
   * code 1.
   */
  public static final int POS_2_OR_16 = POS_2 | POS_16;

  public static final int POS_128_ALT = POS_128;

  /**
   * Value 63 (flags 1 to 32), which is the default mask; POS_ALL_HIGH below is 448 (64 + 128 +
   * 256).
   */
  public static final int POS_ALL_LOW = POS_1 | POS_2 | POS_4 | POS_8
      | POS_16 | POS_32;

  public static final int POS_ALL_HIGH = POS_256 | POS_128 | POS_64;

  private static final double ZERO = 0;

  private static final double ONE = 1;

  private static final double HALF = 0.5;

  /**
   * Order of this array is the order in which computePortPoints builds candidates.
   */
  static final Integer[] FLAG_VALUES = { new Integer(POS_1), new Integer(POS_2),
      new Integer(POS_4), new Integer(POS_8), new Integer(POS_16),
      new Integer(POS_32), new Integer(POS_64), new Integer(POS_128),
      new Integer(POS_256) };

  /**
   * Boxed flags are created once here, so getDefaultValue returns the same Integer instance on
   * every call.
   */
  private static final Object MASK_128 = new Integer(POS_128);

  private static final Object MASK_64 = new Integer(POS_64);

  private static final Object MASK_16 = new Integer(POS_16);

  private static final Object MASK_8 = new Integer(POS_8);

  private int mask = POS_ALL_LOW;

  /**
   * Set once in the constructor; placeLabel uses it for the offset direction and for the final
   * point.
   */
  private EdgeLabelModel helper;

  /**
   * The length that placeLabel scales each offset vector to after normalizing it, so by default
   * the offset is 2 long whatever its direction.
   */
  private double scale = 2;

  public LabelPositionModel() {
    this(POS_ALL_LOW);
  }

  public LabelPositionModel(int initialMask) {
    mask = initialMask;
    // Only a mask that is exactly 128 or exactly 448 gets the byte 0 helper; a mixed mask such as
    // 192 (128 | 64) gets byte 1.
    if ((mask == POS_128_ALT) || (mask == POS_ALL_HIGH)) {
      helper = new EdgeLabelModel((byte) 0);
    } else {
      helper = new EdgeLabelModel((byte) 1);
    }
  }

  public void setScale(double scale) {
    this.scale = scale;
  }

  /**
   * Returns the first of the flags 128, 64, 16 and 8 that is set in the mask,
   * or 128 if none of them is.
   */
  public Object getDefaultValue() {
    if ((mask & POS_128) != 0) {
      return MASK_128;
    }
    if ((mask & POS_64) != 0) {
      return MASK_64;
    }
    if ((mask & POS_16) != 0) {
      return MASK_16;
    }
    if ((mask & POS_8) != 0) {
      return MASK_8;
    }
    return MASK_128;
  }

  /**
   * Local helper shadows the field. It only carries the bounds into computePortPoints. An empty
   * candidate list falls back to getDefaultValue.
   */
  public Object computePortData(Rectangle2 bounds, EdgePath path,
      NodeLayout source, NodeLayout target) {
    EditableLabel helper = new EditableLabel();
    helper.setBounds(bounds);
    DoublyLinkedList candidates = computePortPoints(helper, path, source, target);
    if (candidates.isEmpty()) {
      return getDefaultValue();
    }
    return CandidateChooser.choose(candidates, bounds.getLocation())
        .getOwner();
  }
  
  /** Returns whether the given position flag is set in this model's mask.
   */
  public boolean isFlagSet(Object flag) {
    // The flag must be an Integer; any other type fails the cast, and a null flag fails when it is
    // unboxed.
    int intFlag = ((Integer)flag).intValue();
    return ((mask & intFlag) != 0);
  }

  public Point computePortPoint(Dimension2D dim, EdgePath path,
      NodeLayout source, NodeLayout target, Object flag) {
    // A null flag falls back to the default; for the default mask 63 that is 16, because neither
    // 128 nor 64 is set.
    int flagValue = flag != null ? ((Number) flag).intValue() :
      ((Number) getDefaultValue()).intValue();//default value
    return placeLabel(dim, path, source, target, flagValue);
  }

  protected Point placeLabel(Dimension2D dim, EdgePath path,
      NodeLayout source, NodeLayout target, int flag) {
    PointPath corePath = GraphLayoutUtils.computeEdgePath(path, source, target,
        10);
    EdgeIterator segmentIterator;
    int segmentIndex, placement;
    Segment segment;
    int longest = 0, selected = -1;
    double length = 0, longestLength = 0;
    segmentIterator = corePath.segments();
    // Strict greater-than keeps the first of equally long segments. After the loop, selected is
    // the index of the last segment, or -1 if the path has no segments. For example, lengths 5, 12
    // and 7 give longest 1 and selected 2.
    while (segmentIterator.hasNext()) {
      selected++;
      segment = segmentIterator.current();
      length = segment.length();
      if (length > longestLength) {
        longestLength = length;
        longest = selected;
      }
      segmentIterator.next();
    }
    segmentIndex = 0;
    // placement code handed to EdgeLabelModel; 3 for unknown flags
    placement = 3;
    double ratio = 0;
    // An unmatched flag keeps segment 0, ratio 0 and placement 3.
    switch (flag) {
    case POS_1: {
      placement = 2;
      segmentIndex = 0;
      ratio = ZERO;
      break;
    }
    case POS_2: {
      placement = 2;
      segmentIndex = longest;
      ratio = HALF;
      break;
    }
    case POS_4: {
      placement = 2;
      segmentIndex = selected;
      ratio = ONE;
      break;
    }
    case POS_8: {
      placement = 1;
      segmentIndex = 0;
      ratio = ZERO;
      break;
    }
    case POS_16: {
      placement = 1;
      segmentIndex = longest;
      ratio = HALF;
      break;
    }
    case POS_32: {
      placement = 1;
      segmentIndex = selected;
      ratio = ONE;
      break;
    }
    case POS_64: {
      placement = 0;
      segmentIndex = 0;
      ratio = ZERO;
      break;
    }
    case POS_128: {
      placement = 0;
      segmentIndex = longest;
      ratio = HALF;
      break;
    }
    case POS_256: {
      placement = 0;
      segmentIndex = selected;
      ratio = ONE;
      break;
    }
    }
    segment = corePath.segmentAt(segmentIndex);
    // When there is no segment at the chosen index, the label goes just above the source node's
    // corner, raised by the label height.
    if (segment == null) {
      return new Point(source.getX(), source.getY() - dim.getHeight());
    }
    Point sourcePoint = segment.getStart();
    Point targetPoint = segment.getEnd();
    double dx = targetPoint.getX() - sourcePoint.getX();
    double dy = targetPoint.getY() - sourcePoint.getY();
    if ((dx == ZERO) && (dy == ZERO)) { //we have to shift
      // A zero-length segment gives no direction, so the direction from the target node's center
      // plus its port offset to the source node's center plus its port offset is used instead.
      dx = (source.getX() + source.getWidth() * HALF + path.getSourcePoint().x)
          - (target.getX() + target.getWidth() * HALF + path.getTargetPoint().x);
      dy = (source.getY() + source.getHeight() * HALF
          + path.getSourcePoint().y)
          - (target.getY() + target.getHeight() * HALF + path.getTargetPoint().y);
      if ((dx == ZERO) && (dy == ZERO)) { //still problem
        // Nodes at the same spot still give a zero vector, so a tiny x step is forced to keep the
        // later normalize working.
        dx = 1e-6;
      }
    }
    LineVector offset = helper.computeOffset(dx, dy, dim.getWidth(), dim
        .getHeight(), (byte) placement);
    // Only the direction of the helper's offset is kept, and its length becomes scale.
    offset.normalize();
    offset.multiply(scale);
    // The ratio is passed twice: once for the position along the segment and once as the
    // candidate's last argument.
    EdgeLabelModel.Candidate candidate = new EdgeLabelModel.Candidate(
        segmentIndex, ratio, offset, (byte) placement, ratio);
    return helper.computePortPoint(dim, path, source, target, candidate);
  }

  public DoublyLinkedList computePortPoints(EdgeLabelLayout helper,
      EdgePath path, NodeLayout source, NodeLayout target) {
    DoublyLinkedList result = new DoublyLinkedList();
    Rectangle2 bounds = helper.getBounds();
    int posMask = 0;
    // Walking FLAG_VALUES in ascending order makes the result list follow flag order, for example
    // 2 before 16 for POS_2_OR_16.
    for (int i = 0; i < FLAG_VALUES.length; i++) {
      posMask = (FLAG_VALUES[i]).intValue();
      if ((mask & posMask) != 0) {
        // The three flags with placement code 0 (64, 128 and 256) mark their candidates with
        // requiresShift.
        boolean requiresShift = false;
        if (posMask == POS_128) {
          requiresShift = true;
        } else if (posMask == POS_64) {
          requiresShift = true;
        } else if (posMask == POS_256) {
          requiresShift = true;
        }
        Point position = placeLabel(bounds, path, source, target, posMask);
        result.add(new LabelCandidate(position, bounds, FLAG_VALUES[i],
            helper, requiresShift));
      }
    }
    return result;
  }
}
