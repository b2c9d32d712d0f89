package layout.hierarchic.sequencing;

/**
 * Allows to specify sequence constraints with respect to {@link Object} references.
 */
public interface SequenceConstraintFactory {
	/**
	 * Data key under which the constraint graph is registered with the underlying graph.
	 */
	Object mementoKey = "y.layout.hierarchic.incremental.SequenceConstraintFactory.SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY";

	/**
	 * Returns the object holding the recorded constraints.
	 * 
	 * @return the object holding the recorded constraints.
	 */
	Object getConstraintGraph();

	/**
	 * Clears storage required for the data associated to the reference objects and
	 * unregisters from the underlying graph.
	 * Use this method, if this instance is no longer used to free up resources.
	 */
	void dispose();

	/**
	 * Specifies that <code>before</code> should be placed before <code>reference</code> in the sequence.
	 *
	 * @param reference A reference node for which a constraint is to be created, must not be <code>
	 *                  null</code>.
	 * @param before The node that is to be placed before <code>reference</code> in the sequence, must not be
	 *               <code>null</code>.
	 */
	void constrainBefore(Object reference, Object before);

	/**
	 * Specifies that <code>after</code> should be placed after <code>reference</code> in the sequence.
	 *
	 * @param reference A reference node for which a constraint is to be created, must not be <code>
	 *                  null</code>.
	 * @param after The node that is to be placed after <code>reference</code> in the sequence, must not be
	 *              <code>null</code>.
	 */
	void constrainAfter(Object reference, Object after);

	/**
	 * Specifies a preference for a particular <code>key</code> to be placed at the beginning of the node sequence.
	 *
	 * @param key the object for which a first-preference is to be recorded.
	 */
	void constrainFirst(Object key);

	/**
	 * Specifies a preference for a particular <code>key</code> to be placed at the end of the node sequence.
	 *
	 * @param key the object for which a last-preference is to be recorded.
	 */
	void constrainLast(Object key);
}
