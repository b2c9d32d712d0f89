package app.geom;

import java.awt.geom.Point2D;

/**
 * A label's box: its corner is set with setPosition, computeMin gives the corner on the chosen
 * sides.
 */
public interface LabelPosition
{
  void setPosition( double x, double y, double height );

  Point2D computeMin( boolean right, boolean bottom );
}
