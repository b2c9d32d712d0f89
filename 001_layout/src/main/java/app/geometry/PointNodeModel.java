/*
 * Answers node-model queries for point nodes with constants (priority, depth, side and slot 0,
 * weight and dimension 1, always fixed and valid), delegating only selectability and movability to
 * the SplitContext stored by setNodeModel, which must be called before those two.
 */
package app.geometry;

import app.core.Node;
import app.layout.split.SplitContext;
import app.util.Log;

/*
 * NodeModel for point nodes returning fixed default values.
 */
class PointNodeModel implements NodeModel {
	private SplitContext nodeModel;
	public boolean isFixedByDefault() {
		return true;
	}

	public void setNodeModel(SplitContext m) {
		Log.check(this, "Point Node Model !");
		nodeModel = m;
	}

	public boolean isSelectable(Node node) {
		return nodeModel.isSelectable(node);
	}

	public int getPriority(Node node) {
		return 0;
	}

	public int getDepth(Node node) {
		return 0;
	}

	/**
	 * Movability is the context's selectability answer for the node.
	 */
	public boolean isMovable(Node node) {
		return nodeModel.isSelectable(node);
	}

	public double getWeight() {
		return 1;
	}

	public int getDimension() {
		return 1;
	}

	public boolean isAlwaysValid() {
		return true;
	}

	public int getSide(Node n) {
		return 0;
	}

	public int getSlot(Node n) {
		return 0;
	}

	public void reset() {
	}
}
