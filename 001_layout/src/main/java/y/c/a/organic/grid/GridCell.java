package y.c.a.organic.grid;

/**
 * A cell of a ShapeGrid, at a column and a row of the grid.
 */
public class GridCell
{
  final int column;
  final int row;
  final CellItem item = new CellItem();

  GridCell( int column, int row )
  {
    this.column = column;
    this.row = row;
  }

  /** The nodes filed under this cell. */
  public CellItem getItem()
  {
    return item;
  }
}
