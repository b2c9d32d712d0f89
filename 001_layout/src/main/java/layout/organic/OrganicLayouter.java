/*
 * Lays out a graph by a force-directed simulation in three coordinates and keeps only x and y.
 * doLayoutCore prepares per-node state through initGraph for grouped graphs or initLayout
 * otherwise. It then repeatedly picks an active node, sums random, centring, edge and repulsion
 * forces into one reused vector, and moves the node by its own step, which grows or shrinks with
 * the agreement between successive forces. The loop stops when the summed steps fall below a
 * threshold, an iteration cap is reached or time runs out. commitPositions writes the results
 * back, and restoreFixedGroups or GroupArranger then undoes the preparation.
 */
package layout.organic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dominators.AlgorithmInterruptedException;
import app.dominators.BfsLayering;
import app.labellayout.AbstractLayoutStage;
import app.layout.AbstractLayouter;
import app.labellayout.EdgeDistributor;
import app.labellayout.EdgePath;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;
import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.layout.grouping.AlignedNodeLayout;
import app.layout.grouping.GroupHierarchy;
import app.layout.grouping.GroupLayouter;
import app.layout.grouping.NodeLayouter;
import app.layout.grouping.NodePlacer;
import app.util.Accessors;
import app.util.SeededRandom;
import app.util.Stopwatch;
import geom.Point;

/**
 * Keeps all per-run simulation state in instance fields, so one instance cannot run two layouts at
 * the same time; clearState drops the node arrays afterwards.
 */
public class OrganicLayouter extends AbstractLayouter {

    /**
     * Key of a data map on the graph. Nodes it contains move with a full step in styles 1 and 2
     * and are the BFS sources for style 1; in style 2 they are the only nodes that move.
     */
    public static final Object SPHERE_OF_ACTION_NODES_KEY = "SPHERE_OF_ACTION_NODES";

    /**
     * Key of a data map naming group nodes that move as rigid units: their descendants keep their
     * offsets, edges inside them are hidden and no hierarchy edges are created for their members.
     * PreprocessStage fills a temporary map in mode 1 when none exists.
     */
    public static final Object FIXED_GROUP_NODES_KEY = "y.layout.organic.OrganicLayouter.FIXED_GROUP_NODES_DPKEY";

    /**
     * Initial-position modes read by the NodeData constructor: 0 scatters nodes in a random cube,
     * 1 places all at the origin, and 2 (equal to INIT_ORIGINAL) starts from the current centres.
     */
    public static final byte INIT_MODE_CONSTANT = 0;

    public static final byte INIT_MODE_LINEAR = 1;

    public static final byte INIT_MODE_QUADRATIC = 2;

    /**
     * Bounds checked by both setRepulsion and setAttraction; the chosen value becomes a force
     * exponent and selects the switch branches in the force methods.
     */
    public static final byte REPULSION_CONSTANT = 0;

    public static final byte REPULSION_LINEAR = 1;

    public static final byte REPULSION_QUADRATIC = 2;

    /**
     * Defaults to 1, so all nodes start at the origin; coinciding pairs produce no edge or
     * repulsion force, and only the random force separates them at first.
     */
    private byte initMode = INIT_MODE_LINEAR;

    /**
     * These share their values with the INIT_MODE constants above, so INIT_CURRENT selects the
     * same branch as INIT_MODE_LINEAR.
     */
    public static final byte INIT_RANDOM = 0;

    public static final byte INIT_CURRENT = 1;

    public static final byte INIT_ORIGINAL = 2;

    /**
     * Key of an optional per-edge map of preferred lengths; only positive values replace
     * idealEdgeLength, and the map's presence switches the loop to the weighted force methods.
     */
    public static final Object EDGE_LENGTH_KEY = "OrganicLayouter.EDGE_LENGTH_DATA";

    /**
     * 0 moves every node, 1 moves sphere-of-action nodes plus nodes within FIXED_DEGREE_LIMIT BFS
     * layers of them, 2 moves only sphere-of-action nodes.
     */
    private byte layoutStyle = 0;

    /**
     * BFS depth bound for style 1: nodes at depth 0 to 4 from the sphere-of-action nodes still
     * move, deeper or unreached ones stay put.
     */
    private static final int FIXED_DEGREE_LIMIT = 5;

    /**
     * Initial step as a fraction of idealEdgeLength: with 0.65 and length 80 the step is 52, or 39
     * when starting from original positions.
     */
    private double maxDisplacementFactor = 0.65;

    /**
     * maxStep is this times idealEdgeLength, at least 10; with length 80 no node moves more than
     * 1600 in one iteration.
     */
    private static final double FORCE_SCALE = 20.0;

    /**
     * Lower clamp of every initial step and of a node's step in moveNode before the style 1
     * damping.
     */
    private static final double MIN_EDGE_LENGTH = 0.1;

    /**
     * The loop stops when the sum of all steps falls to this value squared times the active count,
     * that is when the mean step is at most its square; a threshold of 2 stops at a mean step of
     * 4.
     */
    private double convergenceThreshold = Math.max(MIN_EDGE_LENGTH, 1.0);

    /**
     * Scales the random force, EPSILON times (step + 2), and seeds lastDistance so the first
     * cosine in moveNode has a non-zero divisor.
     */
    private static final double EPSILON = 1.0E-4;

    private double idealLengthSq;

    private double idealEdgeLength = 80.0;

    /**
     * Sum of the steps of all active nodes; moveNode subtracts a node's old step and adds the new
     * one, so the sum stays current without rescanning.
     */
    private double totalSpeed;

    /**
     * Sum of squared steps, kept up to date the same way; addCenteringForce divides by it.
     */
    private double totalSpeedSq;

    /**
     * Sum of the positions of all active nodes, updated with every move, so dividing by the active
     * count gives their centroid.
     */
    private Vec3 totalDisplacement;

    /**
     * Upper clamp on a node's step, set by initLayout from idealEdgeLength.
     */
    private double maxStep;

    /**
     * Scales the quadratic part of the iteration cap, iterationFactor·n² + 20n with at least 10000
     * iterations.
     */
    private double iterationFactor = 3;

    private boolean considerNodeSizes = true;

    /**
     * Incremented once per edge-force evaluation; nodes whose stamp equals the current node's
     * stamp are skipped by the repulsion methods, which is how edge neighbours are excluded.
     */
    private int stampCounter;

    private LayoutGraph graph;

    /**
     * Simulation state indexed by node index, covering every node including inactive ones.
     */
    private NodeData[] nodeData;

    private int nodeCount;

    /**
     * The nodes that move; pickRandomNode permutes this array in place.
     */
    private NodeData[] activeNodes;

    /**
     * Created with a fixed seed when deterministic is set, so repeated runs on the same input give
     * the same layout.
     */
    private SeededRandom random;

    /**
     * Chooses between the per-edge weighted forces and the exponent-based forces; initLayout sets
     * it on every run.
     */
    private boolean useLengthData = true;

    /**
     * Compared with the stopwatch only at budget checkpoints, so a run can pass it by up to one
     * iterationBudget of iterations.
     */
    private long timeLimit = 30000;

    /**
     * Zero by default, which disables the centroid pull in addGroupCenteringForce.
     */
    private double groupForce = 0.0;

    /**
     * groupForce divided by six ideal edge lengths: groupForce 1.2 with length 80 gives 0.0025.
     */
    private double groupCenteringWeight;

    private Stopwatch timer;

    /**
     * idealEdgeLength to the power -(attraction+1); together with repulsionConstant,
     * length^(repulsion+1), the exponent-based attraction and repulsion both equal 1 at the ideal
     * length and balance there.
     */
    private double attractionConstant;

    private double repulsionConstant;

    /**
     * Per edge, its preferred length to the power -(attraction+1); paired with
     * edgeRepulsionWeights, length^(repulsion+1), so an edge's spring and repulsion cancel at its
     * own preferred length.
     */
    private double[] edgeAttractionWeights;

    private double[] edgeRepulsionWeights;

    /**
     * For graphs without group keys, makes doLayoutCore have GroupArranger lay out components
     * before the simulation and spread the nodes after it.
     */
    private boolean useGrouping = false;

    private boolean deterministic = false;

    /**
     * Exponent selector from 0 to 2; the edge spring grows with distance to the power
     * attraction+1.
     */
    private byte attraction = 1;

    private byte repulsion = 1;

    /**
     * Iterations between time and interruption checks, recomputed as 1 + 100000 / nodeCount: 101
     * for 1000 nodes.
     */
    private int iterationBudget = 1000;

    /**
     * Built by initGraph and disposed by restoreFixedGroups or on failed initialisation; null
     * while no grouped layout is prepared.
     */
    private GroupHierarchy groupHierarchy;

    /**
     * Temporary edges from each node to every ancestor group below the root, created by initGraph
     * and removed again afterwards.
     */
    private List/* <Edge> */edgeList;

    /**
     * Edges hidden because both ends lie in the same fixed group; restored with their bends
     * shifted by the group's move.
     */
    private List/* <Edge> */fixedEdges;

    /**
     * Position of each fixed group before the run, used to compute how far its hidden edges' bends
     * must move.
     */
    private Map/* <Node,Point> */groupCenterMap;

    // Per edge: how the edge takes part in the group-aware force computation.
    private byte[] nodeStates;

    /**
     * Edge states: free edges use the weighted spring, spring edges join a node to its direct
     * parent group, fixed edges to higher ancestors exert nothing, and blocked edges join nodes in
     * different groups.
     */
    private static final byte STATE_FREE = 0;

    private static final byte STATE_SPRING = 1;

    private static final byte STATE_FIXED = 2;

    private static final byte STATE_BLOCKED = 3;

    /**
     * Values of layoutStyle; style 2 is written as a literal in the switches.
     */
    private static final byte LAYOUT_BASIC = 0;

    private static final byte LAYOUT_SIMPLE = 1;

    private static final byte LAYOUT_BLOCKED = 3;

    /**
     * idealEdgeLength^-(attractionExponent+1), used by hierarchy and blocked edges instead of the
     * per-edge weights.
     */
    private double attractionScale;

    /**
     * Compactness-derived factor times idealEdgeLength^-(repulsionExponent+1); the strength of the
     * spring to the parent group before the group's extent ratio is applied.
     */
    private double repulsionScale;

    private int attractionExponent = 1;

    private int edgeMode = 1;

    private int repulsionExponent = 1;

    /**
     * Node placer run by restoreFixedGroups through NodeLayouter and handed to GroupLayouter in
     * mode 2.
     */
    private NodePlacer grouper = new AlignedNodeLayout();

    /**
     * Sets the spring strength to parent groups in initGraph; 0.2 gives the factor 0.011 +
     * 10·0.008 = 0.091.
     */
    private double groupNodeCompactness = 0.2;

    /**
     * Per node index, the index of the nearest fixed ancestor group, or -1; nodes with a value are
     * never active and move with that group.
     */
    private int[] groupParents;

    /**
     * Selects how PreprocessStage treats grouped graphs: 1 fixes top-level groups unless a map
     * exists, 2 wraps the filter in a GroupLayouter, 0 runs the filter directly.
     */
    private byte mode;

    /**
     * Installs PreprocessStage as the stage and sets the router to mirrored; the router returned
     * by getRouter must be an EdgeDistributor, or the cast throws.
     */
    public OrganicLayouter() {
        super.setStage(new PreprocessStage());
        ((EdgeDistributor) getRouter()).setMirrored(true);
    }

