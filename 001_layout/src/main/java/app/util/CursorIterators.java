package app.util;

import app.core.Cursor;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterators over the elements of a cursor.
 */
public final class CursorIterators
{
  private CursorIterators() { }

  /** Iterates from the cursor's current position to its end; the iteration moves the cursor. */
  public static Iterator iterate( final Cursor cursor )
  {
    return new Iterator()
    {
      public boolean hasNext()
      {
        return cursor.ok();
      }

      public Object next()
      {
        if( !cursor.ok() ) throw new NoSuchElementException();
        Object element = cursor.current();
        cursor.next();
        return element;
      }
    };
  }
}
