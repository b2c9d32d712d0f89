/*
 * Splits edges at dummy nodes, fixes the order and side of the edges at each node, places their
 * ports, and then rejoins the split edges. route first walks the layers, recording each node's
 * layer and position and splitting the edges its edge style lists. Then, for every node whose port
 * mode is 0, 12 or 13, it sorts the in-edges and the out-edges and refines each set with
 * sortBySide and assignSides. It files each edge into a PortConstraintTable distributor and spaces
 * the ports along the four sides. setGraph and setMapper must be called first, as route uses both
 * fields.
 */
package layout.hierarchic.sequencing;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Orders the edges at each node and distributes their ports over the node's
 * sides. Edges that need a same-layer detour are temporarily split at dummy
 * nodes, which are removed again at the end.
 */
public class EdgeOrderer implements Stage
{
    private SameLayerEdgeSupport graph;
    private EdgeRouter mapper;
    /**
     * Default ratio of a side's end margin to the spacing between its ports, used by lookupWeight
     * when a node has no port settings.
     */
    private double weight = 0.5;

    void setGraph(SameLayerEdgeSupport graph)
    {
        this.graph = graph;
    }

    void setMapper(EdgeRouter m)
    {
        this.mapper = m;
    }

    public void route(LayoutGraph layoutGraph, EntrySet entries,
                            LayoutDataProvider dat, SequenceGraphOps ops)
    {
        graph.getEdgeList();
        List nodes = new ArrayList(64);

        // Total of every node's getNodeCount; half of it reserves room for dummy nodes below.
        int count = 0;
        Segment handle = layoutGraph.getNodes();

        while (handle.hasNext())
        {
            count += dat.getEdgeStyle(handle.getHead()).getNodeCount();
            handle.next();
        }

        // Dummies are indexed from rightside upward, and count / 2 slots are reserved for them,
        // one per split edge. edges[index - rightside] maps a dummy back to the edge it splits.
        int[] layers = new int[layoutGraph.getNodeCount() + count / 2];
        int[] positions = new int[layoutGraph.getNodeCount() + count / 2];
        int rightside = layoutGraph.getNodeCount();
        Edge[] edges = new Edge[count / 2];

        // Lower bound for the bags array: at least 2, raised to the largest in- or out-degree
        // seen, including degrees changed by splitting.
        int required = 2;

        for (int layerIdx = 0; layerIdx < entries.getSize(); layerIdx++)
        {
            Group group = entries.getEntry(layerIdx);
            int pos = 0;
            ListCell cell = group.getNodes().firstNode();

            while (cell != null)
            {
                Node node = (Node) cell.getData();
                layers[node.index()] = layerIdx;
                positions[node.index()] = pos;
                LayoutContext style = dat.getEdgeStyle(node);

                if (style.getNodeCount() > 0)
                {
                    for (ListCell cl = style.getNodeLocations();
                            cl != null; cl = cl.next())
                    {
                        Edge edge = (Edge) cl.getData();

                        // Each listed edge is split once, when the walk reaches its source node.
                        if (edge.getSource() == node)
                        {
                            Node another = layoutGraph.createNode();
                            SequenceItem mediator = dat.getNodeData(edge);
                            nodes.add(another);
                            int curdegree;

                            // curdegree reads the target's in-degree for anchored items and its
                            // out-degree otherwise, never less than the current required.
                            if (mediator.isAnchored())
                            {
                                ops.createEdgeBetween(another, node, edge, false, true);
                                ops.connectNodes(another, edge.getTarget(), edge, false, true);
                                curdegree = required > edge.getTarget().getInDegree() ? required
                                        : edge.getTarget().getInDegree();
                            }
                            else
                            {
                                ops.connectNodes(node, another, edge, true, false);
                                ops.createEdgeBetween(edge.getTarget(), another, edge, true, false);
                                curdegree = required > edge.getTarget().getOutDegree() ? required
                                        : edge.getTarget().getOutDegree();
                            }

                            required = 2 > curdegree ? 2 : curdegree;
                            // A dummy is marked by position -1 and layer -(layerIdx + 1). Source
                            // layer 0 thus becomes -1, which never clashes with real layer
                            // indices, all of which are 0 or more.
                            positions[another.index()] = -1;
                            layers[another.index()] = -(layerIdx + 1);
                            edges[another.index() - rightside] = edge;
                        }
                    }
                }

                // Grows required to this node's larger degree; e.g. in-degree 5 and out-degree 3
                // with required 4 give 5.
                required = required > (node.getInDegree() > node.getOutDegree() ? node.getInDegree() 
                         : node.getOutDegree()) ? required : (node.getInDegree() > node.getOutDegree() ? node.getInDegree() : node.getOutDegree());
                cell = cell.next();
                pos++;
            }
        }

        // Per-edge arrays, created after splitting so they cover the new edges. sides and orders
        // serve out-edges at their source, idirsides and idirorders in-edges at their target.
        // route writes sides -1, 0 or 1 and orders from 1 up, and sortBySide treats order 0 as not
        // ordered.
        byte[] sides = new byte[layoutGraph.getEdgeCount()];
        byte[] idirsides = new byte[layoutGraph.getEdgeCount()];
        int[] orders = new int[layoutGraph.getEdgeCount()];
        int[] idirorders = new int[layoutGraph.getEdgeCount()];
        // In-edges use highcmp, midcmp2 and botcmp; out-edges use leftcmp, midcmp and botcmp2.
        NodeOrdering orderer = NodeOrdering.create(layoutGraph, entries,
            dat, layers, positions, sides, orders,
            idirsides, idirorders, (byte) 1, (byte) 0);
        Comparator leftcmp = orderer.leftComparator(true);
        Comparator highcmp = orderer.leftComparator(false);
        Comparator midcmp = orderer.chainComparator(true);
        Comparator midcmp2 = orderer.chainComparator(false);
        orderer = NodeOrdering.createFromArrays(layers, positions, sides, orders,
            idirsides, idirorders, (byte) 3, (byte) 3);
        Comparator botcmp = orderer.chainComparator(true);
        Comparator botcmp2 = orderer.chainComparator(false);
        // Reused for every node. Its size (required) covers every in- and out-degree seen.
        Edge[] bags = new Edge[required];
        // Cell pool: single holds the current node's edges, while cells it no longer needs are
        // parked in many and reused before new ones are allocated.
        DoublyLinkedList single = new DoublyLinkedList();
        DoublyLinkedList many = new DoublyLinkedList();

        for (int layerIdx = 0; layerIdx < entries.getSize(); layerIdx++)
        {
            Group group = entries.getEntry(layerIdx);
            int pos = 0;
            ListCell cursor = group.getNodes().firstNode();

            while (cursor != null)
            {
                Node node = (Node) cursor.getData();
                LayerData data = null;

                if (mapper.hasEdgeGroup(node))
                {
                    data = mapper.getEdgeGroup(layoutGraph, node);
                }

                byte portmode = dat.getEdgeStyle(node).getMode();

                // Only nodes with port mode 0, 12 or 13 get their ports ordered and placed; other
                // nodes are passed over.
                if (portmode == 0 || portmode == 12
                        || portmode == 13)
                {
                    // A fresh table per node; its distributors gather the edges filed below and
                    // are spaced in the four-side loop.
                    PortConstraintTable table = new PortConstraintTable(
                        layoutGraph.getLayout(node));
                    PortDistributor top = table.getLastNode(0);
                    PortDistributor left = table.getFirstNode(1);
                    PortDistributor bottom = table.getNodeAt(3);
                    int edgeCount = 0;

                    // First pass: in-edges in list order, placed by their target port, with
                    // results written into idirsides and idirorders.
                    for (Edge edge = node.firstInEdge(); edge != null;
                            edge = edge.getNextIn())
                    {
                        bags[edgeCount++] = edge;
                    }

                    if (edgeCount > 0)
                    {
                        // Arrays.sort on objects is stable, so the second sort orders by midcmp2
                        // and leaves the edges it ties in highcmp order.
                        Arrays.sort(bags, 0, edgeCount, highcmp);
                        Arrays.sort(bags, 0, edgeCount, midcmp2);
                        ListCell cl = single.firstNode();
                        int i = 0;

                        while (i < edgeCount)
                        {
                            // single ran out of cells: take one from many, or allocate a new one
                            // when many is empty.
                            if (cl == null)
                            {
                                if (many.isEmpty())
                                {
                                    cl = single.addLast(null);
                                }
                                else
                                {
                                    cl = many.firstNode();
                                    many.unlink(cl);
                                    single.linkLast(cl);
                                }
                            }

                            cl.setData(bags[i]);
                            i++;
                            cl = cl.next();
                        }

                        // Surplus cells left from a node with more edges move to many, so single's
                        // size equals edgeCount, as sortBySide and assignSides need.
                        while (cl != null)
                        {
                            ListCell next = cl.next();
                            single.unlink(cl);
                            many.linkLast(cl);
                            cl = next;
                        }

                        // sortBySide first repositions unordered in-edges among ordered ones.
                        // assignSides then gives a side to any still marked -2.
                        sortBySide(single, botcmp, idirsides, idirorders);
                        assignSides(ops, single, botcmp, idirsides,
                                     idirorders, false);
                        ListCell cell2 = single.firstNode();
                        int order = 0;

                        while (cell2 != null)
                        {
                            Edge edge = (Edge) cell2.getData();
                            LayerPosition var = dat.getNodeData(edge).getTargetPort();

                            // Filing rule for in-edges: no port, a dummy port or a pinned one
                            // counts as side 0, an east port as side 1 and a west port as side -1.
                            // Flexible ports get the side but join no distributor. A port matching
                            // none of these keeps its earlier side value.
                            if (var == null || var.isDummy() || var.isPinned())
                            {
                                if (var == null || !var.isFlexible())
                                {
                                    top.addPort(edge);
                                }

                                idirsides[edge.getIndex()] = 0;
                            }
                            else if (var.isEast())
                            {
                                if (!var.isFlexible())
                                {
                                    left.addPort(edge);
                                }

                                idirsides[edge.getIndex()] = 1;
                            }
                            else if (var.isWest())
                            {
                                if (!var.isFlexible())
                                {
                                    bottom.appendPort(edge);
                                }

                                idirsides[edge.getIndex()] = -1;
                            }

                            // In-edge orders run 1, 2, 3 in final list order.
                            idirorders[edge.getIndex()] = ++order;
                            cell2 = cell2.next();
                        }
                    }

                    // The out-edge pass files into the last distributor of side 2, the one at
                    // index 1 and the first of side 3.
                    top = table.getLastNode(2);
                    PortDistributor bottommid = table.getNodeAt(1);
                    PortDistributor toplast = table.getFirstNode(3);
                    edgeCount = 0;

                    // Collected from the last out-edge backward, so edges that both stable sorts
                    // tie end up in reverse out-list order.
                    for (Edge edge = node.lastOutEdge(); edge != null;
                            edge = edge.getPrevOut())
                    {
                        bags[edgeCount++] = edge;
                    }

                    if (edgeCount > 0)
                    {
                        Arrays.sort(bags, 0, edgeCount, leftcmp);
                        Arrays.sort(bags, 0, edgeCount, midcmp);
                        ListCell cl = single.firstNode();
                        int i = 0;

                        while (i < edgeCount)
                        {
                            if (cl == null)
                            {
                                if (many.isEmpty())
                                {
                                    cl = single.addLast(null);
                                }
                                else
                                {
                                    cl = many.firstNode();
                                    many.unlink(cl);
                                    single.linkLast(cl);
                                }
                            }

                            cl.setData(bags[i]);
                            i++;
                            cl = cl.next();
                        }

                        while (cl != null)
                        {
                            ListCell next = cl.next();
                            single.unlink(cl);
                            many.linkLast(cl);
                            cl = next;
                        }

                        sortBySide(single, botcmp2, sides, orders);
                        assignSides(ops, single, botcmp2, sides, orders, true);
                        ListCell cell2 = single.firstNode();
                        int order = 0;

                        while (cell2 != null)
                        {
                            Edge edge = (Edge) cell2.getData();
                            LayerPosition var = dat.getNodeData(edge).getSourcePort();

                            // Same filing rule as for in-edges, but with the source port and
                            // isLocked instead of isPinned.
                            if (var == null || var.isDummy() || var.isLocked())
                            {
                                if (var == null || !var.isFlexible())
                                {
                                    top.appendPort(edge);
                                }

                                sides[edge.getIndex()] = 0;
                            }
                            else if (var.isEast())
                            {
                                if (!var.isFlexible())
                                {
                                    bottommid.addPort(edge);
                                }

                                sides[edge.getIndex()] = 1;
                            }
                            else if (var.isWest())
                            {
                                if (!var.isFlexible())
                                {
                                    toplast.appendPort(edge);
                                }

                                sides[edge.getIndex()] = -1;
                            }

                            // With the extra increment below, out-edge orders step by two: three
                            // edges get 1, 3 and 5.
                            orders[edge.getIndex()] = ++order;
                            cell2 = cell2.next();
                            order++;
                        }
                    }

                    // Spaces each of the four sides. size counts every port in the side's three
                    // distributors, plus the edge group's three when the node has one.
                    for (int i = 0; i < 4; i++)
                    {
                        PortDistributor dist1 = table.getFirstNode(i);
                        PortDistributor dist2 = table.getLastNode(i);
                        PortDistributor dist3 = table.getNodeAt(i);
                        double width = table.getMinCoordinate(i);
                        int size = dist1.getCount() + dist2.getCount() + dist3.getCount();
                        PortDistributor extra1 = null;
                        PortDistributor extra2 = null;
                        PortDistributor extra3 = null;

                        if (data != null)
                        {
                            extra1 = data.getFirstNode(i);
                            extra2 = data.getLastNode(i);
                            extra3 = data.getNodeAt(i);
                            size += extra1.getCount() + extra2.getCount() + extra3.getCount();
                        }

                        if (size > 0)
                        {
                            // gap is the margin before the first port and offset is the step
                            // between ports; computeSpacing shows a worked example.
                            double gap = computeSpacing(layoutGraph, dat, node, i, width, size);
                            double offset = computeGap(layoutGraph, dat, node, i, width, size, gap);
                            dist1.setMargin(offset);
                            dist2.setMargin(offset);
                            dist3.setMargin(offset);

                            // Each position is read back from the distributor set just before it,
                            // chaining extra1 to extra2 to dist1, and extra3 to dist3, starting
                            // from gap.
                            if (data != null)
                            {
                                extra1.setMargin(offset);
                                extra1.setPosition(gap);
                                extra2.setMargin(offset);
                                extra2.setPosition(extra1.getPosition());
                                dist1.setPosition(extra2.getPosition());
                                extra3.setMargin(offset);
                                extra3.setPosition(gap);
                                dist3.setPosition(extra3.getPosition());
                            }
                            else
                            {
                                dist1.setPosition(gap);
                                dist3.setPosition(gap);
                            }

                            applyOffsets(layoutGraph, dist1, node);
                            dist2.setPosition(dist1.getPosition());
                            applyOffsets(layoutGraph, dist2, node);
                            applyOffsets(layoutGraph, dist3, node);
                        }
                    }
                }

                cursor = cursor.next();
                pos++;
            }
        }

        // Rejoins each split edge. It reinserts the hidden edge, copies the ports of its two halves
        // onto it where they differ, sets its end points from the halves and hides it again.
        for (int i = 0; i < nodes.size(); i++)
        {
            Node vertex = (Node) nodes.get(i);
            Edge edge = edges[vertex.index() - rightside];
            layoutGraph.reinsertEdge(edge);
            SequenceItem cur = dat.getNodeData(edge);

            // The dummy's edges decide which half supplies each end. With out-edges, the half
            // whose target is the original source gives the source side, and both ends come from
            // target points. Otherwise the in-edges are used, with their source points.
            if (vertex.getOutDegree() > 0)
            {
                Edge c = vertex.lastOutEdge();
                Edge ft = vertex.firstOutEdge();

                SequenceItem second = dat.getNodeData(c);
                SequenceItem first = dat.getNodeData(ft);

                if (c.getTarget() == edge.getSource())
                {
                    if (second.getTargetPort() != cur.getSourcePort())
                    {
                        // cur becomes the item createItem returns, so the following target-port
                        // check compares against the updated item.
                        cur = ops.createItem(edge, true, second.getTargetPort());
                    }

                    if (first.getTargetPort() != cur.getTargetPort())
                    {
                        ops.createItem(edge, false, first.getTargetPort());
                    }

                    layoutGraph.setSourcePoint(edge, layoutGraph.getTargetPoint(c));
                    layoutGraph.setTargetPoint(edge, layoutGraph.getTargetPoint(ft));
                }
                else
                {
                    if (first.getTargetPort() != cur.getSourcePort())
                    {
                        cur = ops.createItem(edge, true, first.getTargetPort());
                    }

                    if (second.getTargetPort() != cur.getTargetPort())
                    {
                        ops.createItem(edge, false, second.getTargetPort());
                    }

                    layoutGraph.setSourcePoint(edge, layoutGraph.getTargetPoint(ft));
                    layoutGraph.setTargetPoint(edge, layoutGraph.getTargetPoint(c));
                }
            }
            else
            {
                Edge c = vertex.firstInEdge();
                Edge ft = vertex.lastInEdge();

                SequenceItem second = dat.getNodeData(c);
                SequenceItem first = dat.getNodeData(ft);

                if (c.getSource() != edge.getSource())
                {
                    if (first.getSourcePort() != cur.getSourcePort())
                    {
                        cur = ops.createItem(edge, true, first.getSourcePort());
                    }

                    if (second.getSourcePort() != cur.getTargetPort())
                    {
                        ops.createItem(edge, false, second.getSourcePort());
                    }

                    layoutGraph.setSourcePoint(edge, layoutGraph.getSourcePoint(ft));
                    layoutGraph.setTargetPoint(edge, layoutGraph.getSourcePoint(c));
                }
                else
                {
                    if (second.getSourcePort() != cur.getSourcePort())
                    {
                        cur = ops.createItem(edge, true, second.getSourcePort());
                    }

                    if (first.getSourcePort() != cur.getTargetPort())
                    {
                        ops.createItem(edge, false, first.getSourcePort());
                    }

                    layoutGraph.setSourcePoint(edge, layoutGraph.getSourcePoint(c));
                    layoutGraph.setTargetPoint(edge, layoutGraph.getSourcePoint(ft));
                }
            }

            layoutGraph.hideEdge(edge);
        }

        // Dummies are removed only after every split edge is rejoined, because the rejoin loop
        // reads each dummy's edges and index.
        for (int i = 0; i < nodes.size(); i++)
        {
            layoutGraph.removeNode((Node) nodes.get(i));
        }
    }

