/*
 * Combines four spacing calculators into one minimum distance between two neighbouring nodes, or
 * between a node and the border when one side is null. applyStart copies the edge length, crossing
 * penalty and turn penalty into the length and bend calculators and then starts all four. The
 * setters therefore take effect only if they are called before applyStart. applyEnd finishes the
 * calculators in the same order. measureSpan takes the bend value, falls back to the length value,
 * adds the label padding, and finally lets the overlap value win if it is larger.
 */
package layout.hierarchic.sequencing;

import app.core.Node;
import app.labellayout.LayoutGraph;

public class CostCombiner implements LayoutStepper {
    private double edgeLength = 30;
    private double crossingPenalty = 15;
    private double turnPenalty = 20;
    private SeparationCalculator lengthCost = new SeparationCalculator();
    private EdgeLengthComputer bendCost = new EdgeLengthComputer();
    private LabelCost labelCost = new LabelCost();
    private BorderDistanceProvider overlapCost = new BorderDistanceProvider();
    /**
     * When set, measureSpan returns 0 for two non-null nodes whose path contexts both exist and
     * differ in index.
     */
    private boolean sameCharOnly;

    public void applyStart(LayoutGraph graph, EntrySet rankedNodes,
                           LayoutDataProvider ldp) {

        lengthCost.setMinimumSeparation(getTurnPenalty());
        lengthCost.setDefaultSeparation(getEdgeLength());
        lengthCost.setMixedSeparation(getCrossingPenalty());
        lengthCost.applyStart(graph, rankedNodes, ldp);
        // The bend calculator gets the larger of the two penalties, so with the defaults its
        // spacing is max(20, 15) = 20.
        bendCost.setSpacing(Math.max(getTurnPenalty(), getCrossingPenalty()));
        bendCost.applyStart(graph, rankedNodes, ldp);
        labelCost.applyStart(graph, rankedNodes, ldp);
        overlapCost.applyStart(graph, rankedNodes, ldp);
    }

    public void applyEnd(LayoutGraph graph, EntrySet rankedNodes,
                         LayoutDataProvider ldp) {
        lengthCost.applyEnd(graph, rankedNodes, ldp);
        bendCost.applyEnd(graph, rankedNodes, ldp);
        labelCost.applyEnd(graph, rankedNodes, ldp);
        overlapCost.applyEnd(graph, rankedNodes, ldp);
    }

    public double measureSpan(LayoutGraph graph, Group spans,
                              LayoutDataProvider ldp, Node left, Node right) {
        // With a missing neighbour, a present node in mode 15 gets exactly the turn penalty, and
        // no calculator is consulted.
        if ((left == null || right == null)) {
            if (left != null &&
                ldp.getEdgeStyle(left).getMode() ==
                15) {
                return getTurnPenalty();
            }
            if (right != null &&
                ldp.getEdgeStyle(right).getMode() ==
                15) {
                return getTurnPenalty();
            }

        }
        if (sameCharOnly && left != null && right != null) {
            LayoutContext llt = ldp.getEdgeStyle(left);
            LayoutContext lrt = ldp.getEdgeStyle(right);
            SortableKey pLeft = llt.getPathContext();
            SortableKey pRight = lrt.getPathContext();
            if (pLeft != null && pRight != null &&
                pLeft.getIndex() != pRight.getIndex()) {
                return 0;
            }

        }

        double minPadding = bendCost.measureSpan(graph, spans, ldp, left, right);
        // A bend value above the turn penalty is discarded. With the default penalty of 20, a
        // value of 25 becomes 0, and the length calculator below decides instead.
        if (minPadding > getTurnPenalty()) {
            minPadding = 0;
        }
        if (minPadding == Double.MAX_VALUE ||
            minPadding <= 0) {
            minPadding = lengthCost.measureSpan(graph, spans, ldp, left, right);
        }
        double labelPadding = labelCost.measureSpan(graph, spans, ldp, left, right);
        // The inner max drops a negative label padding. For example, bend 12, label 5 and overlap
        // 10 give max(max(12, 17), 10) = 17.
        return Math.max(Math.max(minPadding, minPadding + labelPadding), overlapCost.measureSpan(graph, spans, ldp, left, right));
    }

    public double getEdgeLength() {
        return edgeLength;
    }

    public void setEdgeLength(double edgeLength) {
        this.edgeLength = edgeLength;
    }

    public double getCrossingPenalty() {
        return crossingPenalty;
    }

    public void setCrossingPenalty(double crossingPenalty) {
        this.crossingPenalty = crossingPenalty;
    }

    public double getTurnPenalty() {
        return turnPenalty;
    }

    public void setTurnPenalty(double turnPenalty) {
        this.turnPenalty = turnPenalty;
    }

    public void setSameCharOnly(boolean sameCharOnly) {
        this.sameCharOnly = sameCharOnly;
    }

    public boolean isSameCharOnly() {
        return sameCharOnly;
    }
}
