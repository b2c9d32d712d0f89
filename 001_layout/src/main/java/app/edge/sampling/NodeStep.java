/*
 * Port counterpart of the label step. When applied, apply uses the layout's finder to compute one
 * port point from the stored or default value, the edge path and both end node layouts; otherwise
 * it gets all port candidates from the route. finish resets the stored value to the finder's
 * default.
 */
package app.edge.sampling;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.labellayout.EdgeLabelLayout;
import app.labellayout.EdgePath;
import app.labellayout.LabelCandidate;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import app.labellayout.PortCandidateFinder;
import geom.Point;

class NodeStep extends Step {
	EdgeLabelLayout node;
	public NodeStep(int index, EdgeLabelLayout node) {
		super(index);
		this.kind = Step.NODE;
		this.node = node;
	}
	
	public void apply(LayoutGraph model) {
	    PortCandidateFinder prv =node.getFinder();
	    Object params = node.getUserData();
	    
	    Edge e = model.getEdge(node);
	    	        
			if (isApplied()) {
			    if (prv != null) {
			        if (params == null) params = prv.getDefaultValue();
			        EdgePath path = model.getEdgePath(e);
			        NodeLayout sourceNL = model.getNodeLayout(e.getSource());
			        NodeLayout targetNL = model.getNodeLayout(e.getTarget());
			        Point p = prv.computePortPoint(node.getLabelContext(), path, sourceNL, targetNL, params);

					LabelCandidate lbl = new LabelCandidate(p, node.getLabelContext(), params, node);
					results = new DoublyLinkedList();
					results.add(lbl);
			    }
			}		
			else if (prv != null) {
			    results = prv.computePortPoints(node, model.getRoute(e), model.getLayout(e.getSource()), model.getLayout(e.getTarget()));
			}
	}
	public void finish() {
	    PortCandidateFinder prv =node.getFinder();
	    node.setUserData(prv.getDefaultValue());
	}

	public String toString(){
		return node.toString();
	}
}
/* end of file */
