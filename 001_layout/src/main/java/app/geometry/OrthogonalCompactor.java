/*
 * Breaks each face of an orthogonal layout into rectangles by walking the corners around it and
 * linking groups of segments in a horizontal and a vertical SegmentMap. apply stores the graph and
 * both maps in fields. Then, for every face not in the excluded list, collectEdges turns the
 * face's edges into a cyclic list of Corner objects. applyRules repeatedly matches a pattern at
 * the tail of that list, replaces the matched corners by fewer ones and calls
 * NodeGroup.connectGroups on the groups involved. Unless exactly four corners remain,
 * rearrangeCycle then merges runs of corners and TripleCornerRule is applied to the result. The
 * inner rule classes read both maps through the enclosing instance, so apply must run before any
 * rule.
 */
package app.geometry;

import app.core.Cursor;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.ListCell;
import app.core.Node;
import app.routing2.NodeRef;
import app.routing2.FaceCursor;
import app.routing.Link;
import app.routing.Segment;
import app.routing.SegmentMap;
import app.layout.split.EdgeDirection;
import app.layout.split.SplitContext;
import app.util.Log;

public class OrthogonalCompactor implements Link {
    /**
     * Set by apply; collectEdges reads angles, edge directions and node flags from it.
     */
    private NodeGraph graph;
    /**
     * The map passed to apply as x; collectEdges takes segments from it, and the rules and
     * separateCorners pass it to connectGroups.
     */
    private SegmentMap horizontalRouter;
    /**
     * The map passed to apply as y, used in the same places as horizontalRouter.
     */
    private SegmentMap verticalRouter;
    /**
     * Faces that apply skips; null means every face is decomposed.
     */
    private DoublyLinkedList excluded;

    /**
     * Sets a list of nodes which are *not* to be decomposed.
     **/
    public void setExcluded(DoublyLinkedList val) {
        // Only the reference is stored, so later changes the caller makes to the list affect the
        // next apply.
        excluded = val;
    }

    /** Applies the decomposer to the graph embedding. **/
    public void apply(SplitContext spqrGraph, SegmentMap x, SegmentMap y) {
        // The cast throws ClassCastException unless the context is a NodeGraph.
        graph = (NodeGraph)spqrGraph;
        horizontalRouter = x;
        verticalRouter = y;

        // Here the cursor walks faces: getFace gives a NodeRef, and each face is decomposed on its
        // own.
        FaceCursor nc = graph.nodes();
        while (nc.valid()) {
            // With no exclusion list every face is decomposed; otherwise only faces the list does
            // not contain.
            if (excluded == null)
                decomposeNode(nc.getFace());
            else {
                if (!excluded.contains(nc.getFace()))
                    decomposeNode(nc.getFace());
            }
            nc.next();
        }
    }

    /**
     * Runs the three rectangle rules until none matches; any corner count other than four then
     * goes through rearrangeCycle and the triple-corner rule.
     */
    private void decomposeNode(NodeRef node) {
        DoublyLinkedList corners = collectEdges(node);
        DoublyLinkedList rules = new DoublyLinkedList();
        // applyRules tries the rules in this list order and, after any match, starts again from
        // EdgeRule.
        rules.add(new EdgeRule());
        rules.add(new ReverseEdgeRule());
        rules.add(new DispatchRule());
        applyRules(corners, rules);

        // Four corners end the work for this face; the end of applyRules has already handled a
        // cycle of four type-0 corners.
        boolean wasSquare = corners.size() == 4;
        if (!wasSquare) {
            // rearrangeCycle builds a new list of merged corners and takes corners off the old one
            // as it goes.
            corners = rearrangeCycle(corners);
            DoublyLinkedList triRules = new DoublyLinkedList();
            triRules.add(new TripleCornerRule());
            applyRules(corners, triRules);
        }
    }

