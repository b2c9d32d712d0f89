/*
 * Places labels by building a conflict graph in which each node is one candidate placement of a
 * step and each edge joins two overlapping candidates, weighted by their overlap. initGraph fills
 * workGraph, nodeData, nodeMap and nodeGroup, and every later step reads them. A subclass picks
 * the candidates to keep through computeGroupOrder, and assignGroups commits them. In incremental
 * mode the graph is first split into independent groups, and each group is solved alone. The style
 * picks a row of weights for the cost model, and the prior label model is restored once placement
 * ends.
 */
package app.edge.sampling;

import java.util.HashMap;
import java.util.Map;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.dominators.Connectivity;
import geom.Boundable;
import geom.Point;
import geom.Rectangle2;
import geom.Relaxation;
import geom.Segment;
import app.labellayout.EdgeLabelLayout;
import app.labellayout.LabelCostFunction;
import app.labellayout.LabelPlacement2;
import app.labellayout.LayoutGraph;
import app.labellayout.PlacedLabel;
import app.labellayout.UserDataHolder;
import app.layout.grouping.GroupHierarchy;
import app.util.Accessors;
import app.util.Log;
import app.util.Stopwatch;

/** Superclass for all order optimizers
 * that apply the order to a layout.
 */
public abstract class AbstractAnnealer extends AbstractLabelingAlgorithm
{
    // label styles
    public static final byte STYLE_ORGANIC  = 0;
    public static final byte STYLE_DIRECTED = 1;
    public static final byte STYLE_COMPACT  = 2;
    public static final byte STYLE_RADIAL   = 3;
    /**
     * Styles 0 to 3 also index rows of PARAMETERS; STYLE_FIXED has no row, and the paths here that
     * read the table (createSolver, updateWeight, applyLayout, applyBend) are skipped for it.
     */
    public static final byte STYLE_FIXED    = 4;

    /**
     * Per conflict edge, the overlap ratio of the two label boxes, written by updateWeight while
     * conflicts are built.
     */
    DataMap edgeWeights;

    // weights of the cost model, one row per style (organic, directed, compact, radial)
    private static final double[][] PARAMETERS = {
        {5.0, 1.0, 1.0, 8.0, 3.0, 5.0, 2.0, 0.0},
        {5.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 0.0},
        {1.0, 1.0, 1.0, 8.0, 3.0, 1.0, 1.0, 0.0},
        {1.0, 5.0, 1.0, 1.0, 1.0, 1.0, 0.0, 0.0}
    };

    // offsets for parameter array
    private static final byte COLUMN_SCALE = 0;
    /**
     * Column indices into one PARAMETERS row; createSolver maps each to a model weight, and
     * getEdgeWeight reads column 2, which is 1.0 in all four rows.
     */
    private static final byte COLUMN_MIN_DISTANCE = 1;
    private static final byte COLUMN_MAX_DISTANCE = 2;
    private static final byte COLUMN_STEPS = 3;
    private static final byte COLUMN_WEIGHT = 4;
    private static final byte COLUMN_LIMIT = 5;
    private static final byte COLUMN_OFFSET = 6;
    private static final byte COLUMN_PADDING = 7;

    /**
     * style and incremental stay coupled through setStyle, so the defaults (organic, incremental)
     * match what setStyle(STYLE_ORGANIC) would give.
     */
    private byte  style = STYLE_ORGANIC;
    private boolean incremental = true;
    private GroupHierarchy fixedFilter = null;

    /** Returns the current label style
     */
    public byte getStyle()
    {
        return style;
    }

    /** Sets the specified style for labels.
     *
     * @param style the style
     */
    public void setStyle(byte style)
    {
        // incremental is rewritten on every call: only the fixed style turns group-wise solving
        // off.
        this.style = style;
        if (style == STYLE_FIXED) incremental = false;
        else incremental = true;
    }

    /** label information */
    protected LayoutGraph inputGraph;

    /** work copy for solving */
    protected Graph workGraph;

    /** mapping of attributes to nodes and back */
    protected AttributeAccessor nodeData;
    /**
     * Maps each PlacedLabel to its conflict-graph node; filled by addNodes and read to turn labels
     * back into nodes.
     */
    protected Map nodeMap;

    /** index of the step each node belongs to */
    protected AttributeAccessor nodeGroup;


