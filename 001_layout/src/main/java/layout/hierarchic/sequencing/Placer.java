package layout.hierarchic.sequencing;

import app.geom.LabelPosition;

/**
 * Finds the place of a group's label in the rows of the layered graph: which groups take a label,
 * the height it needs and where it goes.
 */
public interface Placer
{
  LabelPosition getLabelPosition();

  LabelPosition getPosition();

  boolean isPlaceable( GroupNode group );

  double getLabelWidth( GroupNode group );

  Placer.Slot newSlot( GroupNode group );

  void setGap( double gap );

  /** The point a label is placed at. */
  final class Slot
  {
    public final double x;
    public final double y;

    public Slot( double x, double y )
    {
      this.x = x;
      this.y = y;
    }
  }
}
