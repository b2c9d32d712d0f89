/*
 * Maps brackets to arbitrary values through a HashMap and accepts only Bracket keys; since Bracket
 * equality uses the key alone, two brackets with the same key share one entry.
 */
package layout.orthogonal;

import java.util.HashMap;

import app.util.MapBase;

class BracketDataMap extends MapBase
{
    ////	ATTRIBUTES
    //

    private HashMap map;

    ////	CONSTRUCTION
    //

    public BracketDataMap()
    {
	map = new HashMap();
    }

    ////	IMPLEMENTATION OF MapBase
    //

    public boolean accepts(Object key)
    {
	if (key instanceof Bracket)
	    return true;
	return false;
    }

    public Object lookup(Object key)
    {
	// Returns null for a key that was never put.
	return map.get(key);
    }

    ////	MUTATION
    //
    
    public void put(Bracket key, Object value)
    {
	map.put(key, value);
    }

}