    /**
     * Collects the corners around the given node, skipping edges with angle 2.
     **/
    private DoublyLinkedList collectEdges(NodeRef node) {
        // Corners are appended in the order the face's edge cursor yields edges, so the list forms
        // a cycle around the face.
        DoublyLinkedList corners = new DoublyLinkedList();
        EdgeCursor ec = node.edges();

        while (ec.valid()) {
            Edge edge = ec.edge();

            // Edges with angle 2 add no corner at all.
            if (graph.getAngle(edge) == 2) {
                ec.next();
                continue;
            }

            // Get segments of the current edge.
            SegmentMap xSat;
            SegmentMap ySat;

            // For UP or DOWN edges the vertical map supplies the source node's segment and the
            // horizontal map the edge's segment; for every other direction the two maps swap
            // roles.
            if (graph.getEdgeDirection(edge) == EdgeDirection.UP
                    || graph.getEdgeDirection(edge) == EdgeDirection.DOWN) {
                xSat = verticalRouter;
                ySat = horizontalRouter;
            } else {
                xSat = horizontalRouter;
                ySat = verticalRouter;
            }

            // from wraps the edge's segment and xx the source node's segment; they become the
            // corner's second and first group, except in the first corner of angle 4.
            Segment to = ySat.edgeSegment(edge);
            Node nTmp = edge.getSource();

            NodeGroup from = new NodeGroup(to);
            Segment xtmp = xSat.nodeSegment(nTmp);
            NodeGroup xx = new NodeGroup(xtmp);

            // Create new Corner w.r.t this edge.
            int part = 2;
            // part starts at 2, becomes 1 for an included source node and 0 for an end node; isEnd
            // is tested last, so a node that is both gets 0.
            if (graph.isIncluded(nTmp))
                part = 1;
            if (graph.isEnd(nTmp))
                part = 0;

            // Angle 1 makes one type-0 corner, angle 3 one type-1 corner and angle 4 two type-1
            // corners; any other angle prints a message and adds nothing.
            switch (graph.getAngle(edge)) {
                case 1:
                    corners.add(new Corner(xx, from, 0, graph.getEdgeDirection(edge),
                                           part));
                    break;
                case 3:
                    Corner tmp = new Corner(xx, from, 1, graph.getEdgeDirection(edge),
                                            part);
                    // Flags are set only when the source node is external: marked if the edge's
                    // source node is flagged, visited if the opposite edge's source node is.
                    // DispatchRule later picks the backward or forward square rule from these
                    // flags.
                    if (graph.isExternal(nTmp)) {
                        if (graph.isFlagged(graph.sourceNode(edge)))
                            tmp.setMarked(true);
                        if (graph.isFlagged(graph.sourceNode(
                                graph.links().getOpposite(edge))))
                            tmp.setVisited(true);
                    }
                    corners.add(tmp);
                    break;
                // Angle 4 gives two type-1 corners. The first has its groups swapped and the
                // direction of the turn at the end of the edge: the edge's reverse turned a quarter
                // clockwise, as after every type-1 corner; the second matches the angle-3 corner.
                case 4:
                    EdgeDirection ed
                            = graph.getEdgeDirection(edge);
                    ed = ed.getOpposite().next();
                    corners.add(new Corner(from, xx, 1, ed, part));
                    corners.add(new Corner(xx, from, 1, graph.getEdgeDirection(
                            edge), part));
                    break;
                default:
                    // The bad angle is reported on standard error and the edge is skipped, so the
                    // cycle carries on with the other corners.
                    System.err.println("Impossible Angle :"
                                       + graph.getAngle(edge));
                    break;
            }
            ec.next();
        }

        return corners;
    }