    /** places the labels */
    void placeLabels(LayoutGraph graph, Step[] steps)
    {
        // Stored so buildConflictGraph can read the layout; cleared again once placement ends.
        this.inputGraph = graph;
        nodeMap = new HashMap();

        // Nodes that this hierarchy reports as groups are ignored by applyLayout.
        fixedFilter = new GroupHierarchy(graph);
        // The current model is saved because createSolver wraps it as an extra term; the finally
        // block puts it back even when solving throws.
        LabelCostFunction labelModel = getLabelModel();
        try {
            if (style != STYLE_FIXED) setLabelModel(createSolver(steps));

            // Must run after the solver is set, since building conflicts calls applyLayout and
            // applyBend, which cast getLabelModel() to EnergyModel.
            initGraph(steps);

            if (incremental) {
                NodeGroup[] groups = buildGroups(steps);
                for (int i = 0; i < groups.length; i++) {
                    // Leaves only this group's nodes and edges visible in workGraph before it is
                    // solved.
                    groups[i].restore();

                    // Re-numbers nodeGroup so indices match groupSteps, because computeGroupOrder
                    // and assignGroups index the step array with them.
                    groups[i].assignIndices();

                    Step[] groupSteps = groups[i].getLayouters();

                    assignGroups(groupSteps, computeGroupOrder(groupSteps));
                }
            }
            else {
                assignGroups(steps, computeGroupOrder(steps));
            }

            workGraph.clear();
            this.inputGraph = null;
        } finally {
            setLabelModel(labelModel);
        }
    }

    // refines the placed labels, the step size grows with the graph size
    void refineLabels(LayoutGraph graph, DataMap2 labels, int extraCount)
    {
        LabelingSolver generator = new LabelingSolver();
        // Example: 800 nodes, 300 edges and no extras give 1100, which is above 1000 and below
        // 5000, so the step size is 10.0.
        int size = graph.nodeCount() + graph.edgeCount() + extraCount;
        if (size > 5000) {
            generator.setStepSize(20.0);
        } else if (size > 1000) {
            generator.setStepSize(10.0);
        } else {
            generator.setStepSize(5.0);
        }
        generator.setMaxDistance(35.0);
        generator.setMinDistance(5.0);
        generator.setAvoidNodes(true);
        generator.setAvoidEdges(true);
        // Free placement only for the organic and fixed styles; all other styles keep it off.
        generator.setFreePlacement(style == STYLE_ORGANIC || style == STYLE_FIXED);
        generator.generate(graph, labels);
    }

    // builds the conflict graph for the steps
    void initGraph(Step[] steps)
    {
        // A fresh graph on each call, so the accessors and the weight map belong to this run only.
        workGraph = new Graph();
        edgeWeights = workGraph.createDataMap();
        nodeData = workGraph.createAccessor();
        nodeGroup = workGraph.createAccessor();
        addNodes(steps);
        buildConflictGraph();
    }

    /** reduce the graph size to groups and place the res of
     * each group individually */
    private NodeGroup[] buildGroups(Step[] steps)
    {
        // One anchor node per step, marked visited so the loops below skip anchors and treat only
        // label candidates.
        AttributeAccessor visited = workGraph.createAccessor();
        Node[] anchors = new Node[steps.length];
        for (int i = 0; i < steps.length; i++) {
            anchors[i] = workGraph.createNode();
            visited.setBool(anchors[i], true);
        }

        app.core.Segment segment = workGraph.nodes();
        while (segment.hasNext()) {
            Node node = segment.getHead();

            if (!visited.contains(node)) {

                // add connection to current group
                int index = nodeGroup.getIndex(node);
                // Linking each candidate to its step's anchor puts all candidates of one step into
                // one component; conflict edges then merge the components of steps whose
                // candidates overlap.
                workGraph.createEdge(anchors[index], node);
            }

            segment.next();
        }

        // Sized by the node count that includes the anchors, since components are labelled over
        // the whole graph.
        AttributeAccessor componentOf = Accessors.ofInts(new int[workGraph.nodeCount()]);
        int componentCount = Connectivity.labelComponents(workGraph, componentOf);

        // An anchor whose step has no candidates forms a component of its own, which yields a
        // group with no nodes and no steps.
        NodeGroup[] groups = new NodeGroup[componentCount];
        for (int i = 0; i < componentCount; i++) {
            groups[i] = new NodeGroup();
        }

        // map of  labelIndex -> component index
        int[] groupOf = new int[steps.length];

        segment = workGraph.nodes();
        while (segment.hasNext()) {
            Node node = segment.getHead();

            if (visited.contains(node)) {
                segment.next();
                continue;
            }

            int component = componentOf.getIndex(node);
            // Every candidate of a step lies in the same component, so writing it once per
            // candidate stores one value.
            groupOf[nodeGroup.getIndex(node)] = component;

            groups[component].addNode(node);
            // Anchor edges point out of anchors, and anchors are skipped here, so only conflict
            // edges are gathered into the group.
            EdgeCursor cursor = node.outEdges();
            while (cursor.hasNext()) {
                Edge edge = cursor.currentNode();

                // keep connections inside the component
                if (componentOf.getIndex(edge.getTarget()) == component) {
                    groups[component].addEdge(edge);
                }

                cursor.next();
            }

            segment.next();
        }

        workGraph.removeAccessor(visited);

        // add layouters
        for (int i = 0; i < steps.length; i++) {
            // Steps join a group in ascending order, which fixes the index order used by
            // assignIndices.
            groups[groupOf[i]].addLayouter(steps[i]);
        }

        // remove the anchor nodes
        for (int i = 0; i < anchors.length; i++) {
            // Anchors are removed only after the groups have recorded their own nodes and edges.
            workGraph.removeNode(anchors[i]);
        }

        return groups;
    }

