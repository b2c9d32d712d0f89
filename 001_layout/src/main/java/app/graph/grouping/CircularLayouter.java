/*
 * Arranges the nodes of a graph on a circle, using a force-directed layout to decide which nodes
 * sit on the ring and which stay inside it. The entry points are placeOnCircle and
 * placeOnFixedCircle. Each one picks an initial ring, either through selectNodes or
 * placeCentralNodes in layoutRing, or through an organic pre-layout in layoutCompact. It then runs
 * the organic layouter with a spring force toward the ring, and finally sortByAngle turns the
 * outermost nodes into nodeOrder for the superclass placement. The selectedNodes map marks ring
 * nodes, and it is shared with the inner listener classes together with nodeOrder, nodeDistances
 * and nodeSpacer. The placement call creates and disposes these maps, so the listeners only work
 * while that call runs. Graphs of eight nodes or fewer skip the force layout and are placed in
 * their input order.
 */
package app.graph.grouping;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import app.dominators.Connectivity;
import app.dominators.GraphUtils;
import app.dominators.NetworkChecks;
import app.dominators.NodeOrdering;
import geom.Point;
import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;
import layout.organic2.EdgeDistanceForce;
import layout.organic2.ForceLayoutModel;
import layout.organic2.ForceParameter;
import layout.organic2.InitialPlacementStage;
import layout.organic2.IterationStopCriterion;
import layout.organic2.LayoutContext;
import layout.organic2.LayoutNode;
import layout.organic2.GroupingStepHandler;
import layout.organic2.MutableVector2;
import layout.organic2.OrganicLayouter;
import layout.organic2.SpringForce;
import layout.organic2.Vector2;
import app.graph.transform.GraphScaler;
import app.util.Comparators;
import app.util.GraphPruner;

/**
 * Reads inherited state such as graph, radius, autoRadius, nodeSpacing, maxNodeSize, totalNodeSize
 * and nodeOrdered, and overrides both circle placement methods.
 */
class CircularLayouter extends CircularLayouter2
{
    /**
     * When true, placeOnCircle follows the initial ring layout with refineRing.
     */
    private boolean refine = true;
    /**
     * Chooses layoutCompact over layoutRing in placeOnCircle, and likewise in placeOnFixedCircle.
     */
    private boolean compact = false;
    /**
     * Ring nodes in circular order; replaced wholesale by selectNodes, sortByAngle, layoutCompact
     * and placeCentralNodes, and read by UnitWeightListener and RelaxationListener during layout
     * steps.
     */
    private EdgePath nodeOrder = new EdgePath();
    /**
     * Nodes that selectNodes and placeCentralNodes always mark as ring nodes; placeOnCircle
     * replaces null with an empty path so the size check there works.
     */
    private EdgePath fixedNodes;
    /**
     * Copy of the input sequence; its positions serve as the circular indices in selectNodes.
     */
    private EdgePath originalNodes;
    /**
     * Boolean node map, true for nodes that belong to the ring; free nodes are those left false.
     */
    private AttributeAccessor selectedNodes;
    /**
     * Per-node force magnitude, written by EdgeLengthTracker and read by RelaxationListener; the
     * map only exists inside layoutRing.
     */
    private AttributeAccessor nodeDistances;
    /**
     * The spring force in use; RelaxationListener lengthens it whenever it grows the radius.
     */
    private SpringForce nodeSpacer;
    /**
     * Radius whose circumference equals the summed node sizes, or the requested radius if larger;
     * refineRing shrinks automatic layouts down to it.
     */
    private double minimumRadius;
    /**
     * Total node count, used by placeBridgeNodes to stop once every node is on the ring.
     */
    private int nodeCount;

    boolean isRefine()
    {
        return refine;
    }

    void setRefine(boolean refine)
    {
        this.refine = refine;
    }

    public boolean isCompact()
    {
        return compact;
    }

    public void setCompact(boolean compact)
    {
        this.compact = compact;
    }

    public EdgePath getNodeOrder()
    {
        return nodeOrder;
    }

    public void setFixedNodes(EdgePath fixedNodes)
    {
        this.fixedNodes = fixedNodes;
    }

    /**
     * Casts without checking, so the layouter must use an IterationStopCriterion, as placeOnCircle
     * sets up; any other criterion throws ClassCastException.
     */
    public void setIterationLimit(OrganicLayouter layouter, long limit)
    {
        ((IterationStopCriterion) layouter.getStopCriterion()).setLimit(limit);
    }

