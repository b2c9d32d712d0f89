package geom;

import app.core.Cursor;

/**
 * A cursor that also yields the segment at its current position.
 */
public interface EdgeIterator extends Cursor {

  public Segment segment();
 
}