    // computes the processing order
    abstract EdgePath computeGroupOrder(Step[] steps);

    // commits the selected labels and finishes the remaining steps
    void assignGroups(Step[] steps, EdgePath order)
    {
        // Each node on the path is one chosen candidate: it is committed and its step is marked
        // applied.
        app.core.Segment policy = order.nodeSegment();
        while (policy.hasNext()) {
            Node next = policy.getHead();

            Step step = steps[nodeGroup.getIndex(next)];
            ((PlacedLabel)nodeData.get(next)).commit();
            step.setApplied(true);

            policy.next();
        }

        // Steps that received no committed candidate fall back to their own finish.
        for (int i = 0; i < steps.length; i++) {
            if (!steps[i].isApplied()) steps[i].finish();
        }
    }

    // converts the steps to a graph representation
    void addNodes(Step[] steps)
    {
        // add nodes with positions to conflict graph
        for (int i = 0; i < steps.length; i++) {
            // One conflict node per candidate, tagged with the step's position i so candidates can
            // be traced back to their step.
            DoublyLinkedList results = steps[i].getResults();

            // A step without results adds no nodes and can only end through finish in
            // assignGroups.
            if (results == null) continue;

            Cursor cursor = results.cursor();
            while (cursor.hasNext()) {
                PlacedLabel label = (PlacedLabel)cursor.current();

                Node node = workGraph.createNode();
                nodeData.set(node, label);
                nodeMap.put(label, node);
                nodeGroup.setIndex(node, i);

                cursor.next();
            }
        }
    }

    /** fills the graph with conflicts */
    protected void buildConflictGraph()
    {
        Stopwatch timer = new Stopwatch();
        Log.log(this, "create edges in conflict graph");

        addConflicts(inputGraph);
        Log.log(this, "Time: " + timer);
    }

    /** adds the slack values to each label */
    protected AttributeAccessor computeSlacks()
    {
        AttributeAccessor slacks = workGraph.createAccessor();
        app.core.Segment segment = workGraph.nodes();
        while (segment.hasNext()) {
            Node node = segment.getHead();
            PlacedLabel label = (PlacedLabel)nodeData.get(node);

            // Slack is the label's cost minus its total offset, one value per candidate node.
            slacks.setDouble(node, computeCost(label) - label.getTotalOffset());

            segment.next();
        }
        return slacks;
    }

