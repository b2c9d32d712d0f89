/*
 * Generates candidate label positions: node labels in rows around a node's bounding box, and edge
 * labels along every segment of an edge's polyline. For edge labels, createPathPoints walks
 * consecutive path points. For each segment it derives side bits from the label style, expands
 * them into a pattern of side flags, and takes per-entry weights, spacings and tight flags from
 * the pattern length. getSampleFractions, getOffsetVector and getBendPoint then turn each entry
 * into concrete label boxes. All methods are static and share no mutable state; both entry points
 * return a fresh list of candidates.
 */
package app.edge.sampling;

import geom.Point;
import geom.LineVector;
import geom.Dimension2D;
import geom.Rectangle2;
import geom.PointPath;
import geom.PointCursor;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LabelModelProvider;
import app.labellayout.EdgePath;
import app.labellayout.EdgeLabelLayout;
import app.labellayout.LabelPlacement2;
import app.labellayout.LabelCandidate;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import app.labellayout.PlacedLabelVariant;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.Node;

class EdgeSampler {
    /**
     * Pattern entries: LOW and HIGH pick a side of the segment through isPositiveDirection and
     * isNegativeDirection, while MID keeps the label centred on the line with a zero offset
     * vector.
     */
    public static final byte FLAG_LOW = 0;
    public static final byte FLAG_MID = 1;
    public static final byte FLAG_HIGH = 3;
    public static final byte FLAG_TOP = 4;
    /**
     * Edge candidates whose box lies this far or farther from the node chosen by the style's low
     * bits are discarded.
     */
    private static final double SAMPLE_LIMIT = 100.0;

    /**
     * Uses a gap of 4 between the node box and the label.
     */
    static DoublyLinkedList createNodeSidePoints(LabelPlacement2 labelPlacement, LayoutGraph layoutGraph) {
        return createNodeSidePoints(labelPlacement, layoutGraph, 4.0);
    }

