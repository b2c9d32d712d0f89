package app.util;

import java.util.Random;

public class SeededRandom extends Random
{
  public SeededRandom()
  {
    super();
  }

  public SeededRandom( long seed )
  {
    super( seed );
  }

  public int nextInt( int n )
  {
    if( n <= 0 )
      throw new IllegalArgumentException( "n must be positive" );

    // reject values from the incomplete last block to avoid modulo bias
    for(; ; )
    {
      // bits - val is the start of the block of n values that holds bits. If that block runs past
      // 2^31-1, adding n-1 overflows negative and the draw is retried, so every result is equally
      // likely.
      int bits = next( 31 );
      int val = bits % n;
      if( (bits - val + (n - 1)) >= 0 )
        return val;
    }
  }

  public int[] sampleDistinct( int sampleSize, int rangeMin, int rangeMax )
  {
    // rangeMax is exclusive for callers and inclusive after this step. For example, (3, 0, 10)
    // draws 3 distinct values from 0 to 9.
    rangeMax--;
    int[] result = null;

    int rangeSize = rangeMax - rangeMin + 1;

    // null is returned when sampleSize is zero or negative, or larger than the range.
    if( rangeSize >= sampleSize
      && sampleSize > 0 )
    {
      // build full range
      int[] allValues = new int[rangeSize];
      result = new int[sampleSize];

      for( int i = 0, j = rangeMin; i < rangeSize; i++, j++ )
        allValues[i] = j;

      // extract an element from a random position, then move last value there
      for( int i = 0, j = rangeSize - 1; i < sampleSize; i++, j-- )
      {
        // A partial Fisher-Yates draw. k is picked from the j+1 live slots, and the last live
        // value fills the used slot, so no value repeats.
        int k = nextInt( j + 1 );
        result[i] = allValues[k];

        // don't copy last element onto itself
        if( k < j )
          allValues[k] = allValues[j];
      }
    }

    return result;
  }

  public boolean[] randomBooleans( int universe, int truth )
  {
    if( truth > universe )
      throw new RuntimeException( "YRandom.getBoolArray( "
        + universe + ", " + truth + " )" );

    // With truth 0, picks is null and every flag stays false.
    int[] picks = sampleDistinct( truth, 0, universe );
    boolean[] results = new boolean[ universe ];
    if( picks != null )
      for( int i = 0; i < picks.length; i++ )
        results[ picks[ i ] ] = true;
    return results;
  }

  public int[] randomCounts( int buckets, int total )
  {
    int[] counts = new int[ buckets ];
    for( int i = 0; i < total; i++ )
    {
      // When total is zero or less, all counts stay zero. Zero buckets with a positive total makes
      // nextInt throw.
      counts[ nextInt( counts.length ) ]++;
    }
    return counts;
  }

  public double nextDoubleInRange( double min, double max )
  {
    // The result lies in [min, max).
    return nextDouble() * (max - min) + min;
  }

  public int nextIntInRange( int min, int max )
  {
    // max is exclusive. If max is not above min, or max - min overflows, nextInt throws.
    return nextInt( max - min ) + min;
  }

  public int nextInRange( int min, int max ) { return nextIntInRange( min, max ); }

  /**
   * Randomize the contents of an array, using two passes back and forth.
   * @param a array to randomize, changes contents but not length
   */
  public void shuffle( Object[] a )
  {
    int r1, r2;
    Object mark;

    // go forward
    for( int i = 0; i < a.length; i++ )
    {
      // Any index may be swapped in, including the current one; a second, backward pass follows.
      r1 = nextInt( a.length );

      mark = a[ i ];
      a[ i ] = a[ r1 ];
      a[ r1 ] = mark;
    }

    // go backward
    for( int i = a.length - 1; i >= 0; i-- )
    {
      r2 = nextInt( a.length );
      mark = a[ i ];
      a[ i ] = a[ r2 ];
      a[ r2 ] = mark;
    }
  }
}
