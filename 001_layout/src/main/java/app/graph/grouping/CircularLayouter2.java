/*
 * Places the nodes of a LayoutGraph on a circle centred at the origin. doLayoutCore clears the
 * edge layouts and gets a node order from the sequencer, which is the custom one if set, else an
 * AngularSequencer when nodeOrdered is true, else a LayerAssigner. With autoRadius,
 * computeNodeSizes fills the shared fields nodeSizes, totalNodeSize and maxNodeSize; placeOnCircle
 * then reads them to give each node an arc in proportion to its size. Without autoRadius,
 * placeOnFixedCircle puts the nodes at equal angles on the fixed radius.
 */
package app.graph.grouping;

import java.awt.geom.Rectangle2D;

import app.util.Comparators;
import geom.Point;
import geom.Geometry;
import app.labellayout.GraphLayoutUtils;
import app.layout.AbstractLayouter;
import app.labellayout.LayoutGraph;
import app.core.AttributeAccessor;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import app.dominators.NodeOrdering;

public class CircularLayouter2 extends AbstractLayouter {
    
    LayoutGraph graph;
    private NodeOrdering customSequencer;
    
    /**
     * Read only when autoRadius is false; computedRadius holds the radius actually used by the
     * last layout in either mode.
     */
    double radius;
    int nodeSpacing;
    boolean autoRadius;
    private double computedRadius;
    private double minRadius;
    
    boolean nodeOrdered = false;
    
    double maxNodeSize;
    
    private double[] nodeSizes;
    double totalNodeSize;
    
    /**
     * Subtracted from each node's angle in AngularSequencer before sorting, which moves the node
     * that comes first in the order.
     */
    private double rotationAngle = 0.0;
    private boolean sequencerSet = false;
    private NodeOrdering defaultSequencer;
    /**
     * In radians, because it is passed straight to cos and sin; the first node of the sequence is
     * centred at this angle.
     */
    private double startAngle = 0.0;
    
    public double getStartAngle() {
	return startAngle;
    }

    public void setStartAngle(double startAngle) {
	this.startAngle = startAngle;
    }

    double getRotationAngle() {
	return rotationAngle;
    }
    
    void setRotationAngle(double angle) {
	rotationAngle = angle;
    }
    
    public boolean isNodeOrdered() {
        return nodeOrdered;
    }
    
    /**
     * Clearing the cached default makes the next getSequencer build the sequencer type that
     * matches the new flag.
     */
    public void setNodeOrdered(boolean nodeOrdered) {
        this.nodeOrdered = nodeOrdered;
        defaultSequencer = null;
    }

    public void setUseAngles(boolean useAngles) { setNodeOrdered(useAngles); }
    
    public CircularLayouter2() {
        radius = 200;
        nodeSpacing = 30;
        autoRadius = true;
        minRadius = 5.0;
    }
    
    public void setNodeSpacing(int dist) {
        nodeSpacing = dist;
    }
    public int getNodeSpacing() {
        return nodeSpacing;
    }
    
    public void setRadius(double r) {
	if (r < 0)
	    r = 0;
        radius = r;
    }
    public double getRadius() {
        return radius;
    }
    
    public void setMinRadius(double minr) {
        minRadius = minr;
    }
    public double getMinRadius() {
        return minRadius;
    }
    
    public void setAutoRadius(boolean b) {
        autoRadius = b;
    }
    public boolean isAutoRadius() {
        return autoRadius;
    }
    
    /**
     * Once this is called, getSequencer returns this value from then on, even if it is null, and
     * the defaults are no longer used.
     */
    public void setSequencer(NodeOrdering s) {
	customSequencer = s;
	sequencerSet = true;
    }
    
    public NodeOrdering getSequencer() {
        if (sequencerSet)
            return customSequencer;
        if (defaultSequencer == null) {
            if (nodeOrdered)
                defaultSequencer = new AngularSequencer();
            else
                defaultSequencer = new LayerAssigner();
        }
        return defaultSequencer;
    }
    
    public double getComputedRadius() {
        return computedRadius;
    }

    public boolean canLayoutCore(LayoutGraph graph) {
        return true;
    }
    
    public void doLayoutCore(LayoutGraph graph) {
        this.graph = graph;
        GraphLayoutUtils.resetAllEdgeLayouts(graph);
        
        // the default angular sequencer orders the nodes around
        // the center of their current bounds
        NodeOrdering seq = getSequencer();
        // The cast holds because, without a custom sequencer and with nodeOrdered set through
        // setNodeOrdered, getSequencer builds an AngularSequencer.
        if (!sequencerSet && nodeOrdered) {
            AngularSequencer sq = (AngularSequencer)seq;
            Rectangle2D bbox = GraphLayoutUtils.getNodesBounds(graph, graph.nodes());
            sq.setCenter(new Point(bbox.getCenterX(), bbox.getCenterY()));
        }
        
        Segment sequence = seq.computeOrder(graph);
        
        if (isAutoRadius()) {
            computeNodeSizes(sequence);
            
            // minRadius acts as a floor on the radius, because maxNodeSize is passed to
            // placeOnCircle as its minimum radius.
            if (maxNodeSize < minRadius) {
                maxNodeSize = minRadius;
            }
            
            computedRadius = placeOnCircle(sequence,
                                           maxNodeSize);
        } else {
            computedRadius = radius;
            placeOnFixedCircle(sequence, 0.0);
        }
    }
    
