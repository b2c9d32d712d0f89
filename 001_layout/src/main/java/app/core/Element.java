package app.core;

/**
 * The base of the edge cursor: a cursor over graph elements.
 */
public interface Element extends Cursor
{
}