    /**
     * Returns the margin before a side's first port: with weight w, width W and n ports, w * W /
     * (n - 1 + 2w), which makes the margin w times the step computeGap returns. Example: W = 30, n
     * = 4, w = 0.5 gives 3.75 and a step of (30 - 7.5) / 3 = 7.5, so ports sit at 3.75, 11.25,
     * 18.75 and 26.25. An infinite weight or a single port gives W / 2.
     */
    protected double computeSpacing(LayoutGraph layoutGraph, LayoutDataProvider dat, Node node,
                                      int side, double width, int size)
    {
        if (size > 1)
        {
            double val = lookupWeight(layoutGraph, dat, node, side, width, size);
            val = val == Double.POSITIVE_INFINITY ? (width * 0.5)
                    : val * (width / (size - 1 + 2.0 * val));
            return val;
        }

        return width * 0.5;
    }

    /**
     * Step between neighbouring ports so that the first and last lie gap inside each end; 0 for
     * one port. With gap W / 2 the step is also 0, putting every port in the middle.
     */
    protected double computeGap(LayoutGraph layoutGraph, LayoutDataProvider dat, Node node,
                                  int side, double width, int size, double gap)
    {
        if (size > 1)
        {
            return (width - 2.0 * gap) / (size - 1);
        }

        return 0;
    }

