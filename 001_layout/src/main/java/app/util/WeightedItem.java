package app.util;

/**
 * Combines the Weighted interface with the Item interface.
 * @see Weighted
 */
public interface WeightedItem extends Weighted, Item {}
