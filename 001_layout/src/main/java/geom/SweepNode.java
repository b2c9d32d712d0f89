package geom;

/**
 * A node holding a value together with sorted left and right lists of Segments.
 */
class SweepNode {

    protected double value;
    protected SortedList left;
    protected SortedList right;
    protected SweepNode prev;
    protected SweepNode next;

    /**
     * Constructor.
     */
    public SweepNode() {
        value = 0;
        left = null;
        right = null;
        prev = null;
        next = null;
    }

    /**
     * Overloaded constructor using value.
     */
    public SweepNode(double value, boolean event) {
        this();
        this.value = value;
        // Event nodes keep null lists. containsBoth and removeBoth then throw
        // NullPointerException, while toString prints empty.
        if (!event) {
            // Each list gets its own comparator, so the same Segment usually sits at different
            // positions in the two lists.
            left = new SortedList(new PointOrder(PointOrder.ASCENDING));
            right = new SortedList(new PointOrder(PointOrder.DESCENDING));
        }
    }

    /**
     * Returns the value of the SweepNode.
     */
    public double getValue() {
        return this.value;
    }

    /**
     * Sets the value of the SweepNode.
     */
    public void setValue(double value) {
        this.value = value;
    }

    /**
     * Gets the previous SweepNode.
     */
    public SweepNode getPrev() {
        return this.prev;
    }

    /**
     * Sets the previous SweepNode.
     */
    public void setPrev(SweepNode prev) {
        this.prev = prev;
    }

    /**
     * Gets the next SweepNode.
     */
    public SweepNode getNext() {
        return this.next;
    }

    /**
     * Sets the next SweepNode.
     */
    public void setNext(SweepNode next) {
        this.next = next;
    }

    /**
     * Returns the sorted list of Segments to the left of the SweepNode's value.
     */
    public SortedList getLeft() {
        return this.left;
    }

    /**
     * Sets the left list of Segments to the sorted left.
     */
    public void setLeft(SortedList left) {
        this.left = left;
    }

    /**
     * Returns the sorted list of Segments to the right of the SweepNode's
     * value.
     */
    public SortedList getRight() {
        return this.right;
    }

    /**
     * Sets the right list of Segments to the sorted right.
     */
    public void setRight(SortedList right) {
        this.right = right;
    }

    /**
     * Adds a Segment to both the left list and the right list.
     */
    public boolean containsBoth(Relaxation.Interval e1) {

        // left's in ascending order: lowest y value first, and in the case of ties,
        // smaller index first
        // right's in descending order: largest x value first, and in the case of ties,
        // larger index first
        boolean b1 = left.addSorted(e1);
        // Both adds always run. addSorted refuses a Segment that the comparator ranks equal to one
        // already present, so false can mean only one list took it.
        boolean b2 = right.addSorted(e1);
        return b1 && b2;
    }

    /**
     * Remove a Segment e1 from both the left and right lists.
     */
    public boolean removeBoth(Relaxation.Interval e1) {
        // Lookup uses indexOf, a linear equals scan, rather than the comparator-based findIndex.
        int i = left.indexOf(e1);
        boolean b1 = i >= 0;
        if (b1) {
            // An int argument selects ArrayList.remove(int), not the overridden
            // SortedList.remove(Object).
            left.remove(i);
        }
        i = right.indexOf(e1);
        boolean b2 = i >= 0;
        if (b2) {
            right.remove(i);
        }
        // False if either list lacked the Segment. The other list is still cleaned.
        return b1 && b2;
    }

    /**
     * Returns a string representation of a SweepNode.
     */
    public String toString() {

        // Setup.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("SV:  ").append(this.getValue()).append("\n");
        stringBuffer.append("IL:  ");

        // Left.
        SortedList tempLeft = this.getLeft();
        if (tempLeft != null) {

            // Each element.
            for (int i = 0; i < tempLeft.size(); i++) {
                Relaxation.Interval edge = (Relaxation.Interval)tempLeft.get(i);
                // Entries print as [y,x].
                stringBuffer.append("[" + edge.low + "," + edge.high + "], ");
            }
            // Removing the trailing comma and space.
            if (tempLeft.size() > 0) {
                stringBuffer.setLength(stringBuffer.length() - 2);
            }
            stringBuffer.append("\n");
        }
        else {
            stringBuffer.append("empty\n");
        }

        // Right.
        stringBuffer.append("IR:  ");
        SortedList tempRight = this.getRight();
        if (tempRight != null) {

            // Each element.
            for (int i = 0; i < tempRight.size(); i++) {
                Relaxation.Interval edge = (Relaxation.Interval)tempRight.get(i);
                stringBuffer.append("[" + edge.low + "," + edge.high + "], ");
            }
            // Removing the trailing comma and space.
            if (tempRight.size() > 0) {
                stringBuffer.setLength(stringBuffer.length() - 2);
            }
        }
        else {
            stringBuffer.append("empty");
        }

        // Done.
        return stringBuffer.toString();
    }
}
