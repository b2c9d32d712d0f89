package app.util;

/**
 * A predicate that accepts or rejects an object.
 */
public interface NodePredicate
{
  /**
   * Evaluate the predicate.
   * @param o the object to test
   * @return <code>true</code> if the object passes this predicate
   */
  boolean accept( Object o );
}
