package geom;

import java.util.Iterator;
import java.util.TreeSet;

import app.core.Cursor;
import app.core.DoublyLinkedList;

/**
 * Segment tree over interval endpoints, used to report intersecting
 * intervals. Queries use an explicit stack instead of recursion.
 */

class SegmentTree implements Relaxation.Visitor
{
    private SweepNode root;
    private EventStack pending;

    /**
     * Infinite bounds make these end the list scans in query: a finite high is never at least
     * +infinity, and a finite low is never at most -infinity.
     */
    private static final Relaxation.Interval posInfSentinel = new Relaxation.Interval(
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, null, -1);
    private static final Relaxation.Interval negInfSentinel = new Relaxation.Interval(
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, null, -1);

    private static final PointOrder closedSentinel = new PointOrder(true);
    private static final PointOrder openSentinel = new PointOrder(false);

    private int nodeCount, idCounter;

    /**
     * Largest list size seen at any node, sentinel included.
     */

    private int maxOverlap;

    public SegmentTree()
    {
        root = null;
        pending = null;
        nodeCount = 0;
        idCounter = -1;
        maxOverlap = 0;
    }

    /**
     * Creates a sweep-line segment tree that will enclose all of the segments
     * in the source.
     * 
     * @param segments A list of SegmentHolder objects, each of which contains an
     *            Interval.
     */
    public SegmentTree(DoublyLinkedList segments)
    {
        // The TreeSet drops repeated endpoints and yields the rest in ascending order, which
        // buildTree needs.
        TreeSet ts = new TreeSet();
        for (Cursor cf = segments.cursor(); cf.valid(); cf.advance())
        {
            Relaxation.Interval seg = ((Relaxation.SegmentHolder) cf.current()).getSegment();

            ts.add(new Double(seg.low));
            ts.add(new Double(seg.high));
        }

        double[] endpoints = new double[ts.size()];
        Iterator ti = ts.iterator();

        for (int i = 0; i < endpoints.length; i++)
            endpoints[i] = ((Double) ti.next()).doubleValue();

        ts = null;
        ti = null;
        System.gc();

        nodeCount = 0;
        idCounter = 0;
        maxOverlap = 0;
        pending = new EventStack();

        // With no segments the root stays null and the tree holds no nodes.
        if (endpoints.length == 0)
            root = null;
        else
        {
            root = new SweepNode();
            buildTree(endpoints, 0, endpoints.length, root);

        }

        endpoints = null;
        System.gc();

    }

    /**
     * Creates a sweep line segment tree.
     * 
     * @param endpoints The interval endpoints, in sorted order.
     */

    public SegmentTree(double[] endpoints)
    {
        nodeCount = 0;
        idCounter = 0;
        maxOverlap = 0;
        pending = new EventStack();

        if (endpoints.length == 0)
            root = null;
        else
        {
            root = new SweepNode();
            buildTree(endpoints, 0, endpoints.length, root);
        }
    }

    /**
     * Builds the segment tree, in preorder, prev first, next last.
     * 
     * @param endpoints Points in sorted order.
     * @param first Start of the range
     * @param count Number of endpoints covered by this node.
     * @param leaf The sweep node to be expanded.
     */

    private void buildTree(double[] endpoints, int first, int count,
            SweepNode leaf)
    {
        // Leaves count too, so n endpoints give 2n - 1 nodes.
        ++nodeCount;
        if (count == 1)
        {
            leaf.value = endpoints[first];
            leaf.left = new SortedList(closedSentinel);
            leaf.right = new SortedList(openSentinel);
        }
        else
        {
            /*
             * The left subtree takes ceil(count/2) endpoints, the right
             * subtree floor(count/2).
             */

            int mid = first + ((count - 1) / 2);
            // The split value lies halfway between the two halves. For endpoints {1,2,4,7,9}, mid
            // is 2 and the value is (4 + 7) / 2 = 5.5; the left child takes {1,2,4} and the right
            // child takes {7,9}.
            leaf.value = (endpoints[mid] + endpoints[mid + 1]) * 0.5;

            leaf.left = new SortedList(closedSentinel);
            leaf.right = new SortedList(openSentinel);

            leaf.prev = new SweepNode();
            leaf.next = new SweepNode();

            buildTree(endpoints, first, count / 2 + count % 2, leaf.prev);
            buildTree(endpoints, mid + 1, count / 2, leaf.next);
        }

        return;
    }

    private int nextId()
    {
        // An idCounter of -1, as set by the no-argument constructor, makes every id -1.
        if (idCounter != -1)
            ++idCounter;

        return idCounter;
    }

    /** Return the maximum number of overlapping intervals, or -1. */
    public int getMaxOverlap()
    {
        // maxOverlap counts the sentinel, hence the subtraction; with nothing inserted this
        // returns -1.
        return maxOverlap - 1;
    }

    /**
     * Add a segment to the tree.
     */

