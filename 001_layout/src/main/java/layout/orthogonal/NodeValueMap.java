/*
 * Stores values in a HashMap keyed by geom Segment objects.
 */
package layout.orthogonal;

import geom.Segment;
import app.util.MapBase;

/**
 *  Data map with segment keys.
 */
class NodeValueMap extends MapBase {
    private java.util.HashMap values = new java.util.HashMap();
    
    public NodeValueMap() {}
    
    public boolean accepts(Object key) {
        // Accepts only Segment keys, the type putValue takes.
        if (key instanceof Segment) return true;
        else return false;
    }
    
    public Object getValue(Object key) {
        // A key that was never put yields null.
        return values.get(key);
    }
    
    public void putValue(Segment n, Object value) {
        values.put(n, value);
    }
}
