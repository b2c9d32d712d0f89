/*
 * Scores candidate label placements by a weighted average of heuristic terms. The constructor must
 * run its steps in order: find the largest candidate area, give every candidate of every step an
 * array slot and remember its owning step, then precompute per-candidate distance terms against
 * the edge path and end nodes. Crossing and spacing terms are only filled by the accumulate
 * methods, so those must be called before cost for them to count. cost combines all terms with the
 * configurable weights and an optional extra cost function.
 */
package app.edge.sampling;

import java.util.HashMap;
import java.util.Map;

import app.core.Cursor;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.Node;
import app.labellayout.EdgeLabelLayout;
import app.labellayout.LabelCostFunction;
import app.labellayout.LayoutGraph;
import app.labellayout.PlacedLabel;
import app.labellayout.UserDataHolder;
import geom.EdgeIterator;
import geom.Point;
import geom.PointCursor;
import geom.PointPath;
import geom.Rectangle2;
import geom.Segment;

/** A heuristic measure of the quality of a label placement 
 * in the area labelling process. Looks at the amount of
 * space occupied by a candidate placement and its distance
 * from its owner node, as well as the relative effect on the
 * rest of the labeling, measured in terms of spacing between
 * candidate labellings, and crossings with nodes and edges.
 */
class EnergyModel implements LabelCostFunction {

	private static final double maxCost = 100;

	// defaults
	private double crossingWeight = 3;
	private double bendWeight = 1.5;
	private double lengthWeight= 1;
	private double angleWeight= 2;
	private double labelWeight = 1;
	private double spreadWeight=1;
	private double nodeWeight = 0;

	public double getNodeWeight() {
		return nodeWeight;
	}

	public void setNodeWeight(double nodeWeight) {
		this.nodeWeight = nodeWeight;
	}

	/**
	 * Maps each candidate label to its slot in the four cost arrays; a label not indexed by the
	 * constructor has no slot, and lookups for it throw NullPointerException when unboxing.
	 */
	private Map edgeIndex = new HashMap();

	/**
	 * Maps each candidate to the step whose results hold it, used to count alternatives.
	 */
	private Map edgeOwner = new HashMap();
	private double crossings[];
	private double spacing[];
	/**
	 * Largest candidate area, used to scale each label's area into roughly 0..1.
	 */
	private double maxProduct;
	private double labelPenalty[];
	private double labelOverlap[];


	private LabelCostFunction extraTerm;

	/**
	 * Distance range for the corner-to-path term; a label farther than this scores 0.
	 */
	private static final double maxLabelCost = 100;


	public EnergyModel(Step[] groups, LayoutGraph model){
		maxProduct = this.computeMaxSize(groups);
		// Indexing must precede computeCosts, which looks up each label's slot.
		int len = indexElements(groups);
		crossings = new double[len];
		spacing = new double[len];
		labelPenalty  = new double[len];
		labelOverlap = new double[len];

		computeCosts(groups, model);
	}

	public double getCrossingWeight() {
		return crossingWeight;
	}

	public void setCrossingWeight(double crossingWeight) {
		this.crossingWeight = crossingWeight;
	}

	public double getSpreadWeight() {
		return spreadWeight;
	}

	public void setSpreadWeight(double spreadWeight) {
		this.spreadWeight = spreadWeight;
	}

	public double getBendWeight() {
		return bendWeight;
	}

	public double getLengthWeight() {
		return lengthWeight;
	}

	public void setBendWeight(double bendWeight) {
		this.bendWeight = bendWeight;
	}

	public void setLengthWeight(double lengthWeight) {
		this.lengthWeight = lengthWeight;
	}

	public double getAngleWeight() {
		return angleWeight;
	}

	public void setAngleWeight(double angleWeight) {
		this.angleWeight = angleWeight;
	}

	public double getLabelWeight() {
		return labelWeight;
	}

	public void setLabelWeight(double labelWeight) {
		this.labelWeight = labelWeight;
	}