    /**
     * Rotates the corner cycle to a suitable start and merges corner
     * sequences into a reduced cycle.
     **/
    DoublyLinkedList rearrangeCycle(DoublyLinkedList corners) {
        // state tracks a run: 1 after a type-0 corner, then 2 to 5 for each following type-1
        // corner; a type-1 corner in state 0 or 5 sets it back to 0.
        int state = 0;
        Corner firstLast, lastFirst = null, last = null;
        // Each pass moves the head corner to the tail, keeping the same cycle with a new start.
        // The loop is left only through its breaks: at a corner with index 2, or at a type-0
        // corner that follows a type-0 corner and then one, three or four type-1 corners. Example:
        // types 0, 1, 0 stop at the second 0, while 0, 1, 1, 0 do not stop but restart at state 1.
        do {
            firstLast = last;
            last = (Corner)corners.valueAt(0);
            corners.removeFirst();
            corners.add(last);

            if (last.getIndex() == 2) {
                state = 0;
                break;
            }
            if (last.getType() == 0 &&
                    (state == 2
                     || state == 4
                     || state == 5))
                break;

            if (last.getType() == 1 &&
                    state == 4)
                state = 5;
            else if (last.getType() == 1 && state == 3)
                state = 4;
            else if (last.getType() == 1 && state == 2)
                state = 3;
            else if (last.getType() == 1 && state == 1)
                state = 2;
            else if (last.getType() == 0)
                state = 1;
            else
                state = 0;
        }
        while (state != -4);
        // lastFirst is the corner the rotation stopped on and is now the tail; the merge loop
        // below runs until it has taken that corner from the head.
        lastFirst = last;
        last = null;

        NodeGroup old = null,
                    firstOld = null,
                    tmpOld = null;
        EdgeDirection firstDir = null;

        NodeGroup xfirst = new NodeGroup();

        // state is nonzero only when the rotation stopped on a run of corners rather than on an
        // index-2 corner; in that case the first group of the corner before the stop also joins
        // the starting group.
        if (state != 0) {
            xfirst.add(firstLast.getFirst().getEdges());
        }
        xfirst.add(lastFirst.getSecond().getEdges());

        DoublyLinkedList result = new DoublyLinkedList();

        int tmpState, firstType = -1;
        // Each pass takes one run from the head and leaves the next merged group started in
        // xfirst; last is null on entry, so at least one pass runs.
        while (last != lastFirst) {
            state = 0;
            NodeGroup firstTmp = null;

            // The inner loop goes on while each taken corner changes the run state. Example from
            // state 0: types 0, 1, 1, 0 give states 1, 2, 3, 0 and add the second groups of the
            // second and fourth corners to xfirst; a following type-1 corner leaves state at 0 and
            // ends the run.
            do {
                firstLast = last;
                last = (Corner)corners.valueAt(0);
                corners.removeFirst();
                if (firstTmp == null)
                    firstTmp = last.getSecond();

                // A corner with index 2 always ends the run with state -1, whatever came before
                // it.
                if (last.getIndex() == 2) {
                    state = -1;
                    break;
                }

                tmpState = state;
                if (state == 0 && last.getType() == 0)
                    state = 1;
                else if (state == 1 && last.getType() == 1) {
                    xfirst.add(last.getSecond().getEdges());
                    state = 2;
                } else if (state == 2 && last.getType() == 1)
                    state = 3;
                else if (state == 3 && last.getType() == 0) {
                    xfirst.add(last.getSecond().getEdges());
                    state = 0;
                }
            }
            while (tmpState != state);

            // The first merged group has no predecessor yet. It is kept in firstOld, with its
            // first group in tmpOld (if the run consumed more than that corner), so the closing
            // corner can join it.
            if (firstOld == null) {
                firstOld = xfirst;
                tmpOld = firstTmp != last.getSecond() ? firstTmp : null;
            } else {
                // Each later run emits the corner that joins the previous merged group to the one
                // just finished, using the type and direction recorded when that previous group
                // was started.
                result.add(new Corner(old, xfirst, firstType, firstDir,
                                      2));
                // separateCorners runs only when the run took more than one corner, that is when
                // the last corner's second group is not the same object as the first corner's.
                if (firstTmp != last.getSecond())
                    separateCorners(firstDir, old, firstTmp);
            }

            old = xfirst;
            xfirst = new NodeGroup();

            // How the run ended decides how the next group starts: after an index-2 corner it
            // takes that corner's second group, direction and type. A run that stops in state 0 or
            // 1 throws.
            if (state == -1) {
                xfirst.add(last.getSecond().getEdges());
                firstDir = last.getDirection();
                firstType = last.getType();
            } else if (state == 0 || state == 1)
                throw new RuntimeException(
                        "Consistency error: State == " + state);
            else if (state == 2) {
                // State 2 means a type-0 corner, one type-1 corner, then a stopping type-0 corner;
                // the new type-0 group holds the type-1 corner's first group and the stopping
                // corner's second group.
                xfirst.add(firstLast.getFirst().getEdges());
                xfirst.add(last.getSecond().getEdges());
                firstDir = last.getDirection();
                firstType = 0;
            } else if (state == 3) {
                // State 3 stops on a third type-1 corner; its first group starts the new group,
                // and one more corner is taken from the head to settle the rest.
                xfirst.add(last.getFirst().getEdges());
                Corner c = (Corner)corners.valueAt(0);
                corners.removeFirst();

                // A type-0 follower completes the new group as type 1 with the follower's
                // direction and becomes the run's last corner.
                if (c.getType() == 0) {
                    xfirst.add(c.getSecond().getEdges());
                    firstType = 1;
                    firstDir = c.getDirection();
                    last = c;
                } else {
                    // Otherwise an extra type-1 corner with the opposite direction joins the
                    // previous group to this one. The next group then takes the stopping corner's
                    // second group and that of one more corner taken from the head.
                    firstType = 1;
                    firstDir = last.getDirection();
                    EdgeDirection tmp = firstDir.getOpposite();
                    result.add(new Corner(old, xfirst, 1, tmp, 2));
                    old = xfirst;
                    xfirst = new NodeGroup();
                    xfirst.add(last.getSecond().getEdges());
                    last = (Corner)corners.valueAt(0);
                    corners.removeFirst();
                    xfirst.add(last.getSecond().getEdges());
                }
            }
        }
        // Closes the cycle by joining the last merged group back to the first, and separates them
        // using the group saved in tmpOld, under the same condition as the corners above.
        result.add(new Corner(old, firstOld, firstType, firstDir, 2));
        if (tmpOld != null)
            separateCorners(firstDir, old, tmpOld);
        return result;
    }

