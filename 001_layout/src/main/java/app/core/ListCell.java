package app.core;

/**
 * A cell of a DoublyLinkedList: it holds one value and the links to its neighbour cells. Cells
 * are made only by their list. A cell taken out of its list keeps its old links, so a walk that
 * unlinks the cell it stands on can still step on from it; it can be linked into a list again.
 */
public class ListCell
{
  ListCell next;

  ListCell prev;

  Object value;

  ListCell( Object value )
  {
    this.value = value;
  }

  /** The following cell, or null at the end of the list. */
  public ListCell next()
  {
    return next;
  }

  public ListCell getNext() { return next(); }
  public ListCell succ() { return next(); }
  public ListCell nextCell() { return next(); }

  /** The preceding cell, or null at the start of the list. */
  public ListCell prev()
  {
    return prev;
  }

  public ListCell previous() { return prev(); }
  public ListCell getPrev() { return prev(); }
  public ListCell getPrevious() { return prev(); }

  public Object getValue()
  {
    return value;
  }

  public Object getInfo() { return getValue(); }
  public Object value() { return getValue(); }
  public Object getData() { return getValue(); }
  public Object element() { return getValue(); }
  public Object getElement() { return getValue(); }
  public Object getContent() { return getValue(); }
  public Object getItem() { return getValue(); }
  public Object getObject() { return getValue(); }

  public void setValue( Object value )
  {
    this.value = value;
  }

  public void setInfo( Object value ) { setValue( value ); }
  public void setData( Object value ) { setValue( value ); }
  public void setElement( Object value ) { setValue( value ); }
  public void setItem( Object value ) { setValue( value ); }

  @Override
  public String toString()
  {
    return String.valueOf( value );
  }
}
