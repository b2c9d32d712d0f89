/*
 * Sets per-node values through node references; set and setBool forward to the matching setValue
 * overload.
 */
package app.routing2;

import app.core.DataMap2;

public interface NodeValueSetter extends DataMap2{

	void setValue(NodeRef ref, Object object);

	void setValue(NodeRef nodeRef, boolean b);

	void setValue(NodeRef nodeRef, double max);

	void setValue(NodeRef nodeRef, int i);

	default void set(NodeRef ref, Object object) { setValue(ref, object); }

	default void setBool(NodeRef nodeRef, boolean b) { setValue(nodeRef, b); }

}