    /**
     * Separates the segments of the groups nf and nt with respect to the
     * opposite of the direction dir.
     **/
    private void separateCorners(EdgeDirection dir, NodeGroup nf, NodeGroup nt) {
        // A null direction is logged and nothing is connected.
        if (dir == null) {
            Log.error("Error: Corner separate: direction == null");
            return;
        }
        // Each direction the opposite includes adds one call: UP and DOWN use the horizontal map,
        // LEFT and RIGHT the vertical map, and the two directions of each pair pass the groups in
        // swapped order.
        dir = dir.getOpposite();

        if (dir.includes(EdgeDirection.UP))
            NodeGroup.connectGroups(horizontalRouter, nf, nt,
                                             1);
        if (dir.includes(EdgeDirection.DOWN))
            NodeGroup.connectGroups(horizontalRouter, nt, nf,
                                             1);
        if (dir.includes(EdgeDirection.LEFT))
            NodeGroup.connectGroups(verticalRouter, nt, nf,
                                             1);
        if (dir.includes(EdgeDirection.RIGHT))
            NodeGroup.connectGroups(verticalRouter, nf, nt,
                                             1);
    }

    /**
     * Applies the rules to the corner cycle until none of them matches
     * during a full rotation of the cycle.
     **/
    private void applyRules(DoublyLinkedList node, DoublyLinkedList pattern) {
        // current counts rotations in a row without a match, and length is the cycle size at the
        // last match, so the loop stops after one full turn with no match; an empty list ends at
        // once.
        int current = 0;
        int length = node.size();

        while (current < length) {
            boolean rulesApplied = false;
            Cursor rc = pattern.cursor();

            while ((rc.valid()) && (!rulesApplied)) {
                Rule r = (Rule)rc.current();
                // Each rule looks only at the tail of the list and changes it only when it returns
                // true.
                rulesApplied = r.apply(node);
                rc.next();
            }

            // A match changes the size and the tail, so counting the turn starts again.
            if (rulesApplied) {
                current = 0;
                length = node.size();
            } else {
                // Moving the head to the tail brings a new set of corners into the tail window the
                // rules inspect.
                node.add(node.removeFirst());
                current++;
            }
        }

        // Four remaining corners of type 0: separate the boundary.
        if (node.size() == 4) {
            // For four type-0 corners, i becomes the first corner whose direction includes UP, and
            // its groups are linked to those of its neighbours. For i = 2 that is corner 3's
            // second group with corner 2's first in the vertical map, and corner 1's first group
            // with corner 2's second in the horizontal map.
            Corner corner[] = new Corner[4];
            corner[0] = (Corner)node.valueAt(0);
            corner[1] = (Corner)node.valueAt(1);
            corner[2] = (Corner)node.valueAt(2);
            corner[3] = (Corner)node.valueAt(3);

            if (corner[0].getType() == 0 && corner[1].getType() == 0 &&
                    corner[2].getType() == 0 && corner[3].getType() == 0) {
                int i = 0;
                while (i < 4
                       && (!corner[i].getDirection().includes(EdgeDirection.UP)))
                    i++;
                NodeGroup.connectGroups(verticalRouter,
                                                 corner[(i + 1) % 4].getSecond(), corner[i].getFirst(), 1);
                NodeGroup.connectGroups(horizontalRouter,
                                                 corner[(i + 3) % 4].getFirst(), corner[i].getSecond(), 1);
            }
        }
    }

