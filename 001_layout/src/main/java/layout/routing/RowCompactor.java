package layout.routing;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgePath;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.dominators.AlgorithmInterruptedException;
import app.labellayout.LayoutGraph;
import app.util.Accessors;
import app.util.Stopwatch;

public class RowCompactor extends AbstractCostModel 
{
    static final boolean DEBUG = false;

    /**
     * Controls whether the given nodes are placed on a grid.
     * The default value is false.
     */
    private boolean useGrid = false;

    /**
     * Defines the spacing of the grid lines if useGrid is true.
     * Computed as the maximum of the offset weight and the length weight, but at least 1.
     */
    private double unitSpacing;

    /**
     * The preferred length rounded down to a multiple of unitSpacing.
     */
    private double roundedSpacing;

    /**
     * The weight of edges whose endpoints are both excluded nodes.
     * Default value is 10.
     */
    private double bothEndsPenalty = 10;

    /**
     * The weight of edges with exactly one excluded endpoint.
     * Default value is 2.0.
     */
    private double oneEndPenalty = 2;

    /**
     * No move is made that is smaller than this value.
     */
    static final double epsilon = 0.00001;

   

    /**
     * A table mapping each node to the node that follows it in its row.
     */
    protected AttributeAccessor leftNeighbor;

    /**
     * A table mapping each node to the node that precedes it in its row.
     */
    protected AttributeAccessor rightNeighbor;

    /**
     * The maximum number of layout iterations to perform.
     */
    private int maxIterations = 1;

	

    /**
     * A timer for computing the algorithm's initialization time
     */
    Stopwatch initTimer = new Stopwatch(false);


    /**
     * A timer for computing the algorithm's layout time
     */
    Stopwatch layoutTimer = new Stopwatch(false);

    /**
     * A timer for computing the algorithm's propogation time
     */
    Stopwatch propagateTimer = new Stopwatch(false);

    /**
     * A timer for computing the algorithm's chain formation time
     */
    Stopwatch chainTimer = new Stopwatch(false);

    /**
     * A timer for computing the algorithm's range alignment time
     */
    Stopwatch mergeTimer = new Stopwatch(false);

    /**
     * A timer for computing the algorithm's relax time
     */
    Stopwatch relaxTimer = new Stopwatch(false);

    /**
     * A timer for computing the algorithm's chain moving time
     */
    Stopwatch moveTimer = new Stopwatch(false);

    /**
     * A timer for computing the algorithm's section merging time
     */
    Stopwatch sortTimer = new Stopwatch(false);

    /**
     * A timer for computing the algorithm's average time
     */
    Stopwatch averageTimer = new Stopwatch(false);

    /**
     * A timer for computing the algorithm's clamp time
     */
    Stopwatch clampTimer = new Stopwatch(false);

    /**
     * A timer for computing the algorithm's total edge length time
     */
    Stopwatch lengthTimer = new Stopwatch(false);

    /**
     * A timer for computing the algorithm's position initialization time
     */
    Stopwatch positionTimer = new Stopwatch(false);

    /**
     * Set up the basic layout parameters.
     */
    protected void initializeLayout() 	
    {
        initTimer.toggle();
        unitSpacing = Math.max(
                getOffsetWeight(),
                getLengthWeight());

        // A spacing of at least 1 keeps the unitSpacing divisions in the grid rounding from
        // dividing by zero.
        if (unitSpacing < 1) 
        {
            unitSpacing = 1;
        }

        // Example: preferred length 25 and unitSpacing 4 give (int)(6.25) * 4 = 24.
        roundedSpacing = (int)(getPreferredLength() / unitSpacing)
                * unitSpacing;

       

        // Both maps are indexed by node and sized to the current node count. They are rebuilt on
        // every assignCosts call.
        leftNeighbor = Accessors.create(new Object[graph
                .nodeCount()]);
        rightNeighbor = Accessors.create(new Object[graph
                .nodeCount()]);
        initTimer.toggle();

    }

