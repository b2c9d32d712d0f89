package geom;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * An ArrayList kept in sorted order, located by binary search.
 */
class SortedList extends ArrayList {

    private static final int INITIAL_CAPACITY = 1;
    private Comparator comparator;

    /**
     * Constructor.
     */
    public SortedList() {
        super(INITIAL_CAPACITY);
        comparator = null;
    }

    /**
     * Constructor using a given comparator.
     */
    public SortedList(Comparator c) {
        super(INITIAL_CAPACITY);
        comparator = c;
    }

    /**
     * Adds the element to the SortedList at the correct index.
     */
    public boolean addSorted(Object o) {
        int index = findIndex(o);
        if (index < 0) {
            // Decodes the insertion point. For example, with list [2,5,8] and key 6, findIndex
            // returns -3, so the element goes in at index 2.
            add(-(index + 1), o);
            return true;
        }
        return false;
    }

    /**
     * Finds the object to be removed, then removes it.
     */
    public boolean remove(Object o) {
        // A match is any element the comparator ranks 0 against o, not necessarily an equal one.
        int index = findIndex(o);
        if (index > -1) {
            super.remove(index);
            return true;
        }
        return false;
    }

    /**
     * Binary search for the key; returns its index, or -(insertion point + 1)
     * if it is not present.
     */
    public int findIndex(Object key) {
        // The list must already be sorted by the same comparator. When the comparator is null, it
        // must be sorted by natural order and the elements must be Comparable.
        int low = 0;
        int high = this.size() - 1;
        while (low <= high) {
            int mid = (low + high) / 2;
            Object midVal = this.get(mid);
            int cmp = 0;
            if (comparator != null) {
                cmp = comparator.compare(midVal, key);
            }
            else {
                cmp = ((Comparable)midVal).compareTo(key);
            }
            if (cmp < 0) {
                low = mid + 1;
            }
            else if (cmp > 0) {
                high = mid - 1;
            }
            else {
                return mid;
            }
        }
        return -(low + 1);
    }
}