    // adds overlaps
    private void addConflicts(LayoutGraph graph)
    {
        // Collects layout nodes, edge segments and label boxes as entries; relax then reports
        // pairs of entries back to ConflictComparator.report, which turns them into edges or cost
        // terms.
        DoublyLinkedList entries = new DoublyLinkedList();

        // add nodes
        app.core.Segment segment = graph.nodes();
        while (segment.hasNext()) {
            Node node = segment.getHead();

            entries.add(new ConflictEntry(node, graph.getNodeBoundable(node), ConflictEntry.TYPE_NODE));

            segment.next();
        }

        // add edge segments
        EdgeCursor edges = graph.edgeCursor();
        while (edges.hasNext()) {
            Edge edge = edges.currentNode();

            Cursor cursor = graph.getBendPath(edge).pointCursor();

            // The first bend point opens the first segment, so a path of three points yields two
            // segments; the path must have at least one point.
            Point last = (Point)cursor.current();
            cursor.next();
            while (cursor.hasNext()) {
                Point point = (Point)cursor.current();
                entries.add(new ConflictEntry(edge, new Segment(last, point), ConflictEntry.TYPE_EDGE));

                last = point;
                cursor.next();
            }

            edges.next();
        }

        // add labels
        app.core.Segment labels = workGraph.nodes();
        while (labels.hasNext()) {
            PlacedLabel label = (PlacedLabel)nodeData.get(labels.getHead());
            UserDataHolder model = label.getModel();
            // The owning edge or node becomes the entry key, so the comparator can ignore a label
            // touching its own owner; labels of any other model get a null key.
            if (model instanceof EdgeLabelLayout) {
                Edge edge = graph.findEdge((EdgeLabelLayout)model);
                entries.add(new ConflictEntry(edge, label, ConflictEntry.TYPE_LABEL));
            } else if (model instanceof LabelPlacement2) {
                Node node = graph.findNode((LabelPlacement2)model);
                entries.add(new ConflictEntry(node, label, ConflictEntry.TYPE_LABEL));
            } else {
                entries.add(new ConflictEntry(null, label, ConflictEntry.TYPE_LABEL));
            }

            labels.next();
        }

        // add conflicts
        Relaxation.relax(entries, new ConflictComparator());
    }

    double getEdgeWeight()
    {
        return PARAMETERS[style][COLUMN_MAX_DISTANCE];
    }

    // creates the cost model for the current style
    LabelCostFunction createSolver(Step[] steps)
    {
        // The cost model is built over the steps and the input layout, and each weight is taken
        // from the row of the current style.
        EnergyModel model = new EnergyModel(steps, inputGraph);

        model.setCrossingWeight(PARAMETERS[style][COLUMN_SCALE]);
        model.setBendWeight(PARAMETERS[style][COLUMN_MIN_DISTANCE]);
        model.setAngleWeight(PARAMETERS[style][COLUMN_WEIGHT]);
        model.setLengthWeight(PARAMETERS[style][COLUMN_STEPS]);
        model.setLabelWeight(PARAMETERS[style][COLUMN_LIMIT]);
        model.setSpreadWeight(PARAMETERS[style][COLUMN_OFFSET]);
        // Still returns the model saved in placeLabels, because setLabelModel is called only after
        // this method returns.
        model.setExtraTerm(getLabelModel());
        model.setNodeWeight(PARAMETERS[style][COLUMN_PADDING]);

        return model;
    }

    // hook for subclasses
    protected void updateWeight(PlacedLabel label1, PlacedLabel label2, Edge edge)
    {
        if (style == STYLE_FIXED) return;

        // The conflict edge weight is the overlap ratio of the two boxes, later scaled by
        // getEdgeWeight in the annealer's cost.
        double overlap = LabelCostCalculator.overlapRatio(label1.getBox(), label2.getBox());
        edgeWeights.setWeight(edge, overlap);
    }

    // hook for subclasses
    protected void applyLayout(PlacedLabel label, Node node, Rectangle2 layout)
    {
        if (style == STYLE_FIXED) return;
        // Overlaps with nodes that fixedFilter reports as groups add no crossing cost.
        if (fixedFilter != null && fixedFilter.isGroup(node)) return;

        ((EnergyModel)getLabelModel()).accumulateCrossing(label, node, layout);
    }

    // hook for subclasses
    protected void applyBend(PlacedLabel label, Edge edge, Segment segment)
    {
        if (style == STYLE_FIXED) return;

        ((EnergyModel)getLabelModel()).accumulateSpacing(label, edge, segment);
    }

    /** Callback for <code>Relaxation</code> */
    class ConflictComparator implements Relaxation.RelaxationCallback
    {
        /**
         * Only pairs that include a label matter: label to label creates a weighted conflict edge,
         * while label to node and label to edge segment add cost to the model. Pairs of two
         * non-labels are ignored.
         */
        public void report(Object o, Object o1)
        {
            ConflictEntry c1 = (ConflictEntry)o;
            ConflictEntry c2 = (ConflictEntry)o1;

            ConflictEntry conflict = null;
            ConflictEntry other = null;
            if (c1.getType() == ConflictEntry.TYPE_LABEL) {
                conflict = c1;
                other = c2;
            } else if (c2.getType() == ConflictEntry.TYPE_LABEL) {
                conflict = c2;
                other = c1;
            }

            if (conflict != null) {
                PlacedLabel label1 = conflict.getNode();

                if (other.getType() == ConflictEntry.TYPE_NODE) {
                    // Labels with a null key, or a node that owns the label, add no crossing cost.
                    if (conflict.getKey() != null && conflict.getKey() != other.getKey()) {
                        applyLayout(label1, (Node)other.getKey(), other.getBounds());
                    }
                } else if (other.getType() == ConflictEntry.TYPE_LABEL) {
                    PlacedLabel label2 = other.getNode();

                    Node node1 = (Node)nodeMap.get(label1);
                    Node node2 = (Node)nodeMap.get(label2);

                    // Created even when both labels belong to the same step; the annealer skips
                    // same-step neighbours when it counts cost.
                    Edge edge = workGraph.createEdge(node1, node2);

                    updateWeight(label1, label2, edge);
                } else {
                    // Segments of the label's own edge are skipped the same way as its own node.
                    if (conflict.getKey() != null && conflict.getKey() != other.getKey()) {
                        applyBend(label1, (Edge)other.getKey(), (Segment)other.getValue());
                    }
                }
            }
        }
    }