    double placeOnCircle(Segment nodes, double radius)
    {
        // For example, totalNodeSize 628 and radius 50 give max(100, 50) = 100.
        minimumRadius = Math.max(totalNodeSize / (2 * Math.PI), radius);
        if (fixedNodes == null)
            fixedNodes = new EdgePath();

        // The backbone budget grows with the square root of the node count; for 100 nodes it is 1
        // + 4 * 9 = 37, unless more fixed nodes were given.
        int maxBackboneNodes = Math.max(fixedNodes.size(), (int) (1 + 4.0 * (Math.sqrt(graph.nodeCount()) - 1)));

        nodeCount = graph.nodeCount();
        // doLayoutCore has walked the cursor to its end while measuring the nodes.
        nodes.toFirst();
        // Must follow toFirst, otherwise the copy would start at the cursor's end and be empty.
        originalNodes = new EdgePath(nodes);

        // For 9 nodes the budget is 1 + 4 * 2 = 9, and 9 > 8 holds, so nine nodes already take the
        // force path.
        if (graph.nodeCount() > 8 && graph.nodeCount() > maxBackboneNodes - 1)
        {
            selectedNodes = graph.createNodeMap();
            OrganicLayouter layouter = new OrganicLayouter(false);
            InitialPlacementStage stage = new InitialPlacementStage();
            layouter.addStage(stage);
            layouter.setRandomized(true);

            // For 100 nodes and an empty order this is 1000 * 100^0.75 ≈ 31623 iterations; it
            // never drops below 500.
            long iterationLimit = Math.max((long) (1000.0 * Math.pow(graph.nodeCount() - nodeOrder.size(), 0.75)), 500);
            IterationStopCriterion criterion = new IterationStopCriterion();
            criterion.setLimit(iterationLimit);
            criterion.setTolerance(0.05);
            criterion.setMinTolerance(0.03);
            layouter.setStopCriterion(criterion);

            // The preprocessors give each layout node its larger side as size and each ring node
            // weight 1 before the force run.
            layouter.addPreProcessor(new NodeSizeListener());
            layouter.addPreProcessor(new UnitWeightListener());

            double r;

            if (compact)
            {
                r = layoutCompact(layouter, stage);
            }
            else
            {
                r = layoutRing(layouter, radius, maxBackboneNodes, stage);
            }

            if (refine)
                r = refineRing(layouter, r, stage, nodeSpacing);

            // Disposed here, so the listeners and helpers that read selectedNodes must not be used
            // after this call returns.
            graph.disposeNodeMap(selectedNodes);
            return r;
        }
        else
        {
            // Start angle π/n, for example about 0.39 rad for 8 nodes.
            setStartAngle(Math.PI / graph.nodeCount());
            return super.placeOnCircle(originalNodes.cursor(), radius);

        }


    }

