package layout.hierarchic.sequencing;

import app.labellayout.LayerPosition;

/**
 * Turns a port side mask of {@link LayerPosition} into the side index the routers count clockwise:
 * 0 top, 1 right, 2 bottom, 3 left.
 */
class Orientation
{
  /** The side index of the mask; a mask naming no single side gives the default side. */
  static int rotate( int side, int defaultSide )
  {
    switch( side )
    {
      case LayerPosition.NORTH:
        return 0;
      case LayerPosition.EAST:
        return 1;
      case LayerPosition.SOUTH:
        return 2;
      case LayerPosition.WEST:
        return 3;
      default:
        return defaultSide;
    }
  }

  /** The side index of a port position; no position gives the default side. */
  static int indexOf( LayerPosition position, int defaultSide )
  {
    return position == null ? defaultSide : rotate( position.getSide(), defaultSide );
  }
}
