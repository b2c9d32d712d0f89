/*
 * Keeps per-node and per-edge layout records in maps created on the graph, and maintains running
 * statistics over them. These are the node count, the sum and sum of squares of node spacing, and
 * per-axis sums and sums of squares of node centers. Each NodeRecord updates these sums itself
 * whenever its center or spacing changes and notifies the model's listeners, so means and spreads
 * can be read at any time without a full pass. update recounts the sums and adds records for new
 * nodes and edges, applyLayout writes centers back to the graph, and dispose releases the maps.
 */
package layout.organic2;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import java.util.ArrayList;
import java.util.List;

public class ForceLayoutModel implements layout.organic2.LayoutGraph {

  public static final double DAMPING_FACTOR = 1 - 0.1;

  private LayoutGraph graph;
  /**
   * Listeners in registration order; duplicates are allowed and are then notified once per entry.
   */
  private List listeners = new ArrayList();

  private DataMap edgeMap;
  private AttributeAccessor nodeMap;

  private int nodeCount;
  private int edgeCount;
  private double totalLength;
  private double totalLengthSquared;
  /**
   * xStats holds the sums of center x, y and z over all node records; yStats holds the matching
   * sums of squares.
   */
  private MutableVector2 xStats = new Point3F();
  private MutableVector2 yStats = new Point3F();

  protected int iterations;

  /**
   * Reused by getPosition, so each call overwrites the vector returned by the previous one.
   */
  private MutableVector2 resultVector = new Point3F();
  private double averageLength;

  public ForceLayoutModel(LayoutGraph graph) {
    this.graph = graph;
    this.nodeMap = graph.createNodeMap();
    this.edgeMap = graph.createEdgeMap();
    initialize();
  }

  public void addListener(ModelListener listener) {
    listeners.add(listener);
  }

  public void addModelListener(ModelListener listener) { addListener(listener); }

  /**
   * Removes the first entry equal to the listener; a listener that is not registered is ignored.
   */
  public void removeListener(ModelListener listener) {
    int index = listeners.indexOf(listener);
    if (index < 0) {return;}
    listeners.remove(index);
  }

  /**
   * No event is built when nobody is listening; otherwise one event object is passed to every
   * listener in order.
   */
  void fireChanged(LayoutNode layoutNode, double oldX, double oldY, double oldZ,
                   double newX, double newY, double newZ) {
    if (listeners.isEmpty()) {return;}
    ModelListener.ModelEvent event = new ModelListener.ModelEvent(this,
        layoutNode, oldX, oldY, oldZ, newX, newY, newZ);
    for (int i = 0; i < listeners.size(); i++) {
      ((ModelListener)listeners.get(i)).modelChanged(event);
    }
  }

  /**
   * Creates a NodeRecord for each node, and each constructor adds its center to the coordinate
   * sums. The spacing sums start at 0.9 and 0.81 per node, matching the default spacing of 0.9 and
   * its square.
   */
  private void initEdges(LayoutGraph graph) {
    for (Segment segment = graph.nodes(); segment.ok(); segment.next()) {
      Node node = segment.node();
      nodeMap.set(node, createEdgeInfo(node));
    }
    totalLength = nodeCount * 0.9;
    totalLengthSquared = 0.81 * nodeCount;
    updateAverageLength();
  }

  /**
   * Creates an EdgeRecord for each edge. This must run after initEdges, because each EdgeRecord
   * looks up the records of its end nodes when it is constructed.
   */
  private void initNodes(LayoutGraph graph) {
    EdgeCursor nc = graph.edges();
    while (nc.ok()) {
      Edge edge = nc.currentNode();
      edgeMap.set(edge, createNodeInfo(edge));
      nc.next();
    }
  }

  /**
   * Order matters: computeStats creates records for new nodes before updateNodeInfo creates the
   * EdgeRecords that read them.
   */
  protected void update() {
    iterations++;
    computeStats();
    updateNodeInfo();
  }