    /**
     * Each sample position yields two PlacedLabelVariant entries, one on each opposite side.
     * Left/right pairs are added first, then above/below pairs, with label parameters looked up
     * from the provider for the node's layout.
     */
    static DoublyLinkedList createNodeSidePoints(LabelPlacement2 labelPlacement, LayoutGraph layoutGraph, double distance) {
        DoublyLinkedList result = new DoublyLinkedList();
        Rectangle2 labelBox = labelPlacement.getBox();
        LabelModelProvider provider = labelPlacement.getProvider();
        Node node = layoutGraph.nodeOf(labelPlacement);
        NodeLayout nodeLayout = layoutGraph.layoutOf(node);
        Rectangle2 nodeBox = layoutGraph.boundsOf(node);
        // Fewer samples per side on larger graphs: 15 up to 100 nodes, 10 up to 500, 5 beyond.
        int maxSamples = 15;
        if (layoutGraph.nodeCount() > 500) {
            maxSamples = 5;
        } else if (layoutGraph.nodeCount() > 100) {
            maxSamples = 10;
        }
        // The count is at least 3, so the divisor on the next line is never zero. Example: node
        // width 100 and label width 30 give max(3, 3.33) cast to 3, and a step of (100 - 30) / 2 =
        // 35.
        int sampleCount = (int) Math.max(3.0, nodeBox.width / labelBox.width);
        sampleCount = Math.min(sampleCount, maxSamples);
        double sampleHorizontal = (nodeBox.width - labelBox.width) / (sampleCount - 1);
        // The two fixed x positions for the first loop; the first one puts the label's far edge
        // distance away from the node.
        double hXmin = nodeBox.getX() - distance - labelBox.height;
        double hXmax = nodeBox.getX() + nodeBox.height + distance;
        double hY = nodeBox.getY();
        // candidates left and right of the node
        for (int n = 0; n < sampleCount; ++n) {
            Point relPos = new Point(hXmin, hY);
            Rectangle2 labelBoxAt = new Rectangle2(relPos, labelBox);
            // Parameters are searched separately for every box, so each candidate carries its own
            // model parameters.
            Object labelParameters = provider.findBestParams(labelBoxAt, nodeLayout);
            PlacedLabelVariant labelRelPosition = new PlacedLabelVariant(relPos, labelBox, labelParameters, labelPlacement);
            result.add(labelRelPosition);
            relPos = new Point(hXmax, hY);
            labelBoxAt = new Rectangle2(relPos, labelBox);
            labelParameters = provider.findBestParams(labelBoxAt, nodeLayout);
            labelRelPosition = new PlacedLabelVariant(relPos, labelBox, labelParameters, labelPlacement);
            result.add(labelRelPosition);
            // Only the y coordinate advances; both candidates of a pair share it.
            hY += sampleHorizontal;
        }

        // The two extra samples let the run extend past the node, and this cap stays at 15
        // whatever the node count.
        sampleCount = (int) Math.max(3.0, nodeBox.height / labelBox.height + 2.0);
        sampleCount = Math.min(sampleCount, 15);
        // The step spreads the samples over node height plus one label height. Example: height 60
        // and label height 20 give 5 samples and a step of 80 / 4 = 20.
        double sampleVertical = (nodeBox.height + labelBox.height) / (sampleCount - 1);
        double vYmin = nodeBox.getY() - distance - labelBox.width;
        double vYmax = nodeBox.getY() + nodeBox.width + distance;
        double vX = nodeBox.getX() - labelBox.height;
        // candidates above and below the node
        for (int n = 0; n < sampleCount; ++n) {
            Point relPos = new Point(vX, vYmin);
            Rectangle2 labelBoxAt = new Rectangle2(relPos, labelBox);
            Object labelParameters = provider.findBestParams(labelBoxAt, nodeLayout);
            PlacedLabelVariant labelRelPosition = new PlacedLabelVariant(relPos, labelBox, labelParameters, labelPlacement);
            result.add(labelRelPosition);
            relPos = new Point(vX, vYmax);
            labelBoxAt = new Rectangle2(relPos, labelBox);
            labelParameters = provider.findBestParams(labelBoxAt, nodeLayout);
            labelRelPosition = new PlacedLabelVariant(relPos, labelBox, labelParameters, labelPlacement);
            result.add(labelRelPosition);
            vX += sampleVertical;
        }
        return result;
    }

    /**
     * Maps the 0x08, 0x10 and 0x20 bits onto pattern entries: 0x08 adds one MID entry, 0x10 two
     * LOW and 0x20 two HIGH. A value of 0, or all three bits (56), falls to the last branch and
     * yields the full five-entry pattern.
     */
    private static byte[] getPatternBytes(EdgeLabelLayout labelLayout, byte directionFlag) {
        byte[] pattern;
        if (directionFlag == 8) {
            pattern = new byte[1];
            pattern[0] = FLAG_MID;
        } else if (directionFlag == 32) {
            pattern = new byte[2];
            pattern[0] = FLAG_HIGH;
            pattern[1] = FLAG_HIGH;
        } else if (directionFlag == 16) {
            pattern = new byte[2];
            pattern[0] = FLAG_LOW;
            pattern[1] = FLAG_LOW;
        } else if (directionFlag == 40) {
            pattern = new byte[3];
            pattern[0] = FLAG_MID;
            pattern[1] = FLAG_HIGH;
            pattern[2] = FLAG_HIGH;
        } else if (directionFlag == 48) {
            pattern = new byte[4];
            pattern[0] = FLAG_LOW;
            pattern[1] = FLAG_LOW;
            pattern[2] = FLAG_HIGH;
            pattern[3] = FLAG_HIGH;
        } else if (directionFlag == 24) {
            pattern = new byte[3];
            pattern[0] = FLAG_MID;
            pattern[1] = FLAG_LOW;
            pattern[2] = FLAG_LOW;
        } else {
            pattern = new byte[5];
            pattern[0] = FLAG_LOW;
            pattern[1] = FLAG_LOW;
            pattern[2] = FLAG_MID;
            pattern[3] = FLAG_HIGH;
            pattern[4] = FLAG_HIGH;
        }
        return pattern;
    }