    public void insert(Relaxation.Interval segment)
    {
        SweepNode target = root;

        for (;;)
        {
            // Stops at the first node whose value lies in [low, high], with both ends inclusive,
            // so every segment stored at a node spans that node's value.
            if (segment.high < target.value)
                target = target.prev;
            else if (segment.low > target.value)
                target = target.next;
            else
                break;
        }

        target.containsBoth(segment);

        if (target.left.size() == 1) // first segment at this node: add the sentinels
        {
            target.left.addSorted(posInfSentinel);
            target.right.addSorted(negInfSentinel);
        }

        // Only ever grows; remove does not lower it.
        if (target.left.size() > maxOverlap)
            maxOverlap = target.left.size();
    }

    /**
     * Remove a segment from the tree.
     */

    public void remove(Relaxation.Interval segment)
    {
        SweepNode target = root;

        for (;;)
        {
            if (segment.high < target.value)
                target = target.prev;
            else if (segment.low > target.value)
                target = target.next;
            else
                break;
        }

        target.removeBoth(segment);

        if (target.left.size() == 1) // only the sentinel remains
        {
            int i = target.left.indexOf(posInfSentinel);

            if (i >= 0)
                target.left.remove(i);

            i = target.right.indexOf(negInfSentinel);

            if (i >= 0)
                target.right.remove(i);
        }
    }

    /**
     * Report segments intersecting the one supplied.
     */

    public void query(Relaxation.Interval segment, Relaxation.RelaxationCallback sink)
    {
        SweepNode target = root;

        final double low = segment.low;
        final double high = segment.high;
        final Object owner = segment.payload;

        // The pending stack replaces recursion. The loop ends only when it is empty, so it is
        // empty again after every query.
        while (target != null || !pending.isEmpty())
        {
            if (target == null)
                target = pending.pop();

            if (high < target.value)
            {
                SortedList l = target.left;

                if (l.size() > 0)
                {
                    // the sentinel at the end of the list ends the scan

                    int i = 0;
                    Relaxation.Interval s = (Relaxation.Interval) l.get(i);

                    // Stored segments all span target.value, which is above high, so each one
                    // meets the query exactly when its low is at most high.
                    while (high >= s.low)
                    {
                        sink.report(owner, s.payload);
                        s = (Relaxation.Interval) l.get(++i);
                    }
                }

                // A leaf holds a single endpoint and has no children, so the walk stops after it.
                target = target.prev;
            }
            else if (low > target.value)
            {
                SortedList r = target.right;

                if (r.size() > 0)
                {
                    // the sentinel at the end of the list ends the scan

                    int i = 0;
                    Relaxation.Interval s = (Relaxation.Interval) r.get(i);

                    // Mirror of the left-side scan: stored segments span a value below low, so
                    // each one meets the query exactly when its high is at least low.
                    while (low <= s.high)
                    {
                        sink.report(owner, s.payload);
                        s = (Relaxation.Interval) r.get(++i);
                    }
                }

                target = target.next;
            }
            else
            {
                SortedList l = target.left;

                // the query contains this node's value, so every stored
                // segment intersects it

                // last element is always a sentinel - cannot intersect

                for (int i = 0; i < l.size() - 1; i++)
                    sink.report(owner, ((Relaxation.Interval) l.get(i)).payload);

                // The right subtree waits on the stack while the left subtree is walked first.
                if (target.next != null)
                    pending.push(target.next);

                target = target.prev;
            }
        }
    }

    /**
     * Support method that recursively flattens the tree to GML format, using
     * one buffer for nodes and one for edges.
     * 
     * @param target The node whose links should be flattened to GML.
     * @param targetId The numeric id of the target node.
     * @param parentId The numeric id of the target nodes parent. Useful for
     *            generating edge records.
     * @param nodeBuffer Buffer for list of nodes.
     * @param edgeBuffer Buffer for list of edges.
     */

    private void appendGml(SweepNode target, int targetId, int parentId,
            StringBuffer nodeBuffer, StringBuffer edgeBuffer)
    {
        // Append a GML node definition...

        nodeBuffer.append("\tnode\n" + "\t[\n" + "\t\tid\t" + targetId + "\n"
                + "\t\tlabel\t\"" + target.toString() + "\"\n" + "\t]\n");

        // A parentId of 0 marks a node with no parent, so it gets no edge record.
        if (parentId != 0)
            edgeBuffer.append("\tedge\n" + "\t[\n" + "\t\tsource\t" + parentId
                    + "\n" + "\t\ttarget\t" + targetId + "\n"
                    + "\t\tlabel\t\"\"\n" + "\t]\n");

        // Both children get fresh ids from nextId() and an edge back to this node's id.
        int nextId = targetId;
        SweepNode tmp = null;

        if ((tmp = target.prev) != null)
            appendGml(tmp, nextId(), nextId, nodeBuffer, edgeBuffer);

        if ((tmp = target.next) != null)
            appendGml(tmp, nextId(), nextId, nodeBuffer, edgeBuffer);

    }

}
