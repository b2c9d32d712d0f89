/*
 * Gives port placers a shared base that works in one of eight rotated or mirrored frames, each a
 * 2x2 orientation matrix that maps between the subclass's frame and the caller's frame. place
 * stores the node and edge bound maps and the graph in fields and converts the requested side into
 * the subclass's frame. It then lets createBounds build a ModifiedShape, applies its transform and
 * returns the underlying RouteResult. The helpers createNodeBounds, createEdgeBounds,
 * createPortRoute and createPathRoute read those fields, so place, or placeNode for graph alone,
 * must set them first. placeNode reports, for each out-edge target, the subclass's port side
 * mapped into the caller's frame, and Alignment holds strategies that shift a shape along x
 * against earlier shapes.
 */
package app.layout.ports;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.core.DataMap2;
import app.core.DirectionSink;
import app.core.Edge;
import app.core.Node;
import app.labellayout.GraphSnapshot;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.layout.ports.EdgeRouter.RouteResult;
import app.layout.ports.PortLabelLayout.AxisComparator;
import geom.Point;

/**
 * Utility class that encapsulates logic needed for an orthogonal port
 * layouter.
 * 
 */
public abstract class AbstractOrthogonalLayouter implements Placer {
  protected double radius = 20.0d;
  /**
   * Set by place, and by placeNode only for the length of that call; toPoint and createPortRoute
   * dereference it and throw NullPointerException while it is null.
   */
  protected LayoutGraph graph;
  protected final OrientationMatrix orientation;
  /**
   * Bound maps looked up by node: edgeMap feeds createEdgeBounds, nodeMap feeds createNodeBounds
   * and getPlacementData.
   */
  protected DataMap2 edgeMap;
  protected DataMap2 nodeMap;
  /**
   * Collects each ModifiedShape made by createEdgeBounds; place starts a fresh list on every call,
   * so createEdgeBounds fails before the first place.
   */
  protected List routes;


  /**
   * The direction and point methods need orientation to have an inverse, which only the eight
   * OrientationMatrix constants are given.
   */
  protected AbstractOrthogonalLayouter(OrientationMatrix orientation) {
    this.orientation = orientation;
  }

  /**
   * Does not generate an assistant placement.
   * 
   * @param f the edge router
   * @param g the graph
   * @param n the node
   * 
   * @return always null
   */
  public PlacementStep createAssistantPlacement(EdgeRouter f, LayoutGraph g, Node n) {
    return null;
  }

  /**
   * Converts an edge to a point transformed with the
   * orientation matrix.
   * 
   * @param e the edge to transform to a point
   * @return the point where this edge lies
   */
  protected Point toPoint(Edge e) {
    // Requires graph to be set. The source port in drawing coordinates, where the shapes lie.
    return transformPoint(this.orientation, this.graph.getSourcePointAbs(e));
  }

  /**
   * Creates a port route.
   * 
   * @param e the edge whose port to generate
   * @param bounds the shape to be routed
   * @return the port route for the edge
   */
  RoutePath.PortRoute createPortRoute(Edge e, ModifiedShape bounds) {
    // The route's port bound is the edge's source point moved through transformPoint, and building
    // it clears the points already stored on the edge's path.
    return new RoutePath.PortRoute(this.orientation, this.graph, e, bounds);
  }

  /**
   * Creates a channel route.
   * 
   * @param n the node to create the channel for
   *
   * @param bounds the shape to be routed
   * @return the channel route between the node bounds and the given shape
   */
  RoutePath.ChannelRoute createPathRoute(Node n, ModifiedShape bounds) {
    // The channel's first bound is the node's own placed box from nodeMap and its second the given
    // shape's box; the route moves the given shape.
    return new RoutePath.ChannelRoute(createNodeBounds(n), bounds);
  }

  /**
   * direction arrives in the subclass's frame as a 0..3 north/east/south/west index, or as -1 or
   * -2 passed through unchanged.
   */
  protected abstract ModifiedShape
    createBounds(Node n, byte direction);

