package y.c.a.organic.grid;

import app.core.Node;
import app.core.Segment;
import app.labellayout.LayoutGraph;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A grid of equal cells over the plane, each holding the nodes whose extent overlaps it: a node at
 * (x, y) with size s is filed under every cell that meets the square from (x - s, y - s) to
 * (x + s, y + s). The cells cover the rectangle of columns and rows used so far and grow with it.
 */
public class ShapeGrid
{
  /** The size (radius) of a node in the grid. */
  public interface SizeProvider
  {
    double getSize( Node node );
  }

  private final int cellWidth;
  private final int cellHeight;
  private final SizeProvider sizes;
  /** cells[column - firstColumn][row - firstRow]; every entry is a ShapeCell. */
  private ShapeCell[][] cells = new ShapeCell[0][0];
  private int firstColumn;
  private int firstRow;
  /** Where each node was filed: {x, y, size}. */
  private final Map filed = new HashMap();

  public ShapeGrid( int cellWidth, int cellHeight, SizeProvider sizes )
  {
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    this.sizes = sizes;
  }

  /** Files every node of the graph at its centre with the size the provider gives. */
  public void updateCells( LayoutGraph graph )
  {
    for( Segment nodes = graph.nodes(); nodes.ok(); nodes.next() )
    {
      Node n = nodes.node();
      double[] old = (double[]) filed.get( n );
      if( old != null ) removeNode( n, old[0], old[1], old[2] );
      addNode( n, graph.getCenterX( n ), graph.getCenterY( n ), sizes.getSize( n ) );
    }
  }

  /** Removes all nodes and cells. */
  public void reset()
  {
    cells = new ShapeCell[0][0];
    filed.clear();
  }

  public void addNode( Node node, double x, double y, double size )
  {
    int c0 = column( x - size ), c1 = column( x + size );
    int r0 = row( y - size ), r1 = row( y + size );
    for( int c = c0; c <= c1; c++ )
    {
      for( int r = r0; r <= r1; r++ )
      {
        cellAt( c, r ).add( node, x, y, size );
      }
    }
    filed.put( node, new double[]{ x, y, size } );
  }

  /** Removes the node from the cells it was filed under with the given position and size. */
  public void removeNode( Node node, double x, double y, double size )
  {
    int c0 = column( x - size ), c1 = column( x + size );
    int r0 = row( y - size ), r1 = row( y + size );
    for( int c = Math.max( c0, firstColumn ); c <= Math.min( c1, firstColumn + cells.length - 1 ); c++ )
    {
      for( int r = Math.max( r0, firstRow ); r <= Math.min( r1, firstRow + rowCount() - 1 ); r++ )
      {
        cells[c - firstColumn][r - firstRow].remove( node );
      }
    }
    filed.remove( node );
  }

  /** Removes the node from the cells it was last filed under. */
  void removeNode( Node node )
  {
    double[] old = (double[]) filed.get( node );
    if( old != null ) removeNode( node, old[0], old[1], old[2] );
  }

  /** The cell that contains the point, made (with the cells between) if the grid does not reach it. */
  public GridCell getOrCreateCell( double x, double y )
  {
    return cellAt( column( x ), row( y ) );
  }

  /** The cells around the given one (at most eight), as ShapeCells. */
  public List getNeighbors( GridCell cell )
  {
    List result = new ArrayList();
    for( int c = cell.column - 1; c <= cell.column + 1; c++ )
    {
      for( int r = cell.row - 1; r <= cell.row + 1; r++ )
      {
        if( ( c != cell.column || r != cell.row ) && contains( c, r ) )
        {
          result.add( cells[c - firstColumn][r - firstRow] );
        }
      }
    }
    return result;
  }

  /** The cells that are neither the given one nor around it, as ShapeCells. */
  public List getNeighborsOutside( GridCell cell )
  {
    List result = new ArrayList();
    for( int i = 0; i < cells.length; i++ )
    {
      for( int j = 0; j < cells[i].length; j++ )
      {
        ShapeCell other = cells[i][j];
        if( Math.abs( other.column - cell.column ) > 1 || Math.abs( other.row - cell.row ) > 1 )
        {
          result.add( other );
        }
      }
    }
    return result;
  }

  /** All cells by column and row. */
  public GridCell[][] getCells()
  {
    return cells;
  }

  private int column( double x )
  {
    return (int) Math.floor( x / cellWidth );
  }

  private int row( double y )
  {
    return (int) Math.floor( y / cellHeight );
  }

  private int rowCount()
  {
    return cells.length == 0 ? 0 : cells[0].length;
  }

  private boolean contains( int c, int r )
  {
    return c >= firstColumn && c < firstColumn + cells.length && r >= firstRow && r < firstRow + rowCount();
  }

  /** The cell at the column and row; the grid grows to reach it. */
  private ShapeCell cellAt( int c, int r )
  {
    if( !contains( c, r ) )
    {
      int c0 = cells.length == 0 ? c : Math.min( c, firstColumn );
      int r0 = cells.length == 0 ? r : Math.min( r, firstRow );
      int c1 = cells.length == 0 ? c : Math.max( c, firstColumn + cells.length - 1 );
      int r1 = cells.length == 0 ? r : Math.max( r, firstRow + rowCount() - 1 );
      ShapeCell[][] grown = new ShapeCell[c1 - c0 + 1][r1 - r0 + 1];
      for( int i = 0; i < grown.length; i++ )
      {
        for( int j = 0; j < grown[i].length; j++ )
        {
          int col = c0 + i, rw = r0 + j;
          grown[i][j] = contains( col, rw ) ? cells[col - firstColumn][rw - firstRow]
            : new ShapeCell( col, rw, Math.min( cellWidth, cellHeight ) / 2.0 );
        }
      }
      cells = grown;
      firstColumn = c0;
      firstRow = r0;
    }
    return cells[c - firstColumn][r - firstRow];
  }
}