    /**
     * Call each "cost function" in turn to compute node positions
     */
    protected void assignCosts(EdgePath[] partition, DataMap2 orientation) 
    {
        layoutTimer.toggle();

        initializeLayout();
        // Positioning also fills leftNeighbor and rightNeighbor, which every later step reads, so
        // it must follow initializeLayout.
        initializePositions(partition);

        double totalEdgeLength = totalWeightedLength();
        // Starting from infinity makes the first pass run. Later passes run only while the
        // weighted length strictly drops, and at most maxIterations times.
        double prevEdgeLength = Double.POSITIVE_INFINITY;

        //For each possible pass through the layout...
        for (int i = 0; i < maxIterations
                && totalEdgeLength < prevEdgeLength; i++) 
        {

            //Make sure the operation has not been interrupted
            AlgorithmInterruptedException.checkInterrupted();

            //Store the value of the edge length before the current pass
            prevEdgeLength = totalEdgeLength;

            //Run left, right, and back again

            //Arrange the partition sections relative to each other, from left to right
            for (int j = 1; j < partition.length; j++)
            {
                // The first entry is skipped in this sweep, the last one in the next sweep, and
                // both ends in the all-edges sweep.
                moveChains(mergeSegments(partition[j], -1), -1);
            }

            //Arrange the partition sections relative to each other, from right to left
            for (int j = partition.length - 2; j >= 0; j--) 
            {
                moveChains(mergeSegments(partition[j], 1), 1);
            }

            //Arrange the paritition sections relative to each other
            for (int j = 1; j < partition.length - 1; j++) 
            {
                moveChains(mergeSegments(partition[j], 0), 0);
            }

            //Do a last minute adjustment to help center the graph
            relaxPositions();

            //Compute the total edge length of the graph
            totalEdgeLength = totalWeightedLength();
        }

        //Do a final propagation pass to make sure all the constraints are met
        AlgorithmInterruptedException.checkInterrupted();
        // This pass runs after the loop even when no iteration reduced the length, aligning each
        // chain within its bounds.
        propagateBounds(buildChains());
        layoutTimer.toggle();
    }

    /**
     * Delete the left and right neighbor "utility" tables.
     */
    protected void releaseNeighbors() 
    {
        graph.disposeNodeMap(rightNeighbor);
        graph.disposeNodeMap(leftNeighbor);
    }

    /* The following functions comprise the subroutines
     * for the constraint propagation pass.
     * ************************************************
     */


    /**
     * Compute bendpoint bounds (left + right) for
     * each node in the graph.
     */
    protected boolean propagateBounds(DoublyLinkedList chainsList) 
    {
        propagateTimer.toggle();
        boolean shifted = false;
        boolean merged;
        double curBounds[] = new double[2];
        double nextBounds[] = new double[2];
        double overlapBounds[] = new double[2];

        //Repeat the algorithm until no changes are detected
        do 
        {

            //Assume that no changes will be made unless something is merged
            merged = false;

            //For each chain in the given set...
            Cursor chains = chainsList.cursor();

            // merged is reset once per sweep over all chains. It is set when any alignRange moved
            // a node by more than 5, and the sweep repeats until a whole pass makes no such move.
            // shifted keeps any change from all passes and is the return value.
            while (chains.ok()) 
            {

                //Get the selected chain
                EdgePath nodeChain = (EdgePath)chains.current();

                //Get the bounds of the first node in the chain
                Node curNode = nodeChain.getFirstNode();
                // computeBound returns -Double.MAX_VALUE or Double.MAX_VALUE when there is no
                // neighbor on that side. alignRange treats these values as unbounded.
                curBounds[0] = computeBound(curNode, true);
                curBounds[1] = computeBound(curNode, false);

                //Loop through each node in the chain
                ListCell firstCell = nodeChain.firstCell();
                for (ListCell nextCell = nodeChain.firstCell().next(); nextCell != null; nextCell = nextCell
                        .next()) 
                {
                    //Get the next node in the chain
                    Node nextNode;
                    nextNode = (Node)nextCell.getValue();

                    //Determine the left and right bounds for the node
                    nextBounds[0] = computeBound(nextNode, true);
                    nextBounds[1] = computeBound(nextNode, false);

                    //Determine the bounds for a node assigned position
                    //between the nodes constraints
                    overlapBounds[0] = Math.max(curBounds[0], nextBounds[0]);
                    // An empty overlap, where the larger lower bound exceeds the smaller upper
                    // bound, means no single x fits both nodes, so the current run must end before
                    // nextNode.
                    overlapBounds[1] = Math.min(curBounds[1], nextBounds[1]);

                    //If the nodes constraints are untraversable...
                    if (overlapBounds[1] < overlapBounds[0]) 
                    {
                        //Merge the nodes to this point
                        if (nextCell.previous() != null
                                && nextCell.previous() != firstCell) 
                        {
                            // A run is aligned only when it holds at least two cells. curBounds is
                            // the intersection of the bounds of every node in the run, and it may
                            // still hold an unbounded sentinel on either side.
                            merged |= alignRange(firstCell, nextCell.previous(),
                                    curBounds);
                            shifted |= merged;
                        }
                        // The conflicting node starts a new run with only its own bounds.
                        firstCell = nextCell;
                        curBounds[0] = nextBounds[0];
                        curBounds[1] = nextBounds[1];
                    } 
                    else 
                    {
                        //Use the overlap bounds
                        curBounds[0] = overlapBounds[0];
                        curBounds[1] = overlapBounds[1];
                    }
                }

                //Merge the last sequence of nodes
                merged |= alignRange(firstCell, nodeChain.lastCell(), curBounds);
                shifted |= merged;

                chains.next();
            }

            //Continue until no merges are made
        } while (merged);
        propagateTimer.toggle();
        return shifted;
    }

