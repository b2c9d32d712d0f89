package app.core;

/**
 * A position in a sequence of elements: read the current one, step forwards or backwards, go to
 * either end. Every cursor implements ok, next and current; the other names delegate to them.
 */
public interface Cursor
{
  /** True while the cursor stands on an element. */
  boolean ok();

  /** Moves to the following element; past the last one the cursor is no longer ok. */
  void next();

  /** The element at the cursor, or null where the cursor is not ok. */
  Object current();

  /** Number of elements in the sequence. */
  int size();

  /** Moves to the preceding element; before the first one the cursor is no longer ok. */
  void prev();

  void toFirst();

  void toLast();

  /** Removes the current element from the underlying sequence and moves to the following one. */
  default void remove() { throw new UnsupportedOperationException( "remove" ); }

  default boolean valid() { return ok(); }
  default boolean hasNext() { return ok(); }
  default boolean isValid() { return ok(); }
  default boolean hasMore() { return ok(); }
  default boolean hasCurrent() { return ok(); }
  default void advance() { next(); }
  default void skip() { next(); }
  default void previous() { prev(); }
  default void rewind() { toFirst(); }
  default Object get() { return current(); }
  /** A cursor holds no resources; releasing it only ends its use. */
  default void release() { }
}