  /**
   * Existing edge records are kept; only edges without a record get a new one.
   */
  private void updateNodeInfo() {
    edgeCount = graph.edgeCount();
    EdgeCursor nc = graph.edges();
    while (nc.ok()) {
      Edge edge = nc.currentNode();
      EdgeConstraint info = (EdgeConstraint)edgeMap.get(edge);
      if (info == null) {
        EdgeRecord nodeInfo = createNodeInfo(edge);
        edgeMap.set(edge, nodeInfo);
      }
      nc.next();
    }
  }

  private EdgeRecord createNodeInfo(Edge edge) {
    return new EdgeRecord(edge);
  }

  /**
   * Recomputes every sum from scratch in one pass over the nodes, creating records for nodes that
   * have none.
   */
  private void computeStats() {
    nodeCount = graph.nodeCount();
    totalLength = 0;
    totalLengthSquared = 0;
    xStats.reset();
    yStats.reset();
    for (Segment segment = graph.nodes(); segment.ok(); segment.next()) {
      Node node = segment.node();
      NodeRecord nodeRecord = (NodeRecord) nodeMap.get(node);
      boolean created = nodeRecord == null;
      if (created) {
        nodeRecord = createEdgeInfo(node);
        nodeMap.set(node, nodeRecord);
      }
      double length = nodeRecord.getSpacing();
      totalLength += length;
      totalLengthSquared += length * length;
      if (created) {
        // The new record's constructor already added its center to the sums.
        continue;
      }

      Vector2 center = nodeRecord.getCenter();
      xStats.add(center);
      double x = center.getX();
      yStats.setX(yStats.getX() + x*x);
      double y = center.getY();
      yStats.setY(yStats.getY() + y*y);
      double z = center.getZ();
      yStats.setZ(yStats.getZ() + z*z);
    }
    updateAverageLength();
  }

  protected NodeRecord createEdgeInfo(Node node) {
    return new NodeRecord(node);
  }

  /**
   * Returns the number of update calls made so far.
   */
  public int getDegree() {
    return iterations;
  }

  public double getCost() {
    return MathUtil.computeDeviation(graph.size(), totalLength, totalLengthSquared);
  }

  /**
   * These three give the spread of center x, y and z respectively, each computed from graph.size()
   * and the matching sum and sum of squares.
   */
  public double getMaxY() {
    return MathUtil.computeDeviation(graph.size(), xStats.getX(), yStats.getX());
  }

  public double getWeight() {
    return MathUtil.computeDeviation(graph.size(), xStats.getY(), yStats.getY());
  }

  public double getLength() {
    return MathUtil.computeDeviation(graph.size(), xStats.getZ(), yStats.getZ());
  }

  /**
   * Mean spacing; 0 when there are no nodes.
   */
  private void updateAverageLength() {
    averageLength = nodeCount > 0 ? totalLength / nodeCount : 0;
  }

  /**
   * Mean center of all node records as (mean x, mean y, mean z), written into the shared
   * resultVector.
   */
  public Vector2 getPosition() {
    resultVector.setX(getMinX());
    resultVector.setY(getMinY());
    resultVector.setZ(getMaxX());
    return resultVector;
  }

  /**
   * Mean center x; with no nodes it returns 0 rather than dividing by zero.
   */
  public double getMinX() {
    return nodeCount > 0 ? xStats.getX() / nodeCount : 0;
  }

  public double getMinY() {
    return nodeCount > 0 ? xStats.getY() / nodeCount : 0;
  }

  public double getMaxX() {
    return nodeCount > 0 ? xStats.getZ() / nodeCount : 0;
  }

  public LayoutNode getNodeInfo(Node node) {
    return (LayoutNode) nodeMap.get(node);
  }

  public NodeRecord getNodeInfo2(Node node) {
    return (NodeRecord) nodeMap.get(node);
  }

  public NodeRecord getNodeRecord(Node node) { return getNodeInfo2(node); }

  /**
   * Converts each record's center into the top-left location the node layout expects. Every node
   * needs a record here, which initialize and update create.
   */
  public void applyLayout() {
    for (Segment segment = graph.nodes(); segment.ok(); segment.next()) {
      Node node = segment.node();
      NodeRecord nodeRecord = getNodeInfo2(node);
      NodeLayout layout = graph.getNodeLayout(node);
      layout.setLocation(nodeRecord.getCenterX() - layout.getWidth() / 2,
               nodeRecord.getCenterY() - layout.getHeight() / 2);
    }
  }

