/*
 * Base of a placement step: subclasses fill results in apply, either one chosen candidate or all
 * alternatives depending on the applied flag. index identifies the step, and kind is EDGE or NODE.
 */
package app.edge.sampling;

import app.core.DoublyLinkedList;
import app.labellayout.LayoutGraph;

abstract class Step {
	public static final int EDGE = 0;
	public static final int NODE = 1;
	protected DoublyLinkedList results;
	protected int kind;
	private boolean applied;
	private int index;
	
	public Step(int index) {
		super();
		this.index = index;
		applied = false;
	}

	public int getIndex() {
		return index;
	}

	public DoublyLinkedList getResults() {
		return results;
	}
	
	public boolean isApplied() {
		return applied;
	}
	
	public void setApplied(boolean applied) {
		this.applied = applied;
	}
	
	void setResults(DoublyLinkedList results){
		this.results = results;
	}
	
	public abstract void apply(LayoutGraph model);
	public abstract void finish();

}
/* end of file */
