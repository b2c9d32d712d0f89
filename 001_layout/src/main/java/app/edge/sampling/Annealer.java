package app.edge.sampling;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgePath;
import app.core.Node;
import app.core.Segment;
import app.labellayout.PlacedLabel;
import app.util.SeededRandom;

/** Improves the input order by a heuristic
 */
public class Annealer extends AbstractAnnealer
{

    // simulated annealing parameters
    private double initialTemperature = 2.5;
    private int minRounds = 3;
    private int maxRounds = 20;
    private int minMoves = 6;
    private int movesPerNode = 50;
    private boolean fixedSeed = false;

    // simulated annealing data
    private SeededRandom random; // random generator
    private long startTime; // start time of the current run
    /**
     * Integer.MAX_VALUE means no limit.
     */
    private long timeLimit = Integer.MAX_VALUE; // time in ms
    private long deadline; //scaled time limit (time limit * node percentage)
    private int nodeCount; // number of nodes in the conflict graph
    private Node[][] nodeChoices; // candidates for each label
    private Node[] selected; // selected candidate for each label
    private AttributeAccessor selectedSet; // same as selected but as boolean map
    private double[] nodeCosts; // costs of each selected candidate
    private double cost; // costs of all nodes
    private Step[] nodes; // attached steps

    /** Returns whether the random sampling uses a fixed seed.
     */
    public boolean isFixedSeed()
    {
        return fixedSeed;
    }

    /** Sets whether the random sampling uses a fixed seed.
     *
     * @param fixedSeed true if a fixed seed is used
     */
    public void setFixedSeed(boolean fixedSeed)
    {
        this.fixedSeed = fixedSeed;
    }

    /** Sets the time limit after that the algorithm is stopped
     */
    public void setTimeLimit(long timeLimit)
    {
        this.timeLimit = timeLimit;
    }

    /** Returns the time limit after that the algorithm is stopped
     */
    public long getTimeLimit()
    {
        return timeLimit;
    }

    // returns true if still in time
    private boolean hasTimeLeft()
    {
        if ((System.currentTimeMillis() - startTime) > deadline) { return false; }
        else { return true; }
    }

    void initGraph(Step[] steps)
    {
        super.initGraph(steps);
        // Taken before grouping hides nodes, so it counts all label candidates.
        nodeCount = workGraph.nodeCount();
    }