    /**
     * The full circle, deltaAngle times n, is split into arcs of deltaAngle*size/avg, and these
     * arcs sum to 2π. For sizes 10, 10, 20 and 40, avg is 20 and deltaAngle is π/2, so the arcs
     * are π/4, π/4, π/2 and π, and the node centres fall at startAngle plus 0, π/4, 5π/8 and
     * 11π/8.
     */
    double placeOnCircle(Segment sequence, double minradius) {
        double radius;
        
        int n = sequence.size();
        double deltaAngle = Geometry.toRadians(360.0 / n);
        
        // compute sizes of the nodes
        computeNodeSizes(sequence);
        double avgNodeSize = totalNodeSize / n;
        
        // compute radius from sum of node sizes
        radius = totalNodeSize / (2 * Math.PI);
        // With the sizes 10, 10, 20 and 40 the total is 80, which gives a radius of about 12.7; a
        // largest node of 40 raises the radius to 40.
        if (radius < minradius) {
            // computed radius too small: use the minimum radius
            radius = minradius;
        }
        
        sequence.rewind();
        
        double angle = startAngle;
        
        // Moving back by half of the first node's arc puts the first node's centre exactly on
        // startAngle.
        if (nodeSizes.length > 0)
            angle -= (deltaAngle / avgNodeSize) * nodeSizes[0] / 2;
        
        // The step adds the second half of the previous node's arc, and the next line adds the
        // first half of the current node's arc, so neighbouring centres are half of both arcs
        // apart.
        for (int i = 0; i < n; angle += deltaAngle / avgNodeSize * nodeSizes[i-1] / 2) {
            double nodeAngle;
            nodeAngle = deltaAngle / avgNodeSize * nodeSizes[i] / 2 + angle;
            
            double xdiff = Math.cos(nodeAngle) * radius;
            double ydiff = Math.sin(nodeAngle) * radius;
            
            
            graph.setNodeCenter(sequence.getHead(), xdiff, ydiff);
            i++;
            sequence.next();
            angle = nodeAngle;
        }
        
        return radius;
    }
    
    void placeOnFixedCircle(Segment sequence, double offset) {
        // Every node gets the same step whatever its size; the offset argument is not read.
        double deltaAngle = Geometry.toRadians(360.0 / sequence.size());
        double angle = startAngle;
        sequence.rewind();
        while (sequence.hasNext()) {
            double xdiff = Math.cos(angle) * radius;
            double ydiff = Math.sin(angle) * radius;
            
            // Falls back to the graph of the first node when called before doLayoutCore has set the
            // field.
            if (graph == null)
                graph = (LayoutGraph) sequence.getHead().getGraph();
            graph.setNodeCenter(sequence.getHead(), xdiff,
                                ydiff);
            angle += deltaAngle;
            sequence.next();
        }
    }
    
    double nodeSize(Node n) {
        double w = graph.getWidth(n);
        double h = graph.getHeight(n);
        // The larger side stands for the node's extent along the circle.
        return w > h ? w : h;
    }
    
    void computeNodeSizes(Segment sequence) {
        totalNodeSize = 0.0;
        nodeSizes = new double[sequence.size()];
        maxNodeSize = 0.0;
        sequence.rewind();
        for (int i = 0; i < nodeSizes.length; sequence.next()){
            double diag = nodeSize(sequence.getHead());
            
            // The stored entry includes nodeSpacing, but maxNodeSize below does not; a 30 by 50
            // node with a spacing of 30 stores 80 and may raise the maximum to 50.
            nodeSizes[i] = diag + nodeSpacing;
            
            maxNodeSize = Math.max(maxNodeSize, diag);
            
            totalNodeSize += nodeSizes[i];
            i++;
        }
    }
    
    
    class AngularSequencer implements NodeOrdering {
        private Point center;
        
        AngularSequencer() {
            center = new Point();
        }
        
        public Point getCenter() {
            return center;
        }
        
        public void setCenter(Point c) {
            center = c;
        }
        
        public Segment computeOrder(Graph graph) {
            if (! (graph instanceof LayoutGraph))
                throw new IllegalArgumentException("This sequencer only works for LayoutGraphs");
            
            LayoutGraph gr = (LayoutGraph) graph;
            
            EdgePath path = new EdgePath(gr.nodes());
            
            AttributeAccessor acc = gr.createNodeMap();
            Node m;
            double angle;
            double cx = center.getX();
            double cy = center.getY();
            
            for (Segment s = gr.nodes(); s.hasNext(); s.next()) {
                m = s.getHead();
                // atan2 takes y first, so a node lying straight right of the centre gets 0 before
                // rotationAngle is subtracted and the result is normalized.
                angle = RadialLayouter.normalizeAngle(Math.atan2(gr.getY(m) - cy,
								 gr.getX(m) - cx) - rotationAngle);
                acc.set(m, angle);
            }
            
            // Nodes are sorted by ascending angle, and the map is disposed only after the sort has
            // read it.
            path.sort(Comparators.doubleComparator(acc));
            
            gr.disposeNodeMap(acc);
            
            return path.toSegment();
        }
    }



  
}
