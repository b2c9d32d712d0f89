/*
 * Refines an existing node placement by running an organic stage with overlap removal. While that
 * stage moves nodes far relative to the drawing size, it re-runs the stage from a uniformly
 * enlarged copy of the previous start positions. Node centers and padded sizes live in parallel
 * arrays indexed like the graph's node array; the helper methods and the inner EdgeRelaxer share
 * these arrays. Because the arrays are allocated only in doLayout, that method has to run before
 * any helper. EdgeRelaxer turns pairs of node boxes into edges weighted by how strongly they
 * overlap, and adjustEdgeLengths spreads components radially by such weights.
 */
package layout.organic;

import java.util.ArrayList;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import geom.Boundable;
import geom.Rectangle2;
import geom.Relaxation;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.labellayout.LayoutStage;
import app.labellayout.NodeLayout;
import app.util.NodeQueue;
import app.util.SeededRandom;

public class OrganicLayouter2 implements LayoutStage
{
  /**
   * Optional listener. When it is null, canLayout accepts every graph and doLayout does no
   * preprocessing.
   */
  private LayoutListener filter;
  protected LayoutGraph graph;
  protected SeededRandom random;
  protected double[] xCoords;
  protected double[] yCoords;
  /**
   * Sizes here are padded by minDistance when it is positive, so the boxes built by EdgeRelaxer
   * include that clearance.
   */
  protected double[] widths;
  protected double[] heights;
  protected Node[] nodes;

  private Graph edgeGraph;
  private Node[] orderedNodes;
  /**
   * Holds one stamp per node index. A node counts as visited in the current pass only when its
   * entry equals visitStamp, so bumping the stamp resets every mark without clearing the array.
   */
  private int[] visited;
  private int visitStamp = 0;
  private NodeQueue queue;
  private Node[] spareNodes;
  private double[] spareCoords;

  private double minDistance;

  private static final boolean ENABLED = true;
  private static final boolean DISABLED = false;

  public OrganicLayouter2(double minDistance)
  {
    // A fixed seed makes the random jitter repeat for the same input.
    this(new SeededRandom(42L), minDistance);
  }

  public OrganicLayouter2(SeededRandom random, double minDistance)
  {
    // A null generator is replaced by a fresh SeededRandom instead of being rejected.
    if (random == null)
    {
      random = new SeededRandom();
    }
    this.random = random;
    this.minDistance = minDistance;
  }

  public boolean canLayout(LayoutGraph graph)
  {
    return (filter == null || filter.accepts(graph));
  }