    // Rule Interface:
    interface Rule {
        /**
         * Returns true only after rewriting the tail of the cycle; applyRules uses this to restart
         * its count.
         */
        public boolean apply(DoublyLinkedList node);
    }

    /**
     * Cuts off a rectangle whose last corner is of type 1 with index 2.
     **/
    class EdgeRule implements Rule {
        /**
         * Reads the last four corners, corner0 being the tail. The match needs types 0, 0, 0, 1
         * from corner3 to corner0, index 2 on corner0 and index 1 on corner1 and corner2;
         * corner3's index is not checked.
         */
        public boolean apply(DoublyLinkedList node) {
            // Test if the last four entries are there:
            if (node.size() < 4)
                return false;

            ListCell lc = node.lastNode();
            Corner corner0 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner1 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner2 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner3 = (Corner)lc.getValue();

            if (corner3.getType() == 0 &&
                    corner2.getType() == 0 &&
                    corner1.getType() == 0 &&
                    corner0.getType() == 1 &&
                    corner0.getIndex() == 2 &&
                    corner2.getIndex() == 1 &&
                    corner1.getIndex() == 1) {
                // corner2, corner1 and corner0 are replaced by one type-0 corner from corner3's
                // second group to corner0's second group, so the cycle shrinks by two and corner3
                // stays.
                node.removeLast();
                node.removeLast();
                node.removeLast();
                node.add(new Corner(corner3.getSecond(),
                                    corner0.getSecond(), 0, corner0.getDirection(), 2));

                // Move edges:
                NodeGroup dSat = corner3.getFirst();
                NodeGroup sSat = corner0.getSecond();
                EdgeDirection ed = corner1.getDirection();

                // corner1's direction picks the map and the order for corner3's first and
                // corner0's second group. The tests run LEFT, RIGHT, DOWN, UP and the first one
                // that holds wins.
                if (ed.includes(EdgeDirection.LEFT))
                    NodeGroup.connectGroups(
                            horizontalRouter, dSat, sSat, 1);
                else if (ed.includes(
                        EdgeDirection.RIGHT))
                    NodeGroup.connectGroups(
                            horizontalRouter, sSat, dSat, 1);
                else if (ed.includes(EdgeDirection.DOWN))
                    NodeGroup.connectGroups(verticalRouter, sSat,
                                                     dSat, 1);
                else if (ed.includes(EdgeDirection.UP))
                    NodeGroup.connectGroups(verticalRouter, dSat,
                                                     sSat, 1);
                else
                    Log.error("Consistency Error in rect decomp.");
                return true;
            }
            return false;
        }
    }

