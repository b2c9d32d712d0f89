package geom;

import app.core.Cursor;

/**
 * A cursor that also yields the segment at its current position.
 */
public interface EdgeIterator extends Cursor {

  /** The segment at the cursor, or null where the cursor is not ok. */
  public Segment current();

  default Segment segment() { return current(); }
  default Segment getNext() { return current(); }
 
}
