package app.layout.ports;

import java.util.ArrayList;
import java.util.List;

import app.core.Edge;
import app.labellayout.EdgePath;
import app.labellayout.LayoutGraph;
import app.layout.ports.AbstractOrthogonalLayouter.OrientationMatrix;
import geom.Point;
import geom.Segment2;

/**
 * This is a utility classes that simply stores points. And in some extend it
 * can compose new points for routes such as port to channel, channel to channel
 * etc.
 * 
 */
abstract class RoutePath {
  /**
   * Added on every side of a bound when a scaled getter is used. Example: x 10..30 becomes
   * -10..50.
   */
  static final double DEFAULT_OFFSET = 20.0d;
  final static int SIDE_NORTH = 0;
  final static int SIDE_EAST = 1;
  final static int SIDE_SOUTH = 2;
  final static int SIDE_WEST = 3;

  protected List bounds = new ArrayList();
  protected ModifiedShape node;


  protected RoutePath(ModifiedShape source) {
    this.node = source;
  }

  /**
   * At least the first point must be set; a bound with no points is rejected.
   */
  void addBound(RoutingBound b) {
    if (!b.isComplete()) {
      throw new IllegalArgumentException("RoutingBound is not complete " + b);
    }

    this.bounds.add(b);
  }

  RoutingBound getBound(int index) {
    return ((RoutingBound) this.bounds.get(index));
  }

  /**
   * With scale set, a widened copy is returned and the stored bound stays unchanged.
   */
  private RoutingBound getBoundScaled(int index, boolean scale) {
    RoutingBound b = this.getBound(index);

    if (scale) {
      return b.withOffset(RoutePath.DEFAULT_OFFSET);
    }

    return b;
  }

  int getBoundCount() {
    return this.bounds.size();
  }

  public Segment2 getHorizontalSegment(int i) {
    return this.createHorizontalSegment(this.getBound(i));
  }

  private Segment2 createHorizontalSegment(RoutingBound b) {
    return new Segment2(b.getMinX(), this.getCenterX(), this.getCenterY());
  }

  public Segment2 getVerticalSegment(int i) {
    return this.createVerticalSegment(this.getBound(i));
  }

  private Segment2 createVerticalSegment(RoutingBound b) {
    return new Segment2(this.getCenterY(), b.getMaxY(), this.getCenterX());
  }

  void setBoundMaxX(int i) {
    this.setMaxX(this.getBoundScaled(i, false));
  }

  void setBoundMaxXScaled(int i, boolean scale) {
    this.setMaxX(this.getBoundScaled(i, scale));
  }

  void setMaxX(RoutingBound bound) {
    this.setCenterX(bound.getMaxX());
  }

  void setBoundMinX(int i) {
    this.setMinX(this.getBoundScaled(i, false));
  }

  void setBoundMinXScaled(int i, boolean scale) {
    this.setMinX(this.getBoundScaled(i, scale));
  }

  void setMinX(RoutingBound bound) {
    this.setCenterX(bound.getMinX());
  }

  void setBoundMinY(int i) {
    this.setMinY(this.getBoundScaled(i, false));
  }

  void setBoundMinYScaled(int i, boolean scale) {
    this.setMinY(this.getBoundScaled(i, scale));
  }

  void setMinY(RoutingBound bound) {
    this.setCenterY(bound.getMinY());
  }

  void setBoundMaxY(int i) {
    this.setMaxY(this.getBoundScaled(i, false));
  }

  void setBoundMaxYScaled(int i, boolean scale) {
    this.setMaxY(this.getBoundScaled(i, scale));
  }

  void setMaxY(RoutingBound bound) {
    this.setCenterY(bound.getMaxY());
  }

  /**
   * Moves the node to the new y while keeping its current minimum x.
   */
  private void setCenterY(double y) {
    this.node.translate(0, y - this.getCenterY());
  }

  /**
   * Moves the node to the new x while keeping its current minimum y.
   */
  private void setCenterX(double x) {
    this.node.translate(x - this.getCenterX(), 0);
  }

  protected double getCenterX() {
    return this.node.getMinX();
  }