    /**
     * Per-side weight from the node's port settings when it has any, else the shared weight field.
     */
    protected double lookupWeight(LayoutGraph layoutGraph, LayoutDataProvider dat, Node node,
                                    int side, double width, int size)
    {
        PortConstraintSettings data = dat.getEdgeStyle(node).getPortAssigner();

        if (data != null)
        {
            return data.getWeight(side);
        }

        return weight;
    }

    /**
     * Sets the source end of each edge whose source is node, and the target end otherwise, to
     * pointAt(getMidpoint(), 0) of dist. A self-loop therefore gets its source end set. Empty
     * distributors are skipped.
     */
    private static final void applyOffsets(LayoutGraph layoutGraph, PortDistributor dist, Node node)
    {
        if (dist.getCount() > 0)
        {
            ListCell cl = dist.getEdgeList().firstNode();

            while (cl != null)
            {
                Edge edge = (Edge) cl.getData();
                double p = dist.getMidpoint();
                double off = 0;

                if (edge.getSource() == node)
                {
                    layoutGraph.setSourcePoint(edge, dist.pointAt(p, off));
                }
                else
                {
                    layoutGraph.setTargetPoint(edge, dist.pointAt(p, off));
                }

                cl = cl.next();
            }
        }
    }

    /**
     * Maps one-bit side codes to indices: 1 to 0, 4 to 1, 2 to 2 and 8 to 3; any other byte
     * returns def. These are the codes assignSides passes to LayerPosition.create.
     */
    static final int encodeSide(byte b, int def)
    {
        int side = def;

        switch (b)
        {
            case 1:
                side = 0;
                break;
            case 4:
                side = 1;
                break;
            case 2:
                side = 2;
                break;
            case 8:
                side = 3;
                break;
        }

        return side;
    }