    /**
     * A function for grouping contigious chains of degree 2 nodes
     * into groups for the constraint propagation pass of the
     * orthogonal layout algorithm.
     */
    protected DoublyLinkedList buildChains() 
    {
        chainTimer.toggle();
        //Create a table to store the resultant chains.
        //Place a single chain in each entry and use a second
        //parallel table to track the chain to which each node belongs
        AttributeAccessor nodeLookup = Accessors.create(new Object[graph
                .nodeCount()]);
        DoublyLinkedList chains = new DoublyLinkedList();

        //For each node in the graph...
        Segment nodes = graph.nodes();

        while (nodes.ok()) 
        {

            //Get the selected node
            Node curNode = nodes.node();

            //If the node has not been processed yet and it is chainable...
            if (nodeLookup.get(curNode) == null && isChainable(curNode)) {
                //Skip left to reach the left edge of the chain
                while ((curNode.leftDegree() == 1)
                        && isChainable(curNode.leftNeighbors().node())) 
                {
                    // This walks back along single left links to the leftmost chainable node, so
                    // every chain is built from its left end.
                    curNode = curNode.leftNeighbors().node();
                }

                //Create a chain to hold the nodes
                EdgePath newChain = new EdgePath();

                //Insert the current node in the chain
                newChain.add(curNode);
                // nodeLookup marks nodes already placed in a chain, so a later node of the same
                // chain does not start a second one.
                nodeLookup.set(curNode, newChain);

                //Skip right, adding every node to the chain, until a node is found to be 
                //unchainable or we reach the end of the path
                boolean foundSequence = true;
                while (foundSequence) 
                {
                    //Check if it has exactly one right neighbor
                    if (curNode.rightDegree() == 1) 
                    {
                        curNode = curNode.rightNeighbors().node();

                        //And this neighbor is chainable...
                        if (isChainable(curNode)) 
                        {
                            newChain.add(curNode);
                            nodeLookup.set(curNode, newChain);
                        } 
                        else 
                        {
                            //The chain has reached it's end
                            foundSequence = false;
                        }
                    } 
                    else 
                    {
                        //The chain has reached it's end on the right
                        foundSequence = false;
                    }
                }

                //If the chain is nontrivial, add it to the chain set
                if (newChain.size() > 1) 
                {
                    // Single-node chains are dropped, but their node stays marked in nodeLookup
                    // and is not visited again.
                    chains.add(newChain);
                }
            }
            nodes.next();
        }
        chainTimer.toggle();
        return chains;
    }

