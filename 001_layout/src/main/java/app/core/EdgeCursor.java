package app.core;

/**
 * Extended edge iterator with the ability to wrap around at either end
 * while navigating forward or backward.
 */
public interface EdgeCursor extends Element {
    Edge asEdge();

    /**
     * Forward step that wraps to the first edge after the last.
     */
    void advanceWrap();

    void retreatWrap();

    default Edge edge() { return asEdge(); }
    default Edge currentEdge() { return asEdge(); }
    default Edge currentNode() { return asEdge(); }
    default Edge current() { return asEdge(); }
    default void cyclicNext() { advanceWrap(); }
}