    /**
     * A weight divides the number of samples along the segment, so the outermost rows of the
     * five-entry pattern get about half as many positions.
     */
    private static double[] getSegmentWeights(byte[] pattern) {
        double[] result = new double[pattern.length];
        if (pattern.length < 5) {
            for (int i = 0; i < pattern.length; i++) {
                result[i] = 1;
            }
        } else if (pattern.length == 5) {
            result[0] = 2;
            result[1] = 1;
            result[2] = 1;
            result[3] = 1;
            result[4] = 2;
        }
        return result;
    }

    /**
     * The offset vector is scaled by 1 plus this value, so 40 puts a row 41 offset lengths out and
     * 1 puts it 2 out. Sides therefore get a near and a far row, and MID entries stay on the line
     * because their vector is zero.
     */
    private static int[] getSegmentSpacings(byte[] pattern) {
        int[] sampleSpacings = new int[pattern.length];
        if (pattern.length == 1) {
            sampleSpacings[0] = 1;
        } else if (pattern.length == 2) {
            sampleSpacings[0] = 40;
            sampleSpacings[1] = 1;
        } else if (pattern.length == 3) {
            sampleSpacings[0] = 1;
            sampleSpacings[1] = 1;
            sampleSpacings[2] = 40;
        } else if (pattern.length == 4) {
            sampleSpacings[0] = 40;
            sampleSpacings[1] = 1;
            sampleSpacings[2] = 1;
            sampleSpacings[3] = 40;
        } else if (pattern.length == 5) {
            sampleSpacings[0] = 40;
            sampleSpacings[1] = 1;
            sampleSpacings[2] = 1;
            sampleSpacings[3] = 1;
            sampleSpacings[4] = 40;
        }
        return sampleSpacings;
    }

    /**
     * A 1 makes getSampleFractions skip the segment ends, staggering the near side rows of the
     * five-entry pattern between the far rows.
     */
    private static int[] getSegmentFlags(byte[] pattern) {
        int[] sampleFlags = new int[pattern.length];
        if (pattern.length < 5) {
            for (int i = 0; i < pattern.length; i++) {
                sampleFlags[i] = 0;
            }
        } else if (pattern.length == 5) {
            sampleFlags[0] = 0;
            sampleFlags[1] = 1;
            sampleFlags[2] = 0;
            sampleFlags[3] = 1;
            sampleFlags[4] = 0;
        }
        return sampleFlags;
    }

    /**
     * Keeps only the side bits 0x08, 0x10 and 0x20 of the style.
     */
    private static byte computeDirectionBits(EdgeLabelLayout labelLayout, Point pointStart, Point pointEnd, boolean objVertical) {
        byte direction = (byte) (labelLayout.getStyle() & 0x38);
        // for downward segments the 0x10 and 0x20 side bits are swapped
        if (objVertical && pointStart.getY() <= pointEnd.getY()) {
            // Trace: only 0x10 set gives 0x20 set and 0x10 cleared, and the reverse case flips
            // back. Both set stays both, neither stays neither, and 0x08 is never touched, so 0x18
            // becomes 0x28.
            boolean good = (direction & 0x10) != 0;
            boolean good2 = (direction & 0x20) != 0;
            if (good) direction |= 0x20;
            else if (good2) direction ^= 0x20;
            if (good2) direction |= 0x10;
            else if (good) direction ^= 0x10;
        }
        return direction;
    }

    static DoublyLinkedList createPathPoints(final EdgeLabelLayout labelLayout, final LayoutGraph layoutGraph) {
        return createPathPoints(labelLayout, layoutGraph, false);
    }