    /**
     * Cuts off a rectangle whose first corner is of type 1 with index 2.
     **/
    class ReverseEdgeRule implements Rule {
        /**
         * Mirror of EdgeRule: types 1, 0, 0, 0 from corner3 to corner0, index 2 on corner3 and
         * index 1 on corner2 and corner1; corner0's index is not checked.
         */
        public boolean apply(DoublyLinkedList node) {
            // Test if the last four entries are there:
            if (node.size() < 4)
                return false;

            ListCell lc = node.lastNode();
            Corner corner0 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner1 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner2 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner3 = (Corner)lc.getValue();

            if (corner3.getType() == 1 &&
                    corner2.getType() == 0 &&
                    corner1.getType() == 0 &&
                    corner0.getType() == 0 &&
                    corner3.getIndex() == 2 &&
                    corner2.getIndex() == 1 &&
                    corner1.getIndex() == 1) {
                // Remap nodes:
                node.removeLast();
                node.removeLast();
                node.removeLast();
                node.removeLast();
                // All four are removed and a type-0 corner from corner3's first to corner1's
                // second group, with corner1's direction, takes their place before corner0 is put
                // back. The cycle shrinks by two and keeps its tail.
                node.add(new Corner(corner3.getFirst(),
                                    corner1.getSecond(), 0, corner1.getDirection(), 2));
                node.add(corner0);

                // Move edges:
                NodeGroup dSat = corner3.getFirst();
                NodeGroup sSat = corner0.getSecond();
                // Here corner3's direction picks the map; for each direction the groups are passed
                // in the same order as in EdgeRule.
                EdgeDirection ed = corner3.getDirection();

                if (ed.includes(EdgeDirection.LEFT))
                    NodeGroup.connectGroups(
                            horizontalRouter, dSat, sSat, 1);
                else if (ed.includes(
                        EdgeDirection.RIGHT))
                    NodeGroup.connectGroups(
                            horizontalRouter, sSat, dSat, 1);
                else if (ed.includes(EdgeDirection.DOWN))
                    NodeGroup.connectGroups(verticalRouter, sSat,
                                                     dSat, 1);
                else if (ed.includes(EdgeDirection.UP))
                    NodeGroup.connectGroups(verticalRouter, dSat,
                                                     sSat, 1);
                else
                    Log.error("Consistency Error in rect decomp.");
                return true;
            }
            return false;
        }
    }

    /**
     * Dispatches to the backward or the forward square rule according to
     * the flags of the corners.
     **/
    class DispatchRule implements Rule {
        /**
         * decomposeNode creates a new DispatchRule each time, so these square rules are also new
         * for every face.
         */
        private BackwardSquareRule backwardSquareRule = new
        BackwardSquareRule();
        private ForwardSquareRule forwardSquareRule = new ForwardSquareRule();

        /**
         * Needs at least six corners although it reads only four, so the square rules never run on
         * a cycle of four or five. The pattern is types 1, 0, 0, 1 with indices 2, 1, 1, 2 from
         * corner3 to corner0.
         */
        public boolean apply(DoublyLinkedList node) {
            // Test if enough entries are there:
            if (node.size() < 6)
                return false;
            ListCell lc = node.lastNode();
            Corner corner0 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner1 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner2 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner3 = (Corner)lc.getValue();

            if (corner3.getType() == 1 &&
                    corner2.getType() == 0 &&
                    corner1.getType() == 0 &&
                    corner0.getType() == 1 &&
                    corner3.getIndex() == 2 &&
                    corner2.getIndex() == 1 &&
                    corner1.getIndex() == 1 &&
                    corner0.getIndex() == 2) {
                // Dispatch rule according to flags

                if (corner0.isVisited())
                    return backwardSquareRule.apply(node);
                // visited on corner0 is tested first, so with both flags set the backward rule
                // runs; with neither flag the decomposition stops with an exception.
                if (corner3.isMarked())
                    return forwardSquareRule.apply(node);

                throw new RuntimeException(
                        "Cannot dispatch 1001 rule in KanCompactor !");
            }

            return false;
        }
    }

