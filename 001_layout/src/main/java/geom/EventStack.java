package geom;

/**
 * A linked stack of SweepNodes.
 */
class EventStack {

    private int count;
    private StackNode top;

    /**
     * Constructor.
     */
    public EventStack() {
        count = 0;
        top = null;
    }

    /**
     * Pushes a SweepNode on the stack.
     */
    public void push(SweepNode tempNode) {

        StackNode nextNode = top;
        top = new StackNode(tempNode);
        top.next = nextNode;
        count++;
    }

    /**
     * Pops a SweepNode off the stack.
     */
    public SweepNode pop() {
        // Callers must check isEmpty first: on an empty stack top is null and this throws
        // NullPointerException.
        StackNode tempNode = top;
        top = tempNode.next;
        count--;
        return tempNode.item;
    }

    /**
     * Returns true if the stack is empty.
     */
    public boolean isEmpty() {

        if (count > 0) {
            return false;
        }
        return true;
    }
}