	/* 
	 * The energy estimation function.
	 */
	public double cost(PlacedLabel item) {
		double result = 0;
		// Sum of all seven weights; the result is divided by it, giving a weighted average of
		// terms that mostly lie in 0..1.
		double totalWeight = this.nodeWeight + this.crossingWeight + this.bendWeight +
		this.labelWeight + this.angleWeight + this.lengthWeight + this.spreadWeight;

		if (totalWeight == 0) return 0;

		// The extra term only counts when it is set and the node weight is positive.
		if (extraTerm != null && this.nodeWeight > 0)
			result += this.extraTerm.cost(item) * this.nodeWeight;

		int index = ((Integer)edgeIndex.get(item)).intValue();

		// The route-distance term is weighted by labelWeight and the corner-to-path term by
		// spreadWeight.
		result += this.labelOverlap[index] * this.labelWeight;
		result += this.labelPenalty[index] * this.spreadWeight;

		// the offsets are evaluated but do not enter the result
double prefSide = 0; // boolean
if (item.getOffsetY() > 0) 
prefSide = 1;

		// Accumulated spacing becomes a penalty that falls to 0 above 1; e.g. spacing 0.25 gives
		// 0.75 * 1.5 = 1.125 with the default weight.
		result += ((spacing[index] > 1) ? 0 : 1 - spacing[index]) * bendWeight;


		double wellPlaced = 0; // boolean
if (item.getOffsetX() > 0) 
wellPlaced = 1;

		result += ((crossings[index] > 1) ? 0 : 1 - crossings[index]) * this.crossingWeight;

		Step owner = (Step) edgeOwner.get(item);
int c = owner.getResults().size(); // count no of alternates

		// Fewer alternatives in the owning step give a higher term: four candidates give 1/4 * 2 =
		// 0.5 with the default weight.
		double labelordering = ((double) 1 / (double) c) * this.angleWeight;
		result += labelordering ;
		double area = item.getHeight() * item.getWidth();
		double atscale = area / this.maxProduct;
		double scale = atscale * this.lengthWeight;
		result +=   scale ;

		result /= totalWeight;

		return result;
	}

	private double computeLabelCost(LayoutGraph model, PlacedLabel label) {
		UserDataHolder owner = label.getModel();
		if (owner instanceof EdgeLabelLayout) {
			Rectangle2 box = label.getBox();
			Point p1 = box.getLocation();
			Point p2 = new Point(p1.getX() + box.getWidth(), p1.getY());
			Point p3 = new Point(p1.getX(), p1.getY() + box.getHeight());
			Point p4 = new Point(p2.getX(), p3.getY());

			Point pts[] = {p1, p2, p3, p4};

			double minDist = Double.MAX_VALUE;
			// Walks consecutive bend points as segments and keeps the smallest distance from any
			// of the four box corners.
			PointCursor cur = model.getBendPath(model.getEdge((EdgeLabelLayout)owner)).pointCursor();

			Point p = cur.currentPoint();
			for (cur.next(); cur.valid(); cur.next()) {
				Point p0 = cur.currentPoint();
				Segment seg = new Segment(p, p0);

				for (int i = 0; i < pts.length; i++) {
					double d = LabelCostCalculator.pointSegmentDistance(seg, pts[i]);
					if (d < minDist)
						minDist = d;
				}
				p = cur.currentPoint();
			}
			// A path with no second point leaves minDist at MAX_VALUE, so this returns 0;
			// otherwise closer is higher, e.g. distance 20 gives 0.8.
			if (minDist > maxLabelCost) return 0;
return (1 - (minDist / maxLabelCost));
		}
		return 0;
	}

	private double computeEdgeCost(LayoutGraph lmodel, Edge edge) {
		PointPath path = lmodel.getBendPath(edge);
		double cost = 0;
		for (EdgeIterator it = path.segments(); it.valid(); it.next()) {
			Segment seg = it.current();
			// The edge cost is the total length of the bend path.
			cost += seg.length();
		}
		return cost;
	}


