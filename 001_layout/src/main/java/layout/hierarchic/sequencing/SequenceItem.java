/*
 * Describes one sequencing item: a kind from the byte constants NONE to ANCHORED, its node or
 * edge, source and target ports with their edge collections and keys, layout data and flags. The
 * four default methods only forward, the constraint getters to the port getters, getRouter to
 * getSourceKey and getPathContext to getTargetKey.
 */
package layout.hierarchic.sequencing;

import app.core.Edge;
import app.core.Node;
import app.labellayout.LayerPosition;
import java.util.Collection;

public interface SequenceItem {

public static final byte NONE = 0;

public static final byte LEFT = 1;

public static final byte RIGHT = 2;

public static final byte UP = 3;

public static final byte DOWN = 4;

public static final byte FIXED = 5;

public static final byte ANCHORED = 6;

public byte getKind();
public Node getNode();
public Edge getEdge();
public LayerPosition getSourcePort();
public Collection getEdgesIn();
public LayerPosition getTargetPort();
public Collection getEdgesOut();
public Object getSourceKey();
public Object getTargetKey();
public Object getKey();
public boolean isFixed();
public boolean isAnchored();
public SpacingSettings getLayoutData();
public void setFlagged(boolean flag);
public boolean isMarked();
public default LayerPosition getSourceConstraint() { return getSourcePort(); }
public default LayerPosition getTargetConstraint() { return getTargetPort(); }
public default Object getRouter() { return getSourceKey(); }
public default Object getPathContext() { return getTargetKey(); }
}
