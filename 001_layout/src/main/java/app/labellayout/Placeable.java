package app.labellayout;

/**
 * Something placed as a box: a position and a size.
 */
public interface Placeable {
}
