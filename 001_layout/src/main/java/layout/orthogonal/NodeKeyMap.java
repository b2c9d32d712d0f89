/*
 * Stores values in a HashMap keyed by Node.
 */
package layout.orthogonal;

import app.core.Node;
import app.util.MapBase;

/**
 *  Data map with node keys.
 */
class NodeKeyMap extends MapBase {
    private java.util.HashMap values = new java.util.HashMap();
    
    public NodeKeyMap() {}
    
    /**
     * Only Node keys are accepted, matching putValue's parameter type.
     */
    public boolean accepts(Object key) {
        if (key instanceof Node) return true;
        else return false;
    }
    
    /**
     * A node with no stored value yields null.
     */
    public Object getValue(Object key) {
        return values.get(key);
    }
    
    public void putValue(Node node, Object value) {
        values.put(node, value);
    }
}