  protected double getCenterY() {
    return this.node.getMinY();
  }

  
  static class ChannelRoute extends RoutePath {
    /**
     * Leaves node null, so any position getter or setter fails until a node is supplied.
     */
    ChannelRoute() {
      super(null);
    }

    /**
     * Bound 0 is the source rectangle and bound 1 the destination rectangle; the destination is
     * the shape being moved.
     */
    ChannelRoute(ModifiedShape source, ModifiedShape destination) {
      super(destination);

      RoutingBound b = new RoutingBound();
      b.addPoint(new Point(source.getLeft(), source.getTop()));
      b.addPoint(new Point(source.getRight(), source.getBottom()));
      this.addBound(b);

      b = new RoutingBound();
      b.addPoint(new Point(destination.getLeft(), destination.getTop()));
      b.addPoint(new Point(destination.getRight(), destination.getBottom()));
      this.addBound(b);
    }
  }


  static class PortRoute extends RoutePath {
    private Point point;
    private EdgePath port;
    private boolean targetsAppended;
    /**
     * The index of the bound at which the edge turns to the shape, -1 for none. With alongX the
     * edge runs along the bound in x and turns down to the center x of the shape's node; else it
     * runs in y and turns to the shape level with its node's center.
     */
    private int turn = -1;
    private boolean alongX;
    private LayoutGraph graph;


    /**
     * Clearing the edge's path happens here, at construction, before commit.
     */
    PortRoute(OrientationMatrix orientation, LayoutGraph source, Edge label,
      ModifiedShape channel)
    {
      super(channel);
      this.graph = source;
      this.port = source.getPath(label);
      this.port.clearPoints();
      this.point = AbstractOrthogonalLayouter.transformPoint(orientation,
          source.getPortPoint(label));

      // The bound is the port in drawing coordinates, where the shapes lie; point stays its
      // offset from the source's center, by which applyPoint moves the shape.
      RoutingBound b = new RoutingBound();
      b.addPoint(AbstractOrthogonalLayouter.transformPoint(orientation, source.getSourcePointAbs(label)));
      this.addBound(b);
    }

    Point getPoint() {
      return this.point;
    }

    /**
     * One call per route only; a second call, including one from a second commit, throws.
     */
    void appendTargetPoints() {
      if (this.targetsAppended) {
        throw new IllegalStateException("TargetPoints already have beend appended");
      }

      this.node.applyTransform();

      if (this.turn >= 0) {
        RoutingBound b = this.getBound(this.turn);
        // the center of the shape's node, not of its whole subtree
        Point c = AbstractOrthogonalLayouter.transformPoint(this.node.getOrientation(),
            this.graph.getCenter(this.node.getOriginalShape().getNode()));
        Point bend = AbstractOrthogonalLayouter.transformPoint(this.node.getOrientation().getInverse(),
            new Point(this.alongX ? c.getX() : b.getMinX(), this.alongX ? b.getMinY() : c.getY()));
        this.port.addPoint(bend.getX(), bend.getY());
        // the bend moves with the shape from now on
        this.node.getOriginalShape().attachPath(this.port);
      }

      this.node.getOriginalShape().appendPoints(this.port);

      this.targetsAppended = true;
    }

    /**
     * Makes b the port bound (bound 0) of the route.
     */
    void setBound(RoutingBound b) {
      this.bounds.set(0, b);
    }

    /**
     * 1 and 3 (east, west): the edge runs along the bound in x; 0 and 2: in y.
     */
    void setDirection(int direction) {
      this.alongX = direction % 2 != 0;
    }

    /**
     * The index of the bound at which the edge turns to the shape.
     */
    void setOrder(int index) {
      this.turn = index;
    }

    /**
     * The shape lies at the smaller x of bound i: the edge runs down the bound's x and turns to
     * the shape level with its center.
     */
    void setMinSide(int i) {
      this.turn = i;
    }

    /**
     * The shape lies at the larger x of bound i; the edge turns as for setMinSide.
     */
    void setMaxSide(int i) {
      setMinSide(i);
    }

    public void applyPoint() {
      this.node.translate(this.point.getX(), this.point.getY());
    }

    /**
     * Commits this port label position to the graph.
     */
    public void commit() {
      // The translation must come before appendTargetPoints, since that applies the transform and
      // then copies the points into the path.
      this.applyPoint();
      this.appendTargetPoints();
      this.node.reset();
      this.node.applyTransform();
    }
  }


