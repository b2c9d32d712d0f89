/*
 * Holds a rectangular grid of int values, all zero until set; get and set only forward to getValue
 * and setValue, and an index out of range throws ArrayIndexOutOfBoundsException.
 */
package app.routing;

/**
 * A matrix of int values indexed by segment indices.
 */
public class ConflictMatrix
{
  private final int[][] values;

  /**
   * Builds a square matrix, size rows by size columns.
   */
  public ConflictMatrix( int size )
  {
    this( size, size );
  }

  public ConflictMatrix( int rows, int cols )
  {
    values = new int[rows][cols];
  }

  public int getValue( int row, int col )
  {
    return values[row][col];
  }

  public int get( int row, int col ) { return getValue( row, col ); }

  public void setValue( int row, int col, int value )
  {
    values[row][col] = value;
  }

  public void set( int row, int col, int value ) { setValue( row, col, value ); }
}