    public int getRepulsion() {
        return repulsion;
    }

    /**
     * Accepts 0 to 2; after the check the byte cast loses nothing.
     */
    public void setRepulsion(int repulsion) {
        if(repulsion > REPULSION_QUADRATIC || repulsion < REPULSION_CONSTANT) {
            throw new IllegalArgumentException("Repulsion must lie "
                    + "within [" + REPULSION_CONSTANT + ","
                    + REPULSION_QUADRATIC + "]");
        } else {
            this.repulsion = (byte) repulsion;
        }
    }

    public int getAttraction() {
        return attraction;
    }

    /**
     * Checked against the same bounds as repulsion, since both are used as exponents in the same
     * way.
     */
    public void setAttraction(int attraction) {
        if(attraction > REPULSION_QUADRATIC || attraction < REPULSION_CONSTANT) {
            throw new IllegalArgumentException("Attraction must lie "
                    + "within [" + REPULSION_CONSTANT + ","
                    + REPULSION_QUADRATIC + "]");
        } else {
            this.attraction = (byte) attraction;
        }
    }

    public NodePlacer getGrouper() {
        return grouper;
    }

    public void setGrouper(NodePlacer nodePlacer) {
        this.grouper = nodePlacer;
    }

    public double getGroupNodeCompactness() {
        return groupNodeCompactness;
    }

    public void setGroupNodeCompactness(double groupNodeCompactness) {
        // The negated test also rejects NaN, because every comparison with NaN is false.
        if(!(groupNodeCompactness >= 0 && groupNodeCompactness <= 1)) {
            throw new IllegalArgumentException("GroupNodeCompatcness must lie "
                    + "within [0,1]");
        } else {
            this.groupNodeCompactness = groupNodeCompactness;
        }
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        // Only 0, 1 and 2 pass; the exception message is the rejected value.
        if(mode != 1 && mode != 0 && mode != 2) {
            throw new IllegalArgumentException(Byte.toString(mode));
        } else {
            this.mode = mode;
        }
    }

    public double getMaxDisplacementFactor() {
        return maxDisplacementFactor;
    }

    public void setMaxDisplacementFactor(double maxDisplacement) {
        this.maxDisplacementFactor = maxDisplacement;
    }

    public double getConvergenceThreshold() {
        return convergenceThreshold;
    }

    public void setConvergenceThreshold(double convergenceThreshold) {
        this.convergenceThreshold = convergenceThreshold;
    }

    public void setDeterministic(boolean deterministic) {
        this.deterministic = deterministic;
    }

    public boolean isDeterministic() {
        return deterministic;
    }

    public void setUseGrouping(boolean mode) {
        this.useGrouping = mode;
    }

    public boolean isUseGrouping() {
        return useGrouping;
    }

    public void setGroupForce(double force) {
        this.groupForce = force;
    }

    public double getGroupForce() {
        return groupForce;
    }

    public void setLayoutStyle(byte layoutStyle) {
        this.layoutStyle = layoutStyle;
        // Any style other than 0 also switches the init mode to INIT_ORIGINAL, so moving nodes
        // start from their current centres; calling setInitMode afterwards overrides this.
        if(this.layoutStyle != LAYOUT_BASIC) {
            setInitMode(INIT_ORIGINAL);
        }
    }

    public byte getLayoutStyle() {
        return layoutStyle;
    }

    public void setInitMode(byte initMode) {
        this.initMode = initMode;
    }

    public byte getInitMode() {
        return initMode;
    }

    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public void setIterationFactor(double iterationFactor) {
        this.iterationFactor = iterationFactor;
    }

    public double getIterationFactor() {
        return iterationFactor;
    }

    /**
     * initLayout derives maxStep, the initial steps and all force constants from this value at the
     * start of each run.
     */
    public void setIdealEdgeLength(int idealEdgeLength) {
        this.idealEdgeLength = idealEdgeLength;
    }

    public int getIdealEdgeLength() {
        return (int) idealEdgeLength;
    }

    public void setConsiderNodeSizes(boolean considerNodeSize) {
        this.considerNodeSizes = considerNodeSize;
    }

    public boolean isConsiderNodeSizes() {
        return considerNodeSizes;
    }

    /**
     * Accepts every graph; null and empty graphs are handled by early returns in doLayoutCore and
     * initLayout.
     */
    public boolean canLayoutCore(final LayoutGraph graph) {
        return true;
    }

    public void doLayoutCore(LayoutGraph graph) {
        // Return if there is nothing to layout.
        if(graph == null) {
            return;
        }

        this.graph = graph;
        // Grouped graphs take the initGraph path, which adds hierarchy edges and edge states;
        // other graphs go straight to initLayout and run with no edge states.
        final boolean hasGroups = GroupHierarchy.hasGroupKeys(graph);

        GroupArranger arranger = null;
        if(hasGroups) {
            // Initialize data for the actual layout.
            if(!initGraph(graph)) {
                // initGraph has already undone its graph changes when it fails, and the finally
                // blocks below are not yet entered, so a plain return is enough.
                return;
            }
        } else {
            arranger = new GroupArranger(graph);
            if(isUseGrouping()) {
                arranger.layoutComponents();
            }
            // Initialize data for the actual layout.
            if(!initLayout(graph, null)) {
                // Returning here skips commitPositions; spreadNodes still puts back the nodes that
                // layoutComponents took out.
                if(isUseGrouping()) {
                    arranger.spreadNodes();
                }
                return;
            }
        }

        try {
            Vec3 force = new Vec3();
            long iteration = 0;
            // Example: 100 active nodes with factor 3 give 3·10000 + 2000 = 32000 iterations;
            // smaller graphs still get 10000.
            final long maxIterationCount = Math.max((long) (iterationFactor
                    * squareInt(activeNodes.length) + 20
                    * activeNodes.length), 10000);
            // Compared with totalSpeed, the sum of steps: with threshold 1 and 100 active nodes
            // the loop ends once the steps add up to 100 or less.
            final double convergenceSquareVelocity = convergenceThreshold
                    * convergenceThreshold * activeNodes.length;
            int budget = iterationBudget;

            try {
                while(totalSpeed > convergenceSquareVelocity
                        && iteration < maxIterationCount) {
                    // The mask keeps the seed non-negative, so the modulo inside pickRandomNode
                    // stays within the array.
                    final NodeData nodeData = pickRandomNode((int) (iteration & 0x7fffffffL));

                    // The time and interruption checks run only when the countdown hits zero; once
                    // the limit is passed, iteration is set to the cap, so the loop ends after
                    // finishing this iteration.
                    if(budget-- == 0) {
                        if(timer.getElapsedTime() > timeLimit) {
                            iteration = maxIterationCount;
                        }
                        AlgorithmInterruptedException.checkInterrupted();
                        budget = iterationBudget;
                    }

                    // addRandomForce overwrites the vector rather than adding to it, which
                    // discards the previous iteration's force; in style 1 nodes with fixed false
                    // get no random or centring force, so the vector is zeroed explicitly instead.
                    if(layoutStyle != LAYOUT_SIMPLE || nodeData.fixed) {
                        addRandomForce(nodeData, force);
                        addGroupCenteringForce(nodeData, force);
                        addCenteringForce(nodeData, force);
                    } else {
                        force.dx = 0.0;
                        force.dy = 0.0;
                        force.dz = 0.0;
                    }

                    // The edge methods must run before the repulsion methods: they stamp the node
                    // and chosen neighbours, and repulsion skips stamped nodes.
                    if(useLengthData) {
                        addEdgeForces(nodeData, force);
                        addGroupRepulsion(nodeData, force);
                    } else {
                        addEdgeForcesWithExponent(attraction, nodeData, force);
                        addRepulsionRecursive(repulsion, nodeData, force);
                    }

                    // Only the direction of the force decides the move; its length feeds the
                    // cosine in moveNode and the scale in updateNodePosition.
                    final double forceLength = Math.sqrt(force.dx * force.dx
                            + force.dy * force.dy + force.dz * force.dz);

                    // moveNode compares the new force with the previous one before
                    // updateNodePosition overwrites the previous force, so these two calls cannot
                    // be swapped.
                    moveNode(nodeData, force, forceLength);
                    updateNodePosition(nodeData, force, forceLength);

                    // On grouped graphs the parent group's extent is refreshed after every move,
                    // and the moved node's own radius is eased towards its extent.
                    if(hasGroups) {
                        updateGroupRadius(nodeData);
                        adjustNodeRadius(nodeData);
                    }

                    iteration = iteration + 1l;
                }
            } catch(AlgorithmInterruptedException e) {
                // Keep the positions reached so far.
            } finally {
                // Runs in a finally block, so positions are written on a normal end, on
                // interruption and when another exception leaves the loop.
                commitPositions();
            }
        } finally {
            // Undoes the graph changes made by initGraph or GroupArranger, even when committing
            // the positions failed.
            if(hasGroups) {
                restoreFixedGroups();
            } else if(isUseGrouping()) {
                arranger.spreadNodes();
            }
        }
    }