    /** a node, edge segment or label taking part in the overlap search */
    class ConflictEntry implements Boundable
    {
        static final byte TYPE_NODE = 0;
        static final byte TYPE_EDGE = 1;
        static final byte TYPE_LABEL = 2;

        /**
         * Set only for label entries; node and edge entries keep it null.
         */
        private PlacedLabel node;
        private Object key;

        // the bounds of the node, edge segment or label
        private Boundable value;
        private byte type;


        public ConflictEntry(Object key, Boundable value, byte type)
        {
            this.key = key;
            this.value = value;
            this.type = type;
            node = null;
        }

        public ConflictEntry(Object key, PlacedLabel node, byte type)
        {
            this.key = key;
            this.node = node;
            // A label entry's bounds come from the label box taken at construction time.
            this.value = node.getBox();
            this.type = type;
        }

        public Object getKey()
        {
            return key;
        }

        public Boundable getValue()
        {
            return value;
        }

        public byte getType()
        {
            return type;
        }

        public PlacedLabel getNode()
        {
            return node;
        }

        public Rectangle2 getBounds()
        {
            return value.getBounds();
        }
    }

    /** static members of a group */
    class NodeGroup
    {

        /**
         * A group's conflict nodes, the edges inside it and its steps, kept so restore can bring
         * them back after other groups are detached.
         */
        private EdgePath nodes = new EdgePath();
        private EdgeList edges = new EdgeList();
        private DoublyLinkedList groupNodes = new DoublyLinkedList();

        public NodeGroup() {}

        public void addNode(Node node)
        {
            nodes.add(node);
        }

        public void addEdge(Edge edge)
        {
            edges.add(edge);
        }

        public void addLayouter(Step step)
        {
            groupNodes.add(step);
        }

        public String toString()
        {
            Step[] steps = getLayouters();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < steps.length; i++) {
                buffer.append(steps[i].toString() + "\n");
            }

            return buffer.toString();
        }

        public Step[] getLayouters()
        {
            // Steps come back in the order they were added, which matches the indices
            // assignIndices hands out.
            Step[] steps = new Step[groupNodes.size()];
            int count = 0;
            Cursor cursor = groupNodes.cursor();
            while (cursor.hasNext()) {
                steps[count++] = (Step)cursor.current();
                cursor.next();
            }

            return steps;
        }

        public void assignIndices()
        {
            int index = 0;
            Cursor cursor = groupNodes.cursor();
            while (cursor.hasNext()) {
                DoublyLinkedList results = ((Step)cursor.current()).getResults();
                // A step with null results still takes an index, so step positions line up with
                // getLayouters.
                Cursor inner = results == null ? new DoublyLinkedList().cursor() : results.cursor();
                while (inner.hasNext()) {
                    PlacedLabel label = (PlacedLabel)inner.current();
                    Node node = (Node)nodeMap.get(label);
                    nodeGroup.setIndex(node, index);

                    inner.next();
                }
                index++;

                cursor.next();
            }
        }

        public void restore()
        {
            app.core.Segment segment = workGraph.nodes();
            while (segment.hasNext()) {
                // Every node is detached first, so nodes of earlier groups are hidden as well.
                workGraph.detachNode(segment.getHead());
                segment.next();
            }

            segment = nodes.nodeSegment();
            while (segment.hasNext()) {
                // Nodes are restored before edges, since an edge needs both end nodes present.
                workGraph.restoreNode(segment.getHead());
                segment.next();
            }

            EdgeCursor cursor = edges.nodeCursor();
            while (cursor.hasNext()) {
                workGraph.restoreEdge(cursor.currentNode());
                cursor.next();
            }
        }

    }


}
