/*
 * Computes the extra spacing that node labels need beside a node. It keeps no state and ignores
 * rankedNodes, so applyStart and applyEnd do nothing. With one neighbour missing, it returns the
 * larger of the port assigner's inset and how far that node's label box reaches past the node.
 * With both neighbours present, it uses label box 3 of the right node and label box 1 of the left
 * node. When both boxes exist, it also measures the gap between them at the nodes' positions.
 */
package layout.hierarchic.sequencing;

import app.core.Node;
import geom.Segment2;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;

class LabelCost implements LayoutStepper {
    public LabelCost() {
    }

    public void applyStart(LayoutGraph graph, EntrySet rankedNodes, LayoutDataProvider ldp) {
        // nothing to do
    }

    public void applyEnd(LayoutGraph graph, EntrySet rankedNodes, LayoutDataProvider ldp) {
        // nothing to do
    }

    public double measureSpan(LayoutGraph graph,
                              Group spans,
                              LayoutDataProvider ldp,
                              Node left,
                              Node right) {
        if (left == null || right == null) {
            // will possibly access border only
            double minPadding = 0;
            if (right != null) {
                LayoutContext le = ldp.getEdgeStyle(right);
                graph.getNodeLayout(right);
                Segment2 bb = le.getLabelBox(3);
                if (le.getPortAssigner() != null) {
                    minPadding = Math.max(minPadding, le.getPortAssigner().getInset());
                }
                if (bb != null) {
                    // A label box whose top is negative, for example -8, requires a padding of 8.
                    minPadding = Math.max(minPadding, -bb.getTop());
                }
            }
            if (left != null) {
                LayoutContext le = ldp.getEdgeStyle(left);
                NodeLayout nl = graph.getNodeLayout(left);
                Segment2 bb = le.getLabelBox(1);
                if (le.getPortAssigner() != null) {
                    minPadding = Math.max(minPadding, le.getPortAssigner().getInset());
                }
                if (bb != null) {
                    // Only the part of the left label box beyond the node width counts: a bottom
                    // of 40 with a width of 30 gives 10.
                    minPadding = Math.max(minPadding,bb.getBottom() - nl.getWidth());
                }
            }
            return minPadding;
        }
        double minPadding = 0;
        LayoutContext ele = ldp.getEdgeStyle(right);
        LayoutContext ele2 = ldp.getEdgeStyle(left);
        NodeLayout nr = graph.getNodeLayout(right);
        NodeLayout nl = graph.getNodeLayout(left);
        Segment2 bb = ele.getLabelBox(3);
        Segment2 bb2 = ele2.getLabelBox(1);
        // If only the left box exists, only its overhang counts. If only the right box exists,
        // only its negative top counts.
        if (bb == null) {
            if (bb2 != null) {
                minPadding = Math.max(minPadding, bb2.getBottom() - nl.getWidth());
            }
            return minPadding;
        }
        if (bb2 == null) {
            return Math.max(minPadding, -bb.getTop());
        }
        // both not null
        double rx = nr.getX();
        double ry = nr.getY();
        minPadding = Math.max(minPadding, -bb.getTop());
        double lx, ly, effort;
        bb.setX(rx);
        bb.setY(ry);
        ly = nl.getY();
        lx = nl.getX();
        minPadding = Math.max(minPadding, bb2.getBottom() - nl.getWidth());
        bb2.setX(lx);
        bb2.setY(ly);

        // A gap of Double.MAX_VALUE adds no constraint. Otherwise, the padding must cover the
        // distance from the left node's far side to the right node, minus the measured gap.
        effort = bb2.gapTo(bb);
        if (effort != Double.MAX_VALUE) {
            minPadding = Math.max(minPadding,
                                  nr.getY() - (nl.getY() + nl.getWidth()) - effort);
        }

        bb2.setY(-ly);
        bb2.setX(-lx);
        bb.setY(-ry);
        bb.setX(-rx);
        return minPadding;
    }
}
