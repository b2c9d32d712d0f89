package app.layout.split;

/**
 * A direction of an edge in an orthogonal representation. A direction is a set of the four
 * sides; a corner direction may hold two sides, FORWARD and BACKWARD hold the two positive and
 * the two negative sides.
 */
public final class EdgeDirection
{
  private static final int N = 1;
  private static final int E = 2;
  private static final int S = 4;
  private static final int W = 8;

  public static final EdgeDirection NORTH = new EdgeDirection( N );
  public static final EdgeDirection EAST = new EdgeDirection( E );
  public static final EdgeDirection SOUTH = new EdgeDirection( S );
  public static final EdgeDirection WEST = new EdgeDirection( W );
  public static final EdgeDirection UP = NORTH;
  public static final EdgeDirection DOWN = SOUTH;
  public static final EdgeDirection LEFT = WEST;
  public static final EdgeDirection RIGHT = EAST;
  public static final EdgeDirection FORWARD = new EdgeDirection( E | S );
  public static final EdgeDirection BACKWARD = new EdgeDirection( W | N );
  /** The frame the shapes are written in: '^' runs north. */
  public static final EdgeDirection DEFAULT = NORTH;

  private static final EdgeDirection[] SIDES = { NORTH, EAST, SOUTH, WEST };

  private final int mask;

  private EdgeDirection( int mask )
  {
    this.mask = mask;
  }

  /**
   * The side with the given index, counted clockwise from 0 = NORTH.
   */
  public static EdgeDirection fromIndex( int index )
  {
    return SIDES[( ( index % 4 ) + 4 ) % 4];
  }

  /**
   * The direction turned by half a circle.
   */
  public EdgeDirection getOpposite()
  {
    return of( rotate( mask, 2 ) );
  }

  /**
   * The direction turned a quarter circle clockwise.
   */
  public EdgeDirection next()
  {
    return of( rotate( mask, 1 ) );
  }

  /**
   * True if every side of the other direction is a side of this one.
   */
  public boolean includes( EdgeDirection other )
  {
    return ( mask & other.mask ) == other.mask;
  }

  /**
   * True if the two directions share a side.
   */
  public boolean matches( EdgeDirection other )
  {
    return ( mask & other.mask ) != 0;
  }

  /**
   * True if the direction runs east or west.
   */
  public boolean isHorizontal()
  {
    return matches( EAST ) || matches( WEST );
  }

  public boolean isSameAs( EdgeDirection other )
  {
    return other != null && mask == other.mask;
  }

  private static int rotate( int mask, int steps )
  {
    int result = 0;
    for ( int i = 0; i < 4; i++ )
    {
      if ( ( mask & ( 1 << i ) ) != 0 )
      {
        result |= 1 << ( ( i + steps ) % 4 );
      }
    }
    return result;
  }

  private static EdgeDirection of( int mask )
  {
    for ( int i = 0; i < SIDES.length; i++ )
    {
      if ( SIDES[i].mask == mask )
      {
        return SIDES[i];
      }
    }
    if ( mask == FORWARD.mask )
    {
      return FORWARD;
    }
    if ( mask == BACKWARD.mask )
    {
      return BACKWARD;
    }
    return new EdgeDirection( mask );
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    String[] names = { "N", "E", "S", "W" };
    for ( int i = 0; i < 4; i++ )
    {
      if ( ( mask & ( 1 << i ) ) != 0 )
      {
        sb.append( names[i] );
      }
    }
    return sb.toString();
  }
}