    /**
     * An accessor function for moving a set of contigious nodes to the same location.
     */
    protected boolean alignRange(ListCell startCell, ListCell endCell, double bounds[]) 
    {
        mergeTimer.toggle();
        boolean changed = false;

        // A single-cell range is left in place. The timer is toggled before this return too, so
        // toggles stay paired.
        if (startCell == endCell) 
        {
            mergeTimer.toggle();
            return false;
        }

        Node firstNode = (Node)startCell.getValue();
        Node lastNode = (Node)endCell.getValue();
        // With both bounds finite the run goes to their midpoint. For example, bounds 10 and 30
        // give x = 20.
        double newX = (bounds[0] + bounds[1]) / 2;

        //If the left side has no constraint, use the leftmost node's current x coordiante
        if (bounds[0] <= -Double.MAX_VALUE) 
        {
            // bounds is the caller's array and is overwritten here. The lower bound becomes the
            // smallest x among the two ends of the run, plus any single outside neighbor, but
            // never above the upper bound.
            bounds[0] = Math.min(graph.getCenterX(firstNode), graph.getCenterX(lastNode));
            double minCoord = bounds[0];

            //If the first node is chainable, 
            //consider the x coordinates of it's neighbors
            if (firstNode.leftDegree() == 1) 
            {
                minCoord = Math.min(minCoord,
                        graph.getCenterX(firstNode.leftNeighbors().node()));
            }

            //If the last node is chainable, 
            //consider the x coordinates of it's neighbors
            if (lastNode.rightDegree() == 1) 
            {
                minCoord = Math.min(minCoord,
                        graph.getCenterX(lastNode.rightNeighbors().node()));
            }

            bounds[0] = minCoord;
            if (bounds[0] > bounds[1]) 
            {
                bounds[0] = bounds[1];
            }
            newX = bounds[0];
        }

        //If the right side has no constraint, use the rightmost node's current x coordiante
        if (bounds[1] >= Double.MAX_VALUE) 
        {
            // When both sides were unbounded, this block runs after the left one and its newX is
            // the one used. The run then goes to the largest of these x values.
            bounds[1] = Math.max(graph.getCenterX(firstNode), graph.getCenterX(lastNode));
            double maxCoord = bounds[1];

            //If the first or last node is chainable, consider the x coordinates of it's neighbors
            if (firstNode.leftDegree() == 1) 
            {
                maxCoord = Math.max(maxCoord, graph.getCenterX(firstNode.leftNeighbors().node()));
            }
            if (lastNode.rightDegree() == 1) 
            {
                maxCoord = Math.max(maxCoord, graph.getCenterX(lastNode.rightNeighbors().node()));
            }

            bounds[1] = maxCoord;

            if (bounds[1] < bounds[0]) 
            {
                bounds[1] = bounds[0];
            }
            newX = bounds[1];
        }

        //For each node in the range...
        do 
        {
            //Get the selected node
            Node curNode = (Node)startCell.getValue();

            //If the current node has not moved, and it should
            if (!changed
                    && Math.abs(graph.getCenterX(curNode) - newX) > 5) 
            {
                // Only a move of more than 5 counts as a change. Smaller moves still happen but do
                // not make propagateBounds repeat.
                changed = true;
            }

            //Move the node to the new x coordinate
            graph.setCenter(curNode, newX, graph
                    .getCenterY(curNode));

            // endCell must be reachable from startCell through next(). The loop stops after moving
            // endCell.
            startCell = startCell.next();

            //To the end of the group
        } while (startCell != endCell.next());
        mergeTimer.toggle();
        return changed;
    }

    /**
     * A function for determining if a node can be included in a chain for the
     * propagation pass of the constraint propagation algorithm.  A node can be
     * in a chain if it has exactly 1 left neighbor or 1 right neighbor and fewer
     * than 2 neighbors on the other side.
     */
    protected boolean isChainable(Node node) 
    {
        //Nodes with exactly one left neighbor can be included if their
        //right side degree is less than 2
        if (node.leftDegree() == 1) 
        {
            // A node with left degree 1 qualifies only with right degree 0 or 1. For example,
            // degrees (1, 3) give false and (0, 1) give true.
            return node.rightDegree() < 2;
        }
        //Nodes with exactly one right neighbor can be included if their
        //left side degree is less than 2
        else if (node.rightDegree() == 1) 
        {
            return node.leftDegree() < 2;
        }
        return false;
    }