    /**
     * objVertical enables the side bit swap in computeDirectionBits. With the style's low bits at
     * 1 or 2, candidates are kept only while they stay near the source or target node.
     */
    static DoublyLinkedList createPathPoints(final EdgeLabelLayout labelLayout, final LayoutGraph layoutGraph, final boolean objVertical) {
        final Dimension2D objSize = labelLayout.getSize();
        final double objW = objSize.getWidth();
        final double objH = objSize.getHeight();
        final Edge edge = layoutGraph.edgeOf(labelLayout);
        final Node source = edge.getSource();
        final Node target = edge.getTarget();
        final EdgePath edgePath = layoutGraph.pathOf(edge);
        final NodeLayout sourceLayout = layoutGraph.layoutOf(edge.getSource());
        final NodeLayout targetLayout = layoutGraph.layoutOf(edge.getTarget());
        // Points come from the edge path and both end node layouts, using an offset of 0.
        final PointPath ep = GraphLayoutUtils.computeEdgePath(edgePath, sourceLayout, targetLayout, 0.0);
        final DoublyLinkedList result = new DoublyLinkedList();
        final PointCursor cursor = ep.pointCursor();
        // An empty path produces no candidates.
        if (!cursor.hasNext()) return result;

        // The sample budget is shared out over the path's segments. Example: 4 points and 50 edges
        // give floor(30 / 3) = 10, and 800 edges give floor(10 / 3) = 3, which the next floor
        // raises to 5.
        int maxSamples = (int) Math.floor(30 / ((double) ep.size() - 1));
        if (layoutGraph.edgeCount() > 500) {
            maxSamples = (int) Math.floor(10 / ((double) ep.size() - 1));
        } else if (layoutGraph.edgeCount() > 100) {
            maxSamples = (int) Math.floor(15 / ((double) ep.size() - 1));
        }
        maxSamples = Math.max(maxSamples, 5);
        // The first point seeds pointEnd, so each loop pass treats the previous point as the
        // segment start.
        Point pointEnd = cursor.currentPoint();
        cursor.next();
        while (cursor.hasNext()) {
            final Point pointStart = pointEnd;
            pointEnd = cursor.currentPoint();
            final double dx = pointEnd.getX() - pointStart.getX();
            final double dy = pointEnd.getY() - pointStart.getY();
            // The pattern is recomputed per segment because with objVertical the side bits depend
            // on that segment's vertical direction.
            byte[] directionBits = getPatternBytes(labelLayout, computeDirectionBits(labelLayout, pointStart, pointEnd, objVertical));
            final double[] segmentWeights = getSegmentWeights(directionBits);
            final int[] segmentSpacings = getSegmentSpacings(directionBits);
            final int[] segmentFlags = getSegmentFlags(directionBits);
            // the low bits select the node whose distance limits the candidates
            final int preferredSymbolSide = labelLayout.getStyle() & 7;
            for (int i = 0; i < directionBits.length; ++i) {
                double[] curvePoints = getSampleFractions(dx, dy, objW, objH, segmentWeights[i], segmentFlags[i], maxSamples);
                LineVector offsetVector = LineVector.copyOf(getOffsetVector(dx, dy, objW, objH, directionBits[i]));
                // Scaling happens once per pattern entry, before the sample loop reuses the
                // vector.
                offsetVector.scale(1.0 + segmentSpacings[i]);
                for (int j = 0; j < curvePoints.length; ++j) {
                    double curvePoint = curvePoints[j];
                    final Point ptMid = getBendPoint(curvePoint, pointStart, pointEnd, objSize, directionBits[i]);
                    // getBendPoint works relative to the segment start, so the shifted point is
                    // translated by pointStart to get the box's absolute top-left corner.
                    final Point offsetPt = Point.add(LineVector.offset(ptMid, offsetVector), pointStart);
                    Rectangle2 labelBox = new Rectangle2(offsetPt.getX(), offsetPt.getY(), labelLayout.getSize().getWidth(), labelLayout.getSize().getHeight());
                    double nodeDist = 0;
                    // With any other value of the low bits nodeDist stays 0, so every sample
                    // passes the limit.
                    if (preferredSymbolSide == 1) {
                        nodeDist = LabelCostCalculator.boxDistance(layoutGraph.boundsOf(source), labelBox);
                    } else if (preferredSymbolSide == 2) {
                        nodeDist = LabelCostCalculator.boxDistance(layoutGraph.boundsOf(target), labelBox);
                    }
                    // Model data is computed only for kept boxes; each LabelCandidate is created
                    // with false as its last argument.
                    if (nodeDist < SAMPLE_LIMIT) {
                        Object labelParameters = labelLayout.getModel().computePortData(labelBox, edgePath, sourceLayout, targetLayout);
                        LabelCandidate labelRelPosition = new LabelCandidate(offsetPt, objSize, labelParameters, labelLayout, false);
                        result.add(labelRelPosition);
                    }
                }

            }
            // Advancing at the end makes the current point the next segment's start.
            cursor.next();
        }
        return result;
    }