  int getEdgeCount() {
    return edgeCount;
  }

  public LayoutGraph getGraph() {
    return graph;
  }

  /**
   * Ratio of the y spread to the x spread; the factors of 2 cancel, and a zero x spread gives an
   * infinite or NaN result under double arithmetic.
   */
  public double getStressRatio() {
    return (getWeight() * 2) / (getMaxY() * 2);
  }

  public double getMinLength() {
    return averageLength;
  }

  public int getNodeCount() {
    return nodeCount;
  }

  public EdgeConstraint getEdgeInfo(Edge edge) {
    return (EdgeConstraint)edgeMap.get(edge);
  }

  public EdgeRecord getEdgeRecord(Edge edge) {
    return (EdgeRecord)edgeMap.get(edge);
  }

  /**
   * Only the graph this model was built on is accepted; any other graph throws
   * IllegalStateException. Afterwards the maps and the graph are null, so this must be the last
   * call on the model.
   */
  public void dispose(LayoutGraph graph) {
    if (graph == this.graph)  {
      graph.disposeNodeMap(nodeMap);
      nodeMap = null;
      graph.disposeEdgeMap(edgeMap);
      edgeMap = null;
      this.graph = null;
    } else {
      throw new IllegalStateException();
    }
  }

  private void initialize() {
    edgeCount = graph.edgeCount();
    nodeCount = graph.nodeCount();
    initEdges(graph);
    initNodes(graph);
  }

  /**
   * Per-edge data. The end nodes' records are fetched once at construction, so they must exist
   * before the edge record is made.
   */
  public class EdgeRecord implements EdgeConstraint {

    private Edge edge;
    private NodeRecord sourceRecord;
    private NodeRecord targetRecord;
    private MutableVector2 force = new Point3F();
    /**
     * Added to both radii in getOffset.
     */
    private double weight = 50.0;

    EdgeRecord(Edge edge) {
      this.edge = edge;
      this.sourceRecord = getNodeInfo2(edge.getSource());
      this.targetRecord = getNodeInfo2(edge.getTarget());
    }

    public double getWeight() {
      return weight;
    }

    /**
     * Example: radii 10 and 20 with the default weight 50 give 80.
     */
    public double getOffset() {
      return sourceRecord.getRadius() + targetRecord.getRadius() + weight;
    }

    public void setWeight(double weight) {
      this.weight = weight;
    }

    public Edge getEdge() {
      return edge;
    }

    public Node getSourceNode() {
      return edge.getSource();
    }

    public Node getTargetNode() {
      return edge.getTarget();
    }

    NodeRecord getSourceRecord() {
      return sourceRecord;
    }

    NodeRecord getTargetRecord() {
      return targetRecord;
    }

    public LayoutNode getSource() {
      return sourceRecord;
    }

    public LayoutNode getTarget() {
      return targetRecord;
    }

    /**
     * Writes source center minus target center into the reused force vector and returns its
     * length, which is the distance between the two centers.
     */
    public double computeForceMagnitude() {
      sourceRecord.getCenter().subtractInto(targetRecord.getCenter(), force);
      return Math.abs(force.length());
    }
  }

  /**
   * Per-node data: center, size, spacing, displacement and flags. Every change to center or
   * spacing goes through a setter that updates the model's running sums before storing the value;
   * center changes also fire an event.
   */
  public class NodeRecord implements LayoutNode {


    private MutableVector2 center = new Point3F();
    private double width;
    private double height;
    /**
     * The initial totals in initEdges assume this default for every node.
     */
    private double spacing = 0.9;
    private MutableVector2 displacement = new Point3F();
    private Node node;
    private double mass;
    private double radius;
    private LayoutNode linkedNode;
    /**
     * Two independent bits: isGroup reports A and isDummy reports B; BOTH is their union, 3.
     */
    private static final short STATE_NONE = 0;
    private static final short STATE_FLAG_A = 1;
    private static final short STATE_FLAG_B = 2;
    private static final short STATE_BOTH = 3;
    private short state = STATE_NONE;
    private double weight;

