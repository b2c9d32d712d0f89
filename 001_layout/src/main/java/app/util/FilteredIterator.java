/*
 * Yields only the source elements the filter accepts, reading ahead one element: advance holds the
 * first accepted element in pending until next hands it out, and hasNext only triggers that
 * read-ahead.
 */
package app.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator that forwards only the elements that pass through a filter.
 */
public final class FilteredIterator implements Iterator
{
  private final Iterator source;
  private NodePredicate filter;
  private boolean hasPending;
  private Object pending;

  public FilteredIterator( Iterator source, NodePredicate filter )
  {
    this.source = source;
    this.filter = filter;
  }

  public boolean hasNext()
  {
    if( !hasPending )
      advance();
    return hasPending;
  }

  public Object next()
  {
    if( !hasPending )
      advance();
    if( hasPending )
    {
      hasPending = false;
      return pending;
    }
    throw new NoSuchElementException();
  }

  public void remove()
  {
    throw new UnsupportedOperationException();
  }

  public NodePredicate getFilter() { return filter; }

  /**
   * An element already held in pending was judged by the old filter and is still returned.
   */
  public void setFilter( NodePredicate filter )
  {
    this.filter = filter;
  }

  private void advance()
  {
    while( source.hasNext() && !hasPending )
    {
      Object candidate = source.next();

      // A null filter passes every element.
      if( (null == filter) || (filter.accept( candidate )) )
      {
        pending = candidate;
        hasPending = true;
      }
    }
  }
}
