package app.util;

import app.core.Item;

/**
 * Combines the Weighted interface with the Item interface.
 * @see Weighted
 */
public interface WeightedItem extends Weighted, Item {}