    NodeRecord(Node node) {
      this.node = node;
      init();
    }

    public boolean hasLinkedNode() {
      return linkedNode != null;
    }

    public boolean hasBothFlags() {
      return state == STATE_BOTH;
    }

    public void setFlagB(boolean flag) {
      if (flag) {
        state |= STATE_FLAG_B;
      } else {
        state &= ~STATE_FLAG_B;
      }
    }

    public void setLinkedNode(LayoutNode linkedNode) {
      this.linkedNode = linkedNode;
    }

    public boolean hasAnyFlag() {
      return state != STATE_NONE;
    }

    public LayoutNode getLinkedNode() {
      return linkedNode;
    }

    public void setFlagA(boolean flag) {
      if (flag) {
        state |= STATE_FLAG_A;
      } else {
        // clear bit A
        state &= ~STATE_FLAG_A;
      }
    }

    /**
     * Reads the size and top-left location from the node layout and sets the center to the
     * layout's midpoint with z 0. Going through setCenter updates the sums and fires an event;
     * reset calls this again.
     */
    public void init() {
      NodeLayout layout = graph.getNodeLayout(node);
      setSize(layout.getWidth(), layout.getHeight());
      setCenter(layout.getX() + layout.getWidth() / 2,
                layout.getY() + layout.getHeight() / 2, 0);
    }

    public void setSize(double width, double height) {
      this.width = width;
      this.height = height;
      updateRadius();
    }

    /**
     * Half the mean of width and height: 40 by 20 gives 15. setRadius overrides this value until
     * the next setSize or refreshRadius.
     */
    private void updateRadius() {
      this.radius = (width + height) / 4;
    }

    public void refreshRadius() {
      updateRadius();
    }

    /**
     * Swaps the old coordinate's share of the sum and sum of squares for the new one, so no
     * recount is needed. Moving x from 3 to 5 adds 2 to the sum and 16 to the squares.
     */
    private void updateXStats(double oldX, double newX) {
      xStats.setX(xStats.getX() - oldX + newX);
      yStats.setX(yStats.getX() + newX * newX - oldX * oldX);
    }

    private void updateYStats(double oldY, double newY) {
      xStats.setY(xStats.getY() - oldY + newY);
      yStats.setY(yStats.getY() + newY * newY - oldY * oldY);
    }

    private void updateZStats(double oldZ, double newZ) {
      xStats.setZ(xStats.getZ() - oldZ + newZ);
      yStats.setZ(yStats.getZ() + newZ * newZ - oldZ * oldZ);
    }

    /**
     * Each stats update reads the old coordinate from center, so it must run before that
     * coordinate is set; the event carries both the old and the new values.
     */
    public void setCenter(double x, double y, double z) {
      double oldX = center.getX();
      double oldY = center.getY();
      double oldZ = center.getZ();

      updateXStats(center.getX(), x);
      center.setX(x);
      updateYStats(center.getY(), y);
      center.setY(y);
      updateZStats(center.getZ(), z);
      center.setZ(z);

      fireChanged(this, oldX, oldY, oldZ, x, y, z);
    }

    public void setCenter(Vector2 position) {
      setCenter(position.getX(), position.getY(), position.getZ());
    }

    public void setCenterX(double x) {
      double oldX = center.getX();
      updateXStats(center.getX(), x);
      center.setX(x);
      fireChanged(this, oldX, center.getY(), center.getZ(), x, center.getY(), center.getZ());
    }

    public void setCenterY(double y) {
      double oldY = center.getY();
      updateYStats(center.getY(), y);
      center.setY(y);
      fireChanged(this, center.getX(), oldY, center.getZ(), center.getX(), y, center.getZ());
    }

    public void setCenterZ(double z) {
      double oldZ = center.getZ();
      updateZStats(center.getZ(), z);
      center.setZ(z);
      fireChanged(this, center.getX(), center.getY(), oldZ, center.getX(), center.getY(), z);
    }