    private boolean initGraph(final LayoutGraph graph) {
        this.graph = graph;
        if(graph == null) {
            return false;
        }
        this.groupHierarchy = new GroupHierarchy(graph);
        this.edgeList = new ArrayList(500);
        final DataMap2 fixedMap = graph.getDataMap(FIXED_GROUP_NODES_KEY);
        int[] sphereCounts = null;

        // Style 1 needs BFS depths from the sphere-of-action nodes; they are computed here and
        // handed to initLayout, which computes them itself when given null.
        if(layoutStyle == LAYOUT_SIMPLE) {
            sphereCounts = new int[graph.getNodeCount()];
            final AttributeAccessor accessor = Accessors
                    .wrap(sphereCounts);
            BfsLayering.bfsLayersFromMapTo(graph, graph
                    .getDataMap(SPHERE_OF_ACTION_NODES_KEY), accessor);
        }
        groupParents = new int[graph.getNodeCount()];
        final Node root = groupHierarchy.getRoot();
        boolean fixedFound;

        if(fixedMap != null) {
            // The map is only needed when fixed groups can exist; restoreFixedGroups reads it only
            // for hidden edges, which also exist only then.
            groupCenterMap = new HashMap();
        }
        // For each node below a top-level position the ancestor chain is first searched for a
        // fixed group. If one is found the node is tied to it through groupParents; otherwise one
        // temporary edge goes to each ancestor below the root, so a node in group A inside group B
        // gets edges to A and to B.
        for(Segment nodes = graph.nodes(); nodes.hasNext();) {
            final Node node = nodes.getHead();
            groupParents[node.getIndex()] = -1;
            Node ancestor = groupHierarchy.getParent(node);
            if(ancestor != root) {
                fixedFound = false;
                if(fixedMap != null) {
                    while(ancestor != root) {
                        if(fixedMap.contains(ancestor)) {
                            fixedFound = true;
                            break;
                        }
                        ancestor = groupHierarchy.getParent(ancestor);
                    }
                }
                if(!fixedFound) {
                    ancestor = groupHierarchy.getParent(node);
                    while(ancestor != root) {
                        // Temporary edges point from the node to the ancestor; the spring rules
                        // rely on this when they take the group's extent from the edge's target.
                        final Edge edge = graph.createEdge(node, ancestor);
                        edgeList.add(edge);
                        ancestor = groupHierarchy.getParent(ancestor);
                    }
                } else {
                    groupParents[node.getIndex()] = ancestor.getIndex();
                }
            }
            nodes.next();
        }
        // Hide all edges whose end nodes lie inside the same fixed group.
        if(fixedMap != null) {
            fixedEdges = new ArrayList(32);
            Edge edge;
            for(EdgeCursor cursor = graph.edges(); cursor.hasNext();) {
                edge = cursor.currentNode();
                cursor.next();
                final int group = groupParents[edge.getSource().getIndex()];
                if(group >= 0
                        && groupParents[edge.getTarget().getIndex()] == group) {
                    graph.hideEdge(edge);
                    fixedEdges.add(edge);
                }
            }
        }

        // Sized from the edge count after the temporary edges were added; unclassified entries
        // start at 0, which is STATE_FREE. An edge to the direct parent becomes a spring, edges to
        // higher ancestors become fixed.
        nodeStates = new byte[graph.getEdgeCount()];
        for(int i = 0; i < edgeList.size(); i++) {
            final Edge edge = (Edge) edgeList.get(i);
            if(groupHierarchy.getParent(edge.getSource()) == edge.getTarget()) {
                nodeStates[edge.getIndex()] = STATE_SPRING;
            } else {
                nodeStates[edge.getIndex()] = STATE_FIXED;
            }
        }

        Edge edge;
        // Original edges still at STATE_FREE stay free when both ends share a group and become
        // blocked otherwise; the temporary edges were already classified and are left alone.
        for(EdgeCursor cursor = graph.edges(); cursor.hasNext();) {
            edge = cursor.currentNode();
            final int index = edge.getIndex();
            if(nodeStates[index] == STATE_FREE) {
                if(groupHierarchy.isInSameGroup(edge)) {
                    nodeStates[index] = STATE_FREE;
                } else {
                    nodeStates[index] = STATE_BLOCKED;
                }
            }
            cursor.next();
        }

        final double compactness = getGroupNodeCompactness();

        // Compactness 0 uses quadratic attraction with a tiny spring factor; otherwise both
        // exponents are 0 and the factor grows with compactness c, as 0.001 + 0.01c below 0.1 and
        // 0.011 + 10c³ from there on, so 0.5 gives 1.261.
        double baseFactor = 0.3;
        double scaleFactor;

        if(compactness == 0) {
            edgeMode = 0;
            attractionExponent = 2;
            repulsionExponent = 0;
            scaleFactor = 0.001;
        } else {
            if(compactness < 0.1) {
                edgeMode = 1;
                attractionExponent = 0;
                repulsionExponent = 0;
                scaleFactor = 0.001 + 0.01 * compactness;
            } else {
                edgeMode = 1;
                attractionExponent = 0;
                repulsionExponent = 0;
                scaleFactor = 0.011 + compactness * compactness * compactness * 10.0;
            }
        }

        // With exponent 0 and length 80 this is 1/80, and repulsionScale for compactness 0.2 is
        // 0.091/80 ≈ 0.00114.
        attractionScale = Math.pow(idealEdgeLength, -(attractionExponent + 1));
        repulsionScale = scaleFactor
                * Math.pow(idealEdgeLength, -(repulsionExponent + 1));
        // A failed initLayout means nothing moves, so every graph change made above is undone
        // here; doLayoutCore then returns before its finally blocks run.
        if(!initLayout(graph, sphereCounts)) {
            for(int i = 0; i < edgeList.size(); i++) {
                final Edge te = (Edge) edgeList.get(i);
                if(graph.contains(te)) {
                    graph.removeEdge(te);
                }
            }
            edgeList = null;
            groupParents = null;
            nodeStates = null;
            if(groupHierarchy != null) {
                groupHierarchy.dispose();
                groupHierarchy = null;
            }
            if(fixedEdges != null) {
                for(int i = 0; i < fixedEdges.size(); i++) {
                    graph.restoreEdge((Edge) fixedEdges.get(i));
                }
                fixedEdges.clear();
            }
            return false;
        }

        // Kind 0 marks plain nodes and empty groups, kind 1 a movable group holding its direct
        // children, kind 3 a fixed group holding all descendants. Descendants of a fixed group
        // switch to offsets from it and get it as parent, so from here on their px and py are
        // relative.
        for(Segment nodeSeg = graph.nodes(); nodeSeg.hasNext();) {
            final Node node = nodeSeg.getHead();
            final NodeData nd = nodeData[node.getIndex()];
            if(groupHierarchy.isGroup(node)) {
                if(fixedMap == null || !fixedMap.contains(node)) {
                    final app.core.EdgePath childList = groupHierarchy.getChildren(node);
                    if(childList == null || childList.size() == 0) {
                        nd.kind = 0;
                    } else {
                        nd.kind = 1;
                        nd.children = childList;
                    }
                } else {
                    // Keep the position of the fixed group for the later
                    // restoration of bends.
                    groupCenterMap.put(node, graph.getPosition(node));
                    nd.kind = 3;
                    final DoublyLinkedList descendants = groupHierarchy.getDescendants(node);
                    nd.children = descendants;
                    for(ListCell cell = descendants.firstNode(); cell != null; cell = cell.next()) {
                        final Node nodeB = (Node) (cell.getValue());
                        final NodeData ndB = nodeData[nodeB.getIndex()];
                        ndB.parent = nd;
                        // Descendants keep their position relative to the
                        // fixed group.
                        ndB.px = graph.getX(nodeB) - graph.getX(node);
                        ndB.py = graph.getY(nodeB) - graph.getY(node);
                        ndB.pz = 0.0;
                    }
                }
            } else {
                nd.kind = 0;
            }
            // Nodes not claimed by a fixed group point at their direct parent group, which
            // updateGroupRadius and the spring forces read.
            if(nd.parent == null
                    && groupHierarchy.getParent(node) != groupHierarchy
                            .getRoot()) {
                nd.parent = nodeData[groupHierarchy.getParent(node).getIndex()];
            }
            nodeSeg.next();
        }
        // Sets initialExtent and radius of every non-fixed, non-empty group bottom up; the root's
        // own result is discarded.
        computeGroupSize(groupHierarchy, groupHierarchy.getRoot());
        return true;
    }

    /**
     * Estimates a group's radius from its children: size sums 3r² over them, its root mean over
     * children+1 plus 0.9 ideal lengths is spread over the child count, then halved and padded by
     * one ideal length. With two children of radius 10 and length 80: avg √200 ≈ 14.1, 86.1²·2 ≈
     * 14840, root 121.8, half 60.9, result ≈ 140.9. No children yields idealEdgeLength.
     */
    private double computeGroupSize(GroupHierarchy groupHierarchy, Node group) {
        final app.core.EdgePath children = groupHierarchy.getChildren(group);
        double size = 0.0;
        for(ListCell cell = children.firstNode(); cell != null; cell = cell
                .next()) {
            final Node child = (Node) (cell.getValue());
            final NodeData ndChild = nodeData[child.getIndex()];
            double radius;
            // Fixed groups count as leaves: their node-size radius is used and their descendants
            // are not visited.
            if(groupHierarchy.isGroup(child)
                    && !(groupHierarchy.getChildren(child).isEmpty())
                    && ndChild.kind != 3) {
                radius = computeGroupSize(groupHierarchy, child);
                ndChild.initialExtent = radius;
                ndChild.radius = radius;
            } else {
                radius = nodeData[child.getIndex()].radius;
            }
            size += radius * radius * 3.0;
        }
        final double avg = Math.sqrt(size / (children.size() + 1));
        final double sum = square(avg + idealEdgeLength * 0.9) * children.size();
        return Math.sqrt(sum) * 0.5 + idealEdgeLength;
    }

    /**
     * Undoes the hierarchy preparation. It removes the temporary edges, restores the
     * hidden edges and moves their bends by the distance their fixed group travelled, then runs
     * the grouper over the result and drops the per-run group state.
     */
    private void restoreFixedGroups() {
        if(edgeList != null) {
            for(int i = 0; i < edgeList.size(); i++) {
                final Edge te = (Edge) edgeList.get(i);
                if(graph.contains(te)) {
                    graph.removeEdge(te);
                }
            }
        }
        if(fixedEdges != null) {
            for(int i = 0; i < fixedEdges.size(); i++) {
                Edge edge = (Edge) fixedEdges.get(i);
                graph.restoreEdge(edge);
                final EdgePath bendList = graph.getEdgeLayout(edge);
                if(bendList.getPointCount() > 0) {
                    // The source's parent data is taken as the fixed group, and each bend moves by
                    // that group's shift since the run began; a move from (100,50) to (160,20)
                    // shifts every bend by (60,-30).
                    final Node source = nodeData[edge.getSource().getIndex()].parent.node;
                    final Point sourcePos = graph.getPosition(source);
                    final Point oldPos = (Point) groupCenterMap.get(source);
                    final double dx = sourcePos.x - oldPos.x;
                    final double dy = sourcePos.y - oldPos.y;
                    for(int i2 = 0; i2 < bendList.getPointCount(); i2++) {
                        final Point p = bendList.getPoint(i2);
                        bendList.setPoint(i2, p.x + dx, p.y + dy);
                    }
                }
            }
        }
        // Runs after the temporary edges are gone and the hidden edges are back, so the grouper
        // works on the original edge set with the new positions.
        new NodeLayouter(null, grouper).layout(graph);

        // Clearing nodeStates and groupParents matters: a later run on a graph without groups
        // relies on them being null to use the ungrouped force rules.
        edgeList = null;
        groupParents = null;
        nodeStates = null;
        if(groupHierarchy != null) {
            groupHierarchy.dispose();
            groupHierarchy = null;
        }
        fixedEdges = null;
    }

