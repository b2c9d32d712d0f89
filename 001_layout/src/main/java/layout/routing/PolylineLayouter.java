/*
 * Computes x positions for nodes that arrive grouped into rows. placeRows first stacks the rows
 * top to bottom, centers each row against the widest one, and spaces nodes preferredLength apart.
 * runSweeps then alternates downward and upward passes in which each node wants to move toward the
 * mean x of its predecessors or successors. Neighbouring nodes that are too close and would
 * collide are merged into chains that move together. iterateLayout finally nudges single nodes
 * toward all their neighbours. layers and rankInRow are filled once in assignCosts; displacements,
 * chains and chainOf are rebuilt for every row a sweep visits.
 */
package layout.routing;

import app.core.Cursor;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.EdgePath;
import app.core.Node;
import app.core.Segment;
import geom.Point;
import app.util.Log;

/**
 * Places each row of nodes and then shifts nodes sideways toward the x of their neighbours'
 * centers, keeping at least preferredLength between horizontal neighbours in a row.
 */
public class PolylineLayouter extends AbstractCostModel
{

	/**
	 * Upper bound on the number of forward/backward sweep pairs in runSweeps.
	 */
	int maxSweeps;
	/**
	 * Number of adjustWeights passes made by iterateLayout.
	 */
	int iterationCount;
	Node[][] layers;
	DoublyLinkedList chains;
	/**
	 * Position of each node inside its row, indexed by node.index(), so row[rankInRow[i] ± 1]
	 * finds the horizontal neighbours.
	 */
	int[] rankInRow;
	/**
	 * Desired x shift per node for the row being swept, read through Chain.averageDisplacement.
	 */
	double[] displacements;
	/**
	 * Chain that currently holds each node of the row being swept; createChains resets it and
	 * mergeWithNext reassigns it.
	 */
	Chain[] chainOf;
	/**
	 * Shift applied to each node in the previous adjustWeights pass, whose sign is compared with
	 * the new shift.
	 */
	double[] previousDeltas;
	int[] weights;
	int currentWeight;
	int fallbackWeight;
	double adjustRate;
	static final boolean debugEnabled = false;

	public PolylineLayouter()
	{
		this.maxSweeps = 5;
		this.iterationCount = 10;
	}

	/**
	 * Each edgeSequences entry is one row, and its list order sets left-to-right rank. The
	 * per-node arrays are sized by node count because they are indexed by node.index().
	 */
	protected void assignCosts(EdgePath[] edgeSequences, DataMap2 positionCost)
	{
		Log.log(this, "Polyline Drawer");

		this.layers = new Node[edgeSequences.length][];
		this.rankInRow = new int[this.graph.nodeCount()];
		this.displacements = new double[this.graph.nodeCount()];
		this.chainOf = new Chain[this.graph.nodeCount()];
		this.previousDeltas = new double[this.graph.nodeCount()];
		this.weights = new int[this.graph.nodeCount()];
		for (int rowIndex = 0; rowIndex < edgeSequences.length; rowIndex++) {
			DoublyLinkedList rowNodes = edgeSequences[rowIndex];
			Node[] row = this.layers[rowIndex] = new Node[rowNodes.size()];
			int rank = 0;
			Cursor it = rowNodes.cursor();
			while (it.hasNext()) {
				Node node = (Node)it.current();
				this.rankInRow[node.index()] = rank;
				row[rank] = node;
				it.advance();
				rank++;
			}
		}

		// Order matters: placeRows needs the filled layers, the sweeps need the initial locations,
		// and iterateLayout refines the swept result.
		this.placeRows();
		this.runSweeps();
		this.iterateLayout();
	}