    /**
     * Without a given order, it runs a deterministic organic layout that starts from the input
     * circle and scales it to the requested radius. It then centers the node bounds on the origin
     * and lets RingPlacer choose the ring nodes and their order. Returns the placer's radius.
     */
    private double layoutCompact(OrganicLayouter layouter, InitialPlacementStage stage)
    {
        if (!nodeOrdered)
        {
            nodeOrder = new EdgePath();

            // connect all components into a single one, except for bipartite graphs
            EdgeList edges = new EdgeList();
            // Bipartite graphs are left unconnected, so edges stays empty and nothing is removed
            // afterwards.
            if (!NetworkChecks.isBipartite(graph))
                edges = Connectivity.connectComponentChain(graph);

            layout.organic.OrganicLayouter lr = new layout.organic.OrganicLayouter();
            lr.setDeterministic(true);
            lr.setConsiderNodeSizes(true);
            lr.setIdealEdgeLength(nodeSpacing);
            // The pre-layout starts from the sequence placed on a circle, so that a long cycle stays
            // in cycle order around its center.
            super.placeOnCircle(originalNodes.cursor(), maxNodeSize);
            lr.setInitMode(layout.organic.OrganicLayouter.INIT_ORIGINAL);
            lr.doLayout(graph);

            // remove the edges which have been added to connect the components
            if (edges.size() > 0)
            {
                EdgeCursor nc = edges.cursor();
                while (nc.ok())
                {
                    Edge edge = nc.currentNode();
                    graph.removeEdge(edge);
                    nc.next();
                }
            }

            // scale the layout to the desired radius
            if (!autoRadius)
            {
                // maxRadius measures from the origin; for example, a farthest node at 200 with
                // radius 100 scales the graph by 0.5.
                double mr = maxRadius();
                GraphScaler s = new GraphScaler();
                s.setScale(radius / mr);
                s.doLayout(graph);
            }

        }

        RingPlacer placer = new RingPlacer();
        placer.setFixedNodeMap(selectedNodes);
        placer.setAutoRadius(autoRadius);

        Rectangle2D rc = GraphLayoutUtils.getNodesBounds(graph, graph.nodes());
        Point c = new Point(rc.getCenterX(), rc.getCenterY());
        double dx = c.getX();
        double dy = c.getY();

        // normalize using the center of the bounding rectangle
        Segment nc = graph.nodes();
        while (nc.ok())
        {
            Node n = nc.getHead();
            graph.moveBy(n, -dx, -dy);
            nc.next();
        }

        if (!nodeOrdered)
        {
            placer.setNodeDistance(maxNodeSize);
            placer.setFixedCenter(false);
        }
        else
        {
            // Half the diagonal of the bounds; for example, 300 by 400 gives sqrt(150² + 200²) =
            // 250.
            double cx = rc.getHeight() / 2;
            double cy = rc.getWidth() / 2;
            placer.setNodeDistance(Math.sqrt(cx * cx + cy * cy));
            placer.setFixedCenter(false);
        }

        if (!autoRadius)
            placer.setRadius(radius);

        placer.doLayout(graph);
        nodeOrder = placer.getNodeOrder();

        return placer.getRadius();
    }

    /**
     * Builds an initial ring from either the given order or selectNodes. It runs the force layout,
     * during which RelaxationListener grows the ring, and then takes the outermost nodes plus
     * bridge nodes as the new ring. Returns the radius of that final placement.
     */
    private double layoutRing(OrganicLayouter layouter, double radius, int maxBackboneNodes, InitialPlacementStage stage)
    {
        double mr;

        nodeDistances = graph.createNodeMap();
        NodeOrdering sequencer = getSequencer();

        // With a given order and an angular sequencer, placeCentralNodes picks the ring, and the
        // start angle matches the first node's current angle about the sequencer's center.
        if (nodeOrdered && sequencer instanceof AngularSequencer)
        {
            placeCentralNodes();
            // start at the angle of the first ordered node relative to the sequencer center
            Node s = nodeOrder.getFirst();
            double cx = ((AngularSequencer) sequencer).getCenter().getX();
            double cy = ((AngularSequencer) sequencer).getCenter().getY();
            setStartAngle(Math.atan2(graph.getCenterY(s) - cy, graph.getCenterX(s) - cx));

            mr = super.placeOnCircle(nodeOrder.cursor(), radius);
        }
        else
        {
            selectNodes(maxBackboneNodes, graph.nodeCount());
            setStartAngle(Math.PI / nodeOrder.cursor().size());

            mr = super.placeOnCircle(nodeOrder.cursor(), radius);
        }

        // Free nodes start at the origin, so the force layout moves them out from the center
        // toward the ring.
        clearPositions();

        // Spring length and offset follow the ring radius; for example, mr = 100 gives offset 20,
        // and the relaxation step below is also 20.
        nodeSpacer = new EdgeLengthTracker();
        nodeSpacer.setLength(mr);
        nodeSpacer.setOffset(0.2 * mr);

        ForceParameter schedule = new ForceParameter(nodeSpacer, ForceParameter.DISTANCE, 0, 1);
        schedule.setValue(1);
        layouter.addStepListener(schedule);

        RelaxationListener processor = new RelaxationListener();
        layouter.addFinalizer(processor);
        processor.setRadius(mr);
        processor.setStep(0.2 * mr);

        layouter.setNodeWidth(nodeSpacing);
        layouter.setNodeHeight(nodeSpacing);
        layouter.doLayout(graph);

        // Removed so that the refineRing run on the same layouter does not grow the radius through
        // nodeDistances, which is disposed next.
        layouter.removeFinalizer(processor);
        layouter.removeStepListener(schedule);

        graph.disposeNodeMap(nodeDistances);

        mr = maxRadius();
        // The margin is at least nodeSpacing; for example, maxNodeSize 30 and spacing 20 give
        // max(15, 20) = 20, so nodes at distance r - 20 or more join the ring.
        sortByAngle(mr, Math.max(maxNodeSize / 2.0, nodeSpacing));
        placeBridgeNodes();

        // start at the angle of the first ordered node
        Node s = nodeOrder.getFirst();
        setStartAngle(Math.atan2(graph.getCenterY(s), graph.getCenterX(s)));

        mr = super.placeOnCircle(nodeOrder.cursor(), mr);

        return mr;
    }

