package app.graph.chain;

/** A double-linked list element that embeds  a segment.
 */
class ChainNode {
    /**
     * Neither link may be null while a node is in a list, because unlink and the insert methods
     * dereference both without checks.
     */
    ChainNode before, after;
    Segment   edge;

    /** Creates a new list element embedding the supplied segment with
     *  the two given elements as predecessor and successor.
     */
    ChainNode(Segment edge, ChainNode before, ChainNode after) {
        this.edge   = edge;
        this.before = before;
        this.after  = after;
    }

    /** Returns the segment embedded. */
    Segment getEdge() {
        return edge;
    }

    /** Sets the given element as predecessor. */
    void setBefore(ChainNode before) {
        this.before = before;
    }

    /** Sets the given element as successor. */
    void setAfter(ChainNode after) {
        this.after = after;
    }

    /** Returns the predecessor. */
    ChainNode getBefore() {
        return before;
    }
    
    /** Returns the successor. */
    ChainNode getAfter() {
        return after;
    }

    /** Removes this element from the double-linked list. */
    void unlink() {
        // The neighbours skip this node, but its own links are kept, so it still points into the
        // list.
        before.setAfter(after);
        after.setBefore(before);
    }

    /** Inserts a element into the chain left of this element.  */
    void insertBefore(ChainNode node) {
        // The new node's links are set first, and this node's predecessor is changed last, because
        // the lines above still read the old predecessor.
        node.setBefore(before);
        node.setAfter(this);
        before.setAfter(node);
        setBefore(node);
    }

    /** Splices the elements of the given list in before this element,
     *  unless the list is empty.
     */
    void reattach(CircularList list) {

        // Otherwise the list must have a non-null first and last element. Only the end links are
        // changed, so the spliced elements keep their inner order.
        if (list.isEmpty()) return;

        before.setAfter(list.getFirst());
        list.getFirst().setBefore(before);
        setBefore(list.getLast());
        list.getLast().setAfter(this);
    }

    /** Insert a new chain element next to this one.  The element
     *  given as argument is being inserted "before" this one. Hence,
     *  the successor the one returned is this one.
     */
    ChainNode insertAfter(Segment edge) {
        // The new node sits between the old predecessor and this node, and it becomes this node's
        // predecessor. The old predecessor has to be read here, before setBefore replaces it.
        ChainNode retval = new ChainNode(edge, before, this);
        before.setAfter(retval);
        setBefore(retval);
        return retval;
    }
}
