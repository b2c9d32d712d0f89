/*
 * Fills per-node or per-edge double values from a graph's degrees or edge weights, and scales such
 * values by their maximum. Most setters pick an unweighted or a weighted routine in
 * WeightNormalizer, WeightNormalizer2 or ValueAccumulator depending on whether edgeWeights is
 * null, so passing null requests the unweighted form.
 */
package app.dominators;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Graph;
import app.core.EdgeCursor;
import app.core.Segment;

public class GraphValues {
	public static void setNodeValues(Graph g, AttributeAccessor nodeValues,
			boolean includeIncoming, DataMap2 edgeWeights) {
		if (edgeWeights == null)
			WeightNormalizer.normalizeNodeWeights(g, nodeValues, includeIncoming);
		else
			WeightNormalizer.normalizeWeights(g, nodeValues, edgeWeights, includeIncoming);	
	}
	
	public static void setNodeDegrees(Graph g, AttributeAccessor nodeValues,
			boolean incoming, DataMap2 edgeWeights) {
		if (edgeWeights == null)
			ValueAccumulator.accumulateNodeDegrees(g, nodeValues, incoming);
		else 
			ValueAccumulator.accumulateNodeDegreesWeighted(g, nodeValues, edgeWeights, incoming);
	}
	
	public static void setNodeEdgeValues(Graph g, AttributeAccessor nodeValues,
			DataMap edgeValues, boolean incoming, DataMap2 edgeWeights) {
		if (edgeWeights == null) 
			ValueAccumulator.accumulateNodeEdgeValues(g, nodeValues, edgeValues, incoming);
		else
			ValueAccumulator.accumulateNodeEdgeValuesWeighted(g, nodeValues, 
					edgeValues, edgeWeights, incoming);
	}
	
	public static void setNodeValuesOrdered(Graph g, AttributeAccessor nodeValues,
			boolean includeIncoming, DataMap2 edgeWeights) {
		if (edgeWeights == null)
			WeightNormalizer2.normalizeByRowMax(g, nodeValues, includeIncoming);
		else
			WeightNormalizer2.normalizeWeighted(g, nodeValues, edgeWeights, includeIncoming);	
	}
	
	public static void setNodeDegreeSums(Graph g, AttributeAccessor nodeSums, 
			boolean includeIncoming, boolean includeOutgoing) {
		// Sums raw counts: a node with in-degree 2 and out-degree 3 gets 5.0 with both flags set,
		// 2.0 with only incoming, and 0.0 with neither.
		for (Segment seg = g.nodes(); seg.hasNext(); seg.next()) {
			int sum = 0;
			if (includeIncoming)
				sum += seg.getHead().inDegree();
			if (includeOutgoing)
				sum += seg.getHead().outDegree();
			nodeSums.set((Object) seg.getHead(), (double) sum);
		}
	}
	
	public static void setNodeWeightedSums(Graph g, AttributeAccessor nodeSums, 
			boolean includeIncoming, boolean includeOutgoing, DataMap2 edgeWeights) {
		// Without weights this falls back to plain degree counts, so each edge counts as 1.
		if (edgeWeights == null) {
			setNodeDegreeSums(g, nodeSums, includeIncoming, includeOutgoing);
			return;
		}
		
		for (Segment seg = g.nodes(); seg.hasNext(); seg.next()) {
			double sum = 0;
			// Adds the weight of each incident edge in the chosen directions; e.g. in-edges
			// weighing 0.5 and 1.5 with only includeIncoming set give 2.0.
			if (includeIncoming) {
				for (EdgeCursor cursor = seg.getHead().inEdges(); cursor.hasNext(); cursor.next())
					sum += edgeWeights.getDouble(cursor.currentNode());
			}
			if (includeOutgoing) {
				for (EdgeCursor cursor = seg.getHead().outEdges(); cursor.hasNext(); cursor.next())
					sum += edgeWeights.getDouble(cursor.currentNode());
			}
			nodeSums.set(seg.getHead(), sum);
		}
	}
	
	public static void setEdgeDegrees(Graph g, DataMap edgeValues,
			boolean weighOnOut, DataMap2 edgeWeights) {
		if (edgeWeights == null)
			ValueAccumulator.accumulateEdgeDegrees(g, edgeValues, weighOnOut);
		else
			ValueAccumulator.accumulateEdgeDegreesWeighted(g, edgeValues, edgeWeights, weighOnOut);
	}

	public static void normalizeNodeValues(Graph g, AttributeAccessor nodeValues) {		
		// Starting at -Double.MAX_VALUE lets any stored value become the maximum. Values are
		// scaled only when the maximum is positive: 2, 4 and 1 become 0.5, 1 and 0.25. If every
		// value is zero or negative, or the graph is empty, nothing changes.
		double max = -Double.MAX_VALUE;
		for (Segment seg = g.nodes(); seg.hasNext(); seg.next())
			if (nodeValues.getDouble(seg.getHead()) > max)
				max = nodeValues.getDouble(seg.getHead());
		if (max > 0)
			for (Segment seg = g.nodes(); seg.hasNext(); seg.next())
				nodeValues.set(seg.getHead(), nodeValues.getDouble(seg.getHead()) / max);
	}
	
	public static void normalizeEdgeValues(Graph g, DataMap values) {
		double maxValue = -Double.MAX_VALUE;
		for (EdgeCursor cursor = g.edges(); cursor.hasNext(); cursor.next())
			if (values.getDouble(cursor.currentNode()) > maxValue)
				maxValue = values.getDouble(cursor.currentNode());
		
		// Same rule for edges: division happens only with a positive maximum, so no value is
		// divided by zero.
		if (maxValue > 0)
			for (EdgeCursor cursor = g.edges(); cursor.hasNext(); cursor.next()) {
				double weight = values.getDouble(cursor.currentNode());
				values.set(cursor.currentNode(), weight / maxValue);
			}
	}
}
