/*
 * Compacts the two segment maps in turn, maxExt first and then maxInt, by ranking each one's
 * constraint graph. For each graph it copies minimum distances and separations into temporary edge
 * maps, optionally straightens the segments, and reads every segment's weight into a node map. It
 * then raises separations for max-dist pairs, runs the ranking, and writes the ranked weights back
 * onto the segments.
 */
package app.routing;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.dominators.RankingFacade;
import app.layout.split.SplitContext;
import app.util.Log;

public class SimplexCompactor implements Link {
	
	
	/**
	 * When true, compactGraph skips straightening and ranks from the segment weights as they
	 * already are.
	 */
	private boolean incremental = false;
	/**
	 * Perform simplex compaction of both segment maps
	 */
	public void apply(final SplitContext compactionGraph, SegmentMap maxExt, SegmentMap maxInt) {
		Log.trace(this, 3,"Simplex Compaction");
	    compactGraph(maxExt);
	    compactGraph(maxInt);
	}
	
	public void setIncremental(boolean _incremental) {
		this.incremental = _incremental;
	}

	public void compactGraph(SegmentMap sgCons) {
		/* copy the stuff starting from the original graph */
		Graph aGraph = sgCons.getGraph();
		DataMap aSeparation = aGraph.createEdgeMap();
		DataMap aMinDist = aGraph.createEdgeMap();
		AttributeAccessor aWeights = aGraph.createNodeMap();
		AttributeAccessor someOutgoing = aGraph.createNodeMap();
		for(app.core.Segment sN = aGraph.nodes(); sN.ok(); sN.next()) {
			EdgeList nodeList = new EdgeList();
			someOutgoing.set(sN.node(),nodeList);
		}
		for(EdgeCursor edges=aGraph.edges(); edges.ok();edges.next()) {
			// getDistance returns a double, read from the distance matrix in matrix mode; the cast
			// truncates it to an int.
			aMinDist.setInt(edges.edge(), (int)sgCons.getDistance(edges.edge()));
			aSeparation.setInt(edges.edge(), sgCons.getSeparation(edges.edge()));
		}
		/* straighten the segments unless in incremental mode */
		if(!incremental) {
			Straightener rplc = new Straightener();
		    rplc.straighten(sgCons);
		}
		// Weights are read after straightening, so the ranking starts from the straightened
		// values.
		for(app.core.Segment gN = aGraph.nodes(); gN.ok(); gN.next()) {
			Node aNode = gN.node();
			int range = sgCons.getSegment(aNode).getWeight();
			aWeights.setInt(aNode,range);
		}
		/* add artificial separations towards the other segment of a max-dist constraint */
		for(app.core.Segment gAddInfLengths = aGraph.nodes(); gAddInfLengths.ok(); 
			gAddInfLengths.next()) {
			Node aNode = gAddInfLengths.node();
			Segment curSeg = sgCons.getSegment(aNode);
			MaxDistConstraint maxDistEdges = sgCons.getDistConstraint(curSeg);
			if(maxDistEdges == null) {
				continue;
			} else {
				// Only the "to" segment of a constraint acts: its edge towards the "from"
				// segment's node gets separation 20000.
				if(maxDistEdges.to == curSeg) {
					Node prod = maxDistEdges.from.getSource();
					aSeparation.setInt(aNode.getEdgeTo(prod),20000);
				}
			}
		}
		/* make new compaction */
		RankingFacade.rank(aGraph, aWeights, aSeparation,aMinDist);
		/* store back all changed ranges */
		for(app.core.Segment pos = aGraph.nodes(); pos.ok(); pos.next()) {
			Node aNode = pos.node();
			// The ranking leaves its results in aWeights, which are copied back into each segment.
			int range = aWeights.getInt(aNode); 
			sgCons.getSegment(aNode).setWeight(range);
		}
        // These maps live on the segment map's graph, so they are disposed there once ranking is
        // done.
        aGraph.disposeNodeMap(aWeights);
        aGraph.disposeNodeMap(someOutgoing);
        aGraph.disposeEdgeMap(aSeparation);
        aGraph.disposeEdgeMap(aMinDist);
	}
}