  protected ModifiedShape createNodeBounds(Node n) {
    return new ModifiedShape(this.orientation,
      getPlacementData(n));
  }

  /**
   * The shape of the node itself, from nodeMap.
   */
  protected RouteResult getPlacementData(Node n) {
    // Whatever nodeMap holds for n is cast, so a value of another type raises ClassCastException.
    return (RouteResult) this.nodeMap.get(n);
  }

  /**
   * Reads edgeMap (still keyed by node) instead of nodeMap and records the shape in routes, so
   * routes must already exist.
   */
  protected ModifiedShape createEdgeBounds(Node n) {
    ModifiedShape r = new ModifiedShape(this.orientation,
      ((RouteResult) this.edgeMap.get(n)));
    this.routes.add(r);
    return r;
  }


  /**
   * n must belong to a LayoutGraph; graph is set only for the loop so getPortDirection can read
   * it, and the finally clears it even if getPortDirection or the sink throws.
   */
  public void placeNode(Node n, DirectionSink s) {
    // assign each neighbour its transformed port direction
    this.graph = (LayoutGraph) n.getGraph();
    try {
      for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        Node m = e.target();
        // getPortDirection answers in the subclass's frame; transformDirection maps it into the
        // caller's frame and throws for values outside -2..3.
        s.set(m, this.transformDirection(this.getPortDirection(m)));
      }
    } finally {
      this.graph = null;
    }
  }

  /**
   * Side of m's first in-edge, falling back to LayerPosition byte 0 when m has no in-edge or the
   * edge has no position; graph must be set.
   */
  protected LayerPosition resolveDirection(Node m) {
    Edge pe = m.firstInEdge();
    LayerPosition direction;

    if (pe == null) {
      direction = LayerPosition.fromByte((byte) 0);

    } else {
      direction = LayerPosition.of(this.graph, pe);

      if (direction == null) {
        /*
         * fall back to the default position if the edge has none assigned
         */
        direction = LayerPosition.fromByte((byte) 0);
      }
    }

    return this.normalizeDirection(direction);
  }

  /**
   * Maps one fixed side through the inverse orientation and re-encodes it as LayerPosition bytes
   * north 1, south 2, east 4, west 8, unlike the 0..3 indices of transformDirection. For ROTATE_90
   * the inverse ROTATE_270 sends north (0,-1) to (1,0), east, so a north position comes back as
   * byte 4.
   */
  private LayerPosition normalizeDirection(LayerPosition direction) {
    Direction d;

    if (direction.isNorth()) {
      d = Direction.NORTH;
    } else if (direction.isEast()) {
      d = Direction.EAST;
    } else if (direction.isSouth()) {
      d = Direction.SOUTH;
    } else if (direction.isWest()) {
      d = Direction.WEST;
    } else {
      return direction; // no fixed side, nothing to transform
    }

    d = d.transform(this.orientation.getInverse());

    if (d.equals(Direction.NORTH)) {
      return LayerPosition.fromByte((byte) 1);
    }

    if (d.equals(Direction.EAST)) {
      return LayerPosition.fromByte((byte) 4);
    }

    if (d.equals(Direction.SOUTH)) {
      return LayerPosition.fromByte((byte) 2);
    }

    if (d.equals(Direction.WEST)) {
      return LayerPosition.fromByte((byte) 8);
    }

    throw new RuntimeException("Should not reach... " + direction);
  }

  /**
   * Bytes 0..3 are the Direction indices north, east, south, west; -1 and -2 pass through and
   * anything else throws. With ROTATE_90, north (0,-1) dotted with its columns (0,1) and (-1,0)
   * gives (-1,0), west, so 0 becomes 3.
   */
  protected byte transformDirection(byte direction) {
    Direction d;

    switch (direction) {
    case -2:

      return -2;
    case -1:

      return -1;
    case 0:
      d = Direction.NORTH;

      break;
    case 1:
      d = Direction.EAST;

      break;
    case 2:
      d = Direction.SOUTH;

      break;
    case 3:
      d = Direction.WEST;

      break;
    default:
      throw new IllegalArgumentException("Not implemented for " + direction);
    }

    // Direction does not override equals, so the checks below are identity tests that work because
    // Direction.of hands back the shared constants.
    d = d.transform(this.orientation);

    if (d.equals(Direction.NORTH)) {
      return 0;
    }

    if (d.equals(Direction.EAST)) {
      return 1;
    }

    if (d.equals(Direction.SOUTH)) {
      return 2;
    }

    if (d.equals(Direction.WEST)) {
      return 3;
    }

    throw new RuntimeException("Should not reach... " + direction);
  }

  /**
   * Reverses transformDirection for the same orientation: with ROTATE_90, 3 (west) goes through
   * ROTATE_270 to north and returns 0, undoing the 0 to 3 mapping.
   */
  protected byte inverseTransformDirection(byte direction) {
    Direction d;

    switch (direction) {
    case -2:

      return -2;
    case -1:

      return -1;
    case 0:
      d = Direction.NORTH;

      break;
    case 1:
      d = Direction.EAST;

      break;
    case 2:
      d = Direction.SOUTH;

      break;
    case 3:
      d = Direction.WEST;

      break;
    default:
      throw new IllegalArgumentException("Not implemented for " + direction);
    }

    d = d.transform(this.orientation.getInverse());

    if (d.equals(Direction.NORTH)) {
      return 0;
    }

    if (d.equals(Direction.EAST)) {
      return 1;
    }

    if (d.equals(Direction.SOUTH)) {
      return 2;
    }

    if (d.equals(Direction.WEST)) {
      return 3;
    }

    throw new RuntimeException("Should not reach... " + direction);
  }

  /**
   * Must return a value transformDirection accepts (0..3, -1 or -2); may read graph, which
   * placeNode sets before calling it.
   */
  protected abstract byte getPortDirection(Node byNode);

  /**
   * The maps and graph are stored before createBounds runs because its helpers read them, and
   * routes is replaced so shapes from an earlier call are not mixed in.
   */
  public RouteResult place(DataMap2 nodeBounds,
    DataMap2 edgeBounds,
    LayoutGraph g,
    Node byNode,
    byte direction)
  {
    this.edgeMap = edgeBounds;
    this.nodeMap = nodeBounds;
    this.graph = g;

    try {
      this.routes = new ArrayList();
      ModifiedShape positionedShape =
        this.createBounds(byNode, this.inverseTransformDirection(direction));
      positionedShape.applyTransform();

      RouteResult result = positionedShape.getOriginalShape();

      return result;
    } finally {
      nodeBounds = null;
      edgeBounds = null;
      g = null;
    }
  }

  public OrientationMatrix getOrientation() {
    return this.orientation;
  }

  /**
   * Creates the correct label comparator to be used by it's label layouter.
   * 
   * @return the comparator needed for this style of port
   */
  public Comparator createComparator() {
    // Picks the axis by whether the matrix swaps x and y (cell 0,0 is zero for ROTATE_90,
    // ROTATE_270 and both flips) and sets sign -1 when the relevant column sums negative.
    // ROTATE_90 has column 1 = (-1,0), giving AxisComparator(true) with sign -1; IDENTITY has
    // column 0 = (1,0), giving AxisComparator(false) with its default sign.
    AxisComparator comp;

    if (this.orientation.getCell(0, 0) == 0.0d) {
      comp = new AxisComparator(true);

      if (this.orientation.getColumn(1).getSum() < 0.0d) {
        comp.setSign(-1);
      }
    } else {
      comp = new AxisComparator(false);

      if (this.orientation.getColumn(0).getSum() < 0.0d) {
        comp.setSign(-1);
      }
    }

    return comp;
  }

  /**
   * Transforms a point with a transform matrix.
   * 
   * @param m matrix
   * @param v vector
   * 
   * @return transformed vector
   */
  public static Point transformPoint(OrientationMatrix m, Point v) {
    // Applies the inverse of m: transformPoint(ROTATE_90, (3,4)) uses ROTATE_270, whose columns
    // are (0,-1) and (1,0), and returns (-4,3).
    if (v == null) {
      return null;
    }

    Direction d = Direction.of(v.getX(), v.getY());

    d = d.transform(m.getInverse());

    return new Point(d.get(0), d.get(1));
  }

  public double getR() {
    return this.radius;
  }

  public void setR(double radius) {
    this.radius = radius;
  }

  /**
   * Small vector type; two-component vectors made through of or fromArray reuse the five constants
   * when the values match, which lets getIndex, toString and the outer class compare by identity.
   */
  static class Direction {
    static final Direction NORTH = new Direction(0.0d, -1.0d);
    static final Direction EAST = new Direction(1.0d, 0.0d);
    static final Direction SOUTH = new Direction(0.0d, 1.0d);
    static final Direction WEST = new Direction(-1.0d, 0.0d);
    static final Direction ZERO = new Direction(0.0d, 0.0d);
    private final double[] v;
    /**
     * Component sum computed on first use, NaN meaning not yet computed; caching holds because v
     * is never written after construction here.
     */
    private double sum = Double.NaN;

    private Direction(double[] v) {
      this.v = v;
    }

    private Direction(double x, double y) {
      this(new double[] { x, y });
    }

    /**
     * Loops over this vector's length, so o needs at least as many components.
     */
    double dot(Direction o) {
      double r = 0.0d;

      for (int i = 0; i < this.v.length; i++) {
        r += this.v[i] * o.get(i);
      }

      return r;
    }

    double get(int i) {
      return this.v[i];
    }

    /**
     * Row vector times matrix: each result component is this vector dotted with one column.
     */
    Direction transform(OrientationMatrix m) {
      return Direction.of(this.dot(m.getColumn(0)),
        this.dot(m.getColumn(1)));
    }

    /**
     * Arrays.equals on double arrays compares like Double.equals, so unlike the == tests in of,
     * 0.0 and -0.0 count as different and NaN matches NaN.
     */
    public boolean sameAs(Object obj) {
      if (this == obj) {
        return true;
      }

      if (((obj == null) || (this.getClass() != obj.getClass()))) {
        return false;
      }

      Direction other = (Direction) obj;

      return Arrays.equals(this.v, other.v);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
      StringBuffer r = new StringBuffer("Vector:\n");

      for (int i = 0; i < this.v.length; i++) {
        r.append(this.v[i]).append(' ');
      }

      if (this == Direction.NORTH) {
        r.append("\n NORTH");
      }

      if (this == Direction.EAST) {
        r.append("\n EAST");
      }

      if (this == Direction.SOUTH) {
        r.append("\n SOUTH");
      }

      if (this == Direction.WEST) {
        r.append("\n WEST");
      }

      return r.toString();
    }

    /**
     * The result goes through fromArray: EAST.scale(-1) gives (-1, -0.0), which of matches to WEST
     * because -0.0 == 0.0.
     */
    Direction scale(double factor) {
      double[] a = new double[this.v.length];

      for (int i = 0; i < this.v.length; i++) {
        a[i] = this.v[i] * factor;
      }

      return Direction.fromArray(a);
    }

    double getSum() {
      if (Double.isNaN(this.sum)) {
        this.sum = 0.0d;

        for (int i = 0; i < this.v.length; i++) {
          this.sum += this.v[i];
        }
      }

      return this.sum;
    }

    /**
     * Identity checks only; ZERO or any non-axis vector throws.
     */
    int getIndex() {
      if (this == Direction.NORTH) {
        return 0;
      }

      if (this == Direction.EAST) {
        return 1;
      }

      if (this == Direction.SOUTH) {
        return 2;
      }

      if (this == Direction.WEST) {
        return 3;
      }

      throw new IllegalArgumentException("not a direction " + this);
    }

    static Direction fromIndex(int index) {
      if (index == 0) {
        return Direction.NORTH;
      }

      if (index == 1) {
        return Direction.EAST;
      }

      if (index == 2) {
        return Direction.SOUTH;
      }

      if (index == 3) {
        return Direction.WEST;
      }

      throw new IllegalArgumentException("Invalid direction " + index);
    }

    /**
     * Arrays of other lengths are stored as given, not copied, so the caller must not change them
     * afterwards.
     */
    static Direction fromArray(double[] a) {
      if (a.length == 2) {
        return Direction.of(a[0], a[1]);
      }

      return new Direction(a);
    }

    /**
     * The == tests let -0.0 from dot products match the constants' 0.0; unmatched values get a new
     * instance.
     */
    static Direction of(double x, double y) {
      if ((Direction.ZERO.v[0] == x) && (Direction.ZERO.v[1] == y)) {
        return Direction.ZERO;
      }

      if ((Direction.NORTH.v[0] == x) && (Direction.NORTH.v[1] == y)) {
        return Direction.NORTH;
      }

      if ((Direction.EAST.v[0] == x) && (Direction.EAST.v[1] == y)) {
        return Direction.EAST;
      }

      if ((Direction.SOUTH.v[0] == x) && (Direction.SOUTH.v[1] == y)) {
        return Direction.SOUTH;
      }

      if ((Direction.WEST.v[0] == x) && (Direction.WEST.v[1] == y)) {
        return Direction.WEST;
      }

      return new Direction(x, y);
    }

    static Direction fromPoint(Point v) {
      return Direction.of(v.getX(), v.getY());
    }
  }


  /**
   * 2x2 matrix whose constants are the eight axis-preserving rotations and reflections; cells are
   * [row][col].
   */
  public static class OrientationMatrix {

    public static final OrientationMatrix IDENTITY = new OrientationMatrix(1.0d,
      0.0d, 0.0d, 1.0d);
    public static final OrientationMatrix ROTATE_90 = new OrientationMatrix(0.0d,
      -1.0d, 1.0d, 0.0d);
    public static final OrientationMatrix ROTATE_180 = new OrientationMatrix(-1.0d,
      0.0d, 0.0d, -1.0d);
    public static final OrientationMatrix ROTATE_270 = new OrientationMatrix(0.0d,
      1.0d, -1.0d, 0.0d);

    public static final OrientationMatrix MIRROR_Y = new OrientationMatrix(1.0d,
      0.0d, 0.0d, -1.0d);
    public static final OrientationMatrix MIRROR_X = new OrientationMatrix(-1.0d,
      0.0d, 0.0d, 1.0d);

    public static final OrientationMatrix FLIP_ANTIDIAGONAL = new OrientationMatrix(
      0.0d, -1.0d, -1.0d, 0.0d);
    public static final OrientationMatrix FLIP_DIAGONAL = new OrientationMatrix(0.0d,
      1.0d, 1.0d, 0.0d);

    public static final List ALL_ORIENTATIONS;

    static {
      // The constants above are initialized first in textual order, so this block can list and
      // link them; a matrix made elsewhere with the package-private constructor gets no inverse
      // and no entry in ALL_ORIENTATIONS.
      List orientations = new ArrayList(10);
      orientations.add(OrientationMatrix.IDENTITY);
      orientations.add(OrientationMatrix.ROTATE_90);
      orientations.add(OrientationMatrix.ROTATE_180);
      orientations.add(OrientationMatrix.ROTATE_270);
      orientations.add(OrientationMatrix.MIRROR_Y);
      orientations.add(OrientationMatrix.MIRROR_X);
      orientations.add(OrientationMatrix.FLIP_ANTIDIAGONAL);
      orientations.add(OrientationMatrix.FLIP_DIAGONAL);
      ALL_ORIENTATIONS = Collections.unmodifiableList(orientations);

      // setup inverses
      OrientationMatrix.IDENTITY.inverse = OrientationMatrix.IDENTITY;
      // Only the quarter turns invert each other; the half turn, mirrors and flips square to
      // IDENTITY and are their own inverse.
      OrientationMatrix.ROTATE_90.inverse = OrientationMatrix.ROTATE_270;
      OrientationMatrix.ROTATE_270.inverse = OrientationMatrix.ROTATE_90;
      OrientationMatrix.ROTATE_180.inverse = OrientationMatrix.ROTATE_180;

      OrientationMatrix.MIRROR_Y.inverse = OrientationMatrix.MIRROR_Y;
      OrientationMatrix.MIRROR_X.inverse = OrientationMatrix.MIRROR_X;

      OrientationMatrix.FLIP_ANTIDIAGONAL.inverse = OrientationMatrix.FLIP_ANTIDIAGONAL;
      OrientationMatrix.FLIP_DIAGONAL.inverse = OrientationMatrix.FLIP_DIAGONAL;
    }

    /**
     * Exact-value lookup among the eight constants, so multiply returns a shared instance; ==
     * again treats -0.0 as 0.0.
     */
    private static OrientationMatrix findMatrix(double m00, double m01, double m10,
      double m11)
    {
      for (int i = 0; i < OrientationMatrix.ALL_ORIENTATIONS.size(); i++) {
        OrientationMatrix o = (OrientationMatrix) OrientationMatrix.ALL_ORIENTATIONS.get(i);

        if ((o.getCell(0, 0) == m00) && (o.getCell(1, 0) == m10) &&
            (o.getCell(0, 1) == m01) && (o.getCell(1, 1) == m11)) {
          return o;
        }
      }

      throw new IllegalArgumentException("No matrix found for the values " +
        m00 +
        " " + m01 +
        " " + m10 +
        " " + m11);
    }



    private final double[][] cells = new double[2][2];
    private OrientationMatrix inverse;
    /**
     * Holds the same values as cells, packed as Direction vectors for the dot products in
     * transform and multiply.
     */
    private Direction[] columns;
    private Direction[] rows;


    OrientationMatrix(double m00, double m01, double m10, double m11) {
      this.cells[0][0] = m00;
      this.cells[0][1] = m01;
      this.cells[1][0] = m10;
      this.cells[1][1] = m11;

      this.columns = new Direction[] {
          Direction.fromArray(new double[] {
            this.cells[0][0], this.cells[1][0]
          }),
          Direction.fromArray(new double[] {
            this.cells[0][1], this.cells[1][1]
          })
        };

      this.rows = new Direction[] {
          Direction.fromArray(this.cells[0]),
          Direction.fromArray(this.cells[1]),
        };
    }

    double getCell(int row, int col) {
      return this.cells[row][col];
    }


    Direction getRow(int row) {
      return this.rows[row];
    }

    Direction getColumn(int col) {
      return this.columns[col];
    }

    /**
     * Product this × other, rows against columns. ROTATE_90 × ROTATE_90: rows (0,-1), (1,0)
     * against columns (0,1), (-1,0) give -1, -0.0, 0, -1, which findMatrix matches to ROTATE_180;
     * a result outside the constants throws IllegalArgumentException.
     */
    public OrientationMatrix multiply(OrientationMatrix other) {
      return OrientationMatrix.findMatrix(this.getRow(0).dot(other.getColumn(0)),
        this.getRow(0).dot(other.getColumn(1)),
        this.getRow(1).dot(other.getColumn(0)),
        this.getRow(1).dot(other.getColumn(1)));
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
      StringBuffer buf = new StringBuffer("Matrix:\n");

      for (int i = 0; i < this.cells.length; i++) {
        double[] row = this.cells[i];
        buf.append(i).append(": ");

        for (int j = 0; j < row.length; j++) {
          buf.append(row[j]);
          buf.append(' ');
        }

        buf.append('\n');
      }

      return buf.toString();
    }

    /**
     * null for any matrix not among the eight constants.
     */
    OrientationMatrix getInverse() {
      return this.inverse;
    }

    /**
     * Row by row through Direction.sameAs, so entries are compared like Double.equals.
     */
    public boolean isSameAs(OrientationMatrix other) {
      return this.rows[0].sameAs(other.rows[0]) &&
        this.rows[1].sameAs(other.rows[1]);
    }
  }
  

 /**
  * Strategies that move a shape only along x, against the box computeBounds draws around the
  * earlier shapes; callers go through align, subclasses implement applyAlignment.
  */
 public static abstract class Alignment {
    public static final Alignment CENTER = new Alignment() {
        protected void
          applyAlignment(ModifiedShape shape, List previousShapes,
          Rectangle2D shapeBounds, double spaceX)
        {
          // Moves by the difference of centers: a shape centered at x 10 against bounds centered
          // at 50 moves by +40.
          shape.translateX(-shape.getBounds().getCenterX() +
            shapeBounds.getCenterX());
        }
      };

    /**
     * Needs at least one previous shape and ignores shapeBounds. The median is taken by list
     * position, not sorted x: four shapes average the minX of entries 2 and 1, three use entry 1.
     * The shape then moves so its node's LabelBox center, built from the node's GraphSnapshot
     * layout with the inverse orientation, lands on that value.
     */
    public static final Alignment MEDIAN = new Alignment() {
        protected void
          applyAlignment(ModifiedShape shape, List previousShapes,
          Rectangle2D shapeBounds, double spaceX)
        {
          Node n = shape.getOriginalShape().getNode();

          GraphSnapshot ngs = (GraphSnapshot) n.getGraph();
          double medianCenter;

          if ((previousShapes.size() % 2) == 0) {
            ModifiedShape darwin =
              ((ModifiedShape) previousShapes.get(previousShapes.size() / 2));
            ModifiedShape golden =
              ((ModifiedShape) previousShapes.get(previousShapes.size() / 2 -
                1));
            medianCenter = (darwin.getMinX() + golden.getMinX()) / 2.0d;
          } else {
            medianCenter =
              ((ModifiedShape) previousShapes.get(previousShapes.size() / 2))
              .getMinX();
          }

          LabelBox box = new LabelBox(shape.getOrientation().getInverse(),
            ngs.getLayout(n));

          // set coords of shape
          shape.translateX(-box.getCenterX() + medianCenter);
        }
      };

    public static final Alignment LEFT_OF = new Alignment() {
        protected void
          applyAlignment(ModifiedShape shape, List previousShapes,
          Rectangle2D shapeBounds, double spaceX)
        {
          // Puts the shape's right edge spaceX left of the bounds: minX 100, width 30, spaceX 10
          // leave its left edge at 60 and its right at 90.
          shape.translateX(-shape.getLeft() + shapeBounds.getMinX() -
            shape.getBounds().getWidth() - spaceX);
        }
      };

    public static final Alignment RIGHT_OF = new Alignment() {
        protected void
          applyAlignment(ModifiedShape shape, List previousShapes,
          Rectangle2D shapeBounds, double spaceX)
        {
          // The left edge lands spaceX past the right side of the bounds.
          shape.translateX(-shape.getLeft() + shapeBounds.getMaxX() +
            spaceX);
        }
      };

    public static final Alignment LEFT = new Alignment() {
        protected void
          applyAlignment(ModifiedShape shape, List previousShapes,
          Rectangle2D shapeBounds, double spaceX)
        {
          shape.translateX(-shape.getLeft() + shapeBounds.getMinX());
        }
      };

    public static final Alignment RIGHT = new Alignment() {
        protected void
          applyAlignment(ModifiedShape shape, List previousShapes,
          Rectangle2D shapeBounds, double spaceX)
        {
          // Aligns right edges by putting the left edge one shape-width before maxX.
          shape.translateX(-shape.getLeft() + shapeBounds.getMaxX() -
            shape.getBounds().getWidth());
        }
      };

    /**
     * Ignores previous shapes and shapeBounds: centers the shape on a span gathered over the
     * targets of its node's out-edges, each measured by a LabelBox in the inverse orientation.
     */
    public static final Alignment CENTER_OF_BOUNDS = new Alignment() {
        protected void
          applyAlignment(ModifiedShape shape, List previousShapes,
          Rectangle2D shapeBounds, double spaceX)
        {
          OrientationMatrix m = shape.getOrientation();
          Node n = shape.getOriginalShape().getNode();

          GraphSnapshot ngs = (GraphSnapshot) n.getGraph();

          // With no out-edges these sentinels stay MAX_VALUE and -MAX_VALUE, whose sum is exactly
          // 0, so the shape ends up centered on x 0.
          double minX = Double.MAX_VALUE;
          double maxX = -Double.MAX_VALUE;

          for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            Node other = e.target();
            LabelBox box = new LabelBox(m.getInverse(),
              ngs.getLayout(other));

            double beginX = box.getEndX();
            double width = box.getMinX();

            if (beginX < minX) {
              minX = beginX;
            }

            if ((beginX + width) > maxX) {
              maxX = beginX + width;
            }
          }

          double cx = ((minX + maxX) / 2.0d);
          // Turns the midpoint into the left edge that centers the shape: a span from 40 to 100
          // with width 20 gives 70 - 10 = 60.
          cx = -shape.getWidth() / 2.0d + cx;

          shape.translateX(-shape.getLeft() + cx);
        }
      };

    /**
     * Holds six strategies; MEDIAN is not among them.
     */
    public static final Alignment[] ALL = {
        CENTER,
        CENTER_OF_BOUNDS,
        LEFT_OF,
        LEFT,
        RIGHT,
        RIGHT_OF
      };


    final void align(ModifiedShape shape, List previous, double spaceX) {
      applyAlignment(shape, previous, computeBounds(previous), spaceX);
    }


    final void align(ModifiedShape shape, ModifiedShape[] previous,
      double spaceX)
    {
      align(shape, Arrays.asList(previous), spaceX);
    }

    protected abstract void applyAlignment(ModifiedShape shape,
      List previousShapes, Rectangle2D shapeBounds, double spaceX);

    /**
     * Grows a box over the shapes in any order; x and y start at the MAX_VALUE sentinel with zero
     * size, and an empty list returns that box unchanged.
     */
    protected static Rectangle2D computeBounds(List shapes) {
      Rectangle2D.Double bounds = new Rectangle2D.Double(Double.MAX_VALUE,
          Double.MAX_VALUE, 0, 0);

      for (Iterator it = shapes.iterator(); it.hasNext();) {
        ModifiedShape shape = (ModifiedShape) it.next();

        double x = shape.getLeft();

        if (x < bounds.x) {
          if (bounds.x != Double.MAX_VALUE) {
            // Widens to keep the old right edge when the origin moves left: [20..40] then [0..10]
            // gives x 20 width 20, then x 0 width 40, the same result as in the other order;
            // skipped on the first shape, since the sentinel is no real edge.
            bounds.width += bounds.x - x;
          }
          bounds.x = x;
        }

        double y = shape.getTop();

        if (y < bounds.y) {
          if (bounds.y != Double.MAX_VALUE) {
            bounds.height += bounds.y - y;
          }
          bounds.y = y;
        }

        x = shape.getRight();

        if (x > (bounds.x + bounds.width)) {
          bounds.width = x - bounds.x;
        }

        y = shape.getBottom();

        if (y > (bounds.y + bounds.height)) {
          bounds.height = y - bounds.y;
        }
      }

      return bounds;
    }
  
  }
}