    /**
     * Builds NodeData for every node, fills activeNodes with the nodes that move, initialises the
     * running sums and, when length data applies, the per-edge weights. Returns false when there
     * is nothing to move, and the callers then skip the simulation.
     */
    private boolean initLayout(LayoutGraph graph, int[] sphereDepth) {
        // Return if there is nothing to layout.
        if(graph == null || graph.getNodeCount() < 1) {
            return false;
        }

        this.graph = graph;
        stampCounter = 1;
        timer = new Stopwatch();

        nodeCount = graph.countNodes();
        idealLengthSq = square(idealEdgeLength);

        nodeData = new NodeData[nodeCount];
        iterationBudget = 1 + 100000 / nodeCount;
        groupCenteringWeight = groupForce / (idealEdgeLength * 6);

        attractionConstant = Math.pow(idealEdgeLength, -(attraction + 1));
        repulsionConstant = Math.pow(idealEdgeLength, (repulsion + 1));
        totalSpeed = 0.0;
        totalSpeedSq = 0.0;
        totalDisplacement = new Vec3();
        maxStep = Math.max(FORCE_SCALE * idealEdgeLength, 10.0);

        if(isDeterministic()) {
            random = new SeededRandom(666L);
        } else {
            random = new SeededRandom();
        }

        double minDisplacement;

        // Starting from original positions uses three quarters of the usual initial step, so
        // already placed nodes move less at first: 39 instead of 52 for length 80.
        if(initMode == INIT_ORIGINAL) {
            minDisplacement = Math
                    .max(
                            MIN_EDGE_LENGTH,
                            Math.min(maxDisplacementFactor * idealEdgeLength
                                    * 0.75, maxStep));
        } else {
            minDisplacement = Math.max(MIN_EDGE_LENGTH, Math.min(
                    maxDisplacementFactor * idealEdgeLength, maxStep));
        }

        final DataMap2 sphereMap = graph
                .getDataMap(SPHERE_OF_ACTION_NODES_KEY);
        // Depths are null on the ungrouped path, so in style 1 they are computed here from the
        // same sphere-of-action map.
        if(sphereDepth == null && layoutStyle == LAYOUT_SIMPLE) {
            sphereDepth = new int[nodeCount];
            final AttributeAccessor accessor = Accessors
                    .wrap(sphereDepth);
            BfsLayering.bfsLayersFromMapTo(graph, sphereMap, accessor);
        }

        int activeCount = nodeCount;
        int sphereCount = 0;

        // Counts the active nodes first so activeNodes can be allocated exactly; the creation loop
        // below repeats the same conditions and fills the array from its end.
        switch(getLayoutStyle()) {
            case LAYOUT_BASIC:
                // Style 0 clears all edge layouts and excludes only the nodes held by a fixed
                // group.
                GraphLayoutUtils.resetAllEdgeLayouts(graph);
                if(groupParents != null) {
                    for(int i = 0; i < groupParents.length; i++) {
                        if(groupParents[i] >= 0) {
                            activeCount--;
                        }
                    }
                }
                break;
            case LAYOUT_SIMPLE:
                // Style 1 activates nodes outside fixed groups that are sphere-of-action nodes or
                // lie at depth 0 to 4; a negative depth keeps a node still. Without any
                // sphere-of-action node it returns false.
                GraphLayoutUtils.resetAllEdgeLayouts(graph);
                activeCount = 0;
                for(Segment nodes = graph.nodes(); nodes.hasNext();) {
                    final Node node = nodes.getHead();
                    if(groupParents == null || groupParents[node.getIndex()] < 0) {
                        if(sphereMap.contains(node)) {
                            sphereCount++;
                        }
                        if(sphereMap.contains(node)
                                || (sphereDepth[node.getIndex()] < FIXED_DEGREE_LIMIT && sphereDepth[node
                                        .getIndex()] >= 0)) {
                            activeCount++;
                        }
                    }
                    nodes.next();
                }
                if(sphereCount < 1) {
                    return false;
                }
                break;
            // Style 2 clears only edges touching a sphere-of-action node and activates just those
            // nodes, again excluding fixed-group members.
            case 2:
                activeCount = 0;
                Edge edge;
                for(EdgeCursor cursor = graph.edges(); cursor.hasNext();) {
                    edge = cursor.currentNode();
                    if(sphereMap.contains(edge.getSource())
                            || sphereMap.contains(edge.getTarget())) {
                        GraphLayoutUtils.resetEdgeLayout(graph, edge);
                    }
                    cursor.next();
                }
                for(Segment nodes = graph.nodes(); nodes.hasNext();) {
                    final Node node = nodes.getHead();
                    if(sphereMap.contains(node)
                            && (groupParents == null || groupParents[node
                                    .getIndex()] < 0)) {
                        activeCount++;
                    }
                    nodes.next();
                }
                break;
            default:
                break;
        }

        activeNodes = new NodeData[activeCount];

        for(Segment nodeSeg = graph.nodes(); nodeSeg.hasNext();) {
            final Node node = nodeSeg.getHead();
            NodeData nd;
            switch(layoutStyle) {
                // Sphere-of-action nodes get the full step and fixed true; others get the step
                // divided by depth+2, e.g. 52/3 ≈ 17.3 at depth 1, and keep the depth for the
                // damping in moveNode.
                case LAYOUT_SIMPLE:
                    if(sphereMap.contains(node)) {
                        nd = new NodeData(node, minDisplacement, true,
                                idealEdgeLength, nodeCount, random, graph,
                                initMode);
                        if(groupParents == null || groupParents[node.getIndex()] < 0) {
                            activeNodes[--activeCount] = nd;
                        } else {
                            nd.step = 0;
                        }
                    } else {
                        nd = new NodeData(node, minDisplacement
                                / (sphereDepth[node.getIndex()] + 2), false,
                                idealEdgeLength, nodeCount, random, graph,
                                initMode);
                        nd.depth = sphereDepth[node.getIndex()];
                        if(groupParents == null || groupParents[node.getIndex()] < 0) {
                            if(sphereDepth[node.getIndex()] < FIXED_DEGREE_LIMIT
                                    && sphereDepth[node.getIndex()] >= 0) {
                                activeNodes[--activeCount] = nd;
                            } else {
                                nd.step = 0;
                            }
                        } else {
                            nd.step = 0;
                        }
                    }
                    break;
                case 2:
                    if(sphereMap.contains(node)) {
                        nd = new NodeData(node, minDisplacement, true,
                                idealEdgeLength, nodeCount, random, graph,
                                initMode);
                        if(groupParents == null || groupParents[node.getIndex()] < 0) {
                            activeNodes[--activeCount] = nd;
                        } else {
                            nd.step = 0;
                        }
                    } else {
                        // Non-sphere nodes in style 2 get step 0 and are never picked, so they
                        // stay at their starting positions.
                        nd = new NodeData(node, 0, false, idealEdgeLength,
                                nodeCount, random, graph, initMode);
                    }
                    break;
                case LAYOUT_BASIC:
                default:
                    nd = new NodeData(node, minDisplacement, true,
                            idealEdgeLength, nodeCount, random, graph, initMode);
                    // Members of fixed groups stay inactive with step 0 and a flat pz.
                    if(groupParents == null || groupParents[node.getIndex()] < 0) {
                        activeNodes[--activeCount] = nd;
                    } else {
                        nd.step = 0;
                        nd.pz = 0.0;
                    }
            }

            nodeData[node.getIndex()] = nd;
            nodeSeg.next();
        }

        // Seeds the running sums from the active nodes only; from here on moveNode and
        // updateNodePosition keep them in step with each move.
        for(int i = 0; i < activeNodes.length; i++) {
            final NodeData nd = activeNodes[i];
            totalSpeed += nd.step;
            totalSpeedSq += square(nd.step);
            totalDisplacement.dx += nd.px;
            totalDisplacement.dy += nd.py;
            totalDisplacement.dz += nd.pz;
        }
        // Each active node used one slot by pre-decrement, so a leftover count means the counting
        // and creation switches disagreed.
        if(activeCount > 0) {
            throw new RuntimeException(
                    "Unexpected number of nodes allocated!");
        }

        // Without a length map the exponent-based methods are used, except in style 1, whose
        // computeEdgeLength derives lengths from current positions and so always takes the
        // weighted methods.
        if(graph.getDataMap(EDGE_LENGTH_KEY) == null
                && layoutStyle != LAYOUT_SIMPLE) {
            useLengthData = false;
        } else {
            useLengthData = true;
            double edgeLength;

            edgeAttractionWeights = new double[graph.getEdgeCount()];
            edgeRepulsionWeights = new double[graph.getEdgeCount()];

            Edge edge;
            // Weights are computed after all NodeData exist because computeEdgeLength reads node
            // radii. With attraction 1, repulsion 1 and length 80 the weights are 80⁻² and 80², so
            // the spring l²/6400 minus 6400/l² is zero at l = 80.
            for(EdgeCursor cursor = graph.edges(); cursor.hasNext();) {
                edge = cursor.currentNode();
                edgeLength = computeEdgeLength(edge);
                edgeAttractionWeights[edge.getIndex()] = Math.pow(edgeLength,
                        -(attraction + 1));
                edgeRepulsionWeights[edge.getIndex()] = Math.pow(edgeLength,
                        (repulsion + 1));
                cursor.next();
            }
        }

        // Non-basic styles re-seat connected sphere-of-action nodes at the mean of their
        // neighbours before the first iteration.
        if(getLayoutStyle() != LAYOUT_BASIC) {
            computeGroupCenters();
        }
        return (activeNodes.length > 0);
    }

    /**
     * Seeds a queue with every sphere-of-action node that has a sphere-of-action neighbour, then
     * walks breadth-first through such nodes, setting each one's px and py to the mean of its
     * sphere-of-action neighbours' current positions. Updates happen in place, so later nodes
     * average positions already moved; pz is untouched. Neighbours at (0,0) and (100,40) put the
     * node at (50,20).
     */
    private void computeGroupCenters() {
        final DoublyLinkedList queue = new DoublyLinkedList();
        final AttributeAccessor marker = graph.createNodeMap();
        // TAG1 marks a queued node and TAG2 one already averaged; the marker map is disposed at
        // the end.
        final Object TAG1 = new Object();
        final Object TAG2 = new Object();

        final DataMap2 sphereMap = graph
                .getDataMap(SPHERE_OF_ACTION_NODES_KEY);
        for(Segment nodes = graph.nodes(); nodes.hasNext();) {
            final Node node = nodes.getHead();
            if(sphereMap.contains(node)) {
                for(Segment edges = node.neighbors(); edges.hasNext();) {
                    final Node other = edges.getHead();
                    if(sphereMap.contains(other) && marker.get(other) == null) {
                        marker.set(other, TAG1);
                        queue.addLast(other);
                    }
                    edges.next();
                }
            }
            nodes.next();
        }
        while(!queue.isEmpty()) {
            final Node node = (Node) queue.removeFirst();
            int degree = 0;
            double dx = 0;
            double dy = 0;

            for(Segment edges = node.neighbors(); edges.hasNext();) {
                final Node other = edges.getHead();
                if(marker.get(other) == null && sphereMap.contains(other)) {
                    marker.set(other, TAG1);
                    queue.addLast(other);
                }
                if(sphereMap.contains(other) || marker.get(other) == TAG2) {
                    dx += nodeData[other.getIndex()].px;
                    dy += nodeData[other.getIndex()].py;
                    degree++;
                }
                edges.next();
            }
            if(degree > 0) {
                nodeData[node.getIndex()].px = dx / degree;
                nodeData[node.getIndex()].py = dy / degree;
            }
            marker.set(node, TAG2);
        }
        graph.disposeNodeMap(marker);
    }

    /**
     * Draws without repetition within each round of activeNodes.length iterations: last moves from
     * the end of the array towards 0 as the seed grows, and the drawn node is swapped behind last.
     * With three nodes, seed 0 picks from slots 0–2 and parks the choice in slot 2, seed 1 picks
     * from 0–1, seed 2 takes slot 0, and seed 3 starts over.
     */
    private NodeData pickRandomNode(final int seed) {
        final int last = activeNodes.length - (seed % activeNodes.length) - 1;
        final int index = random.nextInt(last + 1);
        final NodeData node = activeNodes[index];
        activeNodes[index] = activeNodes[last];
        activeNodes[last] = node;
        return node;
    }