    /**
     * Optionally shrinks the layout to minimumRadius, then runs the force layout again with edge
     * spacing and a spring toward the ring. It re-collects the outermost nodes into the ring,
     * places them on the circle, and scales the free nodes if the circle grew. Returns the final
     * radius.
     */
    private double refineRing(OrganicLayouter layouter, double mr, InitialPlacementStage stage, double minNodeDist)
    {
        // shrink the layout to the minimum radius
        if (autoRadius && mr > minimumRadius)
        {
            // For example, mr 300 and minimumRadius 100 scale positions by 1/3 while node sizes
            // stay the same.
            double s = minimumRadius / mr;
            GraphScaler sc = new GraphScaler();
            sc.setScale(s);
            sc.setScaleNodeSize(false);
            sc.doLayout(graph);
            mr = minimumRadius;
        }

        layouter.setNodeHeight(minNodeDist);
        layouter.setNodeWidth(minNodeDist);

        EdgeDistanceForce edgeForce = new EdgeDistanceForce();
        double maxSpace = Math.max(minNodeDist, maxNodeSize);
        ForceParameter edgeSchedule = new ForceParameter(edgeForce, ForceParameter.SLIDER, 0, maxSpace);
        edgeForce.setSpacing(minNodeDist);
        // The slider value 0.25 is applied within the range 0 to maxSpace.
        edgeSchedule.setValue(0.25);
        layouter.addStepListener(edgeSchedule);

        nodeSpacer = new SpringForce();
        // For example, mr 100, minNodeDist 20 and maxNodeSize 30 give l = 15, so the spring length
        // is 85 with offset 15.
        double l = Math.max(minNodeDist / 2, maxNodeSize / 2.0);
        nodeSpacer.setLength(mr - l);
        nodeSpacer.setOffset(l);
        ForceParameter schedule = new ForceParameter(nodeSpacer, ForceParameter.DISTANCE, 0, 1);
        layouter.addStepListener(schedule);
        schedule.setValue(1);

        // Scales with the number of free nodes; for example, 100 nodes with 37 on the ring give
        // about 1000 * 63^0.75 ≈ 22360 iterations. A full ring gives 0, so the floor of 200
        // applies.
        long limit = (long) (1000.0 * Math.pow(graph.nodeCount() - nodeOrder.size(), 0.75));

        setIterationLimit(layouter, Math.max(200, limit));
        layouter.doLayout(graph);

        // The radius before this pass, kept to compare with the new one below.
        double pr = mr;
        mr = maxRadius();
        // A tighter margin than in layoutRing: only nodes within half the largest node size of the
        // outermost node join the ring.
        sortByAngle(mr, maxNodeSize / 2.0);

        // start at the angle of the first ordered node
        Node s = nodeOrder.getFirst();
        double b = Math.atan2(graph.getCenterY(s), graph.getCenterX(s));

        if (autoRadius)
        {
            setStartAngle(b);
            mr = super.placeOnCircle(nodeOrder.cursor(), mr);
        }
        else
        {
            setStartAngle(b);
            super.placeOnFixedCircle(nodeOrder.cursor(), 0);
        }

        // pull the free nodes inwards if the circle has grown
        double scale = pr / mr;
        if (scale < 1)
            scaleNodes(scale);

        return mr;

    }

