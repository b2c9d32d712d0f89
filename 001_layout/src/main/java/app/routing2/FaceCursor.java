package app.routing2;

import app.core.Cursor;

/**
 * A cursor over faces; getFace reads the face at the current position.
 */
public interface FaceCursor extends Cursor {

  /**
   * Returns the face currently pointed to.
   * @return  the face currently pointed to
   */
  NodeRef getFace();

  default NodeRef current() { return getFace(); }
  default NodeRef currentFace() { return getFace(); }
  default NodeRef ref() { return getFace(); }

}