	void placeRows()
	{
		double maxWidth = 0.0D;
		double[] rowWidths = new double[this.layers.length];
		double[] rowHeights = new double[this.layers.length];
		for (int rowIndex = 0; rowIndex < this.layers.length; rowIndex++) {
			double width = 0.0D;
			double height = 0.0D;
			Node[] row = this.layers[rowIndex];
			for (int i = 0; i < row.length; i++) {
				width += this.graph.getSize(row[i]).getWidth();
				height = Math.max(height, this.graph.getSize(row[i]).getHeight());
			}
			// For example, widths 30 and 40 with preferredLength 20 give 90; if the widest row is
			// 130, this row starts at x = 20.
			width += (row.length - 1) * this.preferredLength;
			maxWidth = Math.max(maxWidth, width);
			rowHeights[rowIndex] = height;
			rowWidths[rowIndex] = width;
		}

		// center each row horizontally and each node vertically within its row
		double y = 0.0D;
		for (int rowIndex = 0; rowIndex < this.layers.length; rowIndex++) {
			double x = (maxWidth - rowWidths[rowIndex]) / 2.0D;
			Node[] row = this.layers[rowIndex];
			for (int i = 0; i < row.length; i++) {
				Node node = row[i];
				double ny = y + (rowHeights[rowIndex] - this.graph.getSize(node).getHeight()) / 2.0D;
				this.graph.setLocation(node, new Point(x, ny));
				x += this.graph.getSize(node).getWidth() + this.preferredLength;
			}

			// Rows are separated vertically by maxLength.
			y += rowHeights[rowIndex] + this.maxLength;
		}
	}

	void runSweeps()
	{
		double previousImbalance = Double.MAX_VALUE;
		double imbalance = this.computeImbalance();
		if (imbalance >= previousImbalance) {
			previousImbalance = imbalance + 1.0D;
		}

		int sweep = 0;
		// Sweeping continues only while each sweep pair strictly lowers the imbalance, and never
		// for more than maxSweeps pairs.
		while (sweep < this.maxSweeps && imbalance < previousImbalance) {
			previousImbalance = imbalance;
			this.sweepForward();
			this.sweepBackward();
			imbalance = this.computeImbalance();
			sweep++;
		}
	}

	/**
	 * Sums, over all nodes, the absolute value of the combined signed x offsets from the node's
	 * center to every predecessor and successor center. A node at 50 with a predecessor at 30 and
	 * a successor at 90 adds |−20 + 40| = 20.
	 */
	double computeImbalance()
	{
		double total = 0.0D;

		for (Segment nodeIt = this.graph.nodes(); nodeIt.hasNext(); nodeIt.advance()) {
			Node node = nodeIt.getHead();
			double y = this.graph.getCenter(node).getX();
			double left = 0.0D;
			double right = 0.0D;

			for (Segment inIt = node.predecessors(); inIt.hasNext(); inIt.advance()) {
				left += this.graph.getCenter(inIt.getHead()).getX() - y;
			}

			for (Segment outIt = node.successors(); outIt.hasNext(); outIt.advance()) {
				right += this.graph.getCenter(outIt.getHead()).getX() - y;
			}

			total += Math.abs(left + right);
		}

		return total;
	}

	void sweepForward()
	{
		// Starts at row 1, so the top row is never moved by the downward pass.
		for (int rowIndex = 1; rowIndex < this.layers.length; rowIndex++) {
			Node[] row = this.layers[rowIndex];
			this.computeForwardDisplacements(row);
			this.createChains(row);

			boolean merged;
			// Merging repeats until a full pass makes no merge, because a grown chain can become
			// too close to the chain after it.
			do {
				merged = false;

				for (Cursor cit = this.chains.cursor(); cit.hasNext(); cit.advance()) {
					Chain chain = (Chain)cit.current();
					if (this.mergeWithNext(chain, row)) {
						merged = true;
					}
				}
			} while (merged);

			this.clampChainOffsets(row);
		}
	}

	void sweepBackward()
	{
		// Starts at the second-to-last row, so the bottom row is never moved by the upward pass.
		for (int rowIndex = this.layers.length - 2; rowIndex >= 0; rowIndex--) {
			Node[] row = this.layers[rowIndex];
			this.computeBackwardDisplacements(row);
			this.createChains(row);

			boolean merged;
			do {
				merged = false;

				for (Cursor cit = this.chains.cursor(); cit.hasNext(); cit.advance()) {
					Chain chain = (Chain)cit.current();
					if (this.mergeWithNext(chain, row)) {
						merged = true;
					}
				}
			} while (merged);

			this.clampChainOffsets(row);
		}
	}