    /**
     * Repeats DispatchRule's pattern test and rewrites the tail as EdgeRule does, keeping corner3
     * and replacing the other three by one type-0 corner from corner3's second to corner0's second
     * group.
     */
    class BackwardSquareRule implements Rule {
        public boolean apply(DoublyLinkedList node) {
            // Test if the last four entries are there:
            if (node.size() < 4)
                return false;
            ListCell lc = node.lastNode();
            Corner corner0 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner1 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner2 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner3 = (Corner)lc.getValue();

            if (corner3.getType() == 1 && corner2.getType() == 0 &&
                    corner1.getType() == 0 && corner0.getType() == 1 &&
                    corner3.getIndex() == 2 && corner2.getIndex() == 1 &&
                    corner1.getIndex() == 1 && corner0.getIndex() == 2) {
                // Remaps nodes:
                node.removeLast();
                node.removeLast();
                node.removeLast();
                node.add(new Corner(corner3.getSecond(),
                                    corner0.getSecond(), 0, corner0.getDirection(), 2));

                // Move edges:
                NodeGroup sSat = corner3.getFirst();
                // The local names are swapped against EdgeRule, but each direction of corner1
                // passes the same groups in the same order.
                NodeGroup dSat = corner0.getSecond();
                EdgeDirection ed = corner1.getDirection();

                if (ed.includes(EdgeDirection.LEFT))
                    NodeGroup.connectGroups(
                            horizontalRouter, sSat, dSat, 1);
                else if (ed.includes(
                        EdgeDirection.RIGHT))
                    NodeGroup.connectGroups(
                            horizontalRouter, dSat, sSat, 1);
                else if (ed.includes(EdgeDirection.DOWN))
                    NodeGroup.connectGroups(verticalRouter, dSat,
                                                     sSat, 1);
                else if (ed.includes(EdgeDirection.UP))
                    NodeGroup.connectGroups(verticalRouter, sSat,
                                                     dSat, 1);
                else
                    Log.error("Consistency Error in rect decomp.");
                return true;
            }
            return false;
        }
    }