    /**
     * Sums the forces a node receives along its edges using the per-edge weights, and stamps the
     * node and every edge neighbour so the repulsion pass skips them. A positive factor pulls
     * towards the neighbour and a negative one pushes away; dividing it by the centre distance
     * gives dx·factor the magnitude factor. A fixed group also gets the hierarchy edges listed for
     * it, measured from group position plus the inner endpoint's offset.
     */
    private void addEdgeForces(NodeData current, Vec3 force) {
        final int nodeIndex = current.node.getIndex();
        double cx = 0.0, cy = 0.0, cz = 0.0;
        double minRepulsion;
        double springForce, length, distance;

        stampCounter++;
        current.stamp = stampCounter;

        if(current.children != null && current.initialExtent > 0.0) {
            // Hierarchy springs get stronger with the ratio of current to initial group extent.
            minRepulsion = Math
                    .pow((current.extent / current.initialExtent), 3)
                    * repulsionScale;
        } else {
            minRepulsion = 0.0;
        }
        // No edge states means an ungrouped run, where every edge uses the weighted
        // spring-minus-repulsion rule.
        final boolean denseGraph = nodeStates == null;

        if(current.kind == 3) {
            //-------------------------------------
            // Attraction along the incoming hierarchy edges of the fixed group.
            //-------------------------------------

            for(ListCell cell = groupHierarchy.getInEdges(current.node)
                    .firstNode(); cell != null; cell = cell.next()) {
                final Edge edge = (Edge) cell.getValue();
                final NodeData ndB = nodeData[edge.getSource().getIndex()];
                final NodeData ndC = nodeData[edge.getTarget().getIndex()];
                double dx;
                double dy;
                double dz;
                ndC.stamp = stampCounter;
                if(ndB.parent != null && ndB.parent.kind == 3) {
                    dx = ndB.parent.px + ndB.px - (current.px + ndC.px);
                    dy = ndB.parent.py + ndB.py - (current.py + ndC.py);
                    dz = ndB.parent.pz + ndB.pz - (current.pz + ndC.pz);
                } else {
                    dx = ndB.px - (current.px + ndC.px);
                    dy = ndB.py - (current.py + ndC.py);
                    dz = ndB.pz - (current.pz + ndC.pz);
                }
                distance = dx * dx + dy * dy + dz * dz;

                // Overlapping endpoints contribute nothing; otherwise the pull is attractionScale
                // times the gap to the power attractionExponent+1, directed along the centre line.
                if(considerNodeSizes) {
                    double factor = 1.0;
                    distance = Math.sqrt(distance);

                    length = distance - (ndB.radius + ndC.radius);
                    if(length <= 0.0) {
                        continue;
                    }
                    factor = attractionScale
                            * Math.pow(length, attractionExponent + 1)
                            / distance;
                    cx += dx * factor;
                    cy += dy * factor;
                    cz += dz * factor;
                } else {
                    // Without node sizes the magnitude is attractionScale times distance to the
                    // power attractionExponent+1, since dx already carries one factor of distance.
                    final double factor = attractionScale
                            * Math.pow(distance, attractionExponent * 0.5);
                    // Spring force is equal in all directions
                    cx += dx * factor;
                    cy += dy * factor;
                    cz += dz * factor;
                }
            }
            //-------------------------------------
            // Attraction along the outgoing hierarchy edges of the fixed group.
            //-------------------------------------

            for(ListCell cell = groupHierarchy.getOutEdges(current.node)
                    .firstNode(); cell != null; cell = cell.next()) {
                final Edge edge = (Edge) cell.getValue();
                final NodeData ndB = nodeData[edge.getTarget().getIndex()];
                final NodeData ndC = nodeData[edge.getSource().getIndex()];
                double dx;
                double dy;
                double dz;
                ndC.stamp = stampCounter;
                if(ndB.parent != null && ndB.parent.kind == 3) {
                    dx = ndB.parent.px + ndB.px - (current.px + ndC.px);
                    dy = ndB.parent.py + ndB.py - (current.py + ndC.py);
                    dz = ndB.parent.pz + ndB.pz - (current.pz + ndC.pz);
                } else {
                    dx = ndB.px - (current.px + ndC.px);
                    dy = ndB.py - (current.py + ndC.py);
                    dz = ndB.pz - (current.pz + ndC.pz);
                }
                distance = dx * dx + dy * dy + dz * dz;
                if(considerNodeSizes) {
                    double factor = 1.0;
                    distance = Math.sqrt(distance);
                    length = distance - (ndB.radius + ndC.radius);
                    if(length <= 0.0) {
                        continue;
                    }
                    factor = attractionScale
                            * Math.pow(length, attractionExponent + 1)
                            / distance;
                    cx += dx * factor;
                    cy += dy * factor;
                    cz += dz * factor;
                } else {
                    final double factor = attractionScale
                            * Math.pow(distance, attractionExponent * 0.5);
                    // Spring force is equal in all directions
                    cx += dx * factor;
                    cy += dy * factor;
                    cz += dz * factor;
                }
            }

        }

        for(Edge edge = current.node.getFirstInEdge(); edge != null; edge = edge
                .getNextIn()) {
            final NodeData ndC = nodeData[edge.getSource().getIndex()];
            double dx;
            double dy;
            double dz;
            // Stamping the neighbour excludes it from addNodeRepulsion, so the node's repulsion
            // towards edge neighbours comes only from this edge term, and none at all for fixed
            // edges.
            ndC.stamp = current.stamp;

            NodeData parent = ndC.parent;
            // A neighbour inside a fixed group stores an offset, so its absolute position is the
            // group position plus that offset.
            if(parent != null && parent.kind == 3) {
                dx = parent.px + ndC.px - current.px;
                dy = parent.py + ndC.py - current.py;
                dz = parent.pz + ndC.pz - current.pz;
            } else {
                dx = ndC.px - current.px;
                dy = ndC.py - current.py;
                dz = ndC.pz - current.pz;
            }
            distance = dx * dx + dy * dy + dz * dz;
            final double sd1 = Math.sqrt(distance);
            // Coinciding endpoints give no direction and are skipped; the gap between node circles
            // is floored at 1e-6, so overlapping nodes get a very strong push.
            if(sd1 != 0.0) {
                if(considerNodeSizes) {
                    length = Math.max(1.0E-6, sd1
                            - (current.radius + ndC.radius));
                } else {
                    length = sd1;
                }
                double factor = 0.0;

                // With attraction 1, repulsion 1 and length 80: at l = 40 the spring is 1600/6400
                // = 0.25 and the repulsion 6400/1600 = 4, so factor −3.75 pushes apart; at l = 160
                // it is 4 − 0.25 = 3.75 and pulls together.
                if(denseGraph || nodeStates[edge.getIndex()] == STATE_FREE) {
                    switch(attraction) {
                        case 0:
                            springForce = length
                                    * edgeAttractionWeights[edge.getIndex()];
                            break;
                        case 1:
                            springForce = length
                                    * length
                                    * edgeAttractionWeights[edge.getIndex()];
                            break;
                        case 2:
                            springForce = length
                                    * length
                                    * length
                                    * edgeAttractionWeights[edge.getIndex()];
                            break;
                        default:
                            springForce = Math.pow(length, attraction + 1)
                                    * edgeAttractionWeights[edge.getIndex()];
                    }
                    switch(repulsion) {
                        case 0:
                            factor = springForce
                                    - (edgeRepulsionWeights[edge.getIndex()] / length);
                            break;
                        case 1:
                            factor = springForce
                                    - (edgeRepulsionWeights[edge.getIndex()] / (length * length));
                            break;
                        case 2:
                            factor = springForce
                                    - (edgeRepulsionWeights[edge.getIndex()] / (length * length * length));
                            break;
                        default:
                            factor = springForce
                                    - (edgeRepulsionWeights[edge.getIndex()] / Math
                                            .pow(length, repulsion + 1));
                    }
                } else {
                    // Spring edges pull towards the parent group with strength scaled by the
                    // group's extent ratio; fixed edges are skipped after stamping; blocked edges
                    // combine the hierarchy attraction with the weighted repulsion.
                    switch(nodeStates[edge.getIndex()]) {
                        case STATE_SPRING:
                            factor = (minRepulsion * Math.pow(sd1,
                                    repulsionExponent + 1));
                            break;
                        case STATE_FIXED:
                            continue;
                        case STATE_BLOCKED:
                            springForce = (attractionScale * Math.pow(sd1,
                                    attractionExponent + 1));
                            switch(repulsion) {
                                case 0:
                                    factor = springForce
                                            - (edgeRepulsionWeights[edge
                                                    .getIndex()] / length);
                                    break;
                                case 1:
                                    factor = springForce
                                            - (edgeRepulsionWeights[edge
                                                    .getIndex()] / (length * length));
                                    break;
                                case 2:
                                    factor = springForce
                                            - (edgeRepulsionWeights[edge
                                                    .getIndex()] / (length
                                                    * length * length));
                                    break;
                                default:
                                    factor = springForce
                                            - (edgeRepulsionWeights[edge
                                                    .getIndex()] / Math.pow(
                                                    length, repulsion + 1));
                            }
                            break;
                        case STATE_FREE:
                        default:
                            factor = 0.0;
                            break;
                    }
                }
                factor /= sd1;
                cx += dx * factor;
                cy += dy * factor;
                cz += dz * factor;
            }
        }

        // Mirrors the in-edge loop with the target as neighbour; for spring edges the strength
        // comes from the target's extent ratio, because temporary edges point from a node to its
        // group.
        for(Edge edge = current.node.getFirstOutEdge(); edge != null; edge = edge
                .getNextOut()) {
            final NodeData rC = nodeData[edge.getTarget().getIndex()];
            double dx;
            double dy;
            double dz;
            rC.stamp = current.stamp;

            NodeData parent = rC.parent;
            if(parent != null && parent.kind == 3) {
                dx = parent.px + rC.px - current.px;
                dy = parent.py + rC.py - current.py;
                dz = parent.pz + rC.pz - current.pz;
            } else {
                dx = rC.px - current.px;
                dy = rC.py - current.py;
                dz = rC.pz - current.pz;
            }
            distance = dx * dx + dy * dy + dz * dz;
            final double sd2 = Math.sqrt(distance);
            if(sd2 != 0.0) {
                if(considerNodeSizes) {
                    length = Math.max(1.0E-6, sd2
                            - (current.radius + rC.radius));
                } else {
                    length = sd2;
                }
                double factor = 0.0;

                if(denseGraph || nodeStates[edge.getIndex()] == STATE_FREE) {
                    switch(attraction) {
                        case 0:
                            springForce = length
                                    * edgeAttractionWeights[edge.getIndex()];
                            break;
                        case 1:
                            springForce = length
                                    * length
                                    * edgeAttractionWeights[edge.getIndex()];
                            break;
                        case 2:
                            springForce = length
                                    * length
                                    * length
                                    * edgeAttractionWeights[edge.getIndex()];
                            break;
                        default:
                            springForce = Math.pow(length, attraction + 1)
                                    * edgeAttractionWeights[edge.getIndex()];
                    }
                    switch(repulsion) {
                        case 0:
                            factor = springForce
                                    - (edgeRepulsionWeights[edge.getIndex()] / length);
                            break;
                        case 1:
                            factor = springForce
                                    - (edgeRepulsionWeights[edge.getIndex()] / (length * length));
                            break;
                        case 2:
                            factor = springForce
                                    - (edgeRepulsionWeights[edge.getIndex()] / (length * length * length));
                            break;
                        default:
                            factor = springForce
                                    - (edgeRepulsionWeights[edge.getIndex()] / Math
                                            .pow(length, repulsion + 1));
                    }
                } else {
                    switch(nodeStates[edge.getIndex()]) {
                        case STATE_SPRING:
                            rC.node.getIndex();
                            // A group grown to 1.2 times its initial extent makes this spring 1.2³
                            // = 1.728 times stronger, pulling its members back in.
                            minRepulsion = (Math.pow((rC.extent / rC.initialExtent),
                                    3) * repulsionScale);
                            factor = minRepulsion
                                    * Math.pow(sd2, repulsionExponent + 1);
                            break;
                        case STATE_FIXED:
                            continue;
                        case STATE_BLOCKED:
                            springForce = (attractionScale * Math.pow(sd2,
                                    attractionExponent + 1));
                            switch(repulsion) {
                                case 0:
                                    factor = springForce
                                            - (edgeRepulsionWeights[edge
                                                    .getIndex()] / length);
                                    break;
                                case 1:
                                    factor = springForce
                                            - (edgeRepulsionWeights[edge
                                                    .getIndex()] / (length * length));
                                    break;
                                case 2:
                                    factor = springForce
                                            - (edgeRepulsionWeights[edge
                                                    .getIndex()] / (length
                                                    * length * length));
                                    break;
                                default:
                                    factor = springForce
                                            - (edgeRepulsionWeights[edge
                                                    .getIndex()] / Math.pow(
                                                    length, repulsion + 1));
                            }
                            break;
                        case STATE_FREE:
                        default:
                            factor = 0.0;
                            break;
                    }
                }
                factor /= sd2;
                cx += dx * factor;
                cy += dy * factor;
                cz += dz * factor;
            }
        }


        // Added to the caller's vector, which already holds the random and centring terms.
        force.dx += cx;
        force.dy += cy;
        force.dz += cz;
    }

