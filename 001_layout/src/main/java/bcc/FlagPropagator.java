/*
 * Copies five boolean edge flags (left, right, up, down, cross) from edges being replaced onto the
 * edges that replace them. Each flag is written for both an edge and its reverse, as the shared
 * EdgeRef gives it. copyFlagsToEdges handles one edge replaced by several, and mergeEdgeFlags
 * handles several edges replaced by one. Both read the forward and reverse values first and then
 * write them. The up flag is copied from the forward edge onto both directions, unlike the other
 * four. The two EdgeSplitListener callbacks do nothing.
 */
package bcc;

import app.core.DataMap;
import app.core.Edge;
import app.routing2.EdgeRef;
import app.routing2.EdgeSplitListener;
import app.routing2.NodeRef;

public class FlagPropagator implements EdgeSplitListener {

    private DataMap leftFlags;
    private DataMap rightFlags;
    private DataMap upFlags;
    private DataMap downFlags;
    private DataMap crossFlags;

    private EdgeRef graph;

    public FlagPropagator(EdgeRef graph, DataMap leftFlags, DataMap rightFlags, DataMap upFlags, DataMap downFlags, DataMap crossFlags) {
        this.leftFlags = leftFlags;
        this.rightFlags = rightFlags;
        this.upFlags = upFlags;
        this.downFlags = downFlags;
        this.crossFlags = crossFlags;

        this.graph = graph;
    }

    /**
     * Every new edge gets the old edge's forward flags, and its reverse gets the old reverse's
     * flags. When the old edge has no reverse, the reverse-side left, right, down and cross flags
     * are written as false. An empty array writes nothing.
     */
    public void copyFlagsToEdges(Edge old, Edge[] newEdges) {
        boolean leftFlag = leftFlags.getBool(old);
        boolean rightFlag = rightFlags.getBool(old);
        boolean upFlag = upFlags.getBool(old);
        boolean downFlag = downFlags.getBool(old);
        boolean crossFlag = crossFlags.getBool(old);

        Edge oldReverse = graph.getReverse(old);

        boolean leftFlag2 = oldReverse != null && leftFlags.getBool(oldReverse);
        boolean rightFlag2 = oldReverse != null && rightFlags.getBool(oldReverse);
        boolean downFlag2 = oldReverse != null && downFlags.getBool(oldReverse);
        boolean crossFlag2 = oldReverse != null && crossFlags.getBool(oldReverse);

        Object extraEdge = null;

        for (int i = 0; i < newEdges.length; i++) {
            Edge e = newEdges[i];
            Edge reverse = graph.getReverse(e);
            leftFlags.set(e, leftFlag);
            leftFlags.set(reverse, leftFlag2);

            downFlags.set(e, downFlag);
            downFlags.set(reverse, downFlag2);

            rightFlags.set(e, rightFlag);
            rightFlags.set(reverse, rightFlag2);

            crossFlags.set(e, crossFlag);
            crossFlags.set(reverse, crossFlag2);

            upFlags.set(e, upFlag);
            upFlags.set(reverse, upFlag);
        }
    }

    /**
     * Only olds[0] and its reverse are read, so the flags of the other old edges play no part, and
     * an empty array throws ArrayIndexOutOfBoundsException. The merged edge and its reverse take
     * the values of those two edges.
     */
    public void mergeEdgeFlags(Edge[] olds, Edge merged) {
        boolean leftFlags2 = this.leftFlags.getBool(olds[0]);
        boolean upFlags2 = this.upFlags.getBool(olds[0]);
        boolean downFlags2 = this.downFlags.getBool(olds[0]);
        boolean rightFlags2 = this.rightFlags.getBool(olds[0]);
        boolean crossFlags2 = this.crossFlags.getBool(olds[0]);
        Edge oldReverse = graph.getReverse(olds[0]);
        boolean leftFlags1 = this.leftFlags.getBool(oldReverse);
        boolean downFlags1 = this.downFlags.getBool(oldReverse);
        boolean rightFlags1 = this.rightFlags.getBool(oldReverse);
        boolean crossFlags1 = this.crossFlags.getBool(oldReverse);
        Edge reverse = graph.getReverse(merged);
        this.leftFlags.set(merged, leftFlags2);
        this.leftFlags.set(reverse, leftFlags1);

        this.rightFlags.set(merged, rightFlags2);
        this.rightFlags.set(reverse, rightFlags1);

        this.downFlags.set(merged, downFlags2);
        this.downFlags.set(reverse, downFlags1);

        this.upFlags.set(merged, upFlags2);
        this.upFlags.set(reverse, upFlags2);

        this.crossFlags.set(merged, crossFlags2);
        this.crossFlags.set(reverse, crossFlags1);
    }

    public void beforeEdgeSplit(Edge oldEdge, NodeRef[] oldFaces, NodeRef[] newFaces) {}
    public void afterEdgeSplit(Edge oldEdge, NodeRef[] oldFaces, NodeRef[] newFaces) {}
}