    /**
     * Returns how far a label's centre must move off the line so its box clears the segment. A
     * flat segment shifts in y and a steep one in x. Example: dx 100, dy 10 and a 40x20 label give
     * slopeO 0.5; 10 < 50 takes the flat branch, and centerDd = 10 + 20 * 0.1 = 12, so LOW with dx
     * > 0 gives (0, -12).
     */
    private static LineVector getOffsetVector(double dx, double dy, double objW, double objH, byte flag) {
        if (flag == FLAG_MID) {
            return new LineVector(0, 0);
        }
        final double absDx = Math.abs(dx);
        final double absDy = Math.abs(dy);
        double slope = dy / dx;
        if (Double.isNaN(slope)) slope = 1; // -> inclined
        objW = Math.max(0.01, objW);
        objH = Math.max(0.01, objH);
        final double slopeO = objH / objW;
        final double objW2 = objW * 0.5;
        final double objH2 = objH * 0.5;
        if (absDy < absDx * slopeO) {
            double centerDd = objH2 + Math.abs(objW2 * slope);
            if (isPositiveDirection(flag, dx, dy)) {
                return new LineVector(0, -centerDd);
            } else {
                return new LineVector(0, centerDd);
            }
        } else {
            // A vertical segment has an infinite slope, so the second term vanishes and centerDd
            // is just half the label width.
            double centerDd = objW2 + Math.abs(objH2 / slope);
            if (isNegativeDirection(flag, dx, dy)) {
                return new LineVector(-centerDd, 0);
            } else {
                return new LineVector(centerDd, 0);
            }
        }
    }

    /**
     * Returns the label's top-left corner, relative to pointStart, at fraction curvePos of the
     * segment trimmed by 1 plus half the label extent at each end. Side entries are shifted
     * perpendicular by the same amount as in getOffsetVector.
     */
    private static Point getBendPoint(double curvePos, Point pointStart, Point pointEnd, Dimension2D objSize, byte flag) {
        final double dx = pointEnd.getX() - pointStart.getX();
        final double dy = pointEnd.getY() - pointStart.getY();
        final double absDx = Math.max(1e-7, Math.abs(dx));
        final double absDy = Math.abs(dy);
        double slope = dy / dx;
        if (Double.isNaN(slope)) slope = 1; // -> inclined
        double objW = Math.max(0.01, objSize.getWidth());
        double objH = Math.max(0.01, objSize.getHeight());
        final double slopeO = objH / objW;
        final double objW2 = objW * 0.5;
        final double objH2 = objH * 0.5;
        double x1, x2, y1, y2;
        // Along the dominant axis the trim follows the line through the slope, so the trimmed ends
        // stay on the segment.
        if (absDy < absDx * slopeO) {
            double offDx;
            if (dx > 0) {
                offDx = 1 + objW2;
            } else {
                offDx = -(1 + objW2);
            }
            x1 = offDx;
            x2 = dx - offDx;
            y1 = slope * offDx;
            y2 = dy - y1;
            // Both ends move together, so the trimmed run stays parallel to the segment.
            if (flag != FLAG_MID) {
                double centerDd = objH2 + Math.abs(objW2 * slope);
                if (isPositiveDirection(flag, dx, dy)) {
                    y1 -= centerDd;
                    y2 -= centerDd;
                } else {
                    y1 += centerDd;
                    y2 += centerDd;
                }
            }
        } else {
            double slopeR = 1 / slope;
            double offDy;
            if (dy > 0) {
                offDy = 1 + objH2;
            } else {
                offDy = -(1 + objH2);
            }
            y1 = offDy;
            y2 = dy - offDy;
            x1 = offDy / slope;
            x2 = dx - x1;
            if (flag != FLAG_MID) {
                double centerDd = objW2 + Math.abs(objH2 * slopeR);
                if (isNegativeDirection(flag, dx, dy)) {
                    x1 -= centerDd;
                    x2 -= centerDd;
                } else {
                    x1 += centerDd;
                    x2 += centerDd;
                }
            }
        }
        // check whether the shifted end points run against the direction of the segment from pointStart to pointEnd
        double deltaX = x2 - x1;
        double deltaY = y2 - y1;
        // Example: dx 30, dy 0 and width 40 give offDx 21, x1 21 and x2 9. deltaX is -12, so the
        // ends collapse to x 15 and every fraction returns that midpoint.
        if (deltaX * dx < 0 || deltaY * dy < 0) {
            // compute the average position between the start and end points
            x1 = (x1 + x2) * 0.5;
            x2 = x1;
            y1 = (y1 + y2) * 0.5;
            y2 = y1;
            deltaX = 0;
            deltaY = 0;
        }
        final double ddX = x1 + curvePos * deltaX;
        final double ddY = y1 + curvePos * deltaY;
        // Subtracting half the size turns the centre into the top-left corner. Example: dx 200, a
        // 40x20 label and MID at 0.5 give x1 21 and x2 179, centre 100, corner (80, -10).
        return new Point(ddX - objW2, ddY - objH2);
    }