    /**
     * For a fixed group, each descendant's offset is briefly turned into an absolute position,
     * stamped like the group and run through addNodeRepulsion, so the repulsion on its members
     * from outside nodes adds to the group's single force. The group node's own repulsion is added
     * last.
     */
    private void addGroupRepulsion(final NodeData current, final Vec3 force) {
        final NodeData ndGroup = current;
        if(ndGroup != null && ndGroup.kind == 3) {
            for(ListCell cell = ndGroup.children.firstNode(); cell != null; cell = cell
                    .next()) {
                final NodeData nd = (nodeData[((Node) (cell.getValue()))
                        .getIndex()]);
                final double pux = nd.px;
                final double puy = nd.py;
                final double puz = nd.pz;
                nd.px += ndGroup.px;
                nd.py += ndGroup.py;
                nd.pz += ndGroup.pz;

                // The group's stamp excludes the group itself and its edge neighbours from this
                // member's pass; fellow members are skipped by the parent test in
                // addNodeRepulsion.
                nd.stamp = ndGroup.stamp;
                addNodeRepulsion(nd, force);
                // The offsets must be restored, because every other method reads a descendant's px
                // as relative to its group.
                nd.px = pux;
                nd.py = puy;
                nd.pz = puz;
            }
        }
        addNodeRepulsion(current, force);
    }

    /**
     * Adds repulsion from every node that does not carry the current stamp and is not held by the
     * same fixed group. The magnitude is repulsionConstant over the gap to the power repulsion+1,
     * the extra distance in the divisor normalising dx. With repulsion 1 and length 80 a gap of 40
     * gives 6400/1600 = 4, a gap of 160 gives 0.25.
     */
    private void addNodeRepulsion(final NodeData current, final Vec3 force) {
        double dx, dy, dz;
        double e1, e2, e3;
        double distance;
        NodeData nd;
        NodeData parent;

        e1 = e2 = e3 = 0.0;

        for(int i = nodeCount - 1; i >= 0; i--) {
            nd = nodeData[i];
            if(nd.stamp == current.stamp) {
                continue;
            }
            parent = nd.parent;
            if(parent != null && parent.kind == 3) {
                // Nodes held by the current fixed group, or by the same fixed group as the current
                // node, are skipped, so a frozen group's members never push on each other or on
                // their group.
                if(parent == current || parent == current.parent) {
                    continue;
                }
                dx = current.px - (parent.px + nd.px);
                dy = current.py - (parent.py + nd.py);
                dz = current.pz - (parent.pz + nd.pz);
            } else {
                dx = current.px - nd.px;
                dy = current.py - nd.py;
                dz = current.pz - nd.pz;
            }
            distance = dx * dx + dy * dy + dz * dz;
            if(distance != 0.0) {
                double factor = 1.0;

                distance = Math.sqrt(distance);
                final double length;
                if(considerNodeSizes) {
                    // The gap between node circles is floored at 1e-6, so overlapping nodes
                    // produce a very large push instead of a division by zero or a sign change.
                    length = Math
                            .max(1.0E-6, distance
                                    - (current.radius + nd.radius));
                } else {
                    length = distance;
                }
                switch(repulsion) {
                    case 0:
                        factor = (repulsionConstant / (length * distance));
                        break;
                    case 1:
                        factor = (repulsionConstant / (length * length * distance));
                        break;
                    case 2:
                        factor = (repulsionConstant / (length * length
                                * length * distance));
                        break;
                    default:
                        factor = (repulsionConstant / (Math.pow(length,
                                repulsion + 1) * distance));
                }
                e1 += dx * factor;
                e2 += dy * factor;
                e3 += dz * factor;
            }
        }
        force.dx += e1;
        force.dy += e2;
        force.dz += e3;
    }

    /**
     * Edge forces used when no length data applies: free edges only pull, with attractionConstant
     * times the distance or gap to the power exponent+1, and hierarchy edges follow their states
     * as in addEdgeForces. Only spring and fixed neighbours are stamped, so other neighbours still
     * get the general repulsion. With exponent 1 and length 80 the pull is (d/80)², equal to the
     * repulsion at d = 80.
     */
    private void addEdgeForcesWithExponent(int exponent,
            NodeData current, Vec3 force) {
        double distance;
        double minRepulsion;
        double length;
        double cx = 0.0;
        double cy = 0.0;
        double cz = 0.0;
        double dx, dy, dz;
        NodeData ndB, ndC;

        stampCounter++;
        current.stamp = stampCounter;
        current.node.getIndex();
        // The in-edge spring strength comes from the current node's own extent ratio, which is
        // computed only for movable groups (kind 1).
        if(current.kind == 1) {
            minRepulsion = Math.pow((current.extent / current.initialExtent),
                    3)
                    * repulsionScale;
        } else {
            minRepulsion = 0.0;
        }
        final boolean hasStates = nodeStates != null;

        // A fixed group gets the same hierarchy-edge attraction as in addEdgeForces, measured from
        // group position plus the inner endpoint's offset.
        if(current.kind == 3) {

            for(ListCell cell = groupHierarchy.getInEdges(current.node)
                    .firstNode(); cell != null; cell = cell.next()) {
                final Edge edge = (Edge) cell.getValue();
                ndB = nodeData[edge.getSource().getIndex()];
                ndC = nodeData[edge.getTarget().getIndex()];

                ndC.stamp = stampCounter;
                if(ndB.parent != null && ndB.parent.kind == 3) {
                    dx = ndB.parent.px + ndB.px - (current.px + ndC.px);
                    dy = ndB.parent.py + ndB.py - (current.py + ndC.py);
                    dz = ndB.parent.pz + ndB.pz - (current.pz + ndC.pz);
                } else {
                    dx = ndB.px - (current.px + ndC.px);
                    dy = ndB.py - (current.py + ndC.py);
                    dz = ndB.pz - (current.pz + ndC.pz);
                }
                distance = dx * dx + dy * dy + dz * dz;

                double factor;
                if(considerNodeSizes) {
                    final double sd = Math.sqrt(distance);
                    length = sd - (ndB.radius + ndC.radius);
                    if(length <= 0.0) {
                        continue;
                    }
                    factor = attractionScale
                            * Math.pow(length, attractionExponent + 1) / sd;
                } else {
                    factor = attractionScale
                            * Math.pow(distance, attractionExponent * 0.5);
                }
                cx += dx * factor;
                cy += dy * factor;
                cz += dz * factor;
            }

            for(ListCell cell = groupHierarchy.getOutEdges(current.node)
                    .firstNode(); cell != null; cell = cell.next()) {
                final Edge edge = (Edge) cell.getValue();
                ndB = nodeData[edge.getTarget().getIndex()];
                ndC = nodeData[edge.getSource().getIndex()];

                ndC.stamp = stampCounter;
                if(ndB.parent != null && ndB.parent.kind == 3) {
                    dx = ndB.parent.px + ndB.px - (current.px + ndC.px);
                    dy = ndB.parent.py + ndB.py - (current.py + ndC.py);
                    dz = ndB.parent.pz + ndB.pz - (current.pz + ndC.pz);
                } else {
                    dx = ndB.px - (current.px + ndC.px);
                    dy = ndB.py - (current.py + ndC.py);
                    dz = ndB.pz - (current.pz + ndC.pz);
                }
                distance = dx * dx + dy * dy + dz * dz;

                double factor;
                if(considerNodeSizes) {
                    final double sd = Math.sqrt(distance);
                    length = sd - (ndB.radius + ndC.radius);
                    if(length <= 0.0) {
                        continue;
                    }
                    factor = attractionScale
                            * Math.pow(length, attractionExponent + 1) / sd;
                } else {
                    factor = attractionScale
                            * Math.pow(distance, attractionExponent * 0.5);
                }
                cx += dx * factor;
                cy += dy * factor;
                cz += dz * factor;
            }
        }

        for(Edge edge = current.node.getFirstInEdge(); edge != null; edge = edge
                .getNextIn()) {
            final int index = edge.getIndex();
            ndC = nodeData[edge.getSource().getIndex()];
            final NodeData parent = ndC.parent;
            if(parent != null && parent.kind == 3) {
                dx = parent.px + ndC.px - current.px;
                dy = parent.py + ndC.py - current.py;
                dz = parent.pz + ndC.pz - current.pz;
            } else {
                dx = ndC.px - current.px;
                dy = ndC.py - current.py;
                dz = ndC.pz - current.pz;
            }
            distance = dx * dx + dy * dy + dz * dz;

            double factor;
            // Spring edges attract with strength growing as distance to the power
            // repulsionExponent+1; fixed edges only stamp; blocked edges use the hierarchy
            // attraction and are skipped when the circles overlap.
            if(hasStates && nodeStates[index] != STATE_FREE) {
                switch(nodeStates[index]) {
                    case STATE_SPRING:
                        ndC.stamp = stampCounter;
                        factor = minRepulsion
                                * Math.pow(distance, repulsionExponent * 0.5);
                        break;
                    case STATE_FIXED:
                        ndC.stamp = stampCounter;
                        continue;
                    case STATE_BLOCKED:
                        if(considerNodeSizes) {
                            final double sd = Math.sqrt(distance);
                            length = sd - (ndC.radius + current.radius);
                            if(length > 0.0) {
                                factor = attractionScale
                                        * Math.pow(length, attractionExponent + 1) / sd;
                                break;
                            }
                            continue;
                        }
                        factor = attractionScale
                                * Math.pow(distance, attractionExponent * 0.5);
                        break;
                    default:
                        continue;
                }
            } else if(considerNodeSizes) {
                final double sd = Math.sqrt(distance);
                length = sd - (ndC.radius + current.radius);
                if(length <= 0.0) {
                    continue;
                }
                switch(exponent) {
                    case 0:
                        factor = length * attractionConstant / sd;
                        break;
                    case 1:
                        factor = length * length * attractionConstant / sd;
                        break;
                    case 2:
                        factor = length * length * length * attractionConstant / sd;
                        break;
                    default:
                        factor = attractionConstant * Math.pow(length, exponent + 1) / sd;
                }
            } else {
                // Without node sizes, factor times dx gives the magnitude attractionConstant times
                // distance to the power exponent+1.
                switch(exponent) {
                    case 0:
                        factor = attractionConstant;
                        break;
                    case 1:
                        factor = attractionConstant * Math.sqrt(distance);
                        break;
                    case 2:
                        factor = attractionConstant * distance;
                        break;
                    default:
                        factor = attractionConstant * Math.pow(distance, exponent * 0.5);
                }
            }

            cx += dx * factor;
            cy += dy * factor;
            cz += dz * factor;
        }

        // Mirror of the in-edge loop; spring edges take their strength from the target group's
        // extent ratio.
        for(Edge edge = current.node.getFirstOutEdge(); edge != null; edge = edge
                .getNextOut()) {
            final int index = edge.getIndex();
            ndC = nodeData[edge.getTarget().getIndex()];
            final NodeData parent = ndC.parent;
            if(parent != null && parent.kind == 3) {
                dx = parent.px + ndC.px - current.px;
                dy = parent.py + ndC.py - current.py;
                dz = parent.pz + ndC.pz - current.pz;
            } else {
                dx = ndC.px - current.px;
                dy = ndC.py - current.py;
                dz = ndC.pz - current.pz;
            }
            distance = dx * dx + dy * dy + dz * dz;

            double factor;
            if(hasStates && nodeStates[index] != STATE_FREE) {
                switch(nodeStates[index]) {
                    case STATE_SPRING:
                        ndC.stamp = stampCounter;
                        factor = Math.pow(ndC.extent / ndC.initialExtent, 3.0)
                                * repulsionScale
                                * Math.pow(distance, repulsionExponent * 0.5);
                        break;
                    case STATE_FIXED:
                        ndC.stamp = stampCounter;
                        continue;
                    case STATE_BLOCKED:
                        if(considerNodeSizes) {
                            final double sd = Math.sqrt(distance);
                            length = sd - (ndC.radius + current.radius);
                            if(length > 0.0) {
                                factor = attractionScale
                                        * Math.pow(length, attractionExponent + 1) / sd;
                                break;
                            }
                            continue;
                        }
                        factor = attractionScale
                                * Math.pow(distance, attractionExponent * 0.5);
                        break;
                    default:
                        continue;
                }
            } else if(considerNodeSizes) {
                final double sd = Math.sqrt(distance);
                length = sd - (ndC.radius + current.radius);
                if(length <= 0.0) {
                    continue;
                }
                switch(exponent) {
                    case 0:
                        factor = length * attractionConstant / sd;
                        break;
                    case 1:
                        factor = length * length * attractionConstant / sd;
                        break;
                    case 2:
                        factor = length * length * length * attractionConstant / sd;
                        break;
                    default:
                        factor = attractionConstant * Math.pow(length, exponent + 1) / sd;
                }
            } else {
                switch(exponent) {
                    case 0:
                        factor = attractionConstant;
                        break;
                    case 1:
                        factor = attractionConstant * Math.sqrt(distance);
                        break;
                    case 2:
                        factor = attractionConstant * distance;
                        break;
                    default:
                        factor = attractionConstant * Math.pow(distance, exponent * 0.5);
                }
            }

            cx += dx * factor;
            cy += dy * factor;
            cz += dz * factor;
        }


        force.dx += cx;
        force.dy += cy;
        force.dz += cz;
    }