  public void doLayout(LayoutGraph graph)
  {
    // run the filter first, if there is one
    if (filter != null) { filter.doLayout(graph); }

    // return if the graph has no nodes
    if (graph.nodeCount() < 1)
    {
      return;
    }

    this.graph = graph;
    // Positions in this array are the indices used in every coordinate and size array below.
    this.nodes = graph.getNodeArray();
    xCoords = new double[nodes.length];
    yCoords = new double[nodes.length];
    widths = new double[nodes.length];
    heights = new double[nodes.length];


    double sumX = 0, sumY = 0;
    double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;

    double minimalLength = 2 * minDistance;

    /*
     * read sizes and center coordinates from the graph
     */
    for (int n = nodes.length - 1; n >= 0; --n)
    {
      NodeLayout nl = graph.getNodeLayout(nodes[n]);
      if (minDistance > 0)
      {
        widths[n] = nl.getWidth() + minDistance;
        heights[n] = nl.getHeight() + minDistance;
      }
      else
      {
        widths[n] = nl.getWidth();
        heights[n] = nl.getHeight();
      }
      // NodeLayout x and y give the top-left corner, so the center adds half the size: x 10 with
      // width 20 gives a center of 20.
      double wx = nl.getX() + nl.getWidth() / 2;
      double wy = nl.getY() + nl.getHeight() / 2;
      xCoords[n] = wx;
      sumX += wx;
      yCoords[n] = wy;
      sumY += wy;

      // The bounding box uses unpadded half sizes, so minDistance does not enlarge the area.
      double whx = 0.5 * nl.getWidth();
      double why = 0.5 * nl.getHeight();
      if (wx + whx > maxX) maxX = wx + whx;
      if (wy + why > maxY) maxY = wy + why;
      if (wx - whx < minX) minX = wx - whx;
      if (wy - why < minY) minY = wy - why;
    }
    // The area is floored at 1 so that the divisor sqrt(area) in the loop below is never zero, for
    // example when every node has zero size.
    double area = Math.max((maxX - minX) * (maxY - minY), 1);

    OrganicStage organicStage = new OrganicStage();
    organicStage.setMinimalDistance(minDistance);
    organicStage.setPreservingShape(DISABLED);
    organicStage.setRemovingOverlaps(ENABLED);
    organicStage.setMode((byte) 2);

    // run the stage and spread the layout as long as the nodes were moved too far
    double sqaverage1, sqmax1, sqdist;
    // Short-circuit evaluation decrements this counter only when sqdist exceeds 1.01. That allows
    // at most ten spreads, so the stage runs at most eleven times.
    int iterationCounter = 10;
    boolean needNext = false;
    do
    {
      organicStage.doLayout(graph);
      sqaverage1 = 0;
      sqmax1 = 0;
      for (int n = nodes.length - 1; n >= 0; --n)
      {
        // xCoords and yCoords still hold the layout the stage started from, so dx and dy measure
        // how far each center moved during this run.
        double dx = xCoords[n] - graph.getCenterX(nodes[n]);
        double dy = yCoords[n] - graph.getCenterY(nodes[n]);
        sqaverage1 += dx * dx + dy * dy;
        sqmax1 = Math.max(sqmax1, dx * dx + dy * dy);
      }
      sqaverage1 /= nodes.length;
      sqdist = Math.sqrt(sqaverage1);

      // The RMS displacement is normalized by 2.5% of the side of a square of the same area. With
      // area 10000 the divisor is 2.5, so an RMS move of 5 gives sqdist 2.
      sqdist /= 0.025 * Math.sqrt(area);
      needNext = (sqdist > 1.01 && iterationCounter-- > 0 && Math.sqrt(sqmax1) >= minDistance);

      if (needNext)
      {
        // This is the centroid of the starting coordinates, taken from the sums kept alongside
        // them.
        double cx = sumX / nodes.length,
                 cy = sumY / nodes.length;
        sumX = sumY = 0;
        // For example, sqdist 4 gives a factor of 1.05 + 0.05 * 2 = 1.15. The factor reaches its
        // cap of 2 once sqdist is at least 361.
        double factor = Math.min(2, 1.05 + 0.05 * (Math.sqrt(sqdist)));
        // The area grows by the square of the factor, so the next normalization matches the
        // enlarged drawing.
        area *= factor * factor;
        for (int n = nodes.length - 1; n >= 0; --n)
        {
          // The starting coordinates are scaled, not the stage's output, so the next stage run
          // begins from an enlarged copy of the same start. The sums are rebuilt here for the next
          // centroid.
          sumX += xCoords[n] = cx + factor * (xCoords[n] - cx);
          sumY += yCoords[n] = cy + factor * (yCoords[n] - cy);
          graph.setCenter(nodes[n], xCoords[n], yCoords[n]);
        }
      }
    } while (needNext);
  }