    /**
     * A function for attempting to shift individual nodes closer to their connected nodes.
     */
    protected void relaxPositions() 
    {
        relaxTimer.toggle();
        EdgePath relaxList = new EdgePath(graph.nodes());

        //Maintain a second table flagging which nodes have been taken out of relaxList.
        boolean selectList[] = new boolean[graph.nodeCount()];

        //Loop for a limited number of times
        int cnt = 0;
        // The loop stops after nodeCount squared pops even if nodes keep moving. For example, 10
        // nodes allow 100 pops. An empty graph skips the loop.
        while (!relaxList.isEmpty()
                && cnt < graph.nodeCount()
                        * graph.nodeCount()) 
        {

            cnt++;
            // Get the next node
            Node curNode = relaxList.popNode();
            // selectList[i] is true while node i is out of relaxList. A neighbor is pushed back
            // only when it is out, so no node is queued twice.
            selectList[curNode.index()] = true;

            //Determine the average of the neighbors
            double moveVal = computeWeightedOffset(curNode, curNode.edges());

            //Clamp the double so the node will not collide with its neighbors
            moveVal = clampShift(curNode, moveVal);

            //If the shift is worth the time...
            if (Math.abs(moveVal) > epsilon) 
            {
                // Moves of epsilon or less neither shift the node nor requeue its neighbors.
                shiftNode(curNode, moveVal);

                //Add its side neighbors to the relax list
                Segment neighborhood = curNode.neighbors();

                while (neighborhood.ok()) {
                    if (selectList[neighborhood.node()
                            .index()]) 
                    {
                        selectList[neighborhood.node()
                                .index()] = false;
                        relaxList.pushNode(neighborhood
                                .node());
                    }
                    neighborhood.next();
                }
            }
        }
        relaxTimer.toggle();
    }

    /**
     * A convenience function for shifting a set of segments by a certain double.
     */
    protected void moveChains(DoublyLinkedList toMove, int relativeLoc) 
    {
        moveTimer.toggle();

        //For each path in the doubly linked list...
        Cursor paths = toMove.cursor();

        while (paths.ok()) 
        {
            double moveVal;
            EdgePath currentPath = (EdgePath)paths.current();
            moveVal = averageCost(currentPath.cursor(), relativeLoc);
            // All nodes of a section move by the same amount, so only the outermost node in the
            // direction of travel is clamped: the first node for a negative move, the last node
            // otherwise.
            if (moveVal < 0) 
            {
                moveVal = clampShift(currentPath.getFirstNode(), moveVal);
                shiftNodes(currentPath.cursor(), moveVal);
            } 
            else 
            {
                moveVal = clampShift(
                        (Node)currentPath.last(),
                        moveVal);
                shiftNodes(currentPath.cursor(), moveVal);
            }
            paths.next();
        }
        moveTimer.toggle();
    }

    /**
     * Splits the given path into single-node sections and merges neighboring
     * sections that have no space between them and whose average cost does not
     * decrease from left to right.
     */
    protected DoublyLinkedList mergeSegments(EdgePath currentPath,
            int relativeLoc) 
    {
        sortTimer.toggle();
        //The list of path sections to merge
        DoublyLinkedList sections = new DoublyLinkedList();

        //Put each node of the path into its own section
        Segment incidentSegments = currentPath.nodes();
        while (incidentSegments.ok()) 
        {

            //Create a new path using the current node
            EdgePath newSection = new EdgePath();
            newSection.add(incidentSegments.node());
            sections.add(newSection);
            incidentSegments.next();
        }

        //Repeat until no more sections can be merged
        boolean newConn;

        do 
        {
            newConn = false;
            //For each section in the current path...
            ListCell curSection = sections.firstCell();
            while (curSection != null) 
            {
                //Store the current section
                EdgePath thisSection = (EdgePath)curSection.getValue();
                curSection = curSection.next();

                //If this section has a neighbor...
                if (curSection != null) 
                {
                    EdgePath neiSection = (EdgePath)curSection.getValue();
                    // hasSpace is true when the gap is below the separation plus epsilon, that is,
                    // when the two sections touch. Only touching sections are considered for
                    // merging.
                    if (hasSpace((Node)thisSection.last(),
                            neiSection.getFirstNode())) 
                    {
                        //If the current section's cost is not below its neighbor's...
                        if (averageCost(thisSection.cursor(), relativeLoc) >= averageCost(
                                neiSection.cursor(), relativeLoc)) 
                        {
                            //Merge the neighboring section and begin again
                            newConn = true;
                            // averageCost is the mean desired shift of a section. When the left
                            // section's shift is at least the right one's, the two would push into
                            // each other, so they are joined and move as one block.
                            thisSection.addAll(neiSection.cursor());
                            sections.removeCell(curSection);
                            // The enlarged section is not compared again in this pass. The do loop
                            // repeats the scan until a full pass merges nothing.
                            curSection = curSection.next();
                        }
                    }
                }
            }
        } while (newConn);
        sortTimer.toggle();
        return sections;
    }