    /**
     * True for LOW on a rightward segment or HIGH on a leftward one; these move the label towards
     * negative y. With dx 0 it is false.
     */
    private static boolean isPositiveDirection(byte flag, double dx, double dy) {
        if (dx > 0 && flag == FLAG_LOW) return true;
        if (dx < 0 && flag == FLAG_HIGH) return true;
        return false;

    }

    /**
     * True for LOW on an upward (dy < 0) segment or HIGH on a downward one; these move the label
     * towards negative x.
     */
    private static boolean isNegativeDirection(byte flag, double dx, double dy) {
        if ((dy < 0) && flag == FLAG_LOW) return true;
        if ((dy > 0) && flag == FLAG_HIGH) return true;
        return false;
    }

    /**
     * Returns sorted fractions in [0, 1] where labels are placed along the trimmed segment.
     */
    private static double[] getSampleFractions(double dx, double dy, double objW, double objH, double segmentWeight, int tightFlag, int maxSamples) {
        final double absDx = Math.abs(dx);
        final double absDy = Math.abs(dy);
        objW = Math.max(0.01, objW);
        int horizontalSteps;
        if (absDy < absDx * objH / objW) {
            // Steps come from how many weighted label extents fit along the dominant axis.
            // Example: dx 200, dy 0, width 40 and weight 1 give 5, while weight 2 gives floor(2.5)
            // = 2.
            horizontalSteps = Math.max(2, (int) Math.floor((absDx / (objW * segmentWeight))));
        } else {
            horizontalSteps = Math.max(2, (int) Math.floor((absDy / (objH * segmentWeight))));
        }
        horizontalSteps = Math.min(horizontalSteps, maxSamples);

        // With tightFlag 1 the step shrinks to 1 / (steps + 1) and the positions start at one
        // step. Example: 5 steps give 1/6 up to 5/6, never touching the ends.
        int substract = (2 * tightFlag);
        double step = 1.0 / (horizontalSteps - 1 + substract);
        double[] curvePositions = new double[horizontalSteps];
        int i = 0;

        for (int n = tightFlag; n < curvePositions.length + tightFlag; ++n) {
            curvePositions[i++] = step * n;
        }
        // Sets the last position to exactly 1.0 so that rounding in step * n cannot leave it just
        // short of the segment end.
        if (tightFlag == 0)
            curvePositions[curvePositions.length - 1] = 1.0;

        return curvePositions;
    }

}