    /**
     * The same offset-to-absolute step as addGroupRepulsion, feeding addRepulsionForces with the
     * given exponent.
     */
    private void addRepulsionRecursive(int repulsionExponent,
            NodeData current, Vec3 force) {
        final NodeData ndGroup = current;

        if(ndGroup != null && ndGroup.kind == 3) {
            for(ListCell cell = ndGroup.children.firstNode(); cell != null; cell = cell
                    .next()) {
                final NodeData nd = (nodeData[((Node) (cell.getValue()))
                        .getIndex()]);
                final double pux = nd.px;
                final double puy = nd.py;
                final double puz = nd.pz;
                nd.px += ndGroup.px;
                nd.py += ndGroup.py;
                nd.pz += ndGroup.pz;

                nd.stamp = ndGroup.stamp;
                addRepulsionForces(repulsionExponent, nd, force);
                nd.px = pux;
                nd.py = puy;
                nd.pz = puz;
            }
        }
        addRepulsionForces(repulsionExponent, current, force);
    }

    /**
     * Repulsion for the exponent-based path: the magnitude is repulsionConstant over the gap, or
     * the distance, to the power exponent+1. Overlapping circles get repulsionConstant/1e-8, about
     * 6.4e11 for length 80 and exponent 1.
     */
    private void addRepulsionForces(int repulsionExponent, NodeData current,
            Vec3 force) {
        double dx, dy, dz;
        double f;
        double length;
        double e1, e2, e3;
        double distance;
        NodeData nd;
        NodeData parent;

        e1 = e2 = e3 = 0.0;

        final boolean denseGraph = nodeStates == null;
        for(int i = nodeCount - 1; i >= 0; i--) {
            nd = nodeData[i];
            // Without edge states, stamps are ignored, so edge neighbours repel here too and
            // balance the pure attraction of addEdgeForcesWithExponent; the current node drops out
            // through its zero distance.
            if(denseGraph || nd.stamp != current.stamp) {
                parent = nd.parent;
                if(parent != null && parent.kind == 3) {
                    if(parent == current || parent == current.parent) {
                        continue;
                    }
                    dx = current.px - (parent.px + nd.px);
                    dy = current.py - (parent.py + nd.py);
                    dz = current.pz - (parent.pz + nd.pz);
                } else {
                    dx = current.px - nd.px;
                    dy = current.py - nd.py;
                    dz = current.pz - nd.pz;
                }
                distance = dx * dx + dy * dy + dz * dz;

                if(distance != 0.0) {
                    f = 1.0;
                    if(considerNodeSizes) {
                        final double ds = Math.sqrt(distance);
                        length = ds - (current.radius + nd.radius);
                        if(length <= 0.0) {
                            f = repulsionConstant / (1.0E-8 * ds);
                        } else {
                            switch(repulsionExponent) {
                                case 0:
                                    f = (repulsionConstant / (length * ds));
                                    break;
                                case 1:
                                    f = (repulsionConstant / (length * length * ds));
                                    break;
                                case 2:
                                    f = (repulsionConstant / (length * length
                                            * length * ds));
                                    break;
                                default:
                                    f = (repulsionConstant / (Math.pow(length,
                                            repulsionExponent + 1) * ds));
                            }
                        }

                    } else {

                        // Without node sizes the powers of distance include the normalisation:
                        // exponent 1 divides by d³, giving the magnitude C/d².
                        switch(repulsionExponent) {
                            case 0:
                                f = (repulsionConstant / distance);
                                break;
                            case 1:
                                f = (repulsionConstant / (distance * Math
                                        .sqrt(distance)));
                                break;
                            case 2:
                                f = (repulsionConstant / (distance * distance));
                                break;
                            default:
                                f = (repulsionConstant / Math.pow(distance,
                                        (repulsionExponent + 2) * 0.5));
                        }
                    }
                    e1 += dx * f;
                    e2 += dy * f;
                    e3 += dz * f;
                }
            }
        }
        force.dx += e1;
        force.dy += e2;
        force.dz += e3;
    }

    /**
     * Only the z coordinate is pulled, with weight activeCount / totalSpeedSq, so the pull
     * strengthens as steps shrink: 100 nodes with steps of 10 give 100/10000 = 0.01.
     */
    private void addCenteringForce(NodeData nodeData, Vec3 force) {
        // Pulls the node towards the mean depth of all active nodes.
        final double az = totalDisplacement.dz / activeNodes.length - nodeData.pz;

        force.dz += az * activeNodes.length / totalSpeedSq;
    }

    /**
     * Pulls the node towards the centroid of all active nodes on every axis, with the constant
     * weight groupCenteringWeight.
     */
    private void addGroupCenteringForce(NodeData nodeData, Vec3 force) {
        if(groupCenteringWeight != 0.0) {
            final double ax = totalDisplacement.dx / activeNodes.length
                    - nodeData.px;
            final double ay = totalDisplacement.dy / activeNodes.length
                    - nodeData.py;
            final double az = totalDisplacement.dz / activeNodes.length
                    - nodeData.pz;

            force.dx += ax * groupCenteringWeight;
            force.dy += ay * groupCenteringWeight;
            force.dz += az * groupCenteringWeight;
        }
    }

    /**
     * Assigns, not adds, a uniform jitter of at most 1e-4·(step+2) per axis, ±0.0054 for step 52;
     * this resets the force vector each iteration and separates nodes that start at the same
     * point.
     */
    private void addRandomForce(NodeData nodeData, Vec3 force) {
        // Start with a small random force.
        final double r = EPSILON * (nodeData.step + 2);
        if(r > 0) {
            force.dx = random.nextDoubleInRange(-r, r);
            force.dy = random.nextDoubleInRange(-r, r);
            force.dz = random.nextDoubleInRange(-r, r);
        }
    }

    /**
     * Eases a group's radius towards the smaller of its current and initial extent, ignoring gaps
     * of 10 or less: growing moves a tenth of the way, shrinking a quarter. With target 200,
     * radius 100 becomes 110 and radius 300 becomes 275. Nodes with no initial extent, plain nodes
     * included, are left alone.
     */
    private void adjustNodeRadius(NodeData nodeData) {
        if(nodeData.initialExtent == 0.0) {
            return;
        }
        final double r = Math.min(nodeData.extent, nodeData.initialExtent);
        if(r > 0.0) {
            if(nodeData.radius < r - 10.0) {
                nodeData.radius = (9 * nodeData.radius + r) / 10;
            } else if(nodeData.radius > r + 10.0) {
                nodeData.radius = (3 * nodeData.radius + r) / 4;
            }
        }
    }

    /**
     * The extent is the farthest child reach, centre distance plus child radius, but at least
     * idealEdgeLength + 1; children at 50 and 120 with radius 20 give 140. Only movable groups
     * (kind 1) are updated.
     */
    private void updateGroupRadius(NodeData current) {
        // Recompute the extent of a non-fixed parent group from its children.
        final NodeData parent = current.parent;
        if(parent != null && parent.kind == 1) {
            double radius;
            double d = idealEdgeLength + 1.0;
            for(ListCell cell = parent.children.firstNode(); cell != null; cell = cell
                    .next()) {
                final NodeData nd = nodeData[((Node) cell.getValue()).getIndex()];
                final double dx = parent.px - nd.px;
                final double dy = parent.py - nd.py;
                final double dz = parent.pz - nd.pz;
                radius = Math.sqrt(dx * dx + dy * dy + dz * dz) + nd.radius;
                if(radius > d) {
                    d = radius;
                }
            }
            parent.extent = d;
        }
    }