    /**
     * Applies to a cycle whose last corners have the types 1, 0 and 0,
     * which captures the 3-corner case.
     **/
    class TripleCornerRule implements Rule {
        /**
         * Checks only the types 1, 0, 0 of corner3, corner2 and corner1; no index and not corner0,
         * so it accepts more tails than the other rules.
         */
        public boolean apply(DoublyLinkedList node) {
            // Test if the last four entries are there:
            if (node.size() < 4)
                return false;
            ListCell lc = node.lastNode();
            Corner corner0 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner1 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner2 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner3 = (Corner)lc.getValue();

            if (corner3.getType() == 1 &&
                    corner2.getType() == 0 &&
                    corner1.getType() == 0) {
                // Remaps nodes:
                node.removeLast();
                node.removeLast();
                node.removeLast();
                node.removeLast();
                // Rewrites the tail as ReverseEdgeRule does: a type-0 corner from corner3's first
                // to corner1's second group, followed by corner0.
                node.add(new Corner(corner3.getFirst(),
                                    corner1.getSecond(), 0, corner1.getDirection(), 2));
                node.add(corner0);

                // Move edges:
                NodeGroup left = corner3.getFirst();
                NodeGroup middle = corner0.getSecond();
                NodeGroup right = corner3.getSecond();
                NodeGroup top = corner1.getSecond();
                NodeGroup bottom = corner2.getSecond();

                // For LEFT the pairs passed are (left, middle) and (bottom, left) in the
                // horizontal map and (right, top) in the vertical map; RIGHT reverses all three.
                // UP reuses LEFT's first two pairs and DOWN reuses RIGHT's, in the vertical map,
                // while the top and right pair goes to the horizontal map in the reverse order
                // from the LEFT or RIGHT case.
                EdgeDirection ed = corner3.getDirection();
                if (ed.includes(EdgeDirection.LEFT)) {
                    NodeGroup.connectGroups(
                            horizontalRouter, left, middle, 1);
                    NodeGroup.connectGroups(
                            horizontalRouter, bottom, left, 1);
                    NodeGroup.connectGroups(verticalRouter, right,
                                                     top, 1);
                } else if (ed.includes(
                        EdgeDirection.RIGHT)) {
                    NodeGroup.connectGroups(
                            horizontalRouter, middle, left, 1);
                    NodeGroup.connectGroups(
                            horizontalRouter, left, bottom, 1);
                    NodeGroup.connectGroups(verticalRouter, top, right,
                                                     1);
                } else if (ed.includes(
                        EdgeDirection.DOWN)) {
                    NodeGroup.connectGroups(
                            verticalRouter, middle, left, 1);
                    NodeGroup.connectGroups(
                            verticalRouter, left, bottom, 1);
                    NodeGroup.connectGroups(horizontalRouter, right,
                                                     top, 1);
                } else if (ed.includes(EdgeDirection.UP)) {
                    NodeGroup.connectGroups(
                            verticalRouter, left, middle, 1);
                    NodeGroup.connectGroups(
                            verticalRouter, bottom, left, 1);
                    NodeGroup.connectGroups(horizontalRouter, top,
                                                     right, 1);
                } else
                    Log.error("Consistency Error in rect decomp.");
                return true;
            }
            return false;
        }
    }

    class ForwardSquareRule implements Rule {
        /**
         * Same test as DispatchRule; rewrites as ReverseEdgeRule does, replacing the four tail
         * corners by a type-0 corner from corner3's first to corner1's second group and putting
         * corner0 back.
         */
        public boolean apply(DoublyLinkedList node) {
            // Test if the last four entries are there:
            if (node.size() < 4)
                return false;
            ListCell lc = node.lastNode();
            Corner corner0 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner1 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner2 = (Corner)lc.getValue();
            lc = lc.getPrevious();
            Corner corner3 = (Corner)lc.getValue();

            if (corner3.getType() == 1 &&
                    corner2.getType() == 0 &&
                    corner1.getType() == 0 &&
                    corner0.getType() == 1 &&
                    corner3.getIndex() == 2 &&
                    corner2.getIndex() == 1 &&
                    corner1.getIndex() == 1 &&
                    corner0.getIndex() == 2) {
                // Remaps nodes:
                node.removeLast();
                node.removeLast();
                node.removeLast();
                node.removeLast();
                node.add(new Corner(corner3.getFirst(),
                                    corner1.getSecond(), 0, corner1.getDirection(), 2));

                node.add(corner0);
                // Move edges:
                NodeGroup left = corner3.getFirst();
                NodeGroup right = corner0.getSecond();
                // corner1's direction picks the map; for each direction the pair is passed in the
                // reverse order from BackwardSquareRule.
                EdgeDirection ed = corner1.getDirection();

                if (ed.includes(EdgeDirection.LEFT))
                    NodeGroup.connectGroups(
                            horizontalRouter, right, left, 1);
                else if (ed.includes(
                        EdgeDirection.RIGHT))
                    NodeGroup.connectGroups(
                            horizontalRouter, left, right, 1);
                else if (ed.includes(EdgeDirection.DOWN))
                    NodeGroup.connectGroups(verticalRouter, left,
                                                     right, 1);
                else if (ed.includes(EdgeDirection.UP))
                    NodeGroup.connectGroups(verticalRouter, right,
                                                     left, 1);
                else
                    Log.error("Consistency Error in rect decomp.");
                return true;
            }
            return false;
        }
    }
}