    /**
     * Scores each node: fixed nodes get -1, leaves of a directed tree get 0, and other nodes get
     * the summed circular index distance to their neighbors, minus one per edge. It sorts by score
     * and selects the lowest up to the budget, plus every node scoring 0 or less. The selected
     * nodes keep their original sequence order.
     */
    private void selectNodes(int maxBackboneNodes, int originN)
    {
        AttributeAccessor metric = graph.createNodeMap();
        int n = graph.nodeCount();

        if (fixedNodes != null)
        {
            for (Object fixedNode : fixedNodes)
                selectedNodes.setBool((Node) fixedNode, true);
        }

        Node[] nodes = originalNodes.toNodeArray();
        AttributeAccessor index = graph.createNodeMap();
        int i = 0;
        Segment nc = originalNodes.cursor();
        while (nc.ok())
        {
            index.setInt(nc.getHead(), i);
            nc.next();
            i++;
        }

        boolean isTree = GraphUtils.isDirectedTree(graph);

        for (i = 0; i < nodes.length; i++)
        {
            Node n1 = nodes[i];

            if (selectedNodes.getBool(n1))
            {
                metric.setInt(n1, -1);
            }
            else
            {
                if (isTree && n1.degree() == 1)
                {
                    metric.setInt(n1, 0);
                }
                else
                {
                    // sum of the circular index distances to all neighbors
                    int l = 0;
                    EdgeCursor ec = n1.edges();
                    while (ec.ok())
                    {
                        Node n2 = ec.currentNode().getOpposite(n1);
                        int pos = index.getInt(n2);
                        // Adjacent nodes add 0; for example, with n = 10, i = 1 and a neighbor at
                        // 9, this is min(8, 2) - 1 = 1, taking the shorter way around.
                        if (i > pos)
                            l += Math.min(i - pos, pos + n - i) - 1;
                        else
                            l += Math.min(pos - i, n + i - pos) - 1;
                        ec.next();
                    }

                    metric.setInt(n1, l);
                }


            }


        }

        // Ascending order puts fixed nodes first, so they use up the budget before any others.
        Arrays.sort(nodes, Comparators.intComparator(metric));

        int selectedNumber = 0;
        // Expects originN not to exceed the length of the node array, since both callers pass the
        // graph's node count.
        for (i = 0; i < originN; i++)
        {
            Node n1 = nodes[i];
            if ((selectedNumber < maxBackboneNodes || metric.getInt(n1) <= 0))
            {
                selectedNodes.setBool(n1, true);
                selectedNumber++;
            }
        }

        EdgePath ep = new EdgePath();
        nc = originalNodes.cursor();
        while (nc.ok())
        {
            Node n1 = nc.getHead();
            if (selectedNodes.getBool(n1))
                ep.add(n1);
            nc.next();
        }

        nodeOrder = ep;


        // insert bridge nodes into the backbone circle
        if (nodeOrder.size() <= originN)
            placeBridgeNodes();


        graph.disposeNodeMap(metric);
        graph.disposeNodeMap(index);
    }

    /**
     * Makes repeated passes over the free nodes. A node with exactly two ring neighbors that are
     * consecutive in nodeOrder is inserted between them and marked as selected. Passes continue
     * until one makes no insertion, because each insertion can make another free node eligible.
     */
    private void placeBridgeNodes()
    {
        if (nodeOrder.size()>=nodeCount)
            return;

        int change;
        EdgePath list = new EdgePath();
        Segment nc = graph.nodes();
        while (nc.ok())
        {
            Node n1 = nc.getHead();
            if (!selectedNodes.getBool(n1))
                list.add(n1);
            nc.next();
        }

        do
        {
            change = 0;
            nc = list.cursor();

            while (nc.ok())
            {
                Node n1 = nc.getHead();
                EdgePath ep = new EdgePath();
                Segment nc2 = n1.neighbors();
                while (nc2.ok())
                {
                    Node n2 = nc2.getHead();
                    if (selectedNodes.getBool(n2))
                        ep.add(n2);
                    nc2.next();
                }

                if (ep.size() == 2)
                {
                    // a node with exactly two selected neighbors that are adjacent in the order is inserted between them
                    Node n2 = ep.getFirst();
                    Node n3 = ep.getLast();
                    ListCell lc1 = nodeOrder.findCell(n2);
                    ListCell lc2 = nodeOrder.findCell(n3);

                    if (nodeOrder.nextCell(lc1) == lc2)
                    {
                        nodeOrder.insert(n1, lc1);
                        change++;
                        selectedNodes.setBool(n1, true);
                        list.remove(n1);
                    }
                    else if (nodeOrder.nextCell(lc2) == lc1)
                    {
                        nodeOrder.insert(n1, lc2);
                        change++;
                        selectedNodes.setBool(n1, true);
                        list.remove(n1);
                    }

                }

                // Returns as soon as every node is on the ring; no free nodes remain to check.
                if (nodeOrder.size() >= nodeCount)
                    return;

                nc.next();
            }

        }
        while (change != 0);
    }