    /* The following "utility" functions are meant to simplify the
     * use of the constraint propagation functions.
     * *****************************************************
     */

    /**
     * Reset the internal graph variables.
     */
    protected void setGraph(LayoutGraph graph) 
    {
        this.graph = graph;
    }

    /**
     * Compute the weighted average of the derivatives approximating
     * the "force" on a node pushing it either left or right.
     */
    protected double computeWeightedOffset(Node curNode, EdgeCursor connections) 
    {
        //The sum of the weighted contributions
        double sum = 0.0;
        double weightSum = 0.0;

        //Sum up each of connected node's positions
        connections.toFirst();
        while (connections.ok()) 
        {
            //Get the selected edge
            Edge conn = connections.edge();

            //Determine the weight of the edge
            double weighting = edgeWeight(conn);
            weightSum += weighting;

            //Compute the derivative for this node
            sum += weighting *
                    (graph.getCenterX(conn.opposite(curNode)) - graph
                            .getCenterX(curNode));

            connections.next();
        }

        //if there is no resulting offset, stop now
        if (sum == 0.0) 
        {
            // A zero sum also covers a node with no edges. There weightSum is 0 and the division
            // would give NaN.
            return 0.0;
        }
        // Example: weights 1 and 2, with neighbors 10 to the right and 4 to the left, give (10 -
        // 8) / 3 ≈ 0.67.
        return sum / weightSum;
    }

    /**
     * Tests whether the two specified neighboring nodes are closer
     * than their required separation.
     */
    protected boolean hasSpace(Node first, Node second) 
    {

        //If the second node follows the first one...
        if (leftNeighbor.get(first) == second) 
        {
            return (getLeftSlack(second) - getRightSlack(first) - epsilon) < computeSeparation(
                    first, false);
        } 

        //If the second node precedes the first one...
        else if (rightNeighbor.get(first) == second) 
        {
            return (getLeftSlack(first) - getRightSlack(second) - epsilon) < computeSeparation(
                    first, true);
        }

        // Nodes that are not direct row neighbors never count as touching.
        return false;
    }

    /**
     * Limits the movement of a node so that it keeps
     * the required separation from its neighbors.
     */
    protected double clampShift(Node curNode, double moveVal) 
    {
        clampTimer.toggle();

        // A zero move is returned unchanged. Otherwise only the side the node moves toward is
        // checked.
        if (moveVal != 0.0) 
        {
            // If node is moving towards lower coordinates...
            if (moveVal < 0) 
            {
                //Make sure it keeps clear of the node registered in rightNeighbor
                Node rightNode = (Node)rightNeighbor
                        .get(curNode);
                // A node with no entry on this side, such as the end of a row, is not limited.
                if (rightNode != null) 
                {
                    // For a negative move, the result is never below the value that leaves exactly
                    // the required separation to the node stored in rightNeighbor. For example, a
                    // move of -10 with a limit of -3 gives -3.
                    moveVal = Math.max(moveVal, getRightSlack(rightNode)
                            - getLeftSlack(curNode)
                            + computeSeparation(curNode, true));
                }
            } 
            else 
            {
                //Make sure it keeps clear of the node registered in leftNeighbor
                Node leftNode = (Node)leftNeighbor
                        .get(curNode);
                if (leftNode != null) 
                {
                    moveVal = Math.min(moveVal, getLeftSlack(leftNode)
                            - getRightSlack(curNode)
                            - computeSeparation(curNode, false));
                }
            }
        }
        clampTimer.toggle();
        return moveVal;
    }

