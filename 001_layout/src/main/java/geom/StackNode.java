package geom;

/**
 * A link of the EventStack.
 */
class StackNode {

    protected SweepNode item;
    /**
     * Points toward the entry pushed earlier; null marks the bottom of the stack.
     */
    protected StackNode next;

    /**
     * Constructor.
     */
    public StackNode() {
        item = null;
        next = null;
    }

    /**
     * Overloaded constructor.
     */
    public StackNode(SweepNode item) {
        this.item = item;
        this.next = null;
    }
}
