package app.util;

import java.util.HashMap;

/**
 * Provide map-like functions over the unique set of combinations formed by a
 * pair of objects.
 */
public class PairKeyMap
{
  private HashMap map;
  private PairKey lookupKey;

  public PairKeyMap()
  {
    map = new HashMap();
    // One key object is reused for every lookup, so get and containsPair allocate nothing.
    lookupKey = new PairKey();
  }

  public PairKeyMap( int initialSize )
  {
    map = new HashMap( initialSize );
    lookupKey = new PairKey();
  }

  /**
   * Associate an object with a pair.
   * @param a
   * @param b 
   * @param target
   */
  public void put( Object a, Object b, Object target )
  {
    // put needs a new key, because the map keeps this object. Reusing lookupKey would change a
    // stored key on the next lookup.
    map.put( new PairKey( a, b ), target );
  }

  /**
   * Returns true if a mapping exists for the specified pair.
   * @param a
   * @param b
   */
  public boolean containsPair( Object a, Object b )
  {
    lookupKey.set( a, b );
    return map.containsKey( lookupKey );
  }

  /**
   * Returns a mapped object associated with the specified pair.
   * @param a 
   * @param b 
   */
  public Object get( Object a, Object b )
  {
    lookupKey.set( a, b );
    return map.get( lookupKey );
  }

  private static class PairKey
  {
    Object first;
    Object second;
    int hash;

    PairKey() { }

    PairKey( Object name, Object kind )
    {
      set( name, kind );
    }

    void set( Object a, Object b )
    {
      this.first = a;
      this.second = b;
      // Pair order matters. With hashes 10 and 3, (a,b) gives 5+3=8 while (b,a) gives 1+10=11, and
      // equals is ordered too. A null element throws here.
      this.hash = ((this.first.hashCode() >> 1) + this.second.hashCode());
    }

    public boolean equals( Object o )
    {
      PairKey other = (PairKey)o;
      return other.first.equals( first ) && other.second.equals( second );
    }

    public int hashCode() { return hash; }
  }
}