    /**
     * Scales free-node positions about the origin; ring nodes keep their place.
     */
    private void scaleNodes(double s)
    {
        Segment nc = graph.nodes();
        while (nc.ok())
        {
            Node n = nc.getHead();
            if (!selectedNodes.getBool(n))
            {
                double x = graph.getCenterX(n);
                double y = graph.getCenterY(n);
                graph.setCenter(n, x * s, y * s);

            }
            nc.next();
        }
    }

    /**
     * Largest distance of any node center from the origin, or 0 for a graph without nodes.
     */
    private double maxRadius()
    {
        double maxRadius = 0;
        Segment nc = graph.nodes();
        while (nc.ok())
        {
            Node n = nc.getHead();
            double x = graph.getCenterX(n);
            double y = graph.getCenterY(n);
            maxRadius = Math.max(maxRadius, Math.sqrt(x * x + y * y));
            nc.next();
        }

        return maxRadius;
    }

    /**
     * Nodes already marked stay selected even if they now lie further in.
     */
    private void sortByAngle(double r, double eps)
    {
        // select the nodes near the outer circle and order the selected nodes by angle
        EdgePath ep = new EdgePath();
        Segment nc = graph.nodes();
        while (nc.ok())
        {
            Node n = nc.getHead();
            double x = graph.getCenterX(n);
            double y = graph.getCenterY(n);

            if (Math.sqrt(x * x + y * y) >= r - eps)
            {
                selectedNodes.setBool(n, true);
            }


            if (selectedNodes.getBool(n))
                ep.add(n);
            nc.next();
        }

        Collections.sort(ep, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                Node n1 = (Node) o1;
                Node n2 = (Node) o2;
                // atan2 yields angles in (-π, π], so the order begins near the negative x axis;
                // for example, a node at (0, -1) with angle -π/2 precedes one at (1, 0) with angle
                // 0.
                double a = Math.atan2(graph.getCenterY(n1), graph.getCenterX(n1));
                double b = Math.atan2(graph.getCenterY(n2), graph.getCenterX(n2));

                if (a < b)
                    return -1;
                if (a > b)
                    return 1;
                return 0;
            }
        });

        nodeOrder = ep;
    }

    /**
     * Fixed-radius entry point. It sets up its own selection map and layouter, chooses a backbone
     * of at most eight nodes or runs the compact layout, and refines with a minimum node distance
     * derived from the radius.
     */
    void placeOnFixedCircle(Segment nodes, double radius)
    {
        // doLayoutCore measures the nodes only for the automatic radius
        computeNodeSizes(nodes);
        nodes.toFirst();
        selectedNodes = graph.createNodeMap();
        originalNodes = new EdgePath(nodes);

        OrganicLayouter layouter = new OrganicLayouter(false);
        InitialPlacementStage stage = new InitialPlacementStage();
        layouter.addStage(stage);
        layouter.setRandomized(true);

        layouter.addPreProcessor(new NodeSizeListener());
        layouter.addPreProcessor(new UnitWeightListener());

        double minDist;

        nodeCount = graph.nodeCount();
        if (!compact)
        {
            // Backbone budget of eight; graphs with no more nodes than the selected ring are
            // placed in input order.
            selectNodes(8, nodeCount);
            if (graph.nodeCount() > 8 && graph.nodeCount() > nodeOrder.size())
            {
                setStartAngle(Math.PI / nodeOrder.size());
                super.placeOnFixedCircle(nodeOrder.cursor(), 0);
                clearPositions();

                // For example, radius 200 and 16 nodes give a minimum node distance of 50.
                minDist = this.radius / Math.sqrt(graph.nodeCount());
                refineRing(layouter, this.radius, stage, minDist);
            }
            else
            {
                setStartAngle(Math.PI / graph.nodeCount());
                super.placeOnFixedCircle(originalNodes.cursor(), 0);
                graph.disposeNodeMap(selectedNodes);
                return;
            }
        }
        else
        {
            layoutCompact(layouter, stage);
            minDist = this.radius / Math.sqrt(graph.nodeCount());
            refineRing(layouter, this.radius, stage, minDist);
        }

        graph.disposeNodeMap(selectedNodes);

    }

    /**
     * Moves every free node to the origin; ring nodes keep their positions.
     */
    void clearPositions()
    {
        Segment nc = graph.nodes();
        while (nc.ok())
        {
            Node n = nc.getHead();
            if (!selectedNodes.getBool(n))
                graph.setCenter(n, 0, 0);
            nc.next();
        }
    }

    /**
     * Computes the mean and sample standard deviation of node distances from the centroid, and
     * temporarily removes nodes beyond two deviations. RingPlacer then places the rest at the mean
     * radius around the centroid. Nodes at least mean - maxNodeSize from the new centroid become
     * ring nodes, ordered by the sequencer centered there.
     */
    private void placeCentralNodes()
    {
        Point c = computeCentroid(graph.nodes());

        double s1 = 0;
        double s2 = 0;
        double n = graph.nodeCount();

        Segment nc = graph.nodes();
        while (nc.ok())
        {
            Node n1 = nc.getHead();
            double d = c.distanceTo(graph.getCenter(n1));
            s1 += d;
            s2 += d * d;
            nc.next();
        }

        double mean = s1 / n;
        // Sample variance from the running sums; rounding can make it slightly negative, hence the
        // clamp below.
        double var = (n * s2 - s1 * s1) / (n * (n - 1));

        if (var < 0)
            var = 0;

        var = Math.sqrt(var);

        // nodes whose distance to the centroid deviates by more than two standard deviations
        EdgePath ep = new EdgePath();
        // With nearly equal distances, no node counts as an outlier and nothing is pruned.
        if (var > 0.1)
        {
            nc = graph.nodes();
            while (nc.ok())
            {
                Node n1 = nc.getHead();
                double d = c.distanceTo(graph.getCenter(n1));
                if (d < mean - 2 * var || d > mean + 2 * var)
                    ep.add(n1);
                nc.next();
            }
        }

        GraphPruner pruner = new GraphPruner(graph);
        pruner.removeNodes(ep);

        RingPlacer placer = new RingPlacer();
        placer.setFixedCenter(true);
        placer.setCenter(c);
        placer.setFixedNodeMap(selectedNodes);
        placer.setAutoRadius(false);
        placer.setRadius(mean);
        placer.setNodeDistance(mean);
        placer.setFixedCenter(true);
        placer.doLayout(graph);

        EdgePath nodes = placer.getNodeOrder();
        // Restores the pruned nodes, so the selection below considers the whole graph.
        pruner.flushAll();

        // select the nodes whose distance from the centroid of the placed nodes is at least their mean distance minus the node size
        c = computeCentroid(nodes.cursor());
        s1 = 0;
        n = nodes.size();
        nc = nodes.cursor();
        while (nc.ok())
        {
            Node n1 = nc.getHead();
            double d = c.distanceTo(graph.getCenter(n1));
            s1 += d;
            nc.next();
        }

        mean = s1 / n;
        nc = graph.nodes();
        while (nc.ok())
        {
            Node n1 = nc.getHead();
            double d = c.distanceTo(graph.getCenter(n1));
            // For example, mean 100 and maxNodeSize 20 select every node at distance 80 or more.
            if (d >= mean - maxNodeSize)
                selectedNodes.setBool(n1, true);
            nc.next();
        }

        // lock the fixed nodes ...
        if (fixedNodes != null)
        {
            for (Object fixedNode : fixedNodes)
            {
                selectedNodes.setBool((Node) fixedNode, true);
            }
        }

        nodeOrder = new EdgePath();
        NodeOrdering order = getSequencer();
        // Moving the sequencer's center here also sets the center that layoutRing reads for the
        // start angle.
        if (order instanceof AngularSequencer)
        {
            ((AngularSequencer) order).setCenter(new Point(c.getX(), c.getY()));
        }

        originalNodes = new EdgePath(order.computeOrder(graph));

        // keep the selected nodes in the computed order
        nc = originalNodes.cursor();
        while (nc.ok())
        {
            Node n1 = nc.getHead();
            if (selectedNodes.getBool(n1))
                nodeOrder.append(n1);
            nc.next();
        }

    }


    private Point computeCenter()
    {

        Rectangle2D rc = GraphLayoutUtils.getNodesBounds(graph, graph.nodes());
        return new Point(rc.getCenterX(), rc.getCenterY());
    }

    /**
     * Rewinds the cursor first, so a cursor already walked to its end works; an empty segment
     * gives NaN coordinates from 0.0 / 0.
     */
    private Point computeCentroid(Segment nc)
    {
        double x = 0;
        double y = 0;

        nc.toFirst();
        while (nc.ok())
        {
            Node n = nc.getHead();
            x += graph.getCenterX(n);
            y += graph.getCenterY(n);
            nc.next();
        }

        x /= nc.size();
        y /= nc.size();

        return new Point(x, y);
    }

    /**
     * Spring force that stores the length of the computed force for each node
     */
    class EdgeLengthTracker extends SpringForce
    {
        /**
         * Records the magnitude of each node's spring force for RelaxationListener; it fails
         * outside layoutRing, where nodeDistances is not allocated.
         */
        public Vector2 computeForce(LayoutNode v, LayoutContext context, MutableVector2 force)
        {
            super.computeForce(v, context, force);
            nodeDistances.setDouble(v.getNode(), force.length());

            return force;
        }
    }

    /**
     * Sets unit weight for all ordered nodes
     */
    class UnitWeightListener implements GroupingStepHandler
    {
        /**
         * Reads nodeOrder at each call, so it weights the current ring nodes.
         */
        public void handleStep(LayoutContext context, ForceLayoutModel model)
        {
            Segment nc = nodeOrder.cursor();
            while (nc.ok())
            {
                Node v = nc.getHead();
                model.getNodeRecord(v).setWeight(1);
                nc.next();
            }
        }
    }

    /**
     * Sets the node sizes
     */
    class NodeSizeListener implements GroupingStepHandler
    {
        public void handleStep(LayoutContext context, ForceLayoutModel model)
        {
            LayoutGraph lg = model.getGraph();
            Segment nc = lg.nodes();
            while (nc.ok())
            {
                Node v = nc.getHead();
                // For example, a 30 by 10 node gets size 30.
                model.getNodeRecord(v).setSize(Math.max(lg.getWidth(v), lg.getHeight(v)));
                nc.next();
            }
        }
    }

    /**
     * Finalizer that widens the ring while free nodes still feel large spring forces, and scales
     * the ring nodes outward to the new radius.
     */
    class RelaxationListener implements GroupingStepHandler
    {
        private double step;
        private double radius;

        public double getStep()
        {
            return step;
        }

        public void setStep(double step)
        {
            this.step = step;
        }

        public double getRadius()
        {
            return radius;
        }

        public void setRadius(double radius)
        {
            this.radius = radius;
        }

        public void handleStep(LayoutContext context, ForceLayoutModel model)
        {
            Graph lg = model.getGraph();

            // Also prevents division by zero below when every node is on the ring.
            if (lg.nodeCount() - nodeOrder.size() <= 0)
                return;

            // weighted average of the force lengths of all free nodes
            double rr = 0;

            double invNodeSize = 1.0 / model.getMinLength();
            Segment nc = lg.nodes();
            while (nc.ok())
            {
                Node v = nc.getHead();
                if (!selectedNodes.getBool(v))
                {
                    double weight = model.getNodeInfo(v).getWeight() * invNodeSize;
                    rr += nodeDistances.getDouble(v) * weight;
                }


                nc.next();
            }
            // Divides by the number of nodes outside nodeOrder, which can differ from the number
            // of unselected nodes that were summed.
            rr /= (lg.nodeCount() - nodeOrder.size());


            double step = this.step;
            double amount = this.step * rr * (1 - context.getTemperature());

            // With a positive step, growth happens only when rr * (1 - temperature) is at least 1;
            // for example, step 20, rr 2 and temperature 0.25 give amount 30, taking radius 100 to
            // 130 and scaling ring nodes by 1.3.
            if (rr != 0.0 && amount >= step)
            {
                // grow the circle and move the ordered nodes outwards accordingly
                double oscrad = radius;
                radius += amount;
                nodeSpacer.setLength(radius);

                double s = radius / oscrad;

                Segment nc2 = nodeOrder.cursor();
                while (nc2.ok())
                {
                    Node v = nc2.getHead();
                    ForceLayoutModel.NodeRecord nr = model.getNodeRecord(v);

                    nr.setCenter(nr.getCenterX() * s, nr.getCenterY() * s, 0);
                    nc2.next();
                }

            }
        }
    }

}