    EdgePath computeGroupOrder(Step[] steps)
    {
        // if an time limit was given scale it on the number of nodes in
        // the group (percentage)
        if (timeLimit != Integer.MAX_VALUE) {
            // For example timeLimit 1000 ms with 200 of 800 nodes in the group gives a deadline of
            // 250 ms.
            double percentage = (double)workGraph.nodeCount() / nodeCount;
            deadline = (long)(timeLimit * percentage);
        } else {
            deadline = Integer.MAX_VALUE;
        }

        // init variables
        startTime = System.currentTimeMillis();
        nodes = steps;
        collectChoices();
        selected = new Node[steps.length];
        selectedSet = workGraph.createAccessor();

        // Seed 11 makes runs repeatable.
        random = (isFixedSeed()) ? new SeededRandom(11L) : new SeededRandom();

        // run annealing
        if (placeRandom(selected)) {
            workGraph.removeAccessor(selectedSet);
            return new EdgePath();
        }
        cost = 0.0;
        // Must exist before computeTotalCost fills it.
        nodeCosts = new double[steps.length];
        cost = computeTotalCost();
        anneal(selected);


        // convert result
        EdgePath result = new EdgePath();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] != null) {
                // Steps without candidates have no selection.
                result.add(selected[i]);
            }
        }
        workGraph.removeAccessor(selectedSet);

        return result;
    }

    // translate label candidates to nodes
    private void collectChoices()
    {
        nodeChoices = new Node[nodes.length][];
        for (int i = 0; i < nodes.length; i++) {
            DoublyLinkedList results = nodes[i].getResults();

            // collect candidates
            nodeChoices[i] = new Node[results.size()];
            int current = 0;
            Cursor cursor = results.cursor();
            while (cursor.hasNext()) {
                PlacedLabel label = (PlacedLabel)cursor.current();
                Node node = (Node)nodeMap.get(label);
                nodeChoices[i][current++] = node;
                cursor.next();
            }

        }
    }

    // select random candidates for starting solution
    private boolean placeRandom(Node[] selected)
    {
        boolean allEmpty = true;
        for (int i = 0; i < nodeChoices.length; i++) {
            if (nodeChoices[i].length == 0) {
                continue;
            }
            allEmpty = false;

            int choice = random.nextInt(nodeChoices[i].length);
            selected[i] = nodeChoices[i][choice];
            selectedSet.setBool(selected[i], true);
        }

        return allEmpty;
    }

    // computes energy of a node
    private double nodeCost(Node node)
    {
        double value = 0;
        PlacedLabel label = (PlacedLabel)nodeData.get(node);
        // In fixed style a candidate with positive total offset adds 1.
        if (label.getTotalOffset() > 0 && getStyle() == STYLE_FIXED) {
            value = 1.0;
        }
        // A lower computeCost gives a higher energy.
        return value + (1.0 - computeCost(label));
    }

    // evaluates selected and initializes node costs
    private double computeTotalCost()
    {
        double total = 0.0;
        for (int i = 0; i < nodes.length; i++) {
            nodeCosts[i] = 0.0;

            Node node = selected[i];
            if (node == null) continue;

            EdgeCursor cursor = node.incidentEdges();
            while (cursor.hasNext()) {
                Edge edge = cursor.currentNode();
                Node other = edge.getOpposite(node);

                // add weight if both sources are selected
                if (selectedSet.getBool(other)) {
                    if (getStyle() != STYLE_FIXED) {
                        // Each conflict is counted from both endpoints, so total holds twice its
                        // weight, matching the 2 * delta in tryMoves.
                        double weight = edgeWeights.getWeight(edge) * getEdgeWeight();
                        nodeCosts[i] += weight;
                        total += weight;
                    } else {
                        nodeCosts[i] += 1;
                    }
                }

                cursor.next();
            }
            // Fixed style adds 1 per label with any conflict, not per conflict.
            if (nodeCosts[i] > 0 &&
                getStyle() == STYLE_FIXED) {
                total += 1;
            }

            total += nodeCost(selected[i]);
        }

        return total;
    }

    // performs annealing
    private void anneal(Node[] selected)
    {
        double temperature = initialTemperature;
        int current = 0;
        boolean changed = true;
        // Rounds continue past the deadline until minRounds are done.
        while (changed && (hasTimeLeft() || current < minRounds)) {
            changed = tryMovesFast(selected, temperature, nodes.length);

            // Temperatures go 2.5, 0.625, 0.156 and so on.
            temperature *= 0.25;
            current++;
            // At most maxRounds + 1 rounds run, 21 by default.
            if (current > maxRounds) changed = false;
        }
    }

    // tries some random changes to candidates
    private boolean tryMoves(Node[] selected, double temperature, int count)
    {
        int moves = 0;
        boolean improved = false;
        // E.g. 10 steps allow up to 500 moves; minMoves still run past the deadline.
        while (moves < movesPerNode * count &&
                (hasTimeLeft() || moves < minMoves)) {
            // do a random change in options
            int group = random.nextInt(count);
            // A step with one or no candidate has nothing to swap.
            if (nodeChoices[group].length <= 1) {
                moves++;
                continue;
            }
            // May draw the current candidate; the two passes below then cancel and cost is
            // unchanged.
            int choice = random.nextInt(nodeChoices[group].length);

            Node old = selected[group];
            Node candidate = nodeChoices[group][choice];
            selected[group] = candidate;
            // Clearing before setting keeps the node selected when old and candidate are the same.
            selectedSet.setBool(old, false);
            selectedSet.setBool(candidate, true);

            // update cost
            double before = cost;
            double oldNodeCost = nodeCosts[group]; // to revert keep the old cost

            cost = cost - nodeCost(old) + nodeCost(candidate);

            /*
             * cost computation and rollback
             */

            // subtract removed cost
            EdgeCursor cursor = old.incidentEdges();
            while (cursor.hasNext()) {
                Edge edge = cursor.currentNode();
                Node node = edge.getOpposite(old);

                // if opposite has selection
                if (selectedSet.getBool(node)) {

                    // only conflicts with other steps count
                    int index = nodeGroup.getIndex(node);
                    // Excludes the step's own new candidate, which is now selected too.
                    if (index != group) {

                        // update costs
                        double delta = edgeWeights.getWeight(edge) * getEdgeWeight();
                        nodeCosts[index] -= delta;
                        nodeCosts[group] -= delta;
                        cost -= 2 * delta;
                    }
                }

                cursor.next();
            }

            // add added cost
            cursor = candidate.incidentEdges();
            while (cursor.hasNext()) {
                Edge edge = cursor.currentNode();
                Node node = edge.getOpposite(candidate);

                // if opposite has selection
                if (selectedSet.getBool(node)) {

                    // only conflicts with other steps count
                    int index = nodeGroup.getIndex(node);
                    if (index != group) {

                        // update costs
                        double delta = edgeWeights.getWeight(edge) * getEdgeWeight();
                        nodeCosts[index] += delta;
                        nodeCosts[group] += delta;
                        cost += 2 * delta;
                    }
                }

                cursor.next();
            }

            // compute acceptance
            double diff = cost - before;
            if (diff > 0) {
                // E.g. temperature 2.5 and diff 1 revert with chance 1 - e^-0.4, about 0.33;
                // cooler rounds revert more often.
                double accept = 1 - Math.exp( -diff / temperature);

                // if not accepted - revert
                if (random.nextDouble() < accept) {
                    // Cost and this step's nodeCost are restored directly; neighbours by reversing
                    // the deltas below.
                    cost = before;
                    selectedSet.setBool(old, true);
                    selectedSet.setBool(candidate, false);
                    selected[group] = old;
                    nodeCosts[group] = oldNodeCost;

                    // rollback node costs for old node
                    cursor = old.incidentEdges();
                    while (cursor.hasNext()) {
                        Edge edge = cursor.currentNode();
                        Node node = edge.getOpposite(old);

                        // if opposite has selection
                        if (selectedSet.getBool(node)) {

                            // only conflicts with other steps count
                            int index = nodeGroup.getIndex(node);
                            if (index != group) {

                                // update costs
                                double delta = edgeWeights.getWeight(edge) * getEdgeWeight();
                                nodeCosts[index] += delta;
                            }
                        }

                        cursor.next();
                    }

                    // rollback node costs for candidate node
                    cursor = candidate.incidentEdges();
                    while (cursor.hasNext()) {
                        Edge edge = cursor.currentNode();
                        Node node = edge.getOpposite(candidate);

                        // if opposite has selection
                        if (selectedSet.getBool(node)) {

                            // only conflicts with other steps count
                            int index = nodeGroup.getIndex(node);
                            if (index != group) {

                                // update costs
                                double delta = edgeWeights.getWeight(edge) * getEdgeWeight();
                                nodeCosts[index] -= delta;
                            }
                        }

                        cursor.next();
                    }
                }
            }

            // A move counts as an improvement only when total cost dropped.
            if (before > cost) improved = true;
            moves++;
        }

        return improved;
    }

    boolean tryMovesFast(Node[] selected, double temperature, int count)
    {
        // Weighted costs for other styles; below only conflicts are counted.
        if (getStyle() != STYLE_FIXED) return tryMoves(selected, temperature, count);

        int moves = 0;
        boolean improved = false;
        while (moves < movesPerNode * count &&
                (hasTimeLeft() || moves < minMoves)) {
            // do a random change in options
            int group = random.nextInt(count);
            if (nodeChoices[group].length == 0) continue;
            int choice = random.nextInt(nodeChoices[group].length);
            if (nodeChoices[group].length == 1) {
                moves++;
                continue;
            }

            Node old = selected[group];
            Node candidate = nodeChoices[group][choice];
            selected[group] = candidate;
            selectedSet.setBool(old, false);
            selectedSet.setBool(candidate, true);

            double before = cost;
            double oldNodeCost = nodeCosts[group]; // to revert keep the old cost

            cost = cost - nodeCost(old) + nodeCost(candidate);

            /*
             * cost computation and rollback
             */

            // subtract removed cost
            Segment adjacent = old.adjacentNodes();
            while (adjacent.hasNext()) {
                Node node = adjacent.getHead();

                // if opposite has selection
                if (selectedSet.getBool(node) && node != old) {

                    // only conflicts with other steps count
                    int index = nodeGroup.getIndex(node);
                    // Cost counts each label with any conflict once, so only a neighbour's change
                    // between 0 and 1 alters it.
                    if (index != group) {

                        // update costs
                        nodeCosts[index] -= 1;

                        // if node changed to 0
                        if (nodeCosts[index] == 0)
                            cost -= 1;
                    }
                }

                adjacent.next();
            }

            // add added cost
            double newCost = 0.0;
            adjacent = candidate.adjacentNodes();
            while (adjacent.hasNext()) {
                Node node = adjacent.getHead();

                // if opposite has selection
                if (selectedSet.getBool(node) && node != candidate) {

                    // only conflicts with other steps count
                    int index = nodeGroup.getIndex(node);
                    if (index != group) {

                        // update costs
                        nodeCosts[index] += 1;
                        newCost += 1;

                        // if node changed to 1
                        if (nodeCosts[index] == 1)
                            cost += 1;
                    }
                }

                adjacent.next();
            }
            // This step's conflict count is rebuilt from scratch rather than adjusted.
            nodeCosts[group] = newCost;

            // if group node changed from 0 to one or back
            if (oldNodeCost == 0 && newCost > 0)
                cost += 1;
            // The moved label's own 0/1 contribution to cost changes here.
            if (oldNodeCost > 0 && newCost == 0)
                cost -= 1;

            // compute acceptance
            double diff = cost - before;
            if (diff > 0) {
                double accept = 1 - Math.exp( -diff / temperature);

                // if not accepted - revert
                if (random.nextDouble() < accept) {
                    cost = before;
                    selectedSet.setBool(old, true);
                    selectedSet.setBool(candidate, false);
                    selected[group] = old;
                    // Neighbour counts are restored by undoing the increments and decrements
                    // above.
                    nodeCosts[group] = oldNodeCost;

                    // rollback node costs for old node
                    adjacent = old.adjacentNodes();
                    while (adjacent.hasNext()) {
                        Node node = adjacent.getHead();

                        // only selected nodes of other steps count
                        int index = nodeGroup.getIndex(node);
                        if (index != group && selectedSet.getBool(node)) {

                            // update costs
                            nodeCosts[index] += 1;
                        }

                        adjacent.next();
                    }

                    // rollback node costs for candidate node
                    adjacent = candidate.adjacentNodes();
                    while (adjacent.hasNext()) {
                        Node node = adjacent.getHead();

                        // only selected nodes of other steps count
                        int index = nodeGroup.getIndex(node);
                        if (index != group && selectedSet.getBool(node)) {

                            // update costs
                            nodeCosts[index] -= 1;
                        }

                        adjacent.next();
                    }
                }
            }

            if (before > cost) improved = true;
            moves++;
        }

        return improved;
    }

    // unused debug switches
    private static final boolean DEBUG_TRACE = false;
    private static final boolean DEBUG_CHECK = false;
    private static final boolean DEBUG_STATS = false;
}