    /**
     * Computes and return the average of the weighted offsets for the nodes in a partition.
     * If direction == -1 the left edges are used, if direction == 0 all edges are used,
     * otherwise the right edges are used.
     */
    protected double averageCost(Cursor nodeList, int direction)
    { 
        averageTimer.toggle();
        //Keep track of the number of nodes in the cursor
        int cnt = 0;
        double csum = 0.0;

        //Repeat for each node in the segment...
        nodeList.toFirst();
        while (nodeList.ok()) 
        {
            ++cnt;
            //Get the selected node
            Node curNode = (Node)nodeList.current();

            //Use the edges on the requested side
            if (direction == -1) 
            {
                csum += computeWeightedOffset(curNode, curNode.leftEdges());
            } 
            else if (direction == 0) 
            {
                csum += computeWeightedOffset(curNode, curNode.edges());
            } 
            else 
            {
                csum += computeWeightedOffset(curNode, curNode.rightEdges());
            }
            nodeList.next();
        }
        averageTimer.toggle();
        // For an empty cursor this is 0.0 / 0, which is NaN. Sections built by mergeSegments
        // always hold at least one node.
        return csum / cnt;
    }

    /**
     * Moves a node by a certain amount.
     */
    protected void shiftNode(Node curNode, double moveVal) 
    {
        //Compute the new x coordinate
        double newX = graph.getCenterX(curNode) + moveVal;

        //Place along grid
        if (useGrid) 
        {
            if (excludedNodes.get(curNode) == null) 
            {
                // This rounds to the nearest multiple by adding half a step and truncating. For
                // example, step 4 and x = 9 give (int)(11 / 4) * 4 = 8. Excluded nodes use the
                // finer unitSpacing.
                newX = (int)((newX + roundedSpacing / 2) / roundedSpacing)
                        * roundedSpacing;
            } 
            else 
            {
                newX = (int)((newX + unitSpacing / 2) / unitSpacing)
                        * unitSpacing;
            }
        }
        graph.setCenter(curNode, newX, graph.getCenterY(curNode));
    }

    /**
     * Converts the contents of the given cursor into
     * nodes and calls shiftNode for each one in turn.
     */
    protected void shiftNodes(Cursor nodes, double moveVal) 
    {
        nodes.toFirst();
        while (nodes.ok()) 
        {
            shiftNode((Node)nodes.current(), moveVal);
            nodes.next();
        }
    }

    /**
     * Computes the sum of the weighted horizontal lengths of all edges.
     */
    protected double totalWeightedLength() 
    {
        lengthTimer.toggle();
        //Summation accumulator
        double length = 0.0;

        // Get all the nodes in the graph
        Segment allNodes = graph.nodes();

        //For each node in the graph...
        while (allNodes.ok()) 
        {
            Node curNode = allNodes.node();
            EdgeCursor incConn = curNode.edges();

            //Check each of it's edges
            while (incConn.ok()) 
            {
                Edge conn = incConn.edge();

                //Sum up the lengths of the edges, ignore direction and multiply by the edge's weight
                length += edgeWeight(conn) * Math.abs(
                        graph.getCenterX(conn.source()) - graph.getCenterX(conn.target()));

                incConn.next();
            }
            allNodes.next();
        }
        lengthTimer.toggle();
        return length;
    }

    /**
     * Returns the weight of an edge, based on it's node's types
     */
    protected double edgeWeight(Edge conn) 
    {
        //Weight this edge by the number of excluded endpoints
        if (excludedNodes.get(conn.source()) == null) 
        {
            if (excludedNodes.get(conn.target()) == null) 
            {
                // The weight is 1 with no excluded endpoint, oneEndPenalty (2) with one and
                // bothEndsPenalty (10) with two.
                return 1;
            } 
            else 
            {
                return oneEndPenalty * 1;
            }
        } 
        else if (excludedNodes.get(conn.target()) == null) 
        {
            return oneEndPenalty * 1;
        } 
        else 
        {
            return bothEndsPenalty * 1;
        }
    }