  /**
   * Spreads the node coordinates around each connected component whose
   * largest edge weight is greater than one.
   */
  private void adjustEdgeLengths(DataMap edgeWeights)
  {
    visitStamp++;
    for (int i = orderedNodes.length - 1; i >= 0; i--)
    {
      Node node = orderedNodes[i];
      int index = node.index();
      if (visited[index] != visitStamp)
      {
        if (node.degree() == 0) continue;
        if (node.degree() == 0) continue;
        // This is a breadth-first walk over in-edges and out-edges. It collects the component's
        // coordinate bounds and its largest edge weight.
        queue.enqueue(node);
        visited[index] = visitStamp;
        double x0 = xCoords[index];
        double y0 = yCoords[index];
        double xmin = x0;
        double xmax = x0;
        double ymin = y0;
        double ymax = y0;
        // Starting at 1 means only weights above 1 can trigger spreading.
        double weightFactor = 1;
        while (!queue.isEmpty())
        {
          Node n = (Node) queue.dequeue();
          x0 = xCoords[n.index()];
          y0 = yCoords[n.index()];
          if (x0 > xmax) xmax = x0;
          else if (x0 < xmin) xmin = x0;
          if (y0 > ymax) ymax = y0;
          else if (y0 < ymin) ymin = y0;
          Edge e;
          // process all adjacent edges
          for (e = n.firstOutEdge(); e != null; e = e.nextOutEdge())
          {
            Node m = e.target();
            index = m.index();
            if (visited[index] == visitStamp) continue;
            visited[index] = visitStamp;
            queue.enqueue(m);
            // A weight is read only for edges that reach a node not yet visited, so edges that
            // close a cycle do not count.
            double w = edgeWeights.getDouble(e);
            if (w > weightFactor)
            {
              weightFactor = w;
            }
          }
          for (e = n.firstInEdge(); e != null; e = e.nextInEdge())
          {
            Node m = e.source();
            index = m.index();
            if (visited[index] == visitStamp) continue;
            visited[index] = visitStamp;
            queue.enqueue(m);
            double w = edgeWeights.getDouble(e);
            if (w > weightFactor)
            {
              weightFactor = w;
            }
          }
        }
        if (weightFactor > 1)
        {
          // Widening a box narrower than 5 by 0.25 on each side keeps the extent nonzero, so
          // diagonal stays positive and the division in factorY is defined.
          if (xmax - xmin < 5)
          {
            // too thin ...
            xmax += 0.25;
            xmin -= 0.25;
          }
          if (ymax - ymin < 5)
          {
            // too flat
            ymax += 0.25;
            ymin -= 0.25;
          }

          // This is half the bounding-box diagonal, used as the radius of the region that is
          // scaled linearly.
          double diagonal = 0.5 * Math.sqrt((xmax - xmin) * (xmax - xmin) +
                  (ymax - ymin) * (ymax - ymin));

          // The height-to-width ratio is clamped to [0.2, 5]. Distances below divide y by it, so
          // the transform follows the component's aspect.
          double factorY = Math.min(5, Math.max((ymax - ymin) / (xmax - xmin), 0.2));

          // Because diagonal is positive, discLimit is always larger than diagonal, which keeps b
          // finite and positive.
          final double discLimit = Math.min(diagonal * 1.5, // primary limit
                                            (diagonal * 1.05 + diagonal + 20 + minDistance * 2) // secondary (fallback) limit
          );

          weightFactor *= 1.01;

          double centerX = (xmax + xmin) * 0.5;
          double centerY = (ymax + ymin) * 0.5;

          System.out.println("scaling " + centerX + " " + centerY + " " + weightFactor);

          // params for curve
          final double a = (weightFactor - 1) * (0.5 * (diagonal + discLimit));
          // a and b shape a quadratic that bends the linear growth d*weightFactor down between
          // diagonal and the outer limits. m equals sqrt(a*b) and picks how the compressed part is
          // built.
          final double b = (weightFactor - 1) / (2 * (discLimit - diagonal));
          final double root = Math.sqrt(a / b);
          double m = a / root;

          final double wF = 0.975;
          double r, mn, ln, c; // end of curved part, end of compressed part, quadratic factor, constval
          if (m > 1 - wF)
          {
            final double gap = 1 - wF;
            final double shift = gap / (2 * b);
            final double span = 2 * (a - b * shift * shift) / gap;
            r = discLimit + shift;
            mn = r + span;
            ln = gap / (2 * span);
          }
          else
          {
            mn = discLimit + root;
            r = discLimit + root / 2;
            ln = b;
          }

          // fixed const val
          c = weightFactor * r - b * (r - diagonal) * (r - diagonal);

          // c is the curved formula evaluated at r, so the curved and compressed parts meet there
          // without a jump. The linear and curved parts likewise agree at diagonal.
          double nd, d;
          // Every node is transformed, not only members of the component, and nodes at distance mn
          // or more keep their position.
          for (int k = xCoords.length - 1; k >= 0; k--)
          {
            double xc = xCoords[k] - centerX,
                   yc = (yCoords[k] - centerY) / factorY;
            d = Math.sqrt(xc * xc + yc * yc);
            // A node exactly at the center keeps its place, which also avoids dividing by zero.
            if (d == 0) continue;
            if (d < diagonal)
            { // linear part
              // For example, with weightFactor 2.02 a node at distance 5 moves to distance 10.1
              // along the same direction.
              nd = d * weightFactor;
              xCoords[k] = (centerX + xc * nd / d); // keep angle, change length
              yCoords[k] = (centerY + factorY * yc * nd / d);
            }
            else if (d < r)
            { // first curved part
              nd = d * weightFactor - (d - diagonal) * (d - diagonal) * b;
              xCoords[k] = (centerX + xc * nd / d);
              yCoords[k] = (centerY + factorY * yc * nd / d);
            }
            else if (d < mn)
            { // second, compressed part
              nd = c + (d - r) * 0.975 + (d - r) * (d - r) * ln;
              xCoords[k] = (centerX + xc * nd / d);
              yCoords[k] = (centerY + factorY * yc * nd / d);
            }
          }
        }
      }
    }
  }