	// moves each chain by its average displacement, limited so it keeps the minimum gap to its neighbour
	void clampChainOffsets(Node[] row)
	{
		for (Cursor cit = this.chains.cursor(); cit.hasNext(); cit.advance()) {
			Chain chain = (Chain)cit.current();
			// Chains are visited left to right, so the left neighbour has already moved and the
			// right one has not. For example, with a gap of 25, preferredLength 20 and off −12,
			// max(−12, −5) gives −5. If the gap is already below preferredLength, the bound
			// becomes positive.
			double off = chain.averageDisplacement();
			if (off < 0.0D) {
				Node firstNode = (Node)chain.nodes.getFirst();
				if (this.rankInRow[firstNode.index()] > 0) {
					Node leftNode = row[this.rankInRow[firstNode.index()] - 1];
					Chain leftChain = this.chainOf[leftNode.index()];
					off = Math.max(off, -(this.gapBetween(leftNode, firstNode) - this.preferredLength));
				}
			} else {
				Node lastNode = (Node)chain.nodes.getLast();
				if (this.rankInRow[lastNode.index()] < row.length - 1) {
					Node rightNode = row[this.rankInRow[lastNode.index()] + 1];
					Chain rightChain = this.chainOf[rightNode.index()];
					off = Math.min(off, this.gapBetween(lastNode, rightNode) - this.preferredLength);
				}
			}

			chain.shiftNodes(off);
		}
	}

	void computeForwardDisplacements(Node[] row)
	{
		for (int i = 0; i < row.length; i++) {
			Node node = row[i];
			// Nodes without predecessors want no shift; they move only as part of a merged chain.
			if (node.inDegree() == 0) {
				this.displacements[node.index()] = 0.0D;
			} else {
				double y = this.graph.getCenter(node).getX();
				double sum = 0.0D;

				for (Segment inIt = node.predecessors(); inIt.hasNext(); inIt.advance()) {
					sum += this.graph.getCenter(inIt.getHead()).getX() - y;
				}

				// For example, a node centered at 100 with predecessors centered at 80 and 140
				// gets (−20 + 40) / 2 = 10.
				this.displacements[node.index()] = sum / node.inDegree();
			}
		}
	}

	void computeBackwardDisplacements(Node[] row)
	{
		for (int i = 0; i < row.length; i++) {
			Node node = row[i];
			if (node.outDegree() == 0) {
				this.displacements[node.index()] = 0.0D;
			} else {
				double y = this.graph.getCenter(node).getX();
				double sum = 0.0D;

				for (Segment outIt = node.successors(); outIt.hasNext(); outIt.advance()) {
					sum += this.graph.getCenter(outIt.getHead()).getX() - y;
				}

				this.displacements[node.index()] = sum / node.outDegree();
			}
		}
	}

	/**
	 * Each node starts as its own chain, in rank order, so the chain list runs left to right and
	 * every chain covers contiguous ranks.
	 */
	void createChains(Node[] row)
	{
		this.chains = new DoublyLinkedList();

		for (int i = 0; i < row.length; i++) {
			Node node = row[i];
			Chain chain = new Chain(node);
			this.chainOf[node.index()] = chain;
			this.chains.addLast(chain);
		}
	}

	// joins the following chain into this one when they are too close and would move towards each other
	boolean mergeWithNext(Chain chain, Node[] row)
	{
		boolean mergeOccurred = false;
		Node lastNode = (Node)chain.nodes.getLast();
		// The rightmost chain has no following chain to merge with.
		if (this.rankInRow[lastNode.index()] < row.length - 1) {
			Node nextNode = row[this.rankInRow[lastNode.index()] + 1];
			Chain nextChain = this.chainOf[nextNode.index()];
			double gap = this.gapBetween(lastNode, nextNode);
			// Merge only when the nodes are closer than preferredLength and the left chain's
			// desired shift is not smaller than the right one's, meaning they would converge or
			// move equally.
			if (gap < this.preferredLength
					&& chain.averageDisplacement() >= nextChain.averageDisplacement()) {
				mergeOccurred = true;
				Cursor nit = nextChain.nodes.cursor();
				while (nit.hasNext()) {
					Node n = (Node)nit.current();
					chain.nodes.addLast(n);
					this.chainOf[n.index()] = chain;
					nit.advance();
				}

				this.chains.remove(nextChain);
			}
		}

		return mergeOccurred;
	}

	/**
	 * Horizontal space between the right edge of left and the left edge of right; it is negative
	 * when the two overlap.
	 */
	double gapBetween(Node left, Node right)
	{
		double leftX = this.graph.getLocation(left).getX() + this.graph.getSize(left).getWidth();
		double rightX = this.graph.getLocation(right).getX();
		return rightX - leftX;
	}

	private void logMessage(String message)
	{
		System.out.println(message);
	}