    public Vector2 getCenter() {
      return center;
    }

    public double getCenterX() {
      return center.getX();
    }

    public double getCenterY() {
      return center.getY();
    }

    public double getCenterZ() {
      return center.getZ();
    }

    public double getHeight() {
      return height;
    }

    public double getWidth() {
      return width;
    }

    public double getSpacing() {
      return spacing;
    }

    public void setSpacing(double spacing) {
      // Moving spacing from 0.9 to 2 adds 1.1 to the total and 3.19 to the total of squares.
      updateTotalLength(this.spacing, spacing);
      this.spacing = spacing;
    }

    private void updateTotalLength(double oldSpacing, double spacing) {
      totalLength += spacing - oldSpacing;
      totalLengthSquared += spacing * spacing - oldSpacing * oldSpacing;
      updateAverageLength();
    }

    public void resetDisplacement() {
      displacement.reset();
    }

    public double getDisplacement() {
      return displacement.length();
    }

    /** Scales the displacement to the given length, keeping its direction. */
    public void setDisplacement(double length) {
      displacement.normalizeTo(length);
    }

    public void addDisplacement(Vector2 displacement) {
      this.displacement.add(displacement);
    }

    /**
     * Adds the vector to the center through setCenter, so the sums and the listeners stay in step.
     */
    public void translate(Vector2 vector) {
      setCenter(vector.getX() + center.getX(), vector.getY() + center.getY(),
                vector.getZ() + center.getZ());
    }

    public void setCenterFrom(Vector2 position) {
      setCenter(position.getX(), position.getY(), position.getZ());
    }

    public Node getNode() {
      return node;
    }

    public void setMass(double mass) {
      this.mass = mass;
    }

    public double getMass() {
      return mass;
    }

    public double getRadius() {
      return radius;
    }

    public void setWeight(double weight) {
      this.weight = weight;
    }

    public double getWeight() {
      return weight;
    }

    public void setRadius(double radius) {
      this.radius = radius;
    }

    /**
     * Box edges are derived from the center and size; getTop uses the larger y.
     */
    public double getLeft() {
      return getCenterX() - width / 2;
    }

    public double getRight() {
      return getCenterX() + width / 2;
    }

    public double getBottom() {
      return getCenterY() - height / 2;
    }

    public double getTop() {
      return getCenterY() + height / 2;
    }

    MutableVector2 getMutableDisplacement() {
      return displacement;
    }

    private double angle;

    public double getAngle() {
      return angle;
    }

    public void setAngle(double angle) {
      this.angle = angle;
    }

    public boolean isGroup() {
      return (state & STATE_FLAG_A) != 0;
    }

    public boolean isDummy() {
      return (state & STATE_FLAG_B) != 0;
    }

    /**
     * Twice the radius that updateRadius computes.
     */
    public double getSize() {
      return (width + height) / 2;
    }

    public void setSize(double size) { setSize(size, size); }
    public void setGroup(boolean group) { setFlagA(group); }
    public LayoutNode getParent() { return getLinkedNode(); }
    public void setParent(LayoutNode parent) { setLinkedNode(parent); }
    public Vector2 getPosition() { return getCenter(); }
    public void setPosition(Vector2 position) { setCenter(position); }
    public double getX() { return getCenterX(); }
    public double getY() { return getCenterY(); }
    public double getZ() { return getCenterZ(); }
    public void setX(double x) { setCenterX(x); }
    public void setY(double y) { setCenterY(y); }
    public void reset() { init(); }
    public void clear() { resetDisplacement(); }
    public void applyForce(Vector2 force) { addDisplacement(force); }
    /**
     * These map the interface's names onto the fields above: energy is spacing, magnitude is mass,
     * and load is weight.
     */
    public double getEnergy() { return getSpacing(); }
    public double getMagnitude() { return getMass(); }
    public double getLoad() { return getWeight(); }

    /** A node of mass 1 or more; the forces give it no step (see EnergyCalculator). */
    public boolean isFixed() {
      return getMass() >= 1;
    }

    public boolean isMovable() { return !isFixed(); }
  }
}