  protected void readCoordinates()
  {
    // Copies the graph's current node centers into the coordinate arrays, in nodes-array order.
    for (int n = nodes.length - 1; n >= 0; --n)
    {
      xCoords[n] = graph.getCenterX(nodes[n]);
      yCoords[n] = graph.getCenterY(nodes[n]);
    }
  }

  private void separateCoincidentNodes()
  {
    // locate coincident (with a precision of 0) nodes in the layout
    ArrayList coincidentNodes = new ArrayList(nodes.length / 8 + 10);

    // Pairs are compared with exact equality and the pass repeats until no pair coincides. Each
    // added node gets its own random offset, so a repeat happens only if jitter lands two nodes on
    // the same point.
    do
    {
      coincidentNodes.clear();
      double dx;
      double dy;
      for (int i = nodes.length - 1; i >= 0; --i)
      {
        for (int j = i - 1; j >= 0; --j)
        {
          dx = xCoords[i] - xCoords[j];
          dy = yCoords[i] - yCoords[j];
          double norm = Math.sqrt(dx * dx + dy * dy);
          if (norm <= 0)
          {
            coincidentNodes.add(nodes[i]);
            // Breaking after the first match adds each node at most once. The lowest-index node of
            // a coincident group is never added, so it stays put.
            break;
          }
        }
      }
      for (int m = coincidentNodes.size() - 1; m >= 0; --m)
      {
        // This relies on each node's index() matching its position in nodes.
        int index = ((Node) coincidentNodes.get(m)).index();
        xCoords[index] += random.nextDoubleInRange(-1, 1);
        yCoords[index] += random.nextDoubleInRange(-1, 1);
      }
    } while (!coincidentNodes.isEmpty());
  }

  /**
   * An EdgeRelaxer is a relaxation callback that connects overlapping node
   * boxes with edges and records the resulting costs.
   */
  class EdgeRelaxer implements Relaxation.RelaxationCallback
  {
    /**
     * These fields belong to the inner class, while the coordinates and sizes are read from the
     * enclosing layouter's arrays.
     */
    Graph graph;
    DoublyLinkedList boxes = new DoublyLinkedList();
    Node[] nodes;
    AttributeAccessor costs;
    DataMap edgeWeights;
    double maxCost;

    EdgeRelaxer(Graph graph, Node[] nodes, AttributeAccessor costs, DataMap edgeWeights)
    {
      this.edgeWeights = edgeWeights;

      // Iterating downward with addFirst leaves the list in ascending index order, which
      // updateBounds relies on when it counts from 0.
      for (int i = xCoords.length - 1; i >= 0; --i)
      {
        Rectangle2 rect =
                new Rectangle2(xCoords[i] - widths[i] / 2, yCoords[i] - heights[i] / 2, widths[i], heights[i]);
        boxes.addFirst(new NodeBox(i, rect));
      }
      this.nodes = nodes;
      this.costs = costs;
      this.graph = graph;
    }

    /**
     * Updates the bounds of the node boxes from the current coordinates.
     */
    public void updateBounds()
    {
      // The counter follows list order, which the constructor made ascending from index 0.
      int index = 0;
      for (ListCell cell = boxes.firstNode(); cell != null; cell = cell.next())
      {
        Rectangle2 rect = new Rectangle2(
                xCoords[index] - widths[index] / 2,
                yCoords[index] - heights[index] / 2,
                widths[index],
                heights[index]);
        ((NodeBox) cell.getValue()).bounds = rect;
        ++index;
      }
    }