  /**
   * Spans the rectangle of one or two points, widened by offset on each side.
   */
  static class RoutingBound {
    private Point firstPoint;
    private Point secondPoint;

    /**
     * Can be used to bloat up the rectangle defined by both points around it's
     * center
     */
    private double offset;

    RoutingBound() {
    }

    RoutingBound(RoutingBound other, double offset) {
      this.offset = offset;
      this.firstPoint = other.firstPoint;
      this.secondPoint = other.secondPoint;
    }

    RoutingBound(Point a, Point b) {
      this.firstPoint = a;
      this.secondPoint = b;
    }

    RoutingBound(Point a) {
      this.firstPoint = a;
    }

    /**
       * Adds a point to the route path and verifies consistency.
       * 
       * @param p point to add
       */
    void addPoint(Point p) {
      // The first point is taken as given, and a repeat of the first point is ignored. A different
      // third point throws, and so does adding the second point again.
      if (this.firstPoint == null) {
        this.firstPoint = p;

        return;
      }

      if (this.firstPoint.equals(p)) {
        // we already have this vertex
        return;
      }

      // a bound holds at most two points
      if (this.secondPoint != null) {
        throw new IllegalStateException(
          "RoutingBound still has two points assigned");
      }

      this.secondPoint = p;
    }

    /**
     * A copy with the given offset; the points are shared, not copied.
     */
    RoutingBound withOffset(double offset) {
      return new RoutingBound(this, offset);
    }

    /**
     * A single point is enough; the second point is optional.
     */
    boolean isComplete() {
      return this.firstPoint != null;
    }

    double getOffset() {
      return this.offset;
    }

    double getWidth() {
      return this.getMaxX() - this.getMinX();
    }

    double getMaxX() {
      if (this.secondPoint == null) {
        return this.firstPoint.getX() + this.offset;
      }

      // Example: x values 10 and 30 with offset 20 give maxX 50 and minX -10, so the width is 60.
      return Math.max(this.firstPoint.getX() + this.offset,
        this.secondPoint.getX() + this.offset);
    }

    double getMinX() {
      if (this.secondPoint == null) {
        return this.firstPoint.getX() - this.offset;
      }

      return Math.min(this.firstPoint.getX() - this.offset,
        this.secondPoint.getX() - this.offset);
    }

    double getHeight() {
      return this.getMaxY() - this.getMinY();
    }

    double getMaxY() {
      if (this.secondPoint == null) {
        return this.firstPoint.getY() + this.offset;
      }

      return Math.max(this.firstPoint.getY() + this.offset,
        this.secondPoint.getY() + this.offset);
    }

    double getMinY() {
      if (this.secondPoint == null) {
        return this.firstPoint.getY() - this.offset;
      }

      return Math.min(this.firstPoint.getY() - this.offset,
        this.secondPoint.getY() - this.offset);
    }

    Point getSecondPoint() {
      return this.secondPoint;
    }

    Point getFirstPoint() {
      return this.firstPoint;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
      // offset takes no part in equals or hashCode, so a widened copy equals its source.
      if (this == obj) {
        return true;
      }

      if (((obj == null) || (this.getClass() != obj.getClass()))) {
        return false;
      }

      RoutingBound other = (RoutingBound) obj;

      if (this.firstPoint != null
          ? (!this.firstPoint.equals(other.firstPoint)) : (other.firstPoint != null)) {
        return false;
      }

      if (this.secondPoint != null
          ? (!this.secondPoint.equals(other.secondPoint))
          : (other.secondPoint != null)) {
        return false;
      }

      return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
      int result = (this.firstPoint != null) ? this.firstPoint.hashCode()
                                             : 0;

      result = (29 * result) +
        ((this.secondPoint != null) ? this.secondPoint.hashCode() : 0);

      return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
      return new StringBuffer().append("RoutingBound{point0=").append(this.firstPoint)
                               .append(", point1=")
                               .append(this.secondPoint)
                               .append(" | width=")
                               .append(this.getWidth())
                               .append(", height=")
                               .append(this.getHeight())
                               .append("}")
                               .toString();
    }
  }
}
