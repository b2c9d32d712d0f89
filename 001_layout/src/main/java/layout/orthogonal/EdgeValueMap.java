/*
 * Stores values in a HashMap keyed by EdgeSegment.
 */
package layout.orthogonal;

import app.util.MapBase;

/**
 *  Data map with edge segment keys.
 */
class EdgeValueMap extends MapBase {
    private java.util.HashMap values = new java.util.HashMap();
    
    public EdgeValueMap() {}
    
    /**
     * Only EdgeSegment keys are accepted, matching the putValue signature.
     */
    public boolean accepts(Object key) {
        if (key instanceof EdgeSegment) return true;
        else return false;
    }
    
    /**
     * Returns null for a key that was never put.
     */
    public Object getValue(Object key) {
        return values.get(key);
    }


    public void putValue(EdgeSegment edge, Object value) {        
        
        values.put(edge, value);
    }
}