	private double computeRouteCost(LayoutGraph lmodel, PlacedLabel label) {
		UserDataHolder owner = label.getModel();
		if (owner instanceof EdgeLabelLayout) {
			Edge edge = lmodel.getEdge((EdgeLabelLayout)owner);
			double maxCost = computeEdgeCost(lmodel, edge);

			// The range grows with the edge: a path of length 1000 gives max(100, 200) = 200,
			// while shorter ones keep 100.
			maxCost = Math.max(maxLabelCost, maxCost * 0.2);
			Rectangle2 box = label.getBox();
			// 1: source node, 2: target node, 4: middle segment of the path
			int flags = ((EdgeLabelLayout)owner).getFlags() & 7;
			// Only the exact values 1, 2 or 4 are scored; combined flags such as 3 fall through to
			// 0.
			if (flags == 1) {
				double minDist = LabelCostCalculator.boxDistance(box, lmodel.getNodeBox(edge.getSource()));
				if (minDist > maxCost) return 0;
				// Divides by the range: with a range of 100, distance 50 gives 1 -
				// 50/100 = 0.5.
				return (1 - (minDist / maxCost));
			}
			else if (flags == 2) {
				double minDist = LabelCostCalculator.boxDistance(box, lmodel.getNodeBox(edge.getTarget()));
				if (minDist > maxCost) return 0;
				return (1 - (minDist / maxCost));
			}
			else if (flags == 4) {
				PointPath path = lmodel.getBendPath(edge);
				// Picks the middle segment index: size 5 gives floor(4 * 0.5) = 2.
				int ix = (int)Math.floor((path.size() - 1) * 0.5);
				Segment s = path.segmentAt(ix);
				double minDist = LabelCostCalculator.pointDistanceToBox(box, Point.midpoint(s.getStart(), s.getEnd()));
				if (minDist > maxCost) return 0;
				return (1 - (minDist / maxCost));
			}
		}

		return 0;
	}

	public void setExtraTerm(LabelCostFunction extraTerm) {
		this.extraTerm = extraTerm;
	}

	/**
	 * Incrementally add the crossing costs to
	 * such that it can be discovered by the equation 
	 * immediately.
	 */
	void accumulateCrossing(PlacedLabel label, Node node, Rectangle2 rect) {
		int index = ((Integer)edgeIndex.get(label)).intValue();
		double intersect = LabelCostCalculator.overlapRatio(label.getBox(), rect);
		// Overlap ratios add up across calls; cost turns a total above 1 into a 0 penalty and
		// anything lower into 1 minus the total.
		crossings[index] += intersect;
	}

	/**
	 * Incrementally accumulate the spread cost of a placement.
	 */
	void accumulateSpacing(PlacedLabel label, Edge edge, Segment seg) {
		int index = ((Integer)edgeIndex.get(label)).intValue();
		double cost = LabelCostCalculator.segmentCost(label.getBox(), seg);
		spacing[index] += cost;
	}

	private double computeMaxSize(Step[] steps) {
		double max = 0;
		for (int i = 0; i < steps.length; i++) {
			DoublyLinkedList cand = steps[i].getResults();
			// Steps with no candidates are skipped; if all are empty the maximum stays 0.
			if (cand.isEmpty()) continue;
			// dimensions are all the same, so find the first one

			// get the size
			PlacedLabel label = ((PlacedLabel)cand.getFirst());
			double area =  label.getHeight() * label.getWidth();
			if (area > max)
				max = area;
		}
		return max;
	}

	private void computeCosts(Step[] steps, LayoutGraph lm) {
		for (int i = 0; i < steps.length; i++) {
			DoublyLinkedList cand = steps[i].getResults();
			for (Cursor c = cand.cursor(); c.valid(); c.next()) {
				PlacedLabel label = ((PlacedLabel)c.current());
				int index = ((Integer)edgeIndex.get(label)).intValue();

				labelPenalty[index] = computeLabelCost(lm, label);
				labelOverlap[index] = computeRouteCost(lm, label);
			}

		}
	}


	private int indexElements(Step[] steps) {
		int count = 0;
		for (int i = 0; i < steps.length; i++) {
			Step step = steps[i];
			DoublyLinkedList cand = step.getResults();
			for (Cursor c = cand.cursor(); c.valid(); c.next()) {
				PlacedLabel label = ((PlacedLabel)c.current());
				// Slots are numbered in step order and then candidate order, so the returned count
				// sizes the arrays.
				edgeIndex.put(label, new Integer(count++));
				edgeOwner.put(label, step);
			}
		}
		return count;
	}
}
/* end of file */
