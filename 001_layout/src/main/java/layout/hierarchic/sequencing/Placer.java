package layout.hierarchic.sequencing;

import app.geom.LabelPosition;
import geom.Point;

/**
 * Finds the place of a group's label in the rows of the layered graph: which groups take a label,
 * the height it needs and the point it goes to.
 */
public interface Placer
{
  LabelPosition getLabelPosition();

  LabelPosition getPosition();

  boolean isPlaceable( GroupNode group );

  double getLabelWidth( GroupNode group );

  Point newSlot( GroupNode group );

  void setGap( double gap );
}