    /**
     * Adapts the step from how well the new force agrees with the previous one: the cosine is
     * added times 0.45 when its sign matches the previous cosine and times 0.15 otherwise, so
     * steady directions speed up and reversals slow down. Step 10, cosine 0.8 and previous cosine
     * 0.5 give 10.36. The speed sums swap the old step for the new one.
     */
    void moveNode(NodeData nodeData, Vec3 force, double forceLength) {
        // On a node's first pick the previous force is zero, so the cosine is 0 and the step is
        // unchanged; lastDistance starts at EPSILON, which keeps the divisor non-zero.
        if(forceLength != 0.0 && nodeData.lastDistance != 0.0) {
            // Cosine of the angle between the current and the previous force.
            final double improvement = (force.dx * nodeData.lastDx + force.dy
                    * nodeData.lastDy + force.dz * nodeData.lastDz)
                    / (forceLength * nodeData.lastDistance);

            totalSpeedSq -= nodeData.step * nodeData.step;
            totalSpeed -= nodeData.step;

            if((improvement * nodeData.lastSpeed) > 0.0) {
                nodeData.step += improvement * 0.45;
            } else {
                nodeData.step += improvement * 0.15;
            }

            // limit velocity.
            if(nodeData.step > maxStep) {
                nodeData.step = maxStep;
            } else if(nodeData.step < MIN_EDGE_LENGTH) {
                nodeData.step = MIN_EDGE_LENGTH;
            }

            // Style 1 damps nodes with fixed false by depth after clamping, a factor of 0.934 at
            // depth 0 and 0.67 at depth 4, so the step can end below MIN_EDGE_LENGTH.
            if(layoutStyle == LAYOUT_SIMPLE && !nodeData.fixed) {
                nodeData.step *= 1.0 - 0.066 * (nodeData.depth + 1);
            }

            totalSpeed += nodeData.step;
            totalSpeedSq += nodeData.step * nodeData.step;
            nodeData.lastSpeed = improvement;
        }
    }

    /**
     * Moves the node exactly its step along the force direction, whatever the force's size, and
     * stores the force for the next cosine in moveNode. totalDisplacement gets the same move, so
     * the centroid stays current. A zero force leaves the node and its history untouched.
     */
    void updateNodePosition(NodeData nodeData, Vec3 force, double forceLength) {
        // Apply force in direction and velocity of the node.
        if(forceLength > 0.0) {
            final double scale = nodeData.step / forceLength;
            final double mx = (force.dx) * scale;
            nodeData.px += mx;
            totalDisplacement.dx += mx;
            final double my = (force.dy) * scale;
            nodeData.py += my;
            totalDisplacement.dy += my;
            final double mz = (force.dz) * scale;
            nodeData.pz += mz;
            totalDisplacement.dz += mz;

            nodeData.lastDistance = forceLength;
            nodeData.lastDx = force.dx;
            nodeData.lastDy = force.dy;
            nodeData.lastDz = force.dz;
        }
    }

    /**
     * Drops the per-run arrays so the graph and node data can be collected; the group fields are
     * cleared by restoreFixedGroups instead.
     */
    public void clearState() {
        graph = null;
        nodeData = null;
        activeNodes = null;
        edgeRepulsionWeights = null;
        edgeAttractionWeights = null;
    }

    /**
     * Turns fixed-group offsets back into absolute positions, then writes px and py of every node
     * as its centre and drops pz. The offsets are overwritten, so no force method may run after
     * this.
     */
    private void commitPositions() {
        if(groupHierarchy != null) {
            for(ListCell cell = groupHierarchy.getDescendants(
                    groupHierarchy.getRoot()).firstNode(); cell != null; cell = cell
                    .next()) {
                final NodeData node = nodeData[((Node) cell.getValue())
                        .getIndex()];
                final NodeData ndB = node.parent;
                if(ndB != null && ndB.kind == 3) {
                    node.px += ndB.px;
                    node.py += ndB.py;
                    node.pz += ndB.pz;
                }
            }
        }
        for(int i = nodeData.length - 1; i >= 0; i--) {
            final NodeData nd = nodeData[i];
            graph.setCenter(nd.node, nd.px, nd.py);
        }
    }

    private static int squareInt(final int x) {
        return x * x;
    }

    private static double square(final double x) {
        return x * x;
    }

    /**
     * Preferred length of an edge: the mapped value when positive, else idealEdgeLength. In style
     * 1, edges with no sphere-of-action end instead keep 95% of their current coordinate distance
     * plus 1, minus both radii when node sizes count, but at least 1; ends 200 apart with radii 10
     * and 15 give 191 − 25 = 166. It reads nodeData, so all NodeData must exist first.
     */
    private double computeEdgeLength(final Edge edge) {
        double edgeLength = idealEdgeLength;
        final DataMap2 edgeLengths = graph.getDataMap(EDGE_LENGTH_KEY);
        if(edgeLengths != null && edgeLengths.getDouble(edge) > 0) {
            edgeLength = edgeLengths.getDouble(edge);
        }

        if(layoutStyle == LAYOUT_SIMPLE) {
            final DataMap2 sphereMap = graph
                    .getDataMap(SPHERE_OF_ACTION_NODES_KEY);
            if(!sphereMap.contains(edge.getSource())
                    && !sphereMap.contains(edge.getTarget())) {
                final double dx = graph.getX(edge.getSource())
                        - graph.getX(edge.getTarget());
                final double dy = graph.getY(edge.getSource())
                        - graph.getY(edge.getTarget());
                edgeLength = (Math.sqrt(dx * dx + dy * dy) * 0.95) + 1.0;
                if(considerNodeSizes) {
                    edgeLength = Math.max(1.0, edgeLength
                            - (nodeData[edge.getSource().getIndex()].radius + nodeData[edge
                                    .getTarget().getIndex()].radius));
                }
            }
        }
        return edgeLength;
    }

    /**
     * Runs before the core layout and decides how grouped graphs reach the layouter returned by
     * getFilter; with no filter it does nothing.
     */
    private final class PreprocessStage extends AbstractLayoutStage {

        /**
         * Accepts a null graph, a missing filter, or any graph the filter accepts.
         */
        public boolean canLayout(LayoutGraph graph) {
            return graph == null || getFilter() == null
                    || getFilter().accepts(graph);
        }

        public void doLayout(LayoutGraph graph) {
            if(getFilter() != null) {
                if(GroupHierarchy.hasGroupKeys(graph)) {
                    AttributeAccessor nodeMap = null;
                    // The default label comes first but still matches only values other than 1 and
                    // 2, so mode 0 runs the filter directly.
                    switch(OrganicLayouter.this.getMode()) {
                        default:
                            getFilter().process(graph);
                            break;
                        case 2:
                            final GroupLayouter groupLayouter = new GroupLayouter(
                                    getFilter());
                            groupLayouter
                                    .setNodePlacer(OrganicLayouter.this.getGrouper());
                            groupLayouter.applyLayout(graph);
                            break;
                        case 1:
                            // The temporary map marks each child of the root with whether it is a
                            // group, so top-level groups become fixed and top-level plain nodes do
                            // not; a map supplied by the caller is used as given.
                            if(graph.getDataMap(FIXED_GROUP_NODES_KEY) == null) {
                                // Create temporary data map for fixed group nodes
                                nodeMap = graph.createNodeMap();
                                graph.setDataMap(FIXED_GROUP_NODES_KEY, nodeMap);
                                // Check which groups should be fixed during hosted layout
                                final GroupHierarchy h = new GroupHierarchy(
                                        graph);
                                for(ListCell cell = h.getChildren(h.getRoot())
                                        .firstNode(); cell != null; cell = cell
                                        .next()) {
                                    final Node group = (Node) cell.getValue();
                                    nodeMap.set(group, h.isGroup(group));
                                }
                                h.dispose();
                            }

                            getFilter().process(graph);

                            // Only a map created here is removed, so a map supplied by the caller
                            // survives.
                            if(nodeMap != null) {
                                // Dispose temporary data map
                                graph.removeDataMap(FIXED_GROUP_NODES_KEY);
                                graph.disposeNodeMap(nodeMap);
                                nodeMap = null;
                            }
                    }
                } else {
                    getFilter().process(graph);
                }
            }
        }

    }

    /**
     * Per-node simulation state. After initGraph, px, py and pz of fixed-group members are offsets
     * from their group; for all other nodes they are absolute positions in three dimensions.
     */
    static class NodeData {
        public final Node node;

        /**
         * Previous force vector and its length, compared with the next force in moveNode.
         */
        public double lastDx;

        public double lastDy;

        public double lastDz;

        public double lastDistance;

        /**
         * Equals the current stamp while the node is excluded from the repulsion pass.
         */
        public int stamp;

        /**
         * Distance moved per iteration; 0 for nodes that never become active.
         */
        public double step;

        public double px;

        public double py;

        public double pz;

        /**
         * Half the mean of width and height, 22.5 for a 60×30 node; for groups it is replaced by
         * computeGroupSize and then eased by adjustNodeRadius.
         */
        public double radius;

        /**
         * Cosine computed by the previous moveNode; its sign against the next cosine picks the
         * rate of the next step change.
         */
        public double lastSpeed;

        /**
         * True for nodes created with a full step (every node in style 0, sphere-of-action nodes
         * in styles 1 and 2); in style 1 nodes with false get no random or centring force and are
         * damped by depth.
         */
        public final boolean fixed;

        /**
         * BFS layer from the sphere-of-action nodes, set in style 1 only.
         */
        public int depth;

        /**
         * 0 for a plain node or empty group, 1 for a movable group with children, 3 for a fixed
         * group.
         */
        public byte kind;

        /**
         * Data of the enclosing group node, if any.
         */
        public NodeData parent;

        /**
         * Current reach of a group as set by updateGroupRadius; starts at idealEdgeLength through
         * the constructor.
         */
        public double extent;

        /**
         * Reach computed by computeGroupSize; stays 0 for nodes it does not size as groups, which
         * turns adjustNodeRadius off for them.
         */
        public double initialExtent;

        /**
         * Child or descendant nodes of a group node.
         */
        public DoublyLinkedList children;

        /**
         * The extent argument also sizes the initial placement: mode 0 uses a cube of half-width
         * 0.45·extent·√nodeCount, 360 for length 80 and 100 nodes; mode 2 and unknown modes keep
         * the current centre and give nodes with fixed true a random depth within ±0.3·extent.
         */
        NodeData(final Node node, final double step, final boolean fixed,
                final double extent, final int nodeCount,
                final SeededRandom random, final LayoutGraph graph,
                final byte initMode) {
            this.node = node;
            lastDistance = EPSILON;
            this.fixed = fixed;
            this.step = step;
            lastSpeed = 1.0;
            radius = (graph.getWidth(node) + graph.getHeight(node)) / 4;
            this.extent = extent;

            switch(initMode) {
                case INIT_MODE_CONSTANT: {
                    // Random positions within a cube around the origin.
                    final double size = 0.45 * extent * Math.sqrt(nodeCount);
                    px = random.nextDoubleInRange(-size, size);
                    py = random.nextDoubleInRange(-size, size);
                    pz = random.nextDoubleInRange(-size, size);
                }
                    break;
                case INIT_MODE_LINEAR:
                    // Initially positions all nodes in the origin
                    px = py = pz = 0.0;
                    break;
                case INIT_ORIGINAL:
                default:
                {
                    px = (graph.getCenter(node).getX());
                    py = (graph.getCenter(node).getY());
                    if(fixed) {
                        pz = random.nextDoubleInRange(-extent * 0.3, extent * 0.3);
                    } else {
                        // non-fixed nodes stay in the ground plane
                        pz = 0.0;
                    }
                }
            }
        }
    }

    /**
     * Mutable triple used both as the reused force accumulator and as the running sum of active
     * positions.
     */
    static final class Vec3 {
        public double dx;

        public double dy;

        public double dz;
    }

}
