/*
 * Wraps one label as a placement step. When the step is applied, apply asks the label's model
 * provider for a single placement at the stored or default parameters; otherwise it asks for the
 * full candidate list, and it keeps either as the results. finish writes the provider's default
 * parameters back into the label.
 */
package app.edge.sampling;

import app.core.DoublyLinkedList;
import app.core.Node;
import app.labellayout.LabelModelProvider;
import app.labellayout.LabelPlacement2;
import app.labellayout.LayoutGraph;
import app.labellayout.PlacedLabelVariant;
import app.util.Log;
import geom.Point;

class EdgeStep extends Step{
	LabelPlacement2 edge;
	public EdgeStep(int index, LabelPlacement2 edge) {
		super(index);
		kind = Step.EDGE;
		this.edge = edge;
	}
	public void apply(LayoutGraph model) {
	    LabelModelProvider prv =edge.getProvider();
	    Object params = edge.getUserData();
	    Node source = model.getOwnerNode(edge);
			if (isApplied()) {
			    if (prv != null) {
			        if (params == null) params = prv.getDefaultParams();
			        Point p = prv.getLabelPosition(edge.getLabelContext(), model.getLayout(source), params);
			        PlacedLabelVariant lbl = new PlacedLabelVariant(p, edge.getLabelContext(), params, edge);
					// Each call replaces the results with a fresh single-entry list, discarding
					// earlier candidates.
					results = new DoublyLinkedList();
					results.add(lbl);
			    }
			    else {
			        Log.report((Object) "Label Model null !");
			    }
			}		
			else {
			    if (prv != null) {
			        results = prv.generateCandidates(edge, model.getLayout(source));
			    }
			    else {
			        Log.report((Object) "Label Model null !");
			    }
			}
	}
	public void finish() {
	    LabelModelProvider prv =edge.getProvider();
	    edge.setUserData(prv.getDefaultParams());
	}
	
	public String toString(){
		return edge.toString();
	}
}
/* end of file */