    /**
     * Side index of a port, or def when there is no port.
     */
    static final int sideOf(LayerPosition pos, int def)
    {
        if (pos == null)
        {
            return def;
        }
        else
        {
            return encodeSide(pos.getSide(), def);
        }
    }

    /**
     * Moves edges whose order is 0 among the ordered edges of their side. Expects the list grouped
     * by side in ascending order. Each outer pass jumps from boundary to the first edge whose side
     * is at least minSide, then moves on to the next higher side. Only a run of unordered edges at
     * the start of a side is moved, and only when ordered edges of the same side follow it.
     */
    private void sortBySide(DoublyLinkedList nodes, Comparator cmp,
        byte[] sides, int[] positions)
    {
        if (nodes.size() > 1)
        {
            ListCell boundary = nodes.firstNode();
            byte side;

            for (byte minSide = -1; minSide <= 1; minSide = (byte) (side + 1))
            {
                ListCell it = boundary;

                while (it != null && sides[((Edge) it.getData()).getIndex()] < minSide)
                {
                    it = it.next();
                }

                if (it == null)
                {
                    return;
                }

                side = sides[((Edge) it.getData()).getIndex()];

                // The side starts with an ordered edge, so nothing on it is moved.
                if (positions[((Edge) it.getData()).getIndex()] > 0)
                {
                    boundary = it;
                }
                else
                {
                    // leading run of unordered edges on this side
                    ListCell firstIn = it;
                    int count = 1;
                    ListCell firstOut = firstIn.next();

                    while (firstOut != null && sides[((Edge) firstOut.getData()).getIndex()] == side
                           && positions[((Edge) firstOut.getData()).getIndex()] == 0)
                    {
                        count++;
                        firstOut = firstOut.next();
                    }

                    // The run reaches the end of the list with no ordered edge after it, so
                    // nothing is moved.
                    if (firstOut == null)
                    {
                        return;
                    }

                    if (sides[((Edge) firstOut.getData()).getIndex()] != side)
                    {
                        boundary = firstOut;
                    }
                    else
                    {
                        // the following run of ordered edges on the same side
                        boundary = firstOut.next();

                        while (boundary != null && sides[((Edge) boundary.getData()).getIndex()] == side
                               && positions[((Edge) boundary.getData()).getIndex()] > 0)
                        {
                            boundary = boundary.next();
                        }

                        // move each unordered edge to the best spot among the ordered ones
                        for (; count > 0; count--)
                        {
                            // balance counts edges the comparator puts after ref minus those it
                            // puts before. The cell after the lowest point becomes target, so ref
                            // goes after the prefix with the most edges ahead of it. Ties keep the
                            // earliest such point. Example: results <, >, <, < give balances -1,
                            // 0, -1, -2, so target is after the fourth edge.
                            int balance = 0;
                            ListCell target = firstOut;
                            int cutoff = 0;
                            Edge ref = (Edge) firstIn.getData();

                            for (ListCell cl = firstOut; cl != boundary; cl = cl.next())
                            {
                                int result = cmp.compare((Edge) cl.getData(), ref);

                                if (result < 0)
                                {
                                    if (--balance < cutoff)
                                    {
                                        cutoff = balance;
                                        target = cl.next();
                                    }
                                }
                                else if (result > 0)
                                {
                                    ++balance;
                                }
                            }

                            ListCell moved = firstIn;
                            firstIn = firstIn.next();

                            // A target equal to the moved cell's successor means the cell is
                            // already in place.
                            if (target != firstIn)
                            {
                                nodes.unlink(moved);

                                if (target == null)
                                {
                                    nodes.linkLast(moved);
                                }
                                else
                                {
                                    nodes.linkBefore(moved, target);
                                }
                            }

                            // Later edges search only from where this one went, so the run keeps
                            // its relative order.
                            firstOut = target;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives a side to the run of -2 edges at the head of the list by moving each to its best spot
     * among the rest. It records the side in sides and, through ops.createItem, as a
     * LayerPosition. The rest of the list is expected in side order -1, 0, 1. route passes mirror
     * false for in-edges and true for out-edges; for side 0 it picks code 2 rather than 1.
     */
    private void assignSides(SequenceGraphOps ops, DoublyLinkedList nodes, Comparator cmp,
        byte[] sides, int[] positions, boolean mirror)
    {
        if (nodes.size() > 1)
        {
            ListCell firstOut = nodes.firstNode();
            int count = 0;

            // edges marked -2 at the front still need a side
            while (firstOut != null && sides[((Edge) firstOut.getData()).getIndex()]
                   == -2)
            {
                ++count;
                firstOut = firstOut.next();
            }

            // Either there is nothing to place or there is no placed edge to compare against.
            if (count == 0 || count == nodes.size())
            {
                return;
            }

            ListCell head = nodes.firstNode();
            ListCell lastIn = firstOut;
            ListCell firstIn = head;

            for (; count > 0; count--)
            {
                int balance = 0;
                ListCell lastOut = lastIn;
                int cutoff = 0;
                Edge ref = (Edge) firstIn.getData();
                // predSide starts at -1, so the first cell counts as following a negative side.
                byte predSide = -1;

                for (ListCell cell = lastIn; cell != null; cell = cell.next())
                {
                    Edge e = (Edge) cell.getData();
                    byte side = sides[e.getIndex()];
                    int result = cmp.compare(e, ref);

                    if (result < 0)
                    {
                        if (--balance < cutoff)
                        {
                            cutoff = balance;
                            lastOut = cell.next();
                        }
                    }
                    else if (result > 0)
                    {
                        ++balance;
                    }
                    else if (cutoff == balance && predSide <= 0
                             && side >= 0)
                    {
                        // On a tie at the current low point, if the previous side is 0 or less and
                        // this one is 0 or more, the spot moves to just before this cell. Ties
                        // thus lean toward where the sides change.
                        lastOut = cell;
                    }

                    predSide = side;
                }

                ListCell cell = firstIn;
                firstIn = firstIn.next();
                // The chosen side follows the neighbours at the new spot. A positive side before
                // it or a negative side after it is taken, and the one after wins if both apply;
                // otherwise the side is 0. Example: between -1 and 0 the edge gets 0, between -1
                // and -1 it gets -1.
                byte smallest = 0;

                if (lastOut != firstIn)
                {
                    nodes.unlink(cell);

                    if (lastOut == null)
                    {
                        // Read before linkLast, so this is the side of the edge that ends up just
                        // before the moved one.
                        byte lastSide = sides[((Edge) nodes.lastNode().getData()).getIndex()];

                        if (lastSide > 0)
                        {
                            smallest = lastSide;
                        }

                        nodes.linkLast(cell);
                    }
                    else
                    {
                        byte before;

                        // Read after unlink and before linkBefore; having no predecessor counts as
                        // -1.
                        if (lastOut.prev() != null)
                        {
                            before = sides[((Edge) lastOut.prev().getData()).getIndex()];
                        }
                        else
                        {
                            before = -1;
                        }

                        byte succSide = sides[((Edge) lastOut.getData()).getIndex()];
                        nodes.linkBefore(cell, lastOut);

                        if (before > 0)
                        {
                            smallest = before;
                        }

                        if (succSide < 0)
                        {
                            smallest = succSide;
                        }
                    }
                }
                else
                {
                    // Not moved: only the edge right after it decides, giving its side when that
                    // side is negative.
                    byte side = sides[((Edge) lastOut.getData()).getIndex()];

                    if (side < 0)
                    {
                        smallest = side;
                    }
                }

                // Side 0 becomes code 2 or 1 depending on mirror; a negative side becomes code 8
                // and a positive one code 4.
                ops.createItem(ref, mirror,
                        smallest == 0 ? LayerPosition.create(mirror ? (byte) 2 : (byte) 1)
                                : LayerPosition.create(smallest < 0 ? (byte) 8 : (byte) 4));
                sides[ref.getIndex()] = smallest;
                // The next unplaced edge is searched from this spot onward, keeping the run's
                // relative order.
                lastIn = lastOut;
            }
        }
    }

    public double getWeight()
    {
        return weight;
    }

    public void setWeight(double wgt)
    {
        this.weight = wgt;
    }
}
