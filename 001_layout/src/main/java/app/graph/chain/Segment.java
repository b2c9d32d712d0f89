package app.graph.chain;

/** A segment reaching from a start chain edge to an end chain edge.
 *  Segments are embedded in {@link ChainNode}s.
 */
class Segment extends OrderedElement {

    /** Sink of the segment. */
    private SequenceNode end;

    /** Head of the segment. */
    private SequenceNode start;

    /** Chain element embedding this segment. */
    private ChainNode chain;

    /** Status "deleted". */
    private boolean detached = false;

    Segment(SequenceNode start, SequenceNode end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Both forms begin with the start index and end index joined by "^", e.g. "3^7"; the owner
     * text is appended only when an owner is set.
     */
    public String toString() {
        if (owner==null)
            return getIndex()+"^"+end.getIndex();
        else
            return getIndex()+"^"+end.getIndex()+": "+owner.toString();
    }

    /** Returns a key that identifies this segment by the indices of
     *  its start and its end.
     */
    String formatKey() {
        // Same text as toString without the owner, e.g. start index 3 and end index 7 give "3^7".
        // The end must be set, since it is dereferenced here.
        return getIndex()+"^"+end.getIndex();
    }

    /** Returns the chain edge where this segment begins. */
    SequenceNode getStart() {
        return start;
    }

    /** Returns the chain edge where this segment ends. */
    SequenceNode getEnd() {
        return end;
    }

    /** Releases the segment from its owner and updates the source of
     *  its end, if there is an end.
     */
    void detach() {

        // The owner must be set before detaching. The end may be null, so the source update is
        // skipped in that case.
        owner.release();
        if (end!=null)
            end.getSource().update();

    }

    /** Marks the segment as deleted and unlinks it from its chain. */
    void cancel() {
        // The flag is set whether or not the segment is embedded. Clearing the chain afterwards
        // means a second call does not unlink the node again.
        detached = true;
        if (chain != null)
            chain.unlink();

        chain = null;
    }

    /** Turns the chains round, for a segment merged flipped. */
    void update() {
        getChains().reset();
    }

    void restore() {
        // Only clears the flag; the segment is not linked back into any chain.
        detached = false;
    }

    /** Sets the chain element embedding this segment. */
    void setChain(ChainNode chain) {
        this.chain = chain;
    }

    /** Returns the index of the start of this segment. */
    int getIndex() {
        // A segment is identified by its start, so two segments with the same start share this
        // index.
        return start.getIndex();
    }

    /** Returns <code>true</code> if this segment ends left of the argument. */
    boolean endsBefore(int index) {
        // Compares the target index of the end edge, strictly: a segment ending at 5 is before 6
        // but not before 5.
        return end.getTargetIndex() < index;
    }

    /** Returns true if this segment ends at the argument. */
    boolean endsAt(int index) {
        return end.getTargetIndex() == index;
    }

    /** Returns true if the segment is "deleted". */
    boolean isDetached() {
        return detached;
    }

    /** Returns true if the segment starts below the argument, so a walk for it leaves the segment be. */
    boolean isDetachedAt(int index) {
        return getIndex() < index;
    }
}