	void iterateLayout()
	{
		this.initWeights();
		double previousImbalance = Double.MAX_VALUE;
		double imbalance = this.computeImbalance();
		if (imbalance >= previousImbalance) {
			previousImbalance = imbalance + 1.0D;
		}

		for (int iteration = 0; iteration < this.iterationCount; iteration++) {
			this.adjustWeights();
			imbalance = this.computeImbalance();
		}
	}

	void initWeights()
	{
		// Every node starts at weight 50; adjustWeights keeps weights within 0 to 100.
		this.currentWeight = 50;
		this.fallbackWeight = 10;
		this.adjustRate = 0.5D;

		for (int i = this.graph.nodeCount() - 1; i >= 0; i--) {
			this.weights[i] = this.currentWeight;
			this.previousDeltas[i] = 0.0D;
		}
	}

	void adjustWeights()
	{
		for (int rowIndex = 0; rowIndex < this.layers.length; rowIndex++) {
			Node[] row = this.layers[rowIndex];

			for (int i = 0; i < row.length; i++) {
				Node node = row[i];
				// Each node gets the same neighbour-gap clamp as chains, against the current
				// positions. Nodes run left to right, so the left neighbour may already have moved
				// in this pass.
				double delta = this.computeNodeOffset(node);
				double adjusted = delta;
				int weight = this.weights[node.index()];
				if (delta < 0.0D) {
					if (this.rankInRow[node.index()] > 0) {
						adjusted = Math.max(delta,
								-(this.gapBetween(row[this.rankInRow[node.index()] - 1], node)
										- this.preferredLength));
					}
				} else if (this.rankInRow[node.index()] < row.length - 1) {
					adjusted = Math.min(delta,
							this.gapBetween(node, row[this.rankInRow[node.index()] + 1]) - this.preferredLength);
				}

				int newWeight;
				// The weight grows by half when the node moves without reversing direction, and
				// otherwise shrinks by half. For example, 50 becomes 75 or 25, and 75 becomes
				// (int) 112.5 = 112, which is then capped at 100.
				if (adjusted != 0.0D && !(adjusted * this.previousDeltas[node.index()] < 0.0D)) {
					newWeight = (int)((1.0D + this.adjustRate) * weight);
				} else {
					newWeight = (int)((1.0D - this.adjustRate) * weight);
				}

				if (newWeight < 0) {
					newWeight = 0;
				} else if (newWeight > 100) {
					newWeight = 100;
				}

				// Integer division: a change of +25 with 10 nodes adds 2.
				this.currentWeight += (newWeight - weight) / this.graph.nodeCount();
				this.graph.setLocation(node, this.graph.getLocation(node).translate(adjusted, 0.0D));
				this.previousDeltas[node.index()] = adjusted;
				this.weights[node.index()] = newWeight;
			}
		}
	}

	/**
	 * Mean signed x offset from this node's center to all neighbour centers; a node with no
	 * neighbours gets 0.
	 */
	double computeNodeOffset(Node node)
	{
		double total = 0.0D;
		double y = this.graph.getCenter(node).getX();
		if (node.degree() > 0) {
			for (Segment inIt = node.neighbors(); inIt.hasNext(); inIt.advance()) {
				double off = this.graph.getCenter(inIt.getHead()).getX() - y;
				total += off;
			}

			total /= (double) node.degree();
		}
		return total;
	}

	/**
	 * Group of rank-contiguous nodes in one row that is shifted as a unit.
	 */
	class Chain
	{
		DoublyLinkedList nodes;
		DoublyLinkedList previousChain;
		DoublyLinkedList nextChain;
		int rank;
		int sizeHint;
		boolean dirty;

		Chain(Node initial)
		{
			this.nodes = new DoublyLinkedList();
			this.nodes.addLast(initial);
		}

		/**
		 * The list is never empty, because the constructor adds one node and merges only append,
		 * so there is no division by zero.
		 */
		double averageDisplacement()
		{
			double sum = 0.0D;

			for (Cursor it = this.nodes.cursor(); it.hasNext(); it.advance()) {
				Node node = (Node)it.current();
				sum += PolylineLayouter.this.displacements[node.index()];
			}
			return sum / this.nodes.size();
		}

		/**
		 * Moves every member horizontally by dx, leaving y unchanged.
		 */
		void shiftNodes(double dx)
		{
			for (Cursor it = this.nodes.cursor(); it.hasNext(); it.advance()) {
				Node node = (Node)it.current();
				PolylineLayouter.this.graph.setLocation(node, PolylineLayouter.this.graph.getLocation(node).translate(dx, 0.0D));
			}
		}
	}
}
