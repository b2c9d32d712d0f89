package app.geometry;

/**
 * Gives the nodes of a split graph their sizes in grid cells (see GridSizer). No caller reads a
 * size model through this type.
 */
interface SizeModel {
}