    /**
     * Returns the node boxes.
     */
    public DoublyLinkedList getRelaxable()
    {
      return boxes;
    }

    /**
     * Clears the graph, resets the node costs and runs the relaxation over
     * the node boxes.
     */
    public void run()
    {
      // Resetting to 1 means getMaxCost never reports less than 1 after a run.
      maxCost = 1;
      // precondition: clear the graph
      if (graph.size() > 0)
      {
        for (EdgeCursor nc = graph.cursor(); nc.hasCurrent(); nc.next())
        {
          graph.remove(nc.currentNode());
        }
      }

      for (int i = nodes.length - 1; i >= 0; --i)
      {
        // Each node's cost starts at 1 so that report only raises it to the largest pair cost.
        costs.setDouble(nodes[i], 1d);
      }
      // This object is passed as the relaxation callback, so report receives the box pairs.
      Relaxation.relax(boxes, this);
    }

    /**
     * Returns the maximum cost value encountered so far.
     */
    public double getMaxCost()
    {
      return maxCost;
    }

    /**
     * Connects the nodes of two boxes and stores the cost of the pair on the
     * new edge and on both nodes.
     */
    public void report(Object o1, Object o2)
    {
      NodeBox sourceBox = (NodeBox) o1;
      NodeBox targetBox = (NodeBox) o2;
      Edge edge = graph.createEdge(nodes[sourceBox.index], nodes[targetBox.index]);

      int x0Index = sourceBox.index;
      int x1Index = targetBox.index;

      // This is the vector from the source center to the target center.
      double x0 = xCoords[x1Index] - xCoords[x0Index];
      double y0 = yCoords[x1Index] - yCoords[x0Index];

      double w0 = widths[x0Index];
      double h0 = heights[x0Index];
      double w1 = widths[x1Index];
      double h1 = heights[x1Index];
      double cost;

      double len = Math.sqrt(x0 * x0 + y0 * y0);

      // For vertically aligned centers the cost is the needed vertical separation over the actual
      // distance: heights 10 and 10 at distance 20 give 0.5.
      if (x0 == 0)
      {
        cost = (h0 + h1) / (2.0 * len);
      }
      else if (y0 == 0)
      {
        cost = (w0 + w1) / (2.0 * len);
      }
      else
      {
        // factor is the x-extent at which the line between centers leaves the combined box. Two 10
        // by 10 boxes offset (5, 5) give factor 10, x 14.14 and len 7.07, so the cost is 2. A cost
        // above 1 means the boxes overlap along that line.
        final double slope = y0 / x0;
        double factor = Math.min(Math.abs((h0 + h1) / (2.0 * slope)), (w0 + w1) * 0.5);
        double x = Math.sqrt(factor * factor + factor * factor * slope * slope);
        cost = x / len;
      }

      // Each node keeps the largest cost of any pair it is part of.
      if (costs.getDouble(nodes[x0Index]) < cost)
      {
        costs.setDouble(nodes[x0Index], cost);
      }

      if (costs.getDouble(nodes[x1Index]) < cost)
      {
        costs.setDouble(nodes[x1Index], cost);
      }

      if (cost > maxCost)
      {
        maxCost = cost;
      }
      // The same cost becomes the edge weight read by adjustEdgeLengths.
      edgeWeights.setDouble(edge, cost);
    }
  }

  static class NodeBox implements Boundable
  {
    /**
     * This is the position shared by the nodes array and the coordinate and size arrays. bounds is
     * replaced whenever updateBounds runs.
     */
    int index;
    Rectangle2 bounds;

    NodeBox(int index, Rectangle2 bounds)
    {
      this.index = index;
      this.bounds = bounds;
    }

    public Rectangle2 getBounds()
    {
      return bounds;
    }
  }

  public LayoutListener getCoreLayouter()
  {
    return filter;
  }

  /**
   * Setting null removes the filter, so canLayout accepts every graph.
   */
  public void setCoreLayouter(LayoutListener filter)
  {
    this.filter = filter;
  }
}