    /**
     * A convenience function for returning the left or right bound for a node.
     */
    protected double computeBound(Node curNode, boolean leftConstraint) 
    {
        if (leftConstraint) 
        {
            Node rightNode = (Node)rightNeighbor.get(curNode);
            if (rightNode == null) 
            {
                return -Double.MAX_VALUE;
            }
            // The lower bound for the center is the preceding node's right slack plus the
            // separation plus half the left cost.
            return getRightSlack(rightNode)
                    + computeSeparation(curNode, true)
                    + getHalfLeftCost(curNode);
        } 
        else 
        {
            Node leftNode = (Node)leftNeighbor.get(curNode);
            if (leftNode == null) 
            {
                return Double.MAX_VALUE;
            }
            return getLeftSlack(leftNode) - computeSeparation(curNode, false)
                    - getHalfRightCost(curNode);
        }
    }

    
    /**
     * Computes the separation between the given node and either the left or right neighbor
     * (true means the right side).
     */
    protected double computeSeparation(Node curNode, boolean rSide) 
    {
        Node curNeighbor;

        if (rSide) 
        {
            if (rightNeighbor.get(curNode) == null) 
            {
                // A side with no neighbor needs no separation.
                return 0;
            }
            curNeighbor = (Node)rightNeighbor.get(curNode);
        } 
        else 
        {
            if (leftNeighbor.get(curNode) == null) 
            {
                return 0;
            }
            curNeighbor = (Node)leftNeighbor.get(curNode);
        }

        // excludedNodes holds an Edge for each excluded node. Two excluded neighbors whose edges
        // meet at the first edge's target get the offset weight, and other excluded pairs get the
        // length weight. Any pair with a non-excluded node gets the preferred length.
        Edge lc = (Edge)excludedNodes.get(curNode);
        Edge nc = (Edge)excludedNodes.get(curNeighbor);
        if (lc != null && nc != null) 
        {
            if (lc.target() == nc.source()
                    || lc.target() == nc.target()) 
            {
                return getOffsetWeight();
            } 
            else 
            {
                return getLengthWeight();
            }
        } 
        else 
        {
            return getPreferredLength();
        }
    }

    /**
     * Places the nodes of each row one after another, registering the neighbors
     * of each node and leaving the required separation between them.
     */
    protected void initializePositions(EdgePath[] arrayRows) 
    {
        positionTimer.toggle();
        //Position the nodes in the arrays
        placeGroups(graph, arrayRows);
        //For each row in the array...
        for (int i = 0; i < arrayRows.length; i++) {
            //Place each node in the row one unit to the right of previous
            double curX = 0;
            Node prevNode = null;

            //Get the selected row
            Segment rowNodes = arrayRows[i].nodes();
            while (rowNodes.ok()) 
            {
                //Get the node in the row
                Node curNode = rowNodes.node();

                //If this is not the first node in the row...
                if (prevNode != null) 
                {
                    //Register the nodes as neighbors
                    leftNeighbor.set(prevNode, curNode);
                    // This registration has to come before computeSeparation below, which reads
                    // rightNeighbor for curNode. The first node of a row has no entry there, so it
                    // gets a separation of 0.
                    rightNeighbor.set(curNode, prevNode);
                }
                // The center lands at the previous end plus half the width, the left side cost and
                // the separation. Example: a first node of width 10 and left cost 2 is centered at
                // 7; with right cost 1 the next start is 13. A following node of width 20, left
                // cost 0 and separation 4 is then centered at 13 + 10 + 0 + 4 = 27.
                prevNode = curNode;

                //Move the center of the node to the center of the current location
                curX += graph.getSize(curNode).getWidth()
                        / 2.0
                        + getLeftSideCost(curNode)
                        + computeSeparation(curNode, true);
                double newX = curX;

                //Place along grid
                if (useGrid) 
                {
                    if (excludedNodes.get(curNode) == null) 
                    {
                        newX = (int)((newX + roundedSpacing / 2) / roundedSpacing)
                                * roundedSpacing;
                    } 
                    else 
                    {
                        newX = (int)((newX + unitSpacing / 2) / unitSpacing)
                                * unitSpacing;
                    }
                }
                //Mark off space for the node
                graph.setCenter(curNode, newX,
                        graph.getCenterY(curNode));
                // The next node is measured from the snapped center, so grid rounding of one node
                // shifts every later node in the row.
                curX = newX +
                        graph.getSize(curNode).getWidth()
                                / 2.0 + getRightSideCost(curNode);
                rowNodes.next();
            }
        }
        positionTimer.toggle();
    }

}
